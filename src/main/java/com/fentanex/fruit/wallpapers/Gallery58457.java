/*
 * Shows a scrollable grid (or list) of photo thumbnails read from the app's assets. Tapping a
 * thumbnail opens a detail screen at that position. A long press opens a context menu to set the
 * photo as wallpaper or share it. Wallpaper setting first checks storage permission, keeping the
 * chosen position in pendingPosition across the asynchronous permission request. It then either
 * streams the asset straight into WallpaperManager, or copies it to the public Pictures folder and
 * offers a system "set as" chooser, falling back to the direct route when no chooser target
 * exists. The wallpaperPending flag is shared with a receiver that confirms a wallpaper change
 * started from this screen.
 */
package com.fentanex.fruit.wallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Acts as the adapter's click listener, so each thumbnail tap ends in onItemClick with the tapped
 * adapter position.
 */
public class Gallery58457 extends AndromoActivity implements OnPhotoClickListener {

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;

    /**
     * Static so the static nested ThumbnailHolder can read it when deciding which context menu
     * entries to add; it is evaluated once, when the class loads.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private static boolean sharingEnabled = true;
    /**
     * Shared across all instances; only isParentReachable uses it.
     */
    static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means the index has not been resolved yet; onCreate fills it in once.
     */
    int indexId = -1;

    /**
     * Holds the adapter position chosen in the context menu, so onRequestPermissionsResult can
     * still apply it after the permission dialog returns.
     */
    private int pendingPosition;
    /**
     * Read by the rationale dialog's listener when it finally issues the permission request.
     */
    int permissionRequestCode;
    private static final int PERMISSIONS_REQUEST_SET_WALLPAPER = 2;
    private int lastPosition = -1;
    /**
     * Set true just before a direct WallpaperManager write and reset on failure. The receiver
     * reads and clears it, so only changes started here produce the success toast.
     */
    private boolean wallpaperPending = false;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final BroadcastReceiver changeReceiver = new WallpaperChangeReceiver();

    /**
     * Side length in pixels of each square thumbnail cell, computed in onCreate from the display
     * size together with spanCount.
     */
    private int itemSize = 0;
    private int spanCount = 0;
    // 0 = list, 1 = grid
    private int layoutType = 1;

