/*
 * Shows a gallery's photos from the app's assets in a swipeable pager, with one viewer fragment
 * per entry of the photo-files string array, and offers caption toggling, sharing and
 * set-as-wallpaper from the options menu and a context menu. A wallpaper request first passes a
 * storage-permission check. Once granted, the asset is copied into a public Pictures subfolder,
 * its MediaStore row is looked up or inserted, and the row is handed to an ATTACH_DATA chooser; if
 * no app handles that, a fallback handler or a direct WallpaperManager write is used. The
 * wallpaperPending flag is shared between the direct write and a WALLPAPER_CHANGED receiver, which
 * shows a success toast only while the flag is set. Caption visibility lives in showCaptions, is
 * saved across recreation under "CaptionState", and is pushed to the fragments that the adapter
 * tracks through weak references.
 */
package com.fentanex.fruit.wallpapers;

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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fentanex.fruit.wallpapers.ads.AdPlacement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own page-change listener, so page moves re-apply the current caption state
 * to the visible fragments.
 */
public class Gallery58457_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{
    PhotoViewPager viewPager;
    PhotoPagerAdapter adapter;
    /**
     * Set to 2 before each wallpaper permission request. onRequestPermissionsResult matches that
     * same literal 2, so the two must change together.
     */
    private int permissionRequestCode;
    /**
     * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
     */
    private boolean useIndexPosition;

    private boolean wallpaperEnabled;
    private boolean sharingEnabled;


    int indexId = -1;
    /**
     * The caption state applied to fragments. It starts from captionsEnabled and is overwritten
     * from saved state when the activity is recreated.
     */
    private boolean showCaptions;


    /**
     * Set to false in the initializer, so the captions menu item is removed and captions start
     * hidden unless saved state says otherwise.
     */
    private boolean captionsEnabled;
    private ImageCache imageCache;

    /**
     * Shared by all instances. Here it is used only to decide whether the parent screen is
     * reachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Created in the instance initializer, registered in onCreate and unregistered in onDestroy.
     * Both calls must stay paired, because unregistering a receiver that was never registered
     * throws.
     */
    private final BroadcastReceiver changeReceiver;
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or by the receiver,
     * so the success toast follows only a write made here.
     */
    private boolean wallpaperPending;

