/*
 * Shows an eight-photo collage of four horizontal bands, each split into a left and a right pane,
 * inside a square sized to the screen width. Photos come from the shared
 * ImageGalleryActivity.selectedBitmaps list, where index 0–7 matches cell img1–img8, and go back
 * into that list after a gallery pick or an edit. onViewCreated finds the views, wires touch and
 * click handlers, fills the cells, and posts the layout pass that sizes bands and places the
 * dividers. Dragging a divider resizes the two panes beside it, and double-tapping a photo opens a
 * popup to replace or edit it. When forShowOffOnly is set the collage is a static preview: no
 * listeners, no GL views, and center-cropped images.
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

/**
 * Acts as its own divider touch handler, cell click handler and multi-touch callback, so
 * focusedView always holds the cell that the popup, the picker result and the editor result act
 * on.
 */
public class CollageFourtyThree extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener,
        MultiTouchListener.TouchCallbackListener {
    /**
     * view is the inflated root, kept for later lookups from callbacks; focusedView is the cell
     * last tapped or touched.
     */
    private View view, focusedView;
    /**
     * rl1–rl4 are the stacked bands moved by div1–div3; rl5/rl6, rl7/rl8, rl9/rl10 and rl11/rl12
     * are the left/right pane pairs resized by div4–div7.
     */
    private RelativeLayout rl1, rl2, rl3, rl4, rl5, rl6, rl7, rl8, rl9, rl10, rl11, rl12;
    /**
     * Cell frames; setCornerRadius casts each to RoundCornerFrameLayout, so the layout must
     * declare them as that type.
     */
    private FrameLayout fl1, fl2, fl3, fl4, fl5, fl6, fl7, fl8;
    private GLFilterImageView img1, img2, img3, img4, img5, img6, img7, img8;
    /**
     * div1–div3 are horizontal drag bars between bands and div4–div7 are vertical bars between
     * panes; setGridPadding sets their thickness and position.
     */
    private View div1, div2, div3, div4, div5, div6, div7;
    private PopupWindow mPopupWindow;
    private GestureDetector gdetector;
    /**
     * Read from the arguments in onViewCreated; true turns off every interaction and GL rendering.
     */
    private boolean forShowOffOnly;
    /**
     * Starts as a dp value from resources, but setGridPadding overwrites it with pixel values.
     */
    private int curPadding = 0;
    private int curRadius = 0;
    /**
     * Added to the clock time so each GL surface view created in the same millisecond still gets a
     * distinct id.
     */
    int extraCount = 1;

    /**
     * The flag goes into the argument bundle rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static CollageFourtyThree newInstance(boolean forShowOffOnly) {
        CollageFourtyThree fragment = new CollageFourtyThree();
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
        return inflater.inflate(R.layout.fragment_collage_43, container, false);
    }

    /**
     * Setup order matters: listeners go on before any image is set, initGd runs before
     * setImageBitmap hands gdetector to each cell's MultiTouchListener, and layout sizing is
     * posted so it runs after the first measure pass.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        // Default gap in dp; GridPaddingTask later passes it to setGridPadding for conversion.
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
        // In preview mode the dividers and cells get no handlers, so the collage cannot be resized
        // or refilled.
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
            // Only the first divider blinks, as a hint that the bars can be dragged.
            ImageUtils.blinkMe(getActivity(), div1);
        }
        super.onViewCreated(view, savedInstanceState);
        // Posted so optimizeLayout runs after the root is attached and measured.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });


        initGd();

        // Each cell is filled only if the shared list reaches its index; with three photos,
        // img1–img3 get images and img4–img8 stay empty.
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
        // Built last; the double-tap listener checks it for null, so a double tap before this line
        // shows nothing.
        initPopupWindow();
    }

    /**
     * Creates an offscreen GL surface that renders the cell's filtered bitmap, and sizes the cell
     * once the surface exists. Null bitmaps (padded empty slots) and preview mode skip it.
     */
    private void createGLViewForImage(final View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            // Clock time plus counter keeps ids distinct when several views are made in one pass;
            // extraCount grows by one per view.
            mainImageView.setId((int) (System.currentTimeMillis() + extraCount));
            extraCount += 1;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // The surface callback may run off the UI thread, so the view work is sent to
                    // the UI thread.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        getActivity().runOnUiThread(new ImageSetupTask());
                    }
                }

                class ImageSetupTask implements Runnable {

                    @Override
                    public void run() {
                        // Links the cell to its GL surface, then gives it the bitmap and the
                        // filter config currently on img1, so a newly loaded photo matches the
                        // filter already on the collage.
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        img.setFilterConfig(img1.getmCurConfig());
                        FrameLayout fl = (FrameLayout) img.getParent();
                        int parentWidth = fl.getWidth();
                        int parentHeight = fl.getHeight();
                        // ar is the bitmap's size fitted to the cell frame, as width and height;
                        // the cell's layout size is set to it.
                        int[] ar = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), parentWidth, parentHeight);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = ar[0];
                        img.getLayoutParams().height = ar[1];
                        // The larger of the two ratios scales the fitted image up until it covers
                        // the whole frame. For a 500×300 frame and ar = 500×250: widthRatio 1.0,
                        // heightRatio 1.2, scale 1.2, so the image shows at 600×300 and fills the
                        // 300 height.
                        float widthRatio = (float) parentWidth / (float) ar[0];
                        float heightRatio = (float) parentHeight / (float) ar[1];
                        float scale = widthRatio > heightRatio ? widthRatio : heightRatio;
                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }

            });
            ((RelativeLayout) view.findViewById(R.id.glview_container)).addView(mainImageView);
        }

    }

    /**
     * Makes the collage a square of screen width, lays the four bands top to bottom at multiples
     * of S_4P, and places each pane pair at x 0 and S_2P. Padding is then posted because
     * setGridPadding reads the bands' new measured sizes to place the dividers.
     */
    private void optimizeLayout(View view) {
        RelativeLayout main = view.findViewById(R.id.main_rel);
        main.getLayoutParams().width = MainActivity.screenWidth;
        main.getLayoutParams().height = MainActivity.screenWidth;
        main.invalidate();
        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_4P);
        ImageUtils.optimizeView(rl2, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT, Dimensions.S_4P);
        ImageUtils.optimizeView(rl3, 0, 2 * Dimensions.S_4P, Dimensions.MATCH_PARENT, Dimensions.S_4P);
        ImageUtils.optimizeView(rl4, 0, 3 * Dimensions.S_4P, Dimensions.MATCH_PARENT, Dimensions.S_4P);
        ImageUtils.optimizeView(rl5, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl6, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl7, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl8, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl9, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl10, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl11, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl12, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        view.post(new GridPaddingTask());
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
    }

    /**
     * Runnable posted by optimizeLayout so grid padding is applied after the bands have their new
     * sizes.
     */
    class GridPaddingTask implements Runnable {

        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    /**
     * Converts padding from dp to px and sets margins so outer edges get a full gap and inner
     * edges get half. Two neighbouring cells then add up to one full gap: padding 10 gives 10dp at
     * the border and 5+5 dp between cells.
     */
    @Override
    public void setGridPadding(int padding) {
        curPadding = ImageUtils.dpToPx(getActivity(), padding);
        RelativeLayout.LayoutParams lfl1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        // fl1 and fl2 are the top row and get a full top margin; fl7 and fl8 get a full bottom
        // margin; odd cells get a full left margin and even cells a full right margin.
        lfl1.setMargins(curPadding, curPadding, curPadding / 2, curPadding / 2);
        RelativeLayout.LayoutParams lfl2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        lfl2.setMargins(curPadding / 2, curPadding, curPadding, curPadding / 2);
        RelativeLayout.LayoutParams lfl3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        lfl3.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding / 2);
        RelativeLayout.LayoutParams lfl4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        lfl4.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding / 2);

        RelativeLayout.LayoutParams lfl5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        lfl5.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding / 2);
        RelativeLayout.LayoutParams lfl6 = (RelativeLayout.LayoutParams) fl6.getLayoutParams();
        lfl6.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding / 2);
        RelativeLayout.LayoutParams lfl7 = (RelativeLayout.LayoutParams) fl7.getLayoutParams();
        lfl7.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding);
        RelativeLayout.LayoutParams lfl8 = (RelativeLayout.LayoutParams) fl8.getLayoutParams();
        lfl8.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding);

        // Setting the params again makes each frame request a new layout with the changed margins.
        fl1.setLayoutParams(lfl1);
        fl2.setLayoutParams(lfl2);
        fl3.setLayoutParams(lfl3);
        fl4.setLayoutParams(lfl4);

        fl5.setLayoutParams(lfl5);
        fl6.setLayoutParams(lfl6);
        fl7.setLayoutParams(lfl7);
        fl8.setLayoutParams(lfl8);


        // Dividers are at least 20dp thick so they stay easy to grab when the gap is small or
        // zero; the check uses the dp argument, and from here on curPadding holds the divider
        // thickness in px.
        if (padding < 20) {
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }
        div1.getLayoutParams().height = curPadding;
        div2.getLayoutParams().height = curPadding;
        div3.getLayoutParams().height = curPadding;
        div4.getLayoutParams().width = curPadding;
        div5.getLayoutParams().width = curPadding;
        div6.getLayoutParams().width = curPadding;
        div7.getLayoutParams().width = curPadding;
        // Each bar is centered on the boundary it controls: its top (or left) is set to the band's
        // bottom (or the pane's width) minus half its thickness.
        div1.setY(rl1.getHeight() - (curPadding / 2));
        div2.setY(rl2.getY() + rl2.getHeight() - (curPadding / 2));
        div3.setY(rl3.getY() + rl3.getHeight() - (curPadding / 2));
        div4.setX(rl5.getWidth() - (curPadding / 2));
        div5.setX(rl7.getWidth() - (curPadding / 2));
        div6.setX(rl9.getWidth() - (curPadding / 2));
        div7.setX(rl11.getWidth() - (curPadding / 2));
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
     * Touch-down point inside the divider. Each move shifts the divider by exactly the finger's
     * travel, so the finger stays at this local point and the value stays valid for the whole drag
     * without being reset.
     */
    private float tY = 0;
    private float tX = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raised so the bar draws above the cells and keeps getting the touches; it is
                // highlighted while held.
                v.bringToFront();
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tY = event.getY();
                tX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.TRANSPARENT);
                break;
            // Other actions, such as ACTION_CANCEL, fall here and leave the highlight on.
            default:
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                // diff is start minus current, so positive means the finger moved up or left.
                // Example: touch at y=10, move to y=25 gives diffY=-15, which grows the upper area
                // by 15 px and shrinks the lower one by 15.
                int diffY = (int) (tY - y);
                int diffX = (int) (tX - x);
                v.bringToFront();

                if (v.getId() == R.id.div1) {
                    // div1 may not go above the top or past div2's bottom edge; breaking out of
                    // the switch ignores this move but still consumes it.
                    if (v.getY() - diffY + v.getHeight() > div2.getY() + div2.getHeight()
                            || v.getY() - diffY < 0) {
                        break;
                    }
                    // The upper band takes what the lower band gives, so their total height stays
                    // the same; a band whose height goes negative is hidden.
                    rl1.getLayoutParams().height -= diffY;
                    if (rl1.getLayoutParams().height >= 0) {
                        rl1.setVisibility(View.VISIBLE);
                    } else {
                        rl1.setVisibility(View.GONE);
                    }
                    rl2.getLayoutParams().height += diffY;
                    if (rl2.getLayoutParams().height >= 0) {
                        rl2.setVisibility(View.VISIBLE);
                    } else {
                        rl2.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                    // The lower band's top edge moves with the divider so it starts where the
                    // upper band now ends.
                    rl2.setY(rl2.getY() - diffY);
                    v.setY(v.getY() - diffY);
                    return true;

                }
                if (v.getId() == R.id.div2) {
                    // div2 stays between div1's top and div3's bottom.
                    if (v.getY() - diffY + v.getHeight() > div3.getY() + div3.getHeight()
                            || v.getY() - diffY < div1.getY()) {
                        break;
                    }
                    rl2.getLayoutParams().height -= diffY;
                    if (rl2.getLayoutParams().height >= 0) {
                        rl2.setVisibility(View.VISIBLE);
                    } else {
                        rl2.setVisibility(View.GONE);
                    }
                    rl3.getLayoutParams().height += diffY;
                    if (rl3.getLayoutParams().height >= 0) {
                        rl3.setVisibility(View.VISIBLE);
                    } else {
                        rl3.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                    rl3.setY(rl3.getY() - diffY);
                    v.setY(v.getY() - diffY);
                    return true;
                }
                if (v.getId() == R.id.div3) {
                    // div3 stays between div2's top and the bottom of the last band, rl4.
                    if (v.getY() - diffY + v.getHeight() > rl4.getY() + rl4.getHeight()
                            || v.getY() - diffY < div2.getY()) {
                        break;
                    }
                    rl3.getLayoutParams().height -= diffY;
                    if (rl3.getLayoutParams().height >= 0) {
                        rl3.setVisibility(View.VISIBLE);
                    } else {
                        rl3.setVisibility(View.GONE);
                    }
                    rl4.getLayoutParams().height += diffY;
                    if (rl4.getLayoutParams().height >= 0) {
                        rl4.setVisibility(View.VISIBLE);
                    } else {
                        rl4.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                    rl4.setY(rl4.getY() - diffY);
                    v.setY(v.getY() - diffY);
                    return true;
                }
                if (v.getId() == R.id.div4) {
                    // Vertical bars do the same on X: width moves from one pane to the other, and
                    // the right pane and the bar move left by diffX. requestLayout and
                    // postInvalidate make the size change show during the drag.
                    if (v.getX() - diffX + v.getWidth() > rl6.getX() + rl6.getWidth()
                            || v.getX() - diffX < 0) {
                        break;
                    }
                    rl5.getLayoutParams().width -= diffX;
                    if (rl5.getLayoutParams().width >= 0) {
                        rl5.setVisibility(View.VISIBLE);
                    } else {
                        rl5.setVisibility(View.GONE);
                    }
                    rl6.getLayoutParams().width += diffX;
                    if (rl6.getLayoutParams().width >= 0) {
                        rl6.setVisibility(View.VISIBLE);
                    } else {
                        rl6.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                    rl6.setX(rl6.getX() - diffX);
                    rl6.requestLayout();
                    rl6.postInvalidate();
                    v.setX(v.getX() - diffX);
                    v.requestLayout();
                    v.postInvalidate();
                    return true;

                }
                if (v.getId() == R.id.div5) {
                    if (v.getX() - diffX + v.getWidth() > rl8.getX() + rl8.getWidth()
                            || v.getX() - diffX < 0) {
                        break;
                    }
                    rl7.getLayoutParams().width -= diffX;
                    if (rl7.getLayoutParams().width >= 0) {
                        rl7.setVisibility(View.VISIBLE);
                    } else {
                        rl7.setVisibility(View.GONE);
                    }
                    rl8.getLayoutParams().width += diffX;
                    if (rl8.getLayoutParams().width >= 0) {
                        rl8.setVisibility(View.VISIBLE);
                    } else {
                        rl8.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                    rl8.setX(rl8.getX() - diffX);
                    rl8.requestLayout();
                    rl8.postInvalidate();
                    v.setX(v.getX() - diffX);
                    v.requestLayout();
                    v.postInvalidate();
                    return true;
                }
                // For div6, only the bounds check is here. If it passes, control skips the div7
                // block and reaches the rl9/rl10 code at the end of the case.
                if (v.getId() == R.id.div6) {
                    if (v.getX() - diffX + v.getWidth() > rl10.getX() + rl10.getWidth()
                            || v.getX() - diffX < 0) {
                        break;
                    }
                }
                // div7 stays between x 0 and the right edge of rl12, and moves width between rl11
                // and rl12.
                if (v.getId() == R.id.div7) {
                    if (v.getX() - diffX + v.getWidth() > rl12.getX() + rl12.getWidth()
                            || v.getX() - diffX < 0) {
                        break;
                    }
                    rl11.getLayoutParams().width -= diffX;
                    if (rl11.getLayoutParams().width >= 0) {
                        rl11.setVisibility(View.VISIBLE);
                    } else {
                        rl11.setVisibility(View.GONE);
                    }
                    rl12.getLayoutParams().width += diffX;
                    if (rl12.getLayoutParams().width >= 0) {
                        rl12.setVisibility(View.VISIBLE);
                    } else {
                        rl12.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                    rl12.setX(rl12.getX() - diffX);
                    rl12.requestLayout();
                    rl12.postInvalidate();
                    v.setX(v.getX() - diffX);
                    v.requestLayout();
                    v.postInvalidate();
                    return true;
                }
                // Only div6 gets here, because every other divider either breaks or returns before
                // this point; it moves width from rl9 to rl10 and shifts rl10 and the bar.
                rl9.getLayoutParams().width -= diffX;
                if (rl9.getLayoutParams().width >= 0) {
                    rl9.setVisibility(View.VISIBLE);
                } else {
                    rl9.setVisibility(View.GONE);
                }
                rl10.getLayoutParams().width += diffX;
                if (rl10.getLayoutParams().width >= 0) {
                    rl10.setVisibility(View.VISIBLE);
                } else {
                    rl10.setVisibility(View.GONE);
                }
                Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                rl10.setX(rl10.getX() - diffX);
                rl10.requestLayout();
                rl10.postInvalidate();
                v.setX(v.getX() - diffX);
                v.requestLayout();
                v.postInvalidate();

                break;
        }

        return true;
    }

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
            default:
                break;
        }
    }

    /**
     * Opens a chooser for any image picker. The result comes back to this fragment's
     * onActivityResult with the given code, which decides what happens to the picked image.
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
        // Cancelled picks or edits change nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 533) {
                try {
                    // The picked image is resampled to screen width before use.
                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 8) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // Stored first, so getStoredBitmap and later rebuilds see the new photo; then
                    // the cell shows it and a GL surface is built for filtering.
                    storeBitmap(focusedView, bitmap);
                    setImageBitmap(bitmap, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Replacement from the popup's open button: the photo is stored and a new GL surface
            // is built, whose setup task sets the cell's image.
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
                // The editor leaves its output in the shared PhotoEditor.resultBitmap; a mutable
                // copy is stored, so later edits to that shared bitmap do not change the cell.
                Bitmap bitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, bitmap);
                createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
            }
        }
    }

    /**
     * Fills the cell with the photo. Empty slots are skipped, so empty cells keep their layout
     * placeholder.
     */
    private void setImageBitmap(Bitmap bitmap, ImageView imageView) {
        if (bitmap == null) return; // an empty cell's place
        imageView.setImageBitmap(bitmap);
        imageView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imageView.getLayoutParams().height = Dimensions.MATCH_PARENT;
        // Preview mode crops to fill with no gestures; edit mode fits the whole image and adds
        // pan/zoom/rotate, with double taps sent to gdetector.
        if (forShowOffOnly) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnTouchListener(new MultiTouchListener().enableRotation(true)
                    .setOnTouchCallbackListener(this).setGestureListener(gdetector));
        }
    }

    @Override
    public void setEffectProgress(int effectIndex, int effectProgress) {
    }

    @Override
    public int setEffectConfigIndex(int currentFilterIndex) {
        return currentFilterIndex;
    }

    @Override
    public void onTouchCallback(View view) {
        focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View view) {

    }

    /**
     * Must run before setImageBitmap, which hands this detector to every cell's touch listener.
     */
    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new DoubleTapListener());
    }

    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the popup layout
        View popupView = inflater.inflate(R.layout.popup_dialog, null);

        // Creating the PopupWindow
        mPopupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Elevation is available only from API 21, so older devices show the popup without a
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.setElevation(5.0f);
        }

        // Get references to the popup's buttons
        TextView edit = popupView.findViewById(R.id.delete);
        TextView cancel = popupView.findViewById(R.id.cancel);
        TextView open = popupView.findViewById(R.id.open);
        // Set click listeners for the popup's buttons
        open.setOnClickListener(new OpenGalleryClickListener());
        edit.setOnClickListener(new EditClickListener());
        cancel.setOnClickListener(new DismissClickListener());
    }

    /**
     * Dismisses the popup, then opens the picker with code 633, which replaces the focused cell's
     * photo.
     */
    class OpenGalleryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Sends a mutable copy of the focused cell's stored photo to the editor through the shared
     * PhotoEditor.bitmap; the result returns under code 733.
     */
    class EditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            Bitmap bitmap = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = bitmap.copy(bitmap.getConfig(), true);
            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, 733);
        }
    }

    class DismissClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Double tap on a photo shows the action popup at the tap's screen position.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mPopupWindow != null) {
                // A popup already showing is closed first, so it reopens at the new tap point
                // instead of staying where it was.
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                int x = (int) e.getRawX();
                int y = (int) e.getRawY();
                RelativeLayout rl = view.findViewById(R.id.main_rel);
                // Raw coordinates are screen-relative, which is what showAtLocation expects with
                // TOP|LEFT gravity; main_rel only supplies the window token.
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

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Writes the bitmap into the slot for the given cell, index 0 for img1 through 7 for img8. A
     * view that is not one of the cells leaves the list unchanged.
     */
    private void storeBitmap(View view, Bitmap bitmap) {
        if (view == img1)
            ImageGalleryActivity.selectedBitmaps.set(0, bitmap);
        if (view == img2)
            ImageGalleryActivity.selectedBitmaps.set(1, bitmap);
        if (view == img3)
            ImageGalleryActivity.selectedBitmaps.set(2, bitmap);
        if (view == img4)
            ImageGalleryActivity.selectedBitmaps.set(3, bitmap);
        if (view == img5)
            ImageGalleryActivity.selectedBitmaps.set(4, bitmap);
        if (view == img6)
            ImageGalleryActivity.selectedBitmaps.set(5, bitmap);
        if (view == img7)
            ImageGalleryActivity.selectedBitmaps.set(6, bitmap);
        if (view == img8)
            ImageGalleryActivity.selectedBitmaps.set(7, bitmap);

    }

    /**
     * Returns a mutable copy of the cell's stored photo, so callers can change it without altering
     * the shared list. Uses the same cell-to-index mapping as storeBitmap.
     */
    private Bitmap getStoredBitmap(View view) {
        Bitmap bitmap = null;
        if (view == img1)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(0);
        if (view == img2)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(1);
        if (view == img3)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(2);
        if (view == img4)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(3);
        if (view == img5)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(4);
        if (view == img6)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(5);
        if (view == img7)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(6);
        if (view == img8)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(7);
        return bitmap.copy(bitmap.getConfig(), true);
    }
}
