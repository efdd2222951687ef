/*
 * Resolves the package's launch intent to an activity class and builds it with Robolectric's
 * setup. It then pumps the main looper until each grid cell's thumbnail has a drawable, draws the
 * decor view into the PNG and prints the action bar title. asSubclass throws ClassCastException if
 * the launcher is not an AppCompatActivity.
 */
package com.fentanex.fruit.wallpapers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the manifest's MAIN/LAUNCHER activity, on Robolectric's device.
 * Waits for the grid's thumbnails, writes the screen to target/launch.png and prints the title it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends AppCompatActivity> screen =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(AppCompatActivity.class);
        AppCompatActivity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.recycler);
        // At most 500 rounds of idling plus a 20 ms sleep, about 10 s in all; the sleep gives
        // background decode threads time to finish, and if thumbnails never appear the loop moves
        // on without failing.
        for (int i = 0; i < 500 && !thumbnailsShown(grid); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Title: " + activity.getSupportActionBar().getTitle() + " (screen in target/launch.png)");
    }

    private static boolean thumbnailsShown(ViewGroup grid) {
        // A grid with no children counts as shown, since this loop never runs and the method
        // returns true.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }
}
