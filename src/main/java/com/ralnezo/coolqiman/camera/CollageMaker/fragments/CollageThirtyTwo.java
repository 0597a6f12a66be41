/*
 * Shows a five-photo collage in a square grid whose row and column bands can be resized by
 * dragging four dividers. Photos come from the shared list ImageGalleryActivity.selectedBitmaps,
 * where index i belongs to img(i+1), and every later pick or edit is written back at that same
 * index. In interactive mode each filled cell gets an ImageGLSurfaceView, a multi-touch listener
 * and a double-tap popup, and a tap on a cell starts an image picker. Filter settings are sent to
 * all five cells at once. With forShowOffOnly set, no listeners or GL views are made and photos
 * are center-cropped.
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

public class CollageThirtyTwo extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener,
        MultiTouchListener.TouchCallbackListener {
    /**
     * The three request codes tell onActivityResult which flow returned: a tap on a cell, the
     * popup's open entry, or the popup's edit entry.
     */
    private static final int REQ_CODE_SELECT_IMAGES = 533;
    private static final int REQ_CODE_PICK_IMAGE_FROM_POPUP = 633;
    private static final int REQ_CODE_EDIT_IMAGE_FROM_POPUP = 733;

    private View view;
    private RelativeLayout rl1, rl2, rl3, rl4, rl5, rl6;
    private FrameLayout fl1, fl2, fl3, fl4, fl5;
    private GLFilterImageView img1, img2, img3, img4, img5;
    private View div1, div2, div3, div4;
    /**
     * Read from the fragment arguments in onViewCreated; when true, no touch or click listeners
     * are attached and createGLViewForImage does nothing.
     */
    private boolean forShowOffOnly;
    /**
     * The cell that picker and editor results are stored into; set by onClick for a tap and by
     * onTouchCallback when a photo is touched.
     */
    private View focusedView;
    /**
     * Touch-down point in the divider's own coordinates. The divider is shifted by each move's
     * difference, so the finger stays near this point in its coordinates and the value is never
     * updated during a drag.
     */
    private float tX = 0, tY = 0;
    private PopupWindow mPopupWindow;
    private GestureDetector gdetector;
    /**
     * Holds the default_padding resource value until the first setGridPadding call, which treats
     * it as dp; after that call it holds pixels, raised to at least 20 dp's worth.
     */
    private int curPadding = 0;
    private int curRadius = 0;

    /**
     * Added to the current time to form each GL view's id, and raised by one per view, so two
     * views made in the same millisecond still get different ids.
     */
    int extraCount = 1;

    /**
     * The flag goes through the argument bundle rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static CollageThirtyTwo newInstance(boolean forShowOffOnly) {
        CollageThirtyTwo fragment = new CollageThirtyTwo();
        Bundle args = new Bundle();
        args.putBoolean("forShowOffOnly", forShowOffOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_32, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        this.view = view;

        // Raw resource integer; it is converted to pixels only when GridPaddingRunnable passes it
        // to setGridPadding.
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

        // Posted so the layout work runs after the current UI pass; optimizeLayout in turn posts
        // the padding step.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        // Must come before the bitmap loop: setImageBitmap hands gdetector to each
        // MultiTouchListener, and it would be null otherwise.
        initGd();

        // Only the first five list entries are used. Null entries are skipped by both helpers, so
        // an empty cell keeps its layout default.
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
        // Until this runs mPopupWindow is null, which onDoubleTap checks for.
        initPopupWindow();
    }

    /**
     * Adds a new GL surface to glview_container. Once that surface exists, it binds the surface to
     * the cell, loads the bitmap, copies img1's filter config so the cell matches the current
     * filter, and scales the image to cover its frame.
     */
    private void createGLViewForImage(final View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);

            extraCount += 1;

            mainImageView.setSurfaceCreatedCallback(new org.wysaid.view.ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // View changes must run on the UI thread, so the setup is posted there from
                    // the surface callback.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        getActivity().runOnUiThread(new ImageSetupRunnable());
                    }
                }

                class ImageSetupRunnable implements Runnable {
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        img.setFilterConfig(img1.getmCurConfig());
                        FrameLayout containerLayout = (FrameLayout) img.getParent();
                        int containerWidth = containerLayout.getWidth(), containerHeight = containerLayout.getHeight();
                        // The larger of the two container-to-image ratios is used so the scaled
                        // image covers its frame on both axes. Example: a 300×200 frame and a
                        // 300×150 size give ratios 1.0 and 1.33, so the scale is 1.33 and the
                        // image covers 400×200.
                        int[] resizeDim = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), containerWidth, containerHeight);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = resizeDim[0];
                        img.getLayoutParams().height = resizeDim[1];
                        float scale;
                        if ((float) containerWidth / (float) resizeDim[0] > (float) containerHeight / (float) resizeDim[1]) {
                            scale = (float) containerWidth / (float) resizeDim[0];
                        } else {
                            scale = (float) containerHeight / (float) resizeDim[1];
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
     * Makes main_rel a square screenWidth wide. It places rl1–rl3 at offsets 0, S_3P and twice
     * S_3P along the second position argument at full width, and rl4–rl6 the same way along the
     * first at full height.
     */
    private void optimizeLayout(View view) {
        RelativeLayout rl = view.findViewById(R.id.main_rel);
        rl.getLayoutParams().width = MainActivity.screenWidth;
        rl.getLayoutParams().height = MainActivity.screenWidth;
        rl.invalidate();

        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl2, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl3, 0, Dimensions.S_3P * 2, Dimensions.MATCH_PARENT, Dimensions.S_3P);

        ImageUtils.optimizeView(rl4, 0, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl5, Dimensions.S_3P, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl6, Dimensions.S_3P * 2, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);

        // Posted so setGridPadding reads band sizes and positions after these layout changes have
        // applied.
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
    }

    @Override
    public void setGridPadding(int p) {
        // p is in dp. Outer edges get the full gap and shared edges half, so two neighbors add up
        // to one full gap. The margins put fl1 on top, fl2–fl4 across the middle, and fl5 at the
        // bottom. Example: 20 px gives fl1 margins 20, 20, 20, 10.
        curPadding = ImageUtils.dpToPx(getActivity(), p);

        RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        p1.setMargins(curPadding, curPadding, curPadding, curPadding / 2);
        RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        p2.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding / 2);
        RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        p3.setMargins(curPadding / 2, curPadding / 2, curPadding / 2, curPadding / 2);
        RelativeLayout.LayoutParams p4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        p4.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding / 2);
        RelativeLayout.LayoutParams p5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        p5.setMargins(curPadding, curPadding / 2, curPadding, curPadding);

        fl1.setLayoutParams(p1);
        fl2.setLayoutParams(p2);
        fl3.setLayoutParams(p3);
        fl4.setLayoutParams(p4);
        fl5.setLayoutParams(p5);

        // The dividers are never thinner than 20 dp, even when the gap is smaller; curPadding
        // keeps this raised value afterwards.
        if (p < 20) {
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }
        div1.getLayoutParams().height = curPadding;
        div2.getLayoutParams().height = curPadding;
        div3.getLayoutParams().width = curPadding;
        div4.getLayoutParams().width = curPadding;

        // Each divider is centered on its band boundary: a band ending at 360 with a 40 px divider
        // puts the divider at 340, spanning 340–380.
        div1.setY(rl1.getHeight() - curPadding / 2);
        div2.setY(rl2.getY() + rl2.getHeight() - curPadding / 2);
        div3.setX(rl4.getWidth() - curPadding / 2);
        div4.setX(rl5.getX() + rl5.getWidth() - curPadding / 2);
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
    public void setFilterProgress(float p) {
        img1.setFilterProgress(p);
        img2.setFilterProgress(p);
        img3.setFilterProgress(p);
        img4.setFilterProgress(p);
        img5.setFilterProgress(p);
    }

    @Override
    public void setEffectProgress(int effect, int progress) {

    }

    @Override
    public int setEffectConfigIndex(int index) {
        return index;
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                v.bringToFront();
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = event.getX();
                tY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float mX = event.getX();
                float mY = event.getY();
                // Example: down at y 20, move to 30 gives yDiff −10, so rl1 grows by 10, rl2
                // shrinks by 10, and rl2 and div1 move down 10.
                int yDiff = (int) (tY - mY);
                int xDiff = (int) (tX - mX);
                v.bringToFront();
                // div1 stays between the top of the grid and the bottom of div2; a move that would
                // cross either limit is ignored.
                if (v.getId() == R.id.div1 && !(v.getY() - yDiff + v.getHeight() > div2.getY() + div2.getHeight()) && !(v.getY() - yDiff < 0)) {
                    rl1.getLayoutParams().height -= yDiff;
                    // A band whose height falls below zero is hidden with GONE; zero still counts
                    // as visible.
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
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                    rl2.setY(rl2.getY() - yDiff);
                    v.setY(v.getY() - yDiff);
                    v.requestLayout();
                    v.postInvalidate();
                } else if (v.getId() == R.id.div2 && !(v.getY() - yDiff + v.getHeight() > rl3.getY() + rl3.getHeight()) && !(v.getY() - yDiff < div1.getY())) {
                    rl2.getLayoutParams().height -= yDiff;
                    if (rl2.getLayoutParams().height >= 0) {
                        rl2.setVisibility(View.VISIBLE);
                    } else {
                        rl2.setVisibility(View.GONE);
                    }
                    rl3.getLayoutParams().height += yDiff;
                    if (rl3.getLayoutParams().height >= 0) {
                        rl3.setVisibility(View.VISIBLE);
                    } else {
                        rl3.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                    rl3.setY(rl3.getY() - yDiff);
                    v.setY(v.getY() - yDiff);
                    v.requestLayout();
                    v.postInvalidate();
                } else if (v.getId() == R.id.div3 && !(v.getX() - xDiff + v.getWidth() > div4.getX() + div4.getWidth()) && !(v.getX() - xDiff < 0)) {
                    rl4.getLayoutParams().width -= xDiff;
                    if (rl4.getLayoutParams().width >= 0) {
                        rl4.setVisibility(View.VISIBLE);
                    } else {
                        rl4.setVisibility(View.GONE);
                    }
                    rl5.getLayoutParams().width += xDiff;
                    if (rl5.getLayoutParams().width >= 0) {
                        rl5.setVisibility(View.VISIBLE);
                    } else {
                        rl5.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                    rl5.setX(rl5.getX() - xDiff);
                    v.setX(v.getX() - xDiff);
                } else if (v.getId() == R.id.div4 && !(v.getX() - xDiff + v.getWidth() > rl6.getX() + rl6.getWidth()) && !(v.getX() - xDiff < div3.getX())) {
                    rl5.getLayoutParams().width -= xDiff;
                    if (rl5.getLayoutParams().width >= 0) {
                        rl5.setVisibility(View.VISIBLE);
                    } else {
                        rl5.setVisibility(View.GONE);
                    }
                    rl6.getLayoutParams().width += xDiff;
                    if (rl6.getLayoutParams().width >= 0) {
                        rl6.setVisibility(View.VISIBLE);
                    } else {
                        rl6.setVisibility(View.GONE);
                    }
                    rl6.setX(rl6.getX() - xDiff);
                    v.setX(v.getX() - xDiff);
                    v.requestLayout();
                    v.postInvalidate();
                } else {
                    // the divider would leave its bounds, so it is not moved
                }

                break;
            case MotionEvent.ACTION_UP:
                // Removes the highlight set on ACTION_DOWN.
                v.setBackgroundColor(Color.TRANSPARENT);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.img1:
                focusedView = img1;
                onGalleryButtonClick(REQ_CODE_SELECT_IMAGES);
                break;
            case R.id.img2:
                focusedView = img2;
                onGalleryButtonClick(REQ_CODE_SELECT_IMAGES);
                break;
            case R.id.img3:
                focusedView = img3;
                onGalleryButtonClick(REQ_CODE_SELECT_IMAGES);
                break;
            case R.id.img4:
                focusedView = img4;
                onGalleryButtonClick(REQ_CODE_SELECT_IMAGES);
                break;
            case R.id.img5:
                focusedView = img5;
                onGalleryButtonClick(REQ_CODE_SELECT_IMAGES);
                break;
            default:
                break;
        }

    }

    /**
     * The request code passed through here picks the branch that handles the result in
     * onActivityResult.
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
            if (requestCode == REQ_CODE_SELECT_IMAGES) {
                try {
                    // The picked image is resampled against screenWidth before use.
                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 5) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // Only this branch calls setImageBitmap, which attaches the multi-touch and
                    // double-tap handling to the cell.
                    storeBitmap(focusedView, bitmap);
                    setImageBitmap(bitmap, (ImageView) focusedView);
                    createGLViewForImage(this.view, (GLFilterImageView) focusedView, bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached from the popup, which only a touched photo's gesture detector can show, so
            // the focused cell already has a list entry to overwrite.
            if (requestCode == REQ_CODE_PICK_IMAGE_FROM_POPUP) {
                try {
                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    storeBitmap(focusedView, bitmap);
                    createGLViewForImage(this.view, (GLFilterImageView) focusedView, bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (requestCode == REQ_CODE_EDIT_IMAGE_FROM_POPUP) {
                // A mutable copy of the editor's result is stored; PhotoEditor.resultBitmap itself
                // is not kept.
                Bitmap bitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, bitmap);
                createGLViewForImage(this.view, (GLFilterImageView) focusedView, bitmap);
            }
        }
    }

    private void setImageBitmap(Bitmap currBitmap, ImageView imageView) {
        // Empty cells have no place in this list yet.
        if (currBitmap == null) return; // an empty cell's place
        imageView.setImageBitmap(currBitmap);
        // In show-off mode the photo is center-cropped. Otherwise it is fit-centered and gets a
        // rotating multi-touch listener that reports touches back here and feeds the double-tap
        // detector.
        imageView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imageView.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if (forShowOffOnly) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnTouchListener(new MultiTouchListener().enableRotation(true).setOnTouchCallbackListener(this).setGestureListener(gdetector));
        }
    }

    @Override
    public void onTouchCallback(View view) {
        focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View view) {
    }


    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new DoubleTapGestureListener());
    }

    /**
     * Turns a double-tap on a photo into the action popup.
     */
    class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // If the popup is already showing, it is closed and then reopened at the finger's raw
            // screen position.
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                int popX = (int) (event.getRawX());
                int popY = (int) (event.getRawY());
                RelativeLayout rellay = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(rellay, Gravity.TOP | Gravity.LEFT, popX, popY);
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
     * Builds the popup once with wrap-content size. The view with id open starts a new pick, the
     * one with id delete starts editing, and cancel only closes it.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setElevation exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.setElevation(5.0f);
        }
        TextView editTextView, cancelButton, openTextView;
        openTextView = layout.findViewById(R.id.open);
        editTextView = layout.findViewById(R.id.delete);
        cancelButton = layout.findViewById(R.id.cancel);

        openTextView.setOnClickListener(new OpenGalleryClickListener());
        editTextView.setOnClickListener(new EditPhotoClickListener());
        cancelButton.setOnClickListener(new DismissPopupClickListener());
    }

    /**
     * Closes the popup and picks a replacement for the focused cell under the popup request code.
     */
    class OpenGalleryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(REQ_CODE_PICK_IMAGE_FROM_POPUP);
        }
    }

    /**
     * Hands a mutable copy of the focused cell's photo to the editor through the static
     * PhotoEditor.bitmap; the edited result comes back under the edit request code.
     */
    class EditPhotoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            Bitmap tempBmp = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = tempBmp.copy(tempBmp.getConfig(), true);
            Intent editIntent = new Intent(getActivity(), PhotoEditor.class);
            editIntent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(editIntent, REQ_CODE_EDIT_IMAGE_FROM_POPUP);
        }
    }

    /**
     * Applies the stored padding once the layout pass from optimizeLayout has finished.
     */
    class GridPaddingRunnable implements Runnable {
        public void run() {
            setGridPadding(curPadding);
        }
    }

    /**
     * Closes the popup without changing any cell.
     */
    class DismissPopupClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Maps a cell to its list index 0–4 by identity and does nothing for any other view. The list
     * must already reach that index, or set throws IndexOutOfBoundsException.
     */
    private void storeBitmap(View imageView, Bitmap bitmap) {
        if (imageView == img1) ImageGalleryActivity.selectedBitmaps.set(0, bitmap);
        if (imageView == img2) ImageGalleryActivity.selectedBitmaps.set(1, bitmap);
        if (imageView == img3) ImageGalleryActivity.selectedBitmaps.set(2, bitmap);
        if (imageView == img4) ImageGalleryActivity.selectedBitmaps.set(3, bitmap);
        if (imageView == img5) ImageGalleryActivity.selectedBitmaps.set(4, bitmap);
    }

    /**
     * Returns a mutable copy of the cell's stored photo. A null entry, or a view that is not one
     * of the five cells, leaves bmp null, and the copy call then throws NullPointerException.
     */
    private Bitmap getStoredBitmap(View imageView) {
        Bitmap bmp = null;
        if (imageView == img1) bmp = ImageGalleryActivity.selectedBitmaps.get(0);
        if (imageView == img2) bmp = ImageGalleryActivity.selectedBitmaps.get(1);
        if (imageView == img3) bmp = ImageGalleryActivity.selectedBitmaps.get(2);
        if (imageView == img4) bmp = ImageGalleryActivity.selectedBitmaps.get(3);
        if (imageView == img5) bmp = ImageGalleryActivity.selectedBitmaps.get(4);
        return bmp.copy(bmp.getConfig(), true);
    }
}
