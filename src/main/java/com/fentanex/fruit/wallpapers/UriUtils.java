package com.fentanex.fruit.wallpapers;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public final class UriUtils {
    private static final int MAX_DISPLAY_LENGTH = 60;

    /**
     * True for the app's own andromo: links.
     */
    public static boolean isInternalUri(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    public static boolean isWebUri(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /**
     * A tel: URI holding just the dialable number: "tel://555-0100" gives "tel:5550100".
     */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /**
     * The URI as a person reads it, with escapes decoded.
     */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Shortens text past MAX_DISPLAY_LENGTH characters for a toast, ending it with an ellipsis.
     */
    public static String trimForDisplay(String text) {
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
