/*
 * A task is built on the main thread from an ImageView and captures what it needs up front.
 * doInBackground then touches only the resources, the asset path and the cache. Only
 * onPostExecute, back on the main thread, touches the view.
 */
package com.fentanex.fruit.wallpapers;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes an asset off the main thread, scaled down by powers of two while it stays at least the
 * view's width, and keeps it in the ImageCache. The view gets it only while its tag still names the
 * asset, since a recycled view may by then show another photo.
 */
public class ThumbnailLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    private final WeakReference<ImageView> viewReference;
    private final Resources resources;
    private final ImageCache imageCache;
    private final String assetPath;
    private final int size;

    public ThumbnailLoadTask(ImageView view, String assetPath) {
        this.viewReference = new WeakReference<ImageView>(view);
        this.resources = view.getResources();
        this.imageCache = ImageCache.getInstance(view.getContext());
        this.assetPath = assetPath;
        // The width must already be a pixel size in the layout params when the task is made; it is
        // read once here, not at decode time.
        this.size = view.getLayoutParams().width;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight and returns no bitmap.
            options.inJustDecodeBounds = true;
            decode(options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // For a 1000x800 asset and size 80, halves of 500x400, 250x200 and 125x100 all stay at
            // or above 80, so inSampleSize reaches 8; 62x50 would not, so the result is a 125x100
            // bitmap.
            while (options.outWidth / (options.inSampleSize * 2) >= size
                    && options.outHeight / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = decode(options);
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            imageCache.put(assetPath, drawable);
            return drawable;
        } catch (IOException e) {
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        AssetManager assets = resources.getAssets();
        // Each pass opens the asset afresh, since the bounds pass has consumed its stream.
        InputStream stream = assets.open(assetPath);
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            stream.close();
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        ImageView view = viewReference.get();
        if (drawable != null && view != null && assetPath.equals(view.getTag())) {
            view.setImageDrawable(drawable);
        }
    }
}
