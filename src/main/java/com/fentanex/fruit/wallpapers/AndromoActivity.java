package com.fentanex.fruit.wallpapers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content, the action bar with Up, and an options menu that
 * opens the other top-level screens of getParentClassNamesArray(), whose first entry is home.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        getSupportActionBar().setTitle(titleResId);
    }

    /**
     * The hook where a screen loads its ads again.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Menu item ids start at Menu.FIRST, offset by the screen's index in
     * getParentClassNamesArray().
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String[] classNames = getParentClassNamesArray();
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < classNames.length; i++) {
            if (!classNames[i].equals(getClass().getName())) {
                try {
                    CharSequence label = packageManager.getActivityInfo(
                            new ComponentName(this, classNames[i]), 0).loadLabel(packageManager);
                    menu.add(Menu.NONE, Menu.FIRST + i, Menu.NONE, label);
                } catch (PackageManager.NameNotFoundException e) {
                    // A screen missing from the manifest gets no item.
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] classNames = getParentClassNamesArray();
        if (item.getItemId() == android.R.id.home) {
            // Up returns to the home screen, reusing it when it is already in the task.
            Intent intent = new Intent().setClassName(this, classNames[0]);
            Navigator.startActivity(this, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        int index = item.getItemId() - Menu.FIRST;
        if (index >= 0 && index < classNames.length) {
            Navigator.startActivity(this, new Intent().setClassName(this, classNames[index]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ActivityHelper {

        /**
         * True when the activity is not the home screen, the first of its
         * getParentClassNamesArray(). The theme name is not consulted.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            String[] classNames = activity.getParentClassNamesArray();
            return !classNames[0].equals(activity.getClass().getName());
        }
    }
}
