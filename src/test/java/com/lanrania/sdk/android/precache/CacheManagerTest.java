/*
 * Checks two CacheManager behaviours on mounted external storage: picking the next campaign to
 * play from a status list, and turning the blocking queue of campaigns to download back into a
 * list of Campaign objects with the same fields.
 */
package com.lanrania.sdk.android.precache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    private CacheManager cacheManager;

    @Before
    public void setUp() {
        // CacheManager writes under external storage, which must report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cacheManager = new CacheManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theFirstCachedCampaignIsPlayedFromItsIndexHtml() {
        // Positions 0 to 2 hold a, b and c; b is the first with cached status, so it is expected
        // at position 1.
        cacheManager.setCampaignsStatusList(List.of(Map.of("a", CacheManager.CAMPAING_STATUS_INIT),
                Map.of("b", CacheManager.CAMPAING_STATUS_CACHED), Map.of("c", CacheManager.CAMPAING_STATUS_CACHED)));
        // Creates b's folder and writes its index.html, the file the cache is later asked to
        // return.
        String index = cacheManager.createCampaignDirectory("b") + File.separator + "index.html";
        assertTrue(cacheManager.writeFileToSDCard("<html></html>", index));

        assertEquals("b", cacheManager.getNextCampaignToPlay());
        assertEquals("b", cacheManager.getCurrentPlayedCampaignID());
        assertEquals(1, cacheManager.getCurrentPlayedCampaignPosition());
        // The index file returned is the one written above.
        assertEquals(new File(index), cacheManager.getCampaignIndexHtmlFileFromCache("b"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theQueueOfCampaignsToDownloadComesBackAsCampaigns() throws Exception {
        // Capacity 2 holds exactly banners 11 and 12.
        BlockingQueue<Campaign> queue = new ArrayBlockingQueue<Campaign>(2);
        for (int id = 11; id <= 12; id++) {
            // Banner 11 gets title T11, credits 1, lastUpdateTime u11 and one static url; banner
            // 12 gets T12, 2 and u12.
            queue.add(new Campaign((Map<String, Object>) new JSONParser().parse("{\"bannerID\": " + id + ", \"title\": \"T" + id
                    + "\", \"credits\": " + (id - 10) + ", \"lastUpdateTime\": \"u" + id + "\", \"staticContent\": [\"http://h/" + id + "\"]}")));
        }
        cacheManager.setBlockingCampaignsArray(queue);

        List<Campaign> campaigns = cacheManager.getBlockingCampaignsArray();
        assertEquals(2, campaigns.size());
        for (Campaign stored : queue) {
            // getBannerID returns a String. Banner 11 maps to index 0 and banner 12 to index 1, so
            // the returned list must keep queue order.
            Campaign campaign = campaigns.get(Integer.parseInt(stored.getBannerID()) - 11);
            assertEquals(stored.getBannerID(), campaign.getBannerID());
            assertEquals(stored.getTitle(), campaign.getTitle());
            assertEquals(stored.getCredit(), campaign.getCredit());
            assertEquals(stored.getLastUpdateTime(), campaign.getLastUpdateTime());
            assertEquals(stored.getStaticContent(), campaign.getStaticContent());
        }
    }
}