    private Uri exportPhotoToPictures(int indexPosition, boolean setAsWallpaper) {
        String photoPath;
        Uri assetUri = null;
        photoPath = resolvePhotoPath(indexPosition);
        if (photoPath != "") {
            assetUri = Uri.parse(photoPath);
        }
        else {
            return null;
        }
        if (assetUri != null) {
            String extension;
            String fileName = assetUri.getLastPathSegment();
            // The extension keeps its dot: "photo.png" gives ".png".
            extension = fileName.substring(fileName.lastIndexOf("."));
            // For wallpaper use only the base name changes, so "photo.png" is written as
            // "wallpaper.png", or "wallpaper1.png" if that name is taken.
            if (setAsWallpaper) {
                if (fileName == null || "".equals(fileName)) {
                    fileName = "wallpaper";
                    extension = ".jpg";
                }
                else {
                    extension = fileName.substring(fileName.lastIndexOf("."));
                    fileName = "wallpaper";
                }
            }
            else {
                if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    extension = ".jpg";
                }
            }
            File picturesDir = null;
            File outputFile = null;
            String destinationPath = null;
            Uri fileUri = null;
            // API 8 and later has a call for the public Pictures directory. Older versions build
            // the same path by hand under external storage.
            if (Build.VERSION.SDK_INT >= 8) {
                picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fruit Wallpapers");
            }
            else {
                picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fruit Wallpapers");
            }
            if (!picturesDir.exists()) {
                // Creates the folder and any missing parents before the first copy into it.
                picturesDir.mkdirs();
            }
            destinationPath = picturesDir.getAbsolutePath();
            if (destinationPath != null) {
                destinationPath = uniqueFileUrl(destinationPath, fileName, extension);
            }
            if (destinationPath != null) {
                fileUri = Uri.parse(destinationPath);
                if (fileUri != null) {
                    outputFile = new File(fileUri.getPath());
                }
            }
            if (outputFile != null) {
                try {
                    // openFd works only on assets stored uncompressed in the package. A compressed
                    // asset raises an IOException and ends up in the catch below.
                    copyStream(this.getResources().getAssets().openFd(photoPath), outputFile);
                    // The media-scanner broadcast asks the system to index the new file so gallery
                    // apps can see it.
                    this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                    return fileUri;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    outputFile.delete();
                    return fileUri;
                }
            }
            return fileUri;
        }
        return null;
    }

    private static String uniqueFileUrl(String directory, String baseName, String extension) {
        int count = 0;
        String filename = baseName + extension;
        File dest = new File(directory, filename);
        while(dest.exists()) {
            ++count;
            filename = baseName + count + extension;
            dest = new File(directory, filename);
        }
        return "file://" + directory + File.separator + filename;
    }

    /**
     * Sets the current page as wallpaper when write-storage permission is already held. Otherwise
     * it requests the permission, first showing a rationale dialog when the platform says one is
     * due. After a request, the flow resumes in onRequestPermissionsResult.
     */
    private void setWallpaperWithPermission() {
        String message;
        DialogInterface.OnClickListener listener;
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                message = this.getString(R.string.file_save_permission_request);
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button asks for the permission. Every other choice
                        // just dismisses.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Gallery58457_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery58457_Content.this.permissionRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                };
                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                return;
            }
            // No rationale is due, as on a first request or after the user chose not to be asked
            // again, so request directly with code 2.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            return;
        }
        this.applyWallpaper(this.viewPager.getCurrentItem());
    }

    /**
     * Pushes caption visibility to the fragment at position and ignores out-of-range positions,
     * such as the page after the last. instantiateItem returns the fragment already added for that
     * page or creates one, and the override records it in the adapter's weak map.
     */
    private void updateFragmentCaptions(int position, boolean captionsVisible, boolean animate) {
        if ((position >= 0) && (position < this.adapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)this.adapter.instantiateItem(this.viewPager, position);
            if (fragment != null) {
                fragment.setCaptionVisibility(captionsVisible, animate);
            }
        }
    }

    /**
     * Copies the descriptor's bytes into destination in 8 KB chunks until read returns -1. On any
     * failure it closes both streams and rethrows the original error, unless closing fails first,
     * in which case that close error is thrown instead. On success it closes both streams and
     * passes any close error to the caller.
     */
    private static void copyStream(AssetFileDescriptor descriptor, File destination) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(descriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destination));
            int len = 0;
            while((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
        catch (Throwable copyError) {
            if (copyError instanceof IOException) {
                copyError.printStackTrace();
            }
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException closeError) {
                closeError.printStackTrace();
                throw closeError;
            }
            throw copyError;
        }
        try {
            in.close();
            out.close();
        }
        catch (IOException closeError) {
            closeError.printStackTrace();
            throw closeError;
        }
    }

    /**
     * Wraps an image/jpeg SEND intent in a chooser. The stream extra is a content Uri made of the
     * FileAssetProvider authority followed by the asset-relative path. Returns null when sharing
     * is off or the position has no photo, so callers that start it check for null first.
     */
    private Intent createSendIntent(int indexPosition) {
        Intent sendIntent = null;
        if (this.sharingEnabled) {
            if (this.sharingEnabled) {
                sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("image/jpeg");
                String photoPath = resolvePhotoPath(indexPosition);
                if(photoPath != "") {
                    sendIntent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.fentanex.fruit.wallpapers.provider.FileAssetProvider/" + photoPath));
                }
                else {
                    return null;
                }
            }
            if (sendIntent != null) {
                return Intent.createChooser(sendIntent, this.getString(R.string.share_using));
            }
        }

        return null;
    }

    /**
     * Maps a pager position to its photo's asset path by prefixing the gallery's asset folder to
     * the entry in the photo-files array. Returns the empty string, not null, for an out-of-range
     * position or an empty entry, and callers test for that.
     */
    private String resolvePhotoPath(int indexPosition) {
        String[] files = this.getResources().getStringArray(R.array.Gallery58457_photo_files);


        if (indexPosition >= 0 && indexPosition < files.length) {
            if(!"".equals(files[indexPosition])) {
                return "Gallery58457/gallery_463152_279075_58457/" + files[indexPosition];
            }
        }
        return "";
    }

    /**
     * Sets the photo at indexPosition as wallpaper, and does nothing when wallpaper support is
     * disabled. From API 9, or when WallpaperSupport requires a chooser, it exports the asset,
     * finds or creates its MediaStore row and launches an ATTACH_DATA "set as" chooser. On older
     * versions without that requirement, it writes the asset to WallpaperManager directly.
     */
    private void applyWallpaper(int indexPosition) {
        String photoPath;
        if(this.wallpaperEnabled) {
            if(Build.VERSION.SDK_INT >= 9 || WallpaperSupport.isChooserRequired()) {
                if(wallpaperEnabled) {
                    photoPath = resolvePhotoPath(indexPosition);
                    if (photoPath != "") {
                        Uri photoUri = exportPhotoToPictures(indexPosition, wallpaperEnabled);
                        File imageFile = new File(photoUri.getPath());
                        String picPath = imageFile.getAbsolutePath();
                        Uri photoContentUri = null;
                        // Looks up the exported file's MediaStore row by matching its absolute
                        // path in the _data column.
                        Cursor photoCursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{picPath}, null);
                        // With no row yet (the scan requested earlier may not have run), it
                        // inserts one pointing at the file, but only if the copy actually exists
                        // on disk.
                        if (photoCursor == null || !photoCursor.moveToFirst()) {
                            if (imageFile.exists()) {
                                ContentValues values = new ContentValues();
                                values.put("_data", picPath);
                                photoContentUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                        } else {
                            int imageId = photoCursor.getInt(photoCursor.getColumnIndex("_id"));
                            // Builds the row's content Uri from the base Uri plus the _id, so id
                            // 42 gives .../images/media/42.
                            photoContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                        }
                        if (photoCursor != null) {
                            photoCursor.close();
                        }
                        if (photoContentUri != null) {
                            Intent attachIntent = new Intent("android.intent.action.ATTACH_DATA");
                            attachIntent.setDataAndType(photoContentUri, "image/*");
                            attachIntent.putExtra("mimeType", "image/*");
                            // Lets the chosen app read and write the content Uri without holding
                            // its own storage permission.
                            attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(attachIntent, this.getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.getActivityTitleForAnalytics();
                            try {
                                // A chooser always starts, so a missing ATTACH_DATA handler is
                                // found here.
                                if (attachIntent.resolveActivity(this.getPackageManager()) == null) {
                                    throw new ActivityNotFoundException();
                                }
                                this.startActivity(chooserIntent);
                            } catch (ActivityNotFoundException notFound) {
                                // When a platform-specific fallback handler is present, it takes
                                // over and the direct write below is skipped.
                                if (WallpaperSupport.hasFallbackHandler()) {
                                    WallpaperSupport.handleFallback(this);
                                    return;
                                }
                                // No app handles the "set as" chooser, so set the wallpaper directly.
                                try {
                                    if (photoPath != "") {
                                        try {
                                            // Set before the write so that the WALLPAPER_CHANGED
                                            // broadcast that follows produces the success toast.
                                            this.wallpaperPending = true;
                                            AssetManager assetManager = this.getResources().getAssets();
                                            InputStream inputStream = assetManager.open(photoPath);
                                            WallpaperManager wm = WallpaperManager.getInstance(this);
                                            try {
                                                // The finally block closes the asset stream whether
                                                // setStream succeeds or throws.
                                                wm.setStream(inputStream);
                                            } finally {
                                                inputStream.close();
                                            }
                                            this.getActivityTitleForAnalytics();
                                        } catch (IOException e) {
                                            // Cleared on failure so that a later, unrelated
                                            // wallpaper change does not show a success toast.
                                            this.wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                } catch (NullPointerException e2) {
                                    return;
                                }
                            }
                            return;
                        }
                    }
                }
                return;
            }
            // On older versions without the chooser, it writes the asset directly, with the same
            // pending-flag and failure-toast handling as the fallback above.
            photoPath = this.resolvePhotoPath(indexPosition);
            if(photoPath != "") {
                try {
                    this.wallpaperPending = true;
                    AssetManager assetManager = this.getResources().getAssets();
                    InputStream inputStream = assetManager.open(photoPath);
                    WallpaperManager wm = WallpaperManager.getInstance(this);
                    try {
                        wm.setStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                    this.getActivityTitleForAnalytics();
                }
                catch (IOException e) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public final void onPageSelected(int indexPosition) {
        this.viewPager.activeView = null;
        // Re-applies the current caption state, without animation, to the newly selected page.
        this.updateFragmentCaptions(indexPosition, this.showCaptions, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, two pages are visible: position and position+1. Both get the current
        // caption state, and position+1 past the last page is dropped by the range check.
        this.updateFragmentCaptions(position, this.showCaptions, false);
        this.updateFragmentCaptions(position + 1, this.showCaptions, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery58457_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps the two unpinned detail styles to their pinned counterparts and returns any other
        // style unchanged.
        int ret = super.getDetailOverridesResId();
        if(ret == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            ret = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (ret == R.style.DetailOverrides_UnpinnedNoImage) {
            ret = R.style.DetailOverrides_PinnedNoImage;
        }
        return ret;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked with the "material" key through the shared helper.
        return activityHelper.isReachable(this, "material");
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
        // Context-menu actions always act on the page currently shown.
        int indexPosition = this.viewPager.getCurrentItem();
        if(indexPosition != -1) {
            // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share.
            // Group 2 is consumed with no action.
            switch (item.getGroupId()) {
                case 1: {
                    if (this.wallpaperEnabled) {
                        this.setWallpaperWithPermission();
                    }

                    return true;
                }
                case 2: {
                    return true;
                }
                case 3: {
                    if (this.sharingEnabled) {
                        Intent shareIntent = this.createSendIntent(indexPosition);
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }

                    return true;
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int initialPage = -1;
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery58457_activity_title);
        if (savedInstanceState != null) {
            // Saved state takes precedence over the captionsEnabled default, so recreating the
            // activity keeps the user's caption toggle.
            this.showCaptions = savedInstanceState.getBoolean("CaptionState", true);
        }
        else {
            this.showCaptions = this.captionsEnabled;
        }

        this.imageCache = ImageCache.getInstance(this);
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Registered before the pager is built and unregistered in onDestroy, so a wallpaper
        // change anywhere in between can trigger the toast.
        this.registerReceiver(this.changeReceiver, filter);
        this.adapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.viewPager = (PhotoViewPager)this.findViewById(R.id.pager);
        // Sets a 16 dp gap between pages, converted to pixels for the screen density; at density
        // 2.0 it becomes 32 px.
        this.viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, this.getResources().getDisplayMetrics()));
        this.viewPager.setAdapter(this.adapter);
        this.viewPager.setOnPageChangeListener(this);
        if(useIndexPosition) {
            Bundle extras = this.getIntent().getExtras();
            if(extras != null) {
                initialPage = extras.getInt("index_position", -1);
            }

            // A missing extra yields -1, which leaves the pager on page 0. Passing false opens the
            // requested page without a scroll animation.
            if(initialPage != -1) {
                this.viewPager.setCurrentItem(initialPage, false);
            }
        }
        // Loads the content-placement ad into the layout's ad container. onDelayedAdLoad repeats
        // the same call.
        AdLoader.loadAd(this, ((LinearLayout)this.findViewById(R.id.contentAdLayout)), AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, v, menuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        // Only enabled actions are added, and their group ids 1 and 3 are what
        // onContextItemSelected dispatches on.
        if(this.wallpaperEnabled) {
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(this.sharingEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            // The captions item appears only when captionsEnabled is set. The wallpaper item
            // appears only when wallpaperEnabled is set.
            if(!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if(!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(this.sharingEnabled) {
            // Share is added in code with its icon and SHOW_AS_ACTION_ALWAYS, so it always sits in
            // the toolbar.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, ((LinearLayout)this.findViewById(R.id.contentAdLayout)), AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        this.unregisterReceiver(this.changeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.captions: {
                // Flips the caption state. The current page animates the change, and every other
                // tracked fragment switches instantly.
                boolean captionsVisible = !this.showCaptions;
                int indexPosition = this.viewPager.getCurrentItem();
                this.showCaptions = captionsVisible;
                this.updateFragmentCaptions(indexPosition, captionsVisible, true);
                int position = 0;
                // Walks every position, but only fragments still held in the weak map are updated.
                // Pages created later pick up showCaptions in getItem.
                while (position < this.adapter.getCount()) {
                    Fragment fragment = null;
                    WeakReference<Fragment> fragRef = this.adapter.fragments.get(position);
                    if (fragRef != null) {
                        fragment = fragRef.get();
                    }
                    if ((position != indexPosition) && (fragment != null)) {
                        ((PhotoViewerFragment)fragment).setCaptionVisibility(captionsVisible, false);
                    }

                    ++position;
                }
                return result;
            }
            case R.id.set_as_wallpaper: {
                this.setWallpaperWithPermission();
                return result;
            }
            case R.id.share: {
                // This handler has no sharingEnabled check of its own. The share item exists only
                // when sharing is on, because onCreateOptionsMenu adds it only then.
                this.startActivity(this.createSendIntent(this.viewPager.getCurrentItem()));
                return result;
            }
        }
        result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2 belongs to the wallpaper flow, and other codes go to the base class.
        if(requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // grantResults can be empty when the request is interrupted.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Resumes the wallpaper action for the page that is current when the user answers.
            applyWallpaper(this.viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing key counts as true. Because this runs after onCreate, the restored value
        // overrides the one set there.
        boolean useCaptions = true;
        if (savedInstanceState != null) {
            if (!savedInstanceState.getBoolean("CaptionState", useCaptions)) {
                useCaptions = false;
            }
            this.showCaptions = useCaptions;
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            // Stored under the same "CaptionState" key that onCreate and onRestoreInstanceState
            // read.
            bundle.putBoolean("CaptionState", this.showCaptions);
        }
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
    protected void setContentView() {
        // onCreate casts views from this layout, so it must provide R.id.pager as a PhotoViewPager
        // and R.id.contentAdLayout as a LinearLayout.
        this.setContentView(R.layout.photo_main);
    }


    {
        // This instance initializer runs before onCreate and fixes the feature switches: wallpaper
        // follows FeatureFlags, sharing is on and captions are off.
        useIndexPosition = true;
        wallpaperEnabled = ! FeatureFlags.isWallpaperDisabled();
        sharingEnabled = true;
        captionsEnabled = false;
        changeReceiver = new WallpaperChangedReceiver();
        wallpaperPending = false;
        showCaptions = captionsEnabled;
    }


    /**
     * Supplies one PhotoViewerFragment per photo-files entry. It also keeps a map from position to
     * a weak reference of the live fragment, so the activity can reach fragments for caption
     * changes without keeping them alive after the pager releases them.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragments;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragments = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // Clears the weak reference on destroy so the captions loop skips this position. The
            // map entry itself stays until the page is instantiated again.
            WeakReference<Fragment> fragRef = this.fragments.get(position);
            if (fragRef != null) {
                fragRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // Reads the array on each call, so 12 photo-file entries give 12 pages.
            return Gallery58457_Content.this.getResources().getStringArray(R.array.Gallery58457_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;
            Resources resources = Gallery58457_Content.this.getResources();
            if (resources != null) {
                String[] fileList = resources.getStringArray(R.array.Gallery58457_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery58457_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery58457_photo_captions);
                // Titles and captions are indexed by the same position as the files, so all three
                // arrays must have the same length.
                if (!(fileList == null || titles == null || captions == null)) {
                    String file = "Gallery58457/gallery_463152_279075_58457/" + fileList[position];
                    String title = titles[position];
                    String desc = captions[position];
                    // Passes the current showCaptions, so a freshly built page matches the toggle,
                    // and passes the shared image cache.
                    fragment = PhotoViewerFragment.newInstance(file, title, desc, Gallery58457_Content.this.showCaptions, Gallery58457_Content.this.imageCache);
                }
            }

            return  fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            PhotoViewerFragment viewerFragment;
            Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                viewerFragment = (PhotoViewerFragment) fragment;
                // Replaces any older reference for this position, whether the fragment was just
                // created or reused from the fragment manager.
                WeakReference<Fragment> fragRef = this.fragments.get(position);
                if (fragRef != null) {
                    fragRef.clear();
                }
                this.fragments.put(position, new WeakReference<Fragment>(viewerFragment));
            }

            return fragment;
        }
    }

    /**
     * Listens for WALLPAPER_CHANGED. It shows the success toast only while a direct write from
     * this activity is pending, then clears the flag so later changes stay silent.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        private WallpaperChangedReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if(wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery58457_Content.this.wallpaperPending = false;
            }

        }
    }
}
