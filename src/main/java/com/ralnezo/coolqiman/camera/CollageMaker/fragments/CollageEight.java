/*
 * Shows a square collage of three side-by-side columns, each holding a filterable image, with two
 * draggable dividers between them. onViewCreated binds the views and sizes the layout in a posted
 * step. It loads up to three bitmaps from the shared ImageGalleryActivity.selectedBitmaps list,
 * where slots 0, 1 and 2 belong to img1, img2 and img3, and builds the double-tap popup. Tapping
 * an image opens a picker with code 533; the popup replaces the image (633) or sends it to
 * PhotoEditor (733). onActivityResult stores each result in its slot and binds a new GL surface to
 * the cell held in focusedView.
 */
package com.ralnezo.coolqiman.camera.CollageMaker.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralnezo.coolqiman.R;
import com.ralnezo.coolqiman.camera.CollageMaker.CollageInterface;
import com.ralnezo.coolqiman.camera.CollageMaker.GLFilterImageView;
import com.ralnezo.coolqiman.camera.CollageMaker.ImageGalleryActivity;
import com.ralnezo.coolqiman.camera.CollageMaker.ImageUtils;
import com.ralnezo.coolqiman.camera.CollageMaker.MainActivity;
import com.ralnezo.coolqiman.camera.CollageMaker.MultiTouchListener;
import com.ralnezo.coolqiman.camera.CollageMaker.RoundCornerFrameLayout;
import com.ralnezo.coolqiman.camera.editormodule.PhotoEditor;

import java.io.IOException;

import org.wysaid.view.ImageGLSurfaceView;

