/*
 * Builds a square collage of five photo cells stacked vertically, with four draggable dividers
 * between them, and gives each cell a GL filter surface. Photos live in the shared
 * ImageGalleryActivity.selectedBitmaps list, where cell img1 maps to index 0 through img5 to index
 * 4; storeBitmap and getStoredBitmap translate between views and slots, and results from the
 * gallery picker and the photo editor are written back there. onViewCreated binds views, posts
 * optimizeLayout (which posts setGridPadding once sizes exist), then renders the available bitmaps
 * and builds the popup. focusedView, set by clicks and touches, decides which cell the popup,
 * picker and editor results apply to, and forShowOffOnly turns the whole thing into a
 * non-interactive, center-cropped preview.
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

/**
 * Acts as the CollageInterface target for corner radius, padding and filter changes, as the touch
 * listener for the four dividers, as the click listener for the five cells, and as the
 * MultiTouchListener callback that tracks the touched cell.
 */
public class CollageFourty extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {
    /**
     * Starts as the raw resource integer, later treated as dp; setGridPadding then overwrites it
     * with pixels and finally with the divider height, so after that call it no longer holds the
     * cell margin.
     */
    private int curPadding = 0;
    private boolean forShowOffOnly;
    private FrameLayout fl1, fl2, fl3, fl4, fl5;
    private int curRadius = 0;
    private View div1, div2, div3, div4;
    private RelativeLayout rl1, rl2, rl3, rl4, rl5;
    private GLFilterImageView img1, img2, img3, img4, img5;
    private View view;
    /**
     * Added to the timestamp-based id of each new GL surface and bumped every time, so surfaces
     * created within the same millisecond still get different ids.
     */
    int extraCount = 1;

    /**
     * Y of the finger inside the divider at ACTION_DOWN; the divider is moved by the same dy the
     * finger moved, so the local y drifts back toward this value and each move yields only the
     * step since the last move.
     */
    private float tY = 0;
    /**
     * The cell that the next picker, editor or popup result is applied to; set by onClick and
     * onTouchCallback.
     */
    private View focusedView;
    private GestureDetector gdetector;
    private PopupWindow mPopupWindow;

    /**
     * The flag travels in the arguments bundle rather than a field so it survives fragment
     * recreation; onViewCreated reads it back.
     */
    public static CollageFourty newInstance(boolean forShowOffOnly) {

        CollageFourty fragment = new CollageFourty();
        Bundle args = new Bundle();
        args.putBoolean("forShowOffOnly", forShowOffOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_40, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // Kept for later callbacks, which look up glview_container and main_rel long after
        // onViewCreated returns.
        this.view = view;
        //////////////////==========initial setup=======================================================
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);
        // In show-off mode none of the listeners below are attached and no GL surfaces are built,
        // so the collage is display-only.
        forShowOffOnly = getArguments().getBoolean("forShowOffOnly");
        rl1 = view.findViewById(R.id.rl1);
        rl2 = view.findViewById(R.id.rl2);
        rl3 = view.findViewById(R.id.rl3);
        rl4 = view.findViewById(R.id.rl4);
        rl5 = view.findViewById(R.id.rl5);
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
        //////////////////==========initial setup=======================================================

        super.onViewCreated(view, savedInstanceState);
        // Posted so it runs after the first layout pass; optimizeLayout then posts setGridPadding
        // once more, because that method reads row heights and positions produced by the new
        // params.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });
        //////////////////gdetector for popupWindow==============================================================================
        initGd();

        //////////////////image rendering==============================================================================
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
        //////////////////image rendering==============================================================================

        //////////////////popupWindow==================================
        initPopupWindow();
        //////////////////popupWindow==================================


    }

    //////////////////image rendering==============================================================================
    private void createGLViewForImage(final View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        // Show-off mode stops here, leaving only the plain bitmap that setImageBitmap put into the
        // ImageView.
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());


            // The int cast truncates the millisecond clock; extraCount keeps consecutive surfaces
            // apart.
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount++;


