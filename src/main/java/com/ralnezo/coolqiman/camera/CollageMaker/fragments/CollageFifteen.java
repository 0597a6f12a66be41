/*
 * Shows a five-cell photo collage in a square area as wide as the screen and, unless created for
 * preview only, lets the user edit it. onViewCreated finds the views, fills each cell from the
 * shared ImageGalleryActivity.selectedBitmaps list by index, and posts optimizeLayout.
 * optimizeLayout sizes the cell containers and then posts setGridPadding, which sets the margins
 * and places the four draggable dividers. Each filled cell gets a GL surface for filters and a
 * multi-touch listener whose double tap opens a popup. Gallery picks and PhotoEditor results come
 * back through onActivityResult, are written into the shared list at the focused cell's index, and
 * get a new GL view for that cell.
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

/**
 * Acts as the CollageInterface target, so the host can push padding, corner radius and filter
 * settings to all five cells at once. It also handles divider drags, cell clicks and the focus
 * callbacks from MultiTouchListener.
 */
public class CollageFifteen extends Fragment implements CollageInterface,View.OnTouchListener,View.OnClickListener, MultiTouchListener.TouchCallbackListener {


    /**
     * Containers that optimizeLayout sizes and positions. rl1 to rl3 sit side by side, while
     * rl4/rl5 and rl6/rl7 are vertical pairs whose boundaries div3 and div4 move.
     */
    private RelativeLayout rl1;
    private RelativeLayout rl2;
    private RelativeLayout rl3;
    private RelativeLayout rl4;
    private RelativeLayout rl5;
    private RelativeLayout rl6;
    private RelativeLayout rl7;


    /**
     * Frames that hold the images and take the grid margins and corner radius; setCornerRadius
     * casts them to RoundCornerFrameLayout, so the layout must use that type.
     */
    private FrameLayout fl1;
    private FrameLayout fl2;
    private FrameLayout fl3;
    private FrameLayout fl4;
    private FrameLayout fl5;

    /**
     * Image cells; their order matches indexes 0 to 4 of ImageGalleryActivity.selectedBitmaps in
     * storeBitmap and getStoredBitmap.
     */
    private GLFilterImageView img1;
    private GLFilterImageView img2;
    private GLFilterImageView img3;
    private GLFilterImageView img4;
    private GLFilterImageView img5;

    /**
     * Drag handles. div1 and div2 move horizontally between columns, and div3 and div4 move
     * vertically inside the stacked pairs.
     */
    private View div1;
    private View div2;
    private View div3;
    private View div4;
    /**
     * Starts as the default padding from resources, which optimizeLayout later hands to
     * setGridPadding. setGridPadding then overwrites it with the pixel size it used for the
     * dividers.
     */
    private int curPadding = 0;
    private int curRadius = 0;
    /**
     * When true, the collage is a preview: no divider or click listeners, no GL surfaces, and
     * images are center-cropped.
     */
    private boolean forShowOffOnly;
    /**
     * Created by initGd and handed to every cell's MultiTouchListener, so it must exist before
     * setImageBitmap runs.
     */
    private GestureDetector gdetector;
    /**
     * Root view kept for later lookups of main_rel and glview_container from callbacks.
     */
    private View view;
    /**
     * Cell that the last click, touch or popup acts on; every picker and editor result is stored
     * for this view.
     */
    private View focusedView;
    private PopupWindow mPopupWindow;

    /**
     * Added to the time-based id of each new GL surface so two surfaces made in the same
     * millisecond still get different ids, e.g. t+1, then t+2.
     */
    int extraCount = 1;



    /**
     * Touch-down point in the divider's own coordinates. Because the divider moves with the
     * finger, later event positions are measured against this same point, and it does not need
     * updating during the drag.
     */
    private float tX = 0, tY = 0;

