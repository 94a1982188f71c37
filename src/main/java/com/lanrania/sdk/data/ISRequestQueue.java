/*
 * Lazily builds one shared Volley request queue. The first context passed creates it, and later
 * calls return the same instance whatever context they pass.
 */
package com.lanrania.sdk.data;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.lanrania.sdk.volley.toolbox.Volley;

public class ISRequestQueue {

    private static ISRequestQueue mISRequestQueue;
    private static RequestQueue mQueue;

    private ISRequestQueue(Context context) {
        // The queue is stored in a static field, so getQueue on any instance returns it.
        mQueue = Volley.newRequestQueue(context, null, false);
    }

    public static ISRequestQueue getInstance(Context context) {
        if (mISRequestQueue != null) {
            return mISRequestQueue;
        } else {
            mISRequestQueue = new ISRequestQueue(context);
            return mISRequestQueue;
        }
    }

    public RequestQueue getQueue() {
        return mQueue;
    }
}
