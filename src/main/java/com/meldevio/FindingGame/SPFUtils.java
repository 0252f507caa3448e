/*
 * Static accessors for the "user_property" preferences file, which is a separate store from the
 * one MainActivity uses for its popup flag. Writes go through apply, so they are saved
 * asynchronously while a read right after still sees the new value.
 */
package com.meldevio.FindingGame;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 功能：SharedPreferences工具类
 */
public class SPFUtils {
    private static String USER_PROPERTY_FILE = "user_property"; //用于保存用户属性的配置文件
    private static String APP_VERSION = "app_version";
    private static String CHECK_UPDATE_TIME = "check_update_time";//检测版本更新时间
    public static final String SHOW_PERMISSION = "show_permission";


    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(
                USER_PROPERTY_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Despite the key's name, the stored value is a boolean flag that defaults to false.
     */
    public static boolean getAppVersion(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        return sharedPreferences.getBoolean(APP_VERSION, false);
    }

    public static void setAppVersion(Context context, boolean flag) {
        getSharedPreferences(context).edit().putBoolean(APP_VERSION, flag).apply();
    }
    //设置检测版本更新时间
    public static void setCheckVersionTime(Context context, long time) {
        getSharedPreferences(context).edit().putLong(CHECK_UPDATE_TIME, time).apply();
    }
    //获取检测版本更新时间
    public static long getCheckVersionTIme(Context context) {
        // A value of -1 means no time was ever recorded.
        return getSharedPreferences(context).getLong(CHECK_UPDATE_TIME, -1);
    }

    public static boolean getShowPermission(Context activity) {
        return SPFUtils.getSharedPreferences(activity).getBoolean(SHOW_PERMISSION, false);
    }

    /**
     * MainActivity.initSdk sets this to true each time startUnityScene runs.
     */
    public static void setShowPermission(Context activity, boolean isShow) {
        SPFUtils.getSharedPreferences(activity).edit().putBoolean(SHOW_PERMISSION, isShow).apply();
    }

}
