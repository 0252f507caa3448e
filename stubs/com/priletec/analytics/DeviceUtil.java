package com.priletec.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics SDK: init only keeps the application context it was started with.
 */
public class DeviceUtil {
    private static Context context;

    public static void init(Context context) {
        DeviceUtil.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
