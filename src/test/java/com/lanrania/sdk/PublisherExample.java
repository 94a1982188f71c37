/*
 * Runs the SDK the way a publisher's app would, and prints what happens rather than asserting it.
 * The first half parses an offers answer into an Offer and a config, starts the full-screen ad,
 * waits for its images, then waits for its 3000 ms timer to close it. The second half feeds
 * DownloadManager an init answer with one global asset and two campaigns, starts pre-caching, and
 * prints the listener calls and the files written under the BC directory. Both halves share the
 * local server and the one calls list.
 */
package com.lanrania.sdk;

import static com.lanrania.sdk.TestSupport.png;
import static com.lanrania.sdk.TestSupport.showWithOneReading;
import static com.lanrania.sdk.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrania.sdk.android.FullScreenAdActivity;
import com.lanrania.sdk.android.precache.CacheManager;
import com.lanrania.sdk.android.precache.DownloadManager;
import com.lanrania.sdk.data.SSAParser;
import com.lanrania.sdk.stubs.AdNetworkStandIn;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What a publisher's app does with the SDK, run by `mvn test -Dtest=PublisherExample`: Robolectric
 * plays the device and AdNetworkStandIn the ad network's servers.
 */
@RunWith(RobolectricTestRunner.class)
public class PublisherExample {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // The local server serves every url in the answers: the 300x250 ad, the 30x30 close
        // button, one global asset and an index.html for each of campaigns 21 and 22.
        AdNetworkStandIn server = new AdNetworkStandIn();
        server.put("/ad.png", png(300, 250));
        server.put("/x.png", png(30, 30));
        server.put("/global.css", "body {}".getBytes());
        server.put("/21/index.html", "<html>21</html>".getBytes());
        server.put("/22/index.html", "<html>22</html>".getBytes());
        // A copy-on-write list lets listener callbacks append entries while the test thread reads
        // the list.
        List<String> calls = new CopyOnWriteArrayList<String>();

        // Show the first offer of an offers answer.
        JSONObject offers = new JSONObject("{offers: [{click_url: 'http://landing.example/', id: 1, interstitials: {count_impression: '"
                + server.url("/count") + "', width: 300, height: 250, url: '" + server.url("/ad.png") + "'}}], config: {show_x: true, "
                + "timer_miliseconds: 3000, close_button_url: '" + server.url("/x.png") + "', close_button_width: 30, close_button_height: 30}}");
        // The listener is set on the class, not on an instance, so it must be in place before the
        // screen starts.
        FullScreenAdActivity.setOnInterstitialActionListener(new FullScreenAdActivity.OnInterstitialActionListener() {
            public void onInterstitialFailed(String error) {
                calls.add("onInterstitialFailed(" + error + ")");
            }

            public void onInterstitialEnd() {
                calls.add("onInterstitialEnd()");
            }
        });
        // The screen gets its offer, config and orientation from these extras; the parsed objects
        // travel as Parcelables.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenAdActivity.class)
                .putExtra(FullScreenAdActivity.PARCEL_OFFER, SSAParser.parseOffers(offers).get(0))
                .putExtra(FullScreenAdActivity.PARCEL_CONFIG, SSAParser.parseConfig(offers))
                .putExtra(FullScreenAdActivity.ORIENTATION, RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation);
        // Creates, starts and resumes the screen, then sends one upright accelerometer reading.
        ActivityController<FullScreenAdActivity> controller = showWithOneReading(intent);
        // The ad image has view id 1, and the close button is the second child of that image's
        // parent.
        ImageView image = controller.get().findViewById(1);
        ImageView closeButton = (ImageView) ((ViewGroup) image.getParent()).getChildAt(1);
        // Both images load asynchronously, so the main looper must run until each has a drawable.
        waitFor(() -> image.getDrawable() != null && closeButton.getDrawable() != null);
        BitmapDrawable shown = (BitmapDrawable) image.getDrawable();
        System.out.println("Ad shown: " + shown.getBitmap().getWidth() + "x" + shown.getBitmap().getHeight() + " image in a "
                + image.getLayoutParams().width + "x" + image.getLayoutParams().height + " px view; close button visible: "
                + (closeButton.getVisibility() == View.VISIBLE) + ", enabled: " + closeButton.isEnabled());
        // timer_miliseconds is 3000, so the screen finishes after about 30 rounds of waitFor, each
        // of which advances the looper 100 ms.
        waitFor(() -> controller.get().isFinishing());
        // Takes the finished activity through the rest of its lifecycle so the listener calls are
        // complete before they are printed.
        controller.pause().stop().destroy();
        System.out.println("Ad closed by its timer; listener calls: " + calls);

        // Pre-cache the campaigns of an init answer.
        Application app = RuntimeEnvironment.getApplication();
        // CacheManager writes under external storage, which must report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the first half's calls, so only pre-cache callbacks are printed next.
        calls.clear();
        DownloadManager downloadManager = DownloadManager.getInstance(app);
        downloadManager.setOnPreCacheCompletion(new DownloadManager.OnPreCacheCompletion() {
            public void onPreCacheComplete() {
                calls.add("onPreCacheComplete()");
            }

            public void onNumOfBannersToCacheComplete() {
                calls.add("onNumOfBannersToCacheComplete()");
            }

            public void onNumOfBannersToInitSuccessComplete(int mCampaignsLoaded) {
                calls.add("onNumOfBannersToInitSuccessComplete(" + mCampaignsLoaded + ")");
            }

            public void onInitBCFail(String errMsg) {
                calls.add("onInitBCFail(" + errMsg + ")");
            }
        });
        // Two banners to cache, one needed for init success, no purge and three connection
        // retries; each campaign lists the files it needs.
        downloadManager.InitDownloadManager((Map<String, Object>) new JSONParser().parse("{\"settings\": {\"numOfBannersToCache\": 2, "
                + "\"numOfBannersToInitSuccess\": 1, \"purgeCacheOnInit\": false, \"connectionRetries\": 3}, \"globalAssets\": [\""
                + server.url("/global.css") + "\"], \"campaigns\": [{\"bannerID\": 21, \"title\": \"First\", \"credits\": 5, "
                + "\"lastUpdateTime\": \"2026-12-01\", \"staticContent\": [\"" + server.url("/21/index.html") + "\"]}, {\"bannerID\": 22, "
                + "\"title\": \"Second\", \"credits\": 3, \"lastUpdateTime\": \"2026-12-02\", \"staticContent\": [\""
                + server.url("/22/index.html") + "\"]}]}"));
        downloadManager.startDownloadProcess();
        File bc = new File(app.getExternalCacheDir(), CacheManager.BC_DIRECTORY_NAME);
        // Waiting for the callback alone is not enough: the check also waits for the global asset
        // file, global.css, to be on disk.
        waitFor(() -> calls.contains("onNumOfBannersToCacheComplete()") && new File(bc, "global.css").exists());
        System.out.println("Pre-cache listener calls: " + calls);
        // Global assets go in the BC root and campaign files in a folder named after the banner
        // id, such as BC/21/index.html.
        for (String file : new String[] {"global.css", "21/index.html", "22/index.html"}) {
            System.out.println("Cached: BC/" + file + " (" + new File(bc, file).length() + " bytes)");
        }
        System.out.println("Next campaign to play: " + new CacheManager(app).getNextCampaignToPlay());
        // Releases the download manager before the server stops.
        downloadManager.release();
        server.stop();
    }
}
