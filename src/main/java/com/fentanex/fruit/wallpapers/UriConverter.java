package com.fentanex.fruit.wallpapers;

import android.net.Uri;

/**
 * Puts a URI in the form an intent filter matches, its scheme in lower case.
 */
public final class UriConverter {

    public static Uri convert(Uri uri) {
        return uri.normalizeScheme();
    }

    /**
     * The int that the callers pass changes nothing.
     */
    public static Uri convert(Uri uri, int code) {
        return convert(uri);
    }
}
