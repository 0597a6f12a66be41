/*
 * Shows a square four-photo collage in a fragment and lets the user resize its cells, replace
 * their photos and filter them. onViewCreated binds the views and fills up to four cells from the
 * shared ImageGalleryActivity.selectedBitmaps list (index 0 to img1, 1 to img2 and so on). It then
 * posts optimizeLayout, which sizes the grid and posts setGridPadding to place the margins and the
 * three dividers. Dragging a divider resizes the panels on either side of it in onTouch, while
 * tapping or double-tapping a photo leads through the gallery or the photo editor to
 * onActivityResult, which writes the new bitmap back into the shared list at that cell's index.
 * With forShowOffOnly set, no touch, click or GL handling is installed and photos are
 * center-cropped.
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
 * Acts as its own divider touch listener, image click listener and MultiTouchListener callback,
 * and the host drives padding, radius and filters through CollageInterface; focusedView is the
 * state these paths share to know which cell a result belongs to.
 */
public class CollageFifty extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {
    /**
     * div1 trades width between rl1 and rl2, div2 trades height between rl3 and rl4, and div3
     * trades height between rl5 and rl6.
     */
    private RelativeLayout rl1, rl2, rl3, rl4, rl5, rl6;
    /**
     * Cell frames whose margins form the grid gaps; setCornerRadius requires the layout to inflate
     * them as RoundCornerFrameLayout.
     */
    private FrameLayout fl1, fl2, fl3, fl4;
    private View div1, div2, div3;
    private GLFilterImageView img1, img2, img3, img4;
    /**
     * Starts as a dp value from resources; after setGridPadding it holds pixels, and when the
     * padding is under 20 it holds the divider thickness rather than the margin.
     */
    private int curPadding = 0;
    private int curRadius = 0;
    private View view;
    /**
     * Added to each new GL surface's time-based id and then incremented, so two surfaces made in
     * the same millisecond still get different ids.
     */
    int extraCount = 1;
    private boolean forShowOffOnly;

    /**
     * The flag travels in the arguments bundle and is read back in onViewCreated, so it is kept
     * when the system recreates the fragment.
     */
    public static CollageFifty newInstance(boolean forShowOffOnly) {
        CollageFifty fragment = new CollageFifty();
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
        return inflater.inflate(R.layout.fragment_collage_50, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        // Default padding in dp; the posted ApplyGridPaddingRunnable later passes it to
        // setGridPadding for conversion.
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
        img1 = view.findViewById(R.id.img1);
        img2 = view.findViewById(R.id.img2);
        img3 = view.findViewById(R.id.img3);
        img4 = view.findViewById(R.id.img4);
        div1 = view.findViewById(R.id.div1);
        div2 = view.findViewById(R.id.div2);
        div3 = view.findViewById(R.id.div3);

        // Only the interactive mode lets dividers be dragged and cells be tapped to pick a new
        // photo.
        if (!forShowOffOnly) {
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);
            div3.setOnTouchListener(this);
            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);
            img4.setOnClickListener(this);
            ImageUtils.blinkMe(getActivity(), div1);
        }


        super.onViewCreated(view, savedInstanceState);
        // Deferred to the UI queue so optimizeLayout runs after onViewCreated returns and the view
        // is attached.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });
        // Must come before the bitmaps are set, because setImageBitmap hands gdetector to each
        // MultiTouchListener and would otherwise pass null.
        initGd();

