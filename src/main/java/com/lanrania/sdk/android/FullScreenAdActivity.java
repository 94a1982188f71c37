/*
 * Shows a full-screen interstitial ad image with an optional close button, and closes it when a
 * timer runs out, when the close button or the image is tapped, or when the activity stops.
 * onCreate reads the offer, config and orientation extras, sizes the image view, and builds the
 * view tree without attaching it. onResume registers the accelerometer. The first reading that
 * maps to a direction runs AdOrientation once. AdOrientation picks the bitmap rotation and the
 * close-button corner, attaches the views, and starts the download. AdImageLoaderListener then
 * starts the timer, draws the bitmap, reports the impression and fades the ad in, and onDestroy
 * releases everything.
 */
package com.lanrania.sdk.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanrania.sdk.android.precache.SSAImageLoader;
import com.lanrania.sdk.data.Config;
import com.lanrania.sdk.data.ISRequestQueue;
import com.lanrania.sdk.data.Interstitial;
import com.lanrania.sdk.data.Offer;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanrania.sdk.volley.VolleyErrorHelper;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Will be responsible for showing image on fullScreenMode. Implements SensorEventListener - Using Accelerometer Sensor.
 * This Sensor Listens and Detect rotation and Orientation of the device on 4 directions (Right / Left / Up / Down)
 */
public class FullScreenAdActivity extends Activity implements SensorEventListener {

    /**
     * Directions reported by onSensorChanged to the orientation listener; AdOrientation handles
     * any value other than Left, Right and UpSideDown in its final branch.
     */
    public enum Orientation {
        Up, UpSideDown, Left, Right
    }

    private final String TAG = "FullScreenAdActivity";

    /**
     * Keys of the Intent extras; getBundleParameters reads the offer, config, listener,
     * orientation and rotation keys.
     */
    public static final String PARCEL_OFFER = "parcel_offer";
    public static final String PARCEL_CONFIG = "parcel_config";
    public static final String SERIALIZABLE_LISTENER = "serializable_listener";
    public static final String ORIENTATION = "orientation";
    public static final String ROTATION = "rotation";
    public static final String AD_IMAGE_URL = "ad_image_url";
    public static final String CLOSE_BUTTON_URL = "close_button_url";
    public static final String LANDING_PAGE_URL = "landing_page_url";
    public static final String CLOSING_TIME = "closing_time";
    /**
     * Compared case-insensitively with the config orientation, so a null or other value leaves the
     * ad treated as portrait.
     */
    private static final String LANDSCAPE = "landscape";

    private RelativeLayout mRelativeLayout;
    private RelativeLayout mImageRelativeLayout;
    private ImageView mAdImageView;
    private ImageView mCloseButton;

    private String mAdImageUrl = "";
    private String mCloseButtonUrl = "";
    private String mLandingPageUrl = "";
    /**
     * Left empty when no offer extra is given, and reportImpression then sends nothing.
     */
    private String mImpressionUrl = "";

    /**
     * Timer length in milliseconds from the config; the default of 0 means no timer is started.
     */
    private long mClosingTime;
    /**
     * Ad size from the Interstitial; initViews multiplies it by the screen density, so it is
     * treated as dp.
     */
    private int mWidth, mHeight;
    /**
     * Close button size in dp from the config, converted to pixels in onCreate and initViews.
     */
    private int mCloseButtonWidth, mCloseButtonHeight;

    private AdCountDownTimer mAdCountDownTimer;

    private Offer mOffer;
    private Config mConfig;
    /**
     * When false, the close button still becomes visible after the fade-in, but it stays disabled
     * and no image is loaded into it.
     */
    private boolean mShowClosingButton = false;
    private boolean isLandscape = false;
    private boolean isPreCache = false;
    /**
     * Set on the first tap so repeated taps open the landing page only once.
     */
    private boolean isImageClicked = false;
    private float mDensity;
    private int mDeviceWidth, mDeviceHeight;

    private int buttonWidthPx, buttonHeightPx;
    /**
     * Static, so it outlives this activity and is shared by every instance; the setter and the
     * serializable extra both write it, and the last write wins.
     */
    private static OnInterstitialActionListener mListener;

    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * One-shot listener: onSensorChanged clears it after the first call, so the layout is built
     * only once.
     */
    private OnOrientationSetListener mOrientationListener;
    /**
     * Rotation in degrees applied to the downloaded bitmap; AdOrientation sets it before it
     * requests the image, so the value is ready when the response arrives.
     */
    private int mDegrees = 0;
    private Activity mActivity;
    /**
     * Code of the last direction detected, 0 at start; a reading for the same direction does not
     * fire the listener again.
     */
    private int mOrientation;
    private ImageLoader imageLoader;

