package com.fentanex.fruit.wallpapers;

import android.app.Activity;
import android.widget.LinearLayout;

import com.fentanex.fruit.wallpapers.ads.AdPlacement;

import adnetwork.BannerAd;

/**
 * Puts the ad network's banner into a screen's ad layout, replacing the one it held.
 */
public final class AdLoader {

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        loadAd(activity, adLayout, AdPlacement.CONTENT);
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdPlacement placement) {
        adLayout.removeAllViews();
        adLayout.addView(BannerAd.create(activity, placement.name()));
    }
}
