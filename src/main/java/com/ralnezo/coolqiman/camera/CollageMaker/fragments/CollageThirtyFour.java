/*
 * Shows up to six photos in a square collage built from the fragment_collage_34 layout, reading
 * them from the shared ImageGalleryActivity.selectedBitmaps list, where index 0 to 5 maps to img1
 * to img6. onViewCreated finds the views and posts the sizing of rows and cells. For each photo
 * present, it sets the plain image and, unless forShowOffOnly is set, a GL surface that takes over
 * once the surface exists. Outside show-off mode, five dividers can be dragged to resize
 * neighbouring cells, a tap on a cell picks a new photo, and a double tap opens a popup to replace
 * or edit the focused cell. Picker and editor results return through onActivityResult, which
 * writes the bitmap into the shared list and builds a new GL view for that cell.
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
 * Serves as the touch listener for the dividers and the click listener for the cells, and as the
 * MultiTouchListener callback so that touching a cell makes it the focused one.
 */
public class CollageThirtyFour extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {
    /**
     * These are the frames whose margins form the grid padding and whose corners setCornerRadius
     * rounds; setGridPadding's margins place fl1 and fl2 in the top row, fl3 and fl4 in the middle
     * and fl5 and fl6 at the bottom, left then right.
     */
    private FrameLayout fl1, fl2, fl3, fl4, fl5, fl6;
    /**
     * rl1 to rl3 are the stacked rows that div1 and div2 resize; div3 sits between rl4 and rl5,
     * div4 between rl6 and rl7, and div5 between rl8 and rl9.
     */
    private RelativeLayout rl1, rl2, rl3, rl4, rl5, rl6, rl7, rl8, rl9;
    private GLFilterImageView img1, img2, img3, img4, img5, img6;
    /**
     * div1 and div2 are horizontal bars whose height is set, and div3 to div5 are vertical bars
     * whose width is set, both to the thickness worked out in setGridPadding.
     */
    private View div1, div2, div3, div4, div5;
    /**
     * curPadding starts as the default from resources and is treated as dp; after setGridPadding
     * it holds pixels, and it ends as the divider thickness rather than the margin.
     */
    private int curPadding = 0, curRadius = 0;
    /**
     * Position of the ACTION_DOWN inside the dragged divider; every move is measured against it.
     */
    private float tX = 0, tY = 0;
    private boolean forShowOffOnly;
    /**
     * focusedView is the cell that picker and editor results are written to; a cell click sets it,
     * and so does a touch on the cell through onTouchCallback.
     */
    private View view, focusedView;
    private PopupWindow mPopupWindow;
    private GestureDetector gdetector;
    /**
     * Added to the time-based id of each GL surface, so that two surfaces made in the same
     * millisecond still get different ids.
     */
    int extraCount = 1;

    public CollageThirtyFour() {
    }