            // The GL view and the image are tied together only once the surface exists; the sizing
            // work is handed to the UI thread through runOnUiThread.
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {

                    // Checks only that some photo was selected; the bitmap itself was already
                    // checked for null before the surface was created.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        getActivity().runOnUiThread(new ScaleImageRunnable());
                    }
                }

                class ScaleImageRunnable implements Runnable {
                    @Override
                    public void run() {


                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);

                        // new images take over the filter currently applied to the first image
                        img.setFilterConfig(img1.getmCurConfig());
                        // The parent is the cell's frame, whose current width and height become
                        // the target area for the image.
                        FrameLayout frameLayout = (FrameLayout) img.getParent();

                        int parentWidth = frameLayout.getWidth();
                        int parentHeight = frameLayout.getHeight();

                        // getResizeDim returns a width and height pair; the image view is set to
                        // exactly that size before scaling.
                        int[] dims = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), parentWidth, parentHeight);

                        img.setImageBitmap(bitmap);

                        img.getLayoutParams().width = dims[0];
                        img.getLayoutParams().height = dims[1];

                        // Takes the larger of the two frame-to-image ratios so that, once scaled,
                        // the image covers the frame in both directions. Example: frame 500x300,
                        // dims 500x250 gives ratios 1.0 and 1.2, so scale 1.2 and the image
                        // becomes 600x300, filling the height and overflowing the width.
                        float scale = (float) parentWidth / dims[0] > (float) parentHeight / dims[1] ?
                                (float) parentWidth / dims[0] :
                                (float) parentHeight / dims[1];

                        img.setScaleX(scale);
                        img.setScaleY(scale);

                    }
                }


            });

            // Every surface is added to the shared glview_container, not to the cell it renders
            // for.
            RelativeLayout parent = view.findViewById(R.id.glview_container);
            parent.addView(mainImageView);
        }
    }
    //////////////////image rendering==============================================================================


    //////////////////layout

    class GridPaddingRunnable implements Runnable {
        @Override
        public void run() {
            // On the first run curPadding still holds the raw resource integer, which
            // setGridPadding converts from dp.
            setGridPadding(curPadding);
        }
    }

    private void optimizeLayout(View view) {
        // The collage area is forced to a square whose side is the screen width.
        RelativeLayout container = view.findViewById(R.id.main_rel);

        container.getLayoutParams().width = MainActivity.screenWidth;
        container.getLayoutParams().height = MainActivity.screenWidth;
        container.invalidate();

        // All five rows get the same S_5P value, and the offset grows by S_5P from one row to the
        // next, so the rows stack one after another from the top.
        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_5P);
        ImageUtils.optimizeView(rl2, 0, Dimensions.S_5P, Dimensions.MATCH_PARENT, Dimensions.S_5P);
        ImageUtils.optimizeView(rl3, 0, 2 * Dimensions.S_5P, Dimensions.MATCH_PARENT, Dimensions.S_5P);
        ImageUtils.optimizeView(rl4, 0, 3 * Dimensions.S_5P, Dimensions.MATCH_PARENT, Dimensions.S_5P);
        ImageUtils.optimizeView(rl5, 0, 4 * Dimensions.S_5P, Dimensions.MATCH_PARENT, Dimensions.S_5P);


        // Posted again because setGridPadding places the dividers from the rows' measured heights
        // and Y, which exist only after these params are laid out.
        view.post(new GridPaddingRunnable());
    }

    @Override
    public void setCornerRadius(int radius) {
        // The casts require every fl view in the layout to be a RoundCornerFrameLayout; the radius
        // is applied identically to all five.
        curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl5).setCornerRadius(curRadius);
    }

    @Override
    public void setGridPadding(int padding) {
        // The argument is taken as dp and converted to pixels for the margins.
        curPadding = ImageUtils.dpToPx(getActivity(), padding);

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();

        // Outer edges get the full padding and inner edges half, so two neighbours add up to one
        // full gap. Example: 10 px gives rl1 a bottom margin of 5 and rl2 a top margin of 5, a 10
        // px gap matching the 10 px outer border.
        params1.setMargins(curPadding, curPadding, curPadding, curPadding/2);
        params2.setMargins(curPadding, curPadding/2, curPadding, curPadding/2);
        params3.setMargins(curPadding, curPadding/2, curPadding, curPadding/2);
        params4.setMargins(curPadding, curPadding/2, curPadding, curPadding/2);
        params5.setMargins(curPadding, curPadding/2, curPadding, curPadding);

        fl1.setLayoutParams(params1);
        fl2.setLayoutParams(params2);
        fl3.setLayoutParams(params3);
        fl4.setLayoutParams(params4);
        fl5.setLayoutParams(params5);

        // dividers keep a minimum touch height
        if (padding < 20){
            // From here curPadding holds the divider height, at least 20 dp even when the gap is
            // smaller, so the thin gaps stay draggable.
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }

        div1.getLayoutParams().height = curPadding;
        div2.getLayoutParams().height = curPadding;
        div3.getLayoutParams().height = curPadding;
        div4.getLayoutParams().height = curPadding;

        // Each divider is centered on a row boundary: row bottom minus half its height. rl1 sits
        // at the top, so its height alone is its bottom. Example: rl2 at y 200, height 200,
        // divider 40 px puts div2 at 380.
        div1.setY(rl1.getHeight() - curPadding / 2);
        div2.setY(rl2.getY() + rl2.getHeight() - curPadding / 2);
        div3.setY(rl3.getY() + rl3.getHeight() - curPadding / 2);
        div4.setY(rl4.getY() + rl4.getHeight() - curPadding / 2);
    }

    @Override
    public int setEffectConfigIndex(int index) {
        return index;
    }

    @Override
    public void setFilterConfig(String config) {
        // One filter config is applied to all five cells at once.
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


    @Override
    public void setEffectProgress(int index, int progress) {

    }

    ////////////////////divider dragging=====================================================

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raised above the cells so the highlighted divider stays visible and keeps
                // receiving the drag.
                v.bringToFront();
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.TRANSPARENT);
                break;

            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                // Positive dy means the finger moved up, negative means down.
                int dy = (int) (tY - y);


                Log.i("movetest", "tY : "+tY+"  y : "+y+"  dy : "+dy);

                v.bringToFront();
                if (v.getId() == R.id.div1) {
                    // The move is taken only if the divider stays above the bottom of div2 and not
                    // above the container's top; otherwise the branch is skipped and the event is
                    // still consumed.
                    if (!((v.getY() - dy + v.getHeight() > div2.getY() + div2.getHeight()) || (v.getY() - dy < 0))) {
                        // Height moves from one row to the next, so their total stays fixed, and
                        // rl2 is shifted by dy so its bottom edge stays put. Example: dy 10 turns
                        // rl1 200 into 190, rl2 200 into 210, rl2 y 200 into 190, its bottom
                        // staying at 400.
                        rl1.getLayoutParams().height -= dy;
                        // A row whose height goes below zero is hidden rather than drawn with a
                        // negative size.
                        if (rl1.getLayoutParams().height >= 0) {
                            rl1.setVisibility(View.VISIBLE);
                        } else {
                            rl1.setVisibility(View.GONE);
                        }

                        rl2.getLayoutParams().height += dy;
                        if (rl2.getLayoutParams().height >= 0) {
                            rl2.setVisibility(View.VISIBLE);
                        } else {
                            rl2.setVisibility(View.GONE);
                        }

                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                        rl2.setY(rl2.getY() - dy);
                        v.setY(v.getY() - dy);
                        return true;
                    }
                }
                if (v.getId() == R.id.div2) {
                    // div2 is bounded by div1 above and by the bottom of div3 below.
                    if (!((v.getY() - dy + v.getHeight() > div3.getY() + div3.getHeight()) || (v.getY() - dy < div1.getY()))) {
                        rl2.getLayoutParams().height -= dy;
                        if (rl2.getLayoutParams().height >= 0) {
                            rl2.setVisibility(View.VISIBLE);
                        } else {
                            rl2.setVisibility(View.GONE);
                        }

                        rl3.getLayoutParams().height += dy;
                        if (rl3.getLayoutParams().height >= 0) {
                            rl3.setVisibility(View.VISIBLE);
                        } else {
                            rl3.setVisibility(View.GONE);
                        }

                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                        rl3.setY(rl3.getY() - dy);
                        v.setY(v.getY() - dy);
                        return true;
                    }
                }
                if (v.getId() == R.id.div3) {
                    // div3 is bounded by div2 above and by the bottom of div4 below.
                    if (!((v.getY() - dy + v.getHeight() > div4.getY() + div4.getHeight()) || (v.getY() - dy < div2.getY()))) {
                        rl3.getLayoutParams().height -= dy;
                        if (rl3.getLayoutParams().height >= 0) {
                            rl3.setVisibility(View.VISIBLE);
                        } else {
                            rl3.setVisibility(View.GONE);
                        }

                        rl4.getLayoutParams().height += dy;
                        if (rl4.getLayoutParams().height >= 0) {
                            rl4.setVisibility(View.VISIBLE);
                        } else {
                            rl4.setVisibility(View.GONE);
                        }

                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                        rl4.setY(rl4.getY() - dy);
                        v.setY(v.getY() - dy);
                        return true;
                    }
                }
                if (v.getId() == R.id.div4) {
                    // The same bound written as a positive test; the last divider is limited by
                    // the bottom of rl5 instead of a following divider.
                    if (v.getY() - dy + v.getHeight() <= rl5.getY() + rl5.getHeight() && v.getY() - dy >= div3.getY()) {
                        rl4.getLayoutParams().height -= dy;
                        if (rl4.getLayoutParams().height >= 0) {
                            rl4.setVisibility(View.VISIBLE);
                        } else {
                            rl4.setVisibility(View.GONE);
                        }

                        rl5.getLayoutParams().height += dy;
                        if (rl5.getLayoutParams().height >= 0) {
                            rl5.setVisibility(View.VISIBLE);
                        } else {
                            rl5.setVisibility(View.GONE);
                        }

                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                        rl5.setY(rl5.getY() - dy);
                        v.setY(v.getY() - dy);
                        return true;
                    }
                }



                // the divider would leave its bounds, so it is not moved
                break;

        }
        // Every action is consumed, including rejected moves, so the divider keeps getting the
        // rest of the gesture.
        return true;
    }

    ////////////////////divider dragging=====================================================

    ///////////////////click on main=========================================================

    @Override
    public void onClick(View v) {
        // Each cell click records the cell as focused and opens the picker with request code 533,
        // which onActivityResult matches to fill that cell.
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

    ///////////////////click on main=========================================================



    ////////////////////onActivityResult=======================================================
    private void onGalleryButtonClick(int requestCode) {
        // An ACTION_PICK for any image type, wrapped in a chooser; the result comes back to this
        // fragment's onActivityResult with the given code.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for all three request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 533) {
                try {
                    // The picked image is resampled against the screen width before use.
                    Bitmap bmp = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 5) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // storeBitmap uses set by index, which needs the list to be at least five
                    // long; the padding loop above ensures that.
                    storeBitmap(focusedView, bmp);
                    // The 533 path also sets the ImageView bitmap and attaches its touch handling,
                    // which a cell that started empty never got.
                    setImageBitmap(bmp, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Code 633 comes from the popup's Open entry; only the stored slot and a new GL
            // surface are updated, and the ImageView keeps the listener it was given earlier.
            if (requestCode == 633) {
                try {
                    Bitmap bmp = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    storeBitmap(focusedView, bmp);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (requestCode == 733) {
                // The editor's static result is copied as a mutable bitmap so the stored slot does
                // not share it with the editor.
                Bitmap bitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, bitmap);
                createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
            }
        }
    }

    private void setImageBitmap(Bitmap bmp, ImageView imageView) {
        if (bmp == null) return; // an empty cell's place
        imageView.setImageBitmap(bmp);
        // The image fills its cell before scaling; show-off mode crops to fill, while the
        // interactive mode fits the whole image and lets it be moved and rotated.
        imageView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imageView.getLayoutParams().height = Dimensions.MATCH_PARENT;

        if (forShowOffOnly) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // gdetector is handed over so double taps on the image reach PopupGestureListener;
            // initGd must therefore run before the first call here, as it does in onViewCreated.
            imageView.setOnTouchListener(new MultiTouchListener()
                    .enableRotation(true)
                    .setOnTouchCallbackListener(this)
                    .setGestureListener(gdetector));
        }
    }




    ////////////////////onActivityResult=======================================================

    /////////////MultiTouchListener.TouchCallbackListener==========================================

    @Override
    public void onTouchCallback(View v) {
        // Touching an image makes it the target of the popup's Open and Edit entries.
        focusedView = v;
    }

    @Override
    public void onTouchUpCallback(View v) {

    }

    /////////////MultiTouchListener.TouchCallbackListener==========================================


    ///////////gesture detection for showing popupWindow===================================================================
    private void initGd() {
        // Must be created before any image is set, because setImageBitmap passes this detector
        // into each cell's MultiTouchListener.
        gdetector = new GestureDetector(getActivity(), new PopupGestureListener());
    }

    /**
     * Only double taps act: they place the popup at the tap; onLongPress keeps the default
     * behaviour.
     */
    class PopupGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (mPopupWindow != null) {
                // Dismissed first so a second double tap moves the popup to the new spot instead
                // of leaving it where it was.
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }

                // Raw screen coordinates, used with TOP and LEFT gravity, put the popup's top-left
                // corner at the tap point.
                int mx = (int) event.getRawX();
                int my = (int) event.getRawY();
                RelativeLayout mainContainer = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(mainContainer, Gravity.TOP | Gravity.LEFT, mx, my);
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
     * The popup is built once per view; its entries act on whatever focusedView holds when they
     * are clicked.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Elevation is set only on API 21 and above, where PopupWindow supports it.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }


        TextView edit = popupView.findViewById(R.id.delete);
        TextView cancel = popupView.findViewById(R.id.cancel);
        TextView open = popupView.findViewById(R.id.open);

        open.setOnClickListener(new OpenGalleryClickListener());
        // the "delete" entry opens the photo editor
        edit.setOnClickListener(new EditClickListener());
        cancel.setOnClickListener(new CancelClickListener());
    }

    class OpenGalleryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Code 633 routes the picked photo into the focused cell's slot and GL surface without
            // touching its ImageView.
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    class EditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            // The focused cell's stored bitmap is copied into PhotoEditor's static field for the
            // editor to read; the edited image comes back through PhotoEditor.resultBitmap under
            // code 733.
            Bitmap bitmap = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = bitmap.copy(bitmap.getConfig(), true);
            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, 733);
        }
    }

    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
        }
    }
    ///////////gesture detection for showing popupWindow===================================================================


    private void storeBitmap(View focusedView, Bitmap bmp) {
        // Matches by identity against the five cells, img1 to index 0 through img5 to index 4, the
        // same order onViewCreated uses to fill them; any other view stores nothing.
        if (focusedView == img1) {
            ImageGalleryActivity.selectedBitmaps.set(0, bmp);
        }
        if (focusedView == img2) {
            ImageGalleryActivity.selectedBitmaps.set(1, bmp);
        }
        if (focusedView == img3) {
            ImageGalleryActivity.selectedBitmaps.set(2, bmp);
        }
        if (focusedView == img4) {
            ImageGalleryActivity.selectedBitmaps.set(3, bmp);
        }
        if (focusedView == img5) {
            ImageGalleryActivity.selectedBitmaps.set(4, bmp);
        }
    }

    /**
     * Picks the slot with the same identity mapping as storeBitmap and returns a mutable copy of
     * it, so the caller can change the result without touching the stored list entry.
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

}
