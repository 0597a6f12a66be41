/*
 * Builds a five-cell photo collage. onViewCreated finds the rows, frames, images and dividers,
 * then fills each image from the shared ImageGalleryActivity.selectedBitmaps list by index. Unless
 * the fragment is only a preview, it also wires the draggable dividers, tap-to-pick and
 * multi-touch on the images, and a double-tap popup. Every filled cell gets its own
 * ImageGLSurfaceView in glview_container; once that surface exists, the image is bound to it and
 * scaled to cover its frame. Gallery picks (533, 633) and PhotoEditor results (733) come back
 * through onActivityResult, which writes the bitmap at the cell's index and rebuilds its GL view.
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
 * A simple {@link Fragment} subclass.
 * Use the {@link CollageTwentyFive#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CollageTwentyFive extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * rl1–rl3 are stacked rows resized by div1 and div2; rl4/rl5 and rl6/rl7 are side-by-side
     * pairs resized by div3 and div4.
     */
    private RelativeLayout rl1, rl2, rl3, rl4, rl5, rl6, rl7;
    /**
     * Frames that hold the five images; setGridPadding sets their margins and setCornerRadius
     * rounds them.
     */
    private FrameLayout fl1, fl2, fl3, fl4, fl5;
    private GLFilterImageView img1, img2, img3, img4, img5;
    /**
     * When true, the collage is a static preview: no listeners, no GL views, and images use
     * CENTER_CROP.
     */
    private boolean forShowOffOnly = false;
    private View div1, div2, div3, div4;
    /**
     * focusedView is the image that the next gallery or editor result replaces; view is the root,
     * kept for later lookups in callbacks.
     */
    private View focusedView, view;
    /**
     * Built by initGd and handed to every image's MultiTouchListener to detect double taps.
     */
    private GestureDetector gdetector;
    private PopupWindow mPopupWindow;
    /**
     * Holds the dp resource value only until the first setGridPadding call; after that it holds
     * pixels, and possibly the 20 dp divider minimum rather than the margin.
     */
    private int curPadding = 0;
    private int curRadius = 0;
    /**
     * Added to the current time to make each new GL surface view's id differ from the last one's.
     */
    int extraCount = 1;

    /**
     * Touch-down point in the dragged divider's own coordinates; every move event is measured
     * against it.
     */
    private float tX = 0, tY = 0;

    /**
     * A public no-argument constructor is needed so the framework can re-create the fragment;
     * state comes through newInstance's arguments.
     */
    public CollageTwentyFive() {

    }

    /**
     * The flag is stored in the arguments Bundle so it survives fragment re-creation;
     * onViewCreated reads it back.
     */
    public static CollageTwentyFive newInstance(boolean forShowOffOnly) {
        CollageTwentyFive fragment = new CollageTwentyFive();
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
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_collage_25, container, false);
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        this.view = view;

        // Read as a raw integer and later passed to setGridPadding, which treats it as dp.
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

        // Preview mode skips all listeners, so dividers and images cannot be dragged or tapped.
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
        // Posted so the sizing runs after this callback returns, once the hierarchy is attached.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        // Must run before the bitmaps are set: setImageBitmap hands the current gdetector to each
        // MultiTouchListener, so a later call would leave those listeners with null.
        initGd();

        // Index i of the shared list fills image i+1; null entries, which are empty cells, are
        // skipped by the null checks in both helpers.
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

        // The popup only exists after this call; onDoubleTap checks for null, so earlier double
        // taps do nothing.
        initPopupWindow();
    }

    /**
     * Each call adds a fresh GL surface view to glview_container. The image's own setup waits for
     * the surface-created callback because it binds the image to that surface.
     */
    private void createGLViewForImage(View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            // The millisecond time is cast to int and extraCount is added, so two views made
            // within the same millisecond still get different ids.
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount++;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // runOnUiThread makes the view changes on the UI thread, whichever thread
                    // delivers the callback.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        getActivity().runOnUiThread(new ImageSurfaceReadyRunnable());
                    }
                }

                class ImageSurfaceReadyRunnable implements Runnable {

                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Copies img1's current filter config, so a new or replaced image shows
                        // the filter already applied to the collage.
                        img.setFilterConfig(img1.getmCurConfig());

                        FrameLayout parent = (FrameLayout) img.getParent();

                        int width = parent.getWidth();
                        int height = parent.getHeight();

                        // The frame's size is read here, after layout, so wh is fitted to the
                        // cell's real pixel size.
                        int[] wh = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), width, height);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = wh[0];
                        img.getLayoutParams().height = wh[1];

                        float scale;
                        // Takes the larger of the two ratios so the scaled image covers the frame
                        // in both directions. Example: a 400x300 frame with wh 400x200 gives
                        // ratios 1.0 and 1.5, so the scale is 1.5 and the image becomes 600x300,
                        // filling the height and overflowing the width.
                        if ((float) width / (float) wh[0] > (float) height / (float) wh[1]) {
                            scale = (float) width / (float) wh[0];
                        } else {
                            scale = (float) height / (float) wh[1];
                        }

                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }
            });
            ((RelativeLayout) view.findViewById(R.id.glview_container)).addView(mainImageView);
        }
    }

    /**
     * Makes the collage a square one screen wide, then places the rows and pairs.
     */
    private void optimizeLayout(View rootView) {

        RelativeLayout mainLayout = rootView.findViewById(R.id.main_rel);
        mainLayout.getLayoutParams().width = MainActivity.screenWidth;
        mainLayout.getLayoutParams().height = MainActivity.screenWidth;
        mainLayout.invalidate();

        // rl1–rl3 sit at offsets of 0, one and two S_3P steps, stacking them; rl5 and rl7 sit S_2P
        // beside rl4 and rl6.
        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl2, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl3, 0, 2 * Dimensions.S_3P, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl4, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl5, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl6, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl7, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);

        // setGridPadding is deferred again because it reads the rows' current sizes to place the
        // dividers.
        rootView.post(new GridPaddingRunnable());
    }

    class GridPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    /**
     * Returns the index unchanged and applies no effect.
     */
    @Override
    public int setEffectConfigIndex(int index) {
        return index;
    }

    @Override
    public void setEffectProgress(int id, int progress) {

    }

    @Override
    public void setCornerRadius(int curRadius) {

        // The casts need fl1–fl5 to be RoundCornerFrameLayout in the layout; any other frame type
        // throws ClassCastException.
        this.curRadius = curRadius;

        ((RoundCornerFrameLayout) fl1).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl5).setCornerRadius(curRadius);
    }

    /**
     * padValue is in dp. Outer edges get the full padding and inner edges half, so two cells
     * meeting at an edge are one full padding apart: with 10 px, the half margins of 5 px on each
     * side add up to 10 px.
     */
    @Override
    public void setGridPadding(int padValue) {
        curPadding = ImageUtils.dpToPx(getActivity(), padValue);

        RelativeLayout.LayoutParams frameParam1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        frameParam1.setMargins(curPadding, curPadding, curPadding, (curPadding / 2));

        RelativeLayout.LayoutParams frameParam2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        frameParam2.setMargins(curPadding, (curPadding / 2), (curPadding / 2), (curPadding / 2));

        RelativeLayout.LayoutParams frameParam3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        frameParam3.setMargins((curPadding / 2), (curPadding / 2), curPadding, (curPadding / 2));

        RelativeLayout.LayoutParams frameParam4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        frameParam4.setMargins(curPadding, (curPadding / 2), (curPadding / 2), curPadding);

        RelativeLayout.LayoutParams frameParam5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        frameParam5.setMargins((curPadding / 2), (curPadding / 2), curPadding, curPadding);

        // The margins are changed in place, and setLayoutParams makes the new margins take effect.
        fl1.setLayoutParams(frameParam1);
        fl2.setLayoutParams(frameParam2);
        fl3.setLayoutParams(frameParam3);
        fl4.setLayoutParams(frameParam4);
        fl5.setLayoutParams(frameParam5);

        // Dividers stay at least 20 dp thick so they can still be grabbed. Example: padValue 4
        // gives dpToPx(4) margins but dpToPx(20) dividers, and curPadding keeps the 20 dp value.
        if (padValue < 20) {
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }

        div1.getLayoutParams().height = curPadding;
        div2.getLayoutParams().height = curPadding;
        div3.getLayoutParams().width = curPadding;
        div4.getLayoutParams().width = curPadding;

        // Each divider is centred on its boundary: div1 on rl1's bottom, div2 on rl2's bottom,
        // div3 on rl4's right edge and div4 on rl6's right edge, shifted back by half its
        // thickness.
        div1.setY((rl1.getHeight()) - (curPadding / 2));
        div2.setY((rl2.getY() + rl2.getHeight()) - (curPadding / 2));
        div3.setX((rl4.getWidth()) - (curPadding / 2));
        div4.setX((rl6.getWidth()) - (curPadding / 2));
    }

    /**
     * The filter calls below reach all five images, including empty ones.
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
    public void setFilterProgress(float progress) {
        img1.setFilterProgress(progress);
        img2.setFilterProgress(progress);
        img3.setFilterProgress(progress);
        img4.setFilterProgress(progress);
        img5.setFilterProgress(progress);
    }

    /**
     * Only div1–div4 get this listener. A divider moves by the change between the current touch
     * point and the grab point, and each of its two neighbours gains or loses that same amount, so
     * their total size stays fixed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                v.bringToFront();
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));

                // The point is in the divider's local frame; since the divider follows the finger,
                // this same grab point is reused on every move event.
                tX = event.getX();
                tY = event.getY();

                break;
            }

            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();

                // A positive delta means the finger moved up or left. Example: grabbed at tY 10,
                // now at local y 25, so dy is -15; div1 moves down 15, rl1 grows by 15, and rl2
                // shrinks by 15 and shifts down 15.
                int dy = (int) (tY - y);
                int dx = (int) (tX - x);

                Log.i("movetest", "tX : " + tX + "  x : " + x + "  dx : " + dx);

                v.bringToFront();

                // div1 may move only while its top stays at or below 0 and its bottom stays no
                // lower than div2's bottom.
                if (v.getId() == R.id.div1) {
                    if (((v.getY() - dy) + v.getHeight()) <= (div2.getY() + div2.getHeight()) && (v.getY() - dy >= 0)) {

                        rl1.getLayoutParams().height = rl1.getLayoutParams().height - dy;

                        // A row whose height goes below zero is hidden rather than laid out with a
                        // negative size.
                        if (rl1.getLayoutParams().height >= 0){
                            rl1.setVisibility(View.VISIBLE);
                        }
                        else {
                            rl1.setVisibility(View.GONE);
                        }

                        rl2.getLayoutParams().height = rl2.getLayoutParams().height + dy;

                        if (rl2.getLayoutParams().height >= 0){
                            rl2.setVisibility(View.VISIBLE);
                        }
                        else {
                            rl2.setVisibility(View.GONE);
                        }

                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                        // rl2 is shifted by the same delta so its top follows the divider while
                        // its bottom stays put.
                        rl2.setY(rl2.getY() - dy);
                        v.setY(v.getY() - dy);
                        v.requestLayout();
                        v.postInvalidate();
                    }
                } else if (v.getId() == R.id.div2) {
                    // div2 stays between div1's top and rl3's bottom.
                    if (((v.getY() - dy) + v.getHeight()) <= (rl3.getY() + rl3.getHeight()) && v.getY() - dy >= div1.getY()) {
                        rl2.getLayoutParams().height = rl2.getLayoutParams().height - dy;
                        if (rl2.getLayoutParams().height >= 0){
                            rl2.setVisibility(View.VISIBLE);
                        }
                        else {
                            rl2.setVisibility(View.GONE);
                        }

                        rl3.getLayoutParams().height = rl3.getLayoutParams().height + dy;
                        if (rl3.getLayoutParams().height >= 0){
                            rl3.setVisibility(View.VISIBLE);
                        }
                        else {
                            rl3.setVisibility(View.GONE);
                        }

                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                        rl3.setY(rl3.getY() - dy);
                        v.setY(v.getY() - dy);
                        v.requestLayout();
                        v.postInvalidate();
                    }
                } else if (v.getId() == R.id.div3) {
                    // div3 works horizontally between 0 and rl5's right edge, trading width
                    // between rl4 and rl5.
                    if (((v.getX() - dx) + v.getWidth()) <= (rl5.getX() + rl5.getWidth()) && v.getX() - dx >= 0) {
                        rl4.getLayoutParams().width = rl4.getLayoutParams().width - dx;
                        if (rl4.getLayoutParams().width >= 0){
                            rl4.setVisibility(View.VISIBLE);
                        }
                        else {
                            rl4.setVisibility(View.GONE);
                        }

                        rl5.getLayoutParams().width = rl5.getLayoutParams().width + dx;
                        if (rl5.getLayoutParams().width >= 0){
                            rl5.setVisibility(View.VISIBLE);
                        }
                        else {
                            rl5.setVisibility(View.GONE);
                        }

                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);

                        rl5.setX(rl5.getX() - dx);
                        rl5.requestLayout();
                        rl5.postInvalidate();
                        v.setX(v.getX() - dx);
                        v.requestLayout();
                        v.postInvalidate();
                    }
                } else {
                    // Since only four views have this listener, this branch handles div4 and
                    // trades width between rl6 and rl7 inside rl7's right edge.
                    if (((v.getX() - dx) + v.getWidth()) <= (rl7.getX() + rl7.getWidth()) && v.getX() - dx >= 0) {
                        rl6.getLayoutParams().width = rl6.getLayoutParams().width - dx;
                        if (rl6.getLayoutParams().width >= 0){
                            rl6.setVisibility(View.VISIBLE);
                        }
                        else {
                            rl6.setVisibility(View.GONE);
                        }

                        rl7.getLayoutParams().width = rl7.getLayoutParams().width + dx;
                        if (rl7.getLayoutParams().width >= 0){
                            rl7.setVisibility(View.VISIBLE);
                        }
                        else {
                            rl7.setVisibility(View.GONE);
                        }

                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                        rl7.setX(rl7.getX() - dx);
                        rl7.requestLayout();
                        rl7.postInvalidate();
                        v.setX(v.getX() - dx);
                        v.requestLayout();
                        v.postInvalidate();
                    }
                }

                break;

            // Drops the highlight set on ACTION_DOWN.
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        // Returning true consumes ACTION_DOWN, so the later move and up events of the same gesture
        // reach this listener.
        return true;
    }

    @Override
    public void onClick(View v) {
        // The tapped image becomes the target, and code 533 marks the pick as a first fill of that
        // cell.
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

    /**
     * The request code passed in decides which branch of onActivityResult handles the picked
     * image.
     */
    private void onGalleryButtonClick(int requestCode) {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.select_picture)), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The focused image, set before each request was started, decides which cell the result
        // goes to.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 533) {
                Bitmap bitmap = null;

                try {
                    bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 5) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // storeBitmap uses set(index), which throws IndexOutOfBoundsException past the
                    // list's end; the padding above prevents that.
                    storeBitmap(focusedView, bitmap);

                    // Unlike the 633 branch, this one calls setImageBitmap so a newly filled cell
                    // gets its MultiTouchListener.
                    setImageBitmap(bitmap, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (requestCode == 633) { // Receive image picked from the gallery to replace the focused one
                Bitmap bitmap = null;
                try {
                    bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // The popup opens only from images that already have a MultiTouchListener,
                    // which setImageBitmap installs after a bitmap is set, so the list already
                    // reaches this index.
                    storeBitmap(focusedView, bitmap);

                    createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (requestCode == 733) { // Receive image from Photoeditor Activity
                // The editor hands back its result through the static PhotoEditor.resultBitmap; a
                // mutable copy is stored.
                Bitmap bitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);

                storeBitmap(focusedView, bitmap);
                createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
            }
        }
    }

    /**
     * In edit mode, each image with a bitmap gets its own MultiTouchListener that can rotate it,
     * reports touches to onTouchCallback and passes events to gdetector.
     */
    private void setImageBitmap(Bitmap bitmap, ImageView imageView) {
        if (bitmap == null) return; // an empty cell's place
        imageView.setImageBitmap(bitmap);
        imageView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imageView.getLayoutParams().height = Dimensions.MATCH_PARENT;

        // A preview fills each cell with CENTER_CROP; edit mode uses FIT_CENTER and relies on the
        // GL runnable's cover scale.
        if (forShowOffOnly) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnTouchListener(new MultiTouchListener()
                    .enableRotation(true)
                    .setOnTouchCallbackListener(this)
                    .setGestureListener(gdetector));
        }
    }

    /**
     * The last image touched becomes the target of the popup's open and edit actions.
     */
    @Override
    public void onTouchCallback(View view) {
        focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View view) {

    }

    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new DoubleTapPopupListener());
    }

    /**
     * onDown and onDoubleTapEvent return true to report the events as handled; onDoubleTap opens
     * the popup.
     */
    class DoubleTapPopupListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // An open popup is dismissed and reopened, so it always appears at the latest double
            // tap.
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();

                RelativeLayout rl = view.findViewById(R.id.main_rel);
                // Shown from main_rel's window with its top-left corner at the finger's raw screen
                // coordinates.
                mPopupWindow.showAtLocation(rl, Gravity.LEFT | Gravity.TOP, x, y);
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
     * The view with id delete is bound to EditPhotoClickListener, which opens PhotoEditor; open
     * re-picks from the gallery and cancel only closes the popup.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.popup_dialog, null);

        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // PopupWindow.setElevation exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }

        TextView editTextView = popupView.findViewById(R.id.delete);
        TextView cancelTextView = popupView.findViewById(R.id.cancel);
        TextView openTextView = popupView.findViewById(R.id.open);

        openTextView.setOnClickListener(new OpenGalleryClickListener());
        editTextView.setOnClickListener(new EditPhotoClickListener());
        cancelTextView.setOnClickListener(new CancelClickListener());
    }

    /**
     * Maps the image to its index 0–4 in the shared list; a view that is none of the five changes
     * nothing.
     */
    private void storeBitmap(View v, Bitmap imageBitmap) {
        if (v == img1) {
            ImageGalleryActivity.selectedBitmaps.set(0, imageBitmap);
        }
        if (v == img2) {
            ImageGalleryActivity.selectedBitmaps.set(1, imageBitmap);
        }
        if (v == img3) {
            ImageGalleryActivity.selectedBitmaps.set(2, imageBitmap);
        }
        if (v == img4) {
            ImageGalleryActivity.selectedBitmaps.set(3, imageBitmap);
        }
        if (v == img5) {
            ImageGalleryActivity.selectedBitmaps.set(4, imageBitmap);
        }
    }

    /**
     * The view must be one of the five images and its entry must hold a bitmap; otherwise bitmap
     * stays null and the copy throws NullPointerException.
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
        if (v == img5) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(4);
        }
        // Returns a mutable copy, so the stored bitmap is not changed through the result.
        return bitmap.copy(bitmap.getConfig(), true);
    }

    /**
     * Code 633 marks the pick as a replacement for focusedView's existing image.
     */
    class OpenGalleryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Code 733 makes onActivityResult read PhotoEditor.resultBitmap when the editor returns.
     */
    class EditPhotoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();

            Bitmap bitmap = getStoredBitmap(focusedView);
            // The editor receives its input through the static PhotoEditor.bitmap, set before the
            // activity is started.
            PhotoEditor.bitmap = bitmap.copy(bitmap.getConfig(), true);

            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);

            startActivityForResult(intent, 733);
        }
    }

    /**
     * Closes the popup without changing any cell.
     */
    class CancelClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
        }
    }
}
