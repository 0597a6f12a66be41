/*
 * Shows a square collage of six photo cells. The photos come from the shared static list
 * ImageGalleryActivity.selectedBitmaps, where index 0 to 5 maps to img1 to img6. onViewCreated
 * loads the photos, then posted runnables size the nine cell containers and apply padding. In edit
 * mode, five draggable dividers resize neighbouring containers, and tapping a cell opens a picker.
 * A double tap opens a popup that replaces the photo or sends it to PhotoEditor. Every result path
 * uses focusedView to pick the cell, then writes the new bitmap back into the shared list.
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

public class CollageThirtySeven extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * Nine containers that the dividers resize. rl1/rl2 and rl3/rl4 and rl5/rl6 and rl7/rl8/rl9
     * are the pairs and trio that each divider trades space between.
     */
    private RelativeLayout rl1, rl2, rl3, rl4, rl5, rl6, rl7, rl8, rl9;
    /**
     * Cell frames whose margins make the grid gaps. setCornerRadius casts each one to
     * RoundCornerFrameLayout, so the layout must declare them with that type.
     */
    private FrameLayout fl1, fl2, fl3, fl4, fl5, fl6;
    private GLFilterImageView img1, img2, img3, img4, img5, img6;
    private View div1, div2, div3, div4, div5;
    /**
     * When true, the collage is only displayed: no dividers, clicks, GL surfaces or gestures are
     * wired, and photos are center-cropped.
     */
    private boolean forShowOffOnly;
    /**
     * Starts as the default padding resource. setGridPadding later overwrites it with the divider
     * thickness in pixels, which is at least 20 dp.
     */
    private int curPadding = 0;
    private int curRadius = 0;
    /**
     * The cell that picker, popup and editor results are written to. It is set by a cell click or
     * by any touch on a cell through onTouchCallback.
     */
    private View focusedView;
    /**
     * The root view, kept so activity results and the double-tap popup can find views after
     * onViewCreated has returned.
     */
    private View view;
    /**
     * Added to each GL surface id, so two surfaces created in the same millisecond still get
     * different ids.
     */
    int extraCount = 1;
    private GestureDetector gdetector;
    private PopupWindow mPopupWindow;
    /**
     * Puts the flag in the fragment arguments rather than a field, because Android restores the
     * arguments when it recreates the fragment.
     */
    public static CollageThirtySeven newInstance(boolean forShowOffOnly) {
        CollageThirtySeven fragment = new CollageThirtySeven();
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
        return inflater.inflate(R.layout.fragment_collage_37, container, false);
    }

    /**
     * Order matters here. Listeners are attached only in edit mode, and layout sizing is posted
     * because it needs the attached view. The gesture detector must exist before setImageBitmap
     * builds touch listeners with it. Each of the first six list entries fills its cell, so a list
     * of three fills only img1 to img3 and leaves the rest empty.
     */
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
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
        fl1 = view.findViewById(R.id.fl1);
        fl2 = view.findViewById(R.id.fl2);
        fl3 = view.findViewById(R.id.fl3);
        fl4 = view.findViewById(R.id.fl4);
        fl5 = view.findViewById(R.id.fl5);
        fl6 = view.findViewById(R.id.fl6);
        img1 = view.findViewById(R.id.img1);
        img2 = view.findViewById(R.id.img2);
        img3 = view.findViewById(R.id.img3);
        img4 = view.findViewById(R.id.img4);
        img5 = view.findViewById(R.id.img5);
        img6 = view.findViewById(R.id.img6);
        div1 = view.findViewById(R.id.div1);
        div2 = view.findViewById(R.id.div2);
        div3 = view.findViewById(R.id.div3);
        div4 = view.findViewById(R.id.div4);
        div5 = view.findViewById(R.id.div5);


        if (!forShowOffOnly) {
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);
            div3.setOnTouchListener(this);
            div4.setOnTouchListener(this);
            div5.setOnTouchListener(this);
            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);
            img4.setOnClickListener(this);
            img5.setOnClickListener(this);
            img6.setOnClickListener(this);
            ImageUtils.blinkMe(getActivity(), div1);
        }
        super.onViewCreated(view, savedInstanceState);
        // Posted so that it runs after the view has been attached and measured by the framework.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        initGd();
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
        initPopupWindow();
    }

    /**
     * In edit mode, creates an ImageGLSurfaceView in glview_container for one cell. Once its
     * surface exists, the bitmap is handed to the cell's GLFilterImageView so filters can render
     * it. Nothing happens in show-off mode or for a null bitmap.
     */
    private void createGLViewForImage(View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount++;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // An empty shared list means there is nothing to show, so the layout step is
                    // skipped.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        // runOnUiThread moves the cell updates onto the main thread, which view
                        // changes require.
                        getActivity().runOnUiThread(new ImageLayoutRunnable());
                    }
                }

                class ImageLayoutRunnable implements Runnable {

                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Copies img1's current filter, so a newly loaded or replaced photo
                        // matches the filter already applied to the collage.
                        img.setFilterConfig(img1.getmCurConfig());
                        FrameLayout frameLayout = (FrameLayout) img.getParent();
                        int fl_width = frameLayout.getWidth();   // parent view width
                        int fl_height = frameLayout.getHeight(); // parent view height
                        int resizedArray[] = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), fl_width, fl_height);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = resizedArray[0];
                        img.getLayoutParams().height = resizedArray[1];
                        // The larger of the two ratios makes the image cover its frame. For a
                        // 400x300 frame and resized 400x200 image, scaleX is 1.0 and scaleY is
                        // 1.5, so the scale is 1.5 and the image draws at 600x300, filling the
                        // frame.
                        float scaleX = (float) fl_width / (float) resizedArray[0];
                        float scaleY = (float) fl_height / (float) resizedArray[1];
                        float scale = Math.max(scaleX, scaleY);
                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }
            });
            RelativeLayout container = view.findViewById(R.id.glview_container);
            container.addView(mainImageView);
        }
    }

    /**
     * Makes the collage a square of screen width and places each container by offset and size in
     * Dimensions.S_3P units. For example, rl1 is 2·S_3P tall, and rl2 starts at 2·S_3P and is S_3P
     * tall.
     */
    private void optimizeLayout(View view) {
        RelativeLayout main_rel = view.findViewById(R.id.main_rel);

        main_rel.getLayoutParams().width = MainActivity.screenWidth;
        main_rel.getLayoutParams().height = MainActivity.screenWidth;

        main_rel.invalidate();

        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_3P * 2);
        ImageUtils.optimizeView(rl2, 0, Dimensions.S_3P * 2, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl3, 0, 0, Dimensions.S_3P * 2, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl4, Dimensions.S_3P * 2, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl5, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl6, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl7, 0, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl8, Dimensions.S_3P, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl9, Dimensions.S_3P * 2, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);

        // Posted again so that setGridPadding runs on a later pass of the main-thread queue, after
        // the sizes set here. It reads rl heights and widths to place the dividers.
        view.post(new GridPaddingRunnable());
    }

    @Override
    public void setCornerRadius(int radius) {
        // Stored for the interface caller. Each of the six frames is rounded with the same radius.
        curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl5).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl6).setCornerRadius(curRadius);
    }

    @Override
    public void setGridPadding(int padding) {

        // The padding argument is in dp and is converted to pixels before use.
        curPadding = ImageUtils.dpToPx(getActivity(), padding);

        // Sides given the full padding get a full gap. Shared sides get half, so two neighbours'
        // halves add up to one full gap. For a padding of 10 px, fl1 gets 10 left and top and 5
        // right and bottom.
        RelativeLayout.LayoutParams img1_frame_params = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        img1_frame_params.setMargins(curPadding, curPadding, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams img2_frame_params = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        img2_frame_params.setMargins(curPadding / 2, curPadding, curPadding, curPadding / 2);

        RelativeLayout.LayoutParams img3_frame_params = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        img3_frame_params.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding / 2);

        RelativeLayout.LayoutParams img4_frame_params = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        img4_frame_params.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams img5_frame_params = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        img5_frame_params.setMargins(curPadding / 2, curPadding / 2, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams img6_frame_params = (RelativeLayout.LayoutParams) fl6.getLayoutParams();
        img6_frame_params.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding);

        // The layout params are set back on the frames so the new margins take effect.
        fl1.setLayoutParams(img1_frame_params);
        fl2.setLayoutParams(img2_frame_params);
        fl3.setLayoutParams(img3_frame_params);
        fl4.setLayoutParams(img4_frame_params);
        fl5.setLayoutParams(img5_frame_params);
        fl6.setLayoutParams(img6_frame_params);

        // if padding is less than 20, use a minimum of 20 dp for the divs
        if (padding < 20) {
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }

        // Dividers take the padding thickness, with a floor of 20 dp so a thin gap still leaves a
        // usable touch strip.
        div1.getLayoutParams().height = curPadding;
        div2.getLayoutParams().width = curPadding;
        div3.getLayoutParams().height = curPadding;
        div4.getLayoutParams().width = curPadding;
        div5.getLayoutParams().width = curPadding;

        // Each divider is centred on its boundary by subtracting half its thickness. If rl1 is 600
        // px tall and the divider is 40 px, div1 sits at y 580.
        div1.setY(rl1.getHeight()-(curPadding/2));
        div2.setX(rl3.getWidth()-(curPadding/2));
        div3.setY(rl5.getHeight()-(curPadding/2));
        div4.setX(rl7.getWidth()-(curPadding/2));
        // div5 sits between rl8 and rl9, so its position is rl8's left plus its width, not just a
        // width.
        div5.setX(rl8.getX()+rl8.getWidth()-(curPadding/2));
    }

    @Override
    public void setFilterConfig(String config) {
        // The same filter string goes to all six cells, including empty ones.
        img1.setFilterConfig(config);
        img2.setFilterConfig(config);
        img3.setFilterConfig(config);
        img4.setFilterConfig(config);
        img5.setFilterConfig(config);
        img6.setFilterConfig(config);
    }

    @Override
    public int setEffectConfigIndex(int config) {
        // Returns the index unchanged; this fragment keeps no effect state.
        return config;
    }

    @Override
    public void setFilterProgress(float progress) {
        // Filter strength is applied to all six cells alike.
        img1.setFilterProgress(progress);
        img2.setFilterProgress(progress);
        img3.setFilterProgress(progress);
        img4.setFilterProgress(progress);
        img5.setFilterProgress(progress);
        img6.setFilterProgress(progress);
    }

    @Override
    public void setEffectProgress(int config, int progress) {

    }

    /**
     * Touch point inside the divider at ACTION_DOWN. It is not updated on move, because the
     * divider moves along with the finger and each move is measured against this fixed offset.
     */
    private float tX = 0, tY = 0;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Brings the divider in front of the cells so it stays visible and keeps receiving
                // touches while highlighted.
                view.bringToFront();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = event.getX();
                tY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                // Positive values mean the finger moved up or left. A 10 px drag down gives yDiff
                // -10, so rl1 grows 10, rl2 shrinks 10, and rl2 and div1 move down 10.
                int yDiff = (int) (tY - event.getY());
                int xDiff = (int) (tX - x);
                view.bringToFront();

                if (view.getId() == R.id.div1) {

                    // Rejects any move that would push div1's bottom past rl2's bottom or its top
                    // above 0. The event is still consumed so the drag continues.
                    if ((view.getY() - yDiff + view.getHeight() > rl2.getY() + rl2.getHeight()) || (view.getY() - yDiff < 0)) {
                        return true;
                    }

                    rl1.getLayoutParams().height -= yDiff;
                    // A container driven below zero is hidden with GONE; at zero or above it stays
                    // visible.
                    if (rl1.getLayoutParams().height >= 0) {
                        rl1.setVisibility(View.VISIBLE);
                    } else {
                        rl1.setVisibility(View.GONE);
                    }

                    rl2.getLayoutParams().height += yDiff;
                    if (rl2.getLayoutParams().height >= 0) {
                        rl2.setVisibility(View.VISIBLE);
                    } else {
                        rl2.setVisibility(View.GONE);
                    }

                    // Keeps rl5 and rl6 filling rl1. With rl1 at 300 and rl5 at 100, rl6 becomes
                    // 200. If rl1 is no taller than rl5, rl6 keeps its size.
                    if (rl1.getLayoutParams().height > rl5.getLayoutParams().height) {
                        rl6.getLayoutParams().height = rl1.getLayoutParams().height - rl5.getLayoutParams().height;
                    }
                    rl2.setY(rl2.getY() - yDiff);
                    view.setY(view.getY() - yDiff);
                    view.requestLayout();
                    view.postInvalidate();
                } else if (view.getId() == R.id.div2) {

                    // div2 stays between 0 and rl4's right edge. It trades width between rl3 and
                    // rl4.
                    if ((view.getX() - xDiff + view.getWidth() > rl4.getX() + rl4.getWidth()) || (view.getX() - xDiff < 0)) {
                        return true;
                    }

                    rl3.getLayoutParams().width -= xDiff;
                    if (rl3.getLayoutParams().width >= 0) {
                        rl3.setVisibility(View.VISIBLE);
                    } else {
                        rl3.setVisibility(View.GONE);
                    }

                    rl4.getLayoutParams().width += xDiff;
                    if (rl4.getLayoutParams().width >= 0) {
                        rl4.setVisibility(View.VISIBLE);
                    } else {
                        rl4.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                    rl4.setX(rl4.getX() - xDiff);
                    rl4.requestLayout();
                    rl4.postInvalidate();
                    view.setX(view.getX() - xDiff);
                    view.requestLayout();
                    view.postInvalidate();
                } else if (view.getId() == R.id.div3) {

                    // div3 is bounded by div1's bottom, so it cannot cross below the first
                    // horizontal divider.
                    if ((view.getY() - yDiff + view.getHeight() > div1.getY() + div1.getHeight()) || (view.getY() - yDiff < 0)) {
                        return true;
                    }

                    rl5.getLayoutParams().height -= yDiff;
                    if (rl5.getLayoutParams().height >= 0) {
                        rl5.setVisibility(View.VISIBLE);
                    } else {
                        rl5.setVisibility(View.GONE);
                    }

                    rl6.getLayoutParams().height += yDiff;
                    if (rl6.getLayoutParams().height >= 0) {
                        rl6.setVisibility(View.VISIBLE);
                    } else {
                        rl6.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                    rl6.setY(rl6.getY() - yDiff);
                    view.setY(view.getY() - yDiff);
                    view.requestLayout();
                    view.postInvalidate();
                } else if (view.getId() == R.id.div4) {

                    // div4 cannot pass div5's right edge, which keeps the two vertical dividers in
                    // order.
                    if ((view.getX() - xDiff + view.getWidth() > div5.getX() + div5.getWidth()) || (view.getX() - xDiff < 0)) {
                        return true;
                    }

                    rl7.getLayoutParams().width -= xDiff;
                    if (rl7.getLayoutParams().width >= 0) {
                        rl7.setVisibility(View.VISIBLE);
                    } else {
                        rl7.setVisibility(View.GONE);
                    }

                    rl8.getLayoutParams().width += xDiff;
                    if (rl8.getLayoutParams().width >= 0) {
                        rl8.setVisibility(View.VISIBLE);
                    } else {
                        rl8.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                    rl8.setX(rl8.getX() - xDiff);
                    view.setX(view.getX() - xDiff);
                } else if (view.getId() == R.id.div5) {

                    // div5's left bound is div4's x rather than 0, and its right bound is rl9's
                    // right edge.
                    if ((view.getX() - xDiff + view.getWidth() > rl9.getX() + rl9.getWidth()) || (view.getX() - xDiff < div4.getX())) {
                        return true;
                    }

                    rl8.getLayoutParams().width -= xDiff;
                    if (rl8.getLayoutParams().width >= 0) {
                        rl8.setVisibility(View.VISIBLE);
                    } else {
                        rl8.setVisibility(View.GONE);
                    }
                    rl9.getLayoutParams().width += xDiff;
                    if (rl9.getLayoutParams().width >= 0) {
                        rl9.setVisibility(View.VISIBLE);
                    } else {
                        rl9.setVisibility(View.GONE);
                    }
                    rl9.setX(rl9.getX() - xDiff);
                    view.setX(view.getX() - xDiff);

                    view.requestLayout();
                    view.postInvalidate();
                }

                break;
            case MotionEvent.ACTION_UP:
                // Clears the drag highlight set at ACTION_DOWN.
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // The tapped cell is recorded before the picker opens, so the result in onActivityResult
        // goes to that cell.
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
        }
    }

    /**
     * Opens a system chooser for any image type. requestId tells onActivityResult which path the
     * result belongs to: 533 for a tap on a cell, 633 for the popup's open item.
     */
    private void onGalleryButtonClick(int requestId) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), requestId);
    }

    /**
     * Request 533 loads a picked image and fills the cell's view. Request 633 loads a picked image
     * through the GL path only. Request 733 takes PhotoEditor's result bitmap. Each one stores the
     * bitmap at focusedView's index first.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 533) {
                try {
                    // The image is resampled with screen width as the target size.
                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 6) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, bitmap);
                    setImageBitmap(bitmap, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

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
                // A mutable copy is taken, so the collage holds its own bitmap rather than
                // PhotoEditor's static one.
                Bitmap imageBitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, imageBitmap);
                createGLViewForImage(view, (GLFilterImageView) focusedView, imageBitmap);
            }
        }
    }

    /**
     * In edit mode the cell is fit-centered and gets a multi-touch listener with rotation. That
     * listener also passes gestures to gdetector, which drives the double-tap popup.
     */
    private void setImageBitmap(Bitmap bitmap, ImageView img) {
        if (bitmap == null) return; // an empty cell's place
        img.setImageBitmap(bitmap);

        img.getLayoutParams().width = Dimensions.MATCH_PARENT;
        img.getLayoutParams().height = Dimensions.MATCH_PARENT;

        if (forShowOffOnly) {
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            final MultiTouchListener touchListener = new MultiTouchListener()
                    .enableRotation(true)
                    .setOnTouchCallbackListener(this)
                    .setGestureListener(gdetector);
            img.setOnTouchListener(touchListener);
        }
    }

    @Override
    public void onTouchCallback(View view) {
        focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View view) {

    }

    /**
     * Reapplies the current padding once the layout sizes from optimizeLayout are in place.
     */
    class GridPaddingRunnable implements Runnable {

        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new DoubleTapListener());
    }

    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Shows the popup at the tap's raw screen position, anchored to main_rel's window with
         * top-left gravity. An open popup is dismissed first so it can be shown again at the new
         * point.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                int rawX = (int) e.getRawX();
                int rawY = (int) e.getRawY();
                RelativeLayout main_rel = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(main_rel, Gravity.TOP | Gravity.LEFT, rawX, rawY);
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

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Builds the popup once per view creation. The delete item is wired to EditClickListener,
     * cancel only dismisses, and open starts the picker with request 633.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setElevation exists from API 21 on, so older devices show the popup without a shadow.
        if (Build.VERSION.SDK_INT >= 21)
            mPopupWindow.setElevation(5.0f);

        TextView txtEdit = popupView.findViewById(R.id.delete);
        TextView txtCancel = popupView.findViewById(R.id.cancel);
        TextView txtOpen = popupView.findViewById(R.id.open);
        txtOpen.setOnClickListener(new OpenClickListener());
        txtEdit.setOnClickListener(new EditClickListener());
        txtCancel.setOnClickListener(new CancelClickListener());
    }

    class OpenClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Sends a mutable copy of the focused cell's bitmap to PhotoEditor through its static field.
     * The result returns as request 733 to this fragment, because startActivityForResult is called
     * on the fragment.
     */
    class EditClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            Bitmap c_bitmap = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = c_bitmap.copy(c_bitmap.getConfig(), true);
            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            CollageThirtySeven.this.startActivityForResult(intent, 733);
        }

    }

    class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
        }
    }


    /**
     * Maps a cell to its list index by identity and replaces that entry. List.set throws unless
     * the index already exists, which is why the 533 path pads the list to six entries first.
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
    }

    /**
     * Looks up the cell's list entry by the same identity mapping and returns a mutable copy of
     * it.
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

        return bitmap.copy(bitmap.getConfig(), true);
    }
}
