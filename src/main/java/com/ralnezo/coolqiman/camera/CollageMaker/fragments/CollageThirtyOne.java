/*
 * Builds a five-cell photo collage on a square canvas. The canvas is split by three column
 * containers (rl1 to rl3) and three row containers (rl4 to rl6), with four draggable dividers that
 * trade space between neighbouring containers. onViewCreated wires the views, then posts
 * optimizeLayout, which sizes the canvas and in turn posts setGridPadding to place margins and
 * dividers once sizes exist. Photos come from the shared static
 * ImageGalleryActivity.selectedBitmaps list, whose indexes 0 to 4 map to img1 to img5; the picker,
 * the photo editor and the double-tap popup all write back into that list through storeBitmap. In
 * editing mode each shown photo also gets its own ImageGLSurfaceView, and filter calls fan out to
 * all five cells.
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
 * Serves as its own divider touch listener, cell click listener and MultiTouchListener callback,
 * so all cell interaction funnels into the fields below.
 */
public class CollageThirtyOne extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * onTouch resizes these in neighbouring pairs, so dragging one divider moves a single column
     * or row boundary.
     */
    private RelativeLayout  rl1, rl2, rl3, rl4, rl5, rl6;
    /**
     * Frames holding the five images; setGridPadding sets their margins, and setCornerRadius
     * expects each one to be a RoundCornerFrameLayout.
     */
    private FrameLayout     fl1, fl2, fl3, fl4, fl5;
    /**
     * Cells whose identity maps to selectedBitmaps indexes 0 to 4 in storeBitmap and
     * getStoredBitmap.
     */
    private GLFilterImageView img1, img2, img3, img4, img5;
    /**
     * div1 and div2 are vertical dividers between columns (their width is set); div3 and div4 are
     * horizontal dividers between rows (their height is set).
     */
    private View            div1, div2, div3, div4;

    /**
     * Touch-down point inside the dragged divider. Event coordinates are relative to the divider,
     * which moves with the finger, so the finger's offset from this point is each drag step.
     */
    private float tX = 0, tY = 0;
    /**
     * Holds the raw default_padding resource value before the first setGridPadding, and afterwards
     * the divider thickness in pixels, never less than the pixel size of 20 dp.
     */
    private int   curPadding = 0;
    private int   curRadius  = 0;

    /**
     * view is the root layout, kept for the GL container and main_rel lookups that happen after
     * onViewCreated; focusedView is the cell that picker, editor and popup results are written
     * into.
     */
    private View  view, focusedView;
    /**
     * Added to the clock-based id of each new ImageGLSurfaceView and incremented every time, so
     * views created in the same millisecond still get different ids.
     */
    int extraCount = 1;

    /**
     * Stores the preview flag in the fragment's arguments, which Android keeps when the fragment
     * is re-created; onViewCreated reads it back.
     */
    public static CollageThirtyOne newInstance(boolean showOffOnly) {
        CollageThirtyOne fragment = new CollageThirtyOne();
        Bundle           args     = new Bundle();
        args.putBoolean("forShowOffOnly", showOffOnly);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_collage_31, container, false);
    }

    /**
     * When true the collage is only displayed: no divider or click listeners, no GL views, and
     * images are center-cropped.
     */
    private boolean forShowOffOnly;

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        // Unconverted resource value; setGridPadding turns it into pixels when the posted layout
        // step runs.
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

        // Only editing mode makes dividers draggable and cells tappable.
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

        // Posted because the layout pass has not run yet, and the sizing steps read measured
        // widths and positions.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });
        // Must run before the images are set below, because setImageBitmap passes gdetector, as it
        // is at that moment, to each cell's MultiTouchListener.
        initGd();


        // Fills cells in list order; a list of three fills img1 to img3 and leaves img4 and img5
        // empty. A null entry also leaves its cell empty, because both helpers return early on
        // null.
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

        // Created last; it is only shown by a double tap on a cell that already holds a photo.
        initPopupWindow();
    }

    /**
     * Otherwise adds a new GL surface view to glview_container and, once its surface exists, binds
     * that view and the bitmap to the cell on the UI thread.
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
                    // The surface callback is handed to runOnUiThread because the cell's view
                    // properties are changed inside it.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        getActivity().runOnUiThread(new ImageFitRunnable());

                    }
                }

                class ImageFitRunnable implements Runnable {

                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Copies img1's current filter config, so a newly loaded cell matches the
                        // filter already applied to the collage.
                        img.setFilterConfig(img1.getmCurConfig());
                        // Sizes come from the cell's parent, so the cell must sit directly in a
                        // FrameLayout; the fitted size replaces the MATCH_PARENT set by
                        // setImageBitmap.
                        final int  frameWidth         = ((FrameLayout) img.getParent()).getWidth();
                        final int  frameHeight        = ((FrameLayout) img.getParent()).getHeight();
                        final int  bitmapWidth        = bitmap.getWidth();
                        final int  bitmapHeight       = bitmap.getHeight();
                        // getResizeDim returns the fitted width at index 0 and the fitted height
                        // at index 1.
                        final int[] dimens            = ImageUtils.getResizeDim(bitmapWidth, bitmapHeight, frameWidth, frameHeight);
                        final int  imageFittedWidth   = dimens[0];
                        final int  imageFittedHeight  = dimens[1];

                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = imageFittedWidth;
                        img.getLayoutParams().height = imageFittedHeight;
                        final float newScaleRatio;
                        // Takes the larger of the two frame-to-image ratios so the scaled image
                        // covers the frame. For example, a 300 by 200 frame with a fitted 300 by
                        // 150 image gives ratios 1.0 and about 1.33; scaling by 1.33 makes the
                        // image 400 by 200, cropping its width.
                        if (((float) frameWidth / (float) imageFittedWidth) > ((float) frameHeight / (float) imageFittedHeight)) {
                            newScaleRatio = (float) frameWidth / (float) imageFittedWidth;
                        } else {
                            newScaleRatio = (float) frameHeight / (float) imageFittedHeight;
                        }
                        img.setScaleX(newScaleRatio);
                        img.setScaleY(newScaleRatio);
                    }

                }
            });
            ((RelativeLayout) view.findViewById(R.id.glview_container)).addView(mainImageView);
        }
    }

    /**
     * Makes main_rel a square of screen width, places the columns at x offsets of zero, one and
     * two S_3P and the rows at the same y offsets, then defers the padding step.
     */
    private void optimizeLayout(View view) {
        RelativeLayout mainRel = view.findViewById(R.id.main_rel);
        mainRel.getLayoutParams().width = MainActivity.screenWidth;
        mainRel.getLayoutParams().height = MainActivity.screenWidth;
        mainRel.invalidate();

        ImageUtils.optimizeView(rl1, 0f, 0f, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2, Dimensions.S_3P, 0f, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3, Dimensions.S_3P * 2, 0f, Dimensions.S_3P, Dimensions.MATCH_PARENT);

        ImageUtils.optimizeView(rl4, 0f, 0f, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl5, 0f, Dimensions.S_3P, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl6, 0f, Dimensions.S_3P * 2, Dimensions.MATCH_PARENT, Dimensions.S_3P);

        // Posted so setGridPadding runs after this message, since it positions dividers from rl
        // widths and positions that only reflect the new sizes after layout.
        view.post(new GridPaddingRunnable());
    }

    class GridPaddingRunnable implements Runnable {

        @Override
        public void run() {
            setGridPadding(curPadding);
        }

    }

    /**
     * Applies the radius to all five frames. The layout must declare each fl as a
     * RoundCornerFrameLayout, or these casts throw ClassCastException.
     */
    @Override
    public void setCornerRadius(final int radius) {
        curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl5).setCornerRadius(radius);
    }

    /**
     * Gives each frame a full-padding margin on some edges and a half-padding margin on others;
     * where two half margins meet, the gap equals one full padding. It then sizes the dividers and
     * centres them on the column and row boundaries.
     */
    @Override
    public void setGridPadding(int padding) {
        curPadding = ImageUtils.dpToPx(getActivity(), padding);
        RelativeLayout.LayoutParams fl1Params = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        fl1Params.setMargins(curPadding, curPadding, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams fl2Params = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        fl2Params.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams fl3Params = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        fl3Params.setMargins(curPadding / 2, curPadding / 2, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams fl4Params = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        fl4Params.setMargins(curPadding / 2, curPadding / 2, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams fl5Params = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        fl5Params.setMargins(curPadding / 2, curPadding, curPadding, curPadding);

        fl1.setLayoutParams(fl1Params);
        fl2.setLayoutParams(fl2Params);
        fl3.setLayoutParams(fl3Params);
        fl4.setLayoutParams(fl4Params);
        fl5.setLayoutParams(fl5Params);

        // From here on curPadding is the divider thickness, raised to 20 dp whenever the requested
        // padding is below 20; for example, padding 4 gives 4 dp gaps but 20 dp dividers. Each
        // divider is offset by half its thickness to centre it on a boundary: with a 40 px divider
        // and rl1 300 px wide, div1 sits at x 280.
        if (padding < 20) curPadding = ImageUtils.dpToPx(getActivity(), 20);

        // Div 1
        div1.getLayoutParams().width = curPadding;
        // Div 2
        div2.getLayoutParams().width = curPadding;
        // Div 3
        div3.getLayoutParams().height = curPadding;
        // Div 4
        div4.getLayoutParams().height = curPadding;

        // Div 1
        div1.setX(rl1.getWidth() - curPadding / 2);
        // Div 2
        div2.setX(rl2.getX() + rl2.getWidth() - curPadding / 2);
        // Div 3
        div3.setY(rl4.getHeight() - curPadding / 2);
        // Div 4
        div4.setY(rl5.getY() + rl5.getHeight() - curPadding / 2);
    }

    /**
     * Applies one filter config to every cell, including cells that have no photo.
     */
    @Override
    public void setFilterConfig(String config) {
        img1.setFilterConfig(config);
        img2.setFilterConfig(config);
        img3.setFilterConfig(config);
        img4.setFilterConfig(config);
        img5.setFilterConfig(config);
    }

    /**
     * Sets the same filter strength on all five cells.
     */
    @Override
    public void setFilterProgress(float progress) {
        img1.setFilterProgress(progress);
        img2.setFilterProgress(progress);
        img3.setFilterProgress(progress);
        img4.setFilterProgress(progress);
        img5.setFilterProgress(progress);
    }

    @Override
    public void setEffectProgress(int configIndex, int percent) {

    }

    @Override
    public int setEffectConfigIndex(int index) {
        return index;
    }

    /**
     * DOWN highlights the divider and records the grab point, MOVE shifts it and resizes the two
     * containers it separates, and UP clears the highlight. Returning true for every event keeps
     * the following MOVE and UP events coming to this listener.
     */
    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;

            case MotionEvent.ACTION_DOWN:
                view.bringToFront();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = event.getX();
                tY = event.getY();

                break;

            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();

                // A positive difference means the finger moved left or up from the grab point. For
                // example, a grab at x 10 with the finger now at 14 gives difX -4, so the divider
                // moves right by 4.
                int difY = (int) (tY - y);
                int difX = (int) (tX - x);

                view.bringToFront();
                // div1 may move only while its right edge stays within div2's right edge and its x
                // stays at or above 0. rl1 gains exactly the width rl2 loses, and rl2 shifts by
                // the same amount, so their combined width is unchanged; a container whose width
                // goes negative is hidden.
                if (view.getId() == R.id.div1 &&
                    !(view.getX() - difX + view.getWidth() > div2.getX() + div2.getWidth()) &&
                    !(view.getX() - difX < 0)) {

                    rl1.getLayoutParams().width -= difX;
                    if (rl1.getLayoutParams().width >= 0) {
                        rl1.setVisibility(View.VISIBLE);
                    } else {
                        rl1.setVisibility(View.GONE);
                    }
                    rl2.getLayoutParams().width += difX;
                    if (rl2.getLayoutParams().width >= 0) {
                        rl2.setVisibility(View.VISIBLE);
                    } else {
                        rl2.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                    rl2.setX(rl2.getX() - difX);
                    view.setX(view.getX() - difX);
                    break;
                }

                // Same rule for div2, bounded by div1's x on the left and rl3's right edge,
                // trading width between rl2 and rl3.
                if (view.getId() == R.id.div2 &&
                    !(view.getX() - difX + view.getWidth() > rl3.getX() + rl3.getWidth()) &&
                    !(view.getX() - difX < div1.getX())) {


                    rl2.getLayoutParams().width -= difX;
                    if (rl2.getLayoutParams().width >= 0) {
                        rl2.setVisibility(View.VISIBLE);
                    } else {
                        rl2.setVisibility(View.GONE);
                    }
                    rl3.getLayoutParams().width += difX;
                    if (rl3.getLayoutParams().width >= 0) {
                        rl3.setVisibility(View.VISIBLE);
                    } else {
                        rl3.setVisibility(View.GONE);
                    }
                    rl3.setX(rl3.getX() - difX);
                    view.setX(view.getX() - difX);
                    view.requestLayout();
                    view.postInvalidate();
                    break;
                }

                // Vertical counterpart for div3, bounded by 0 and div4's bottom edge, trading
                // height between rl4 and rl5.
                if (view.getId() == R.id.div3 && !(view.getY() - difY + view.getHeight() > div4.getY() + div4.getHeight()) &&
                    !(view.getY() - difY < 0)) {
                    rl4.getLayoutParams().height -= difY;
                    if (rl4.getLayoutParams().height >= 0) {
                        rl4.setVisibility(View.VISIBLE);
                    } else {
                        rl4.setVisibility(View.GONE);
                    }
                    rl5.getLayoutParams().height += difY;
                    if (rl5.getLayoutParams().height >= 0) {
                        rl5.setVisibility(View.VISIBLE);
                    } else {
                        rl5.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                    rl5.setY(rl5.getY() - difY);
                    view.setY(view.getY() - difY);
                    view.requestLayout();
                    view.postInvalidate();
                    break;
                }

                // div4 trades height between rl5 and rl6 and stays between div3's y and rl6's
                // bottom edge.
                if (view.getId() == R.id.div4 &&
                    !(view.getY() - difY + view.getHeight() > rl6.getY() + rl6.getHeight()) &&
                    !(view.getY() - difY < div3.getY())) {
                    rl5.getLayoutParams().height -= difY;
                    if (rl5.getLayoutParams().height >= 0) {
                        rl5.setVisibility(View.VISIBLE);
                    } else {
                        rl5.setVisibility(View.GONE);
                    }
                    rl6.getLayoutParams().height += difY;
                    if (rl6.getLayoutParams().height >= 0) {
                        rl6.setVisibility(View.VISIBLE);
                    } else {
                        rl6.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                    rl6.setY(rl6.getY() - difY);
                    view.setY(view.getY() - difY);
                    view.requestLayout();
                    view.postInvalidate();
                    break;
                }


                // A MOVE that would break its divider's bounds falls through every check and
                // changes nothing.
                break;
        }

        return true;
    }

    /**
     * Tapping a cell makes it the target and opens the picker with request code 533, which
     * onActivityResult loads into that cell.
     */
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
        }
    }

    /**
     * Wraps an ACTION_PICK for any image type in a chooser; the result returns to this fragment's
     * onActivityResult with the given request code.
     */
    private void onGalleryButtonClick(int requestCode) {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.select_picture)), requestCode);
    }

    /**
     * Handles three request codes, each only on RESULT_OK: 533 from tapping a cell, 633 from the
     * popup's gallery option and 733 from the photo editor. Each one stores the new bitmap in
     * focusedView's slot and builds a fresh GL view for it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bmp;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 533) {
                try {
                    // Loaded through getResampleImageBitmap, with the screen width as its size
                    // argument.
                    bmp = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 5) {
                        // List.set needs the index to exist already. So with only two photos
                        // chosen, the list grows to five entries, three of them null, before
                        // storeBitmap writes slot 3 or 4.
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, bmp);
                    setImageBitmap(bmp, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The popup path does not pad the list, so set() relies on the cell's index already
            // existing; the image itself is applied by the GL surface callback.
            if (requestCode == 633) {
                try {
                    bmp = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    storeBitmap(focusedView, bmp);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == 733) {
                // Takes a mutable copy of the editor's static result bitmap; data is not read for
                // this code.
                bmp = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, bmp);
                createGLViewForImage(view, (GLFilterImageView) focusedView, bmp);
            }

        }
    }

    /**
     * Does nothing for null. Preview cells are center-cropped; editing cells fit the whole image
     * and get a MultiTouchListener with rotation enabled, this fragment as its touch callback and
     * gdetector as its gesture listener.
     */
    private void setImageBitmap(Bitmap resultBitmap, ImageView imgView) {
        if (resultBitmap == null) return; // an empty cell's place
        imgView.setImageBitmap(resultBitmap);
        imgView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imgView.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if (forShowOffOnly) {
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgView.setOnTouchListener(new MultiTouchListener().enableRotation(true).setOnTouchCallbackListener(this).setGestureListener(gdetector));
        }
    }

    /**
     * Makes the last touched cell the target of popup actions and their results.
     */
    @Override
    public void onTouchCallback(View view) {
        focusedView = view;
    }

    @Override
    public void onTouchUpCallback(final View view) {

    }

    private GestureDetector gdetector;

    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new DoubleTapListener());
    }

    private PopupWindow mPopupWindow;

    /**
     * Builds the popup once: the view with id open launches the gallery with code 633, the view
     * with id delete opens the photo editor, and cancel only dismisses. Elevation is set only on
     * API 21 and up, where PopupWindow.setElevation exists.
     */
    private void initPopupWindow() {
        LayoutInflater inflater       = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View           popupView      = inflater.inflate(R.layout.popup_dialog, null);
        TextView       tvEditPhoto    = popupView.findViewById(R.id.delete);
        TextView       tvCancelPhoto  = popupView.findViewById(R.id.cancel);
        TextView       tvChooseGallery = popupView.findViewById(R.id.open);

        int width  = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        mPopupWindow = new PopupWindow(popupView, width, height);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.setElevation(5.0f);
        }

        tvChooseGallery.setOnClickListener(new GalleryPickListener());
        tvEditPhoto.setOnClickListener(new EditClickListener());
        tvCancelPhoto.setOnClickListener(new CancelClickListener());
    }

    /**
     * Writes the bitmap at the index of the matching cell, compared by identity; any other view
     * stores nothing. List.set requires that index to exist already.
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
    }

    /**
     * Returns a mutable copy of the cell's stored bitmap. The view must be one of the five cells
     * with a non-null slot, or the copy call throws NullPointerException.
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
        return bitmap.copy(bitmap.getConfig(), true);
    }

    /**
     * Gesture listener handed to each cell's MultiTouchListener; only the double tap does any
     * work.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true reports the down event to the detector as handled.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            super.onLongPress(event);
        }

        /**
         * Shows the popup at the tap's raw screen point, with main_rel supplying the window it
         * attaches to; dismissing first moves an already open popup to the new point.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                int       x          = (int) event.getRawX();
                int       y          = (int) event.getRawY();
                RelativeLayout mainRel   = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(mainRel, Gravity.TOP | Gravity.LEFT, x, y);
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return true;
        }

    }

    /**
     * Popup gallery option: picks a replacement for focusedView under code 633.
     */
    class GalleryPickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }

    }

    /**
     * Sends a copy of the focused cell's bitmap to PhotoEditor through its static bitmap field;
     * the edited result returns as code 733.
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

    /**
     * Closes the popup without changing any cell.
     */
    class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
        }

    }

}
