/*
 * Shows up to ten photos in a square collage whose sixteen RelativeLayout cells are resized by
 * dragging nine dividers, and lets each photo be replaced, edited and filtered. Photos come from
 * the shared static list ImageGalleryActivity.selectedBitmaps, where index i belongs to image view
 * img(i+1); storeBitmap and getStoredBitmap keep that mapping, and onActivityResult writes new
 * picks back into it. A cell tap starts a gallery pick with request code 533. A double tap on a
 * photo opens a popup that re-picks with 633 or edits in PhotoEditor with 733. Filters reach each
 * image through a GL surface view made per photo. When created with forShowOffOnly true, the
 * collage is display-only: no listeners, no GL views and no moving photos.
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

public class CollageFourtySeven extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * Cells that the divider drags resize; rl9 to rl16 form four side-by-side pairs whose widths
     * onTouch keeps tied to rl1's width.
     */
    private RelativeLayout rl1, rl2, rl3, rl4, rl5, rl6, rl7, rl8, rl9, rl10, rl11, rl12, rl13, rl14, rl15, rl16;
    private View div1, div2, div3, div4, div5, div6, div7, div8, div9;
    /**
     * Padding value used by setGridPadding; read from resources first, then overwritten with pixel
     * values, including the 20dp divider minimum.
     */
    private int curPadding = 0;
    private int curRadius = 0;
    /**
     * Frames holding img1 to img10; setCornerRadius casts each to RoundCornerFrameLayout, so the
     * layout must declare them with that type.
     */
    private FrameLayout fl1, fl2, fl3, fl4, fl5, fl6, fl7, fl8, fl9, fl10;
    private GLFilterImageView img1, img2, img3, img4, img5, img6, img7, img8, img9, img10;
    /**
     * Counter added to the time-based id of each new GL view; it grows on every call, so two views
     * created in the same millisecond still get different ids.
     */
    int extraCount = 1;
    /**
     * Image view that the next gallery result, popup action or editor result applies to; set by
     * onClick and by onTouchCallback.
     */
    private View focusedView;
    private boolean forShowOffOnly;
    /**
     * Touch-down position inside the dragged divider, recorded on ACTION_DOWN and left unchanged
     * during the drag.
     */
    private float tX = 0, tY = 0;
    private PopupWindow mPopupWindow;
    private GestureDetector gdetector;
    /**
     * Root view kept so later callbacks (activity results, popup placement) can look up containers
     * after onViewCreated returns.
     */
    private View view;

    /**
     * Passes the flag through the arguments Bundle rather than a field, because fragment arguments
     * survive recreation by the framework while plain fields do not.
     */
    public static CollageFourtySeven newInstance(
            boolean forShowOffOnly
    ) {
        CollageFourtySeven fragment = new CollageFourtySeven();

        Bundle bundle = new Bundle();
        bundle.putBoolean("forShowOffOnly", forShowOffOnly);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_47, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Stored before anything else, since createGLViewForImage and the popup listener read this
        // field later.
        this.view = view;
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);
        // Read before the listener block below, which is skipped entirely for a display-only
        // collage.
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
        rl13 = view.findViewById(R.id.rl13);
        rl14 = view.findViewById(R.id.rl14);
        rl15 = view.findViewById(R.id.rl15);
        rl16 = view.findViewById(R.id.rl16);
        fl1 = view.findViewById(R.id.fl1);
        fl2 = view.findViewById(R.id.fl2);
        fl3 = view.findViewById(R.id.fl3);
        fl4 = view.findViewById(R.id.fl4);
        fl5 = view.findViewById(R.id.fl5);
        fl6 = view.findViewById(R.id.fl6);
        fl7 = view.findViewById(R.id.fl7);
        fl8 = view.findViewById(R.id.fl8);
        fl9 = view.findViewById(R.id.fl9);
        fl10 = view.findViewById(R.id.fl10);
        img1 = view.findViewById(R.id.img1);
        img2 = view.findViewById(R.id.img2);
        img3 = view.findViewById(R.id.img3);
        img4 = view.findViewById(R.id.img4);
        img5 = view.findViewById(R.id.img5);
        img6 = view.findViewById(R.id.img6);
        img7 = view.findViewById(R.id.img7);
        img8 = view.findViewById(R.id.img8);
        img9 = view.findViewById(R.id.img9);
        img10 = view.findViewById(R.id.img10);
        div1 = view.findViewById(R.id.div1);
        div2 = view.findViewById(R.id.div2);
        div3 = view.findViewById(R.id.div3);
        div4 = view.findViewById(R.id.div4);
        div5 = view.findViewById(R.id.div5);
        div6 = view.findViewById(R.id.div6);
        div7 = view.findViewById(R.id.div7);
        div8 = view.findViewById(R.id.div8);
        div9 = view.findViewById(R.id.div9);

        // Only an editable collage gets drag and click handling; in display-only mode dividers and
        // images stay inert.
        if (!forShowOffOnly) {
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);
            div3.setOnTouchListener(this);
            div4.setOnTouchListener(this);
            div5.setOnTouchListener(this);
            div6.setOnTouchListener(this);
            div7.setOnTouchListener(this);
            div8.setOnTouchListener(this);
            div9.setOnTouchListener(this);
            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);
            img4.setOnClickListener(this);
            img5.setOnClickListener(this);
            img6.setOnClickListener(this);
            img7.setOnClickListener(this);
            img8.setOnClickListener(this);
            img9.setOnClickListener(this);
            img10.setOnClickListener(this);

            ImageUtils.blinkMe(getActivity(), div1);
        }

        super.onViewCreated(view, savedInstanceState);

        // Posted so optimizeLayout runs after the first layout pass, when the cells have real
        // sizes to measure.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });


        // Must run before the bitmap loading below, because setImageBitmap hands gdetector to each
        // MultiTouchListener and would otherwise pass null.
        initGd();

        // Fills cells in list order, photo i into img(i+1); with fewer than ten photos the later
        // cells stay empty, and null entries are skipped by both helpers.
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

        if (ImageGalleryActivity.selectedBitmaps.size() > 8) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(8), img9);
            createGLViewForImage(view, img9, ImageGalleryActivity.selectedBitmaps.get(8));
        }

        if (ImageGalleryActivity.selectedBitmaps.size() > 9) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(9), img10);
            createGLViewForImage(view, img10, ImageGalleryActivity.selectedBitmaps.get(9));
        }

        // Built last; the popup is only shown later, from a double tap on a photo.
        initPopupWindow();
    }

    /**
     * Adds a GL surface for filtering the photo, then finishes the image setup once that surface
     * exists; in display-only mode nothing is created.
     */
    private void createGLViewForImage(View view, GLFilterImageView img, Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            // Time-based id cast to int plus the counter, so each added surface view has an id
            // that differs from the previous one.
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount += 1;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // surfaceCreated may run off the UI thread, so the view changes are posted to
                    // the UI thread with runOnUiThread.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        getActivity().runOnUiThread(new ImageSetupRunnable());
                    }
                }

                class ImageSetupRunnable implements Runnable {
                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Copies img1's current filter config so a newly added or replaced photo
                        // matches the filter already on the collage.
                        img.setFilterConfig(CollageFourtySeven.this.img1.getmCurConfig());
                        FrameLayout parent = (FrameLayout) img.getParent();
                        int w = parent.getWidth();
                        int h = parent.getHeight();
                        // Fits the bitmap into the cell's parent frame; the frame must already be
                        // laid out, which holds once the surface exists.
                        int[] rect = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), w, h);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = rect[0];
                        img.getLayoutParams().height = rect[1];
                        // Takes the larger of the two ratios so the photo covers the whole cell;
                        // e.g. a 300x200 cell with rect 300x150 gives max(1.0, 1.333), so the
                        // image scales by 1.333 and fills the height.
                        float scale = (float) w / rect[0] > (float) h / rect[1] ? (float) w / rect[0] : (float) h / rect[1];
                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }
            });

            // Every surface view goes into one shared container, not into the photo's own cell.
            RelativeLayout r = view.findViewById(R.id.glview_container);
            r.addView(mainImageView);
        }
    }

    /**
     * Makes the collage a square as wide as the screen, then gives each cell its starting geometry
     * from the Dimensions constants.
     */
    private void optimizeLayout(View view) {
        RelativeLayout layout = view.findViewById(R.id.main_rel);
        layout.getLayoutParams().width = MainActivity.screenWidth;
        layout.getLayoutParams().height = MainActivity.screenWidth;
        layout.invalidate();

        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);

        ImageUtils.optimizeView(rl3, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl4, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);

        // rl5 to rl8 use offsets of 0, 1, 2 and 3 times Dimensions.S_4P, the stacking that
        // dividers div3 to div5 later drag apart.
        ImageUtils.optimizeView(rl5, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_4P);
        ImageUtils.optimizeView(rl6, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT, Dimensions.S_4P);
        ImageUtils.optimizeView(rl7, 0, Dimensions.S_4P * 2, Dimensions.MATCH_PARENT, Dimensions.S_4P);
        ImageUtils.optimizeView(rl8, 0, Dimensions.S_4P * 3, Dimensions.MATCH_PARENT, Dimensions.S_4P);

        ImageUtils.optimizeView(rl9, 0, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl10, Dimensions.S_4P, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl11, 0, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl12, Dimensions.S_4P, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl13, 0, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl14, Dimensions.S_4P, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl15, 0, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl16, Dimensions.S_4P, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        // Posted so padding and divider placement read cell sizes after the geometry above has
        // been laid out.
        view.post(new GridPaddingRunnable());
    }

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
        ((RoundCornerFrameLayout) fl9).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl10).setCornerRadius(radius);
    }

    /**
     * Reapplies the stored padding once layout is done; used from optimizeLayout.
     */
    class GridPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    @Override
    public void setGridPadding(int padding) {
        curPadding = ImageUtils.dpToPx(getActivity(), padding);

        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        lp1.setMargins(curPadding, curPadding, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        lp2.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        lp3.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        lp4.setMargins(curPadding / 2, curPadding / 2, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        lp5.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams lp6 = (RelativeLayout.LayoutParams) fl6.getLayoutParams();
        lp6.setMargins(curPadding / 2, curPadding / 2, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams lp7 = (RelativeLayout.LayoutParams) fl7.getLayoutParams();
        lp7.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams lp8 = (RelativeLayout.LayoutParams) fl8.getLayoutParams();
        lp8.setMargins(curPadding / 2, curPadding / 2, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams lp9 = (RelativeLayout.LayoutParams) fl9.getLayoutParams();
        lp9.setMargins(curPadding / 2, curPadding, curPadding, curPadding / 2);

        RelativeLayout.LayoutParams lp10 = (RelativeLayout.LayoutParams) fl10.getLayoutParams();
        lp10.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding);

        // Assigning the params back makes the frames lay out again with the new margins.
        fl1.setLayoutParams(lp1);
        fl2.setLayoutParams(lp2);
        fl3.setLayoutParams(lp3);
        fl4.setLayoutParams(lp4);
        fl5.setLayoutParams(lp5);
        fl6.setLayoutParams(lp6);
        fl7.setLayoutParams(lp7);
        fl8.setLayoutParams(lp8);
        fl9.setLayoutParams(lp9);
        fl10.setLayoutParams(lp10);

        // dividers stay at least 20dp thick so they can still be dragged
        if (padding < 20)
            curPadding = ImageUtils.dpToPx(getActivity(), 20);

        // div1 and div6 to div9 are vertical bars and take the value as width; div2 to div5 are
        // horizontal and take it as height.
        div1.getLayoutParams().width = curPadding;
        div2.getLayoutParams().height = curPadding;
        div3.getLayoutParams().height = curPadding;
        div4.getLayoutParams().height = curPadding;
        div5.getLayoutParams().height = curPadding;
        div6.getLayoutParams().width = curPadding;
        div7.getLayoutParams().width = curPadding;
        div8.getLayoutParams().width = curPadding;
        div9.getLayoutParams().width = curPadding;

        // Each divider is centred on the edge it controls by placing it half its thickness before
        // that cell's far edge.
        div1.setX(rl1.getWidth() - curPadding / 2);
        div2.setY(rl3.getHeight() - curPadding / 2);
        div3.setY(rl5.getHeight() - curPadding / 2);
        div4.setY(rl6.getY() + rl6.getHeight() - curPadding / 2);
        div5.setY(rl7.getY() + rl7.getHeight() - curPadding / 2);

        div6.setX(rl9.getWidth() - curPadding / 2);
        div7.setX(rl11.getWidth() - curPadding / 2);
        div8.setX(rl13.getWidth() - curPadding / 2);
        div9.setX(rl15.getWidth() - curPadding / 2);
    }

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
        img9.setFilterConfig(config);
        img10.setFilterConfig(config);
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
        img9.setFilterProgress(progress);
        img10.setFilterProgress(progress);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.bringToFront();
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                // These coordinates are relative to the divider itself, and it moves with the
                // finger, so later MOVE events measure how far the finger has got ahead of the
                // divider.
                tY = event.getY();
                tX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.TRANSPARENT);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                // Delta is down position minus current, so it is positive when the finger moves
                // left or up; e.g. a finger 10 px right of tX gives deltaX -10, the divider moves
                // 10 px right, and the next event at the same spot gives 0.
                int deltaY = (int) (tY - event.getY());
                int deltaX = (int) (tX - x);

                v.bringToFront();

                if (v.getId() == R.id.div1) {
                    // Stops the drag from moving the divider past rl2's far edge or before the
                    // left edge of the canvas.
                    if ((v.getX() - deltaX + v.getWidth() > rl2.getX() + rl2.getWidth()) || (v.getX() - deltaX < 0))
                        break;

                    // rl1 grows by what rl2 loses, so the pair keeps its total width; a cell whose
                    // width goes negative is hidden with GONE.
                    rl1.getLayoutParams().width -= deltaX;
                    if (rl1.getLayoutParams().width >= 0)
                        rl1.setVisibility(View.VISIBLE);
                    else
                        rl1.setVisibility(View.GONE);

                    rl2.getLayoutParams().width += deltaX;
                    if (rl2.getLayoutParams().width >= 0)
                        rl2.setVisibility(View.VISIBLE);
                    else
                        rl2.setVisibility(View.GONE);

                    // Keeps each inner pair summing to rl1's width by giving the right member what
                    // is left after the left one; e.g. rl1 400 and rl9 150 give rl10 250. Skipped
                    // when rl1 is not wider than the left member.
                    if (rl1.getLayoutParams().width > rl9.getLayoutParams().width)
                        rl10.getLayoutParams().width = rl1.getLayoutParams().width - rl9.getLayoutParams().width;

                    if (rl1.getLayoutParams().width > rl11.getLayoutParams().width)
                        rl12.getLayoutParams().width = rl1.getLayoutParams().width - rl11.getLayoutParams().width;

                    if (rl1.getLayoutParams().width > rl13.getLayoutParams().width)
                        rl14.getLayoutParams().width = rl1.getLayoutParams().width - rl13.getLayoutParams().width;

                    if (rl1.getLayoutParams().width > rl15.getLayoutParams().width)
                        rl16.getLayoutParams().width = rl1.getLayoutParams().width - rl15.getLayoutParams().width;

                    // rl2 is also shifted by the delta so its left edge stays against the divider.
                    rl2.setX(rl2.getX() - deltaX);
                    rl2.requestLayout();
                    rl2.postInvalidate();

                    v.setX(v.getX() - deltaX);
                    v.requestLayout();
                    v.postInvalidate();

                } else if (v.getId() == R.id.div2) {
                    // Same scheme as div1, vertical: keeps div2 between the top of the canvas and
                    // rl4's bottom edge, trading height between rl3 and rl4.
                    if ((v.getY() - deltaY + v.getHeight() > rl4.getY() + rl4.getHeight()) || (v.getY() - deltaY < 0))
                        break;

                    rl3.getLayoutParams().height -= deltaY;
                    if (rl3.getLayoutParams().height >= 0)
                        rl3.setVisibility(View.VISIBLE);
                    else
                        rl3.setVisibility(View.GONE);

                    rl4.getLayoutParams().height += deltaY;
                    if (rl4.getLayoutParams().height >= 0)
                        rl4.setVisibility(View.VISIBLE);
                    else
                        rl4.setVisibility(View.GONE);

                    rl4.setY(rl4.getY() - deltaY);
                    v.setY(v.getY() - deltaY);
                    v.requestLayout();
                    v.postInvalidate();
                } else if (v.getId() == R.id.div3) {
                    // The div3 to div5 limits chain through the neighbouring dividers, so the
                    // three horizontal dividers cannot be dragged past one another.
                    if ((v.getY() - deltaY + v.getHeight() > div4.getY() + div4.getHeight()) || (v.getY() - deltaY < 0))
                        break;

                    rl5.getLayoutParams().height -= deltaY;
                    if (rl5.getLayoutParams().height >= 0)
                        rl5.setVisibility(View.VISIBLE);
                    else
                        rl5.setVisibility(View.GONE);

                    rl6.getLayoutParams().height += deltaY;
                    if (rl6.getLayoutParams().height >= 0)
                        rl6.setVisibility(View.VISIBLE);
                    else
                        rl6.setVisibility(View.GONE);

                    rl6.setY(rl6.getY() - deltaY);
                    v.setY(v.getY() - deltaY);
                } else if (v.getId() == R.id.div4) {
                    if ((v.getY() - deltaY + v.getHeight() > div5.getY() + div5.getHeight()) || (v.getY() - deltaY < div3.getY()))
                        break;

                    rl6.getLayoutParams().height -= deltaY;
                    if (rl6.getLayoutParams().height >= 0)
                        rl6.setVisibility(View.VISIBLE);
                    else
                        rl6.setVisibility(View.GONE);

                    rl7.getLayoutParams().height += deltaY;
                    if (rl7.getLayoutParams().height >= 0)
                        rl7.setVisibility(View.VISIBLE);
                    else
                        rl7.setVisibility(View.GONE);

                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                    rl7.setY(rl7.getY() - deltaY);
                    v.setY(v.getY() - deltaY);
                } else if (v.getId() == R.id.div5) {
                    if ((v.getY() - deltaY + v.getHeight() > rl8.getY() + rl8.getHeight()) || (v.getY() - deltaY < div4.getY()))
                        break;

                    rl7.getLayoutParams().height -= deltaY;
                    if (rl7.getLayoutParams().height >= 0)
                        rl7.setVisibility(View.VISIBLE);
                    else
                        rl7.setVisibility(View.GONE);

                    rl8.getLayoutParams().height += deltaY;
                    if (rl8.getLayoutParams().height >= 0)
                        rl8.setVisibility(View.VISIBLE);
                    else
                        rl8.setVisibility(View.GONE);

                    rl8.setY(rl8.getY() - deltaY);
                    v.setY(v.getY() - deltaY);
                } else if (v.getId() == R.id.div6) {
                    // div6 to div9 each resize one inner pair only (rl9/rl10 up to rl15/rl16) and
                    // leave rl1 unchanged.
                    if ((v.getX() - deltaX + v.getWidth() > rl10.getX() + rl10.getWidth()) || (v.getX() - deltaX < 0))
                        break;

                    rl9.getLayoutParams().width -= deltaX;
                    if (rl9.getLayoutParams().width >= 0)
                        rl9.setVisibility(View.VISIBLE);
                    else
                        rl9.setVisibility(View.GONE);

                    rl10.getLayoutParams().width += deltaX;
                    if (rl10.getLayoutParams().width >= 0)
                        rl10.setVisibility(View.VISIBLE);
                    else
                        rl10.setVisibility(View.GONE);

                    rl10.setX(rl10.getX() - deltaX);
                    rl10.requestLayout();
                    rl10.postInvalidate();

                    v.setX(v.getX() - deltaX);
                    v.requestLayout();
                    v.postInvalidate();
                } else if (v.getId() == R.id.div7) {
                    if ((v.getX() - deltaX + v.getWidth() > rl12.getX() + rl12.getWidth()) || (v.getX() - deltaX < 0))
                        break;

                    rl11.getLayoutParams().width -= deltaX;
                    if (rl11.getLayoutParams().width >= 0)
                        rl11.setVisibility(View.VISIBLE);
                    else
                        rl11.setVisibility(View.GONE);

                    rl12.getLayoutParams().width += deltaX;
                    if (rl12.getLayoutParams().width >= 0)
                        rl12.setVisibility(View.VISIBLE);
                    else
                        rl12.setVisibility(View.GONE);

                    rl12.setX(rl12.getX() - deltaX);
                    rl12.requestLayout();
                    rl12.postInvalidate();

                    v.setX(v.getX() - deltaX);
                    v.requestLayout();
                    v.postInvalidate();
                } else if (v.getId() == R.id.div8) {
                    if ((v.getX() - deltaX + v.getWidth() > rl14.getX() + rl14.getWidth()) || (v.getX() - deltaX < 0))
                        break;

                    rl13.getLayoutParams().width -= deltaX;
                    if (rl13.getLayoutParams().width >= 0)
                        rl13.setVisibility(View.VISIBLE);
                    else
                        rl13.setVisibility(View.GONE);

                    rl14.getLayoutParams().width += deltaX;
                    if (rl14.getLayoutParams().width >= 0)
                        rl14.setVisibility(View.VISIBLE);
                    else
                        rl14.setVisibility(View.GONE);

                    rl14.setX(rl14.getX() - deltaX);
                    rl14.requestLayout();
                    rl14.postInvalidate();

                    v.setX(v.getX() - deltaX);
                    v.requestLayout();
                    v.postInvalidate();
                } else if (v.getId() == R.id.div9) {
                    if ((v.getX() - deltaX + v.getWidth() > rl16.getX() + rl16.getWidth()) || (v.getX() - deltaX < 0))
                        break;

                    rl15.getLayoutParams().width -= deltaX;
                    if (rl15.getLayoutParams().width >= 0)
                        rl15.setVisibility(View.VISIBLE);
                    else
                        rl15.setVisibility(View.GONE);

                    rl16.getLayoutParams().width += deltaX;
                    if (rl16.getLayoutParams().width >= 0)
                        rl16.setVisibility(View.VISIBLE);
                    else
                        rl16.setVisibility(View.GONE);

                    rl16.setX(rl16.getX() - deltaX);
                    rl16.requestLayout();
                    rl16.postInvalidate();

                    v.setX(v.getX() - deltaX);
                    v.requestLayout();
                    v.postInvalidate();
                }

                break;
        }

        // Always consumes the event so the divider keeps receiving MOVE and UP for the whole drag.
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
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
            case R.id.img6:
                focusedView = img6;
                onGalleryButtonClick(533);
                break;
            case R.id.img7:
                focusedView = img7;
                onGalleryButtonClick(533);
                break;
            case R.id.img8:
                focusedView = img8;
                onGalleryButtonClick(533);
                break;
            case R.id.img9:
                focusedView = img9;
                onGalleryButtonClick(533);
                break;
            case R.id.img10:
                focusedView = img10;
                onGalleryButtonClick(533);
                break;
        }
    }

    /**
     * Opens a chooser for an image pick; the result returns to this fragment's onActivityResult
     * with the given request code.
     */
    private void onGalleryButtonClick(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 533) {
                try {
                    // Downsampled relative to screen width; an IOException while reading leaves
                    // the cell as it was.
                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 10) {
                        // storeBitmap uses set(), which needs the index to exist already, so the
                        // list is padded with nulls to ten entries first.
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // Stored before the GL view is made, so the list entry and the displayed image
                    // match.
                    storeBitmap(focusedView, bitmap);
                    setImageBitmap(bitmap, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (requestCode == 633) {
                try {
                    final Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // Replaces the photo in the stored list and builds a new GL view for it;
                    // setImageBitmap is not called on this path.
                    storeBitmap(focusedView, bitmap);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (requestCode == 733) {
                // A mutable copy of the editor's result is taken, so the value kept in
                // PhotoEditor.resultBitmap is not the one stored here.
                Bitmap bitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, bitmap);
                createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
            }
        }
    }

    /**
     * Fills the cell's frame, then chooses behaviour by mode: display-only crops to fill with no
     * touch handling; editable fits the whole image and lets the user move, scale, rotate and
     * double-tap it.
     */
    private void setImageBitmap(Bitmap bitmap, ImageView view) {
        if (bitmap == null) return; // an empty cell's place
        view.setImageBitmap(bitmap);
        view.getLayoutParams().width = Dimensions.MATCH_PARENT;
        view.getLayoutParams().height = Dimensions.MATCH_PARENT;

        if (forShowOffOnly)
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        else {
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setOnTouchListener(new MultiTouchListener().enableRotation(true).setOnTouchCallbackListener(this).setGestureListener(gdetector));
        }
    }

    @Override
    public void onTouchCallback(View v) {
        focusedView = v;
    }

    @Override
    public void onTouchUpCallback(View v) {
        // do nothing
    }

    @Override
    public int setEffectConfigIndex(int index) {
        return index;
    }

    @Override
    public void setEffectProgress(int effectIndex, int progress) {
    }

    /**
     * Double taps are recognised by this detector through the MultiTouchListener attached in
     * setImageBitmap.
     */
    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new PopupGestureListener());
    }

    /**
     * Inflates the popup once and wires its three actions; it is shown at the tap point by
     * PopupGestureListener.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // setElevation exists only from Lollipop on, so older versions get no shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.setElevation(5.0f);
        }

        // The view with id delete is wired to the edit action, not to removal.
        TextView edit = layout.findViewById(R.id.delete);
        TextView cancel = layout.findViewById(R.id.cancel);
        TextView open = layout.findViewById(R.id.open);

        open.setOnClickListener(new OpenGalleryClickListener());
        edit.setOnClickListener(new EditImageClickListener());
        cancel.setOnClickListener(new DismissClickListener());
    }

    class DismissClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Dismisses first, then re-picks into focusedView with code 633.
     */
    class OpenGalleryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Passes a mutable copy of the focused cell's photo to PhotoEditor through a static field,
     * then waits for the edited image under code 733.
     */
    class EditImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            Bitmap bitmap = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = bitmap.copy(bitmap.getConfig(), true);
            Intent photoEditor = new Intent(getActivity(), PhotoEditor.class);
            photoEditor.setAction(Intent.ACTION_MAIN);
            startActivityForResult(photoEditor, 733);
        }
    }

    class PopupGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Any popup already showing is dismissed first, so it always moves to the latest tap.
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) mPopupWindow.dismiss();
                int x = (int) e.getRawX();
                int y = (int) e.getRawY();
                RelativeLayout layout = view.findViewById(R.id.main_rel);
                // Raw coordinates are screen-based, matching showAtLocation with top-left gravity.
                mPopupWindow.showAtLocation(layout, Gravity.TOP | Gravity.LEFT, x, y);
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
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
    }

    /**
     * Writes into the slot matching the view, index i for img(i+1); a view that is not one of img1
     * to img10 leaves the list unchanged, and set() needs the list to be at least that long.
     */
    private void storeBitmap(View view, Bitmap bitmap) {
        if (view == img1) {
            ImageGalleryActivity.selectedBitmaps.set(0, bitmap);
        }

        if (view == img2) {
            ImageGalleryActivity.selectedBitmaps.set(1, bitmap);
        }

        if (view == img3) {
            ImageGalleryActivity.selectedBitmaps.set(2, bitmap);
        }

        if (view == img4) {
            ImageGalleryActivity.selectedBitmaps.set(3, bitmap);
        }

        if (view == img5) {
            ImageGalleryActivity.selectedBitmaps.set(4, bitmap);
        }

        if (view == img6) {
            ImageGalleryActivity.selectedBitmaps.set(5, bitmap);
        }

        if (view == img7) {
            ImageGalleryActivity.selectedBitmaps.set(6, bitmap);
        }

        if (view == img8) {
            ImageGalleryActivity.selectedBitmaps.set(7, bitmap);
        }

        if (view == img9) {
            ImageGalleryActivity.selectedBitmaps.set(8, bitmap);
        }

        if (view == img10) {
            ImageGalleryActivity.selectedBitmaps.set(9, bitmap);
        }
    }

    /**
     * Reads from the same index mapping as storeBitmap and returns a mutable copy, so edits made
     * to the result do not alter the stored photo.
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

        if (view == img4) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(3);
        }

        if (view == img5) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(4);
        }

        if (view == img6) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(5);
        }

        if (view == img7) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(6);
        }

        if (view == img8) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(7);
        }

        if (view == img9) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(8);
        }

        if (view == img10) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(9);
        }

        return bitmap.copy(bitmap.getConfig(), true);
    }
}
