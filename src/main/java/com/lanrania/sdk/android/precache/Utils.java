package com.lanrania.sdk.android.precache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;

public class Utils {

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The SHA-1 digest of the text, or null when it can't be made.
     */
    public static byte[] encrypt(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(DownloadManager.UTF8_CHARSET));
        } catch (Exception e) {
            return null;
        }
    }
}
