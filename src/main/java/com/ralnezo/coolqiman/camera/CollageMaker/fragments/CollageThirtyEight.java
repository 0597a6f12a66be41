/*
 * Shows six photos as a collage on a square grid of nine RelativeLayout cells, with five draggable
 * dividers between them. onViewCreated binds the views and fills up to six image views from the
 * shared ImageGalleryActivity.selectedBitmaps list. For each photo it adds a GL surface that, once
 * created, is attached to that image view. Cell sizing and padding are posted so they run after
 * layout. Dragging a divider trades size between the cells on either side. Tapping or
 * double-tapping a photo starts a picker or the PhotoEditor, and onActivityResult stores the
 * result in the list slot that matches focusedView. With forShowOffOnly set, no listeners or GL
 * views are created and photos are center-cropped.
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

public class CollageThirtyEight extends Fragment implements CollageInterface, View.OnTouchListener,
        View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * Root view kept from onViewCreated; createGLViewForImage and the double-tap popup use it to
     * find the GL container and main_rel later.
     */
    private View view;
    /**
     * Cells resized in pairs by the dividers: div1 trades width between gridCell1 and gridCell2,
     * div2 height between gridCell3 and gridCell4, div3 width between gridCell5 and gridCell6,
     * div4 height between gridCell7 and gridCell8, and div5 height between gridCell8 and
     * gridCell9.
     */
    private RelativeLayout gridCell1;
    private RelativeLayout gridCell2;
    private RelativeLayout gridCell3;
    private RelativeLayout gridCell4;
    private RelativeLayout gridCell5;
    private RelativeLayout gridCell6;
    private RelativeLayout gridCell7;
    private RelativeLayout gridCell8;
    private RelativeLayout gridCell9;
    /**
     * Frames that carry the margins set by setGridPadding and the corner radius set by
     * setCornerRadius, which casts each one to RoundCornerFrameLayout.
     */
    private FrameLayout photoFrame1;
    private FrameLayout photoFrame2;
    private FrameLayout photoFrame3;
    private FrameLayout photoFrame4;
    private FrameLayout photoFrame5;
    private FrameLayout photoFrame6;

    /**
     * img1 to img6 map to selectedBitmaps slots 0 to 5 in storeBitmap and getStoredBitmap, so this
     * order must match the list order.
     */
    private GLFilterImageView img1;
    private GLFilterImageView img2;
    private GLFilterImageView img3;
    private GLFilterImageView img4;
    private GLFilterImageView img5;
    private GLFilterImageView img6;

    private View div1;
    private View div2;
    private View div3;
    private View div4;
    private View div5;
    /**
     * Holds the resource value until the first setGridPadding call, which overwrites it with
     * pixels and may raise it to 20dp for divider thickness.
     */
    private int curPadding = 0;
    private int curRadius = 0;
    /**
     * Added to the current time to build GL view ids and incremented on each call, so views
     * created within the same millisecond get different ids.
     */
    int extraCount = 1;
    /**
     * Photo the next picker, popup or editor result applies to; set by onClick and
     * onTouchCallback.
     */
    private View focusedView;
    private GestureDetector gdetector;
    private PopupWindow mPopupWindow;
    /**
     * Touch point at ACTION_DOWN in the divider's own coordinates; because the divider then
     * follows the finger, this anchor stays valid for each later MOVE.
     */
    private float tX = 0, tY = 0;
    private boolean forShowOffOnly;

    /**
     * Puts the flag into the arguments, where onViewCreated reads it, so the fragment should be
     * created through this method.
     */
    public static CollageThirtyEight newInstance(boolean forShowOffOnly) {
        CollageThirtyEight fragment = new CollageThirtyEight();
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
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_collage_38, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);
        forShowOffOnly = getArguments().getBoolean("forShowOffOnly");
        gridCell1 = view.findViewById(R.id.rl1);
        gridCell2 = view.findViewById(R.id.rl2);
        gridCell3 = view.findViewById(R.id.rl3);
        gridCell4 = view.findViewById(R.id.rl4);
        gridCell5 = view.findViewById(R.id.rl5);
        gridCell6 = view.findViewById(R.id.rl6);
        gridCell7 = view.findViewById(R.id.rl7);
        gridCell8 = view.findViewById(R.id.rl8);
        gridCell9 = view.findViewById(R.id.rl9);

        photoFrame1 = view.findViewById(R.id.fl1);
        photoFrame2 = view.findViewById(R.id.fl2);
        photoFrame3 = view.findViewById(R.id.fl3);
        photoFrame4 = view.findViewById(R.id.fl4);
        photoFrame5 = view.findViewById(R.id.fl5);
        photoFrame6 = view.findViewById(R.id.fl6);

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

        // Dividers and image clicks are wired only in interactive mode; show-off instances stay
        // static.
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

        // Posted so the layout runs from the message queue after the view is attached, rather than
        // during creation.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        // Must run before setImageBitmap, which hands gdetector to each MultiTouchListener; a
        // later call would pass null.
        initGd();

        // Each slot loads only if the list is long enough; null entries are skipped inside both
        // helpers.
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
        // Built last; onDoubleTap checks mPopupWindow for null before using it.
        initPopupWindow();
    }

    /**
     * Creates an ImageGLSurfaceView and adds it to glview_container. When its surface is created,
     * the callback attaches it to the image view, gives it the bitmap and current filter, then
     * sizes and scales the view to cover its frame.
     */
    private void createGLViewForImage(View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (forShowOffOnly)
            return;
        final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
        // The time is cast to int before extraCount is added, so ids come from the truncated low
        // bits of the time plus the counter.
        mainImageView.setId((int) System.currentTimeMillis() + extraCount);
        extraCount++;
        mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
            @Override
            public void surfaceCreated() {
                if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                    // runOnUiThread makes the view and layout changes below run on the UI thread.
                    getActivity().runOnUiThread(new ImageLoadRunnable());
                }
            }

            class ImageLoadRunnable implements Runnable {
                @Override
                public void run() {
                    img.setImageGLSurfaceView(mainImageView);
                    img.setGLBitmap(bitmap);
                    // The filter comes from img1, and setFilterConfig gives all six views the same
                    // params, so a new photo matches the current collage filter.
                    img.setFilterConfig(img1.getmCurConfig());
                    FrameLayout imageParent = (FrameLayout) img.getParent();
                    int parentWidth = imageParent.getWidth();
                    int parentHeight = imageParent.getHeight();
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    // getResizeDim returns the fitted width at index 0 and the height at index 1.
                    int[] resizedDims = ImageUtils.getResizeDim(bitmapWidth, bitmapHeight, parentWidth, parentHeight);
                    img.setImageBitmap(bitmap);
                    img.getLayoutParams().width = resizedDims[0];
                    img.getLayoutParams().height = resizedDims[1];
                    // make scale of the image view so that image fills entire grid
                    // for that we need to calculate which dimension should be scaled.
                    float widthScale = parentWidth / (float) resizedDims[0];
                    float heightScale = parentHeight / (float) resizedDims[1];
                    // Picks the larger of the two factors so the photo covers the frame. Example:
                    // a 300x200 frame with a fitted 300x150 image gives widthScale 1 and
                    // heightScale about 1.33, so both axes scale by 1.33.
                    float finalScale = (widthScale > heightScale) ? parentWidth / (float) resizedDims[0] : parentHeight
                            / (float) resizedDims[1];
                    img.setScaleX(finalScale);
                    img.setScaleY(finalScale);
                }
            }
        });

        ((RelativeLayout) view.findViewById(R.id.glview_container)).addView(mainImageView);
    }

    @SuppressWarnings("deprecation")
    private void optimizeLayout(View view) {
        RelativeLayout mainRelativeLayout = view.findViewById(R.id.main_rel);
        mainRelativeLayout.getLayoutParams().width = MainActivity.screenWidth;
        mainRelativeLayout.getLayoutParams().height = MainActivity.screenWidth;
        mainRelativeLayout.invalidate();

        // Making 9 cells
        ImageUtils.optimizeView(gridCell1, 0, 0, Dimensions.S_3P * 2, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(gridCell2, Dimensions.S_3P * 2, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);

        ImageUtils.optimizeView(gridCell3, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(gridCell4, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT, Dimensions.S_3P * 2);

        ImageUtils.optimizeView(gridCell5, 0, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(gridCell6, Dimensions.S_3P, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);

        ImageUtils.optimizeView(gridCell7, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(gridCell8, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(gridCell9, 0, Dimensions.S_3P * 2, Dimensions.MATCH_PARENT, Dimensions.S_3P);

        // Posted because setGridPadding places dividers from the cells' getWidth and getHeight,
        // which are only correct after the new sizes are laid out.
        view.post(new GridLayoutRunnable());
    }

    @Override
    public void setCornerRadius(int radius) {
        curRadius = radius;
        ((RoundCornerFrameLayout) photoFrame1).setCornerRadius(radius);
        ((RoundCornerFrameLayout) photoFrame2).setCornerRadius(radius);
        ((RoundCornerFrameLayout) photoFrame3).setCornerRadius(radius);
        ((RoundCornerFrameLayout) photoFrame4).setCornerRadius(radius);
        ((RoundCornerFrameLayout) photoFrame5).setCornerRadius(radius);
        ((RoundCornerFrameLayout) photoFrame6).setCornerRadius(radius);

    }

    /**
     * Runnable that reapplies curPadding to the frames and dividers once the cells have been laid
     * out.
     */
    class GridLayoutRunnable implements Runnable {

        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    @Override
    public void setGridPadding(int padding) {
        curPadding = ImageUtils.dpToPx(getActivity(), padding);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) photoFrame1.getLayoutParams();
        layoutParams1.setMargins(curPadding, curPadding, curPadding / 2, curPadding / 2);
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) photoFrame2.getLayoutParams();
        layoutParams2.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding / 2);
        RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) photoFrame3.getLayoutParams();
        layoutParams3.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding);
        RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) photoFrame4.getLayoutParams();
        layoutParams4.setMargins(curPadding / 2, curPadding, curPadding, curPadding / 2);
        RelativeLayout.LayoutParams layoutParams5 = (RelativeLayout.LayoutParams) photoFrame5.getLayoutParams();
        layoutParams5.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding / 2);
        RelativeLayout.LayoutParams layoutParams6 = (RelativeLayout.LayoutParams) photoFrame6.getLayoutParams();
        layoutParams6.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding);

        photoFrame1.setLayoutParams(layoutParams1);
        photoFrame2.setLayoutParams(layoutParams2);
        photoFrame3.setLayoutParams(layoutParams3);
        photoFrame4.setLayoutParams(layoutParams4);
        photoFrame5.setLayoutParams(layoutParams5);
        photoFrame6.setLayoutParams(layoutParams6);

        // Compares the dp argument, not pixels. Below 20dp the dividers stay 20dp thick so they
        // remain easy to grab, while the frame margins keep the smaller value already set above.
        if (padding < 20) {
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }

        div1.getLayoutParams().width = curPadding;
        div2.getLayoutParams().height = curPadding;
        div3.getLayoutParams().width = curPadding;
        div4.getLayoutParams().height = curPadding;
        div5.getLayoutParams().height = curPadding;

        // Each divider is centred on its cell boundary: its position is the boundary minus half
        // its thickness. div5 adds gridCell8's Y because gridCell8 does not start at the top.
        div1.setX(gridCell1.getWidth() - curPadding / 2);
        div2.setY(gridCell3.getHeight() - curPadding / 2);
        div3.setX(gridCell5.getWidth() - curPadding / 2);
        div4.setY(gridCell7.getHeight() - curPadding / 2);
        div5.setY(gridCell8.getY() + gridCell8.getHeight() - curPadding / 2);
    }

    @Override
    public void setFilterConfig(String params) {
        img1.setFilterConfig(params);
        img2.setFilterConfig(params);
        img3.setFilterConfig(params);
        img4.setFilterConfig(params);
        img5.setFilterConfig(params);
        img6.setFilterConfig(params);
    }

    @Override
    public void setFilterProgress(float percentage) {
        img1.setFilterProgress(percentage);
        img2.setFilterProgress(percentage);
        img3.setFilterProgress(percentage);
        img4.setFilterProgress(percentage);
        img5.setFilterProgress(percentage);
        img6.setFilterProgress(percentage);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.bringToFront();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = event.getX();
                tY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float nX = event.getX();
                float nY = event.getY();
                final int Y = (int) (tY - nY);
                final int X = (int) (tX - nX);
                view.bringToFront();
                // Moves only while the divider stays between 0 and the right edge of gridCell2;
                // otherwise the later checks fall through to the final bounds test.
                if (view.getId() == R.id.div1
                        && !(view.getX() - X + view.getWidth() > gridCell2.getX() + gridCell2.getWidth()
                        || view.getX() - X < 0)) {
                    gridCell1.getLayoutParams().width = gridCell1.getLayoutParams().width - X;
                    // A width that becomes negative hides the cell with GONE instead of passing a
                    // negative size to layout.
                    if (gridCell1.getLayoutParams().width >= 0) {
                        gridCell1.setVisibility(View.VISIBLE);
                    } else {
                        gridCell1.setVisibility(View.GONE);
                    }

                    gridCell2.getLayoutParams().width = gridCell2.getLayoutParams().width + X;
                    if (gridCell2.getLayoutParams().width >= 0) {
                        gridCell2.setVisibility(View.VISIBLE);
                    } else {
                        gridCell2.setVisibility(View.GONE);
                    }

                    // Keeps gridCell5 plus gridCell6 as wide as gridCell1 whenever gridCell1 is
                    // the wider one.
                    if (gridCell1.getLayoutParams().width > gridCell5.getLayoutParams().width)
                        gridCell6.getLayoutParams().width = gridCell1.getLayoutParams().width - gridCell5.getLayoutParams().width;
                    gridCell2.setX(gridCell2.getX() - X);

                    gridCell2.requestLayout();
                    gridCell2.postInvalidate();

                    view.setX(view.getX() - X);
                    view.requestLayout();
                    view.postInvalidate();
                    // Returning here keeps this move from reaching the checks for the other
                    // dividers.
                    return true;
                }
                // div2 moves only between the top of the layout and the bottom of gridCell4.
                if (view.getId() == R.id.div2
                        && !(view.getY() - Y + view.getHeight() > gridCell4.getY() + gridCell4.getHeight()
                        || view.getY() - Y < 0)) {
                    gridCell3.getLayoutParams().height = gridCell3.getLayoutParams().height - Y;
                    if (gridCell3.getLayoutParams().height >= 0) {
                        gridCell3.setVisibility(View.VISIBLE);
                    } else {
                        gridCell3.setVisibility(View.GONE);
                    }

                    gridCell4.getLayoutParams().height = gridCell4.getLayoutParams().height + Y;
                    if (gridCell4.getLayoutParams().height >= 0) {
                        gridCell4.setVisibility(View.VISIBLE);
                    } else {
                        gridCell4.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + gridCell1.getLayoutParams().height + "  rl2 : " + gridCell2.getLayoutParams().height);
                    gridCell4.setY(gridCell4.getY() - Y);
                    view.setY(view.getY() - Y);
                    view.requestLayout();
                    view.postInvalidate();
                    return true;
                }
                // div3 works like div1, limited by the right edge of gridCell6 and by 0.
                if (view.getId() == R.id.div3
                        && !(view.getX() - X + view.getWidth() > gridCell6.getX() + gridCell6.getWidth()
                        || view.getX() - X < 0)) {
                    gridCell5.getLayoutParams().width = gridCell5.getLayoutParams().width - X;
                    if (gridCell5.getLayoutParams().width >= 0) {
                        gridCell5.setVisibility(View.VISIBLE);
                    } else {
                        gridCell5.setVisibility(View.GONE);
                    }

                    gridCell6.getLayoutParams().width = gridCell6.getLayoutParams().width + X;
                    if (gridCell6.getLayoutParams().width >= 0) {
                        gridCell6.setVisibility(View.VISIBLE);
                    } else {
                        gridCell6.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + gridCell1.getLayoutParams().width + "  rl2 : " + gridCell2.getLayoutParams().width);
                    gridCell6.setX(gridCell6.getX() - X);

                    gridCell6.requestLayout();
                    gridCell6.postInvalidate();

                    view.setX(view.getX() - X);
                    view.requestLayout();
                    view.postInvalidate();
                    return true;
                }
                // div5 cannot move above div4 or below the bottom of gridCell9, so the two
                // horizontal dividers never cross.
                if (view.getId() == R.id.div5
                        && !(view.getY() - Y + view.getHeight() > gridCell9.getY() + gridCell9.getHeight()
                        || view.getY() - Y < div4.getY())) {
                    gridCell8.getLayoutParams().height = gridCell8.getLayoutParams().height - Y;
                    if (gridCell8.getLayoutParams().height >= 0) {
                        gridCell8.setVisibility(View.VISIBLE);
                    } else {
                        gridCell8.setVisibility(View.GONE);
                    }

                    gridCell9.getLayoutParams().height = gridCell9.getLayoutParams().height + Y;
                    if (gridCell9.getLayoutParams().height >= 0) {
                        gridCell9.setVisibility(View.VISIBLE);
                    } else {
                        gridCell9.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + gridCell1.getLayoutParams().height + "  rl2 : " + gridCell2.getLayoutParams().height);
                    gridCell9.setY(gridCell9.getY() - Y);
                    view.setY(view.getY() - Y);
                    view.requestLayout();
                    view.postInvalidate();
                    return true;
                }
                if (view.getId() != R.id.div4
                        || view.getY() - Y + view.getHeight() > div5.getY() + div5.getHeight()
                        || view.getY() - Y < 0) {
                    // the divider would leave its bounds, so it is not moved
                    return true;
                }
                // div4, within its limits, moves the rl7/rl8 boundary
                gridCell7.getLayoutParams().height = gridCell7.getLayoutParams().height - Y;
                if (gridCell7.getLayoutParams().height >= 0) {
                    gridCell7.setVisibility(View.VISIBLE);
                } else {
                    gridCell7.setVisibility(View.GONE);
                }

                gridCell8.getLayoutParams().height = gridCell8.getLayoutParams().height + Y;
                if (gridCell8.getLayoutParams().height >= 0) {
                    gridCell8.setVisibility(View.VISIBLE);
                } else {
                    gridCell8.setVisibility(View.GONE);
                }
                Log.i("movetest", "rl1 : " + gridCell1.getLayoutParams().height + "  rl2 : " + gridCell2.getLayoutParams().height);
                gridCell8.setY(gridCell8.getY() - Y);
                view.setY(view.getY() - Y);
                view.requestLayout();
                view.postInvalidate();
                break;
            // Drops the highlight set on ACTION_DOWN.
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
        }

        // Always consumed, so the divider keeps receiving MOVE and UP events after DOWN.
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
        }
    }

    /**
     * Opens a chooser for an image pick. This uses the fragment's startActivityForResult, so the
     * result returns to this fragment's onActivityResult with the given code.
     */
    private void onGalleryButtonClick(int code) {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(photoPickerIntent, getResources().getString(R.string.select_picture)),
                code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 533) {
                try {
                    // Resampled against screenWidth before storing; a failed read prints the stack
                    // trace and leaves the cell unchanged.
                    Bitmap scaledImage = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(),
                            MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 6) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // Also calls setImageBitmap, unlike 633 and 733, to attach the touch listener.
                    // Those two codes start from the double-tap popup, which only exists on cells
                    // that already have one.
                    storeBitmap(focusedView, scaledImage);
                    setImageBitmap(scaledImage, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, scaledImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (requestCode == 633) {
                try {
                    Bitmap bm = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(),
                            MainActivity.screenWidth);
                    storeBitmap(focusedView, bm);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bm);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            if (requestCode == 733) {
                // Stores a mutable copy, so later editor runs that replace resultBitmap do not
                // alter this cell's photo.
                Bitmap bitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, bitmap);
                createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
            }
        }
    }

    /**
     * Fills the parent. Show-off mode center-crops; otherwise the photo fits inside and gets a
     * MultiTouchListener with rotation, this callback and the shared double-tap detector.
     */
    private void setImageBitmap(Bitmap bm, ImageView view) {
        if (bm == null) return; // an empty cell's place
        view.setImageBitmap(bm);
        view.getLayoutParams().width = Dimensions.MATCH_PARENT;
        view.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if (forShowOffOnly) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setOnTouchListener(new MultiTouchListener().enableRotation(true).setOnTouchCallbackListener(this)
                    .setGestureListener(gdetector));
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
     * One detector is shared by every photo's MultiTouchListener.
     */
    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new DoubleTapGestureListener());
    }

    /**
     * On a double tap, shows the popup at the touch point. onDown and onDoubleTapEvent return true
     * to report those events handled.
     */
    class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Dismisses any popup already showing, then shows it again at raw screen coordinates,
            // which match TOP | LEFT placement with showAtLocation.
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                RelativeLayout mainRelativeLayout = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(mainRelativeLayout, Gravity.TOP | Gravity.LEFT, x, y);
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
     * Inflates the popup with no parent and wires its three actions: open to the gallery picker,
     * the view with id delete to the editor, and cancel to dismiss.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setElevation only exists from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }
        TextView editPopup = popupView.findViewById(R.id.delete);
        TextView cancelPopup = popupView.findViewById(R.id.cancel);
        TextView openPopup = popupView.findViewById(R.id.open);
        openPopup.setOnClickListener(new OpenClickListener());
        editPopup.setOnClickListener(new EditClickListener());
        cancelPopup.setOnClickListener(new CancelClickListener());
    }

    /**
     * Replaces the focused photo through the picker, using 633 so onActivityResult skips adding a
     * new touch listener.
     */
    class OpenClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Passes a mutable copy of the focused photo to the PhotoEditor through its static bitmap
     * field. The edited result comes back under 733 and is read from PhotoEditor.resultBitmap.
     */
    class EditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            Bitmap bitmap = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = bitmap.copy(bitmap.getConfig(), true);
            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, 733);
        }
    }

    /**
     * Closes the popup without changing anything.
     */
    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Finds the list slot by comparing focusedView with each image view; nothing is stored if none
     * matches. set needs the slot to exist, which the 533 path ensures by padding the list to six
     * first.
     */
    private void storeBitmap(View focusedView, Bitmap bitmap) {
        if (focusedView == img1)
            ImageGalleryActivity.selectedBitmaps.set(0, bitmap);
        if (focusedView == img2)
            ImageGalleryActivity.selectedBitmaps.set(1, bitmap);
        if (focusedView == img3)
            ImageGalleryActivity.selectedBitmaps.set(2, bitmap);
        if (focusedView == img4)
            ImageGalleryActivity.selectedBitmaps.set(3, bitmap);
        if (focusedView == img5)
            ImageGalleryActivity.selectedBitmaps.set(4, bitmap);
        if (focusedView == img6)
            ImageGalleryActivity.selectedBitmaps.set(5, bitmap);
    }

    /**
     * Returns a mutable copy of the focused cell's list entry, so the caller's changes never reach
     * the list.
     */
    private Bitmap getStoredBitmap(View focusedView) {
        Bitmap bitmap = null;
        if (focusedView == img1)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(0);
        if (focusedView == img2)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(1);
        if (focusedView == img3)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(2);
        if (focusedView == img4)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(3);
        if (focusedView == img5)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(4);
        if (focusedView == img6)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(5);
        return bitmap.copy(bitmap.getConfig(), true);
    }

    @Override
    public int setEffectConfigIndex(int effectIndex) {
        return effectIndex;
    }

    @Override
    public void setEffectProgress(int effectIndex, int percentage) {

    }
}