    /**
     * The bitmaps are kept in fields so onDestroy can recycle them.
     */
    private Bitmap scaledBitmap;
    private Bitmap rotatedBitmap;
    private Bitmap responseBM;
    private RequestQueue mISQueue;

    /**
     * Order matters here: getBundleParameters must run before the button sizes and initViews,
     * because both read the config and offer fields it fills.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "onCreate()");
        mISQueue = ISRequestQueue.getInstance(this).getQueue();
        // A window feature must be requested before any content is set, and initViews calls
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mActivity = this;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        mDensity = displaymetrics.density;
        mDeviceWidth = displaymetrics.widthPixels;
        mDeviceHeight = displaymetrics.heightPixels;

        // Also sets the requested orientation that initViews and AdOrientation compare against.
        getBundleParameters(getIntent());

        // Converts dp to pixels and truncates; for example, 30 dp at density 2.0 gives 60 px.
        buttonWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mCloseButtonWidth, getResources().getDisplayMetrics());
        buttonHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mCloseButtonHeight, getResources().getDisplayMetrics());


        initViews();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);


        // Installed before onResume registers the sensor, so the first classified reading builds
        // the layout and starts the download.
        setOnOrientationSetListener(new AdOrientation());
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    private void initViews() {
        // Half the close button width, using integer division in dp; for example, a width of 25
        // gives 12 dp, about 24 px at density 2.0. It pads every side of the image.
        int imageMarginSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mCloseButtonWidth / 2, getResources().getDisplayMetrics());

        /** Main layout of the Activity */
        mRelativeLayout = new RelativeLayout(this);
        // Translucent black backdrop behind the centred ad.
        mRelativeLayout.setBackgroundColor(Color.parseColor("#AA000000"));
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mRelativeLayout.setLayoutParams(mainLayoutParams);

        /** Creates an inner RelativeLayout for the image and the close button */
        mImageRelativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mImageRelativeLayout.setLayoutParams(rlLayoutParams);
        mImageRelativeLayout.setVisibility(RelativeLayout.VISIBLE);

        /** Showing the actual image */
        mAdImageView = new ImageView(this);
        // The ALIGN_* rules in AdOrientation refer to id 1, so changing this id breaks the
        // close-button placement.
        mAdImageView.setId(1);
        mAdImageView.setOnClickListener(new AdImageClickListener());
        // FIT_XY stretches the bitmap to exactly the layout size computed below, whatever its own
        // aspect ratio.
        mAdImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // Example: a 320 x 480 ad at density 2.0 gives 640 x 960 px.
        float scaledWidth = mDensity * mWidth;
        float scaledHeight = mDensity * mHeight;

        // Swaps the dimensions when the requested screen orientation differs from the ad's: a
        // landscape ad on a portrait screen, or a portrait ad on a landscape or reverse-landscape
        // screen. For example, the 640 x 960 portrait ad becomes 960 x 640 on a landscape screen.
        // Without an ORIENTATION extra no swap happens.
        if ((isLandscape && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ||
                (!isLandscape && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) ||
                (!isLandscape && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
            float temp = scaledWidth;
            scaledWidth = scaledHeight;
            scaledHeight = temp;
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) scaledWidth, (int) scaledHeight);
        mAdImageView.setPadding(imageMarginSize, imageMarginSize, imageMarginSize, imageMarginSize);
        mAdImageView.setLayoutParams(layoutParams);

        /** Creates the close button */
        mCloseButton = new ImageView(this);
        // The button stays hidden and disabled until the fade-in of the ad ends.
        mCloseButton.setVisibility(RelativeLayout.INVISIBLE);
        mCloseButton.setEnabled(false);
        mCloseButton.setOnClickListener(new CloseButtonClickListener());

        // Only the empty backdrop is shown at first; AdOrientation adds the image layout, the
        // image and the button later.
        setContentView(mRelativeLayout, mainLayoutParams);
    }

    protected void onStop() {
        super.onStop();
        // Finishing on stop means leaving the screen, for example by opening the landing page,
        // ends the ad, which leads to onDestroy and onInterstitialEnd.
        finish();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume.
        mSensorManager.unregisterListener(this);
    }

    protected void onResume() {
        super.onResume();
        // After the one-shot listener has fired, later readings only update mOrientation and log.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    private void getBundleParameters(Intent intent) {
        // Each block runs only when its key is present. Without an offer, the URLs stay empty and
        // the size stays 0. Without a config, the closing time and the button size stay 0.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey(SERIALIZABLE_LISTENER)) {
                mListener = (OnInterstitialActionListener) bundle
                        .getSerializable(SERIALIZABLE_LISTENER);
            }

