package com.fentanex.fruit.wallpapers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * This app's switches and the intents that hand links to other apps or to its own screens.
 */
public final class FeatureFlags {
    static final String NAVIGATION_PAGE = "com.fentanex.fruit.wallpapers.NAVIGATION_PAGE";

    public static boolean isWallpaperDisabled() {
        return false;
    }

    /**
     * Throws ActivityNotFoundException when no app can view the URL.
     */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the messaging app on an sms or smsto URI.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the screen that andromo://<screen class simple name>[/<page>] names, with the page as
     * the NAVIGATION_PAGE extra. Returns false when activity_000_classes has no such screen.
     */
    public static boolean openInternalUri(Activity activity, Uri uri) {
        for (String className : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            if (className.endsWith("." + uri.getHost())) {
                Intent intent = new Intent().setClassName(activity, className);
                String page = uri.getPath();
                if (page != null && !page.isEmpty()) {
                    intent.putExtra(NAVIGATION_PAGE, page);
                }
                Navigator.startActivity(activity, intent);
                return true;
            }
        }
        return false;
    }
}
