/*
 * Runs the launch path with native graphics and captures the first screen the launcher opens. If
 * the start.user property is set, a user of that name is signed in at the test server and stored
 * as the profile, so the launcher routes as for a stored login. The chosen screen is built from
 * the launcher's own intent and made visible. A recursive walk prints its visible texts, and the
 * screen is then laid out and drawn at 1080x1920 into the PNG.
 */
package com.beltevik.lansator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start under Robolectric (README): the launcher activity routes to the first
 * screen, whose texts are printed and whose picture is saved to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        TestServer.start();
        // If the property is unset or empty, no profile is stored and the launcher routes as for a
        // logged-out start.
        String user = System.getProperty("start.user");
        if (user != null && !user.isEmpty()) {
            app.model2.UserProfile profile = new app.model2.UserProfile();
            profile.token = TestServer.signIn(user);
            profile.username = user;
            profile.tokenId = user;
            AppController.instance.setUserProfile(profile);
        }
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The screen's class is loaded by name from the intent, so whichever activity the launcher
        // picked can be built with that same intent.
        Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().visible().get();
        // Runs the queued main-thread work so that posted layout and loading steps finish before
        // the texts are read.
        ShadowLooper.idleMainLooper();

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screenClass.getName());
        printTexts(root);
        // Measuring with EXACTLY and then laying out pins the view tree to 1080x1920, so the
        // drawing fills the bitmap whatever the emulated display size is.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. If the target folder does not exist,
        // FileOutputStream throws instead of writing.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * A view that is not VISIBLE is skipped together with all its children. Empty texts are not
     * printed, and each printed text is indented by two spaces.
     */
    private static void printTexts(View view) {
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