            if (bundle.containsKey(PARCEL_OFFER)) {
                mOffer = bundle.getParcelable(PARCEL_OFFER);
                mLandingPageUrl = mOffer.getClickUrl();
                Interstitial is = mOffer.getInterstitial();
                mAdImageUrl = is.getUrl();
                mImpressionUrl = is.getCountImpression();

                mWidth = is.getWidth();
                mHeight = is.getHeight();
            }

            if (bundle.containsKey(PARCEL_CONFIG)) {
                mConfig = bundle.getParcelable(PARCEL_CONFIG);
                mClosingTime = mConfig.getTimerMilliseconds();
                mShowClosingButton = mConfig.isShowX();
                mCloseButtonUrl = mConfig.getCloseButtonUrl();
                // The constant is the receiver, so a null orientation from the config gives false
                // rather than an exception.
                if (LANDSCAPE.equalsIgnoreCase(mConfig.getOrientation())) {
                    isLandscape = true;
                }
                isPreCache = mConfig.isPreCache();
                mCloseButtonUrl = mConfig.getCloseButtonUrl();
                mCloseButtonWidth = mConfig.getCloseButtonWidth();
                mCloseButtonHeight = mConfig.getCloseButtonHeight();
            }

            // Portrait maps to portrait. Otherwise ROTATION_270 maps to reverse landscape, and any
            // other rotation, or none, maps to landscape. For example, ORIENTATION_LANDSCAPE with
            // ROTATION_270 gives reverse landscape. Without this extra the requested orientation
            // is left unchanged.
            if (bundle.containsKey(ORIENTATION)) {
                // The cast throws ClassCastException if the extra is not an Integer.
                int orientation = (Integer) bundle.get(ORIENTATION);
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (bundle.containsKey(ROTATION)) {
                    int rotation = bundle.getInt(ROTATION);
                    if (rotation == Surface.ROTATION_270) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else if (rotation == Surface.ROTATION_90) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        }
    }

