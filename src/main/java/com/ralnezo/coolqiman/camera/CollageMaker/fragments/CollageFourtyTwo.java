/*
 * Shows a square collage of eight photo cells and lets the user resize them by dragging seven
 * dividers: three move sideways between the columns rl1 to rl4, and four move up and down within
 * the stacked pairs rl5/rl6 to rl11/rl12. On view creation it lays out the grid and fills cells
 * from the shared ImageGalleryActivity.selectedBitmaps list by index. For each photo it also
 * creates an ImageGLSurfaceView, whose creation callback hands the bitmap to the cell's
 * GLFilterImageView. Tapping a cell opens an image picker, and double-tapping opens a popup to
 * replace or edit its photo; each result is written back into the shared list at that cell's index
 * before a new GL surface is built for it. Filter, padding and corner-radius calls from
 * CollageInterface are applied to all eight cells. When created with forShowOffOnly set, no
 * divider or tap handling is wired, no GL surfaces are made and photos are center-cropped.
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
import android.widget.LinearLayout;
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

public class CollageFourtyTwo extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {
    // Request codes: pick a new image, replace an image, edit an image
    private static final int REQ_SELECT_IMAGE = 533;
    private static final int REQ_OPEN = 633;
    private static final int REQ_EDIT = 733;

    /**
     * The cell that picker, popup and editor results apply to; set by a tap in onClick or by
     * onTouchCallback, and read by storeBitmap and getStoredBitmap to find the list index.
     */
    private View focusedView;
    private PopupWindow mPopupWindow;
    private GestureDetector gdetector;
    private View div1, div2, div3, div4, div5, div6, div7;
    private RelativeLayout rl1, rl2, rl3, rl4, rl5, rl6, rl7, rl8, rl9, rl10, rl11, rl12;
    private FrameLayout fl1, fl2, fl3, fl4, fl5, fl6, fl7, fl8;
    private GLFilterImageView img1, img2, img3, img4, img5, img6, img7, img8;
    /**
     * Starts as the default_padding resource and is passed through setGridPadding, which treats
     * its argument as dp; after that call it holds a pixel value, raised to at least 20 dp worth
     * when the requested gap is smaller.
     */
    private int curPadding = 0;
    private int curRadius = 0;
    /**
     * Read from the fragment arguments in onViewCreated; when true the collage is display only.
     */
    private boolean forShowOffOnly;
    /**
     * Added to the millisecond clock when a GL surface gets its view id, and bumped after each
     * use, so two surfaces created in the same millisecond still get different ids.
     */
    int extraCount = 1;
    /**
     * Touch point recorded on ACTION_DOWN in the divider's own coordinates; each move is measured
     * against it.
     */
    private float tY = 0, tX = 0;
    private View view;

    /**
     * Passes the display-only flag through the argument Bundle, so it is read back in
     * onViewCreated rather than set as a field by the caller.
     */
    public static CollageFourtyTwo newInstance(boolean forShowOffOnly) {
        CollageFourtyTwo fragment = new CollageFourtyTwo();
        Bundle args = new Bundle();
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
        // The inflated layout must contain every id looked up in onViewCreated, including main_rel
        // and glview_container.
        return inflater.inflate(R.layout.fragment_collage_42, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        // The padding resource is read before any layout happens; the posted GridPaddingRunnable
        // applies it later, once the cells have sizes.
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);
        forShowOffOnly = getArguments().getBoolean("forShowOffOnly");
        rl1 = view.findViewById(R.id.rl1);
        rl2 = view.findViewById(R.id.rl2);
        rl3 = view.findViewById(R.id.rl3);
        rl4 = view.findViewById(R.id.rl4);
        rl5 = view.findViewById(R.id.rl5);
        rl6 = view.findViewById(R.id.rl6);
        rl7 = view.findViewById(R.id.rl7);
        rl8 = view.findViewById(R.id.rl8);
        rl9 = view.findViewById(R.id.rl9);
        rl10 = view.findViewById(R.id.rl10);
        rl11 = view.findViewById(R.id.rl11);
        rl12 = view.findViewById(R.id.rl12);
        fl1 = view.findViewById(R.id.fl1);
        fl2 = view.findViewById(R.id.fl2);
        fl3 = view.findViewById(R.id.fl3);
        fl4 = view.findViewById(R.id.fl4);
        fl5 = view.findViewById(R.id.fl5);
        fl6 = view.findViewById(R.id.fl6);
        fl7 = view.findViewById(R.id.fl7);
        fl8 = view.findViewById(R.id.fl8);
        img1 = view.findViewById(R.id.img1);
        img2 = view.findViewById(R.id.img2);
        img3 = view.findViewById(R.id.img3);
        img4 = view.findViewById(R.id.img4);
        img5 = view.findViewById(R.id.img5);
        img6 = view.findViewById(R.id.img6);
        img7 = view.findViewById(R.id.img7);
        img8 = view.findViewById(R.id.img8);
        div1 = view.findViewById(R.id.div1);
        div2 = view.findViewById(R.id.div2);
        div3 = view.findViewById(R.id.div3);
        div4 = view.findViewById(R.id.div4);
        div5 = view.findViewById(R.id.div5);
        div6 = view.findViewById(R.id.div6);
        div7 = view.findViewById(R.id.div7);
        // Divider drags and cell taps are wired only for the editable collage; in display-only
        // mode the views stay inert.
        if (!forShowOffOnly) {
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);
            div3.setOnTouchListener(this);
            div4.setOnTouchListener(this);
            div5.setOnTouchListener(this);
            div6.setOnTouchListener(this);
            div7.setOnTouchListener(this);
            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);
            img4.setOnClickListener(this);
            img5.setOnClickListener(this);
            img6.setOnClickListener(this);
            img7.setOnClickListener(this);
            img8.setOnClickListener(this);
            ImageUtils.blinkMe(getActivity(), div1);
        }
        super.onViewCreated(view, savedInstanceState);
        // Posted so optimizeLayout runs after the first layout pass, when the fragment's views are
        // attached and sized.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });
        // Must run before the cells are filled below, because setImageBitmap hands gdetector to
        // each cell's MultiTouchListener; swapping the order would pass a null detector.
        initGd();
        // Cell N takes list index N-1, and only as many cells are filled as the list has entries;
        // for example, three selected photos fill img1 to img3 and leave img4 to img8 empty.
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
        if (ImageGalleryActivity.selectedBitmaps.size() > 5) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(5), img6);
            createGLViewForImage(view, img6, ImageGalleryActivity.selectedBitmaps.get(5));
        }
        if (ImageGalleryActivity.selectedBitmaps.size() > 6) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(6), img7);
            createGLViewForImage(view, img7, ImageGalleryActivity.selectedBitmaps.get(6));
        }
        if (ImageGalleryActivity.selectedBitmaps.size() > 7) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(7), img8);
            createGLViewForImage(view, img8, ImageGalleryActivity.selectedBitmaps.get(7));
        }
        initPopupWindow();
    }

    /**
     * Builds an off-screen ImageGLSurfaceView for one cell and, once its surface exists, links it
     * to the cell and sizes the cell image to cover its frame. Each call adds one more surface to
     * glview_container.
     */
    private void createGLViewForImage(View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            // The clock is cast to int before extraCount is added, so the id is the low 32 bits of
            // the time plus the counter.
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount++;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // The callback is only acted on while the shared list has entries; the setup
                    // itself is posted to the UI thread with runOnUiThread, since it changes views
                    // and layout params.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        getActivity().runOnUiThread(new SetupImageRunnable());
                    }
                }

                class SetupImageRunnable implements Runnable {

                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // New cells copy img1's current filter, so a photo added after a filter
                        // was chosen matches the rest of the collage.
                        img.setFilterConfig(img1.getmCurConfig());
                        FrameLayout parentView = (FrameLayout) img.getParent();
                        int optimizedW = parentView.getWidth();
                        int optimizedH = parentView.getHeight();
                        int bitW = bitmap.getWidth();
                        int bitH = bitmap.getHeight();
                        // The bitmap size and the frame size are given to ImageUtils.getResizeDim,
                        // and its width and height become the image's layout size.
                        int[] newDimensions = ImageUtils.getResizeDim(bitW, bitH, optimizedW, optimizedH);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = newDimensions[0];
                        img.getLayoutParams().height = newDimensions[1];
                        float scaleFactorW = (float) optimizedW / (float) newDimensions[0];
                        float scaleFactorH = (float) optimizedH / (float) newDimensions[1];
                        // Both ratios are computed and the larger one is taken, so the scaled
                        // image fills the frame in both directions. Example: a 300x200 frame and
                        // new dimensions of 300x150 give ratios 1.0 and 1.333, and scaling by
                        // 1.333 yields 400x200, which covers the frame.
                        float scaleFactor = scaleFactorW > scaleFactorH ? (float) optimizedW / (float) newDimensions[0] : (float) optimizedH / (float) newDimensions[1];
                        img.setScaleX(scaleFactor);
                        img.setScaleY(scaleFactor);
                    }
                }
            });
            ((RelativeLayout) view.findViewById(R.id.glview_container)).addView(mainImageView);
        }
    }

    /**
     * Makes the collage a square the width of the screen and sets the starting cell sizes;
     * positions and sizes come from Dimensions.S_4P and S_2P as they stand.
     */
    private void optimizeLayout(View view) {
        RelativeLayout main = view.findViewById(R.id.main_rel);
        main.getLayoutParams().width = MainActivity.screenWidth;
        main.getLayoutParams().height = MainActivity.screenWidth;
        main.invalidate();
        // The four columns sit side by side at offsets 0, S_4P, 2*S_4P and 3*S_4P, each S_4P wide
        // and full height.
        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2, Dimensions.S_4P, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3, Dimensions.S_4P * 2, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl4, Dimensions.S_4P * 3, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        // Each pair of stacked cells puts its first cell at the top and its second at offset S_2P,
        // each S_2P high and full width.
        ImageUtils.optimizeView(rl5, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl6, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl7, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl8, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl9, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl10, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl11, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl12, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        // Posted again so setGridPadding runs after these new sizes are laid out; it reads rl
        // widths and heights to place the dividers.
        view.post(new GridPaddingRunnable());
    }

    /**
     * The radius is stored in curRadius and pushed to all eight cell frames; each frame must be a
     * RoundCornerFrameLayout or the cast fails.
     */
    @Override
    public void setCornerRadius(int radius) {
        curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl5).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl6).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl7).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl8).setCornerRadius(radius);
    }

    /**
     * Sets the gap between cells and then sizes and re-centres the dividers. Cells on an outer
     * edge get the full padding on that side and half on inner sides, so two neighbours together
     * form one full gap.
     */
    @Override
    public void setGridPadding(int value) {
        // The argument is in dp and is turned into pixels here.
        curPadding = ImageUtils.dpToPx(getActivity(), value);
        // Example with curPadding 20 px: fl1, the top-left cell, gets 20 on the left and top and
        // 10 on the right and bottom, and its right neighbour's 10 makes a 20 px gap. With an odd
        // value such as 15 the integer halves give 7+7, one pixel short.
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        params1.setMargins(curPadding, curPadding, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        params2.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        params3.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        params4.setMargins(curPadding / 2, curPadding / 2, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        params5.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams params6 = (RelativeLayout.LayoutParams) fl6.getLayoutParams();
        params6.setMargins(curPadding / 2, curPadding / 2, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams params7 = (RelativeLayout.LayoutParams) fl7.getLayoutParams();
        params7.setMargins(curPadding / 2, curPadding, curPadding, curPadding / 2);

        RelativeLayout.LayoutParams params8 = (RelativeLayout.LayoutParams) fl8.getLayoutParams();
        params8.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding);

        fl1.setLayoutParams(params1);
        fl2.setLayoutParams(params2);
        fl3.setLayoutParams(params3);
        fl4.setLayoutParams(params4);
        fl5.setLayoutParams(params5);
        fl6.setLayoutParams(params6);
        fl7.setLayoutParams(params7);
        fl8.setLayoutParams(params8);
        // The margins are already set, so this only widens the dividers: a request under 20 dp
        // still gives 20 dp thick dividers, and curPadding keeps that larger value.
        if (value < 20) {
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }
        // div1 to div3 are vertical bars whose width is the thickness; div4 to div7 are horizontal
        // bars whose height is the thickness.
        div1.getLayoutParams().width = curPadding;
        div2.getLayoutParams().width = curPadding;
        div3.getLayoutParams().width = curPadding;

        div4.getLayoutParams().height = curPadding;
        div5.getLayoutParams().height = curPadding;
        div6.getLayoutParams().height = curPadding;
        div7.getLayoutParams().height = curPadding;

        // Each divider is centred on the edge between two cells by moving it back half its
        // thickness. Example: rl1 is 270 wide and curPadding is 40, so div1 starts at x 250 and
        // spans 250 to 290, centred on 270.
        div1.setX(rl1.getWidth() - curPadding / 2);
        div2.setX(rl2.getX() + rl2.getWidth() - curPadding / 2);
        div3.setX(rl3.getX() + rl3.getWidth() - curPadding / 2);

        // Each horizontal divider is centred on the lower edge of the first cell of its stacked
        // pair.
        div4.setY(rl5.getHeight() - curPadding / 2);
        div5.setY(rl7.getHeight() - curPadding / 2);
        div6.setY(rl9.getHeight() - curPadding / 2);
        div7.setY(rl11.getHeight() - curPadding / 2);
    }

    /**
     * The same filter is applied to all eight cells, including ones with no photo.
     */
    @Override
    public void setFilterConfig(String config) {
        img1.setFilterConfig(config);
        img2.setFilterConfig(config);
        img3.setFilterConfig(config);
        img4.setFilterConfig(config);
        img5.setFilterConfig(config);
        img6.setFilterConfig(config);
        img7.setFilterConfig(config);
        img8.setFilterConfig(config);
    }

    @Override
    public void setFilterProgress(float progress) {
        img1.setFilterProgress(progress);
        img2.setFilterProgress(progress);
        img3.setFilterProgress(progress);
        img4.setFilterProgress(progress);
        img5.setFilterProgress(progress);
        img6.setFilterProgress(progress);
        img7.setFilterProgress(progress);
        img8.setFilterProgress(progress);
    }

    /**
     * No effect index is stored; the argument is returned unchanged.
     */
    @Override
    public int setEffectConfigIndex(int index) {
        return index;
    }

    /**
     * Effects are not supported by this collage, so progress updates are ignored.
     */
    @Override
    public void setEffectProgress(int index, int progress) {
    }

    /**
     * Drags one divider and resizes the two cells on its sides by equal and opposite amounts, so
     * their combined size stays constant. Always returns true so the divider keeps receiving the
     * rest of the gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raising the divider keeps it drawn above the cells, and the highlight colour
                // shows which divider is held until ACTION_UP clears it.
                view.bringToFront();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                // MotionEvent coordinates are relative to the divider, which moves with the
                // finger, so tX and tY stay the grip point and each move is measured from it
                // rather than from the last event.
                tY = motionEvent.getY();
                tX = motionEvent.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = motionEvent.getX();
                // dx and dy are positive when the finger moves left or up. Example: the finger at
                // 10 px right of the grip point gives dx = -10, so rl1 grows by 10, rl2 shrinks by
                // 10, and rl2 and div1 move 10 px right.
                int dy = (int) (tY - motionEvent.getY());
                int dx = (int) (tX - x);
                view.bringToFront();
                if (view.getId() == R.id.div1) {
                    // div1 may not pass the left edge or beyond div2's right edge; a move outside
                    // that range is dropped.
                    if (view.getX() - dx + view.getWidth() > div2.getX() + div2.getWidth() || view.getX() - dx < 0) {

                    } else {
                        // A size below zero hides that cell with GONE; it reappears once the size
                        // is zero or more.
                        rl1.getLayoutParams().width -= dx;
                        if (rl1.getLayoutParams().width >= 0) {
                            rl1.setVisibility(View.VISIBLE);
                        } else {
                            rl1.setVisibility(View.GONE);
                        }
                        rl2.getLayoutParams().width += dx;
                        if (rl2.getLayoutParams().width >= 0) {
                            rl2.setVisibility(View.VISIBLE);
                        } else {
                            rl2.setVisibility(View.GONE);
                        }
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);

                        // The second cell is shifted by the same amount so its right edge stays in
                        // place while its width changes.
                        rl2.setX(rl2.getX() - dx);
                        view.setX(view.getX() - dx);
                        return true;
                    }
                }
                if (view.getId() == R.id.div2) {
                    // div2 is held between div1's position and div3's right edge.
                    if (view.getX() - dx + view.getWidth() > div3.getX() + div3.getWidth() || view.getX() - dx < div1.getX()) {

                    } else {
                        rl2.getLayoutParams().width -= dx;
                        if (rl2.getLayoutParams().width >= 0) {
                            rl2.setVisibility(View.VISIBLE);
                        } else {
                            rl2.setVisibility(View.GONE);
                        }
                        rl3.getLayoutParams().width += dx;
                        if (rl3.getLayoutParams().width >= 0) {
                            rl3.setVisibility(View.VISIBLE);
                        } else {
                            rl3.setVisibility(View.GONE);
                        }
                        rl3.setX(rl3.getX() - dx);
                        view.setX(view.getX() - dx);
                        view.requestLayout();
                        view.postInvalidate();
                        return true;
                    }
                }
                if (view.getId() == R.id.div3) {
                    // div3 is held between div2's position and the right edge of rl4.
                    if (view.getX() - dx + view.getWidth() > rl4.getX() + rl4.getWidth() || view.getX() - dx < div2.getX()) {
                    } else {
                        rl3.getLayoutParams().width -= dx;
                        if (rl3.getLayoutParams().width >= 0) {
                            rl3.setVisibility(View.VISIBLE);
                        } else {
                            rl3.setVisibility(View.GONE);
                        }
                        rl4.getLayoutParams().width += dx;
                        if (rl4.getLayoutParams().width >= 0) {
                            rl4.setVisibility(View.VISIBLE);
                        } else {
                            rl4.setVisibility(View.GONE);
                        }
                        rl4.setX(rl4.getX() - dx);
                        view.setX(view.getX() - dx);
                        view.requestLayout();
                        view.postInvalidate();
                        return true;
                    }
                }
                if (view.getId() == R.id.div4) {
                    // Vertical dividers use the same scheme with heights and Y positions; div4
                    // stays between the top and the bottom of rl6.
                    if (view.getY() - dy + view.getHeight() > rl6.getY() + rl6.getHeight() || view.getY() - dy < 0) {

                    } else {
                        // rl5 loses dy in height and rl6 gains it, with rl6 shifted by the same
                        // amount so its bottom edge does not move.
                        rl5.getLayoutParams().height -= dy;
                        if (rl5.getLayoutParams().height >= 0) {
                            rl5.setVisibility(View.VISIBLE);
                        } else {
                            rl5.setVisibility(View.GONE);
                        }
                        rl6.getLayoutParams().height += dy;
                        if (rl6.getLayoutParams().height >= 0) {
                            rl6.setVisibility(View.VISIBLE);
                        } else {
                            rl6.setVisibility(View.GONE);
                        }
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                        rl6.setY(rl6.getY() - dy);
                        view.setY(view.getY() - dy);
                        view.requestLayout();
                        view.postInvalidate();
                        return true;
                    }
                }
                if (view.getId() == R.id.div5) {
                    // div5, div6 and div7 repeat the div4 logic for the pairs rl7/rl8, rl9/rl10
                    // and rl11/rl12, each bounded by the top and the bottom of its second cell.
                    if (view.getY() - dy + view.getHeight() > rl8.getY() + rl8.getHeight() || view.getY() - dy < 0) {

                    } else {
                        rl7.getLayoutParams().height -= dy;
                        if (rl7.getLayoutParams().height >= 0) {
                            rl7.setVisibility(View.VISIBLE);
                        } else {
                            rl7.setVisibility(View.GONE);
                        }
                        rl8.getLayoutParams().height += dy;
                        if (rl8.getLayoutParams().height >= 0) {
                            rl8.setVisibility(View.VISIBLE);
                        } else {
                            rl8.setVisibility(View.GONE);
                        }
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                        rl8.setY(rl8.getY() - dy);
                        view.setY(view.getY() - dy);
                        view.requestLayout();
                        view.postInvalidate();
                        return true;
                    }
                }
                if (view.getId() == R.id.div6) {
                    if (view.getY() - dy + view.getHeight() > rl10.getY() + rl10.getHeight() || view.getY() - dy < 0) {

                    } else {
                        rl9.getLayoutParams().height -= dy;
                        if (rl9.getLayoutParams().height >= 0) {
                            rl9.setVisibility(View.VISIBLE);
                        } else {
                            rl9.setVisibility(View.GONE);
                        }
                        rl10.getLayoutParams().height += dy;
                        if (rl10.getLayoutParams().height >= 0) {
                            rl10.setVisibility(View.VISIBLE);
                        } else {
                            rl10.setVisibility(View.GONE);
                        }
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                        rl10.setY(rl10.getY() - dy);
                        view.setY(view.getY() - dy);
                        view.requestLayout();
                        view.postInvalidate();
                        return true;
                    }
                }
                if (view.getId() == R.id.div7) {
                    if (view.getY() - dy + view.getHeight() > rl12.getY() + rl12.getHeight() || view.getY() - dy < 0) {

                    } else {
                        rl11.getLayoutParams().height -= dy;
                        if (rl11.getLayoutParams().height >= 0) {
                            rl11.setVisibility(View.VISIBLE);
                        } else {
                            rl11.setVisibility(View.GONE);
                        }
                        rl12.getLayoutParams().height += dy;
                        if (rl12.getLayoutParams().height >= 0) {
                            rl12.setVisibility(View.VISIBLE);
                        } else {
                            rl12.setVisibility(View.GONE);
                        }
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                        rl12.setY(rl12.getY() - dy);
                        view.setY(view.getY() - dy);
                        view.requestLayout();
                        view.postInvalidate();
                        return true;
                    }
                }
                // the divider would leave its bounds, so it is not moved
                break;
            // The highlight set on ACTION_DOWN is cleared when the finger lifts.
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        // Returning true even when a move was dropped keeps the gesture with this divider.
        return true;
    }

    /**
     * A tap on a cell makes it the target and opens the picker; the result lands in
     * onActivityResult under REQ_SELECT_IMAGE.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img1:
                focusedView = img1;
                onGalleryButtonClick(REQ_SELECT_IMAGE);
                break;
            case R.id.img2:
                focusedView = img2;
                onGalleryButtonClick(REQ_SELECT_IMAGE);
                break;
            case R.id.img3:
                focusedView = img3;
                onGalleryButtonClick(REQ_SELECT_IMAGE);
                break;
            case R.id.img4:
                focusedView = img4;
                onGalleryButtonClick(REQ_SELECT_IMAGE);
                break;
            case R.id.img5:
                focusedView = img5;
                onGalleryButtonClick(REQ_SELECT_IMAGE);
                break;
            case R.id.img6:
                focusedView = img6;
                onGalleryButtonClick(REQ_SELECT_IMAGE);
                break;
            case R.id.img7:
                focusedView = img7;
                onGalleryButtonClick(REQ_SELECT_IMAGE);
                break;
            case R.id.img8:
                focusedView = img8;
                onGalleryButtonClick(REQ_SELECT_IMAGE);
                break;
        }
    }

    /**
     * Sends an ACTION_PICK request for any image type through a chooser; req comes back as the
     * request code, which tells onActivityResult how to handle the picked image.
     */
    private void onGalleryButtonClick(int req) {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(photoPickerIntent, getResources()
                .getString(R.string.select_picture)), req);
    }

    /**
     * All three flows only act on RESULT_OK, and all of them write into the cell held in
     * focusedView, which must still point at the cell chosen before the picker or editor opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or editor leaves the cell and the shared list unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_SELECT_IMAGE) {
                try {
                    // The picked image is resampled with the screen width as the target before it
                    // is stored, and a failed read is only printed, leaving the cell as it was.
                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 8) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, bitmap);
                    setImageBitmap(bitmap, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Replacing an image skips setImageBitmap; the new GL surface's setup calls
            // setImageBitmap on the cell itself once the surface is created.
            if (requestCode == REQ_OPEN) {
                try {
                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    storeBitmap(focusedView, bitmap);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == REQ_EDIT) {
                // PhotoEditor.resultBitmap is copied into a mutable bitmap, so the stored image is
                // separate from the one held by PhotoEditor.
                Bitmap bitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, bitmap);
                createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
            }
        }
    }

    /**
     * Shows the bitmap in its cell, stretching the view to its frame, and in edit mode attaches a
     * MultiTouchListener with rotation, this fragment as callback and the shared double-tap
     * detector.
     */
    private void setImageBitmap(Bitmap bitmap, ImageView img) {
        if (bitmap == null) return; // an empty cell's place
        img.setImageBitmap(bitmap);
        img.getLayoutParams().width = Dimensions.MATCH_PARENT;
        img.getLayoutParams().height = Dimensions.MATCH_PARENT;
        // Edit mode fits the whole photo in the cell so it can be moved and rotated; display mode
        // crops it to fill the cell.
        if (!forShowOffOnly) {
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setOnTouchListener(new MultiTouchListener().enableRotation(true).setOnTouchCallbackListener(this).setGestureListener(gdetector));
        } else {
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Called through the MultiTouchListener attached in setImageBitmap; the touched cell becomes
     * the target for the popup's Open and Edit actions.
     */
    @Override
    public void onTouchCallback(View view) {
        focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View view) {

    }

    /**
     * One detector is shared by every cell; it feeds double taps to DoubleTapListener, which shows
     * the popup.
     */
    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new DoubleTapListener());
    }

    /**
     * Reacts only to double taps; the other overrides report events as handled or defer to the
     * default.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * A popup already showing is dismissed first, then shown again at the new tap. Raw screen
         * coordinates are used with top-left gravity so it opens where the finger is, whichever
         * cell was tapped.
         */
        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                int x = (int) ev.getRawX();
                int y = (int) ev.getRawY();
                RelativeLayout rlMain = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(rlMain, Gravity.TOP | Gravity.LEFT, x, y);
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
     * Builds the popup once per view creation; onDoubleTap only shows it when this has already
     * run. Its three text views are wired to open, edit and cancel.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setElevation exists only from API 21, so older devices show the popup without a shadow.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }
        // The view with id delete is the one wired to EditClickListener and opens the editor.
        TextView editView = popupView.findViewById(R.id.delete);
        TextView cancelView = popupView.findViewById(R.id.cancel);
        TextView openView = popupView.findViewById(R.id.open);
        openView.setOnClickListener(new OpenClickListener());
        editView.setOnClickListener(new EditClickListener());
        cancelView.setOnClickListener(new CancelClickListener());
    }

    /**
     * Dismisses the popup and opens the picker under REQ_OPEN, which replaces the focused cell's
     * photo.
     */
    class OpenClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(REQ_OPEN);
        }
    }

    /**
     * Hands a mutable copy of the focused cell's stored bitmap to PhotoEditor through its static
     * bitmap field, then opens the editor; its output comes back as PhotoEditor.resultBitmap under
     * REQ_EDIT.
     */
    class EditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            Bitmap bitmap = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = bitmap.copy(bitmap.getConfig(), true);
            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, REQ_EDIT);
        }
    }

    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Maps a cell to its list index by identity, img1 to index 0 through img8 to index 7; the list
     * must already hold at least that many entries, which the REQ_SELECT_IMAGE path ensures by
     * padding to eight.
     */
    private void storeBitmap(View focusedView, Bitmap bitmap) {
        if (focusedView == img1)
            ImageGalleryActivity.selectedBitmaps.set(0, bitmap);
        if (focusedView == img2)
            ImageGalleryActivity.selectedBitmaps.set(1, bitmap);
        if (focusedView == img3)
            ImageGalleryActivity.selectedBitmaps.set(2, bitmap);
        if (focusedView == img4)
            ImageGalleryActivity.selectedBitmaps.set(3, bitmap);
        if (focusedView == img5)
            ImageGalleryActivity.selectedBitmaps.set(4, bitmap);
        if (focusedView == img6)
            ImageGalleryActivity.selectedBitmaps.set(5, bitmap);
        if (focusedView == img7)
            ImageGalleryActivity.selectedBitmaps.set(6, bitmap);
        if (focusedView == img8)
            ImageGalleryActivity.selectedBitmaps.set(7, bitmap);
    }

    /**
     * Reads the bitmap for the given cell by the same index mapping as storeBitmap and returns a
     * mutable copy, so edits do not change the stored bitmap.
     */
    private Bitmap getStoredBitmap(View focusedView) {
        Bitmap bitmap = null;
        if (focusedView == img1)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(0);
        if (focusedView == img2)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(1);
        if (focusedView == img3)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(2);
        if (focusedView == img4)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(3);
        if (focusedView == img5)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(4);
        if (focusedView == img6)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(5);
        if (focusedView == img7)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(6);
        if (focusedView == img8)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(7);
        return bitmap.copy(bitmap.getConfig(), true);
    }

    /**
     * Runs from optimizeLayout after layout and applies the current curPadding, so the margins and
     * the divider positions match the cell sizes that were just set.
     */
    class GridPaddingRunnable implements Runnable {

        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }
}
