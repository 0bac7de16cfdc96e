/*
 * Builds a Host, which launches the manifest's launcher activity and settles the main looper and
 * the started services, then draws the window's root view into a bitmap saved as PNG and walks the
 * same view tree to write its text. The HostContextShadow in the Config is what lets Host tell
 * started services from bound ones.
 */
package com.dortario.burungnuri.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The app's start under Robolectric: opens the manifest's launcher activity, lets the host settle,
 * and writes a picture of the screen to target/screen.png and the text it shows to target/screen.txt.
 * Run it with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi", shadows = HostContextShadow.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // The Host must be built first: its constructor sets up the media store, the decoder's
        // durations and the service binders that the activity may use while it is created.
        Activity activity = new Host().launch();

        View root = activity.getWindow().getDecorView().getRootView();
        // The bitmap takes the root's laid-out size. The qualifiers give a 360dp by 640dp screen
        // at xhdpi, which is 2 pixels per dp, so the image is about 720 by 1280.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter("target/screen.txt", "UTF-8")) {
            writeText(root, out);
        }
        System.out.println("Wrote target/screen.png and target/screen.txt");
    }

    private static void writeText(View view, PrintWriter out) {
        // An invisible or gone view is skipped together with all its children, because the
        // recursion below is never reached.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text falls through to its content description, so an image with
        // only a description prints as "[description]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            out.println("[" + view.getContentDescription() + "]");
        }
        // Children are visited depth first in index order, so the lines follow the view hierarchy
        // rather than their position on screen.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