    /** OnClickListener for the close button */
    private class CloseButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Finishing leads to onDestroy, which notifies the listener with onInterstitialEnd.
            finish();
        }

    }

    /** OnClickListener for the advertisement image */
    private class AdImageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The landing page opens through ACTION_VIEW, so any app that handles the URI can show
            // it; the ad then finishes.
            if (!isImageClicked) {
                isImageClicked = true;
                Logger.i(TAG, "onClick");

                Uri uri = Uri.parse(mLandingPageUrl);

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                finish();
            }

        }

    }

    /** ImageListener for getting notified when the image download is completed */
    private class AdImageLoaderListener implements ImageListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.i(TAG, "AdImageLoaderListener: onErrorResponse("
                    + error.getMessage() + ")");
            // A failed download does not close the activity and starts no timer; only the listener
            // hears of it.
            if (mListener != null) {
                mListener.onInterstitialFailed(VolleyErrorHelper
                        .getMessage(error));
            }
        }

        @Override
        public void onResponse(ImageContainer response, boolean isImmediate) {
            Logger.i(TAG, "Ad Image: " + isImmediate);
            // A closing time of zero or less never starts the timer, and the ad then stays until
            // it is clicked, closed or stopped. The loader may answer twice, first with no bitmap,
            // and only the first answer starts the timer.
            if (mClosingTime > 0 && mAdCountDownTimer == null) {
                // onTick does nothing, so only onFinish matters; for example, 5000 ms closes the
                // ad after 5 seconds.
                mAdCountDownTimer = new AdCountDownTimer(mClosingTime, 1000);
                mAdCountDownTimer.start();
            }

            if (response.getBitmap() != null) {
                try {
                    responseBM = response.getBitmap();


                    // A rotation of 90 or -90 swaps the bitmap's width and height; FIT_XY then
                    // fits it into the view that initViews may already have swapped.
                    if (mDegrees != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(mDegrees);
                        rotatedBitmap = Bitmap.createBitmap(responseBM, 0, 0, responseBM.getWidth(), responseBM.getHeight(), matrix, true);
                        mAdImageView.setImageBitmap(rotatedBitmap);
                    } else {
                        // Redrawn at its own width and height, so no resizing happens here; the
                        // view does the stretching.
                        scaledBitmap = Bitmap.createScaledBitmap(responseBM, responseBM.getWidth(), responseBM.getHeight(), true);
                        mAdImageView.setImageBitmap(scaledBitmap);
                    }
                    /** Dispay the ad image and log impression */
                    reportImpression(mImpressionUrl);
                } catch (Exception e) {
                    // An exception here skips the impression report, because that report comes
                    // after the bitmap work in the same try block.
                    Logger.i(TAG, e.getMessage());
                }

            } else {
                Logger.i(TAG, "Response Bitmap is null");
            }

            // The fade-in runs even when the bitmap is null, so the close button still appears at
            // the end.
            AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
            alpha.setDuration(1000);
            alpha.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The close image is requested only after the ad has faded in, so the button
                    // never appears before the ad.
                    mAdImageView.setVisibility(ImageView.VISIBLE);
                    mCloseButton.setVisibility(RelativeLayout.VISIBLE);
                    if (mShowClosingButton) {
                        mCloseButton.setEnabled(true);
                        // imageLoader was set by AdOrientation before it issued the ad request
                        // that led here.
                        imageLoader.get(mCloseButtonUrl,
                                new CloseImageLoaderListener());
                    }
                }
            });
            mAdImageView.startAnimation(alpha);

        }

    }

    /**
     * ImageListener for getting notified when the close button download is
     * completed
     */
    private class CloseImageLoaderListener implements ImageListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.i(TAG, "CloseImageLoaderListener: onErrorResponse("
                    + error.getMessage() + ")");
        }

        @Override
        public void onResponse(ImageContainer response, boolean isImmediate) {
            Logger.i(TAG, "Button Image: " + isImmediate);
            // The first, immediate answer may carry no bitmap; a later answer sets the real image.
            mCloseButton.setImageBitmap(response.getBitmap());
        }

    }

    /** Timer that closes the ad when it runs out */
    private class AdCountDownTimer extends CountDownTimer {

        public AdCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            Logger.i(TAG, "Time's Up -> closing Interstitial Ad");
            // Leads to onDestroy, which sends onInterstitialEnd.
            finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

    }

    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onDestroy() {
        Logger.i(TAG, "onDestroy()");
        // Drops both images from the shared loader's cache and cancels pending loads. It also
        // cancels queue requests tagged with this activity.
        SSAImageLoader.removeCacheKey(mAdImageUrl);
        SSAImageLoader.removeCacheKey(mCloseButtonUrl);
        SSAImageLoader.clearLruCache();
        SSAImageLoader.cancelAll();
        mISQueue.cancelAll(this);

        if (mAdCountDownTimer != null) {
            mAdCountDownTimer.cancel();
        }

        // Called on every destroy, whether the ad ended by timer, close button, click-through,
        // stop or failure.
        if (mListener != null) {
            mListener.onInterstitialEnd();
        }

        // The bitmaps are recycled only after the loader cache has been cleared above.
        if (rotatedBitmap != null) {
            rotatedBitmap.recycle();
            rotatedBitmap = null;
        }

        if (scaledBitmap != null) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }

        if (responseBM != null) {
            responseBM.recycle();
            responseBM = null;
        }

        super.onDestroy();
    }

    private void reportImpression(String url) {
        // TextUtils.isEmpty also returns true for null, so a missing impression URL sends nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // A fire-and-forget GET: both the response and any error are ignored.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        mISQueue.add(jsObjRequest);
    }

    /**
     * Sets the listener for interstitial actions
     *
     * @param listener the listener
     */
    public static void setOnInterstitialActionListener(
            OnInterstitialActionListener listener) {
        // The listener stays set for later instances until it is replaced here or by the
        // serializable extra.
        mListener = listener;
    }

    /**
     * Callback interface for interact with the interstitial
     */
    public interface OnInterstitialActionListener {

        /**
         * Invoked if the interstitial failed to download or show the image
         *
         * @param error The error
         */
        public void onInterstitialFailed(String error);

        /**
         * Invoked when the interstitial was ended, by it running till the end, or by clicking the X button
         */
        public void onInterstitialEnd();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        //Checking which direction the rotating to in order to listen in differents degrees
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // values[0] and values[1] are the x and y acceleration. If |x| < 4, the sign of y
            // picks the direction; else if |y| < 4, the sign of x does. When both are 4 or more,
            // nothing is reported. For example, a phone held upright has x ≈ 0 and y ≈ 9.8, which
            // gives code 6 and reports UpSideDown. Held on its left side, x ≈ 9.8 and y ≈ 0 gives
            // Left.
            if (event.values[0] < 4 && event.values[0] > -4) {
                if (event.values[1] > 0 && mOrientation != 6) {
                    mOrientation = 6;
                    Logger.i(TAG, "UP");
                    if (mOrientationListener != null) {
                        mOrientationListener.onOrientationSet(Orientation.UpSideDown, event);
                        mOrientationListener = null;
                    } else {
                        Logger.i(TAG, "1");
                    }
                } else if (event.values[1] < 0 && mOrientation != 3) {
                    // Both signs of y report UpSideDown to the listener; they differ only in the
                    // code kept in mOrientation.
                    mOrientation = 3;
                    Logger.i(TAG, "UP SIDE DOWN - UN-CLOCKWISE");
                    if (mOrientationListener != null) {
                        mOrientationListener.onOrientationSet(
                                Orientation.UpSideDown, event);
                        mOrientationListener = null;
                    } else {
                        Logger.i(TAG, "2");
                    }
                } else {
                    Logger.i(TAG, "3");
                }
            } else if (event.values[1] < 4 && event.values[1] > -4) {
                if (event.values[0] > 0 && mOrientation != 1) {
                    mOrientation = 1;
                    Logger.i(TAG, "LEFT");
                    if (mOrientationListener != null) {
                        mOrientationListener.onOrientationSet(Orientation.Left, event);
                        mOrientationListener = null;
                    } else {
                        Logger.i(TAG, "4");
                    }
                } else if (event.values[0] < 0 && mOrientation != 8) {
                    mOrientation = 8;
                    Logger.i(TAG, "RIGHT");
                    if (mOrientationListener != null) {
                        mOrientationListener.onOrientationSet(Orientation.Right, event);
                        mOrientationListener = null;
                    } else {
                        Logger.i(TAG, "5");
                    }
                } else {
                    Logger.i(TAG, "6");
                }
            }
        } else {
            Logger.i(TAG, "SENSOR NO TYPE ACCELEROMETER");
        }
    }

    public void setOnOrientationSetListener(OnOrientationSetListener evt) {
        mOrientationListener = evt;
    }

    public interface OnOrientationSetListener {
        public void onOrientationSet(Orientation value, SensorEvent se);
    }

    private class AdOrientation implements OnOrientationSetListener {

        @Override
        public void onOrientationSet(Orientation value, SensorEvent se) {
            // The corner and rotation depend on three things: the ad's orientation (isLandscape),
            // the tilt, and the requested screen orientation. For example, a landscape ad tilted
            // Left on a portrait screen gets 90 degrees and the button at the image's bottom
            // right. This runs only once, because adding views that already have a parent would
            // throw.
            RelativeLayout.LayoutParams buttonlayoutParams = new RelativeLayout.LayoutParams(
                    buttonWidthPx, buttonHeightPx);
            if (isLandscape) {
                /** In landscape mode */
                if (value == Orientation.Left) {
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mDegrees = 90;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                    } else {
                        mDegrees = 0;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                    }
                } else if (value == Orientation.Right) {
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mDegrees = -90;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
                    } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        mDegrees = 180;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
                    } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        mDegrees = 0;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                    } else {
                        mDegrees = 180;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
                    }
                } else if (value == Orientation.UpSideDown) {
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mDegrees = -90;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
                    } else {
                        mDegrees = 0;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                    }
                } else {
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mDegrees = -90;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
                    } else {
                        mDegrees = 270;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
                    }
                }
            } else {
                /** In portrait mode */
                if (value == Orientation.Left) {
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mDegrees = 0;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                    } else {
                        mDegrees = -90;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
                    }
                } else if (value == Orientation.Right) {
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mDegrees = 0;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                    } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        mDegrees = -90;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
                    } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        mDegrees = 90;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                    } else {
                        mDegrees = -90;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
                    }
                } else if (value == Orientation.UpSideDown) {
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mDegrees = 0;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                    } else {
                        mDegrees = -90;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
                    }
                } else {
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mDegrees = -90;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
                    } else {
                        mDegrees = 270;
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
                        buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
                    }
                }
            }
            Logger.i(TAG, "onOrientationSet() Degrees = " + mDegrees);
            mCloseButton.setLayoutParams(buttonlayoutParams);
            // The image is added before the button, so the button is drawn on top of it.
            mRelativeLayout.addView(mImageRelativeLayout);
            mImageRelativeLayout.addView(mAdImageView);
            mImageRelativeLayout.addView(mCloseButton);

            // The same loader is later reused for the close button image after the fade-in.
            imageLoader = SSAImageLoader.getImageLoader(mActivity);
            imageLoader.get(mAdImageUrl, new AdImageLoaderListener());
        }
    }
}
