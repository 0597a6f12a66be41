/*
 * Shows up to six photos from ImageGalleryActivity.selectedBitmaps in a square grid of three
 * columns, each split into an upper and a lower cell, and lets the user resize columns and rows by
 * dragging five divider views. onViewCreated finds the views and wires listeners unless
 * forShowOffOnly is set. It fills the cells from the shared list by index, then posts
 * optimizeLayout, which sizes the grid and posts setGridPadding to place the dividers. Each filled
 * cell gets an ImageGLSurfaceView whose creation callback hands the bitmap and the current filter
 * to the GLFilterImageView. Tapping a cell, or an action in the popup shown on double tap, starts
 * a picker or the PhotoEditor, and onActivityResult writes the returned bitmap back into
 * selectedBitmaps at the cell's index, using focusedView to know which cell the result belongs to.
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
import android.view.WindowManager;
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
 * The host drives corner radius, padding and filters through CollageInterface; the divider drags,
 * cell taps and image touches come back through the three listener interfaces.
 */
public class CollageThirtyThree extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * rl1 to rl3 are the three columns whose widths div1 and div2 trade; rl4 to rl9 form three
     * upper/lower pairs whose heights div3, div4 and div5 trade.
     */
    private RelativeLayout rl1, rl2, rl3, rl4, rl5, rl6, rl7, rl8, rl9, main_rel;
    private View div1, div2, div3, div4, div5;
    private FrameLayout fl1, fl2, fl3, fl4, fl5, fl6;
    private View view;
    private GLFilterImageView img1, img2, img3, img4, img5, img6;
    /**
     * Touch-down point inside the divider. Because the divider is moved along with the finger,
     * later events report the finger near this point again, so the difference from it is only the
     * step since the last move.
     */
    private float tX = 0, tY = 0;
    private GestureDetector gdetector;
    /**
     * Cell that the next picker or editor result is written to; set by onClick and
     * onTouchCallback, read by storeBitmap and getStoredBitmap.
     */
    private View focusedView;
    private PopupWindow mPopupWindow;
    /**
     * Starts as the dp integer read from resources; after setGridPadding runs it holds pixels, and
     * when the padding is below 20 dp it holds the 20 dp divider thickness instead.
     */
    private int curPadding = 0;
    private int curRadius = 0;
    /**
     * When true the grid is for display only: no divider or click listeners, no GL views, and
     * images are center-cropped.
     */
    private boolean forShowOffOnly;


    /**
     * Puts the flag in the arguments bundle, which the framework keeps when it re-creates the
     * fragment; onViewCreated reads it back.
     */
    public static CollageThirtyThree newInstance(boolean forShowOffOnly) {
        CollageThirtyThree fragment = new CollageThirtyThree();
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
        // The framework attaches the returned view itself, so the layout is inflated without
        // attaching it to container.
        return inflater.inflate(R.layout.fragment_collage_33, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.view = view;
        // Read as a plain integer and later passed to setGridPadding, which treats it as dp.
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);
        forShowOffOnly = getArguments().getBoolean("forShowOffOnly");
        main_rel = view.findViewById(R.id.main_rel);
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

        // Only editable grids get draggable dividers and tappable cells.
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
        // Posted to the view's queue so the sizing runs after this setup has finished and the view
        // is attached.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });


        // Must run before the cells are filled below: setImageBitmap hands gdetector to each
        // image's MultiTouchListener, which would otherwise receive null.
        initGd();

        // Entry i of the shared list goes to cell i+1; a list shorter than six leaves the
        // remaining cells empty, and null entries are skipped by setImageBitmap and
        // createGLViewForImage.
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

        // Built once here; it is only shown later, on a double tap.
        initPopupWindow();
    }

    /**
     * Added to the timestamp-based id so GL views created within the same millisecond still get
     * distinct ids; it grows by one per view.
     */
    int extraCount = 1;

    /**
     * Creates one ImageGLSurfaceView per filled cell and adds it to glview_container; the cell is
     * wired to it only once the GL surface exists, through the callback. Null bitmaps and
     * display-only grids are skipped, so those cells keep whatever setImageBitmap gave them.
     */
    private void createGLViewForImage(View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (forShowOffOnly) return;
        final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
        // The millisecond clock is cast to int, keeping only its low 32 bits; the id only needs to
        // differ between views.
        mainImageView.setId((int) System.currentTimeMillis() + extraCount);
        extraCount++;

        mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
            @Override
            public void surfaceCreated() {

                if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                    // The view changes are posted to the UI thread, the only thread Android allows
                    // to modify views.
                    getActivity().runOnUiThread(new ImageSetupRunnable());
                }
            }


            class ImageSetupRunnable implements Runnable {
                @Override
                public void run() {
                    img.setImageGLSurfaceView(mainImageView);
                    img.setGLBitmap(bitmap);
                    // Copies img1's current filter so a newly set image matches the filter already
                    // applied across the grid.
                    img.setFilterConfig(img1.getmCurConfig());
                    FrameLayout parent = (FrameLayout) img.getParent();
                    int width = parent.getWidth();
                    int height = parent.getHeight();

                    // Fits the bitmap into the cell, then scales it up by the larger of the two
                    // ratios so it covers the whole cell. Example: a 300x400 cell where
                    // getResizeDim returns 300x200 gives ratios 1.0 and 2.0, so scale 2.0 makes it
                    // 600x400, overflowing the width and filling the height.
                    int[] i = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), width, height);
                    // This is also how results 633 and 733 reach the screen, since those paths
                    // never call setImageBitmap.
                    img.setImageBitmap(bitmap);
                    img.getLayoutParams().width = i[0];
                    img.getLayoutParams().height = i[1];
                    float scale = 1.0f;
                    if ((float) width / i[0] > (float) height / i[1]) {
                        scale = (float) width / i[0];
                    } else {
                        scale = (float) height / i[1];
                    }
                    img.setScaleX(scale);
                    img.setScaleY(scale);
                }
            }
        });

        ((RelativeLayout) view.findViewById(R.id.glview_container)).addView(mainImageView);
    }


    /**
     * Makes the grid a square of the screen width and gives each column and row its starting size
     * and offset: the second column starts at S_3P and the third at twice that, while each pair of
     * rows splits at S_2P.
     */
    private void optimizeLayout(View view) {

        RelativeLayout main_rel = view.findViewById(R.id.main_rel);
        main_rel.getLayoutParams().width = MainActivity.screenWidth;
        main_rel.getLayoutParams().height = MainActivity.screenWidth;
        main_rel.invalidate();
        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2, Dimensions.S_3P, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3, Dimensions.S_3P * 2, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);

        ImageUtils.optimizeView(rl4, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl5, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl6, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl7, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl8, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl9, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);

        // Posted so setGridPadding, which reads the rows' and columns' sizes to place the
        // dividers, runs after the new sizes have been laid out.
        view.post(new GridPaddingRunnable());
    }

    /**
     * Applies whatever curPadding holds; on the first run that is still the dp integer from
     * resources.
     */
    class GridPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    @Override
    public void setCornerRadius(int cornerRadius) {
        // Applied to all six cell frames, which must each be a RoundCornerFrameLayout in the
        // layout or the casts fail.
        curRadius = cornerRadius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(cornerRadius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(cornerRadius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(cornerRadius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(cornerRadius);
        ((RoundCornerFrameLayout) fl5).setCornerRadius(cornerRadius);
        ((RoundCornerFrameLayout) fl6).setCornerRadius(cornerRadius);
    }

    @Override
    public void setGridPadding(int gridPadding) {
        // Converts the dp padding to pixels; each cell's outer edges get the full padding and its
        // inner edges half, so two neighbours add up to one full gap, the same as the outer
        // border.
        curPadding = ImageUtils.dpToPx(getActivity(), gridPadding);
        // The margins place fl1 top left, fl2 bottom left, fl3 and fl4 in the middle column, fl5
        // and fl6 on the right. Example with 20 px: fl1 gets 20 on the left and top and 10 on the
        // right and bottom, fl3 has 10 on its left, so the gap between them is 20.
        RelativeLayout.LayoutParams p_fl1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        p_fl1.setMargins(curPadding, curPadding, curPadding / 2, curPadding / 2);
        RelativeLayout.LayoutParams p_fl2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        p_fl2.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding);
        RelativeLayout.LayoutParams p_fl3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        p_fl3.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding / 2);
        RelativeLayout.LayoutParams p_fl4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        p_fl4.setMargins(curPadding / 2, curPadding / 2, curPadding / 2, curPadding);
        RelativeLayout.LayoutParams p_fl5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        p_fl5.setMargins(curPadding / 2, curPadding, curPadding, curPadding / 2);
        RelativeLayout.LayoutParams p_fl6 = (RelativeLayout.LayoutParams) fl6.getLayoutParams();
        p_fl6.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding);
        // Setting the params back makes the frames lay out again with their new margins.
        fl1.setLayoutParams(p_fl1);
        fl2.setLayoutParams(p_fl2);
        fl3.setLayoutParams(p_fl3);
        fl4.setLayoutParams(p_fl4);
        fl5.setLayoutParams(p_fl5);
        fl6.setLayoutParams(p_fl6);


        // Dividers stay at least 20 dp thick so they are easy to grab even when the visible gap is
        // thinner; from here curPadding holds this thickness.
        if (gridPadding < 20) {
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }
        div1.getLayoutParams().width = curPadding;
        div2.getLayoutParams().width = curPadding;
        div3.getLayoutParams().height = curPadding;
        div4.getLayoutParams().height = curPadding;
        div5.getLayoutParams().height = curPadding;
        // Centres each divider on the boundary it controls: with a 360 px rl1 and 60 px thickness,
        // div1 sits at 330 and spans 330 to 390. div2 adds rl2's x because the second column does
        // not start at zero; the horizontal dividers use the upper row's height.
        div1.setX(rl1.getWidth() - curPadding / 2);
        div2.setX(rl2.getX() + rl2.getWidth() - curPadding / 2);
        div3.setY(rl4.getHeight() - curPadding / 2);
        div4.setY(rl6.getHeight() - curPadding / 2);
        div5.setY(rl8.getHeight() - curPadding / 2);

    }

    @Override
    public void setFilterConfig(String config) {
        img1.setFilterConfig(config);
        img2.setFilterConfig(config);
        img3.setFilterConfig(config);
        img4.setFilterConfig(config);
        img5.setFilterConfig(config);
        img6.setFilterConfig(config);
    }

    /**
     * Returns the index unchanged; this grid applies no per-index effects, and setEffectProgress
     * below ignores its input.
     */
    @Override
    public int setEffectConfigIndex(int index) {
        return index;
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
    public void setEffectProgress(int index, int progress) {
    }

    /**
     * Drags a divider: each move shifts the boundary between its two neighbouring columns or rows
     * by the finger's step, growing one side and shrinking the other by the same amount, and moves
     * the second side and the divider with it. Every event is consumed, including steps that are
     * rejected.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raises the divider above the cells so it stays visible and keeps receiving
                // touches while it is highlighted.
                view.bringToFront();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = event.getX();
                tY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                // Both values are positive when the finger moves left or up. Example: a 10 px move
                // to the right gives cx = -10, so rl1 grows by 10, rl2 shrinks by 10 and rl2 and
                // the divider both move 10 to the right.
                int cy = (int) (tY - y);
                int cx = (int) (tX - x);
                view.bringToFront();
                if (view.getId() == R.id.div1) {

                    // A step that would push div1 past div2's right edge or left of 0 is ignored.
                    if (view.getX() - cx + view.getWidth() > div2.getX() + div2.getWidth() || view.getX() - cx < 0) {

                    } else {
                        rl1.getLayoutParams().width -= cx;
                        // A column pushed to a negative width is hidden with GONE instead of being
                        // laid out.
                        if (rl1.getLayoutParams().width >= 0) {
                            rl1.setVisibility(View.VISIBLE);
                        } else {
                            rl1.setVisibility(View.GONE);
                        }
                        rl2.getLayoutParams().width += cx;
                        if (rl2.getLayoutParams().width >= 0) {
                            rl2.setVisibility(View.VISIBLE);
                        } else {
                            rl2.setVisibility(View.GONE);
                        }
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                        rl2.setX(rl2.getX() - cx);
                        view.setX(view.getX() - cx);
                        return true;
                    }
                }

                if (view.getId() == R.id.div2) {
                    // div2 is kept between div1's x and the right edge of rl3.
                    if (view.getX() - cx + view.getWidth() > rl3.getX() + rl3.getWidth() || view.getX() - cx < div1.getX()) {

                    } else {
                        rl2.getLayoutParams().width -= cx;
                        if (rl2.getLayoutParams().width >= 0) {
                            rl2.setVisibility(View.VISIBLE);
                        } else {
                            rl2.setVisibility(View.GONE);
                        }
                        rl3.getLayoutParams().width += cx;
                        if (rl3.getLayoutParams().width >= 0) {
                            rl3.setVisibility(View.VISIBLE);
                        } else {
                            rl3.setVisibility(View.GONE);
                        }
                        rl3.setX(rl3.getX() - cx);
                        view.setX(view.getX() - cx);
                        // The params were changed in place, which does not start a layout by
                        // itself; requesting one from the divider makes its parents measure the
                        // resized columns again.
                        view.requestLayout();
                        view.postInvalidate();

                        return true;
                    }
                }

                if (view.getId() == R.id.div3) {
                    // div3 is kept between the top of the grid and the bottom edge of rl5; div4
                    // and div5 below follow the same rule for their own pairs.
                    if (view.getY() - cy + view.getHeight() > rl5.getY() + rl5.getHeight() || view.getY() - cy < 0) {

                    } else {
                        rl4.getLayoutParams().height -= cy;
                        if (rl4.getLayoutParams().height >= 0) {
                            rl4.setVisibility(View.VISIBLE);
                        } else {
                            rl4.setVisibility(View.GONE);
                        }
                        rl5.getLayoutParams().height += cy;
                        if (rl5.getLayoutParams().height >= 0) {
                            rl5.setVisibility(View.VISIBLE);
                        } else {
                            rl5.setVisibility(View.GONE);
                        }
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                        rl5.setY(rl5.getY() - cy);
                        view.setY(view.getY() - cy);
                        view.requestLayout();
                        view.postInvalidate();

                        return true;
                    }
                }

                if (view.getId() == R.id.div4) {
                    if (view.getY() - cy + view.getHeight() > rl7.getY() + rl7.getHeight() || view.getY() - cy < 0) {

                    } else {
                        rl6.getLayoutParams().height -= cy;
                        if (rl6.getLayoutParams().height >= 0) {
                            rl6.setVisibility(View.VISIBLE);
                        } else {
                            rl6.setVisibility(View.GONE);
                        }
                        rl7.getLayoutParams().height += cy;
                        if (rl7.getLayoutParams().height >= 0) {
                            rl7.setVisibility(View.VISIBLE);
                        } else {
                            rl7.setVisibility(View.GONE);
                        }
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                        rl7.setY(rl7.getY() - cy);
                        view.setY(view.getY() - cy);
                        view.requestLayout();
                        view.postInvalidate();
                        return true;
                    }
                }
                if (view.getId() == R.id.div5) {
                    if (view.getY() - cy + view.getHeight() > rl9.getY() + rl9.getHeight() || view.getY() - cy < 0) {

                    } else {
                        rl8.getLayoutParams().height -= cy;
                        if (rl8.getLayoutParams().height >= 0) {
                            rl8.setVisibility(View.VISIBLE);
                        } else {
                            rl8.setVisibility(View.GONE);
                        }
                        rl9.getLayoutParams().height += cy;
                        if (rl9.getLayoutParams().height >= 0) {
                            rl9.setVisibility(View.VISIBLE);
                        } else {
                            rl9.setVisibility(View.GONE);
                        }
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                        rl9.setY(rl9.getY() - cy);
                        view.setY(view.getY() - cy);
                        view.requestLayout();
                        view.postInvalidate();
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only the highlight is cleared on release; the divider keeps the position the
                // drag left it at.
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        return true;
    }


    /**
     * Remembers the tapped cell, then opens the picker with code 533, the path that can also fill
     * an empty cell.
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
            case R.id.img6:
                focusedView = img6;
                onGalleryButtonClick(533);
                break;
        }

    }

    /**
     * The pick accepts any image type; the chooser's result comes back to this fragment's
     * onActivityResult with reqCode.
     */
    private void onGalleryButtonClick(int reqCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, getResources()
                .getString(R.string.select_picture)), reqCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the cell unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Result of tapping a cell: the bitmap is stored, shown with its touch handling through
        // setImageBitmap, and given a GL view.
        if (requestCode == 533) {
            try {
                Bitmap bit = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                // empty cells keep a null place, so the photo stands at its cell's index
                while (ImageGalleryActivity.selectedBitmaps.size() < 6) {
                    ImageGalleryActivity.selectedBitmaps.add(null);
                }
                storeBitmap(focusedView, bit);
                setImageBitmap(bit, (ImageView) focusedView);
                createGLViewForImage(view, (GLFilterImageView) focusedView, bit);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Result of the popup's open action, which is reached only from a cell that already shows
        // an image, so the list already has its entry and the image already has its touch
        // listener.
        if (requestCode == 633) {
            try {
                Bitmap bit = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                storeBitmap(focusedView, bit);
                createGLViewForImage(view, (GLFilterImageView) focusedView, bit);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Result of the PhotoEditor, read from its static field and copied as a mutable bitmap;
        // the result intent is not used here.
        if (requestCode == 733) {
            Bitmap bit = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
            storeBitmap(focusedView, bit);
            createGLViewForImage(view, (GLFilterImageView) focusedView, bit);
        }


    }

    /**
     * Makes the image fill its cell. Display-only grids crop to fill; editable grids show the
     * whole image and get a rotating MultiTouchListener that reports touches through
     * onTouchCallback and double taps through gdetector.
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
            img.setOnTouchListener(new MultiTouchListener().enableRotation(true).setOnTouchCallbackListener(this).setGestureListener(gdetector));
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
        gdetector = new GestureDetector(getActivity(), new DoubleTapPopupListener());
    }

    class DoubleTapPopupListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // showAtLocation does nothing on a popup that is already showing, so it is dismissed
            // first and reopened at the new tap point.
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                // Raw screen coordinates with TOP|LEFT gravity put the popup's top-left corner at
                // the tap.
                int x = (int) e.getRawX();
                int y = (int) e.getRawY();
                RelativeLayout root = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(root, Gravity.TOP | Gravity.LEFT, x, y);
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

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Builds the popup once: the view with id open starts the picker with code 633, the one with
     * id delete opens the PhotoEditor, and cancel only dismisses.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(
                layout,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // setElevation exists only from API 21, so older devices show the popup without it.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }
        TextView edit = layout.findViewById(R.id.delete);
        TextView cancel = layout.findViewById(R.id.cancel);
        TextView open = layout.findViewById(R.id.open);
        open.setOnClickListener(new OpenGalleryClickListener());
        edit.setOnClickListener(new EditImageClickListener());
        cancel.setOnClickListener(new DismissPopupClickListener());
    }

    class DismissPopupClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
        }
    }

    class OpenGalleryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Hands the PhotoEditor a mutable copy of the focused cell's bitmap through its static field
     * and waits for code 733.
     */
    class EditImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            Bitmap b = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = b.copy(b.getConfig(), true);
            Intent i = new Intent(getActivity(), PhotoEditor.class);
            i.setAction(Intent.ACTION_MAIN);
            startActivityForResult(i, 733);
        }
    }

    /**
     * Finds the cell's index by identity and replaces that list entry; a view that is not one of
     * the six cells stores nothing. The list must already hold an entry at that index.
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
     * Reads the entry by the same identity mapping and returns a mutable copy, so changes to the
     * result leave the list entry untouched. The view must be a cell whose entry is non-null,
     * since copy is called on it.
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
