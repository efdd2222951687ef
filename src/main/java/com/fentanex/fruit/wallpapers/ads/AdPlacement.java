package com.fentanex.fruit.wallpapers.ads;

/**
 * Where on a screen a banner is shown.
 */
public enum AdPlacement {
    CONTENT
}