public class CollageEight extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * Column panes from left to right; dragging a divider in onTouch changes the widths of the two
     * panes beside it.
     */
    private RelativeLayout rl1, rl2, rl3;
    /**
     * Frames inside the panes; their margins form the grid padding, and setCornerRadius casts them
     * to RoundCornerFrameLayout.
     */
    private FrameLayout fl1, fl2, fl3;
    /**
     * div1 sits between panes 1 and 2, and div2 between panes 2 and 3.
     */
    private View div1, div2;
    private GLFilterImageView img1, img2, img3;
    private View view;


    /**
     * X of the last ACTION_DOWN on a divider, in the divider's own coordinates; each move measures
     * dx from it.
     */
    private float tX = 0;
    /**
     * Padding in pixels, starting from the default_padding resource; setGridPadding rewrites it
     * and may raise it to the divider minimum.
     */
    private int curPadding = 0;
    /**
     * Cell that picker, popup and editor results are applied to; set by an image click or by a
     * touch reported through MultiTouchListener.
     */
    private View focusedView;
    private PopupWindow mPopupWindow;
    private GestureDetector gdetector;
    /**
     * When true, the collage is only displayed: no divider drag, clicks, gestures or GL surfaces,
     * and images are center-cropped.
     */
    private boolean forShowOffOnly;

    /**
     * The flag travels in the arguments bundle so onViewCreated can read it back, including after
     * the fragment is recreated.
     */
    public static CollageEight newInstance(boolean forShowOffOnly) {

        Bundle args = new Bundle();
        CollageEight fragment = new CollageEight();
        args.putBoolean("forShowOffOnly", forShowOffOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_8, container, false);
    }

    private int curRadius = 0;

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        // Read before the posted optimizeLayout runs, because that step applies curPadding to the
        // grid.
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);

        forShowOffOnly = getArguments().getBoolean("forShowOffOnly");
        rl1 = view.findViewById(R.id.rl1);
        rl2 = view.findViewById(R.id.rl2);
        rl3 = view.findViewById(R.id.rl3);
        fl1 = view.findViewById(R.id.fl1);
        fl2 = view.findViewById(R.id.fl2);
        fl3 = view.findViewById(R.id.fl3);
        img1 = view.findViewById(R.id.img1);
        img2 = view.findViewById(R.id.img2);
        img3 = view.findViewById(R.id.img3);

        div1 = view.findViewById(R.id.div1);
        div2 = view.findViewById(R.id.div2);

        // Only interactive collages get divider dragging and image clicks.
        if (forShowOffOnly == false) {
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);
            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);

            ImageUtils.blinkMe(getActivity(), div1);
        }

        super.onViewCreated(view, savedInstanceState);
        // Posted so the sizes are applied once the view is attached and laid out.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        // The detector must exist before the setImageBitmap calls below, which hand it to each
        // image's MultiTouchListener.
        initGd();

        // Slot i fills cell i+1, so with two bitmaps only img1 and img2 are filled and img3 stays
        // empty.
        if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(0), img1);
            createGLViewForImage(view, img1, ImageGalleryActivity.selectedBitmaps.get(0));
        }
        if (ImageGalleryActivity.selectedBitmaps.size() > 1) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(1), img2);
            createGLViewForImage(view, img2, ImageGalleryActivity.selectedBitmaps.get(1));
        }
        if (ImageGalleryActivity.selectedBitmaps.size() > 2) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(2), img3);
            createGLViewForImage(view, img3, ImageGalleryActivity.selectedBitmaps.get(2));
        }

        initPopupWindow();

    }

    /**
     * Added to the time-based id so that surfaces created within the same millisecond still get
     * different ids.
     */
    int extraCount = 1;

    /**
     * Adds a new ImageGLSurfaceView to glview_container. Once its surface exists, it binds the
     * surface to the cell on the UI thread with this bitmap and img1's current filter config, so
     * every cell shares one filter.
     */
    private void createGLViewForImage(final View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place

        // create the GL surface only when not in show-off mode
        if (forShowOffOnly == false) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount++;

            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // Nothing is bound while the shared list is empty.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        getActivity().runOnUiThread(new ImageSetupRunnable());
                    }
                }

                class ImageSetupRunnable implements Runnable {
                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        img.setFilterConfig(img1.getmCurConfig());

                        FrameLayout parentOfImage = (FrameLayout) img.getParent();
                        int parentWidth = parentOfImage.getWidth();
                        int parentHeight = parentOfImage.getHeight();

                        // getResizeDim fits the bitmap inside the parent frame; the scale below
                        // then enlarges the cell until it covers the frame.
                        int[] dimension = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), parentWidth, parentHeight);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = dimension[0];
                        img.getLayoutParams().height = dimension[1];

                        // Picks the larger of the two ratios. For example, a parent of 360x360 and
                        // a fit of 360x240 give ratios 1.0 and 1.5, so the scale is 1.5 and the
                        // image grows to 540x360, filling the frame's height.
                        float scale = 0;
                        if ((float) parentWidth / dimension[0] > (float) parentHeight / dimension[1]) {
                            scale = (float) parentWidth / (float) dimension[0];
                        } else {
                            scale = (float) parentHeight / (float) dimension[1];
                        }
                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }
            });
            RelativeLayout glviewContainer = view.findViewById(R.id.glview_container);
            glviewContainer.addView(mainImageView);
        }

    }

    /**
     * Makes the collage a square as wide as the screen and places the three panes using multiples
     * of Dimensions.S_3P: offsets 0, S_3P and twice S_3P.
     */
    private void optimizeLayout(View view) {
        // Optimizing Dimensions of Main Layout
        RelativeLayout mainLayout = view.findViewById(R.id.main_rel);
        mainLayout.getLayoutParams().width = MainActivity.screenWidth;
        mainLayout.getLayoutParams().height = MainActivity.screenWidth;
        mainLayout.invalidate();

        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2, Dimensions.S_3P, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3, Dimensions.S_3P * 2, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);

        // posted so the padding is applied after the layout pass
        view.post(new GridPaddingRunnable());
    }

    @Override
    public void setCornerRadius(int radius) {
        // Kept so later code can read the current radius. The frames must be
        // RoundCornerFrameLayout in the layout, or the casts throw ClassCastException.
        curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(radius);

    }

    /**
     * Outer edges get the full padding and inner edges get half, so the gap between two columns
     * adds up to one padding. If dpToPx gives 20, fl1 gets 20,20,10,20 and fl2 gets 10,20,10,20,
     * leaving a 20 px gap.
     */
    @Override
    public void setGridPadding(int progress) {
        curPadding = ImageUtils.dpToPx(getActivity(), progress);
        RelativeLayout.LayoutParams l1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        l1.setMargins(curPadding, curPadding, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams l2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        l2.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams l3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        l3.setMargins(curPadding / 2, curPadding, curPadding, curPadding);

        fl1.setLayoutParams(l1);
        fl2.setLayoutParams(l2);
        fl3.setLayoutParams(l3);

        // Keeps the dividers at least 15 dp wide even when the padding is smaller. This also
        // changes curPadding, which GridPaddingRunnable later passes back in.
        if (progress < 15) {
            curPadding = ImageUtils.dpToPx(getActivity(), 15);
        }
        // set Layout Params for Divider1
        div1.getLayoutParams().width = curPadding;

        // set Layout Params for Divider2
        div2.getLayoutParams().width = curPadding;

        // Centres each divider on the right edge of its pane: pane 1 ends at its width, and pane 2
        // ends at its x plus its width.
        div1.setX((rl1.getWidth() - (curPadding / 2)));
        div2.setX((rl2.getX() + rl2.getWidth() - (curPadding / 2)));

    }

    /**
     * Applies the same filter to all three cells, empty ones included.
     */
    @Override
    public void setFilterConfig(String config) {
        img1.setFilterConfig(config);
        img2.setFilterConfig(config);
        img3.setFilterConfig(config);
    }

    @Override
    public void setFilterProgress(float progress) {
        img1.setFilterProgress(progress);
        img2.setFilterProgress(progress);
        img3.setFilterProgress(progress);
    }


    /**
     * Drags a divider sideways. When the finger moves left, dx is positive; the left pane shrinks
     * by dx, the right pane grows by dx and shifts left by dx with the divider, so the total width
     * stays the same.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.bringToFront();
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = event.getX();
                break;

            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.TRANSPARENT);
                break;

            case MotionEvent.ACTION_MOVE:

                float x = event.getX();
                // For example, a touch down at x 30 followed by a move to x 20 gives dx 10, so the
                // divider and the right pane move 10 px left.
                int dx = (int) (tX - x);
                Log.i("movetest", "tX : " + tX + "  x : " + x + "  dx : " + dx);
                v.bringToFront();

                // div1 may move only between x 0 and div2's right edge, and div2 only between
                // div1's x and rl3's right edge.
                if (v.getId() == R.id.div1 && !((v.getX() - dx + v.getWidth() > (div2.getX() + div2.getWidth())) || (v.getX() - dx < 0))) {
                    // divider 1 within bounds: resize the first two panes below
                } else if (v.getId() == R.id.div2 && !(v.getX() - dx + v.getWidth() > (rl3.getX() + rl3.getWidth()) || (v.getX() - dx < div1.getX()))) {
                    rl2.getLayoutParams().width -= dx;
                    // A pane whose width drops below zero is set to GONE, and it shows again once
                    // its width is zero or more.
                    if (rl2.getLayoutParams().width >= 0)
                        rl2.setVisibility(View.VISIBLE);
                    else
                        rl2.setVisibility(View.GONE);

                    rl3.getLayoutParams().width += dx;
                    if (rl3.getLayoutParams().width >= 0)
                        rl3.setVisibility(View.VISIBLE);
                    else
                        rl3.setVisibility(View.GONE);

                    rl3.setX(rl3.getX() - dx);
                    v.setX(v.getX() - dx);


                    v.requestLayout();
                    v.postInvalidate();
                    return true;
                } else {
                    // the divider would leave its bounds, so it is not moved
                    return true;
                }

                // Reached only from the div1 branch; the div2 branch and the out-of-bounds branch
                // both return before this point.
                rl1.getLayoutParams().width -= dx;
                if (rl1.getLayoutParams().width >= 0)
                    rl1.setVisibility(View.VISIBLE);
                else
                    rl1.setVisibility(View.GONE);


                rl2.getLayoutParams().width += dx;
                if (rl2.getLayoutParams().width >= 0)
                    rl2.setVisibility(View.VISIBLE);
                else
                    rl2.setVisibility(View.GONE);

                Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);

                rl2.setX(rl2.getX() - dx);
                v.setX(v.getX() - dx);
                return true;
        }
        // Every event is consumed, so the divider keeps receiving the move and up events after
        // ACTION_DOWN.
        return true;
    }


    @Override
    public void onClick(View v) {

        // Each image records itself as the focused cell, then opens the picker with code 533.
        switch (v.getId()) {

            case R.id.img1:
                focusedView = img1;
                onGalleryButtonClick(533);
                break;
            case R.id.img2:
                focusedView = img2;
                onGalleryButtonClick(533);
                break;
            case R.id.img3:
                focusedView = img3;
                onGalleryButtonClick(533);
                break;


        }

    }

    /**
     * The request code tells onActivityResult whether the pick fills a cell (533) or replaces the
     * focused one (633).
     */
    private void onGalleryButtonClick(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);


        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled pick, change nothing.
        super.onActivityResult(requestCode, resultCode, data);

        // Means the pick or edit finished successfully
        if (resultCode == Activity.RESULT_OK) {

            // Means Image Selected for Quick Merge (Collaging)
            if (requestCode == 533) {

                try {
                    // Loaded through ImageUtils with the screen width as the target size; a failed
                    // read is only logged, and the cell is left as it was.
                    Bitmap selectedImage = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 3) {
                        // For example, with one gallery bitmap, picking for img3 first adds two
                        // nulls, then storeBitmap sets index 2.
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, selectedImage);
                    setImageBitmap(selectedImage, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, selectedImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Means Image Selected to replace the focused one
            if (requestCode == 633) {

                try {
                    Bitmap selectedImage = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // This path neither pads the list nor calls setImageBitmap, so it relies on
                    // the focused cell's slot already existing.
                    storeBitmap(focusedView, selectedImage);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, selectedImage);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Means the photo editor returned an edited image
            if (requestCode == 733) {
                // Copied as a new mutable bitmap, so the stored image stays separate from
                // PhotoEditor.resultBitmap.
                Bitmap selectedImage = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, selectedImage);
                createGLViewForImage(view, (GLFilterImageView) focusedView, selectedImage);
            }

        }

    }

    /**
     * Interactive cells show the whole image and get a MultiTouchListener for moving, rotating and
     * double-tapping; show-off cells are center-cropped with no touch handling.
     */
    private void setImageBitmap(Bitmap selectedImage, ImageView img) {
        if (selectedImage == null) return; // an empty cell's place
        img.setImageBitmap(selectedImage);
        img.getLayoutParams().width = Dimensions.MATCH_PARENT;
        img.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if (forShowOffOnly == true) {
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setOnTouchListener(new MultiTouchListener().enableRotation(true).setOnTouchCallbackListener(this).setGestureListener(gdetector));
        }
    }

    @Override
    public void onTouchCallback(View view) {
        // Touching an image makes it the focused cell, which the popup's replace and edit actions
        // then act on.
        focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View view) {

    }

    @Override
    public int setEffectConfigIndex(int index) {
        // Returns the index unchanged; this layout keeps no state for each effect.
        return index;
    }

    @Override
    public void setEffectProgress(int index, int progress) {

    }

    private void initGd() {
        // The detector is shared by every image's MultiTouchListener, so a double tap on any cell
        // opens the same popup.
        gdetector = new GestureDetector(getActivity(), new DoubleTapGestureListener());
    }


    /**
     * Builds the popup once. The view with id delete starts editing, open replaces the image from
     * the gallery, and cancel closes the popup.
     */
    private void initPopupWindow() {

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Elevation is only available from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }

        TextView tvEdit = popupView.findViewById(R.id.delete);
        TextView tvCancel = popupView.findViewById(R.id.cancel);
        TextView tvGallery = popupView.findViewById(R.id.open);


        tvGallery.setOnClickListener(new GalleryClickListener());

        tvEdit.setOnClickListener(new EditClickListener());

        tvCancel.setOnClickListener(new DismissClickListener());
    }

    /**
     * Maps a cell to its slot in the shared list, and any other view stores nothing; set() needs
     * the list to already hold that index.
     */
    private void storeBitmap(View view, Bitmap selectedImage) {
        if (view == img1) {
            ImageGalleryActivity.selectedBitmaps.set(0, selectedImage);
        }
        if (view == img2) {
            ImageGalleryActivity.selectedBitmaps.set(1, selectedImage);
        }
        if (view == img3) {
            ImageGalleryActivity.selectedBitmaps.set(2, selectedImage);
        }
    }

    /**
     * The view must be one of the three cells and its slot must hold a bitmap, because copy is
     * called on the result.
     */
    private Bitmap getStoredBitmap(View view) {
        Bitmap bitmap = null;
        if (view == img1) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(0);
        }
        if (view == img2) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(1);
        }
        if (view == img3) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(2);
        }
        return bitmap.copy(bitmap.getConfig(), true);
    }

    /**
     * Closes the popup first, then opens the picker with 633 so the result replaces the focused
     * cell.
     */
    private class GalleryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Hands a copy of the cell's bitmap through the static PhotoEditor.bitmap field, then waits
     * for code 733, where onActivityResult reads PhotoEditor.resultBitmap.
     */
    private class EditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            Bitmap bitmap = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = bitmap.copy(bitmap.getConfig(), true);
            Intent i = new Intent(getActivity(), PhotoEditor.class);
            i.setAction(Intent.ACTION_MAIN);
            startActivityForResult(i, 733);
        }
    }

    private class DismissClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * onDown returns true so that the detector keeps tracking the gesture and can recognise the
     * second tap.
     */
    private class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // A popup that is already showing is closed first, then reopened at the new tap.
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }

                // Raw screen coordinates are used because showAtLocation with TOP|LEFT offsets
                // from the window's top-left corner, so the popup opens at the finger.
                int touchX = (int) e.getRawX();
                int touchY = (int) e.getRawY();

                RelativeLayout mainLayout = view.findViewById(R.id.main_rel);

                mPopupWindow.showAtLocation(mainLayout, Gravity.TOP | Gravity.LEFT, touchX, touchY);

            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);

        }
    }

    /**
     * Reapplies curPadding after layout, when rl1 and rl2 have real widths for placing the
     * dividers.
     */
    class GridPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }
}
