/*
 * Tests FullScreenAdActivity against a local server that serves a 40x60 ad and a 10x10 close
 * button. Each test builds an offers answer with show() and starts the screen through
 * showWithOneReading. It then drives the looper with waitFor and checks the layout, the loaded
 * bitmaps, the impression request, the close button's state, the landing intent and the listener
 * calls. The calls list and the controller are fields so that show(), the listener and each test
 * see the same ones.
 */
package com.lanrania.sdk.android;

import static com.lanrania.sdk.TestSupport.png;
import static com.lanrania.sdk.TestSupport.showWithOneReading;
import static com.lanrania.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.CacheDispatcher;
import com.lanrania.sdk.data.SSAParser;
import com.lanrania.sdk.stubs.AdNetworkStandIn;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdActivityTest {

    /**
     * Copy-on-write, so listener callbacks and the test thread can use the list at the same time.
     */
    private final List<String> calls = new CopyOnWriteArrayList<String>();
    private AdNetworkStandIn server;
    /**
     * Set by show(), so the test can finish the lifecycle with pause, stop and destroy.
     */
    private ActivityController<FullScreenAdActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new AdNetworkStandIn();
        // The 40x60 image is taller than wide, which is what lets the rotation check below tell
        // the two sides apart.
        server.put("/ad.png", png(40, 60));
        server.put("/x.png", png(10, 10));
        // The listener is static on the activity, so it is set again before each test with the
        // fresh calls list.
        FullScreenAdActivity.setOnInterstitialActionListener(new FullScreenAdActivity.OnInterstitialActionListener() {
            public void onInterstitialFailed(String error) {
                calls.add("failed: " + error);
            }

            public void onInterstitialEnd() {
                calls.add("end");
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheAdCountsItsImpressionAndClosesWithTheButton() throws Exception {
        // With the X shown, no timer and a landscape screen, the ad is closed only through its
        // button.
        FullScreenAdActivity activity = show("/ad.png", true, 0, Configuration.ORIENTATION_LANDSCAPE);
        ImageView image = activity.findViewById(1);
        ImageView closeButton = (ImageView) ((ViewGroup) image.getParent()).getChildAt(1);

        // A portrait ad on a landscape screen is laid out turned, and its bitmap rotated.
        assertEquals(480, image.getLayoutParams().width);
        assertEquals(320, image.getLayoutParams().height);
        waitFor(() -> image.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The 40x60 PNG comes back as a 60x40 bitmap, so the screen rotated it.
        assertEquals(60, shown.getWidth());
        assertEquals(40, shown.getHeight());
        // The impression counts only once the server has seen a request for the count_impression
        // path.
        waitFor(() -> server.requests.contains("/count"));

        waitFor(() -> closeButton.getDrawable() != null);
        assertEquals(View.VISIBLE, closeButton.getVisibility());
        // With show_x true, the button is visible and clickable once its image has loaded.
        assertTrue(closeButton.isEnabled());

        closeButton.performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Only "end" is recorded: a click close reports no failure and reports the end just once.
        assertEquals(List.of("end"), calls);
    }

    @Test
    public void aFailedImageIsReportedAndTheTimerClosesTheScreen() throws Exception {
        // Without the X no close button image is fetched, which could still be on its way at the end.
        FullScreenAdActivity activity = show("/gone.png", false, 2000, Configuration.ORIENTATION_PORTRAIT);

        waitFor(() -> !calls.isEmpty());
        // The text matches what VolleyErrorHelper builds for an answer with status 404.
        assertEquals(List.of("failed: The server answered with status 404"), calls);
        // Advancing the looper by the 2000 ms timer is enough to finish the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // The failure stays first in the list, and the end is reported after it.
        assertEquals("end", calls.get(1));
    }

    @Test
    public void aTapOpensTheClickUrlAndCloses() throws Exception {
        // No X and no timer, so only a tap on the image can close this screen.
        FullScreenAdActivity activity = show("/ad.png", false, 0, Configuration.ORIENTATION_PORTRAIT);
        ImageView image = activity.findViewById(1);
        View closeButton = ((ViewGroup) image.getParent()).getChildAt(1);

        // Only a shown ad is tapped: the test then ends with no image answer still on its way.
        waitFor(() -> image.getDrawable() != null);
        waitFor(() -> closeButton.getVisibility() == View.VISIBLE);
        // Without the X the button still turns visible, but it is not enabled, so a tap on the
        // image is the only way out.
        assertFalse(closeButton.isEnabled());
        image.performClick();
        // Robolectric records started activities instead of launching them, so the landing intent
        // can be inspected.
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("http://landing.example/go", landing.getDataString());
        assertTrue(activity.isFinishing());
        // Without the X the config gives no close button url, and closing still works.
        controller.pause().stop().destroy();
        assertEquals(List.of("end"), calls);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSameAdShownAgainStillHasItsImage() throws Exception {
        // Without the X each screen fetches only its ad image, and the test waits for each.
        FullScreenAdActivity first = show("/ad.png", false, 0, Configuration.ORIENTATION_PORTRAIT);
        waitFor(() -> ((ImageView) first.findViewById(1)).getDrawable() != null);
        // The first screen is finished and destroyed before the second one shows the same ad.
        first.finish();
        controller.pause().stop().destroy();
        // Volley starts one CacheDispatcher thread per started request queue, so this count
        // reveals any new queue.
        long cacheDispatchers = liveCacheDispatchers();

        ImageView image = show("/ad.png", false, 0, Configuration.ORIENTATION_PORTRAIT).findViewById(1);
        waitFor(() -> image.getDrawable() != null);
        // The second screen's bitmap must not have been recycled when the first screen was torn
        // down.
        assertFalse(((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());
        // The image loader's one request queue serves the second screen too.
        assertEquals(cacheDispatchers, liveCacheDispatchers());
    }

    /**
     * Counts live threads of Volley's CacheDispatcher class across the whole JVM.
     */
    private static long liveCacheDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof CacheDispatcher).count();
    }

    /** Starts the screen as a publisher does, then the device sends one upright reading. */
    private FullScreenAdActivity show(String imagePath, boolean showX, int timer, int orientation) throws Exception {
        // A 320x480 offer. With show_x false the close_button_url is the bare JSON null, so the
        // config carries no close button url.
        JSONObject answer = new JSONObject(String.format("{offers: [{click_url: 'http://landing.example/go', id: 1, "
                + "interstitials: {count_impression: '%s', width: 320, height: 480, url: '%s'}}], "
                + "config: {show_x: %b, timer_miliseconds: %d, close_button_url: %s, close_button_width: 20, "
                + "close_button_height: 20}}", server.url("/count"), server.url(imagePath), showX, timer,
                showX ? "'" + server.url("/x.png") + "'" : null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenAdActivity.class)
                .putExtra(FullScreenAdActivity.PARCEL_OFFER, SSAParser.parseOffers(answer).get(0))
                .putExtra(FullScreenAdActivity.PARCEL_CONFIG, SSAParser.parseConfig(answer))
                .putExtra(FullScreenAdActivity.ORIENTATION, orientation)
                .putExtra(FullScreenAdActivity.ROTATION, Surface.ROTATION_90);
        controller = showWithOneReading(intent);
        // The tests reach the close button through the image's parent, so the image must already
        // be in a layout.
        assertNotNull(controller.get().findViewById(1).getParent());
        return controller.get();
    }
}