        // Each cell is filled only if the list is long enough; a null entry is skipped by both
        // calls.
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
        // Built last; the double-tap handler does nothing while mPopupWindow is still null.
        initPopupWindow();

    }

    /**
     * Adds a GL surface to glview_container and, once that surface exists, binds it to img with
     * the bitmap and scales img to cover its parent frame.
     */
    private void createGLViewForImage(final View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            // The millisecond time is cast to int so it may wrap, and extraCount keeps ids from
            // colliding within one burst of calls.
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount++;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // The view changes below touch layout params, so they are handed to the UI
                    // thread instead of running where the callback is delivered.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0)
                        getActivity().runOnUiThread(new FitImageToParentRunnable());
                }

                class FitImageToParentRunnable implements Runnable {
                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Each new image takes img1's current filter, so a replaced photo matches
                        // the filter already shown.
                        img.setFilterConfig(img1.getmCurConfig());

                        FrameLayout parent = (FrameLayout) img.getParent();
                        int parentWidth = parent.getWidth();
                        int parentHeight = parent.getHeight();
                        // Parent size is read at surface creation, when the frame has been laid
                        // out and reports non-zero width and height.
                        int resizeDims[] = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), parentWidth, parentHeight);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = resizeDims[0];
                        img.getLayoutParams().height = resizeDims[1];

                        // Picks the larger of the two ratios so the image covers the frame; for a
                        // 500x300 frame and 500x250 resize, ratios are 1.0 and 1.2, so scale is
                        // 1.2 and the image spans 600x300, overflowing horizontally.
                        float scale;
                        if ((float) parentWidth / resizeDims[0] > (float) parentHeight / resizeDims[1]) {
                            scale = (float) parentWidth / resizeDims[0];
                        } else
                            scale = (float) parentHeight / resizeDims[1];
                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }
            });
            // All GL surfaces share this one container, one per image set.
            RelativeLayout rl = view.findViewById(R.id.glview_container);
            rl.addView(mainImageView);
        }
    }

    /**
     * Makes the collage a square the width of the screen and sizes the six panels, then queues the
     * padding pass.
     */
    private void optimizeLayout(View root) {
        RelativeLayout main_rel = root.findViewById(R.id.main_rel);
        main_rel.getLayoutParams().width = MainActivity.screenWidth;
        main_rel.getLayoutParams().height = MainActivity.screenWidth;
        main_rel.invalidate();

        // rl1 and rl2 take S_2P in the third argument and full size in the fourth, with rl2 offset
        // by S_2P; rl3 to rl6 use the same pattern on the other axis.
        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl4, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl5, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl6, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);

        // Posted again so setGridPadding reads rl1, rl3 and rl5 sizes after the resize requests
        // above have been queued.
        root.post(new ApplyGridPaddingRunnable());

    }

    private class ApplyGridPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }


    /**
     * The radius is stored and applied to all four frames alike.
     */
    @Override
    public void setCornerRadius(int radius) {
        this.curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(radius);
    }

    @Override
    public void setGridPadding(int padding) {
        // Converts the dp argument to pixels and keeps the result in curPadding.
        this.curPadding = ImageUtils.dpToPx(getActivity(), padding);
        RelativeLayout.LayoutParams fl1Params = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        // Each frame gets full padding on two sides and half on the other two; if the conversion
        // gives 20 px, fl1 gets left 20, top 20, right 10, bottom 10.
        fl1Params.setMargins(curPadding, curPadding, curPadding / 2, curPadding / 2);
        fl1.setLayoutParams(fl1Params);
        RelativeLayout.LayoutParams fl2Params = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        fl2Params.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding);
        fl2.setLayoutParams(fl2Params);
        RelativeLayout.LayoutParams fl3Params = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        fl3Params.setMargins(curPadding / 2, curPadding, curPadding, curPadding / 2);
        fl3.setLayoutParams(fl3Params);
        RelativeLayout.LayoutParams fl4Params = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        fl4Params.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding);
        fl4.setLayoutParams(fl4Params);

        // Keeps the dividers at least 20 dp thick so they stay easy to grab even with little or no
        // padding; the margins above are already set.
        if (padding < 20)
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        div1.getLayoutParams().width = curPadding;
        // Centres div1 on rl1's right edge; with rl1 540 px wide and a 40 px divider it spans 520
        // to 560.
        div1.setX(rl1.getWidth() - curPadding / 2);
        div2.getLayoutParams().height = curPadding;
        div2.setY(rl3.getHeight() - curPadding / 2);
        div3.getLayoutParams().height = curPadding;
        div3.setY(rl5.getHeight() - curPadding / 2);
    }

    /**
     * The same filter string goes to every cell, filled or empty.
     */
    @Override
    public void setFilterConfig(String config) {
        img1.setFilterConfig(config);
        img2.setFilterConfig(config);
        img3.setFilterConfig(config);
        img4.setFilterConfig(config);

    }

    /**
     * Progress is applied to all four images alike.
     */
    @Override
    public void setFilterProgress(float progress) {
        img1.setFilterProgress(progress);
        img2.setFilterProgress(progress);
        img3.setFilterProgress(progress);
        img4.setFilterProgress(progress);
    }


    /**
     * No effects in this layout: the index is returned unchanged and setEffectProgress does
     * nothing.
     */
    @Override
    public int setEffectConfigIndex(int index) {
        return index;
    }


    @Override
    public void setEffectProgress(int effectIndex, int progress) {
    }

    /**
     * Touch point inside the divider at ACTION_DOWN; moves are measured against it.
     */
    private float tX = 0, tY = 0;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            // Raises the divider above the panels and tints it while it is held; ACTION_UP clears
            // the tint.
            case MotionEvent.ACTION_DOWN:
                view.bringToFront();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = event.getX();
                tY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.TRANSPARENT);

                break;

            case MotionEvent.ACTION_MOVE:
                // Since getX is relative to the divider, which moves with the finger, the grab
                // point stays fixed; dragging 15 px right gives diffX = -15, widening rl1 by 15,
                // narrowing rl2 by 15 and moving rl2 and div1 right by 15.
                int diffX = (int) (tX - event.getX());
                int diffY = (int) (tY - event.getY());
                view.bringToFront();

                if (view.getId() == R.id.div1) {
                    // Rejects a move that would push the divider past rl2's right edge or left of
                    // zero.
                    if (view.getX() - diffX + view.getWidth() > rl2.getX() + rl2.getWidth()
                            || view.getX() - diffX < 0) {

                    } else {
                        rl1.getLayoutParams().width -= diffX;
                        // A panel whose width goes negative is hidden until a later drag makes it
                        // non-negative again.
                        if (rl1.getLayoutParams().width >= 0)
                            rl1.setVisibility(View.VISIBLE);
                        else
                            rl1.setVisibility(View.GONE);
                        rl2.getLayoutParams().width += diffX;
                        if (rl2.getLayoutParams().width >= 0)
                            rl2.setVisibility(View.VISIBLE);
                        else
                            rl2.setVisibility(View.GONE);
                        // rl2's position shifts with its left edge so its right edge stays in
                        // place while its width changes.
                        rl2.setX(rl2.getX() - diffX);
                        rl2.requestLayout();
                        rl2.postInvalidate();
                        view.setX(view.getX() - diffX);
                        view.requestLayout();
                        view.postInvalidate();
                        return true;
                    }
                }
                // Same scheme vertically: moving the finger down makes diffY negative, so rl3
                // grows, rl4 shrinks and moves down, and the divider follows.
                if (view.getId() == R.id.div2) {
                    if (view.getY() - diffY + view.getHeight() > rl4.getY() + rl4.getHeight()
                            || view.getY() - diffY < 0) {

                    } else {
                        rl3.getLayoutParams().height -= diffY;
                        if (rl3.getLayoutParams().height >= 0)
                            rl3.setVisibility(View.VISIBLE);
                        else
                            rl3.setVisibility(View.GONE);
                        rl4.getLayoutParams().height += diffY;
                        if (rl4.getLayoutParams().height >= 0)
                            rl4.setVisibility(View.VISIBLE);
                        else
                            rl4.setVisibility(View.GONE);

                        rl4.setY(rl4.getY() - diffY);
                        view.setY(view.getY() - diffY);
                        view.requestLayout();
                        view.postInvalidate();
                        return true;
                    }

                }
                // div3 resizes rl5 and rl6 the same way div2 resizes rl3 and rl4.
                if (view.getId() == R.id.div3) {
                    if (view.getY() - diffY + view.getHeight() > rl6.getY() + rl6.getHeight()
                            || view.getY() - diffY < 0) {

                    } else {
                        rl5.getLayoutParams().height -= diffY;
                        if (rl5.getLayoutParams().height >= 0)
                            rl5.setVisibility(View.VISIBLE);
                        else
                            rl5.setVisibility(View.GONE);
                        rl6.getLayoutParams().height += diffY;
                        if (rl6.getLayoutParams().height >= 0)
                            rl6.setVisibility(View.VISIBLE);
                        else
                            rl6.setVisibility(View.GONE);

                        rl6.setY(rl6.getY() - diffY);
                        view.setY(view.getY() - diffY);
                        view.requestLayout();
                        view.postInvalidate();
                        return true;
                    }

                }


                // the divider would leave its bounds, so it is not moved
        }
        return true;
    }

    /**
     * Cell that pending activity results and popup actions apply to; set by a tap here or by
     * onTouchCallback.
     */
    private View focusedView;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img1:
                focusedView = img1;
                // Request code 533 is a cell tap, 633 the popup's open action and 733 the photo
                // editor; onActivityResult branches on them.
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
            default:
                break;
        }
    }

    /**
     * Lets the user pick any image through a chooser and returns it under the given request code.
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
        // A cancelled pick or edit leaves the cell and the shared list unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;
        // Resamples the picked image against the screen width; an IOException is printed and the
        // cell keeps its old photo.
        if (requestCode == 533) {
            try {
                Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                // empty cells keep a null place, so the photo stands at its cell's index
                while (ImageGalleryActivity.selectedBitmaps.size() < 4) {
                    ImageGalleryActivity.selectedBitmaps.add(null);
                }
                storeBitmap(focusedView, bitmap);
                setImageBitmap(bitmap, (ImageView) focusedView);
                createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Unlike 533, this path neither pads the list nor calls setImageBitmap; the new GL surface
        // supplies the image.
        if (requestCode == 633) {
            try {
                Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                storeBitmap(focusedView, bitmap);
                createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The editor leaves its output in the static PhotoEditor.resultBitmap; a mutable copy is
        // stored so later edits do not share that object.
        if (requestCode == 733) {
            Bitmap bitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
            storeBitmap(focusedView, bitmap);
            createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
        }

    }

    /**
     * Fills the cell, then either center-crops it or fits it and adds move, scale and rotate
     * gestures plus the double-tap detector.
     */
    private void setImageBitmap(Bitmap bitmap, ImageView imageView) {
        if (bitmap == null) return; // an empty cell's place
        imageView.setImageBitmap(bitmap);
        imageView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imageView.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if (forShowOffOnly) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnTouchListener(new MultiTouchListener().
                    enableRotation(true).setOnTouchCallbackListener(this).
                    setGestureListener(gdetector));
        }
    }

    private PopupWindow mPopupWindow;

    /**
     * Each touch on a photo through MultiTouchListener makes that photo the target for the popup's
     * actions.
     */
    @Override
    public void onTouchCallback(View view) {
        this.focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View v) {
    }

    private GestureDetector gdetector;

    /**
     * One detector is shared by all four images' MultiTouchListeners.
     */
    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new PopupGestureListener());
    }

    class PopupGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing())
                    mPopupWindow.dismiss();
                // Raw screen coordinates are used because showAtLocation with TOP and LEFT gravity
                // offsets from the window's top-left corner.
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                RelativeLayout main_rel = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(main_rel, Gravity.TOP | Gravity.LEFT, x, y);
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

        /**
         * Reports every down as handled.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Inflates the popup once and reuses it for every double-tap; it sizes itself to its content.
     */
    private void initPopupWindow() {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.setElevation(5.0f);
        }
        // The view with id delete is wired to the editor, open to the gallery and cancel to
        // dismissal.
        TextView edit = popupView.findViewById(R.id.delete);
        TextView cancel = popupView.findViewById(R.id.cancel);
        TextView open = popupView.findViewById(R.id.open);
        open.setOnClickListener(new OpenGalleryClickListener());
        edit.setOnClickListener(new EditPhotoClickListener());
        cancel.setOnClickListener(new DismissPopupClickListener());
    }

    class DismissPopupClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();

        }

    }

    class EditPhotoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            // Needs focusedView to be one of the four images with a stored bitmap, since its copy
            // is copied again for the editor.
            Bitmap bitmap = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = bitmap.copy(bitmap.getConfig(), true);
            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            // Opened under 733 so onActivityResult reads the editor's output back into
            // focusedView's cell.
            startActivityForResult(intent, 733);

        }
    }

    class OpenGalleryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            // Reuses the gallery picker under 633 for the focused cell.
            onGalleryButtonClick(633);

        }
    }

    /**
     * Maps a cell to its fixed list index; a view that is none of the four leaves the list
     * unchanged.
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
    }

    /**
     * Returns a mutable copy of the focused cell's bitmap; it requires a non-null entry, because
     * the copy is made on whatever was found.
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
        return bitmap.copy(bitmap.getConfig(), true);
    }
}
