package com.dortario.burungnuri;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the toolbar, and adds the options menu
 * common to every screen (the other screens of activity_000_classes, then About).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Menu item id of About; the entries of activity_000_classes follow it (ids 2, 3, ...). */
    private static final int MENU_ABOUT = Menu.FIRST;

    private Toolbar toolbar;

    public static class ThemeHelper {
        /**
         * Material themes show Up when another screen of the app lies below this one in its
         * task; the root screen has nowhere to go up to.
         */
        public boolean isParentReachable(Activity activity, String themeName) {
            return "material".equals(themeName) && !activity.isTaskRoot();
        }
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called after onCreate with the toolbar's background colour and a tint for it; -1 is none. */
    protected void onToolbarSwatchReady(int toolbarSelectedColor, int selectedColor) {
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs once the subclass's onCreate has finished building its views.
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1,
                    theme != 0 ? ThemeUtils.getControlColor(ThemeUtils.getThemeTextColor(this, theme)) : -1);
        }
    }

    /**
     * Adds the other screens of activity_000_classes and About to the menu, shown as actions when
     * showAsAction is set and in the overflow otherwise.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
        int show = showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER;
        String[] classNames = getParentClassNamesArray();
        for (int index = 0; index < classNames.length; index++) {
            if (!getClass().getName().equals(getPackageName() + "." + classNames[index])) {
                menu.add(Menu.NONE, MENU_ABOUT + 1 + index, Menu.CATEGORY_SECONDARY,
                        ActivityTitles.getTitle(this, index)).setShowAsAction(show);
            }
        }
        menu.add(Menu.NONE, MENU_ABOUT, Menu.CATEGORY_SECONDARY, R.string.menu_about).setShowAsAction(show);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String[] classNames = getParentClassNamesArray();

        if (id == android.R.id.home && isParentReachable()) {
            finish();
        } else if (id == MENU_ABOUT) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
        } else if (id > MENU_ABOUT && id <= MENU_ABOUT + classNames.length) {
            String name = classNames[id - MENU_ABOUT - 1];
            if ("Market118910".equals(name)) {
                new Market118910().runIntent(this);
            } else if ("Market118911".equals(name)) {
                new Market118911().runIntent(this);
            } else {
                startActivity(new Intent().setClassName(this, getPackageName() + "." + name));
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
