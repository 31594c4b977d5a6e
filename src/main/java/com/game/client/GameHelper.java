package com.game.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import java.util.UUID;

/**
 * The device facts that GameActivity hands to the native game.
 */
public class GameHelper
{
    private static final String UUID_KEY = "uuid";

    public static String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Made once and kept in the preferences, so every launch gives the same one. */
    public static String getUuid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                context.getPackageName() + ".device", Context.MODE_PRIVATE);
        String uuid = preferences.getString(UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(UUID_KEY, uuid).apply();
        }
        return uuid;
    }

    public static String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    /** Available memory in bytes. */
    public static long getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    /** Width and height of the whole display in inches. */
    public static PointF getDisplayInchSize(Activity activity) {
        DisplayMetrics metrics = getDisplayMetrics(activity);
        return new PointF(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
    }

    /** Width and height of the whole display in pixels. */
    public static Point getDisplayPixelSize(Activity activity) {
        DisplayMetrics metrics = getDisplayMetrics(activity);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    private static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
