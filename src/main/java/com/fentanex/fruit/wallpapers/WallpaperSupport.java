package com.fentanex.fruit.wallpapers;

import android.app.Activity;
import android.content.Intent;

/**
 * How this app sets a wallpaper: without a required chooser on old devices, and with no fallback
 * handler when no app takes the "set as" chooser.
 */
public final class WallpaperSupport {

    public static boolean isChooserRequired() {
        return false;
    }

    public static boolean hasFallbackHandler() {
        return false;
    }

    /**
     * Opens the system's wallpaper picker.
     */
    public static void handleFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
