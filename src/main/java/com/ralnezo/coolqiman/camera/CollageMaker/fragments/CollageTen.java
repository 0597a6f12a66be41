/*
 * Shows a four-cell photo collage whose cells sit side by side and are separated by draggable
 * dividers. Photos come from the static ImageGalleryActivity.selectedBitmaps list, with index 0 to
 * 3 matching img1 to img4. Unless forShowOffOnly is set, each photo also gets an
 * ImageGLSurfaceView so that filters can be applied. Tapping a cell starts a picker with request
 * 533. Double-tapping opens a popup that replaces the photo (633) or edits it in PhotoEditor
 * (733). focusedView records which cell these results belong to, and storeBitmap writes each
 * result back into the shared list at that cell's index.
 */
package com.ralnezo.coolqiman.camera.CollageMaker.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class CollageTen extends Fragment implements CollageInterface,
        View.OnTouchListener,
        View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * fl1..fl4 are the rounded frames inside the columns; setCornerRadius casts them to
     * RoundCornerFrameLayout and setGridPadding changes their margins.
     */
    private FrameLayout fl1, fl2, fl3, fl4;
    /**
     * rl1..rl4 are the column containers that the dividers resize and move horizontally.
     */
    private RelativeLayout rl1, rl2, rl3, rl4;
    private GLFilterImageView img1, img2, img3, img4;
    private GestureDetector gdetector;

    private View div1, div2, div3; //div1 touch listener 1&2, div2 touch listener 2&3, div3 touch listener 3&4
    private PopupWindow mPopupWindow;
    private View view;

    private View focusedView; //focused imageView
    /**
     * When true, the cells form a static preview: no divider or click listeners, no GL views, and
     * images are center-cropped.
     */
    private boolean forShowOffOnly = false;
    /**
     * This starts as the default_padding resource, which setGridPadding reads as dp. After each
     * setGridPadding call it holds the divider width in px.
     */
    private int curPadding = 0;
    /**
     * Written by setCornerRadius; nothing in this file reads it back.
     */
    private int curRadius = 0;

    /**
     * The touch x within the divider at ACTION_DOWN; each ACTION_MOVE measures its drag offset
     * against it.
     */
    private float tX = 0;
    int extraCount = 1; // offset added to generated GL view ids

    /**
     * The flag goes into the arguments Bundle rather than a field, so the framework restores it
     * when it recreates the fragment.
     */
    public static CollageTen newInstance(boolean forShowOffOnly) {
        CollageTen collageFragment = new CollageTen();
        Bundle args = new Bundle();
        args.putBoolean("forShowOffOnly", forShowOffOnly);
        collageFragment.setArguments(args);
        return collageFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_10, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {

        this.view = view;

        // The padding is read before any setGridPadding call, because the posted
        // GridPaddingRunnable passes this value on.
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);
        forShowOffOnly = getArguments().getBoolean("forShowOffOnly");
        // init layout
        rl1 = view.findViewById(R.id.rl1);
        rl2 = view.findViewById(R.id.rl2);
        rl3 = view.findViewById(R.id.rl3);
        rl4 = view.findViewById(R.id.rl4);

        fl1 = view.findViewById(R.id.fl1);
        fl2 = view.findViewById(R.id.fl2);
        fl3 = view.findViewById(R.id.fl3);
        fl4 = view.findViewById(R.id.fl4);

        img1 = view.findViewById(R.id.img1);
        img2 = view.findViewById(R.id.img2);
        img3 = view.findViewById(R.id.img3);
        img4 = view.findViewById(R.id.img4);

        div1 = view.findViewById(R.id.div1);
        div2 = view.findViewById(R.id.div2);
        div3 = view.findViewById(R.id.div3);

        // In show-off mode no listeners are attached, so the dividers cannot be dragged and the
        // cells cannot be tapped.
        if (!forShowOffOnly) {
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);
            div3.setOnTouchListener(this);

            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);
            img4.setOnClickListener(this);

            // Animate drag-hint for divider
            ImageUtils.blinkMe(getActivity(), div1);
        }

        super.onViewCreated(view, savedInstanceState);
        // This is posted so that optimizeLayout runs after the view is attached, when layout
        // params can be resized.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });


        // Double-Tap
        initGd();


        // gdetector is created by initGd just above, before any setImageBitmap call, because
        // setImageBitmap hands it to each cell's MultiTouchListener. Each size check fills only
        // the cells that have a photo; for example, with two photos img3 and img4 stay empty.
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
        if (ImageGalleryActivity.selectedBitmaps.size() > 3) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(3), img4);
            createGLViewForImage(view, img4, ImageGalleryActivity.selectedBitmaps.get(3));
        }

        // popup window to replace or edit image
        initPopupWindow();

    }

    /**
     * Builds a hidden-from-layout GL surface for one cell and wires it to the cell once its
     * surface exists. Nothing is created in show-off mode or for a null bitmap.
     */
    private void createGLViewForImage(final View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            // A truncated time alone could repeat for two views created in the same millisecond,
            // so extraCount is added and then incremented to keep the ids apart.
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount++;

            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // The surface callback is not assumed to run on the UI thread, so all view
                    // changes are moved there with runOnUiThread.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0)
                        getActivity().runOnUiThread(new ImageViewSetupRunnable());
                }

                class ImageViewSetupRunnable implements Runnable {

                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // The new cell takes img1's current filter config, so all four cells keep
                        // the same filter.
                        img.setFilterConfig(img1.getmCurConfig());

                        FrameLayout parent = (FrameLayout) img.getParent();
                        int w = parent.getWidth(), h = parent.getHeight();

                        // The parent frame's current size is the target box that the bitmap is
                        // resized to fit.
                        int[] dim = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), w, h);


                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = dim[0];
                        img.getLayoutParams().height = dim[1];

                        // Takes the larger of the two ratios, so the scaled image covers the whole
                        // frame. Example: a 300x600 frame with dim 300x200 gives ratios 1 and 3,
                        // so the scale is 3 and the image becomes 900x600.
                        float scale = ((float) w / (float) dim[0] > (float) h / (float) dim[1]) ? (float) w / (float) dim[0] : (float) h / (float) dim[1];

                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }
            });
            // The GL view is added to a separate container, not to the cell, and the cell drives
            // it through setImageGLSurfaceView.
            RelativeLayout rl = view.findViewById(R.id.glview_container);
            rl.addView(mainImageView);
        }
    }

    /**
     * Makes the collage a square of side MainActivity.screenWidth. It then places the four columns
     * at offsets 0, S_4P, 2*S_4P and 3*S_4P, each S_4P wide.
     */
    private void optimizeLayout(View view) {
        RelativeLayout main_rel = view.findViewById(R.id.main_rel);
        main_rel.getLayoutParams().width = MainActivity.screenWidth;
        main_rel.getLayoutParams().height = MainActivity.screenWidth;

        main_rel.invalidate();

        // apply fixed percentage widths
        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        // Each column's offset is the sum of the widths of the columns to its left.
        ImageUtils.optimizeView(rl2, Dimensions.S_4P, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3, Dimensions.S_4P * 2, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl4, Dimensions.S_4P * 3, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);

        // apply current padding once laid out
        view.post(new GridPaddingRunnable());
    }

    @Override
    public void setCornerRadius(int radius) {
        // The same radius goes to all four frames.
        curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(radius);
    }

    /**
     * Takes p in dp. Outer edges get the full padding and shared inner edges get half, so the gap
     * between two cells adds up to the full padding; for example, 10px gives 5 + 5 = 10px between
     * fl1 and fl2.
     */
    @Override
    public void setGridPadding(int p) {
        curPadding = ImageUtils.dpToPx(getActivity(), p);

        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        lp1.setMargins(curPadding, curPadding, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        lp2.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        lp3.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        lp4.setMargins(curPadding / 2, curPadding, curPadding, curPadding);

        fl1.setLayoutParams(lp1);
        fl2.setLayoutParams(lp2);
        fl3.setLayoutParams(lp3);
        fl4.setLayoutParams(lp4);


        // Below 20dp the dividers would be too thin to grab, so their width is raised to 20dp. The
        // margins above still use the smaller value.
        if (p < 20) {
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }

        // adjust position of divider
        div1.getLayoutParams().width = curPadding;
        div2.getLayoutParams().width = curPadding;
        div3.getLayoutParams().width = curPadding;

        // Each divider is centered on a column's right edge. Example: with rl1 270px wide and
        // curPadding 40, div1.x is 250, so it spans 250 to 290 around 270.
        div1.setX(rl1.getWidth() - curPadding / 2);
        div2.setX(rl2.getX() + rl2.getWidth() - curPadding / 2);
        div3.setX(rl3.getX() + rl3.getWidth() - curPadding / 2);

    }

    /**
     * One filter config is sent to every cell, so the cells cannot diverge.
     */
    @Override
    public void setFilterConfig(String config) {
        img1.setFilterConfig(config);
        img2.setFilterConfig(config);
        img3.setFilterConfig(config);
        img4.setFilterConfig(config);
    }

    @Override
    public void setFilterProgress(float s) {
        img1.setFilterProgress(s);
        img2.setFilterProgress(s);
        img3.setFilterProgress(s);
        img4.setFilterProgress(s);
    }

    /**
     * Handles the drag of all three dividers. It always returns true, so the divider keeps
     * receiving the rest of the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {


            // Brings the divider in front of the columns and highlights it while it is held.
            case MotionEvent.ACTION_DOWN:
                v.bringToFront();
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = event.getX();
                break;

            // Clears the highlight when the finger lifts.
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.TRANSPARENT);
                break;

            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                // tX is never updated. The divider is moved by -offset on each move, which puts
                // the finger back at tX within the view, so offset is the step since the last
                // move. Example: tX 20 and x 35 give offset -15, so the left column grows by 15
                // and the right one shrinks by 15.
                int offset = (int) (tX - x);

                Log.i("movetest", "tX : " + tX + "  x : " + x + "  dx : " + offset);

                v.bringToFront();
                // div1 may move only between the screen's left edge (0) and div2's right edge. A
                // move that would cross either is ignored.
                if ((v.getId() == R.id.div1) && !((v.getX() - offset + v.getWidth()) > (div2.getX() + div2.getWidth())) && !((v.getX() - offset) < (0))) {
                    // Dragging between rl1, rl2

                    // RL1 & RL2
                    // Calculate width difference
                    rl1.getLayoutParams().width = rl1.getLayoutParams().width - offset;
                    // A column whose width goes negative is hidden instead of being laid out with
                    // an invalid width.
                    if (rl1.getLayoutParams().width >= 0) {
                        rl1.setVisibility(View.VISIBLE);
                    } else {
                        rl1.setVisibility(View.GONE);
                    }

                    // The right column changes by the opposite amount, so the two widths together
                    // stay constant.
                    rl2.getLayoutParams().width = rl2.getLayoutParams().width + offset;
                    if (rl2.getLayoutParams().width >= 0) {
                        rl2.setVisibility(View.VISIBLE);
                    } else {
                        rl2.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                    // Calculate widget's position after resizing
                    rl2.setX(rl2.getX() - offset);
                    // The right column's x and the divider move by the same step, so the divider
                    // stays on the shared edge.
                    v.setX(v.getX() - offset);
                    return true;

                } else if ((v.getId() == R.id.div2) && !((v.getX() - offset + v.getWidth()) > (div3.getX() + div3.getWidth())) && !((v.getX() - offset) < (div1.getX()))) {
                    // Dragging between rl2 , rl3
                    rl2.getLayoutParams().width = rl2.getLayoutParams().width - offset;
                    // div2 is bounded by div1's x on the left and div3's right edge on the right;
                    // it resizes rl2 and rl3 the same way.
                    if (rl2.getLayoutParams().width >= 0) {
                        rl2.setVisibility(View.VISIBLE);
                    } else {
                        rl2.setVisibility(View.GONE);
                    }
                    rl3.getLayoutParams().width = rl3.getLayoutParams().width + offset;
                    if (rl3.getLayoutParams().width >= 0) {
                        rl3.setVisibility(View.VISIBLE);
                    } else {
                        rl3.setVisibility(View.GONE);
                    }
                    rl3.setX(rl3.getX() - offset);
                    v.setX(v.getX() - offset);

                } else if ((v.getId() == R.id.div3) && !((v.getX() - offset + v.getWidth()) > (rl4.getX() + rl4.getWidth())) && !((v.getX() - offset) < (div2.getX()))) {
                    // Dragging between rl3 , rl4
                    rl3.getLayoutParams().width = rl3.getLayoutParams().width - offset;
                    // div3 is bounded by div2's x and rl4's right edge; it resizes rl3 and rl4.
                    if (rl3.getLayoutParams().width >= 0) {
                        rl3.setVisibility(View.VISIBLE);
                    } else {
                        rl3.setVisibility(View.GONE);
                    }
                    rl4.getLayoutParams().width = rl4.getLayoutParams().width + offset;
                    if (rl4.getLayoutParams().width >= 0) {
                        rl4.setVisibility(View.VISIBLE);
                    } else {
                        rl4.setVisibility(View.GONE);
                    }
                    rl4.setX(rl4.getX() - offset);
                    v.setX(v.getX() - offset);

                } else {
                    // outside of boundary: the divider would leave its bounds, so it is not moved
                }

                // Asks for a new layout pass so the changed width params take effect.
                v.requestLayout();
                v.postInvalidate();
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Records which cell was tapped before the picker opens, so that onActivityResult knows
        // where the result belongs.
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
            case R.id.img4:
                focusedView = img4;
                onGalleryButtonClick(533);
                break;

        }
    }


    /**
     * Opens a chooser for any image type. The requestCode tells the result handler whether the
     * result fills a cell (533) or replaces a photo (633).
     */
    private void onGalleryButtonClick(int requestCode) {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(photoPickerIntent, getResources().getString(R.string.select_picture)), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed pickers change nothing.
        if (resultCode == Activity.RESULT_OK) {

            // The bitmap is resampled with screenWidth as the size limit.
            if (requestCode == 533) {
                try {
                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 4) {
                        // storeBitmap uses set(index), which needs the list to have four slots.
                        // Padding with nulls lets a cell be filled even when fewer photos were
                        // chosen; for example, one photo and a tap on img3 gives [p, null, photo,
                        // null].
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, bitmap);
                    setImageBitmap(bitmap, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A replacement skips setImageBitmap; the GL setup runnable sets the image and its
            // size once the new surface is ready.
            if (requestCode == 633) {
                try {

                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    storeBitmap(focusedView, bitmap);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);


                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (requestCode == 733) {
                // A mutable copy is stored, so the list does not share PhotoEditor's static
                // resultBitmap.
                Bitmap bitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, bitmap);
                createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
            }
        }

    }

    /**
     * Fills the cell. In show-off mode the image is center-cropped and static; otherwise it fits
     * inside the cell and can be moved, rotated and double-tapped.
     */
    private void setImageBitmap(Bitmap selectedImage, ImageView imgView) {
        if (selectedImage == null) return; // an empty cell's place
        imgView.setImageBitmap(selectedImage);
        imgView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imgView.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if (forShowOffOnly) {
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The callback is this fragment, whose onTouchCallback sets focusedView, so the popup
            // actions act on the cell touched last.
            imgView.setOnTouchListener(new MultiTouchListener()
                    .enableRotation(true)
                    .setOnTouchCallbackListener(this)
                    .setGestureListener(gdetector));
        }
    }

    /**
     * Left empty: this collage takes no per-cell effect progress.
     */
    @Override
    public void setEffectProgress(int pos, int progress) {

    }

    /**
     * Returns pos unchanged.
     */
    @Override
    public int setEffectConfigIndex(int pos) {
        return pos;
    }

    /**
     * Called by MultiTouchListener on touch; it makes the touched cell the target of the popup
     * actions.
     */
    @Override
    public void onTouchCallback(View view) {
        focusedView = view;
    }

    /**
     * The detector's listener turns a double-tap on any cell into the popup.
     */
    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new DoubleTapPopupListener());
    }

    /**
     * Builds the popup once and reuses it; onDoubleTap only moves and shows it.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // setElevation exists only from API 21, so older devices get no shadow.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }

        // The view with id delete is wired to the edit action, not to deletion.
        TextView tvEdit = popupView.findViewById(R.id.delete);
        TextView tvCancel = popupView.findViewById(R.id.cancel);
        TextView tvOpenGallery = popupView.findViewById(R.id.open);

        tvOpenGallery.setOnClickListener(new OpenGalleryClickListener());

        // Edit Button
        tvEdit.setOnClickListener(new EditPhotoClickListener());

        // Cancel Button
        tvCancel.setOnClickListener(new CancelPopupClickListener());
    }


    /**
     * Matches the view by identity to its slot 0 to 3. A view that matches no cell leaves the list
     * unchanged.
     */
    private void storeBitmap(View v, Bitmap bitmap) {
        if (v == img1) {
            ImageGalleryActivity.selectedBitmaps.set(0, bitmap);
        }
        if (v == img2) {
            ImageGalleryActivity.selectedBitmaps.set(1, bitmap);
        }
        if (v == img3) {
            ImageGalleryActivity.selectedBitmaps.set(2, bitmap);
        }
        if (v == img4) {
            ImageGalleryActivity.selectedBitmaps.set(3, bitmap);
        }
    }

    /**
     * Looks up the cell's slot by identity and returns a mutable copy, so that callers can change
     * it without touching the stored bitmap.
     */
    private Bitmap getStoredBitmap(View v) {
        Bitmap bitmap = null;
        if (v == img1) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(0);
        }
        if (v == img2) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(1);
        }
        if (v == img3) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(2);
        }
        if (v == img4) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(3);
        }

        return bitmap.copy(bitmap.getConfig(), true);
    }


    @Override
    public void onTouchUpCallback(View view) {
    }


    /**
     * Opens PhotoEditor on the focused cell's photo. The stored bitmap stays unchanged until the
     * 733 result stores the edited one.
     */
    class EditPhotoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();

            Bitmap bitmap = getStoredBitmap(focusedView);
            // PhotoEditor takes its input through the static PhotoEditor.bitmap field instead of
            // the intent.
            PhotoEditor.bitmap = bitmap.copy(bitmap.getConfig(), true);

            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, 733);

        }
    }

    class CancelPopupClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
        }
    }


    /**
     * The detector reports the down as handled and answers a double-tap by showing the popup.
     */
    class DoubleTapPopupListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Shows the popup at the tap's raw screen coordinates. If the popup is already showing, it
         * is dismissed first so that it can reopen at the new point.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mPopupWindow != null) {

                if (mPopupWindow.isShowing()) mPopupWindow.dismiss();

                int x = (int) (e.getRawX());
                int y = (int) (e.getRawY());
                RelativeLayout main_rel = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(main_rel, Gravity.TOP | Gravity.LEFT, x, y);
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }
    }

    /**
     * Closes the popup and picks a replacement for the focused cell with request 633.
     */
    class OpenGalleryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Runs after layout, so setGridPadding reads the real column widths when it positions the
     * dividers.
     */
    class GridPaddingRunnable implements Runnable {

        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }
}
