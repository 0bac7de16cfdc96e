/*
 * Robolectric tests that launch the app through Host and drive its toolbar menu. menu and titles
 * read the toolbar's entries, and choose triggers one entry and returns the intent it started,
 * taken from the activity's shadow. The tests check the menu and the About screen and its Up
 * button. They also check that the market entries switch from http to market links once a store
 * activity can handle them. Two further cases check AspectRatioImageView measurement, and one
 * reads Glide's decode format by reflection.
 */
package com.dortario.burungnuri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.dortario.burungnuri.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static Menu menu(Activity activity) {
        // The entries live on the Toolbar with id toolbar, so they are read from it rather than
        // from an options menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // String.valueOf turns a null title into "null" rather than throwing.
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    /** Chooses the toolbar menu entry with this title and returns the activity it started. */
    private static Intent choose(Activity activity, String title) {
        Menu menu = menu(activity);
        // A missing title gives index -1 and getItem then throws, failing the test;
        // performIdentifierAction returns true only if the entry was handled.
        assertTrue(menu.performIdentifierAction(menu.getItem(titles(menu).indexOf(title)).getItemId(), 0));
        // getNextStartedActivity consumes the intent, so each call to choose sees only the
        // activity its own entry started, or null if none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Checks visibility first, so a hidden field fails even when its text is right.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    @Test
    public void startsAndOpensAboutFromTheMenu() {
        Activity activity = new Host().launch();
        assertTrue(activity.getApplication() instanceof AndromoApplication);
        // The running application must be the same instance that AndromoApplication's static
        // accessor hands out.
        assertSame(activity.getApplication(), AndromoApplication.getAppContext());
        List<String> titles = titles(menu(activity));
        assertTrue(titles.containsAll(List.of("Rate this app", "More apps", "About")));
        // The app's own name must not show up as a menu entry.
        assertFalse(titles.contains("Burung Nuri"));

        Intent intent = choose(activity, "About");
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());
        AppCompatActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About Burung Nuri", about.getSupportActionBar().getTitle());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Sample Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.0.3/391", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_separator).getVisibility());
        Toolbar toolbar = about.findViewById(R.id.toolbar);
        View up = null;
        // The Up button is found as an ImageButton child of the toolbar; if there were several,
        // the loop keeps the last.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = toolbar.getChildAt(i);
            }
        }
        assertTrue(up.performClick());
        // Up must finish the About activity itself.
        assertTrue(about.isFinishing());
    }

    @Test
    public void marketEntriesOpenMarketOrBrowser() {
        Activity activity = new Host().launch();
        // With no handler for the market scheme registered yet, both entries fall back to http
        // URLs.
        assertEquals("http://play.google.com/store/apps/details?id=com.dortario.burungnuri",
                choose(activity, "Rate this app").getDataString());
        assertEquals("http://play.google.com/store/apps/developer?id=Dortario", choose(activity, "More apps").getDataString());

        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        // Registering a store activity whose filter accepts VIEW, DEFAULT and the market scheme
        // lets a market intent resolve, and the same entries then produce market links.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
        Intent rate = choose(activity, "Rate this app");
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.dortario.burungnuri", rate.getDataString());
        assertEquals("market://developer?id=Dortario", choose(activity, "More apps").getDataString());
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawable() {
        Context context = RuntimeEnvironment.getApplication();
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);

        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, "1").build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(drawable);
        view.setPadding(5, 5, 5, 5);
        view.measure(MeasureSpec.makeMeasureSpec(310, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(310, view.getMeasuredWidth());
        // aspectAdjust 1 derives the height from the width: 310 minus 10 padding leaves 300, the
        // 200x100 drawable's 2:1 ratio gives 150, and padding brings it to 160.
        assertEquals(160, view.getMeasuredHeight());

        // Both adjusted, capped by half the ancestor's 400 width and a fifth of its 500 height.
        attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, "3")
                .addAttribute(R.attr.aspectAncestor, "@id/toolbar").addAttribute(R.attr.aspectXRatio, "0.5")
                .addAttribute(R.attr.aspectYRatio, "0.2").build();
        view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(drawable);
        view.setPadding(10, 10, 10, 10);
        FrameLayout ancestor = new FrameLayout(context);
        // The id matches the aspectAncestor reference, which is how the view finds the ancestor
        // that sets its caps.
        ancestor.setId(R.id.toolbar);
        // The ancestor is never measured or laid out, so its 400x500 size comes only from these
        // layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 500));
        ancestor.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        // The expected size is height-bound: a 100 height cap leaves 80 after 20 padding, 2:1
        // gives 160 content width, and 20 padding makes 180, under the 200 width cap.
        assertEquals(180, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        // decodeFormat is private, so it is read reflectively from the Glide instance that
        // Glide.get builds with the app's configuration.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
