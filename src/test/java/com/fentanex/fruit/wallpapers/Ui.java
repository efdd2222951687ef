/*
 * Static helpers shared by the screen tests. idleUntil pumps the main looper until a background
 * load lands, and the pixel and colour helpers compare a rendered view with the bundled photo.
 * Long-press helpers read and click the context-menu dialog Robolectric shows. Setup helpers grant
 * storage, register an app that accepts ATTACH_DATA for images, and install a fake MediaStore that
 * records inserted paths. A WallpaperManager shadow keeps the bytes of the last wallpaper set.
 */
package com.fentanex.fruit.wallpapers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: waiting for loads, reading pixels and menus, the device's media rows. */
final class Ui {
    /**
     * Asset folder holding the gallery's photos. Content URIs for sharing are PROVIDER followed by
     * this folder and a file name.
     */
    static final String PHOTOS = "Gallery58457/gallery_463152_279075_58457/";
    static final String PROVIDER = "content://com.fentanex.fruit.wallpapers.provider.FileAssetProvider/";

    /** Runs the main looper until the condition holds, while background loads finish. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds with a 10 ms sleep each, roughly five seconds. Idling runs
        // main-thread tasks that background loads have posted.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The last check fails with "timed out" instead of letting the loop end quietly.
        assertTrue("timed out", condition.call());
    }

    static int centerPixel(View view) {
        // The view must already be laid out, since createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    static int photoPixel(String file) throws Exception {
        InputStream stream = RuntimeEnvironment.getApplication().getAssets().open(PHOTOS + file);
        Bitmap photo = BitmapFactory.decodeStream(stream);
        return photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
    }

    /** JPEG and scaling may move a channel by a few steps. */
    static void assertColor(int expected, int actual) {
        // Each RGB channel may differ by up to 7, and alpha is ignored. For example, an expected
        // red of 200 accepts 193 to 207.
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
                Math.abs(Color.red(expected) - Color.red(actual)) < 8
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    static byte[] photoBytes(String file) throws Exception {
        return readAll(RuntimeEnvironment.getApplication().getAssets().open(PHOTOS + file));
    }

    static byte[] readAll(InputStream stream) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, and only the first n bytes of the buffer are new on
        // each round.
        for (int n; (n = stream.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        // The stream is closed here, so callers hand it over and must not use it afterwards.
        stream.close();
        return bytes.toByteArray();
    }

    /** Long-presses the view and returns the shown context menu's items. */
    static List<MenuItem> contextMenu(View view) {
        // performLongClick must report that the press was consumed. The menu is then read from the
        // most recent alert dialog's list adapter, whose entries are MenuItems.
        assertTrue(view.performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            items.add((MenuItem) dialog.getListView().getAdapter().getItem(i));
        }
        return items;
    }

    static void chooseInContextMenu(View view, String title) {
        List<MenuItem> items = contextMenu(view);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getTitle().toString().equals(title)) {
                // Clicks by list position in the same latest dialog. A title that matches nothing
                // ends in the AssertionError below.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A device app that takes ATTACH_DATA for images, as the "set as" chooser offers. */
    static void wallpaperApp() {
        ComponentName handler = new ComponentName("com.example.wallpapers", "com.example.wallpapers.SetAs");
        IntentFilter filter = IntentFilter.create(Intent.ACTION_ATTACH_DATA, "image/*");
        // Implicit activity starts resolve only to filters with the DEFAULT category, so without
        // it the handler would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(handler);
        packageManager.addIntentFilterForActivity(handler, filter);
    }

    /**
     * The device's MediaStore as this app's target SDK sees it: a row is inserted by file path and
     * found by it.
     */
    static MediaRows mediaRows() {
        // Registering under MediaStore's authority routes the app's media inserts and queries to
        // this instance, which the test keeps to read the recorded paths.
        return Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
    }

    /**
     * Keeps the wallpaper that is set; Robolectric's own WallpaperManager shadow needs a class
     * that SDK 35 lacks.
     */
    @Implements(android.app.WallpaperManager.class)
    public static final class Wallpaper {
        /**
         * Static, so the bytes outlive the shadow instance and stay readable after the screen has
         * set the wallpaper.
         */
        static byte[] set;

        @Implementation
        protected void setStream(InputStream stream) throws Exception {
            // Copies all bytes out at set time, so they can be checked after the stream is gone.
            set = readAll(stream);
        }
    }

    public static final class MediaRows extends ContentProvider {
        final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
            // Only the first selection argument is matched against the stored paths, so a query
            // without arguments fails. A match yields one row whose _ID is the path's list
            // position, and otherwise the cursor is empty.
            if (paths.contains(args[0])) {
                cursor.addRow(new Object[]{paths.indexOf(args[0])});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
            // The id is the new path's list index, so it equals what query returns, except for a
            // repeated path, where indexOf finds the first copy.
            return ContentUris.withAppendedId(uri, paths.size() - 1);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