    /**
     * Puts the flag in the arguments bundle, which the framework keeps when it recreates the
     * fragment; onViewCreated reads it back.
     */
    public static CollageThirtyFour newInstance(boolean forShowOffOnly) {
        CollageThirtyFour fragment = new CollageThirtyFour();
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
        return inflater.inflate(R.layout.fragment_collage_34, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Kept so that later callbacks, such as activity results and the double tap, can reach
        // views under the root.
        this.view = view;
        this.curPadding = getActivity().getResources().getInteger(R.integer.default_padding);
        this.forShowOffOnly = getArguments().getBoolean("forShowOffOnly");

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

        // In show-off mode the collage is for display only: no divider dragging, no cell taps, and
        // setImageBitmap adds no multi-touch handling.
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

        // Posted rather than called directly, so that the sizing runs on a later pass of the main
        // thread than view creation.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        // Must run before the setImageBitmap calls, because setImageBitmap hands gdetector to each
        // cell's MultiTouchListener; until then gdetector is null.
        initGd();
        // A cell is filled only if the list has that many entries; with three photos, img4 to img6
        // stay empty. Both helpers skip a null entry.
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
        // Built once here and reused for every double tap.
        initPopupWindow();
    }

    /**
     * Does nothing for a null bitmap. In show-off mode it adds no GL view, which leaves the plain
     * image from setImageBitmap.
     */
    private void createGLViewForImage(View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            ++extraCount;
            // The GL surface is not usable when created, so binding waits for this callback, which
            // then moves to the UI thread because it changes views.
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                img.setImageGLSurfaceView(mainImageView);
                                img.setGLBitmap(bitmap);
                                // Copies img1's current filter, so a newly placed photo gets the
                                // filter already applied to the collage.
                                img.setFilterConfig(img1.getmCurConfig());
                                // scale the image view so that it covers the whole frame
                                FrameLayout frameLayout = (FrameLayout) img.getParent();
                                int frameWidth = frameLayout.getWidth();
                                int frameHeight = frameLayout.getHeight();
                                int[] newDim = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), frameWidth ,frameHeight);
                                img.setImageBitmap(bitmap);
                                img.getLayoutParams().width = newDim[0];
                                img.getLayoutParams().height = newDim[1];
                                // The larger of the two frame-to-image ratios is used so that both
                                // sides reach the frame. Example: a 540x360 frame and newDim
                                // 540x300 give scaleX 1.0 and scaleY 1.2, so the scale is 1.2 and
                                // the image reaches 648x360, overflowing the width instead of
                                // leaving bands.
                                float scaleX = (float) frameWidth / (float) newDim[0];
                                float scaleY = (float) frameHeight / (float) newDim[1];
                                float scale = scaleX > scaleY ? scaleX : scaleY;
                                img.setScaleX(scale);
                                img.setScaleY(scale);
                            }
                        });
                    }
                }
            });
            // Each call adds a new surface to glview_container, including when a cell's photo is
            // replaced.
            RelativeLayout glContainer = view.findViewById(R.id.glview_container);
            glContainer.addView(mainImageView);
        }
    }

    /**
     * Makes the collage a square with a side of the screen width, then places rows and cells in
     * pixels from Dimensions before the padding pass.
     */
    private void optimizeLayout(View view) {
        RelativeLayout mainRel = view.findViewById(R.id.main_rel);
        mainRel.getLayoutParams().width = MainActivity.screenWidth;
        mainRel.getLayoutParams().height = MainActivity.screenWidth;
        mainRel.invalidate();

        // The rows sit at y 0, S_3P and twice S_3P, each S_3P tall and full width.
        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl2, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl3, 0, Dimensions.S_3P * 2, Dimensions.MATCH_PARENT, Dimensions.S_3P);

        // In each pair the left cell starts at x 0 and the right cell at x S_2P, both S_2P wide
        // and full height; rl6/rl7 and rl8/rl9 repeat the pattern.
        ImageUtils.optimizeView(rl4, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl5, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);

        ImageUtils.optimizeView(rl6, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl7, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);

        ImageUtils.optimizeView(rl8, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl9, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);

        // Posted again so that the divider positions in setGridPadding read row and cell sizes
        // after these layout params have been applied.
        view.post(new Runnable() {
            @Override
            public void run() {
                setGridPadding(curPadding);
            }
        });
    }

    @Override
    public int setEffectConfigIndex(int index) {
        return index;
    }

    @Override
    public void setCornerRadius(int radius) {
        // The casts below require fl1 to fl6 to be RoundCornerFrameLayout in the layout; otherwise
        // they throw ClassCastException.
        this.curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(this.curRadius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(this.curRadius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(this.curRadius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(this.curRadius);
        ((RoundCornerFrameLayout) fl5).setCornerRadius(this.curRadius);
        ((RoundCornerFrameLayout) fl6).setCornerRadius(this.curRadius);
    }

    @Override
    public void setGridPadding(final int padding) {
        // The padding arrives in dp and is turned into pixels here.
        this.curPadding = ImageUtils.dpToPx(getActivity(), padding);

        // Outer edges get the full padding and inner edges half, so two neighbouring frames add up
        // to one full gap. Example: 10dp at density 2 is 20px, so fl1 gets 20 on the left and top
        // and 10 on the right and bottom, and fl2 gets 10 on the left.
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        lp1.setMargins(this.curPadding, this.curPadding, this.curPadding / 2, this.curPadding / 2);
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        lp2.setMargins(this.curPadding / 2, this.curPadding, this.curPadding, this.curPadding / 2);
        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        lp3.setMargins(this.curPadding, this.curPadding / 2, this.curPadding / 2, this.curPadding / 2);
        RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        lp4.setMargins(this.curPadding / 2, this.curPadding / 2, this.curPadding, this.curPadding / 2);
        RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        lp5.setMargins(this.curPadding, this.curPadding / 2, this.curPadding / 2, this.curPadding);
        RelativeLayout.LayoutParams lp6 = (RelativeLayout.LayoutParams) fl6.getLayoutParams();
        lp6.setMargins(this.curPadding / 2, this.curPadding / 2, this.curPadding, this.curPadding);

        // Setting the params back makes the frames lay out again with the new margins.
        this.fl1.setLayoutParams(lp1);
        this.fl2.setLayoutParams(lp2);
        this.fl3.setLayoutParams(lp3);
        this.fl4.setLayoutParams(lp4);
        this.fl5.setLayoutParams(lp5);
        this.fl6.setLayoutParams(lp6);

        // Below 20dp the dividers are drawn 20dp thick instead of matching the padding; from here
        // on curPadding holds the divider thickness, not the margin.
        if (padding < 20) {
            this.curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }

        div1.getLayoutParams().height = this.curPadding;
        div2.getLayoutParams().height = this.curPadding;
        div3.getLayoutParams().width = this.curPadding;
        div4.getLayoutParams().width = this.curPadding;
        div5.getLayoutParams().width = this.curPadding;

        // Each divider is centred on the boundary it controls by backing off half its thickness.
        // Example: with rl1 360px tall and a thickness of 40px, div1 sits at y 340 and covers 340
        // to 380.
        div1.setY(rl1.getHeight() - (this.curPadding / 2));
        div2.setY((rl2.getY() + rl2.getHeight() - (this.curPadding / 2)));

        // The vertical dividers use only the left cell's width, because each left cell starts at x
        // 0.
        div3.setX(rl4.getWidth() - (this.curPadding / 2));
        div4.setX(rl6.getWidth() - (this.curPadding / 2));
        div5.setX(rl8.getWidth() - (this.curPadding / 2));
    }

    @Override
    public void setFilterConfig(String name) {
        // The same filter goes to all six cells, including empty ones.
        img1.setFilterConfig(name);
        img2.setFilterConfig(name);
        img3.setFilterConfig(name);
        img4.setFilterConfig(name);
        img5.setFilterConfig(name);
        img6.setFilterConfig(name);
    }

    @Override
    public void setEffectProgress(int effectNumber, int progress) {

    }

    @Override
    public void setFilterProgress(float progress) {
        img1.setFilterProgress(progress);
        img2.setFilterProgress(progress);
        img3.setFilterProgress(progress);
        img4.setFilterProgress(progress);
        img5.setFilterProgress(progress);
        img6.setFilterProgress(progress);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Drives the divider drags; returning true keeps the move and up events coming to this
        // listener.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Brought to the front so the divider draws above the cells while it is dragged;
                // it keeps the divColor tint until ACTION_UP.
                v.bringToFront();
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                // These coordinates are relative to the divider itself.
                tX = event.getX();
                tY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.TRANSPARENT);
                break;
            case MotionEvent.ACTION_MOVE:
                float xCurrent = event.getX();
                float yCurrent = event.getY();
                // Each move shifts the divider by the offset, so the finger stays near its down
                // point in the divider's coordinates; tY minus the current y is therefore the step
                // since the last move, positive when dragging up. Example: down at y 10 and the
                // next move at y 14 give offsetY -4.
                int offsetY = (int) (tY - yCurrent);
                int offsetX = (int) (tX - xCurrent);
                v.bringToFront();
                // With div1, rl1 grows and rl2 shrinks by the same step, which keeps the two rows'
                // total height. With offsetY -4, rl1 gains 4px, rl2 loses 4px, and rl2 and the
                // divider both move 4px down. The move is refused if the divider would go above 0
                // or past div2's bottom.
                if (v.getId() == R.id.div1) {
                    if (!((v.getY() - offsetY + v.getHeight()) > (div2.getY() + div2.getHeight())) && !(v.getY() - offsetY < 0)) {
                        rl1.getLayoutParams().height -= offsetY;
                        // A row whose height drops below zero is set GONE, and it shows again once
                        // the height is back at zero or more.
                        if (rl1.getLayoutParams().height >= 0) rl1.setVisibility(View.VISIBLE);
                        else rl1.setVisibility(View.GONE);
                        rl2.getLayoutParams().height += offsetY;
                        if (rl2.getLayoutParams().height >= 0) rl2.setVisibility(View.VISIBLE);
                        else rl2.setVisibility(View.GONE);
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                        rl2.setY(rl2.getY() - offsetY);
                        v.setY(v.getY() - offsetY);
                        v.requestLayout();
                        v.postInvalidate();
                        // This break sits inside the bounds check, so a refused div1 move falls
                        // through the later id checks, none of which match, and ends at the break
                        // after the div4 check.
                        break;
                    }
                }
                // div2 works the same way between rl2 and rl3, bounded above by div1's position
                // and below by rl3's bottom edge.
                if (v.getId() == R.id.div2) {
                    if (!((v.getY() - offsetY + v.getHeight()) > (rl3.getY() + rl3.getHeight())) && !(v.getY() - offsetY < div1.getY())) {
                        rl2.getLayoutParams().height -= offsetY;
                        if (rl2.getLayoutParams().height >= 0) rl2.setVisibility(View.VISIBLE);
                        else rl2.setVisibility(View.GONE);
                        rl3.getLayoutParams().height += offsetY;
                        if (rl3.getLayoutParams().height >= 0) rl3.setVisibility(View.VISIBLE);
                        else rl3.setVisibility(View.GONE);
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                        rl3.setY(rl3.getY() - offsetY);
                        v.setY(v.getY() - offsetY);
                        v.requestLayout();
                        v.postInvalidate();
                        break;
                    }
                }

                // div3 works on widths: rl4 takes the drag, and rl5 gives it up and shifts, with
                // the divider kept between x 0 and rl5's right edge.
                if (v.getId() == R.id.div3) {
                    if (!((v.getX() - offsetX + v.getWidth()) > (rl5.getX() + rl5.getWidth())) && !(v.getX() - offsetX < 0)) {
                        rl4.getLayoutParams().width -= offsetX;
                        if (rl4.getLayoutParams().width >= 0) rl4.setVisibility(View.VISIBLE);
                        else rl4.setVisibility(View.GONE);
                        rl5.getLayoutParams().width += offsetX;
                        if (rl5.getLayoutParams().width >= 0) rl5.setVisibility(View.VISIBLE);
                        else rl5.setVisibility(View.GONE);
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                        rl5.setX(rl5.getX() - offsetX);
                        // rl5 is laid out again along with the divider, because both its width and
                        // its x changed.
                        rl5.requestLayout();
                        rl5.postInvalidate();
                        v.setX(v.getX() - offsetX);
                        v.requestLayout();
                        v.postInvalidate();
                        break;
                    }
                }

                // div5 follows the same rule for rl8 and rl9, bounded by rl9's right edge.
                if (v.getId() == R.id.div5) {
                    if (!((v.getX() - offsetX + v.getWidth()) > (rl9.getX() + rl9.getWidth())) && !(v.getX() - offsetX < 0)) {
                        rl8.getLayoutParams().width -= offsetX;
                        if (rl8.getLayoutParams().width >= 0) rl8.setVisibility(View.VISIBLE);
                        else rl8.setVisibility(View.GONE);
                        rl9.getLayoutParams().width += offsetX;
                        if (rl9.getLayoutParams().width >= 0) rl9.setVisibility(View.VISIBLE);
                        else rl9.setVisibility(View.GONE);
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                        rl9.setX(rl9.getX() - offsetX);
                        rl9.requestLayout();
                        rl9.postInvalidate();
                        v.setX(v.getX() - offsetX);
                        v.requestLayout();
                        v.postInvalidate();
                        break;
                    }
                }

                // Any id other than div4 ends the move here, and so does a div4 move that would
                // leave the span from x 0 to rl7's right edge.
                if (v.getId() != R.id.div4 || (v.getX() - offsetX + v.getWidth()) > (rl7.getX() + rl7.getWidth()) || v.getX() - offsetX < 0) {
                    // the divider would leave its bounds, so it is not moved
                    break;
                }
                // div4, within its bounds, resizes rl6 and rl7
                rl6.getLayoutParams().width -= offsetX;
                if (rl6.getLayoutParams().width >= 0) rl6.setVisibility(View.VISIBLE);
                else rl6.setVisibility(View.GONE);
                rl7.getLayoutParams().width += offsetX;
                if (rl7.getLayoutParams().width >= 0) rl7.setVisibility(View.VISIBLE);
                else rl7.setVisibility(View.GONE);
                Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                rl7.setX(rl7.getX() - offsetX);
                rl7.requestLayout();
                rl7.postInvalidate();
                v.setX(v.getX() - offsetX);
                v.requestLayout();
                v.postInvalidate();
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Every cell tap uses request code 533, the plain replace path; focusedView records which
        // cell the result belongs to.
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
        }
    }

    private void onGalleryButtonClick(int requestCode) {
        // A chooser over ACTION_PICK for any image type; the answer arrives in onActivityResult
        // with the request code given here.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Three request codes are handled: 533 from a cell tap, 633 from the popup's open item and
        // 733 from PhotoEditor. Results other than RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 533) {
                try {
                    // The picked image is resampled against the screen width before use.
                    Bitmap bmp = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 6) {
                        // Example: with two photos chosen and img5 tapped, four nulls are added,
                        // so that set(4) in storeBitmap has a slot.
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // Stores the photo in the shared list, sets the plain image with its touch
                    // handling, then builds a new GL surface for the cell.
                    storeBitmap(focusedView, bmp);
                    setImageBitmap(bmp, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == 633) {
                try {
                    Bitmap bmp = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // Only the list entry and a new GL view change here; the touch listener that
                    // the cell got with its first photo stays.
                    storeBitmap(focusedView, bmp);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == 733) {
                // The editor's result is copied as a mutable bitmap before it is stored, so the
                // cell does not share the editor's bitmap object.
                Bitmap bitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, bitmap);
                createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
            }
        }
    }

    /**
     * Fills the cell to its parent. Show-off mode crops to fill; edit mode fits the whole image
     * and attaches MultiTouchListener with rotation on, this fragment as callback and gdetector
     * for double taps.
     */
    private void setImageBitmap(Bitmap bmp, ImageView img) {
        if (bmp == null) return; // an empty cell's place
        img.setImageBitmap(bmp);
        img.getLayoutParams().width = Dimensions.MATCH_PARENT;
        img.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if (forShowOffOnly) img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        else {
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setOnTouchListener(new MultiTouchListener().enableRotation(true).setOnTouchCallbackListener(this).setGestureListener(gdetector));
        }
    }

    @Override
    public void onTouchUpCallback(View view) {

    }

    @Override
    public void onTouchCallback(View view) {
        // Any touch on a cell makes it the target of the popup's open and edit items.
        focusedView = view;
    }

    private void initGd() {
        // onDown and onDoubleTapEvent return true to report those events as handled; onDoubleTap
        // opens the cell popup.
        gdetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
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

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // An open popup is closed first so that it reopens at the new spot; the raw x and
                // y are screen coordinates, used as offsets from the top left.
                if (null != mPopupWindow) {
                    if (mPopupWindow.isShowing()) mPopupWindow.dismiss();
                    int x = (int) e.getRawX();
                    int y = (int) e.getRawY();
                    RelativeLayout rl = view.findViewById(R.id.main_rel);
                    mPopupWindow.showAtLocation(rl, Gravity.TOP | Gravity.LEFT, x, y);
                }
                return true;
            }
        });
    }

    private void initPopupWindow() {
        // The popup wraps its content; each of its three items dismisses it before acting.
        LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = mLayoutInflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setElevation exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) mPopupWindow.setElevation(5.0f);
        TextView edit = popupView.findViewById(R.id.delete);
        TextView cancel = popupView.findViewById(R.id.cancel);
        TextView open = popupView.findViewById(R.id.open);

        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                onGalleryButtonClick(633);
            }
        });

        // The view with id delete, held as edit, passes a mutable copy of the focused cell's
        // stored bitmap to PhotoEditor through its static field and waits for request code 733.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                Bitmap s = getStoredBitmap(focusedView);
                PhotoEditor.bitmap = s.copy(s.getConfig(), true);
                Intent intent = new Intent(getActivity(), PhotoEditor.class);
                intent.setAction(Intent.ACTION_MAIN);
                startActivityForResult(intent, 733);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
    }

    /**
     * Maps a cell to its index by identity, img1 to 0 through img6 to 5; any other view leaves the
     * list unchanged. set requires the list to already reach that index.
     */
    private void storeBitmap(View view, Bitmap bmp) {
        if (view == img1) ImageGalleryActivity.selectedBitmaps.set(0, bmp);
        if (view == img2) ImageGalleryActivity.selectedBitmaps.set(1, bmp);
        if (view == img3) ImageGalleryActivity.selectedBitmaps.set(2, bmp);
        if (view == img4) ImageGalleryActivity.selectedBitmaps.set(3, bmp);
        if (view == img5) ImageGalleryActivity.selectedBitmaps.set(4, bmp);
        if (view == img6) ImageGalleryActivity.selectedBitmaps.set(5, bmp);
    }

    /**
     * Looks up the same index as storeBitmap and returns a mutable copy, so edits on the result do
     * not change the stored bitmap.
     */
    private Bitmap getStoredBitmap(View view) {
        Bitmap bmp = null;
        if (view == img1) bmp = ImageGalleryActivity.selectedBitmaps.get(0);
        if (view == img2) bmp = ImageGalleryActivity.selectedBitmaps.get(1);
        if (view == img3) bmp = ImageGalleryActivity.selectedBitmaps.get(2);
        if (view == img4) bmp = ImageGalleryActivity.selectedBitmaps.get(3);
        if (view == img5) bmp = ImageGalleryActivity.selectedBitmaps.get(4);
        if (view == img6) bmp = ImageGalleryActivity.selectedBitmaps.get(5);
        return bmp.copy(bmp.getConfig(), true);
    }
}
