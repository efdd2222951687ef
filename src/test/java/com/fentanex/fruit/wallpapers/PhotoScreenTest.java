/*
 * Drives the photo pager screen Gallery58457_Content under Robolectric, opened on position 2
 * through the "index_position" extra. Each test reads a page by asking the pager's adapter for the
 * fragment at that position and searching its view. The tests cover the opening page and its
 * Glide-loaded photo, the options and context-menu actions, the captions toggle across recreation,
 * and Up navigation. Ui supplies the waiting, the pixel sampling and the fake device apps and
 * providers.
 */
package com.fentanex.fruit.wallpapers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics makes view drawing and bitmap decoding produce real pixels, which the colour
 * check in the first test compares.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoScreenTest {
    private ActivityController<Gallery58457_Content> controller;
    private Gallery58457_Content screen;

    @Before
    public void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gallery58457_Content.class)
                .putExtra("index_position", 2);
        // setup() runs the full launch sequence through resume, so the pager, its pages and the
        // options menu exist before any test body runs.
        controller = Robolectric.buildActivity(Gallery58457_Content.class, intent).setup();
        screen = controller.get();
    }

    private View page(int position) {
        // The cast assumes the adapter hands back support fragments. The page's view is what
        // captionsShown and the tests search, so only pages the pager has built give a usable
        // view.
        Fragment page = (Fragment) screen.adapter.instantiateItem(screen.viewPager, position);
        return page.getView();
    }

    private boolean captionsShown(int position) {
        return page(position).findViewById(R.id.caption_panel).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensOnTheChosenPhotoLoadedWithGlide() throws Exception {
        // Four photos in the pager, the extra makes page 2 current, and the ad layout holds
        // exactly one banner view.
        assertEquals(4, screen.adapter.getCount());
        assertEquals(2, screen.viewPager.getCurrentItem());
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
        assertEquals("Orange", ((TextView) page(2).findViewById(R.id.title)).getText().toString());
        assertEquals("An orange orange", ((TextView) page(2).findViewById(R.id.caption)).getText().toString());
        // Captions start hidden until the menu toggle is used.
        assertFalse(captionsShown(2));

        ImageView photo = (ImageView) page(2).findViewById(R.id.photo);
        // Glide decodes off the main thread, so pixels are read only once the drawable has become
        // Glide's bitmap drawable.
        Ui.idleUntil(() -> photo.getDrawable() instanceof GlideBitmapDrawable);
        // The middle pixel of the drawn view must match the middle pixel of the bundled asset,
        // within Ui.assertColor's tolerance.
        Ui.assertColor(Ui.photoPixel("orange.jpg"), Ui.centerPixel(photo));
        // GlideConfiguration asks for ARGB_8888 where Glide decodes a JPEG as RGB_565 by default.
        Bitmap bitmap = ((GlideBitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
    }

    @Test
    public void menuOffersWallpaperAndShareButNotCaptions() {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The captions toggle is not in the options menu, so the captions test below calls
        // onOptionsItemSelected directly.
        assertNull(menu.findItem(R.id.captions));
        assertNotNull(menu.findItem(R.id.set_as_wallpaper));
        Drawable shareIcon = menu.findItem(R.id.share).getIcon();
        assertNotNull(shareIcon);

        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // Share wraps its send intent in a chooser, so the real intent is the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is the asset's content URI, built as the provider prefix plus the
        // photo folder plus the file name.
        assertEquals(Uri.parse(Ui.PROVIDER + Ui.PHOTOS + "orange.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setAsWallpaperFromTheMenuOffersTheCopiedPhoto() {
        // The storage permission, an ATTACH_DATA handler and the fake MediaStore must all be in
        // place before the click, because the copy and its media row happen during it.
        Ui.grantStorage();
        Ui.wallpaperApp();
        Ui.MediaRows media = Ui.mediaRows();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.set_as_wallpaper));
        Intent attach = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The first row inserted into the fake MediaStore records the path the photo was copied
        // to.
        assertTrue(media.paths.get(0).endsWith("/Fruit Wallpapers/wallpaper.jpg"));
    }

    @Test
    public void longPressOnThePhotoShares() {
        ImageView photo = (ImageView) page(2).findViewById(R.id.photo);
        List<MenuItem> items = Ui.contextMenu(photo);
        // The long-press menu lists "Set as wallpaper" first, and Share is picked by its title.
        assertEquals("Set as wallpaper", items.get(0).getTitle());
        Ui.chooseInContextMenu(photo, "Share");
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }

    @Test
    public void captionsToggleOnEveryLivePageAndSurviveRecreation() {
        // A RoboMenuItem carrying only the id is enough for onOptionsItemSelected. One toggle must
        // show captions on pages 1, 2 and 3, the live pages around the current one.
        assertTrue(screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.captions)));
        assertTrue(captionsShown(1));
        assertTrue(captionsShown(2));
        assertTrue(captionsShown(3));

        controller.recreate();
        // recreate() builds a new activity instance, so the field must be re-read before pages are
        // checked.
        screen = controller.get();
        assertTrue(captionsShown(2));
        // activeView is set by hand so the page change below can be seen to clear it. Page 0,
        // built after the switch, must also start with captions shown.
        screen.viewPager.activeView = page(2);
        screen.viewPager.setCurrentItem(0, false);
        assertNull(screen.viewPager.activeView);
        assertTrue(captionsShown(0));
    }

    @Test
    public void upReturnsToTheGrid() {
        // Up from the home item starts the grid activity Gallery58457.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(Gallery58457.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
