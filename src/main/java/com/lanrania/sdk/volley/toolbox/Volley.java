package com.lanrania.sdk.volley.toolbox;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.io.File;

public class Volley {

    private static final String DEFAULT_CACHE_DIR = "volley";

    /**
     * A started queue over the given stack, or HurlStack when it is null. With isCache the
     * responses are kept in the app's cache directory, else nothing is cached.
     */
    public static RequestQueue newRequestQueue(Context context, BaseHttpStack stack, boolean isCache) {
        Cache cache = isCache ? new DiskBasedCache(new File(context.getCacheDir(), DEFAULT_CACHE_DIR)) : new NoCache();
        RequestQueue queue = new RequestQueue(cache, new BasicNetwork(stack == null ? new HurlStack() : stack));
        queue.start();
        return queue;
    }

    public static RequestQueue newRequestQueue(Context context, boolean isCache) {
        return newRequestQueue(context, null, isCache);
    }
}
