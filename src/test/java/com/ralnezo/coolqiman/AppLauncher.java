/*
 * A single Robolectric test used as a launcher. It builds the manifest's launcher activity, then
 * steps the main looper in 100 ms slices, following the first activity that gets started or
 * stopping at the first dialog that is showing. It then lists the visible texts of the front
 * window and of any dialog, and draws both into one bitmap that it writes out as a PNG.
 */
package com.ralnezo.coolqiman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Android does, with Robolectric as its host: the backend stand-in on 127.0.0.1,
 * MyApplication, then the manifest's launcher activity, run until the splash has finished. Prints the
 * activity in front and the texts it shows, and saves what is on the screen to target/launch.png.
 * Run it with the README's start command; the test command leaves it out (its name ends in no "Test").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        TestBackend.start();
        System.out.println("backend: " + System.getProperty("coolqiman.api"));
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity front = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        Dialog dialog = null;
        // At most 100 slices of 100 ms, about ten seconds of looper time. Only the first started
        // activity is built and made the front one; the loop ends right after it.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Intent next = shadowOf(front).getNextStartedActivity();
            if (next != null) {
                front = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                break;
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            // A dialog that has already been dismissed does not count; only a dialog still showing
            // stops the loop.
            dialog = latest != null && latest.isShowing() ? latest : null;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        System.out.println("in front: " + front.getClass().getName() + (dialog != null ? " with a dialog" : ""));
        List<String> texts = new ArrayList<>();
        collectTexts(front.getWindow().getDecorView(), texts);
        if (dialog != null) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println("  text: " + text);
        }

        View screen = front.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // The screen is dimmed with translucent black, and the dialog's decor view is drawn
            // centred over it. For example, a 1080 px screen and an 800 px wide dialog give a 140
            // px offset.
            canvas.drawColor(Color.argb(150, 0, 0, 0));
            canvas.translate((shot.getWidth() - window.getWidth()) / 2f, (shot.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The path is resolved against the working directory, and the target directory must
        // already exist, or FileOutputStream throws.
        File png = new File("target/launch.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any of its ancestors is not visible, so hidden
        // subtrees contribute nothing; empty texts are also left out.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
