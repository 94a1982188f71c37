package com.lanrania.sdk.android;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

public class LanraNiaPublisherAgent {

    /**
     * Host (and port) of the SDK log service; point it at the service the publisher uses.
     */
    public static String SERVICE_HOST_NAME = "localhost";

    /**
     * Free space on external storage, in MB.
     */
    public static long getAvailableSpaceInMB(Context context) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes() / (1024 * 1024);
    }
}
