package com.ralnezo.coolqiman.camera.CollageMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralnezo.coolqiman.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Drives MainActivity the way a person does: photos picked through ImageGalleryActivity, controls, drags. */
final class CollageHarness {

    private CollageHarness() {
    }

    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** A PNG photo of the given size and colour, as the system picker hands it back. */
    static Uri photo(Context context, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("photo", ".png", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Opens MainActivity with no photos selected and picks {@code count} photos in the gallery it asks for. */
    static MainActivity openWithPhotos(int count) throws IOException {
        ImageGalleryActivity.selectedBitmaps.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult galleryRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ImageGalleryActivity.class.getName(), galleryRequest.intent.getComponent().getClassName());

        Activity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, galleryRequest.intent).setup().get();
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        ClipData clip = null;
        for (int i = 0; i < count; i++) {
            Uri uri = photo(main, 40 + 10 * i, 60, 0xFF000000 | (0x2040 * (i + 1)));
            if (clip == null) {
                clip = ClipData.newRawUri("photos", uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, picked);
        assertTrue(gallery.isFinishing());

        shadowOf(main).receiveResult(galleryRequest.intent, shadowOf(gallery).getResultCode(), null);
        idle();
        return main;
    }

    static Fragment collage(Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.collage_container);
    }

    /** The view with id {@code name} in the collage, or null when the layout has none. */
    static <T extends View> T find(Activity main, String name) {
        int id = main.getResources().getIdentifier(name, "id", main.getPackageName());
        return id == 0 ? null : collage(main).getView().findViewById(id);
    }

    static Bitmap shown(ImageView image) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the view by (dx, dy) pixels in one move. */
    static void drag(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy);
        touch(view, MotionEvent.ACTION_UP, 5 + dx, 5 + dy);
        idle();
    }
}
