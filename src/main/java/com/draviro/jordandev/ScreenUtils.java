/*
 * Reads screen facts from the context's current resources: the configured width in dp against a
 * 600dp threshold, and the display width in pixels.
 */
package com.draviro.jordandev;

import android.content.Context;

/**
 * Facts about the screen that layouts adapt to.
 */
public class ScreenUtils {

    /**
     * @return {@code true} for a screen at least 600dp wide
     */
    public static boolean isWideScreen(Context context) {
        // The configuration follows rotation, so the same device can give different answers.
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /**
     * @return The width of the display in pixels
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
