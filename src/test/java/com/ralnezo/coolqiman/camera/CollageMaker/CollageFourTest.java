/*
 * Tests the four-cell collage that MainActivity shows when three photos are picked, driving it
 * through CollageHarness the way a user would. Views are found by resource name. The rlN views are
 * the cells whose layout sizes the dividers change, flN views carry the margins and the rounded
 * outline, imgN are the GLFilterImageViews, and divN are the dividers. The tests cover photo
 * placement and drawing, the effect of every control on each cell, divider drags, filling an empty
 * cell from the chooser, and the double-tap popup's open and delete buttons.
 */
package com.ralnezo.coolqiman.camera.CollageMaker;

import static com.ralnezo.coolqiman.camera.CollageMaker.CollageHarness.assertDrawn;
import static com.ralnezo.coolqiman.camera.CollageMaker.CollageHarness.doubleTap;
import static com.ralnezo.coolqiman.camera.CollageMaker.CollageHarness.drag;
import static com.ralnezo.coolqiman.camera.CollageMaker.CollageHarness.find;
import static com.ralnezo.coolqiman.camera.CollageMaker.CollageHarness.idle;
import static com.ralnezo.coolqiman.camera.CollageMaker.CollageHarness.openWithPhotos;
import static com.ralnezo.coolqiman.camera.CollageMaker.CollageHarness.photo;
import static com.ralnezo.coolqiman.camera.CollageMaker.CollageHarness.pick;
import static com.ralnezo.coolqiman.camera.CollageMaker.CollageHarness.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.ralnezo.coolqiman.R;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFour;
import com.ralnezo.coolqiman.camera.editormodule.PhotoEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageFourTest {

    @Test
    public void pickedPhotosFillTheCells() throws Exception {
        MainActivity main = openWithPhotos(3);

        assertTrue(CollageHarness.collage(main) instanceof CollageFour);
        // rl1 is half of MainActivity.screenWidth wide, which is the display width.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, MainActivity.screenWidth);
        assertEquals(3, ImageGalleryActivity.selectedBitmaps.size());
        for (int i = 1; i <= 3; i++) {
            // Cells are filled in pick order, and each cell shows the very bitmap object that was
            // selected.
            assertSame(ImageGalleryActivity.selectedBitmaps.get(i - 1), shown(find(main, "img" + i)));
        }
        assertDrawn(main, "CollageFour", 3);
        RelativeLayout rl1 = find(main, "rl1");
        assertEquals(MainActivity.screenWidth / 2, rl1.getWidth());
    }

    @Test
    public void controlsReachEveryCell() throws Exception {
        MainActivity main = openWithPhotos(3);

        ((SeekBar) main.findViewById(R.id.seek_padding)).setProgress(10);
        ((SeekBar) main.findViewById(R.id.seek_radius)).setProgress(24);
        ((Spinner) main.findViewById(R.id.filter_spinner)).setSelection(2);
        ((SeekBar) main.findViewById(R.id.seek_intensity)).setProgress(40);
        // Lets the work posted by the controls, such as the filter renders, run before the checks.
        idle();

        // Padding is given in dp: progress 10 becomes dpToPx(10) px. The larger of each pair of
        // opposite margins is taken, because a side next to a divider gets only half.
        int padding = ImageUtils.dpToPx(main, 10);
        String filter = main.getResources().getStringArray(R.array.filters)[2];
        for (int i = 1; i <= 3; i++) {
            View fl = find(main, "fl" + i);
            RelativeLayout.LayoutParams margins = (RelativeLayout.LayoutParams) fl.getLayoutParams();
            assertEquals(padding, Math.max(margins.leftMargin, margins.rightMargin));
            assertEquals(padding, Math.max(margins.topMargin, margins.bottomMargin));
            Outline outline = new Outline();
            fl.getOutlineProvider().getOutline(fl, outline);
            // The radius progress is used as pixels without conversion (24 gives 24), while
            // intensity progress 40 becomes 0.4.
            assertEquals(24f, outline.getRadius(), 0f);
            GLFilterImageView img = find(main, "img" + i);
            assertEquals(filter, img.getmCurConfig());
            assertEquals(0.4f, img.getmCurProgress(), 0f);
        }
    }

    @Test
    public void dividersResizeTheCellsOnBothSidesWithinBounds() throws Exception {
        MainActivity main = openWithPhotos(3);
        RelativeLayout rl1 = find(main, "rl1"), rl2 = find(main, "rl2"), rl3 = find(main, "rl3"), rl4 = find(main, "rl4");
        int width1 = rl1.getLayoutParams().width, width2 = rl2.getLayoutParams().width;
        int height3 = rl3.getLayoutParams().height, height4 = rl4.getLayoutParams().height;

        // Dragging div1 30 px right widens rl1 by 30 and narrows rl2 by 30, and rl2 then starts at
        // rl1's new width.
        drag(find(main, "div1"), 30, 0);
        assertEquals(width1 + 30, rl1.getLayoutParams().width);
        assertEquals(width2 - 30, rl2.getLayoutParams().width);
        assertEquals(width1 + 30, rl2.getX(), 0f);

        // Dragging div2 20 px up makes rl3 20 px shorter and rl4 20 px taller.
        drag(find(main, "div2"), 0, -20);
        assertEquals(height3 - 20, rl3.getLayoutParams().height);
        assertEquals(height4 + 20, rl4.getLayoutParams().height);

        View div1 = find(main, "div1");
        float x = div1.getX();
        // A drag of five screen widths would leave the parent, so it is refused as a whole:
        // neither div1 nor rl1 moves, and nothing is clamped to the edge.
        drag(div1, 5 * MainActivity.screenWidth, 0);
        assertEquals(x, div1.getX(), 0f);
        assertEquals(width1 + 30, rl1.getLayoutParams().width);
    }

    @Test
    public void tappingAnEmptyCellAddsThePickedPhoto() throws Exception {
        MainActivity main = openWithPhotos(2);
        GLFilterImageView img3 = find(main, "img3");
        // With two photos picked, the third cell starts without a drawable. Tapping it requests a
        // chooser for result, and the URI in the reply becomes the third selected bitmap.
        assertNull(img3.getDrawable());

        img3.performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(photo(main, 30, 30, 0xFF00FF00)));
        idle();

        assertEquals(3, ImageGalleryActivity.selectedBitmaps.size());
        assertSame(ImageGalleryActivity.selectedBitmaps.get(2), shown(img3));
        assertDrawn(main, "CollageFour", 3);
    }

    @Test
    public void popupOpensAReplacementAndEditsInPhotoEditor() throws Exception {
        MainActivity main = openWithPhotos(3);
        GLFilterImageView img1 = find(main, "img1");

        PopupWindow popup = doubleTap(img1);
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        // The open button closes the popup and starts a picker. A 20×50 photo picked there
        // replaces the first selected bitmap.
        popup.getContentView().findViewById(R.id.open).performClick();
        assertFalse(popup.isShowing());
        pick(main, photo(main, 20, 50, 0xFFFF0000));
        Bitmap replaced = ImageGalleryActivity.selectedBitmaps.get(0);
        assertEquals(20, replaced.getWidth());
        assertSame(replaced, shown(img1));
        assertDrawn(main, "CollageFour", 3);

        // The popup's delete button opens PhotoEditor for result. One rotate followed by done
        // finishes the editor, and its result turns img1's photo from 20×50 into 50×20, which is
        // stored back as the first selected bitmap.
        doubleTap(img1).getContentView().findViewById(R.id.delete).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PhotoEditor.class.getName(), edit.intent.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(PhotoEditor.class, edit.intent).setup().get();
        editor.findViewById(R.id.editor_rotate).performClick();
        editor.findViewById(R.id.editor_done).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(main).receiveResult(edit.intent, shadowOf(editor).getResultCode(), null);
        idle();

        Bitmap turned = shown(img1);
        assertEquals(50, turned.getWidth());
        assertEquals(20, turned.getHeight());
        assertSame(turned, ImageGalleryActivity.selectedBitmaps.get(0));
        assertDrawn(main, "CollageFour", 3);
    }
}
