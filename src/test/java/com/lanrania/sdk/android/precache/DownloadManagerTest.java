/*
 * Tests DownloadManager's pre-caching against a local server on a connected Wi-Fi network with
 * mounted storage. Each test builds an init answer with answer() and campaign(), starts the
 * process through start(), and then waits on listener calls, files under the BC directory and
 * CacheManager's stored state. The cases cover stop and resume, the numOfBannersToCache limit,
 * broken files and their log report, an empty campaign with zero retries, deletion on a later
 * answer, an unreachable host and an answer with no campaigns.
 */
package com.lanrania.sdk.android.precache;

import static com.lanrania.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.lanrania.sdk.android.LanraNiaPublisherAgent;
import com.lanrania.sdk.stubs.AdNetworkStandIn;

import java.io.File;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * Copy-on-write, because callbacks may append while the test thread reads.
     */
    private final List<String> calls = new CopyOnWriteArrayList<String>();
    private AdNetworkStandIn server;
    private Application app;
    private DownloadManager downloadManager;
    private File bc;
    /**
     * Defaults to 3; a test may change it before start() so answer() uses the new value.
     */
    private int connectionRetries = 3;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without an active connected network, online checks would report offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        bc = new File(app.getExternalCacheDir(), CacheManager.BC_DIRECTORY_NAME);
        server = new AdNetworkStandIn();
        // Each served body is "file " plus the path. Paths left out, such as /11/missing.js, are
        // not on the server.
        for (String path : new String[] {"/logo.png", "/11/index.html", "/11/a.js", "/12/index.html", "/13/index.html", "/api/v1/mobileSDKLog.php"}) {
            server.put(path, ("file " + path).getBytes());
        }
        // Points the log service at the local server, so broken-asset reports reach its request
        // list.
        LanraNiaPublisherAgent.SERVICE_HOST_NAME = server.host();
        downloadManager = DownloadManager.getInstance(app);
        downloadManager.setOnPreCacheCompletion(new DownloadManager.OnPreCacheCompletion() {
            public void onPreCacheComplete() {
                calls.add("pre cache complete");
            }

            public void onNumOfBannersToCacheComplete() {
                calls.add("cache complete");
            }

            public void onNumOfBannersToInitSuccessComplete(int mCampaignsLoaded) {
                calls.add("init success " + mCampaignsLoaded);
            }

            public void onInitBCFail(String errMsg) {
                calls.add("init fail");
            }
        });
    }

    @After
    public void tearDown() {
        // Releases the manager after each test, before its server stops.
        downloadManager.release();
        server.stop();
    }

    @Test
    public void cachesGlobalAssetsAndCampaignsOneAfterAnother() throws Exception {
        // Three campaigns, but only two to cache; campaign 11 has two files.
        start(2, campaign(11, "t1", "/11/index.html", "/11/a.js"), campaign(12, "t1", "/12/index.html"),
                campaign(13, "t1", "/13/index.html"));
        // Stops right after starting, so the test can check that nothing more is downloaded until
        // it resumes.
        downloadManager.stopDownloadingProcess();
        CacheManager cacheManager = new CacheManager(app);
        // The init success call arrives with -1 even while stopped.
        waitFor(() -> calls.contains("init success -1"));
        // Gives background threads 200 ms to misbehave before checking that campaign 12 was not
        // fetched.
        Thread.sleep(200);
        assertFalse(new File(bc, "12").exists());

        downloadManager.resumeDownloadingProcess();
        waitFor(() -> calls.contains("cache complete") && new File(bc, "logo.png").exists());
        // Exactly these two calls in this order, with no pre cache complete.
        assertEquals(List.of("init success -1", "cache complete"), calls);
        assertTrue(new File(bc, "11/index.html").exists());
        assertTrue(new File(bc, "11/a.js").exists());
        assertTrue(new File(bc, "12/index.html").exists());
        // Campaign 13 is past the numOfBannersToCache limit of 2, so it is never written.
        assertFalse(new File(bc, "13").exists());
        // Each cached campaign maps to its lastUpdateTime, t1 for both.
        assertEquals(Map.of("11", "t1", "12", "t1"), cacheManager.getCampaignsTimeStampMap());
        assertEquals(CacheManager.CAMPAING_STATUS_CACHED, cacheManager.getCampaignStatus("12"));
    }

    @Test
    public void aMissingCampaignFileMarksItBrokenAndReportsIt() throws Exception {
        // missing.js is not on the server, so campaign 11 cannot be fully cached.
        start(1, campaign(11, "t1", "/11/index.html", "/11/missing.js"));
        // The s value is the SHA-1 of the banner id followed by a fixed key string, written as 40
        // hex digits with leading zeros kept by %040x.
        String s = String.format("%040x", new BigInteger(1,
                MessageDigest.getInstance("SHA-1").digest("11ssa_mobile_sdk_secret_key".getBytes("UTF-8"))));
        // The report names the banner, the signature, type 1 and the url-encoded url of the file
        // that failed.
        String report = "/api/v1/mobileSDKLog.php?bannerid=11&s=" + s + "&type=1&brokenAsset="
                + URLEncoder.encode(server.url("/11/missing.js"), "UTF-8");
        waitFor(() -> server.requests.contains(report));

        assertEquals(CacheManager.CAMPAING_STATUS_BROKEN, new CacheManager(app).getCampaignStatus("11"));
        // A broken campaign's folder is removed again.
        assertFalse(new File(bc, "11").exists());
    }

    @Test
    public void aFileAnsweredWithAnErrorStatusMarksTheCampaignBroken() throws Exception {
        // Here the file exists as a path but is answered with status 410, not served.
        server.answer("/11/gone.js", 410);
        start(1, campaign(11, "t1", "/11/index.html", "/11/gone.js"));
        waitFor(() -> CacheManager.CAMPAING_STATUS_BROKEN.equals(new CacheManager(app).getCampaignStatus("11")));
        assertFalse(new File(bc, "11").exists());
    }

    @Test
    public void neitherACampaignWithoutFilesNorZeroRetriesStallsTheQueue() throws Exception {
        connectionRetries = 0;
        // Campaign 11 lists no files and retries are zero; both campaigns must still be recorded.
        start(2, campaign(11, "t1"), campaign(12, "t1", "/12/index.html"));
        waitFor(() -> calls.contains("cache complete"));
        assertEquals(Map.of("11", "t1", "12", "t1"), new CacheManager(app).getCampaignsTimeStampMap());
    }

    @Test
    public void aDroppedOrUpdatedCampaignIsDeletedOnTheNextRound() throws Exception {
        // All three fit under the limit of 3, so all are cached first.
        start(3, campaign(11, "t1", "/11/index.html"), campaign(12, "t1", "/12/index.html"),
                campaign(13, "t1", "/13/index.html"));
        waitFor(() -> calls.contains("cache complete"));

        // Second answer: 11 comes back with a new lastUpdateTime, 12 is dropped and 13 is
        // unchanged.
        downloadManager.InitDownloadManager(answer(3, campaign(11, "t2", "/11/index.html"), campaign(13, "t1", "/13/index.html")));
        // Only 13 survives: 11 is deleted because its timestamp changed, and 12 because it is no
        // longer listed.
        downloadManager.validateCachedData();
        assertFalse(new File(bc, "11").exists());
        assertFalse(new File(bc, "12").exists());
        assertTrue(new File(bc, "13/index.html").exists());
        assertEquals(Map.of("13", "t1"), new CacheManager(app).getCampaignsTimeStampMap());
    }

    @Test
    public void anUnreachableFileHostFailsTheInitAndStopsPreCaching() throws Exception {
        // A stopped server yields a url that nothing answers.
        AdNetworkStandIn gone = new AdNetworkStandIn();
        gone.stop();
        start(2, "{\"bannerID\": 11, \"title\": \"Gone\", \"credits\": 5, \"lastUpdateTime\": \"t1\", \"staticContent\": [\""
                + gone.url("/11/index.html") + "\"]}", campaign(12, "t1", "/12/index.html"));
        waitFor(() -> calls.contains("init fail"));
        Thread.sleep(200);

        // The campaign that could not be reached is marked deleted, and pre-caching stops before
        // campaign 12.
        assertEquals(CacheManager.CAMPAING_STATUS_DELETED, new CacheManager(app).getCampaignStatus("11"));
        assertFalse(new File(bc, "11").exists());
        assertFalse(new File(bc, "12").exists());
    }

    @Test
    public void anAnswerWithNoCampaignsReportsZero() throws Exception {
        // With no campaigns, the test expects exactly one call, init success 0.
        start(2);
        waitFor(() -> !calls.isEmpty());
        assertEquals(List.of("init success 0"), calls);
    }

    /**
     * Sets the answer and starts downloading, in that order.
     */
    private void start(int numOfBannersToCache, String... campaigns) throws Exception {
        downloadManager.InitDownloadManager(answer(numOfBannersToCache, campaigns));
        downloadManager.startDownloadProcess();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> answer(int numOfBannersToCache, String... campaigns) throws Exception {
        // One banner needed for init success, no purge, logo.png as the one global asset, and the
        // field's retry count.
        return (Map<String, Object>) new JSONParser().parse("{\"settings\": {\"numOfBannersToCache\": " + numOfBannersToCache
                + ", \"numOfBannersToInitSuccess\": 1, \"purgeCacheOnInit\": false, \"connectionRetries\": " + connectionRetries + "}, "
                + "\"globalAssets\": [\"" + server.url("/logo.png") + "\"], \"campaigns\": [" + String.join(", ", campaigns) + "]}");
    }

    /**
     * Title is "Campaign " plus the id and credits is 5; the files become full server urls in
     * staticContent.
     */
    private String campaign(int bannerID, String lastUpdateTime, String... files) {
        StringBuilder staticContent = new StringBuilder();
        for (String file : files) {
            // Quotes each url and puts a comma before all but the first, so two files give
            // ["url1", "url2"] and none gives [].
            staticContent.append(staticContent.length() == 0 ? "\"" : ", \"").append(server.url(file)).append('"');
        }
        return "{\"bannerID\": " + bannerID + ", \"title\": \"Campaign " + bannerID + "\", \"credits\": 5, \"lastUpdateTime\": \""
                + lastUpdateTime + "\", \"staticContent\": [" + staticContent + "]}";
    }
}