    /**
     * Puts the preview flag in the fragment arguments, where onViewCreated reads it back, so it
     * survives recreation of the fragment.
     */
    public static CollageFifteen newInstance(boolean forShowOffOnly) {
        CollageFifteen fragment = new CollageFifteen();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_15, container, false);
    }

    /**
     * The order matters here. Listeners are set only in edit mode, the layout is sized after the
     * first layout pass, and initGd runs before setImageBitmap so the gesture detector can be
     * attached to each filled cell.
     */
    @Override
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

            ImageUtils.blinkMe(getActivity(), div1);
        }

        super.onViewCreated(view, savedInstanceState);

        // Posted so the resize runs once the view is attached and laid out, not while it is still
        // being inflated.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        initGd();
        // Each cell is filled only if the shared list reaches its index; a list of 2 fills img1
        // and img2 and leaves img3 to img5 empty.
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
     * In edit mode, adds a new GL surface to glview_container and, once the surface is ready,
     * binds it and the bitmap to the cell on the UI thread.
     */
    private void createGLViewForImage(View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());

            mainImageView.setId((int) System.currentTimeMillis() + extraCount);

            extraCount++;

            // surfaceCreated may be called off the UI thread, so the view changes are posted with
            // runOnUiThread.
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {

                        getActivity().runOnUiThread(new ApplyGLSurfaceRunnable());
                    }
                }

                // Binds the cell to its surface and copies img1's current filter config, so a
                // newly loaded picture gets the same filter as the collage.
                class ApplyGLSurfaceRunnable implements Runnable {

                    @Override
                    public void run() {

                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        img.setFilterConfig(img1.getmCurConfig());

                        FrameLayout flMain = (FrameLayout) img.getParent();

                        // Frame size is read here, after layout, because the image is fitted to
                        // the frame it sits in.
                        int w = flMain.getWidth();
                        int h = flMain.getHeight();

                        int dims[] = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), w, h);

                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = dims[0];
                        img.getLayoutParams().height = dims[1];

                        // scale up so the image fills its frame
                        float sf = 1;
                        // Takes the larger of the two frame-to-image ratios so the scaled image
                        // covers the frame. If the frame is 300x600 and getResizeDim returns
                        // 300x150, the ratios are 1 and 4, so sf is 4.
                        if (((float) w / (float) dims[0]) > ((float) h / (float) dims[1])) {
                            sf = w / (float) dims[0];
                        } else {
                            sf = h / (float) dims[1];
                        }

                        img.setScaleX(sf);
                        img.setScaleY(sf);
                    }
                }
            });
            RelativeLayout rlView = view.findViewById(R.id.glview_container);

            rlView.addView(mainImageView);
        }
    }

    /**
     * Makes the root square at MainActivity.screenWidth and gives each container its offset and
     * size through ImageUtils.optimizeView. rl1 to rl3 are placed at multiples of S_3P, and each
     * second container of a stacked pair starts at S_2P.
     */
    private void optimizeLayout(final View view) {
        RelativeLayout rlMain = view.findViewById(R.id.main_rel);

        rlMain.getLayoutParams().width = MainActivity.screenWidth;
        rlMain.getLayoutParams().height = MainActivity.screenWidth;

        rlMain.invalidate();

        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2, Dimensions.S_3P, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3, Dimensions.S_3P * 2, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);

        ImageUtils.optimizeView(rl4, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl5, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl6, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl7, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);

        // Posted so setGridPadding reads container sizes after these new layout params have taken
        // effect; the divider positions depend on getWidth and getHeight.
        view.post(new ReapplyGridPaddingRunnable());
    }

    /**
     * Reapplies the stored padding once the resized layout is in place.
     */
    class ReapplyGridPaddingRunnable implements Runnable {

        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    @Override
    public void setCornerRadius(int radius) {
        // Kept in curRadius; each of the five frames gets the same radius.
        curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl5).setCornerRadius(radius);
    }

    @Override
    public void setGridPadding(int padding) {
        // padding is in dp. Outer edges get the full margin and inner edges half, so two
        // neighbouring cells show one full padding between them: 8dp at density 2 gives 16px
        // outside and 8px + 8px between cells.
        curPadding = ImageUtils.dpToPx(getActivity(), padding);

        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        // fl1 is top-left, fl2 bottom-left, fl3 the full-height middle, fl4 top-right and fl5
        // bottom-right, as the pattern of full and half margins shows.
        lp1.setMargins(curPadding, curPadding, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        lp2.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        lp3.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        lp4.setMargins(curPadding / 2, curPadding, curPadding, curPadding / 2);

        RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        lp5.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding);

        fl1.setLayoutParams(lp1);
        fl2.setLayoutParams(lp2);
        fl3.setLayoutParams(lp3);
        fl4.setLayoutParams(lp4);
        fl5.setLayoutParams(lp5);

        // dividers keep a minimum touchable size
        if (padding < 20) curPadding = ImageUtils.dpToPx(getActivity(), 20);

        div1.getLayoutParams().width = curPadding;
        div2.getLayoutParams().width = curPadding;

        div3.getLayoutParams().height = curPadding;
        div4.getLayoutParams().height = curPadding;


        // Each divider is centered on its boundary: with 40px thickness and rl1 280px wide, div1
        // sits at x = 260.
        div1.setX(rl1.getWidth() - curPadding / 2);
        div2.setX(rl2.getX() + rl2.getWidth() - curPadding / 2);

        div3.setY(rl4.getHeight() - curPadding / 2);
        div4.setY(rl6.getHeight() - curPadding / 2);
    }

    /**
     * The same filter config goes to all five cells, so the collage is filtered as one.
     */
    @Override
    public void setFilterConfig(String config) {
        img1.setFilterConfig(config);
        img2.setFilterConfig(config);
        img3.setFilterConfig(config);
        img4.setFilterConfig(config);
        img5.setFilterConfig(config);

    }

    @Override
    public void setFilterProgress(float value) {
        img1.setFilterProgress(value);
        img2.setFilterProgress(value);
        img3.setFilterProgress(value);
        img4.setFilterProgress(value);
        img5.setFilterProgress(value);
    }

    /**
     * This layout has no effects; the call does nothing.
     */
    @Override
    public void setEffectProgress(int index, int value) {

    }

    @Override
    public int setEffectConfigIndex(int index) {
        return index;
    }


    // Dragging a divider resizes the two cells on either side of it
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always returns true so the divider keeps receiving MOVE and UP events for the whole
        // drag.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.bringToFront();
                // Highlights the grabbed divider until ACTION_UP clears it to transparent.
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = event.getX();
                tY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();

                // Positive dx means the finger moved left or up. For example, tX 10 and x 16 give
                // dx -6, so rl1 grows by 6px, rl2 shrinks by 6px, and rl2 and div1 move 6px right.
                int dx = (int) (tX - x);

                int dy = (int) (tY - y);

                Log.i("movetest", "tX : " + tX + "  x : " + x + "  dx : " + dx);

                v.bringToFront();

                if (v.getId() == R.id.div1) {
                    // Stops the move if div1 would pass div2's right edge or the left edge of the
                    // collage; the event is still consumed.
                    if (v.getX() - dx + v.getWidth() > div2.getX() + div2.getWidth() ||
                            (v.getX() - dx < 0)) return true;

                    rl1.getLayoutParams().width = rl1.getLayoutParams().width - dx;
                    // A container whose width goes negative is hidden instead of drawn.
                    if (rl1.getLayoutParams().width >= 0) rl1.setVisibility(View.VISIBLE);
                    else rl1.setVisibility(View.GONE);

                    rl2.getLayoutParams().width = rl2.getLayoutParams().width + dx;
                    if (rl2.getLayoutParams().width >= 0) rl2.setVisibility(View.VISIBLE);
                    else rl2.setVisibility(View.GONE);

                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);

                    rl2.setX(rl2.getX() - dx);
                    v.setX(v.getX() - dx);

                } else if (v.getId() == R.id.div2) {

                    // div2 is kept between div1 and rl3's right edge.
                    if (v.getX() - dx + v.getWidth() > rl3.getX() + rl3.getWidth() ||
                            (v.getX() - dx < div1.getX())) return true;

                    rl2.getLayoutParams().width = rl2.getLayoutParams().width - dx;
                    if (rl2.getLayoutParams().width >= 0) rl2.setVisibility(View.VISIBLE);
                    else rl2.setVisibility(View.GONE);

                    rl3.getLayoutParams().width = rl3.getLayoutParams().width + dx;
                    if (rl3.getLayoutParams().width >= 0) rl3.setVisibility(View.VISIBLE);
                    else rl3.setVisibility(View.GONE);

                    rl3.setX(rl3.getX() - dx);
                    v.setX(v.getX() - dx);

                    v.requestLayout();
                    v.postInvalidate();

                } else if (v.getId() == R.id.div3) {

                    // div3 is kept between the top of its parent and rl5's bottom edge; dy moves
                    // the rl4/rl5 boundary as dx does for columns.
                    if (v.getY() - dy + v.getHeight() > rl5.getY() + rl5.getHeight() ||
                            (v.getY() - dy < 0)) return true;

                    rl4.getLayoutParams().height = rl4.getLayoutParams().height - dy;
                    if (rl4.getLayoutParams().height >= 0) rl4.setVisibility(View.VISIBLE);
                    else rl4.setVisibility(View.GONE);

                    rl5.getLayoutParams().height = rl5.getLayoutParams().height + dy;
                    if (rl5.getLayoutParams().height >= 0) rl5.setVisibility(View.VISIBLE);
                    else rl5.setVisibility(View.GONE);

                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                    rl5.setY(rl5.getY() - dy);
                    v.setY(v.getY() - dy);

                    v.requestLayout();
                    v.postInvalidate();

                } else if (v.getId() == R.id.div4) {

                    // div4 is kept between the top of its parent and rl7's bottom edge.
                    if (v.getY() - dy + v.getHeight() > rl7.getY() + rl7.getHeight() ||
                            (v.getY() - dy < 0)) return true;

                    rl6.getLayoutParams().height = rl6.getLayoutParams().height - dy;
                    if (rl6.getLayoutParams().height >= 0) rl6.setVisibility(View.VISIBLE);
                    else rl6.setVisibility(View.GONE);

                    rl7.getLayoutParams().height = rl7.getLayoutParams().height + dy;
                    if (rl7.getLayoutParams().height >= 0) rl7.setVisibility(View.VISIBLE);
                    else rl7.setVisibility(View.GONE);

                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                    rl7.setY(rl7.getY() - dy);
                    v.setY(v.getY() - dy);

                    v.requestLayout();
                    v.postInvalidate();
                } else {
                    rl4.getLayoutParams().height = rl4.getLayoutParams().height - dy;
                    if (rl4.getLayoutParams().height >= 0) rl4.setVisibility(View.VISIBLE);
                    else rl4.setVisibility(View.GONE);

                    rl5.getLayoutParams().height = rl5.getLayoutParams().height + dy;
                    if (rl5.getLayoutParams().height >= 0) rl5.setVisibility(View.VISIBLE);
                    else rl5.setVisibility(View.GONE);

                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                    rl5.setY(rl5.getY() - dy);
                    v.setY(v.getY() - dy);

                    v.requestLayout();
                    v.postInvalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.TRANSPARENT);
                break;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        // Tapping a cell makes it the focused cell and opens the picker with request code 533,
        // which fills that cell.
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
        }
    }

    /**
     * Opens a chooser for any app that can pick an image; the result comes back to
     * onActivityResult under the given code.
     */
    private void onGalleryButtonClick(int code) {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.select_picture)), code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and edits leave the collage unchanged.
        if (resultCode == Activity.RESULT_OK) {

            // 533: picture picked for a cell
            if (requestCode == 533) {
                try {

                    // The picked image is resampled against the screen width before use.
                    Bitmap bm = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);

                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 5) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, bm);

                    setImageBitmap(bm, (ImageView) focusedView);

                    createGLViewForImage(view, (GLFilterImageView) focusedView, bm);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 633: picture picked from the popup to replace the focused one
            if (requestCode == 633) {
                try {

                    // Code 633 comes from the popup, which only a filled cell can open, so the
                    // cell's index already exists in the list. The cell keeps its touch listener,
                    // so only the stored bitmap and the GL view change.
                    Bitmap bm = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);

                    storeBitmap(focusedView, bm);

                    createGLViewForImage(view, (GLFilterImageView) focusedView, bm);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 733: result of the photo editor
            if (requestCode == 733) {

                // Takes a mutable copy of the editor's result before storing it for the focused
                // cell.
                Bitmap bm = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);

                storeBitmap(focusedView, bm);

                createGLViewForImage(view, (GLFilterImageView) focusedView, bm);
            }
        }
    }

    /**
     * Null entries are the padding added for empty cells and are skipped. Preview cells crop to
     * fill; edit cells fit inside and get drag, zoom and rotate handling that reports focus back
     * through onTouchCallback.
     */
    private void setImageBitmap(Bitmap bitmap, ImageView view) {
        if (bitmap == null) return; // an empty cell's place
        view.setImageBitmap(bitmap);
        view.getLayoutParams().width = Dimensions.MATCH_PARENT;
        view.getLayoutParams().height = Dimensions.MATCH_PARENT;

        if (forShowOffOnly) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {

            view.setScaleType(ImageView.ScaleType.FIT_CENTER);

            view.setOnTouchListener(new MultiTouchListener()
                    .enableRotation(true).setOnTouchCallbackListener(this).setGestureListener(gdetector));
        }
    }

    /**
     * Touching an image makes it the target of later popup actions.
     */
    @Override
    public void onTouchCallback(View v) {
        focusedView = v;
    }

    @Override
    public void onTouchUpCallback(View v) {

    }

    private void initGd() {
        // Double taps seen by this detector open the cell popup.
        gdetector = new GestureDetector(getActivity(), new PopupGestureListener());
    }

    /**
     * Builds the popup once; it is only shown later by onDoubleTap. The view with id delete is
     * wired to the editor, open to the gallery and cancel to dismiss.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.popup_dialog, null);

        mPopupWindow = new PopupWindow(popUpView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mPopupWindow.setElevation(5.0f);

        TextView tEdit = popUpView.findViewById(R.id.delete);
        TextView tCancel = popUpView.findViewById(R.id.cancel);
        TextView tOpen = popUpView.findViewById(R.id.open);

        tOpen.setOnClickListener(new OpenGalleryClickListener());
        tEdit.setOnClickListener(new EditImageClickListener());
        tCancel.setOnClickListener(new DismissPopupClickListener());
    }

    /**
     * Closes the popup and picks a replacement image for the focused cell under code 633.
     */
    class OpenGalleryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    class DismissPopupClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();

        }
    }

    /**
     * Sends a mutable copy of the focused cell's bitmap to PhotoEditor through its static field;
     * the edited result comes back under code 733.
     */
    class EditImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();

            Bitmap bitmap = getStoredBitmap(focusedView);

            PhotoEditor.bitmap = bitmap.copy(bitmap.getConfig(), true);

            Intent i = new Intent(getActivity(), PhotoEditor.class);
            i.setAction(Intent.ACTION_MAIN);
            startActivityForResult(i, 733);
        }
    }

    /**
     * Writes the bitmap at the focused cell's index, 0 for img1 through 4 for img5; a view that is
     * none of the cells stores nothing. The list must already hold that index.
     */
    private void storeBitmap(View focusedView, Bitmap bitmap) {

        if (focusedView == img1) ImageGalleryActivity.selectedBitmaps.set(0, bitmap);
        if (focusedView == img2) ImageGalleryActivity.selectedBitmaps.set(1, bitmap);
        if (focusedView == img3) ImageGalleryActivity.selectedBitmaps.set(2, bitmap);
        if (focusedView == img4) ImageGalleryActivity.selectedBitmaps.set(3, bitmap);
        if (focusedView == img5) ImageGalleryActivity.selectedBitmaps.set(4, bitmap);
    }

    /**
     * Returns a mutable copy of the bitmap stored for the focused cell. It needs focusedView to be
     * a filled cell, since the copy is taken from the value found.
     */
    private Bitmap getStoredBitmap(View focusedView) {

        Bitmap focusedBitmap = null;

        if (focusedView == img1) focusedBitmap = ImageGalleryActivity.selectedBitmaps.get(0);
        if (focusedView == img2) focusedBitmap = ImageGalleryActivity.selectedBitmaps.get(1);
        if (focusedView == img3) focusedBitmap = ImageGalleryActivity.selectedBitmaps.get(2);
        if (focusedView == img4) focusedBitmap = ImageGalleryActivity.selectedBitmaps.get(3);
        if (focusedView == img5) focusedBitmap = ImageGalleryActivity.selectedBitmaps.get(4);

        return focusedBitmap.copy(focusedBitmap.getConfig(), true);
    }

    class PopupGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector keep following the gesture, which
            // double-tap detection needs.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Any popup already showing is closed first, then the popup is shown at the tap's
            // screen coordinates with main_rel as the anchor view.
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) mPopupWindow.dismiss();

                int x = (int) e.getRawX();
                int y = (int) e.getRawY();

                RelativeLayout rlMain = view.findViewById(R.id.main_rel);

                mPopupWindow.showAtLocation(rlMain, Gravity.TOP | Gravity.LEFT, x, y);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Consumes every event within a double tap so the cell's other handling does not act
            // on it.
            return true;
        }
    }

}
