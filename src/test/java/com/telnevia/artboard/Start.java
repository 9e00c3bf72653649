/*
 * Starts the app the way its launcher does and reports what appears. The outer test first checks
 * that the application and gallery classes can be loaded, then runs the nested Robolectric class
 * Screen through JUnitCore, prints each failure's trace and asserts success. Screen resolves the
 * launcher activity from the package manager's launch intent and sets it up. It then prints the
 * visible texts of its view tree and draws the window into a PNG file.
 */
package com.telnevia.artboard;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app as its launcher does, under Robolectric: the manifest's application, then its
 * launcher activity. Prints the texts on the screen and writes a PNG of it to -Dstart.png
 * (default target/start.png). Run with: mvn test -Dtest=Start
 */
public class Start {
    private static final String[] NEEDED = {
            "com.telnevia.artboard.application.DrawingApplication",
            "com.telnevia.artboard.activity.ProjectsGalleryActivity"};

    @Test
    public void start() {
        for (String name : NEEDED) {
            try {
                // Loading with initialize false only checks that the class is on the classpath;
                // its static initialisers do not run here.
                Class.forName(name, false, Start.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                fail(name + " is not built yet (it is in pom.xml's excludes): the app cannot start");
            }
        }
        // Screen has its own RobolectricTestRunner, so it runs as a separate JUnit run; any
        // failure there is printed in full and then becomes this test's single assertion failure.
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        assertTrue("the launcher screen did not start", result.wasSuccessful());
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // The launch intent names the manifest's launcher activity; that class is loaded by
            // name and must be an Activity, or asSubclass throws.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, resume and visible; idling the main
            // looper then runs whatever it posted, so the printed tree and the picture show the
            // settled screen.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + launcher.getName());
            printTexts(root);
            // A view that has not been laid out has zero width or height, which createBitmap
            // refuses, hence the minimum of 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The file path comes from the start.png system property; the quality of 100 has no
            // effect on a lossless PNG.
            String png = System.getProperty("start.png", "target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: " + png);
        }

        /**
         * Walks the tree depth first and prints the text of each non-empty TextView, indented; a
         * view that is not VISIBLE is skipped together with all of its children.
         */
        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
            }
        }
    }
}
