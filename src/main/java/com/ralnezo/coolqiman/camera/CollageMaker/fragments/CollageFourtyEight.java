/*
 * Shows nine photos in a three by three collage and lets the user resize the grid by dragging
 * divider handles, add or replace photos from a picker, edit them and apply one filter to all of
 * them. onViewCreated finds the views and wires listeners unless the fragment is in preview mode.
 * It then fills cells by position from the static ImageGalleryActivity.selectedBitmaps list and
 * posts the layout work, so sizes are read only after the first layout pass. Each cell's bitmap
 * lives at index 0 to 8 of that list: storeBitmap and getStoredBitmap map a cell view to its
 * index, and onActivityResult writes new or edited photos back there. Padding, corner radius and
 * filter settings arrive through the CollageInterface methods and apply to all nine cells.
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

import static com.ralnezo.coolqiman.camera.CollageMaker.fragments.Dimensions.MATCH_PARENT;
import static com.ralnezo.coolqiman.camera.CollageMaker.fragments.Dimensions.S_3P;

/**
 * Serves as the touch listener for the eight dividers and the click listener for the nine images.
 * It also receives the multi-touch callback that reports which image was touched last.
 */
public class CollageFourtyEight extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * The three request codes let onActivityResult tell apart a pick started by tapping a cell, a
     * pick from the popup's open item, and a return from the photo editor.
     */
    private static final int SELECT_PICTURE = 533;
    private static final int SELECT_PICTURE_OPEN = 633;
    private static final int SELECT_PICTURE_EDIT = 733;

    /**
     * Going by optimizeLayout and the drag code, rl1 to rl3 are three stacked bands. rl4 to rl12
     * are columns taken three at a time, and each set is resized by its own pair of dividers.
     */
    private RelativeLayout rl1, rl2, rl3, rl4, rl5, rl6, rl7, rl8, rl9, rl10, rl11, rl12;
    /**
     * The frames hold the images and carry the margins and rounded corners; setCornerRadius casts
     * each of them to RoundCornerFrameLayout.
     */
    private FrameLayout fl1, fl2, fl3, fl4, fl5, fl6, fl7, fl8, fl9;
    /**
     * div1 and div2 are horizontal handles between the bands; div3 to div8 are vertical handles,
     * two for each set of three columns.
     */
    private View div1, div2, div3, div4, div5, div6, div7, div8;
    private GLFilterImageView img1, img2, img3, img4, img5, img6, img7, img8, img9;

    /**
     * focusedView is the cell that the next picker or editor result is written to. It is set by a
     * tap on an image or by the multi-touch callback.
     */
    private View view, focusedView;
    private boolean forShowOffOnly;
    /**
     * Holds pixels, not dp, once setGridPadding has run. At the end of that method it holds the
     * handle thickness, which can be larger than the margin.
     */
    private int curPadding=0;
    private int curRadius = 0;
    /**
     * Added to the time-based id of each new GL view, so views created in the same millisecond
     * still get different ids.
     */
    int extraCount=1;

    private GestureDetector gdetector;
    private PopupWindow mPopupWindow;

    /**
     * Touch point inside the divider at ACTION_DOWN, kept as the reference for every later move.
     */
    private float tX = 0, tY = 0;

    /**
     * The flag goes into the argument bundle so onViewCreated can read it back, even when the
     * framework recreates the fragment through its empty constructor.
     */
    public static CollageFourtyEight newInstance(boolean forShowOffOnly) {
        CollageFourtyEight fragment = new CollageFourtyEight();
        Bundle args = new Bundle();
        args.putBoolean("forShowOffOnly", forShowOffOnly);
        fragment.setArguments(args);
        return fragment;
    }

    public CollageFourtyEight() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // false leaves attaching the inflated view to the container up to the fragment framework.
        return inflater.inflate(R.layout.fragment_collage_48, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        // The resource value is in dp; setGridPadding converts it to pixels when the posted layout
        // pass applies it.
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);   //padding initialization

        // true means a preview: no drag, click, GL or gesture listeners are attached, and images
        // are center-cropped.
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
        fl9 = view.findViewById(R.id.fl9);

        img1 = view.findViewById(R.id.img1);
        img2 = view.findViewById(R.id.img2);
        img3 = view.findViewById(R.id.img3);
        img4 = view.findViewById(R.id.img4);
        img5 = view.findViewById(R.id.img5);
        img6 = view.findViewById(R.id.img6);
        img7 = view.findViewById(R.id.img7);
        img8 = view.findViewById(R.id.img8);
        img9 = view.findViewById(R.id.img9);


        div1 = view.findViewById(R.id.div1);
        div2 = view.findViewById(R.id.div2);
        div3 = view.findViewById(R.id.div3);
        div4 = view.findViewById(R.id.div4);
        div5 = view.findViewById(R.id.div5);
        div6 = view.findViewById(R.id.div6);
        div7 = view.findViewById(R.id.div7);
        div8 = view.findViewById(R.id.div8);

        // Only the interactive collage gets drag handles and tap-to-pick; the preview keeps its
        // static layout.
        if (!forShowOffOnly) {
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);
            div3.setOnTouchListener(this);
            div4.setOnTouchListener(this);
            div5.setOnTouchListener(this);
            div6.setOnTouchListener(this);
            div7.setOnTouchListener(this);
            div8.setOnTouchListener(this);

            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);
            img4.setOnClickListener(this);
            img5.setOnClickListener(this);
            img6.setOnClickListener(this);
            img7.setOnClickListener(this);
            img8.setOnClickListener(this);
            img9.setOnClickListener(this);

            ImageUtils.blinkMe(getActivity(), div1);
        }
        super.onViewCreated(view, savedInstanceState);
        // Posted so optimizeLayout runs after the first layout pass, when the parent has a size.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        // Must run before the setImageBitmap calls below, because each MultiTouchListener takes
        // gdetector as it is at that moment.
        initGd();
        // Cell n takes list index n minus 1, and each check guards against a shorter list. With
        // three selected photos, only img1 to img3 are filled and the other cells stay empty.
        if (
                ImageGalleryActivity.selectedBitmaps.size() > 0) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(0), img1);
            createGLViewForImage(view, img1,ImageGalleryActivity.selectedBitmaps.get(0));
        }

        if (ImageGalleryActivity.selectedBitmaps.size() > 1) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(1), img2);
            createGLViewForImage(view, img2,ImageGalleryActivity.selectedBitmaps.get(1));
        }

        if (ImageGalleryActivity.selectedBitmaps.size() > 2) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(2), img3);
            createGLViewForImage(view, img3,ImageGalleryActivity.selectedBitmaps.get(2));

        }
        if (ImageGalleryActivity.selectedBitmaps.size() > 3) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(3), img4);
            createGLViewForImage(view, img4,ImageGalleryActivity.selectedBitmaps.get(3));

        }
        if (ImageGalleryActivity.selectedBitmaps.size() > 4) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(4), img5);
            createGLViewForImage(view, img5,ImageGalleryActivity.selectedBitmaps.get(4));

        }

        if (ImageGalleryActivity.selectedBitmaps.size() > 5) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(5), img6);
            createGLViewForImage(view, img6,ImageGalleryActivity.selectedBitmaps.get(5));

        }

        if (ImageGalleryActivity.selectedBitmaps.size() > 6) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(6), img7);
            createGLViewForImage(view, img7,ImageGalleryActivity.selectedBitmaps.get(6));

        }

        if (ImageGalleryActivity.selectedBitmaps.size() > 7) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(7), img8);
            createGLViewForImage(view, img8,ImageGalleryActivity.selectedBitmaps.get(7));

        }

        if (ImageGalleryActivity.selectedBitmaps.size() > 8) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(8), img9);
            createGLViewForImage(view, img9,ImageGalleryActivity.selectedBitmaps.get(8));

        }
        // The popup is built once here and only shown later, on a double tap.
        initPopupWindow();
    }

    /**
     * Creates a fresh GL surface for the cell. Once the surface exists, it binds the surface and
     * the bitmap to the cell image, applies img1's current filter config and sizes the image to
     * cover its frame. It returns early for null and does nothing in preview mode.
     */
    private void createGLViewForImage(View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {

            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            // Casting the millisecond clock to int truncates it; the counter makes two views
            // created in the same millisecond differ.
            mainImageView.setId((int) System.currentTimeMillis() + extraCount++);
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // Checks that the shared list still holds photos when the surface comes up.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        // The work below changes views, which Android allows only on the UI
                        // thread, so it is posted there.
                        getActivity().runOnUiThread(new ApplyBitmapRunnable());
                    }
                }

                class ApplyBitmapRunnable implements Runnable {
                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Copies img1's current filter config so a newly added photo matches the
                        // filter already chosen for the collage.
                        img.setFilterConfig(img1.getmCurConfig());
                        FrameLayout parent = (FrameLayout) img.getParent();
                        int w = parent.getWidth();
                        int h = parent.getHeight();

                        // Fitted size of the bitmap within the frame's width w and height h, as
                        // computed by ImageUtils.getResizeDim.
                        int dim[] = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), w, h);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = dim[0];
                        img.getLayoutParams().height = dim[1];
                        final float scaleX = (float) w/dim[0];
                        final float scaleY = (float) h/dim[1];

                        // Uses the larger of the two ratios on both axes, so the image keeps its
                        // aspect and covers the whole frame. For example, a fitted size of 300 by
                        // 200 in a 300 by 300 frame gives scaleX 1.0 and scaleY 1.5, so both
                        // scales become 1.5.
                        if(scaleX>scaleY){
                            img.setScaleX(scaleX);
                            img.setScaleY(scaleX);
                        }else {
                            img.setScaleX(scaleY);
                            img.setScaleY(scaleY);

                        }

                    }
                }
            });
            ((RelativeLayout) view.findViewById(R.id.glview_container)).addView(mainImageView);
        }
    }

    /**
     * Makes the collage a square as wide as the screen, then places every band and column with
     * size S_3P from Dimensions.
     */
    private void optimizeLayout(View view) {
        RelativeLayout mainRel = view.findViewById(R.id.main_rel);
        mainRel.getLayoutParams().width = MainActivity.screenWidth;
        mainRel.getLayoutParams().height = MainActivity.screenWidth;
        mainRel.invalidate();

        // The bands sit at y offsets 0, S_3P and 2 times S_3P, at full width.
        ImageUtils.optimizeView(rl1, 0, 0, MATCH_PARENT, S_3P);
        ImageUtils.optimizeView(rl2, 0, S_3P, MATCH_PARENT, S_3P);
        ImageUtils.optimizeView(rl3, 0, S_3P * 2, MATCH_PARENT, S_3P);

        // Each set of three columns sits at x offsets 0, S_3P and 2 times S_3P, at full height;
        // the same offsets repeat for rl7 to rl9 and rl10 to rl12.
        ImageUtils.optimizeView(rl4, 0, 0, S_3P,MATCH_PARENT);
        ImageUtils.optimizeView(rl5, S_3P, 0, S_3P,MATCH_PARENT);
        ImageUtils.optimizeView(rl6, S_3P * 2, 0, S_3P,MATCH_PARENT);

        ImageUtils.optimizeView(rl7, 0, 0, S_3P,MATCH_PARENT);
        ImageUtils.optimizeView(rl8, S_3P, 0, S_3P,MATCH_PARENT);
        ImageUtils.optimizeView(rl9, S_3P * 2, 0, S_3P,MATCH_PARENT);

        ImageUtils.optimizeView(rl10, 0, 0, S_3P,MATCH_PARENT);
        ImageUtils.optimizeView(rl11, S_3P, 0, S_3P,MATCH_PARENT);
        ImageUtils.optimizeView(rl12, S_3P * 2, 0, S_3P,MATCH_PARENT);

        // Posted again so the divider positions in setGridPadding read the sizes produced by the
        // layout above, not the old ones.
        view.post(new Runnable() {
            @Override
            public void run() {
                setGridPadding(curPadding);
            }
        });
    }

    /**
     * Keeps the radius in curRadius and applies it to all nine frames. A frame that is not a
     * RoundCornerFrameLayout would throw ClassCastException here.
     */
    @Override
    public void setCornerRadius(int radius) {
        this.curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl5).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl6).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl7).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl8).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl9).setCornerRadius(radius);
    }

    /**
     * Converts padding from dp to pixels, then gives outer edges the full padding and inner edges
     * half, so every gap ends up the same width. With 16 px, fl1 gets 16 on the left and top and 8
     * on the right and bottom, while fl5 gets 8 on every side. The gap between fl1 and fl2 is then
     * 8 plus 8, or 16, matching the outer edge.
     */
    @Override
    public void setGridPadding(int padding) {
        curPadding = ImageUtils.dpToPx(getActivity(), padding);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        params1.setMargins(curPadding, curPadding, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        params2.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        params3.setMargins(curPadding / 2, curPadding, curPadding, curPadding / 2);

        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        params4.setMargins(curPadding, curPadding /2, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        params5.setMargins(curPadding /2, curPadding / 2, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams params6 = (RelativeLayout.LayoutParams) fl6.getLayoutParams();
        params6.setMargins(curPadding /2, curPadding / 2, curPadding, curPadding / 2);

        RelativeLayout.LayoutParams params7 = (RelativeLayout.LayoutParams) fl7.getLayoutParams();
        params7.setMargins(curPadding, curPadding /2, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams params8 = (RelativeLayout.LayoutParams) fl8.getLayoutParams();
        params8.setMargins(curPadding /2, curPadding / 2, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams params9 = (RelativeLayout.LayoutParams) fl9.getLayoutParams();
        params9.setMargins(curPadding /2, curPadding / 2, curPadding, curPadding);


        // Setting the params back makes the frames lay out again with the new margins.
        fl1.setLayoutParams(params1);
        fl2.setLayoutParams(params2);
        fl3.setLayoutParams(params3);
        fl4.setLayoutParams(params4);
        fl5.setLayoutParams(params5);
        fl6.setLayoutParams(params6);
        fl7.setLayoutParams(params7);
        fl8.setLayoutParams(params8);
        fl9.setLayoutParams(params9);


        // The handles get at least the pixel size of 20 dp, so they stay easy to grab even when
        // the visible gap is thin or zero. This overwrites curPadding with the handle size.
        if(padding<20) {
            curPadding = ImageUtils.dpToPx(getActivity(), 20);

        }
        // div1 and div2 are horizontal, so their thickness is a height; the other six are
        // vertical, so theirs is a width.
        div1.getLayoutParams().height = curPadding;
        div2.getLayoutParams().height = curPadding;
        div3.getLayoutParams().width = curPadding;
        div4.getLayoutParams().width = curPadding;
        div5.getLayoutParams().width = curPadding;
        div6.getLayoutParams().width = curPadding;
        div7.getLayoutParams().width = curPadding;
        div8.getLayoutParams().width = curPadding;

        // Subtracting half the thickness centers each handle on the edge it controls. With rl1 at
        // height 360 and a 40 px handle, div1 lands at y 340 and spans 340 to 380.
        div1.setY(rl1.getHeight() - (curPadding / 2));         //div1 sits at the bottom edge of rl1.
        div2.setY((rl2.getY() + rl2.getHeight()) - (curPadding / 2));         //div2 sits at the bottom edge of rl2.

        // div3, div5 and div7 sit on the right edge of the first column in their set; div4, div6
        // and div8 sit on the right edge of the second.
        div3.setX(rl4.getWidth() - (curPadding / 2));
        div4.setX((rl5.getX() + rl5.getWidth()) - (curPadding / 2));
        div5.setX(rl7.getWidth() - (curPadding / 2));
        div6.setX((rl8.getX() + rl8.getWidth()) - (curPadding / 2));
        div7.setX(rl10.getWidth() - (curPadding / 2));
        div8.setX((rl11.getX() + rl11.getWidth()) - (curPadding / 2));

    }




    /**
     * The same filter config goes to all nine cells.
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
        img9.setFilterConfig(config);
    }

    /**
     * The same filter strength goes to all nine cells.
     */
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
    }

    /**
     * The index is handed back as given, and this layout keeps no effect state.
     */
    @Override
    public int setEffectConfigIndex(int index) {
        return index;
    }

    /**
     * Effect changes are neither stored nor applied by this layout.
     */
    @Override
    public void setEffectProgress(int index, int progress) {

    }


    /**
     * Drags a divider handle. Each move shifts the handle and resizes the two neighbours it sits
     * between, so one grows by what the other loses and their total stays the same. Returning true
     * claims the whole gesture, so later move and up events keep arriving.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raised above the cells so the highlighted handle draws over them while it is
                // dragged.
                view.bringToFront();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                // Event coordinates are relative to the handle. Because the handle follows the
                // finger, the grab point stays the same within it and needs no update on later
                // moves.
                tY = event.getY();
                tX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                float moveY = event.getY();
                // Positive when the finger moved up or left. For example, a grab at y 10 followed
                // by a move to y 16 gives diffY of -6: rl1 grows by 6, rl2 shrinks by 6 and moves
                // down 6, and div1 moves down 6.
                int diffY = (int) (tY - moveY);
                int diffX = (int) (tX - moveX);

                view.bringToFront();

                // div1 may move only while it stays at or below the top edge and its bottom stays
                // at or above div2's bottom, so band rl1 cannot pass band rl2's handle.
                if (view.getId() == R.id.div1 && view.getY() - diffY + view.getHeight() <= div2.getY() + div2.getHeight()&& (view.getY() - diffY >= 0)) {

                            rl1.getLayoutParams().height = rl1.getLayoutParams().height - diffY; //rl1 dec
                    // A negative height hides the band instead of leaving it at a negative size.
                    if(rl1.getLayoutParams().height>=0){
                        rl1.setVisibility(View.VISIBLE);
                    }
                    else{
                        rl1.setVisibility(View.GONE);

                    }
                    rl2.getLayoutParams().height = rl2.getLayoutParams().height + diffY; //rl2 inc
                    if(rl2.getLayoutParams().height>=0){
                        rl2.setVisibility(View.VISIBLE);
                    }
                    else{
                        rl2.setVisibility(View.GONE);

                    }
                    // rl2 moves by the same amount its height changes, so its bottom edge, and
                    // with it rl3, stays where it is.
                    rl2.setY(rl2.getY() - diffY);

                    view.setY(view.getY() - diffY);
                    // requestLayout applies the changed layout params, and postInvalidate asks for
                    // a redraw.
                    view.requestLayout();
                    view.postInvalidate();
                } else if (view.getId() == R.id.div2 && view.getY() - diffY + view.getHeight() <= rl3.getY() + rl3.getHeight()&& view.getY()-diffY>=div1.getY()) {

                            rl2.getLayoutParams().height = rl2.getLayoutParams().height - diffY; //rl2 dec

                    if(rl2.getLayoutParams().height>=0){
                        rl2.setVisibility(View.VISIBLE);
                    }
                    else{
                        rl2.setVisibility(View.GONE);

                    }

                    rl3.getLayoutParams().height = rl3.getLayoutParams().height + diffY; //rl3 inc
                    if(rl3.getLayoutParams().height>=0){
                        rl3.setVisibility(View.VISIBLE);
                    }
                    else{
                        rl3.setVisibility(View.GONE);

                    }
                    rl3.setY(rl3.getY() - diffY);

                    view.setY(view.getY() - diffY);
                    view.requestLayout();
                    view.postInvalidate();
                } else if (view.getId() == R.id.div3 && view.getX() - diffX + view.getWidth() <= div4.getX() + div4.getWidth()&& view.getX()-diffX >= 0) {

                    rl4.getLayoutParams().width = rl4.getLayoutParams().width - diffX; //rl4 dec
                    if(rl4.getLayoutParams().width>=0){
                        rl4.setVisibility(View.VISIBLE);
                    }
                    else{
                        rl4.setVisibility(View.GONE);

                    }

                    rl5.getLayoutParams().width = rl5.getLayoutParams().width + diffX; //rl5 inc
                    if(rl5.getLayoutParams().width>=0){
                        rl5.setVisibility(View.VISIBLE);
                    }
                    else{
                        rl5.setVisibility(View.GONE);

                    }
                    Log.i("movetest","rl1 : "+ rl1.getLayoutParams().width+
                    "  rl2 : "+ rl2.getLayoutParams().width);

                    // Moving rl5 by the opposite of its width change keeps its right edge fixed.
                    rl5.setX(rl5.getX() - diffX);

                    view.setX(view.getX() - diffX);
                } else if (view.getId() == R.id.div4 && view.getX() - diffX + view.getWidth() <= rl6.getX() + rl6.getWidth() && view.getX()-diffX >= div3.getX()) {

                    rl5.getLayoutParams().width = rl5.getLayoutParams().width - diffX; //rl5 dec
                    if(rl5.getLayoutParams().width>=0){
                        rl5.setVisibility(View.VISIBLE);
                    }
                    else{
                        rl5.setVisibility(View.GONE);

                    }

                    rl6.getLayoutParams().width = rl6.getLayoutParams().width + diffX; //rl6 inc
                    if(rl6.getLayoutParams().width>=0){
                        rl6.setVisibility(View.VISIBLE);
                    }
                    else{
                        rl6.setVisibility(View.GONE);

                    }
                    rl6.setX(rl6.getX() - diffX);

                    view.setX(view.getX() - diffX);

                    view.requestLayout();
                    view.postInvalidate();
                }
                else if (view.getId() == R.id.div5 && view.getX() - diffX + view.getWidth() <= div6.getX() + div6.getWidth() && view.getX()-diffX >= 0) {

                            rl7.getLayoutParams().width = rl7.getLayoutParams().width - diffX; //rl7 dec
                    if(rl7.getLayoutParams().width>=0){
                        rl7.setVisibility(View.VISIBLE);
                    }
                    else{
                        rl7.setVisibility(View.GONE);

                    }

                    rl8.getLayoutParams().width = rl8.getLayoutParams().width + diffX; //rl8 inc
                    if(rl8.getLayoutParams().width>=0){
                        rl8.setVisibility(View.VISIBLE);
                    }
                    else{
                        rl8.setVisibility(View.GONE);

                    }
                    Log.i("movetest","rl1 : "+ rl1.getLayoutParams().width+
                    "  rl2 : "+ rl2.getLayoutParams().width);

                    rl8.setX(rl8.getX() - diffX);

                    view.setX(view.getX() - diffX);
                } else if (view.getId() == R.id.div6 && view.getX() - diffX + view.getWidth() <= rl9.getX() + rl9.getWidth() && view.getX() - diffX>= div5.getX()) {

                            rl8.getLayoutParams().width = rl8.getLayoutParams().width - diffX; //rl8 dec
                    if(rl8.getLayoutParams().width>=0){
                        rl8.setVisibility(View.VISIBLE);
                    }
                    else{
                        rl8.setVisibility(View.GONE);

                    }

                    rl9.getLayoutParams().width = rl9.getLayoutParams().width + diffX; //rl9 inc
                    if(rl9.getLayoutParams().width>=0){
                        rl9.setVisibility(View.VISIBLE);
                    }
                    else{
                        rl9.setVisibility(View.GONE);

                    }
                    rl9.setX(rl9.getX() - diffX);

                    view.setX(view.getX() - diffX);

                    view.requestLayout();
                    view.postInvalidate();
                }
                else if (view.getId() == R.id.div7 && view.getX() - diffX + view.getWidth() <= div8.getX() + div8.getWidth() && view.getX() - diffX >= 0) {


                            rl10.getLayoutParams().width = rl10.getLayoutParams().width - diffX; //rl10 dec
                    if(rl10.getLayoutParams().width>=0){
                        rl10.setVisibility(View.VISIBLE);
                    }
                    else{
                        rl10.setVisibility(View.GONE);

                    }

                    rl11.getLayoutParams().width = rl11.getLayoutParams().width + diffX; //rl11 inc
                    if(rl11.getLayoutParams().width>=0){
                        rl11.setVisibility(View.VISIBLE);
                    }
                    else{
                        rl11.setVisibility(View.GONE);

                    }
                    Log.i("movetest","rl1 : "+ rl1.getLayoutParams().width+
                    "  rl2 : "+ rl2.getLayoutParams().width);

                    rl11.setX(rl11.getX() - diffX);

                    view.setX(view.getX() - diffX);

                } else if (view.getId() == R.id.div8 && view.getX() - diffX + view.getWidth() <= rl12.getX() + rl12.getWidth() && view.getX() - diffX >= div7.getX()) {

                            rl11.getLayoutParams().width = rl11.getLayoutParams().width - diffX; //rl11 dec
                    if(rl11.getLayoutParams().width>=0){
                        rl11.setVisibility(View.VISIBLE);
                    }
                    else{
                        rl11.setVisibility(View.GONE);

                    }

                    rl12.getLayoutParams().width = rl12.getLayoutParams().width + diffX; //rl12 inc
                    if(rl12.getLayoutParams().width>=0){
                        rl12.setVisibility(View.VISIBLE);
                    }
                    else{
                        rl12.setVisibility(View.GONE);

                    }
                    rl12.setX(rl12.getX() - diffX);

                    view.setX(view.getX() - diffX);

                    view.requestLayout();
                    view.postInvalidate();
                }
                break;
        }
        return true;
    }

    /**
     * Tapping a cell makes it the target and opens the picker; onActivityResult handles the result
     * under SELECT_PICTURE.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img1:
                focusedView = img1;
                onGalleryButtonClick(SELECT_PICTURE);
                break;
            case R.id.img2:
                focusedView = img2;
                onGalleryButtonClick(SELECT_PICTURE);
                break;
            case R.id.img3:
                focusedView = img3;
                onGalleryButtonClick(SELECT_PICTURE);
                break;
            case R.id.img4:
                focusedView = img4;
                onGalleryButtonClick(SELECT_PICTURE);
                break;
            case R.id.img5:
                focusedView = img5;
                onGalleryButtonClick(SELECT_PICTURE);
                break;
            case R.id.img6:
                focusedView = img6;
                onGalleryButtonClick(SELECT_PICTURE);
                break;
            case R.id.img7:
                focusedView = img7;
                onGalleryButtonClick(SELECT_PICTURE);
                break;
            case R.id.img8:
                focusedView = img8;
                onGalleryButtonClick(SELECT_PICTURE);
                break;
            case R.id.img9:
                focusedView = img9;
                onGalleryButtonClick(SELECT_PICTURE);
                break;
        }
    }

    /**
     * Opens a chooser over apps that can pick an image. The request code decides which branch of
     * onActivityResult handles the answer.
     */
    private void onGalleryButtonClick(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), requestCode);
    }

    /**
     * Only results with RESULT_OK are used. A picked image is resampled to the screen width,
     * stored at the focused cell's index and bound to a new GL view. An editor result is copied
     * from PhotoEditor.resultBitmap and handled the same way.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                try {
                    // A read failure is printed as a stack trace, and the cell keeps its old
                    // image.
                    Bitmap selectedImage = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);

                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 9) {
                        // List.set needs its index to exist, so padding to nine lets storeBitmap
                        // write to any cell.
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // The list is written before the GL view is created, so the list and the cell
                    // show the same image.
                    storeBitmap(focusedView, selectedImage);
                    setImageBitmap(selectedImage, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, selectedImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Here the image reaches the cell only through the GL view's callback in
            // createGLViewForImage.
            if (requestCode == SELECT_PICTURE_OPEN) {
                try {
                    Bitmap selectedImage = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    storeBitmap(focusedView, selectedImage);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, selectedImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == SELECT_PICTURE_EDIT) {
                // Bitmap.copy makes a new mutable bitmap, so the cell does not share the editor's
                // result object.
                Bitmap editedBitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, editedBitmap);
                createGLViewForImage(view, (GLFilterImageView) focusedView, editedBitmap);
            }
        }
    }

    /**
     * Shows a bitmap in a cell and fills its frame; nothing happens for null, which marks an empty
     * place in the list. In preview mode the image is center-cropped with no touch handling.
     * Otherwise it fits inside the frame and gets a MultiTouchListener with rotation, this
     * fragment as callback, and the double-tap detector.
     */
    private void setImageBitmap(Bitmap image, ImageView imgView) {
        if (image == null) return; // an empty cell's place
        imgView.setImageBitmap(image);
        imgView.getLayoutParams().width = MATCH_PARENT;
        imgView.getLayoutParams().height = MATCH_PARENT;
        if (forShowOffOnly) {
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            MultiTouchListener multiTouchListener = new MultiTouchListener()
                    .enableRotation(true)
                    .setOnTouchCallbackListener(this)
                    .setGestureListener(gdetector);
            imgView.setOnTouchListener(multiTouchListener);
        }
    }

    /**
     * The image touched last becomes the target for the popup's open and edit actions.
     */
    @Override
    public void onTouchCallback(View view) {
        this.focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View view) {

    }

    /**
     * The detector goes to each MultiTouchListener built in setImageBitmap, which is how double
     * taps on images reach DoubleTapListener.
     */
    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new CollageFourtyEight.DoubleTapListener());
    }

    /**
     * Builds the popup with open, edit and cancel items; the item with id delete is the one wired
     * to editing.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // setElevation exists only from API 21, so older devices show the popup without elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.setElevation(5.0f);
        }

        TextView edit = popUpView.findViewById(R.id.delete);
        TextView cancel = popUpView.findViewById(R.id.cancel);
        TextView open = popUpView.findViewById(R.id.open);
        open.setOnClickListener(new OpenClickListener());
        edit.setOnClickListener(new EditClickListener());
        cancel.setOnClickListener(new CancelClickListener());
    }

    /**
     * Turns a double tap on an image into the popup, placed at the tap's screen position.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            if (mPopupWindow != null) {

                // Dismissing first lets a second double tap move an open popup to the new point.
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }

                // Raw coordinates are screen-based, which matches showAtLocation with LEFT and TOP
                // gravity.
                int x = (int) e.getRawX();
                int y = (int) e.getRawY();

                RelativeLayout mainRel = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(mainRel, Gravity.LEFT | Gravity.TOP, x, y);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        /**
         * Returning true here and in onDoubleTapEvent reports these events to the detector's
         * caller as handled.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }
    }

    /**
     * Closes the popup and opens the picker; under SELECT_PICTURE_OPEN the result replaces the
     * focused cell's image.
     */
    class OpenClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(SELECT_PICTURE_OPEN);
        }
    }

    /**
     * Passes a mutable copy of the focused cell's bitmap to the editor through PhotoEditor.bitmap,
     * then waits for the SELECT_PICTURE_EDIT result.
     */
    class EditClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            // getStoredBitmap looks the bitmap up by the cell's index in the shared list.
            Bitmap image = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = image.copy(image.getConfig(), true);
            Intent editImageIntent = new Intent(getActivity(), PhotoEditor.class);
            editImageIntent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(editImageIntent, SELECT_PICTURE_EDIT);
        }
    }

    class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Writes the image at the given cell's index, from img1 at 0 to img9 at 8; a view that is not
     * one of the nine cells changes nothing. List.set needs the index to exist, which the padding
     * in onActivityResult ensures on the cell-tap path.
     */
    private void storeBitmap(View view, Bitmap image) {

        if (view == img1) {
            ImageGalleryActivity.selectedBitmaps.set(0, image);

        }

        if (view == img2) {
            ImageGalleryActivity.selectedBitmaps.set(1, image);

        }

        if (view == img3) {
            ImageGalleryActivity.selectedBitmaps.set(2, image);

        }

        if (view == img4) {
            ImageGalleryActivity.selectedBitmaps.set(3, image);

        }

        if (view == img5) {
            ImageGalleryActivity.selectedBitmaps.set(4, image);

        }

        if (view == img6) {
            ImageGalleryActivity.selectedBitmaps.set(5, image);

        }

        if (view == img7) {
            ImageGalleryActivity.selectedBitmaps.set(6, image);

        }

        if (view == img8) {
            ImageGalleryActivity.selectedBitmaps.set(7, image);
        }

        if (view == img9) {
            ImageGalleryActivity.selectedBitmaps.set(8, image);
        }

    }

    /**
     * Finds the bitmap stored at the given cell's index and returns a mutable copy, so changes to
     * the copy leave the list's bitmap as it was.
     */
    private Bitmap getStoredBitmap(View view) {
        Bitmap image = null;
        if (view == img1) {
            image = ImageGalleryActivity.selectedBitmaps.get(0);
        }
        if (view == img2) {
            image = ImageGalleryActivity.selectedBitmaps.get(1);
        }
        if (view == img3) {
            image = ImageGalleryActivity.selectedBitmaps.get(2);
        }
        if (view == img4) {
            image = ImageGalleryActivity.selectedBitmaps.get(3);
        }
        if (view == img5) {
            image = ImageGalleryActivity.selectedBitmaps.get(4);
        }
        if (view == img6) {
            image = ImageGalleryActivity.selectedBitmaps.get(5);
        }
        if (view == img7) {
            image = ImageGalleryActivity.selectedBitmaps.get(6);
        }
        if (view == img8) {
            image = ImageGalleryActivity.selectedBitmaps.get(7);
        }
        if (view == img9) {
            image = ImageGalleryActivity.selectedBitmaps.get(8);
        }
        return image.copy(image.getConfig(), true);
    }
}
