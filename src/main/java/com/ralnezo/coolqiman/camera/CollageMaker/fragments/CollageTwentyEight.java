/*
 * Shows a five-photo collage on a square board, with a left cell beside a stack of rows split by
 * four draggable dividers. On view creation it wires the listeners, sizes the board and its
 * padding through posted runnables, and loads up to the first five entries of the shared
 * ImageGalleryActivity.selectedBitmaps list into the cells, giving each one an ImageGLSurfaceView.
 * The CollageInterface calls forward corner radius, padding and filter settings to all five cells.
 * Tapping a cell picks a gallery photo, and double-tapping opens a popup that replaces the photo
 * or sends a copy to PhotoEditor. focusedView carries the target cell from that gesture to
 * onActivityResult, which writes the new bitmap into the shared list at the cell's index. In
 * show-off mode the layout stays static, with no listeners and no GL views.
 */
package com.ralnezo.coolqiman.camera.CollageMaker.fragments;

import android.annotation.SuppressLint;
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
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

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

public class CollageTwentyEight extends Fragment implements CollageInterface, OnTouchListener, OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * The five photo cells, in the order that matches indexes 0 to 4 of the shared bitmap list
     * (see storeBitmap and getStoredBitmap).
     */
    private GLFilterImageView img1, img2, img3, img4, img5;
    /**
     * Parents of the photo cells, each cast to RoundCornerFrameLayout for rounding and given
     * margins for the grid padding.
     */
    private FrameLayout fl1, fl2, fl3, fl4, fl5;
    /**
     * Row and column containers whose widths and heights the dividers trade between each other
     * while dragging.
     */
    private RelativeLayout rl1, rl2, rl3, rl4, rl5, rl6;
    /**
     * Drag handles: div1 moves along x between rl1 and rl2, while div2, div3 and div4 move along y
     * between the stacked rows.
     */
    private View div1, div2, div3, div4;
    /**
     * Cell that the next gallery result or popup action applies to; set by a click, or by a touch
     * through onTouchCallback.
     */
    private View focusedView;
    /**
     * Counter added to the time-based id of each new GL view, so two views created in the same
     * millisecond still get different ids.
     */
    int extraCount = 1;
    /**
     * Touch point recorded at ACTION_DOWN, in the dragged divider's own coordinates; each
     * ACTION_MOVE measures its shift from here.
     */
    private float tX = 0, tY = 0;
    private PopupWindow mPopupWindow;
    private View view;
    /**
     * Holds the default padding from resources until setGridPadding runs; after that it holds a
     * pixel count, the divider thickness.
     */
    private int curPadding = 0;
    private int curRadius = 0;
    /**
     * True when the fragment is only a preview: no touch or click listeners, no GL views, and
     * images use CENTER_CROP.
     */
    private boolean forShowOffOnly;

    /**
     * Puts the flag in the arguments Bundle so it is read back in onViewCreated, and stays
     * available if the system recreates the fragment.
     */
    public static CollageTwentyEight newInstance(boolean forShowOffOnly) {
        CollageTwentyEight mainFragment = new CollageTwentyEight();
        Bundle args = new Bundle();
        args.putBoolean("forShowOffOnly", forShowOffOnly);
        mainFragment.setArguments(args);
        return mainFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_28, container, false);
    }

    /**
     * The order matters here: initGd must run before setImageBitmap, because setImageBitmap hands
     * gdetector to each cell's MultiTouchListener.
     */
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        // Kept for the GL view setup, the popup anchor and the gallery results, which all look
        // views up after this method returns.
        this.view = view;
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);
        forShowOffOnly = getArguments().getBoolean("forShowOffOnly");

        rl1 = view.findViewById(R.id.rl1);
        rl2 = view.findViewById(R.id.rl2);
        rl3 = view.findViewById(R.id.rl3);
        rl4 = view.findViewById(R.id.rl4);
        rl5 = view.findViewById(R.id.rl5);
        rl6 = view.findViewById(R.id.rl6);

        fl1 = view.findViewById(R.id.fl1);
        fl2 = view.findViewById(R.id.fl2);
        fl3 = view.findViewById(R.id.fl3);
        fl4 = view.findViewById(R.id.fl4);
        fl5 = view.findViewById(R.id.fl5);

        img1 = view.findViewById(R.id.img1);
        img2 = view.findViewById(R.id.img2);
        img3 = view.findViewById(R.id.img3);
        img4 = view.findViewById(R.id.img4);
        img5 = view.findViewById(R.id.img5);

        div1 = view.findViewById(R.id.div1);
        div2 = view.findViewById(R.id.div2);
        div3 = view.findViewById(R.id.div3);
        div4 = view.findViewById(R.id.div4);

        // Only the interactive mode gets drag and tap handling.
        if (!forShowOffOnly) {
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);
            div3.setOnTouchListener(this);
            div4.setOnTouchListener(this);

            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);
            img4.setOnClickListener(this);
            img5.setOnClickListener(this);

            // Only div1 gets the blink.
            ImageUtils.blinkMe(getActivity(), div1);
        }

        super.onViewCreated(view, savedInstanceState);

        // Posted so that optimizeLayout runs after the first layout pass, when widths and
        // positions have been measured.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        initGd();

        // Each cell is filled only if the shared list reaches its index, so fewer than five
        // selected photos leave the later cells empty.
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

        if (ImageGalleryActivity.selectedBitmaps.size() > 4) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(4), img5);
            createGLViewForImage(view, img5, ImageGalleryActivity.selectedBitmaps.get(4));
        }

        initPopupWindow();
    }

    /**
     * Creates one GL surface per photo and binds it to the cell only once the surface exists, so
     * it does nothing for a null bitmap or in show-off mode.
     */
    private void createGLViewForImage(final View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            // Casting the millisecond clock to int truncates it, and adding extraCount keeps ids
            // distinct for views created back to back.
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount++;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // The bitmap is captured by the closure, and this check only confirms the
                    // shared list is not empty before posting the setup.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        // runOnUiThread makes the view changes below run on the UI thread,
                        // whichever thread delivers the surface callback.
                        getActivity().runOnUiThread(new SurfaceImageSetupRunnable());
                    }
                }

                class SurfaceImageSetupRunnable implements Runnable {
                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Every cell takes img1's current filter config, so a new or replaced
                        // photo picks up the filter already showing on the collage.
                        img.setFilterConfig(img1.getmCurConfig());
                        // Needs the cell to be a direct child of a FrameLayout, and reads its size
                        // at callback time, after layout has given it real dimensions.
                        FrameLayout fl = (FrameLayout) img.getParent();
                        int parentWidth = fl.getWidth();
                        int parentHeight = fl.getHeight();
                        int[] sizeDim = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), parentWidth, parentHeight);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = sizeDim[0];
                        img.getLayoutParams().height = sizeDim[1];

                        // The larger of the two ratios is used so the scaled image covers the cell
                        // on both axes. For example, a 400x300 cell with sizeDim 400x200 gives
                        // ratios 1.0 and 1.5, so the scale is 1.5 and the height fills the cell
                        // while the width overflows.
                        float scale = ((parentWidth / (float) sizeDim[0]) > (parentHeight / (float) sizeDim[1])) ? (parentWidth / (float) sizeDim[0]) : parentHeight / (float) sizeDim[1];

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
     * Forces the board into a square of screen width, then places the containers: rl1 and rl2 sit
     * side by side, and rl3 to rl6 sit at y offsets 0, 1, 2 and 3 times S_4P.
     */
    private void optimizeLayout(View view) {
        RelativeLayout rl = view.findViewById(R.id.main_rel);
        rl.getLayoutParams().width = MainActivity.screenWidth;
        rl.getLayoutParams().height = MainActivity.screenWidth;
        rl.invalidate();
        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_4P);
        ImageUtils.optimizeView(rl4, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT, Dimensions.S_4P);
        ImageUtils.optimizeView(rl5, 0, Dimensions.S_4P * 2, Dimensions.MATCH_PARENT, Dimensions.S_4P);
        ImageUtils.optimizeView(rl6, 0, Dimensions.S_4P * 3, Dimensions.MATCH_PARENT, Dimensions.S_4P);

        // Posted again so the padding and divider positions are computed from the sizes set just
        // above, after they are laid out.
        view.post(new GridPaddingRunnable());
    }

    /**
     * The radius goes to all five frame layouts, and is also kept in curRadius.
     */
    @Override
    public void setCornerRadius(int cornerRadius) {
        curRadius = cornerRadius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(cornerRadius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(cornerRadius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(cornerRadius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(cornerRadius);
        ((RoundCornerFrameLayout) fl5).setCornerRadius(cornerRadius);
    }

    @Override
    public int setEffectConfigIndex(int index) {
        // Passes the index straight back without changing it.
        return index;
    }

    @Override
    public void setEffectProgress(int configIdx, int progress) {

    }

    class GridPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    /**
     * The padding comes in as dp. Outer edges get the full amount and inner edges get half, so two
     * neighbouring cells add up to one full gap. For example, 10dp on a density-2 screen gives
     * 20px: fl1 gets 20 on its left, top and bottom and 10 on its right, and fl2 gets 10 on its
     * left.
     */
    @Override
    public void setGridPadding(int padding) {
        curPadding = ImageUtils.dpToPx(getActivity(), padding);
        LayoutParams params = (LayoutParams) fl1.getLayoutParams();
        params.setMargins(curPadding, curPadding, curPadding / 2, curPadding);
        LayoutParams params2 = (LayoutParams) fl2.getLayoutParams();
        params2.setMargins(curPadding / 2, curPadding, curPadding, curPadding / 2);
        LayoutParams params3 = (LayoutParams) fl3.getLayoutParams();
        params3.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding / 2);
        LayoutParams params4 = (LayoutParams) fl4.getLayoutParams();
        params4.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding / 2);
        LayoutParams params5 = (LayoutParams) fl5.getLayoutParams();
        params5.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding);
        fl1.setLayoutParams(params);
        fl2.setLayoutParams(params2);
        fl3.setLayoutParams(params3);
        fl4.setLayoutParams(params4);
        fl5.setLayoutParams(params5);

        // The divider thickness never drops below 20dp converted to pixels, even when the padding
        // is smaller, so a tight grid still leaves a handle to drag.
        if (padding < 20)
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        div1.getLayoutParams().width = curPadding;
        div2.getLayoutParams().height = curPadding;
        div3.getLayoutParams().height = curPadding;
        div4.getLayoutParams().height = curPadding;

        // Each divider is centred on its seam by moving it back half its thickness. For example,
        // with rl1 500px wide and a 40px divider, div1 sits at x 480.
        div1.setX(rl1.getWidth() - curPadding / 2);
        div2.setY((rl3.getY() + rl3.getHeight()) - curPadding / 2);
        div3.setY((rl4.getY() + rl4.getHeight()) - curPadding / 2);
        div4.setY((rl5.getY() + rl5.getHeight()) - curPadding / 2);
    }

    @Override
    public void setFilterConfig(String config) {
        img1.setFilterConfig(config);
        img2.setFilterConfig(config);
        img3.setFilterConfig(config);
        img4.setFilterConfig(config);
        img5.setFilterConfig(config);
    }

    @Override
    public void setFilterProgress(float progress) {
        img1.setFilterProgress(progress);
        img2.setFilterProgress(progress);
        img3.setFilterProgress(progress);
        img4.setFilterProgress(progress);
        img5.setFilterProgress(progress);
    }

    /**
     * Used only by div1 to div4. It always returns true, so the divider keeps getting the MOVE and
     * UP events of its gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // bringToFront keeps the divider drawn above the cells while it is dragged, and it
                // is highlighted until ACTION_UP clears it.
                view.bringToFront();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = event.getX();
                tY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:

                float x = event.getX();
                float y = event.getY();
                // The deltas are the start point minus the current point, so a drag right or down
                // gives negative values. For example, down at x 10 and move to x 16 gives ddx -6:
                // rl1 grows by 6, rl2 shrinks by 6, and rl2 and div1 shift right by 6.
                int ddy = (int) (tY - y);
                int ddx = (int) (tX - x);
                Log.i("movetest", "tX : " + tX + "  x : " + x + "  dx : " + ddx);
                view.bringToFront();

                if (view.getId() == R.id.div1) {

                    // A move is dropped when it would push div1's right edge past rl2's right
                    // edge, or its left edge below 0.
                    if ((view.getX() - ddx + view.getWidth()) > (rl2.getX() + rl2.getWidth()) || (view.getX() - ddx < 0))
                        break;

                    // What one side gains the other loses, so the two widths keep the same total.
                    // A side whose width goes negative is hidden with GONE.
                    rl1.getLayoutParams().width = rl1.getLayoutParams().width - ddx;

                    if (rl1.getLayoutParams().width >= 0)
                        rl1.setVisibility(View.VISIBLE);
                    else
                        rl1.setVisibility(View.GONE);

                    rl2.getLayoutParams().width = rl2.getLayoutParams().width + ddx;

                    if (rl2.getLayoutParams().width >= 0)
                        rl2.setVisibility(View.VISIBLE);
                    else
                        rl2.setVisibility(View.GONE);

                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);

                    // rl2 must also move by the same amount so its left edge stays on the divider
                    // while its width changes.
                    rl2.setX(rl2.getX() - ddx);
                    rl2.requestLayout();
                    rl2.postInvalidate();
                    view.setX(view.getX() - ddx);
                    view.requestLayout();
                    view.postInvalidate();

                } else if (view.getId() == R.id.div2) {

                    // div2 stays between the board top and div3's bottom edge.
                    if ((view.getY() - ddy + view.getHeight()) > (div3.getY() + div3.getHeight()) || (view.getY() - ddy < 0))
                        break;

                    rl3.getLayoutParams().height = rl3.getLayoutParams().height - ddy;

                    if (rl3.getLayoutParams().height >= 0)
                        rl3.setVisibility(View.VISIBLE);
                    else
                        rl3.setVisibility(View.GONE);

                    rl4.getLayoutParams().height = rl4.getLayoutParams().height + ddy;

                    if (rl4.getLayoutParams().height >= 0)
                        rl4.setVisibility(View.VISIBLE);
                    else
                        rl4.setVisibility(View.GONE);

                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                    // Only the lower row moves; rl3 changes just its height, since its top is
                    // fixed.
                    rl4.setY(rl4.getY() - ddy);
                    view.setY(view.getY() - ddy);
                    view.requestLayout();
                    view.postInvalidate();

                } else if ((view.getId() == R.id.div3 && (view.getY() - ddy + view.getHeight()) > (div4.getY() + div4.getHeight())) || (view.getId() == R.id.div3 && (view.getY() - ddy < div2.getY())) || (view.getId() == R.id.div4 && (view.getY() - ddy + view.getHeight()) > (rl6.getY() + rl6.getHeight())) || (view.getId() == R.id.div4 && (view.getY() - ddy < div3.getY()))) {
                    break;
                } else if (view.getId() == R.id.div4) {

                    // div4 trades height between rl5 and rl6 and shifts rl6, in the same way div2
                    // does for rl3 and rl4.
                    rl5.getLayoutParams().height = rl5.getLayoutParams().height - ddy;

                    if (rl5.getLayoutParams().height >= 0)
                        rl5.setVisibility(View.VISIBLE);
                    else
                        rl5.setVisibility(View.GONE);

                    rl6.getLayoutParams().height = rl6.getLayoutParams().height + ddy;

                    if (rl6.getLayoutParams().height >= 0)
                        rl6.setVisibility(View.VISIBLE);
                    else
                        rl6.setVisibility(View.GONE);

                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                    rl6.setY(rl6.getY() - ddy);
                    view.setY(view.getY() - ddy);
                    view.requestLayout();
                    view.postInvalidate();

                } else {
                    // Of the dividers given this listener, only div3 reaches this branch; it
                    // trades height between rl4 and rl5 and shifts rl5.
                    rl4.getLayoutParams().height = rl4.getLayoutParams().height - ddy;

                    if (rl4.getLayoutParams().height >= 0)
                        rl4.setVisibility(View.VISIBLE);
                    else
                        rl4.setVisibility(View.GONE);

                    rl5.getLayoutParams().height = rl5.getLayoutParams().height + ddy;

                    if (rl5.getLayoutParams().height >= 0)
                        rl5.setVisibility(View.VISIBLE);
                    else
                        rl5.setVisibility(View.GONE);

                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                    rl5.setY(rl5.getY() - ddy);
                    view.setY(view.getY() - ddy);
                    view.requestLayout();
                    view.postInvalidate();
                }

                break;

            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        return true;
    }

    /**
     * Each cell click remembers its cell and opens the picker with code 533, the request code for
     * filling a cell.
     */
    @Override
    public void onClick(View v) {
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

            case R.id.img5:
                focusedView = img5;
                onGalleryButtonClick(533);
                break;
        }
    }

    private void onGalleryButtonClick(int requestCode) {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_PICK);
        // The chooser lets the user choose which app picks the photo, and the request code tells
        // onActivityResult which flow started it.
        startActivityForResult(Intent.createChooser(photoPickerIntent, getResources().getString(R.string.select_picture)), requestCode);
    }

    /**
     * Cancelled or failed results are ignored. Code 533 fills a cell from the gallery, 633
     * replaces a photo from the popup, and 733 brings back the PhotoEditor result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 533) {
                try {
                    // The photo is resampled against the screen width, and an IOException from
                    // reading it is only printed, leaving the cell unchanged.
                    Bitmap photo = ImageUtils.getResampleImageBitmap(imageReturnedIntent.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 5) {
                        // storeBitmap uses set, which needs the index to exist already. Padding up
                        // to five entries lets a pick into, say, cell 4 succeed when only two
                        // photos were selected.
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, photo);
                    setImageBitmap(photo, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, photo);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The popup path adds no padding and does not call setImageBitmap, because it is
            // reached only by double-tapping a cell that setImageBitmap has already set up.
            if (requestCode == 633) {
                try {
                    Bitmap photo = ImageUtils.getResampleImageBitmap(imageReturnedIntent.getData(), getActivity(), MainActivity.screenWidth);
                    storeBitmap(focusedView, photo);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, photo);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (requestCode == 733) {
                // Copied as a mutable bitmap so the stored cell photo is separate from the
                // editor's static result.
                Bitmap photo = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, photo);
                createGLViewForImage(view, (GLFilterImageView) focusedView, photo);
            }
        }
    }

    /**
     * Shows the photo and, in interactive mode, makes the cell movable and rotatable. Its gestures
     * feed onTouchCallback and gdetector, which is why gdetector must exist before the first call.
     */
    private void setImageBitmap(Bitmap bitmap, ImageView iv) {
        if (bitmap == null) return; // an empty cell's place
        iv.setImageBitmap(bitmap);
        iv.getLayoutParams().width = Dimensions.MATCH_PARENT;
        iv.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if (forShowOffOnly) {
            // A preview fills each cell by cropping; the interactive mode shows the whole photo
            // and leaves placement to the touch listener.
            iv.setScaleType(ScaleType.CENTER_CROP);
        } else {
            iv.setScaleType(ScaleType.FIT_CENTER);
            iv.setOnTouchListener(new MultiTouchListener()
                .enableRotation(true)
                .setOnTouchCallbackListener(this)
                .setGestureListener(gdetector)
            );
        }
    }

    /**
     * Shared by every cell's MultiTouchListener; created in initGd and used to detect the double
     * tap that opens the popup.
     */
    private GestureDetector gdetector;

    /**
     * Any touch on a cell makes it the target for the popup actions that follow.
     */
    @Override
    public void onTouchCallback(View v) {
        focusedView = v;
    }

    @Override
    public void onTouchUpCallback(View v) {

    }

    private void initGd() {
        gdetector = new GestureDetector(getActivity(), (new DoubleTapGestureListener()));
    }

    /**
     * The popup is built once, and each double tap only repositions and shows it.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.popup_dialog, null);
        this.mPopupWindow = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // setElevation exists only from API 21, so older devices show the popup flat.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }

        TextView edit = container.findViewById(R.id.delete);
        TextView cancel = container.findViewById(R.id.cancel);
        TextView open = container.findViewById(R.id.open);

        // The view with id delete opens the editor, open re-picks from the gallery, and cancel
        // only closes the popup.
        open.setOnClickListener(new OpenGalleryClickListener());
        edit.setOnClickListener(new EditPhotoClickListener());
        cancel.setOnClickListener(new DismissPopupClickListener());
    }

    class OpenGalleryClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            // Code 633 tells onActivityResult to replace the photo in focusedView.
            onGalleryButtonClick(633);
        }
    }

    class EditPhotoClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            // The editor gets its own mutable copy through the static PhotoEditor.bitmap, and its
            // result comes back under code 733.
            Bitmap bitmap = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = bitmap.copy(bitmap.getConfig(), true);
            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, 733);
        }
    }

    class DismissPopupClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
        }
    }

    class DoubleTapGestureListener extends SimpleOnGestureListener {
        DoubleTapGestureListener() {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A popup that is already showing is dismissed first, so it reopens at the new tap.
            // Raw coordinates are screen positions, matched with TOP|LEFT gravity against
            // main_rel.
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                int x = (int) e.getRawX();
                int y = (int) e.getRawY();

                RelativeLayout rl = view.findViewById(R.id.main_rel);

                mPopupWindow.showAtLocation(rl, Gravity.TOP | Gravity.LEFT, x, y);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }

        /**
         * Returning true reports the down event as handled, so the detector goes on to see the
         * rest of the tap sequence.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Maps a cell to its index in the shared list. A view that is none of the five leaves the list
     * unchanged.
     */
    private void storeBitmap(View v, Bitmap bitmap) {
        if (v == img1)
            ImageGalleryActivity.selectedBitmaps.set(0, bitmap);

        if (v == img2)
            ImageGalleryActivity.selectedBitmaps.set(1, bitmap);

        if (v == img3)
            ImageGalleryActivity.selectedBitmaps.set(2, bitmap);

        if (v == img4)
            ImageGalleryActivity.selectedBitmaps.set(3, bitmap);

        if (v == img5)
            ImageGalleryActivity.selectedBitmaps.set(4, bitmap);
    }

    /**
     * Looks up the cell's stored photo the same way and returns a mutable copy, so edits to the
     * copy never change the stored bitmap.
     */
    private Bitmap getStoredBitmap(View v) {
        Bitmap photo = null;
        if (v == img1)
            photo = ImageGalleryActivity.selectedBitmaps.get(0);

        if (v == img2)
            photo = ImageGalleryActivity.selectedBitmaps.get(1);

        if (v == img3)
            photo = ImageGalleryActivity.selectedBitmaps.get(2);

        if (v == img4)
            photo = ImageGalleryActivity.selectedBitmaps.get(3);

        if (v == img5)
            photo = ImageGalleryActivity.selectedBitmaps.get(4);

        return photo.copy(photo.getConfig(), true);
    }
}
