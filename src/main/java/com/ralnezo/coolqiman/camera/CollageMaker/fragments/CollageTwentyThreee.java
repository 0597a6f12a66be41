/*
 * Builds a five-photo collage screen: a square area with three cells on top and two below, split
 * by draggable dividers. onViewCreated finds the views, fills img1–img5 from the shared
 * ImageGalleryActivity.selectedBitmaps list by index 0–4, and posts layout and padding work so it
 * runs after layout passes. Each filled cell gets a GL surface that carries the shared filter. In
 * edit mode, clicks, a double-tap popup, and gallery or editor results replace a cell's bitmap at
 * its index in that shared list, and focusedView decides which cell they reach. With
 * forShowOffOnly set, cells are only displayed: no listeners and no GL surfaces.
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

public class CollageTwentyThreee extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener,
        MultiTouchListener.TouchCallbackListener {
    /**
     * Frames holding the five cells; setGridPadding sets their margins and setCornerRadius casts
     * them to RoundCornerFrameLayout.
     */
    private FrameLayout fl1;
    private FrameLayout fl2;
    private FrameLayout fl3;
    private FrameLayout fl4;
    private FrameLayout fl5;

    /**
     * Photo cells; a cell's index in selectedBitmaps is its number minus one, so img1 is index 0
     * and img5 is index 4.
     */
    private GLFilterImageView img1, img2, img3, img4, img5;

    /**
     * Bands the dividers resize: rl1 and rl2 stacked vertically, rl3–rl5 as three side-by-side
     * columns, rl6 and rl7 as two side-by-side columns.
     */
    private RelativeLayout rl1, rl2, rl3, rl4, rl5, rl6, rl7;

    /**
     * Drag handles: div1 moves between rl1 and rl2 vertically, div2 between rl3 and rl4, div3
     * between rl4 and rl5, div4 between rl6 and rl7.
     */
    private View div1, div2, div3, div4;

    /**
     * Starts as the resource default in dp; setGridPadding turns it into pixels and may then raise
     * it to the 20 dp divider thickness, so after that call it holds the divider size.
     */
    private int curPadding = 0;
    private int curRadius = 0;
    private PopupWindow mPopupWindow;
    private GestureDetector gdetector;
    private View view;
    /**
     * Cell last chosen by a click or touch callback; storeBitmap and getStoredBitmap map it to its
     * list index, and popup and picker results go to it.
     */
    private View focusedView;
    private boolean forShowOffOnly;

    /**
     * Passes the flag through the fragment arguments, which the framework keeps when it recreates
     * the fragment.
     */
    public static CollageTwentyThreee newInstance(boolean forShowOffOnly) {
        CollageTwentyThreee frag = new CollageTwentyThreee();
        Bundle bundle = new Bundle();
        bundle.putBoolean("forShowOffOnly", forShowOffOnly);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_23, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        // Loaded here so the posted padding pass has a value to apply.
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);
        // Needs arguments holding this key; a fragment created without arguments fails on this
        // line.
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

        // Edit mode only: dividers become draggable and cells open the picker on click.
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
        // Posted so it runs after the first layout pass, when container sizes are known.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        // Must come before the setImageBitmap calls below, since each hands gdetector to a new
        // MultiTouchListener; called later, they would get null.
        initGd();

        // Fills cells in order from the shared list; with three photos, img1–img3 are filled and
        // img4 and img5 stay empty.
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
        // Builds the popup that a double tap on a cell shows.
        initPopupWindow();
    }

    /**
     * Gives a filled cell its own ImageGLSurfaceView inside glview_container and finishes setup
     * once the surface exists; in show-off mode nothing is created.
     */
    private void createGLViewForImage(final View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            // The clock cast to int plus a running counter, so two surfaces made in the same
            // millisecond still get different ids.
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount++;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // Setup is skipped while the shared list is empty.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        // runOnUiThread moves the view changes below onto the UI thread.
                        getActivity().runOnUiThread(new SetupImageRunnable());
                    }
                }

                class SetupImageRunnable implements Runnable {
                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Copies img1's current filter config, so a new or replaced cell matches
                        // the filter the collage already shows.
                        img.setFilterConfig(img1.getmCurConfig());
                        //Scale the resized image so it fills its parent frame
                        FrameLayout parent = ((FrameLayout) img.getParent());
                        int width = parent.getWidth();
                        int height = parent.getHeight();
                        // getResizeDim gives a size for the bitmap within the parent frame; the
                        // view is set to that size and then scaled by the larger of the two
                        // frame-to-view ratios.
                        int[] dimensions = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), width, height);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = dimensions[0];
                        img.getLayoutParams().height = dimensions[1];

                        float scaleX = (float) width / dimensions[0];
                        float scaleY = (float) height / dimensions[1];
                        // For a 540x360 frame and fitted dims of 400x300, scaleX is 1.35 and
                        // scaleY is 1.2, so 1.35 is used and the view grows to 540x405, covering
                        // the whole frame.
                        float scale = (scaleX > scaleY ? scaleX : scaleY);
                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }
            });
            ((RelativeLayout) view.findViewById(R.id.glview_container)).addView(mainImageView);
        }
    }

    /**
     * Offset added to the clock-based view ids; it rises by one per surface.
     */
    int extraCount = 1;

    /**
     * Makes the collage square at screen width, then sizes and places each band with
     * ImageUtils.optimizeView using Dimensions values.
     */
    private void optimizeLayout(View view) {
        RelativeLayout main = view.findViewById(R.id.main_rel);
        main.getLayoutParams().width = MainActivity.screenWidth;
        main.getLayoutParams().height = MainActivity.screenWidth;
        main.invalidate();

        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl2, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);

        ImageUtils.optimizeView(rl3, 0, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl4, Dimensions.S_3P, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl5, Dimensions.S_3P * 2, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);

        ImageUtils.optimizeView(rl6, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl7, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);

        // Posted again so the padding pass reads band sizes after this change is laid out, since
        // setGridPadding places dividers from the sizes of rl1, rl3, rl4 and rl6.
        view.post(new ApplyPaddingRunnable());
    }

    /**
     * Applies the stored padding once the bands have their sizes.
     */
    class ApplyPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    @Override
    public void setCornerRadius(int curRadius) {
        // Stored, then sent to all five frames; each frame must be a RoundCornerFrameLayout or the
        // cast throws.
        this.curRadius = curRadius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl5).setCornerRadius(curRadius);
    }

    @Override
    public void setGridPadding(int padding) {

        // padding arrives in dp and is converted to pixels for the margins.
        this.curPadding = ImageUtils.dpToPx(getActivity(), padding);
        RelativeLayout.LayoutParams fl1Params = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        // Outer edges get the full padding and shared edges get half, so neighbours add up to one
        // full gap. With 20 px, fl1 gets 20, 20, 10, 10 and fl2 to its right has a 10 px left
        // margin, leaving a 20 px gap.
        fl1Params.setMargins(curPadding, curPadding, curPadding / 2, curPadding / 2);
        RelativeLayout.LayoutParams fl2Params = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        fl2Params.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding / 2);
        RelativeLayout.LayoutParams fl3Params = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        fl3Params.setMargins(curPadding / 2, curPadding, curPadding, curPadding / 2);
        RelativeLayout.LayoutParams fl4Params = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        fl4Params.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding);
        RelativeLayout.LayoutParams fl5Params = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        fl5Params.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding);

        // Setting the params back requests a new layout with the new margins.
        fl1.setLayoutParams(fl1Params);
        fl2.setLayoutParams(fl2Params);
        fl3.setLayoutParams(fl3Params);
        fl4.setLayoutParams(fl4Params);
        fl5.setLayoutParams(fl5Params);

        // A padding under 20 dp gives the dividers a 20 dp thickness instead, even at zero
        // padding; from here on, curPadding holds that thickness rather than the margin.
        if (padding < 20) {
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }

        div1.getLayoutParams().height = curPadding;
        div2.getLayoutParams().width = curPadding;
        div3.getLayoutParams().width = curPadding;
        div4.getLayoutParams().width = curPadding;
        // Centres each divider on its gap, for example div1 at rl1's bottom less half its
        // thickness; div3 adds rl4's x because rl4 does not start at zero.
        div1.setY(rl1.getHeight() - curPadding / 2);
        div2.setX(rl3.getWidth() - curPadding / 2);
        div3.setX(rl4.getX() + rl4.getWidth() - curPadding / 2);
        div4.setX(rl6.getWidth() - curPadding / 2);

    }

    @Override
    public void setFilterConfig(String config) {
        // Sends the same config to every cell so the collage shares one filter.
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
     * Returns the position unchanged; no effect state is kept here.
     */
    @Override
    public int setEffectConfigIndex(int curPosition) {

        return curPosition;
    }

    /**
     * Empty: effect progress is ignored by this layout.
     */
    @Override
    public void setEffectProgress(int index, int progress) {

    }

    /**
     * Touch position inside the divider at ACTION_DOWN; each move is measured against it.
     */
    private float tX = 0, tY = 0;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raised and tinted while held; ACTION_UP clears the tint.
                view.bringToFront();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = motionEvent.getX();
                tY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                // Event coordinates are relative to the divider, which moves with the finger, so
                // the gap from the down position is the step since the last move; dragging right
                // by 5 px gives x = tX + 5 and dx = -5.
                int dy = (int) (tY - y);
                int dx = (int) (tX - x);

                Log.i("movetest", "tX : " + tX + "  x : " + x + "  dx : " + dx);

                view.bringToFront();
                // div1 refuses a step that would put its top above 0 or its bottom below rl2's
                // bottom; otherwise rl1 gains what rl2 loses.
                if (view.getId() == R.id.div1) {
                    if (!(view.getY() - dy + view.getHeight() > rl2.getY() + rl2.getHeight() || view.getY() - dy < 0)) {
                        // With dy = -5 (dragged down), rl1 grows by 5, rl2 shrinks by 5, and rl2
                        // and the divider both move 5 down, so the total height stays the same.
                        rl1.getLayoutParams().height -= dy;
                        // A band pushed below zero size is hidden; it shows again once it is back
                        // at zero or more.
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
                        view.setY(view.getY() - dy);

                        view.requestLayout();
                        view.postInvalidate();
                        return true;
                    }
                }
                // div2 stays between 0 and div3's right edge; rl3 and rl4 trade width, and rl4's
                // left edge follows the divider.
                if (view.getId() == R.id.div2) {
                    if (!(view.getX() - dx + view.getWidth() > div3.getX() + div3.getWidth() || view.getX() - dx < 0)) {
                        rl3.getLayoutParams().width -= dx;
                        if (rl3.getLayoutParams().width >= 0) {
                            rl3.setVisibility(View.VISIBLE);
                        } else {
                            rl3.setVisibility(View.GONE);
                        }

                        rl4.getLayoutParams().width += dx;
                        if (rl4.getLayoutParams().width >= 0) {
                            rl4.setVisibility(View.VISIBLE);
                        } else {
                            rl4.setVisibility(View.GONE);
                        }

                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);

                        rl4.setX(rl4.getX() - dx);
                        view.setX(view.getX() - dx);
                        return true;
                    }
                }
                // div3 is held between div2's x and rl5's right edge, so it cannot cross div2; rl4
                // and rl5 trade width.
                if (view.getId() == R.id.div3) {
                    if (!(view.getX() - dx + view.getWidth() > rl5.getX() + rl5.getWidth() || view.getX() - dx < div2.getX())) {
                        rl4.getLayoutParams().width -= dx;
                        if (rl4.getLayoutParams().width >= 0) {
                            rl4.setVisibility(View.VISIBLE);
                        } else {
                            rl4.setVisibility(View.GONE);
                        }

                        rl5.getLayoutParams().width += dx;
                        if (rl5.getLayoutParams().width >= 0) {
                            rl5.setVisibility(View.VISIBLE);
                        } else {
                            rl5.setVisibility(View.GONE);
                        }

                        rl5.setX(rl5.getX() - dx);
                        view.setX(view.getX() - dx);
                        view.requestLayout();
                        view.postInvalidate();
                        return true;
                    }
                }
                // div4 is held between 0 and rl7's right edge; rl6 and rl7 trade width, and rl7's
                // left edge follows the divider.
                if (view.getId() == R.id.div4) {
                    if (!(view.getX() - dx + view.getWidth() > rl7.getX() + rl7.getWidth() || view.getX() - dx < 0)) {
                        rl6.getLayoutParams().width -= dx;
                        if (rl6.getLayoutParams().width >= 0) {
                            rl6.setVisibility(View.VISIBLE);
                        } else {
                            rl6.setVisibility(View.GONE);
                        }

                        rl7.getLayoutParams().width += dx;
                        if (rl7.getLayoutParams().width >= 0) {
                            rl7.setVisibility(View.VISIBLE);
                        } else {
                            rl7.setVisibility(View.GONE);
                        }

                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);

                        rl7.setX(rl7.getX() - dx);
                        rl7.requestLayout();
                        rl7.postInvalidate();
                        view.setX(view.getX() - dx);
                        view.requestLayout();
                        view.postInvalidate();
                        return true;
                    }
                }

                // the divider would leave its bounds, so it is not moved
                break;
        }
        // Returns true for every action, so the divider keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public void onClick(View view) {
        // Records which cell was clicked before the picker opens, so the result lands in that
        // cell.
        switch (view.getId()) {
            case R.id.img1:
                focusedView = img1;
                onGalleryButtonClick(pick_photo);
                break;
            case R.id.img2:
                focusedView = img2;
                onGalleryButtonClick(pick_photo);
                break;
            case R.id.img3:
                focusedView = img3;
                onGalleryButtonClick(pick_photo);
                break;
            case R.id.img4:
                focusedView = img4;
                onGalleryButtonClick(pick_photo);
                break;
            case R.id.img5:
                focusedView = img5;
                onGalleryButtonClick(pick_photo);
                break;
        }
    }

    /**
     * Request codes that tell onActivityResult which path a result came from: a plain pick, a
     * popup pick, or the editor.
     */
    private final int pick_photo = 533;
    private final int pick_photo_dialog = 633;
    private final int pick_photo_edit = 733;

    /**
     * ACTION_PICK for any image type, wrapped in a chooser titled from resources.
     */
    private void onGalleryButtonClick(int code) {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.select_picture)),
                code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results change nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == pick_photo) {
                try {
                    // Decoded and resampled against the screen width before use.
                    Bitmap temp = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 5) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // storeBitmap uses List.set, which throws for an index past the list's size;
                    // the padding above lets any of the five cells be stored.
                    storeBitmap(focusedView, temp);
                    setImageBitmap(temp, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, temp);
                } catch (IOException e) {
                    // A failed decode is logged, and the cell keeps its old image.
                    e.printStackTrace();
                }
            }
            if (requestCode == pick_photo_dialog) {
                try {
                    // Here the cell's ImageView bitmap is set by the GL setup once its surface
                    // exists, not by setImageBitmap.
                    Bitmap temp = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    storeBitmap(focusedView, temp);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, temp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == pick_photo_edit) {
                // The editor's result arrives through the static PhotoEditor.resultBitmap; a
                // mutable copy is stored, so the cell does not hold that same object.
                Bitmap sb = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, sb);
                createGLViewForImage(view, (GLFilterImageView) focusedView, sb);
            }
        }
    }

    /**
     * Shows a bitmap filling its cell; in edit mode it also attaches a MultiTouchListener with
     * rotation enabled.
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
            // The listener reports touches back through onTouchCallback and is given gdetector,
            // whose double tap opens the popup.
            MultiTouchListener touchListener = new MultiTouchListener().
                    enableRotation(true).setOnTouchCallbackListener(this).setGestureListener(gdetector);
            imageView.setOnTouchListener(touchListener);
        }
    }

    @Override
    public void onTouchCallback(View view) {
        focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View view) {

    }

    //For create PoPup Gesture
    private void initGd() {
        // Detector whose double tap shows the cell popup.
        gdetector = new GestureDetector(getActivity(), new PopupGestureListener());
    }

    //For create PopUp dialog
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the PopupWindow hosts it at its wrapped content size.
        View popupView = inflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Elevation is set only from API 21, where PopupWindow.setElevation exists.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }

        // The view with id delete opens the editor, open picks again from the gallery, and cancel
        // only closes the popup.
        TextView editTxt = popupView.findViewById(R.id.delete);
        TextView cancelTxt = popupView.findViewById(R.id.cancel);
        TextView open = popupView.findViewById(R.id.open);

        open.setOnClickListener(new PickImageClickListener());
        editTxt.setOnClickListener(new EditPhotoClickListener());
        cancelTxt.setOnClickListener(new DismissPopupClickListener());
    }

    /**
     * Replaces the focused cell through the pick_photo_dialog result path.
     */
    class PickImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(pick_photo_dialog);
        }
    }

    /**
     * Sends a mutable copy of the focused cell's stored bitmap to PhotoEditor through its static
     * field; the edited image comes back as pick_photo_edit.
     */
    class EditPhotoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            Bitmap bmp = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = bmp.copy(bmp.getConfig(), true);
            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, pick_photo_edit);
        }
    }

    class DismissPopupClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Writes bmp at the focused cell's index 0–4; a view that is none of the five cells stores
     * nothing. The list must already hold that index.
     */
    private void storeBitmap(View focusedView, Bitmap bmp) {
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
     * Reads the focused cell's bitmap and returns a mutable copy, so callers can change it without
     * touching the list's entry.
     */
    private Bitmap getStoredBitmap(View focusedView) {
        Bitmap mbt = null;
        if (focusedView == img1) {
            mbt = ImageGalleryActivity.selectedBitmaps.get(0);
        }

        if (focusedView == img2) {
            mbt = ImageGalleryActivity.selectedBitmaps.get(1);
        }
        if (focusedView == img3) {
            mbt = ImageGalleryActivity.selectedBitmaps.get(2);
        }
        if (focusedView == img4) {
            mbt = ImageGalleryActivity.selectedBitmaps.get(3);
        }
        if (focusedView == img5) {
            mbt = ImageGalleryActivity.selectedBitmaps.get(4);
        }
        return mbt.copy(mbt.getConfig(), true);
    }

    class PopupGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Claims the down event so the detector can go on to report the double tap.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Closes any popup already showing, then shows it at the tap's raw screen point,
            // anchored on main_rel's window.
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                int x = (int) e.getRawX();
                int y = (int) e.getRawY();
                RelativeLayout main_rel = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(main_rel, Gravity.TOP | Gravity.LEFT, x, y);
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
    }

}
