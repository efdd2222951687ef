/*
 * Drives the launcher screen, Gallery58457, through Robolectric with native graphics, each test
 * starting from a fresh, fully set-up activity whose grid shows the photos of FILES. The tests
 * cover the banner, thumbnail loading and caching, taps, the long-press menu with share and set as
 * wallpaper, the storage permission flow, the options menu with Up, and teardown. Grid positions
 * follow FILES, so position 1 is banana.jpg and position 3 is lime.jpg below. The controller is
 * kept so the last test can destroy the activity.
 */
package com.fentanex.fruit.wallpapers;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * Order matters, since the tests pick photos by grid position and positions follow this array.
     */
    private static final String[] FILES = {"apple.jpg", "banana.jpg", "orange.jpg", "lime.jpg"};

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Gallery58457> controller;
    private Gallery58457 gallery;
    private RecyclerView grid;

    @Before
    public void launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher is the screen under test before building it from
        // that same intent.
        assertEquals(Gallery58457.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(Gallery58457.class, launcher).setup();
        gallery = controller.get();
        grid = (RecyclerView) gallery.findViewById(R.id.recycler);
    }

    private ImageView thumbnail(int position) {
        return (ImageView) grid.getChildAt(position).findViewById(R.id.thumbnail);
    }

    /**
     * Where set-as-wallpaper copies land: a folder named after the app inside the public Pictures
     * directory.
     */
    private static File pictures() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Fruit Wallpapers");
    }

    @Test
    public void startsWithTitleGridAndBanner() {
        assertEquals("Fruit Wallpapers", gallery.getSupportActionBar().getTitle());
        // Zero after masking means the home screen shows no Up arrow.
        assertEquals(0, gallery.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertTrue(grid instanceof DetachingRecyclerView);
        assertTrue(grid.getItemDecorationAt(0) instanceof GridSpacingDecoration);
        // All four cells are laid out at once on the 320 px screen.
        assertEquals(FILES.length, grid.getChildCount());

        LinearLayout ads = (LinearLayout) gallery.findViewById(R.id.contentAdLayout);
        assertEquals(1, ads.getChildCount());
        assertEquals("Ad", ((TextView) ads.getChildAt(0)).getText().toString());
        // A delayed reload must still leave exactly one banner in the layout.
        gallery.onDelayedAdLoad();
        assertEquals(1, ads.getChildCount());
    }

    @Test
    public void thumbnailsAreSquareCellsShowingTheirPhotos() throws Exception {
        // The 320 px wide screen gives cells of 106 px, so 3.02 columns round up to 4 of 80 px.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        Ui.idleUntil(() -> thumbnail(FILES.length - 1).getDrawable() != null);
        // Each thumbnail is checked as an 80 px square whose centre pixel matches that of its own
        // photo, in FILES order.
        for (int i = 0; i < FILES.length; i++) {
            assertEquals(80, thumbnail(i).getLayoutParams().width);
            assertEquals(80, thumbnail(i).getLayoutParams().height);
            Ui.assertColor(Ui.photoPixel(FILES[i]), Ui.centerPixel(thumbnail(i)));
        }

        // Bound again, a cached thumbnail shows at once.
        RecyclerView.ViewHolder holder = grid.getAdapter().onCreateViewHolder(grid, 0);
        grid.getAdapter().onBindViewHolder(holder, 2);
        ImageView rebound = (ImageView) holder.itemView.findViewById(R.id.thumbnail);
        // Position 2, orange.jpg, was decoded above, so binding a fresh holder finds it in the
        // cache and shows it at once, and the view's tag stays null.
        assertNotNull(rebound.getDrawable());
        assertNull(rebound.getTag());
    }

    @Test
    public void cacheHitStartsNoTaskAndALoadSkipsAViewShowingAnotherPath() throws Exception {
        Ui.idleUntil(() -> thumbnail(FILES.length - 1).getDrawable() != null);
        ImageView view = new ImageView(gallery);
        view.setLayoutParams(new LinearLayout.LayoutParams(80, 80));
        // loadBitmap receives the task but on a hit returns the cached drawable and leaves the
        // task PENDING, never executed.
        ThumbnailLoadTask hit = new ThumbnailLoadTask(view, Ui.PHOTOS + "apple.jpg");
        assertNotNull(ImageCache.getInstance(gallery).loadBitmap(Ui.PHOTOS + "apple.jpg", hit));
        assertEquals(AsyncTask.Status.PENDING, hit.getStatus());

        // The view now names lime.jpg while the task decodes apple.jpg, so onPostExecute's tag
        // check leaves the view empty even though the decode succeeds.
        view.setTag(Ui.PHOTOS + "lime.jpg");
        ThumbnailLoadTask stale = new ThumbnailLoadTask(view, Ui.PHOTOS + "apple.jpg");
        stale.execute();
        Ui.idleUntil(() -> stale.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(view.getDrawable());
    }

    @Test
    public void tapOpensThePhotoScreenOnThatPhoto() {
        grid.getChildAt(2).performClick();
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery58457_Content.class.getName(), started.getComponent().getClassName());
        // The tapped position travels as the index_position extra; -1 here would mean it was
        // missing.
        assertEquals(2, started.getIntExtra("index_position", -1));
    }

    @Test
    public void longPressOffersWallpaperAndShare() {
        List<MenuItem> items = Ui.contextMenu(grid.getChildAt(1));
        assertEquals("Photo", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The two items are told apart by group id, 1 for the wallpaper item and 3 for sharing;
        // the share item's id is 1.
        assertEquals(2, items.size());
        assertEquals("Set as wallpaper", items.get(0).getTitle());
        assertEquals(1, items.get(0).getGroupId());
        assertEquals("Share", items.get(1).getTitle());
        assertEquals(3, items.get(1).getGroupId());
        assertEquals(1, items.get(1).getItemId());
    }

    @Test
    public void shareSendsThePhotoThroughTheProvider() {
        Ui.chooseInContextMenu(grid.getChildAt(1), "Share");
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is the provider URI for position 1, banana.jpg, the same form
        // FileAssetProviderTest reads back.
        assertEquals(Uri.parse(Ui.PROVIDER + Ui.PHOTOS + "banana.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setAsWallpaperCopiesThePhotoAndOffersItsMediaRow() throws Exception {
        Ui.grantStorage();
        Ui.wallpaperApp();
        Ui.MediaRows media = Ui.mediaRows();
        File first = new File(pictures(), "wallpaper.jpg");
        // Seeding the media rows with the first copy's path lets the first pass find row 0 instead
        // of adding one.
        media.paths.add(first.getAbsolutePath());

        // The first copy's row is found; the second copy gets its own name and a new row.
        for (int row = 0; row < 2; row++) {
            Ui.chooseInContextMenu(grid.getChildAt(0), "Set as wallpaper");
            Intent attach = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
            // The attached row id is the path's index among the media rows: 0 for wallpaper.jpg,
            // then 1 for wallpaper1.jpg.
            assertEquals("content://media/external/images/media/" + row, attach.getData().toString());
        }
        // On the second pass wallpaper.jpg already exists, so the copy is numbered; both files
        // hold apple.jpg's bytes.
        File second = new File(pictures(), "wallpaper1.jpg");
        assertEquals(second.getAbsolutePath(), media.paths.get(1));
        assertArrayEquals(Ui.photoBytes("apple.jpg"), Files.readAllBytes(first.toPath()));
        assertArrayEquals(Ui.photoBytes("apple.jpg"), Files.readAllBytes(second.toPath()));
    }

    @Test
    @Config(shadows = Ui.Wallpaper.class)
    public void withoutAnAppForTheChooserTheWallpaperIsSetDirectlyWithOneToast() throws Exception {
        Ui.grantStorage();
        Ui.mediaRows();
        Ui.chooseInContextMenu(grid.getChildAt(3), "Set as wallpaper");
        // As the test name says, with no app for the chooser the wallpaper is set directly:
        // lime.jpg's bytes from position 3 are set, and no toast appears before the change
        // broadcast.
        assertArrayEquals(Ui.photoBytes("lime.jpg"), Ui.Wallpaper.set);
        assertNull(ShadowToast.getLatestToast());

        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
        // Two change broadcasts still produce exactly one success toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void storagePermissionIsAskedForAndAGrantResumesWithThePhoto() throws Exception {
        Ui.wallpaperApp();
        Ui.MediaRows media = Ui.mediaRows();
        Ui.chooseInContextMenu(grid.getChildAt(2), "Set as wallpaper");
        // Request code 2 is the code the later result calls must carry.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Robolectric records the permission prompt as a started activity, so it is consumed here;
        // the next checks then see only what the screen starts.
        shadowOf(gallery).getNextStartedActivity(); // the permission prompt

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        gallery.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial starts nothing.
        assertNull(shadowOf(gallery).getNextStartedActivity());

        Ui.grantStorage();
        gallery.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(shadowOf(gallery).getNextStartedActivity());
        assertArrayEquals(Ui.photoBytes("orange.jpg"), Files.readAllBytes(new File(pictures(), "wallpaper.jpg").toPath()));
        // After the grant, the pending photo (orange.jpg at position 2) is copied and offered, and
        // one media row is added.
        assertEquals(1, media.paths.size());
    }

    @Test
    public void rationaleDialogOkAsksForThePermission() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Ui.chooseInContextMenu(grid.getChildAt(0), "Set as wallpaper");
        // With a rationale due, the dialog comes first and no permission is requested yet.
        assertNull(shadowOf(gallery).getLastRequestedPermission());

        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the click run before the request is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    }

    @Test
    public void menuOpensTheWebsiteWhoseUpReturnsHome() {
        // Item 0 is Website, which AndromoActivity adds for another entry of the parent class
        // names.
        MenuItem website = shadowOf(gallery).getOptionsMenu().getItem(0);
        assertEquals("Website", website.getTitle());
        assertTrue(shadowOf(gallery).clickMenuItem(website.getItemId()));
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Website644118.class.getName(), started.getComponent().getClassName());

        Website644118 web = Robolectric.buildActivity(Website644118.class, started).setup().get();
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, web.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Up from Website starts the first parent screen, Gallery58457, and finishes Website.
        assertTrue(shadowOf(web).clickMenuItem(android.R.id.home));
        assertEquals(Gallery58457.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());
    }

    @Test
    public void destroyedGridDropsItsAdapter() {
        controller.pause().stop().destroy();
        // Destroying the activity leaves the grid with no adapter.
        assertNull(grid.getAdapter());
    }
}