    // Opens the selected photo in the detail screen
    @Override
    public final void onItemClick(int position) {

        // The detail class is looked up by name. If it cannot be loaded, the exception is
        // swallowed and the tap does nothing.
        try {
            Class clazz = Class.forName("com.fentanex.fruit.wallpapers.Gallery58457_Content");
            Intent intent = new Intent(this, clazz);
            // CLEAR_TOP brings an existing instance of the detail screen forward and drops
            // activities above it, rather than stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen receives the tapped adapter position under the key index_position.
            intent.putExtra("index_position", position);

            Navigator.startActivity(this, intent);
        } catch (ClassNotFoundException e) {

        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {return getString(R.string.Gallery58457_activity_title);}

    @Override
    protected String getActivityTypeForAnalytics() { return "Photo Index"; }

    @Override
    protected boolean getHandleCustomWindowColor()
    { return false;}

    /**
     * Parent screens are taken from a string-array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {return getResources().getStringArray(R.array.activity_000_classes);}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this,"material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stores the adapter position as the menu item id and the action as
        // the group id: 1 is wallpaper, 3 is share. NO_POSITION (-1) means the holder had no
        // position when the menu was built.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // The request code and position are stored before any asynchronous step,
                        // so both the dialog listener and the permission callback can read them
                        // later.
                        permissionRequestCode = PERMISSIONS_REQUEST_SET_WALLPAPER;
                        pendingPosition = position;
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            // True when the user has already denied the permission once; an
                            // explanation dialog is shown before asking again.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                // Show the rationale and wait for user's confirmation
                                String message = getString(R.string.file_save_permission_request);
                                // The same listener serves OK and Cancel. Only BUTTON_POSITIVE
                                // issues the request, so Cancel just closes the dialog and the
                                // wallpaper is not set.
                                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery58457.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                                break;
                                        }
                                    }
                                };
                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                                builder.setMessage(message)
                                        .setPositiveButton(android.R.string.ok, okListener)
                                        .setNegativeButton(android.R.string.cancel, okListener)
                                        .create()
                                        .show();
                            }
                            else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSIONS_REQUEST_SET_WALLPAPER);
                            }
                            // The item is consumed now; the wallpaper is applied later by
                            // onRequestPermissionsResult if the user grants access.
                            return true;
                        }
                        else {
                            // Permission is already held, so the wallpaper is set at once using
                            // the position just saved.
                            setAsWallpaper(pendingPosition);
                        }
                    }
                    return true;

                case 2:
                    return true;

                case 3:
                    if (sharingEnabled) {
                        // createSendIntent returns null when sharing is off or the photo has no
                        // asset path; in that case nothing is started.
                        Intent sendIntent = createSendIntent(position);
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listens for system wallpaper changes for the whole life of the activity, so the
        // confirmation toast can appear even after the chooser has returned.
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(changeReceiver, filter);

        // The screen index is resolved only while the field still holds the -1 sentinel.
        if (indexId == -1) {
            indexId = ScreenInfo.getIndex(this);
        }

        setToolbarTitle(R.string.Gallery58457_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            // Cell size: for a 1000x1800 display, min(333, 600) = 333, and 1000 / 333 = 3 columns.
            // Because 3 < 3.003, spanCount rises to 4, giving itemSize = 1000 / 4 = 250. For
            // 1080x1920 the division is exact, so there are 3 columns of 360.
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / itemSize;
            // Rounds the column count up whenever the width is not an exact multiple of the first
            // cell size. The cells then shrink to fill the width rather than leaving a gap.
            if (spanCount < (double) display.getWidth() / itemSize)  {
                spanCount++;
            }
            itemSize = display.getWidth() / spanCount;

            // Tells the RecyclerView that adapter content changes never change its own size, so it
            // can skip re-measuring itself.
            recyclerView.setHasFixedSize(true);
            // layoutType 1 gives a grid with spanCount columns. Any other value falls back to a
            // single-column list.
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);
            // The adapter receives itemSize so every thumbnail is a square of that size. The
            // activity is passed as the click listener.
            adapter = new PhotoAdapter(this, itemSize, this);
            final float spacing = 4f;
            // The spacing decoration applies only to the grid layout.
            if (layoutType == 1) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, spacing));
            }
            recyclerView.setAdapter(adapter);
        }

        // The ad goes into contentAdLayout here, and again in onDelayedAdLoad when the base class
        // asks for a later load.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    { return super.onCreateOptionsMenu(menu);}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must match the registerReceiver call in onCreate. Without it the activity would keep
        // receiving broadcasts after it is destroyed.
        unregisterReceiver(changeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {return super.onOptionsItemSelected(item);}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the wallpaper request code is handled here; all other codes go to the base class.
        // On a grant the position saved in pendingPosition is applied. On a denial, or an empty
        // result from a cancelled request, nothing happens.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_WALLPAPER: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsWallpaper(pendingPosition);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView()
    { setContentView(R.layout.photo_index_main); }

    /**
     * Maps a position to a full-size asset path, using the photo_files array rather than the
     * thumbnail array the adapter uses. An empty array entry yields "", which every caller treats
     * as "no photo".
     */
    private String getPhotoPath(int position) {

        String[] photoFilesArray = getResources().getStringArray(R.array.Gallery58457_photo_files);
        if (!"".equals(photoFilesArray[position])) {
            return "Gallery58457/gallery_463152_279075_58457/" + photoFilesArray[position];
        }
        return "";
    }

    /**
     * Takes one of two routes. Very old platforms with no chooser requirement stream the asset
     * directly into WallpaperManager. All other cases export a copy and launch an ATTACH_DATA
     * chooser, with a direct write as the fallback.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < 9 && !WallpaperSupport.isChooserRequired()) {
                String path = getPhotoPath(position);
                if (path != "") {
                    try {
                        // The flag is raised before setStream, so the WALLPAPER_CHANGED broadcast
                        // that follows finds it set and shows the success toast.
                        wallpaperPending = true;
                        InputStream stream = getResources().getAssets().open(path);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        try {
                            manager.setStream(stream);
                        } finally {
                            // Closed in finally so the asset stream is released even when
                            // setStream throws.
                            stream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (java.io.IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                if (wallpaperEnabled) {
                    String path = getPhotoPath(position);
                    if (path != "") {
                        // The asset is copied into public storage because the system "set as"
                        // handlers need a MediaStore Uri pointing at a real file.
                        Uri wallpaperUri = exportPhotoToPictures(position, wallpaperEnabled);
                        File source = new File(wallpaperUri.getPath());
                        // Find the photo's id in the system database
                        String filePath = source.getAbsolutePath();
                        // Looks up an existing MediaStore row whose DATA column matches the
                        // exported file's absolute path.
                        Cursor cursor = this.getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.ImageColumns._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{filePath}, null);
                        Uri uri = null;
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (source.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Lets the handler the user picks read the image through the content
                            // Uri.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK starts the chooser in its own task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                // A chooser always starts, so a missing ATTACH_DATA handler is
                                // found here.
                                if (intent.resolveActivity(getPackageManager()) == null) {
                                    throw new ActivityNotFoundException();
                                }
                                startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                // When a fallback handler is available it takes over. Otherwise
                                // the asset is written directly with WallpaperManager, just as on
                                // the old-platform route.
                                if (WallpaperSupport.hasFallbackHandler()) {
                                    WallpaperSupport.handleFallback(this);
                                }
                                else {
                                    try {
                                        if (path != "") {
                                            try {
                                                // Raised before the write so the receiver's toast
                                                // confirms this change; it is reset if opening or
                                                // writing the asset fails.
                                                wallpaperPending = true;
                                                InputStream stream = getResources().getAssets().open(path);
                                                WallpaperManager manager = WallpaperManager.getInstance(this);
                                                try {
                                                    manager.setStream(stream);
                                                } finally {
                                                    stream.close();
                                                }
                                                getActivityTitleForAnalytics();
                                            } catch (java.io.IOException e2) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    catch (NullPointerException ignored) {

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shares the photo through a content Uri built from the app's asset provider authority plus
     * the asset path, declared as image/jpeg. Returns a titled chooser, or null when sharing is
     * disabled or the path is empty.
     */
    private Intent createSendIntent(int position) {
        if (sharingEnabled) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/jpeg");
            String path = getPhotoPath(position);
            if (path != "") {
                String fileUri = "content://com.fentanex.fruit.wallpapers.provider.FileAssetProvider/" + path;
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileUri));
                return Intent.createChooser(sendIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Copies one asset into a "Fruit Wallpapers" folder under public Pictures and returns its file
     * Uri. For example, an asset ending in apple.jpg becomes wallpaper.jpg when isForWallpaper is
     * true, and apple.jpg otherwise. Either name gets a number added if it is taken. Returns null
     * only when the asset path is empty.
     */
    private Uri exportPhotoToPictures(int index, boolean isForWallpaper) {
        String assetPath = getPhotoPath(index);
        Uri uri = null;
        File targetFile = null;
        if (assetPath != "") {
            Uri fileUri = Uri.parse(assetPath);
            if (fileUri != null) {
                String fileName = fileUri.getLastPathSegment();
                String fileType = fileName.substring(fileName.lastIndexOf("."));
                if (isForWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileType = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                    else {
                        fileName = "wallpaper";
                        fileType = ".jpg";
                    }
                }
                else if (fileName == null || "".equals(fileName)) {
                    fileType = ".jpg";
                    fileName = "image";
                }
                File pictures;
                // From API 8 the platform supplies the public Pictures directory; older platforms
                // build the same path from the storage root.
                if (Build.VERSION.SDK_INT >= 8) {
                    pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Fruit Wallpapers");
                }
                else {
                    pictures = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures" + File.separator + "Fruit Wallpapers");
                }
                if (!pictures.exists()) {
                    pictures.mkdirs();
                }
                String destinationPath = pictures.getAbsolutePath();
                if (destinationPath != null) {
                    destinationPath = uniqueFileUrl(destinationPath, fileName, fileType);
                }
                if (destinationPath != null) {
                    uri = Uri.parse(destinationPath);
                    if (uri != null) {
                        targetFile = new File(uri.getPath());
                    }
                }
                // A copy failure is logged and the partial file deleted; the Uri is still returned,
                // and the caller offers no file that does not exist.
                if (targetFile != null) {
                    try {
                        AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
                        copyStream(afd, targetFile);
                        // Asks the media scanner to index the new file so it appears in galleries
                        // and, later, in MediaStore queries.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                        // A failed copy leaves no partial file behind; the Uri is still returned.
                        targetFile.delete();
                    }
                }
                return uri;
            }
        }
        return null;
    }

    private static String uniqueFileUrl(String directory, String fileName, String fileType) {
        String file = fileName;
        int counter = 0;
        File targetFile = new File(directory, file + fileType);
        while (targetFile.exists()) {
            counter++;
            file = fileName + counter;
            targetFile = new File(directory, file + fileType);
        }
        return "file://" + directory + File.separator + file + fileType;
    }

    /**
     * Copies the whole asset to the target through an 8 KB buffer. Any IOException is printed and
     * rethrown so the caller can delete the partial file.
     */
    private static void copyStream(AssetFileDescriptor source, File target) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];

            inputStream = new BufferedInputStream(source.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(target));

            int count = 0;
            // read returns -1 only at end of stream. Only count bytes are written because the last
            // read may fill just part of the buffer.
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw(e);
        } finally {
            try {
                // Both streams are closed in finally whether or not the copy succeeded. Closing
                // the buffered output flushes its last bytes, and an error from that flush is also
                // rethrown.
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw(e);
            }
        }
    }

