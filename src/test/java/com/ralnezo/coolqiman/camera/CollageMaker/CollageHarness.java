/*
 * Test helpers that run MainActivity as its user would and look up collage views by resource name,
 * so that one set of checks can walk every layout. Photos travel the real path: MainActivity asks
 * for ImageGalleryActivity, which asks the picker, and each request is answered with Robolectric's
 * receiveResult. ImageGalleryActivity.selectedBitmaps, a static list, is the reference for what
 * each cell should show. Positions are summed from getX/getY up the view tree, so they include
 * translations, and idle() follows each action.
 */
package com.ralnezo.coolqiman.camera.CollageMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.ralnezo.coolqiman.R;
import com.ralnezo.coolqiman.camera.editormodule.PhotoEditor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Drives MainActivity the way a person does: photos picked through ImageGalleryActivity, controls, drags. */
final class CollageHarness {

    private CollageHarness() {
    }

    /**
     * Moves the main looper 250 ms forward in five steps of 50 ms, running every task that falls
     * due along the way.
     */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** A PNG photo of the given size and colour, as the system picker hands it back. */
    static Uri photo(Context context, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Each call writes a new temporary file in the cache directory and returns its file: URI.
        File file = File.createTempFile("photo", ".png", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Opens MainActivity with no photos selected and picks {@code count} photos in the gallery it asks for. */
    static MainActivity openWithPhotos(int count) throws IOException {
        // selectedBitmaps is static, so it is cleared first; otherwise the photos of an earlier
        // test would still be in it.
        ImageGalleryActivity.selectedBitmaps.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult galleryRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ImageGalleryActivity.class.getName(), galleryRequest.intent.getComponent().getClassName());

        Activity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, galleryRequest.intent).setup().get();
        // On setup, the gallery starts a picker for result, and that request is answered here
        // directly.
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        ClipData clip = null;
        for (int i = 0; i < count; i++) {
            // Photo i is 40 + 10 * i px wide and 60 px high, and each has its own opaque colour,
            // so assertDrawn can tell the cells apart.
            Uri uri = photo(main, 40 + 10 * i, 60, 0xFF000000 | (0x2040 * (i + 1)));
            // The first URI creates the ClipData and later ones are added to it. With count 0 the
            // clip stays null, and the result carries no photos.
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

        // The finished gallery's result code goes on to MainActivity without a data intent.
        shadowOf(main).receiveResult(galleryRequest.intent, shadowOf(gallery).getResultCode(), null);
        idle();
        return main;
    }

    /** Opens MainActivity with {@code photos} photos picked and shows the layout at {@code position} of its choice. */
    private static MainActivity openLayout(int photos, int position) throws IOException {
        MainActivity main = openWithPhotos(photos);
        ((Spinner) main.findViewById(R.id.layout_spinner)).setSelection(position);
        idle();
        return main;
    }

    static Fragment collage(Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.collage_container);
    }

    /** The view with id {@code name} in the collage, or null when the layout has none. */
    static <T extends View> T find(Activity main, String name) {
        int id = main.getResources().getIdentifier(name, "id", main.getPackageName());
        // getIdentifier gives 0 for a name the app does not define, and findViewById gives null
        // for an id that is absent from the current layout.
        return id == 0 ? null : collage(main).getView().findViewById(id);
    }

