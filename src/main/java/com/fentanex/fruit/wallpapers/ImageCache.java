package com.fentanex.fruit.wallpapers;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * The app's one cache of decoded thumbnails by asset path, sized to an eighth of the app's memory
 * class.
 */
public final class ImageCache {
    private static ImageCache instance;

    private final LruCache<String, BitmapDrawable> thumbnails;

    private ImageCache(int maxBytes) {
        thumbnails = new LruCache<String, BitmapDrawable>(maxBytes) {
            @Override
            protected int sizeOf(String assetPath, BitmapDrawable drawable) {
                return drawable.getBitmap().getByteCount();
            }
        };
    }

    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            instance = new ImageCache(manager.getMemoryClass() * 1024 * 1024 / 8);
        }
        return instance;
    }

    /**
     * Returns the cached thumbnail for the path. On a miss it starts the task, when there is one,
     * and returns null.
     */
    public BitmapDrawable loadBitmap(String assetPath, ThumbnailLoadTask task) {
        BitmapDrawable cached = thumbnails.get(assetPath);
        if (cached == null && task != null) {
            task.execute();
        }
        return cached;
    }

    void put(String assetPath, BitmapDrawable drawable) {
        thumbnails.put(assetPath, drawable);
    }
}
