package com.fentanex.fruit.wallpapers;

import android.content.Context;
import android.util.TypedValue;

import java.util.Arrays;

public final class ScreenInfo {

    /**
     * The position of the context's screen in activity_000_classes, or -1 when it is not listed.
     */
    public static int getIndex(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        return Arrays.asList(classes).indexOf(context.getClass().getName());
    }

    /**
     * The colorPrimary of the context's theme.
     */
    public static int getToolbarColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }
}
