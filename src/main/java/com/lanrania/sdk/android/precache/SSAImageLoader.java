package com.lanrania.sdk.android.precache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.lanrania.sdk.android.LanraNiaPublisherAgent;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.lanrania.sdk.volley.toolbox.Volley;

/**
 * SSAImageLoader class
 * The class manages loading images with {@link com.android.volley.toolbox.ImageLoader}
 * The loading process:
 * 
 * firstly, it will search for a cached bitmap in memory (LruCache)
 * secondly, it will search for a cached image on disk (@link com.android.volley.Cache)
 */
public class SSAImageLoader {

    private static int MINIMUM_FREE_DISK_SIZE = 20; // in MB

    private static ImageLoader mImageLoader = null;
    private static LruCache<String, Bitmap> mLruCache = null;
    private static boolean mIsCache = true; // indicates if images should be cached.

    private static RequestQueue mRequestQueue;
    private static Context mContext;

    /**
     * Returns the singleton {@link com.android.volley.toolbox.ImageLoader}
     *
     * @param context the application context
     * @return the {@link com.android.volley.toolbox.ImageLoader} instance
     */
    public static ImageLoader getImageLoader(Context context) {
        mContext = context;
        // Caching is switched off only when external storage is available and has under 20 MB
        // free. No code in this class sets mIsCache back to true, so it stays off for the rest of
        // the process.
        if (CacheManager.isExternalStorageAvailable(context) == true) {

            long freeDiskSize = LanraNiaPublisherAgent.getAvailableSpaceInMB(context);

            if (freeDiskSize < MINIMUM_FREE_DISK_SIZE) {
                mIsCache = false;
            }
        }

        // Created once, with the queue that removeCacheKey(), clear() and cancelAll() act on;
        // later calls reuse this loader, its queue and the LruCache regardless of the context
        // passed.
        if (mImageLoader == null) {
            mRequestQueue = Volley.newRequestQueue(context, mIsCache);

            // Get max available VM memory, exceeding this amount will throw an
            // OutOfMemory exception. Stored in kilobytes as LruCache takes an
            // int in its constructor.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/6th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 6;

            // Example: a 96 MB heap gives maxMemory 98304 KB and cacheSize 16384 KB. sizeOf must
            // use the same KB unit as cacheSize, and a bitmap under 1 KB counts as 0.
            mLruCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };

            mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    mLruCache.put(url, bitmap);
                }

                @Override
                public Bitmap getBitmap(String url) {
                    return mLruCache.get(url);
                }
            });
        }

        return mImageLoader;
    }

    public static void setPreCach(boolean val) {
    }

    /**
     * Clears the LruCache
     */
    public static void clearLruCache() {

        if (mLruCache != null) {
            mLruCache.evictAll();
        }
    }

    /**
     * Removes the entry for the specified key from the request queue's disk cache. A null key,
     * such as a config's absent close button url, has no entry.
     * @param url the key to be removed
     */
    public static void removeCacheKey(String url) {
        if (mRequestQueue != null && url != null) {
            mRequestQueue.getCache().remove(url);
        }
    }


    /**
     * Clears the request queue's disk cache.
     */
    public static void clear() {
        if (mRequestQueue != null) {
            mRequestQueue.getCache().clear();
        }
    }

    /**
     * Cancels all requests in the queue tagged with the stored context.
     */
    public static void cancelAll() {

        if (mRequestQueue != null && mContext != null) {
            // Only requests tagged with the context from the most recent getImageLoader() call are
            // cancelled.
            mRequestQueue.cancelAll(mContext);
        }
    }

}