    // Shows a toast once a wallpaper set from this screen has been applied
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        /**
         * An inner (non-static) class, so it reads and clears the activity's wallpaperPending
         * flag. Clearing the flag means later wallpaper changes made by other apps show no toast.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Static so it holds no implicit reference to the activity; the item count is simply the
     * length of the thumbnail file array.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        /**
         * Shared cache instance, obtained once in the constructor.
         */
        private ImageCache imageCache = null;
        private final LayoutInflater inflater;
        int photoArrayRes = R.array.Gallery58457_photo_index_files;
        Resources resources;
        private int itemSize;
        private OnPhotoClickListener listener;
        /**
         * Loaded once in the constructor; later resource changes are not picked up until a new
         * adapter is created.
         */
        String[] photoFiles;

        public PhotoAdapter(Context context, int photoItemSize, OnPhotoClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoArrayRes);
            itemSize = photoItemSize;
            this.listener = listener;
        }

        @Override
        public final int getItemCount() { return photoFiles.length; }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
            if (thumbnailHolder != null && thumbnailHolder.thumbnail != null) {
                // Builds the thumbnail asset path from the photo_index_files array, under the same
                // gallery asset folder that getPhotoPath uses.
                String photoFile = "Gallery58457/gallery_463152_279075_58457/" + photoFiles[position];
                ThumbnailLoadTask task = new ThumbnailLoadTask(thumbnailHolder.thumbnail, photoFile);

                // The view is tagged with its path before the cache lookup. The tag is cleared
                // when a cached bitmap is applied at once, so it stays set only while the
                // thumbnail still waits on the task handed to loadBitmap.
                thumbnailHolder.thumbnail.setTag(photoFile);
                BitmapDrawable cachedBitmap = imageCache.loadBitmap(photoFile, task);
                if (cachedBitmap != null) {
                    thumbnailHolder.thumbnail.setImageDrawable(cachedBitmap);
                    thumbnailHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent for correct layout params but not attached; RecyclerView
            // attaches the view itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(view, itemSize, listener);
        }

        // Helper classes

        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener, View.OnCreateContextMenuListener {

            /**
             * Stays null if the inflated layout has no thumbnail view; binding then skips the
             * item.
             */
            ImageView thumbnail = null;
            private OnPhotoClickListener listener;

            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    // Reads the holder's current adapter position at click time, not the position
                    // it was bound with.
                    int position = getAdapterPosition();
                    listener.onItemClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view,
                                                  ContextMenu.ContextMenuInfo menuInfo) {
                // Encodes the position as the item id and the action as the group id (1 wallpaper,
                // 3 share), matching the switch in onContextItemSelected.
                int currentPosition = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, currentPosition, 0, R.string.photo_context_menu_wallpaper);
                }
                if (sharingEnabled) {
                    menu.add(3, currentPosition, 0, R.string.photo_context_menu_share);
                }
            }

            /**
             * The context menu listener is attached only when at least one action is enabled, so a
             * long press never opens an empty menu. The thumbnail is given square LinearLayout
             * params of the computed cell size.
             */
            public ThumbnailHolder(View itemView, int photoItemSize, OnPhotoClickListener listener) {
                super(itemView);
                this.listener = listener;
                itemView.setOnClickListener(this);
                if (wallpaperEnabled || sharingEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(photoItemSize, photoItemSize);
                    thumbnail.setLayoutParams(params);
                }
            }
        }
    }
}