    static Bitmap shown(ImageView image) {
        // Needs a BitmapDrawable; an ImageView without a drawable makes this throw.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Draws the collage and checks that each cell's centre has the colour of the photo picked for it. */
    static void assertDrawn(Activity main, String name, int cells) {
        View square = find(main, "main_rel");
        // Draws the square at its own size, then samples each flN at its centre. A 200×200 frame
        // at (10, 10) is read at (110, 110) and compared with the top-left pixel of its
        // solid-coloured photo, as hex for a readable message.
        Bitmap drawn = Bitmap.createBitmap(square.getWidth(), square.getHeight(), Bitmap.Config.ARGB_8888);
        square.draw(new Canvas(drawn));
        for (int i = 1; i <= cells; i++) {
            View fl = find(main, "fl" + i);
            float[] at = origin(fl, square);
            Bitmap photo = ImageGalleryActivity.selectedBitmaps.get(i - 1);
            assertEquals(name + " img" + i + " drawn", Integer.toHexString(photo.getPixel(0, 0)),
                    Integer.toHexString(drawn.getPixel((int) (at[0] + fl.getWidth() / 2f), (int) (at[1] + fl.getHeight() / 2f))));
        }
    }

    /** Where the view's top left corner stands in the collage square. */
    private static float[] origin(View view, View square) {
        float[] at = new float[2];
        // Adds each getX/getY from the view up to, but not including, the square, so the view must
        // lie inside the square.
        for (View v = view; v != square; v = (View) v.getParent()) {
            at[0] += v.getX();
            at[1] += v.getY();
        }
        return at;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (x, y) in the view's own coordinates, whose down time and
        // event time are both now.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Walks the layouts of MainActivity's choice that are made by the given fragments. For each, with as
     * many photos picked as it has cells: each cell shows its photo, also as drawn; grid padding and corner radius reach
     * every cell; dragging each divider resizes cells on its two sides in opposite directions and leaves
     * it inside its parent.
     */
    static void walkLayouts(Class<?>... fragments) throws IOException {
        Map<Class<?>, Integer> positions = new HashMap<>();
        Map<Class<?>, Integer> cells = new HashMap<>();
        // First pass: with no photos picked, each spinner position is selected, and its fragment
        // class is mapped to that position and to its number of consecutive imgN ids. A class that
        // appears at several positions keeps the last one.
        MainActivity overview = openWithPhotos(0);
        Spinner layouts = overview.findViewById(R.id.layout_spinner);
        for (int position = 0; position < layouts.getCount(); position++) {
            layouts.setSelection(position);
            idle();
            int count = 0;
            // Counts img1, img2 and so on until the first missing name.
            while (find(overview, "img" + (count + 1)) != null) {
                count++;
            }
            positions.put(collage(overview).getClass(), position);
            cells.put(collage(overview).getClass(), count);
        }

        List<String> failures = new ArrayList<>();
        for (Class<?> fragment : fragments) {
            assertTrue(fragment + " is not among the layouts", positions.containsKey(fragment));
            MainActivity main = openLayout(cells.get(fragment), positions.get(fragment));
            assertEquals(fragment, collage(main).getClass());
            // Failures are collected rather than thrown, so every requested layout is checked and
            // all problems are reported together at the end.
            try {
            checkLayout(main, fragment.getSimpleName(), cells.get(fragment));
            checkPhotoChanges(fragment, cells.get(fragment), positions, layouts.getCount());
            } catch (AssertionError | RuntimeException failure) {
                failures.add(fragment.getSimpleName() + ": " + failure);
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    private static void checkLayout(MainActivity main, String name, int cells) {
        ((SeekBar) main.findViewById(R.id.seek_padding)).setProgress(16);
        ((SeekBar) main.findViewById(R.id.seek_radius)).setProgress(24);
        idle();
        int padding = ImageUtils.dpToPx(main, 16);
        assertDrawn(main, name, cells);
        View square = find(main, "main_rel");
        for (int i = 1; i <= cells; i++) {
            assertSame(name + " img" + i, ImageGalleryActivity.selectedBitmaps.get(i - 1), shown(find(main, "img" + i)));
            View fl = find(main, "fl" + i);
            // full padding on the square's border, half of it beside a divider
            View cell = (View) fl.getParent();
            float[] at = origin(cell, square);
            float left = at[0], top = at[1];
            float right = left + cell.getWidth(), bottom = top + cell.getHeight();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fl.getLayoutParams();
            // A cell starting within 2 px of the square's left edge gets the full padding on that
            // side, and any other cell gets half. At density 2, 16 dp gives 32 px at the edge and
            // 16 px beside a divider; the half is an int division.
            assertEquals(name + " fl" + i + " left", left < 2 ? padding : padding / 2, params.leftMargin);
            assertEquals(name + " fl" + i + " top", top < 2 ? padding : padding / 2, params.topMargin);
            assertEquals(name + " fl" + i + " right", right > square.getWidth() - 2 ? padding : padding / 2, params.rightMargin);
            assertEquals(name + " fl" + i + " bottom", bottom > square.getHeight() - 2 ? padding : padding / 2, params.bottomMargin);
            Outline outline = new Outline();
            fl.getOutlineProvider().getOutline(fl, outline);
            assertEquals(name + " fl" + i, 24f, outline.getRadius(), 0f);
        }

        PopupWindow popup = doubleTap(find(main, "img1"));
        assertTrue(name + " popup", popup != null && popup.isShowing());
        popup.getContentView().findViewById(R.id.cancel).performClick();

        List<View> rls = new ArrayList<>();
        for (int i = 1; find(main, "rl" + i) != null; i++) {
            rls.add(find(main, "rl" + i));
        }
        for (int i = 1; find(main, "div" + i) != null; i++) {
            View div = find(main, "div" + i);
            // A divider of MATCH_PARENT width lies across the cells and is dragged vertically to
            // change heights; any other divider is dragged sideways to change widths.
            boolean across = div.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT;
            int[] before = sizes(rls, across);
            float[] starts = new float[rls.size()];
            for (int r = 0; r < starts.length; r++) {
                starts[r] = across ? rls.get(r).getY() : rls.get(r).getX();
            }
            float position = across ? div.getY() : div.getX();
            float middle = position + (across ? div.getHeight() : div.getWidth()) / 2f;
            drag(div, across ? 0 : 12, across ? 12 : 0);

            // the cell before the divider grows and the one after it shrinks
            int[] after = sizes(rls, across);
            boolean grew = false, shrank = false;
            for (int r = 0; r < rls.size(); r++) {
                boolean beside = rls.get(r).getParent() == div.getParent();
                // A divider at x = 300 that is 20 px wide has its middle at 310. A cell in the
                // same parent from 0 to 310 must grow by exactly 12, and one that starts at 310
                // must shrink by exactly 12, with 3 px of tolerance on the edges.
                grew |= beside && after[r] - before[r] == 12 && Math.abs(starts[r] + before[r] - middle) < 3;
                shrank |= beside && after[r] - before[r] == -12 && Math.abs(starts[r] - middle) < 3;
            }
            assertTrue(name + " div" + i + " resizes the cells on its two sides", grew && shrank);
            float moved = across ? div.getY() : div.getX();
            assertEquals(name + " div" + i + " follows the drag", position + 12, moved, 0f);
            View parent = (View) div.getParent();
            assertTrue(name + " div" + i + " inside", moved >= 0
                    && moved + (across ? div.getHeight() : div.getWidth()) <= (across ? parent.getHeight() : parent.getWidth()));

            // dragged past either edge, the divider and the cells stay as they are
            for (int far : new int[]{5000, -5000}) {
                // Both widths and heights are compared, so a drag past the edge may change no cell
                // in either direction.
                int[] widths = sizes(rls, false), heights = sizes(rls, true);
                drag(div, across ? 0 : far, across ? far : 0);
                assertEquals(name + " div" + i + " stays when dragged by " + far, moved, across ? div.getY() : div.getX(), 0f);
                assertTrue(name + " div" + i + " leaves the cells when dragged by " + far,
                        Arrays.equals(widths, sizes(rls, false)) && Arrays.equals(heights, sizes(rls, true)));
            }
        }
    }

    /**
     * With all cells filled, replacing a photo through the popup keeps one filter surface a cell. With one photo
     * picked, a photo picked for the last cell is the one its popup's edit hands on, and the next layout still opens.
     */
    private static void checkPhotoChanges(Class<?> fragment, int cells, Map<Class<?>, Integer> positions, int count) throws IOException {
        String name = fragment.getSimpleName();
        MainActivity main = openLayout(cells, positions.get(fragment));
        ViewGroup surfaces = find(main, "glview_container");
        // Two replacements in a row must still leave exactly one child of glview_container per
        // cell.
        for (int i = 0; i < 2; i++) {
            doubleTap(find(main, "img1")).getContentView().findViewById(R.id.open).performClick();
            pick(main, photo(main, 20, 50, 0xFFFF0000));
        }
        assertEquals(name + " filter surfaces after two replacements", cells, surfaces.getChildCount());

        // With a single photo, the last cell starts empty. A 70×30 photo picked for it must appear
        // there and must be the photo that the edit hands to PhotoEditor.bitmap.
        main = openLayout(1, positions.get(fragment));
        ImageView last = find(main, "img" + cells);
        last.performClick();
        pick(main, photo(main, 70, 30, 0xFF00FF00));
        assertEquals(name + " last cell shows its photo", 70, shown(last).getWidth());
        doubleTap(last).getContentView().findViewById(R.id.delete).performClick();
        assertEquals(PhotoEditor.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(name + " edit hands on the last cell's photo", 70, PhotoEditor.bitmap.getWidth());

        ((Spinner) main.findViewById(R.id.layout_spinner)).setSelection((positions.get(fragment) + 1) % count);
        idle();
        assertSame(name + " next layout", ImageGalleryActivity.selectedBitmaps.get(0), shown(find(main, "img1")));
    }

    /** Hands the photo to the picker the collage asked for last. */
    static void pick(Activity main, Uri photo) {
        // Answers the next for-result request still in Robolectric's queue with RESULT_OK and the
        // photo as data.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
        idle();
    }

    private static int[] sizes(List<View> rls, boolean heights) {
        int[] sizes = new int[rls.size()];
        for (int r = 0; r < sizes.length; r++) {
            ViewGroup.LayoutParams params = rls.get(r).getLayoutParams();
            // Reads layout params rather than measured sizes, so a change shows up without waiting
            // for a layout pass.
            sizes[r] = heights ? params.height : params.width;
        }
        return sizes;
    }

    /** Taps the view twice in quick succession; answers the popup window shown last. */
    static PopupWindow doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Four events at (10, 10), 60 ms apart and sharing down time t. The second down comes
            // 120 ms after the first, well within the platform's double-tap timeout.
            MotionEvent event = MotionEvent.obtain(t, t + 60L * i, actions[i], 10, 10, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Robolectric keeps the last popup shown in the app, so if the taps open none, an earlier
        // popup is returned.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Drags the view by (dx, dy) pixels in one move. */
    static void drag(View view, float dx, float dy) {
        // The whole offset arrives in one move event, followed by an up at the same point, so a
        // drag past an edge is a single step.
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy);
        touch(view, MotionEvent.ACTION_UP, 5 + dx, 5 + dy);
        idle();
    }
}
