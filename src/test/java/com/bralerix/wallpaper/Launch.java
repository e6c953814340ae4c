/*
 * Starts the app through LaunchTest.launch while the test image host runs, then drains the main
 * looper so that posted work and layout finish. It prints the class of the screen shown and, depth
 * first, every non-empty text in its visible view tree. Finally it draws the decor view into an
 * ARGB_8888 bitmap the size of that view, saves it as a PNG and stops the host.
 */
package com.bralerix.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): starts the app from its launcher
 * intent, prints the screen it shows with its visible texts and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        TestSupport server = new TestSupport().useAsImageHost();
        MainActivity main = LaunchTest.launch();
        // Runs the tasks still queued on the main looper, so the views are in place before their
        // texts are read and the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Shown: " + main.getClass().getName());
        printTexts(main.getWindow().getDecorView());
        View root = main.getWindow().getDecorView();
        // createBitmap throws if either size is zero, so this depends on the decor view having
        // been laid out with a real size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            // PNG is lossless, so the quality value 100 has no effect; the target directory must
            // already exist or the stream constructor throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/launch.png");
        server.stop();
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE cuts off its whole subtree, because its children are
        // not on screen either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
