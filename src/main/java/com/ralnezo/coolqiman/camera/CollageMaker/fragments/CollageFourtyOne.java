/*
 * Shows a five-cell photo collage inside a square area, with four draggable dividers that the drag
 * code treats as boundaries between side-by-side columns. Photos come from the shared static list
 * ImageGalleryActivity.selectedBitmaps, where cell img1 through img5 always maps to index 0
 * through 4. onViewCreated fills cells from that list and posts optimizeLayout, which sizes the
 * columns and then posts a padding pass, so both run only after the view has been measured.
 * Tapping a cell opens an image picker, and double tapping a photo opens a popup to replace or
 * edit it; onActivityResult writes each result back into the shared list and builds a GL surface
 * so filters can be applied. With forShowOffOnly set, no listeners or GL surfaces are created and
 * photos are only center-cropped.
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
 * Serves as both the collage contract and the listener for divider drags, cell taps and
 * MultiTouchListener callbacks, so every handler shares the fields below.
 */
public class CollageFourtyOne extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener{
    private GLFilterImageView img1, img2, img3, img4, img5;
    private FrameLayout fl1, fl2, fl3, fl4, fl5;
    private RelativeLayout rl1, rl2, rl3, rl4, rl5;
    private View div1, div2, div3, div4;
    private View view;
    /**
     * True for a read-only preview; it gates every listener and GL surface, read once from the
     * arguments in onViewCreated.
     */
    private boolean forShowOffOnly;
    /**
     * Starts as the default_padding resource, which setGridPadding treats as dp, and is later
     * overwritten in pixels by setGridPadding, ending as the divider width.
     */
    private int curPadding = 0;
    private int curRadius = 0;
    /**
     * The cell that picker, popup and editor results are written to; set by onClick and by
     * MultiTouchListener touches through onTouchCallback.
     */
    private View focusedView;
    private GestureDetector gdetector;
    private PopupWindow mPopupWindow;
    /**
     * Added to the time-based id so GL surfaces created within the same millisecond still get
     * distinct ids.
     */
    int extraCount = 1;

    /**
     * Passes the mode through the arguments Bundle so it survives when the system recreates the
     * fragment from its arguments.
     */
    public static CollageFourtyOne newInstance(boolean forShowOffOnly) {
        CollageFourtyOne fragment = new CollageFourtyOne();
        Bundle args = new Bundle();
        args.putBoolean("forShowOffOnly", forShowOffOnly);
        fragment.setArguments(args);
        return fragment;
    }
    public CollageFourtyOne() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_collage_41, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Kept for onActivityResult and the double-tap popup, which run after this method returns.
        this.view = view;
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);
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

        // Preview mode leaves the dividers and cells inert.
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
            ImageUtils.blinkMe(getActivity(),div1);
        }
        super.onViewCreated(view, savedInstanceState);
        // Deferred to after the first layout pass, so optimizeLayout and the padding pass it posts
        // read real sizes.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });
        // Must run before the cells are filled, because setImageBitmap hands gdetector to each
        // cell's MultiTouchListener.
        initGd();
        // Each list index that exists fills its matching cell; with two photos only img1 and img2
        // are set, and null entries are skipped inside both helpers.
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
        initPopupWindow();
    }

    /**
     * In edit mode, builds one GL surface per call, adds it to glview_container, and defers wiring
     * the cell until the surface reports it was created.
     */
    private void createGLViewForImage(View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            // The millisecond count is truncated to int; extraCount keeps back-to-back calls
            // apart.
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount++;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        // Runs the view changes through runOnUiThread so they happen on the UI
                        // thread whatever thread delivers this callback.
                        getActivity().runOnUiThread(new ImageSetupRunnable());
                    }
                }

                class ImageSetupRunnable implements Runnable {
                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Copies img1's current filter so a newly placed photo matches the rest of
                        // the collage.
                        img.setFilterConfig(img1.getmCurConfig());
                        FrameLayout fl = (FrameLayout) img.getParent();
                        int width = fl.getWidth();
                        int height = fl.getHeight();
                        // Index 0 of the result is the width and index 1 the height given to the
                        // cell; the frame's size must already be measured here.
                        int[] newWandH = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), width, height);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = newWandH[0];
                        img.getLayoutParams().height = newWandH[1];
                        // scale up so the image fills its frame
                        float scale;
                        // Picks the larger ratio so the image covers the frame on both axes; a
                        // 300x600 frame with a 300x150 result gives ratios 1.0 and 4.0, so scale 4
                        // yields 1200x600.
                        if ((float)width / newWandH[0] > (float)height / newWandH[1]) {
                            scale = (float)width / newWandH[0];
                        } else {
                            scale = (float) height / newWandH[1];
                        }
                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }
            });
            RelativeLayout rl = view.findViewById(R.id.glview_container);
            rl.addView(mainImageView);
        }
    }

    private void optimizeLayout(View view) {
        // Forces the collage area into a square as wide as the screen.
        RelativeLayout rl = view.findViewById(R.id.main_rel);
        rl.getLayoutParams().width = MainActivity.screenWidth;
        rl.getLayoutParams().height = MainActivity.screenWidth;
        rl.invalidate();
        // The x offsets step by Dimensions.S_5P for each column, matching the side-by-side layout
        // that the divider drag code adjusts.
        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.S_5P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2, Dimensions.S_5P, 0, Dimensions.S_5P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3, Dimensions.S_5P * 2, 0, Dimensions.S_5P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl4, Dimensions.S_5P * 3, 0, Dimensions.S_5P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl5, Dimensions.S_5P * 4, 0, Dimensions.S_5P, Dimensions.MATCH_PARENT);
        // Posted again so the margins and divider positions below use the column sizes set here.
        view.post(new GridPaddingRunnable());
    }

    @Override
    public void setCornerRadius(int radius) {
        // curRadius is only recorded; the casts require the layout's frames to be
        // RoundCornerFrameLayout instances.
        curRadius = radius;
        ((RoundCornerFrameLayout)fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl3).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl4).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl5).setCornerRadius(radius);
    }

    @Override
    public void setGridPadding(int padding) {
        curPadding = ImageUtils.dpToPx(getActivity(), padding);
        RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        rlp1.setMargins(curPadding, curPadding, curPadding / 2, curPadding);
        RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        rlp2.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding);
        RelativeLayout.LayoutParams rlp3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        rlp3.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding);
        RelativeLayout.LayoutParams rlp4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        rlp4.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding);
        RelativeLayout.LayoutParams rlp5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        rlp5.setMargins(curPadding / 2, curPadding, curPadding, curPadding);
        fl1.setLayoutParams(rlp1);
        fl2.setLayoutParams(rlp2);
        fl3.setLayoutParams(rlp3);
        fl4.setLayoutParams(rlp4);
        fl5.setLayoutParams(rlp5);
        // Dividers stay at least 20dp wide so they remain easy to grab; from here curPadding holds
        // the divider width, not the frame padding.
        if (padding < 20) {
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }
        div1.getLayoutParams().width = curPadding;
        div2.getLayoutParams().width = curPadding;
        div3.getLayoutParams().width = curPadding;
        div4.getLayoutParams().width = curPadding;
        // Centers each divider on its column's right edge; div1 treats rl1 as starting at x 0.
        // With a 40px divider and rl2 at x 216 and width 216, div2 lands at 412.
        div1.setX(rl1.getWidth()-curPadding/2);
        div2.setX(rl2.getX()+rl2.getWidth()-curPadding/2);
        div3.setX(rl3.getX()+rl3.getWidth()-curPadding/2);
        div4.setX(rl4.getX()+rl4.getWidth()-curPadding/2);
    }

    @Override
    public int setEffectConfigIndex(int index) {
        return index;
    }

    @Override
    public void setEffectProgress(int index, int progress) {

    }

    @Override
    public void setFilterConfig(String config) {
        // The same filter goes to all five cells so the collage stays uniform.
        img1.setFilterConfig(config);
        img2.setFilterConfig(config);
        img3.setFilterConfig(config);
        img4.setFilterConfig(config);
        img5.setFilterConfig(config);
    }

    @Override
    public void setFilterProgress(float progress) {
        // Progress is passed to all five cells, matching setFilterConfig.
        img1.setFilterProgress(progress);
        img2.setFilterProgress(progress);
        img3.setFilterProgress(progress);
        img4.setFilterProgress(progress);
        img5.setFilterProgress(progress);
    }

    /**
     * Finger x inside the divider at ACTION_DOWN; since the divider moves with the finger, later
     * local x values drift back toward it, so it needs no update on each move.
     */
    private float tX = 0;
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the pressed divider above the columns and highlights it until ACTION_UP.
                view.bringToFront();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = motionEvent.getX();
                break;
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = motionEvent.getX();
                // Positive dx means the finger moved left, and every branch shifts the divider by
                // minus dx so it follows the finger.
                int dx = (int) (tX - x);
                Log.i("movetest", "tX : " + tX + "  x : " + x + "  dx : " + dx);
                view.bringToFront();
                // div1 may not pass x 0 or go beyond div2's right edge. The left column shrinks by
                // dx while the right one grows by dx and shifts left by dx, so rl2's right edge
                // stays put; with dx 10, rl1 goes 216 to 206, rl2 216 to 226 and its x 216 to 206.
                if (view.getId() == R.id.div1 && !(view.getX()-dx+view.getWidth() > div2.getX() + div2.getWidth()) && !(view.getX()-dx < 0)) {
                    rl1.getLayoutParams().width -= dx;
                    // A column whose width drops below zero is hidden instead of being laid out
                    // with a negative width.
                    if (rl1.getLayoutParams().width >= 0) {
                        rl1.setVisibility(View.VISIBLE);
                    } else {
                        rl1.setVisibility(View.GONE);
                    }
                    rl2.getLayoutParams().width += dx;
                    if (rl2.getLayoutParams().width >= 0) {
                        rl2.setVisibility(View.VISIBLE);
                    } else {
                        rl2.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : "+rl1.getLayoutParams().width+"  rl2 : "+rl2.getLayoutParams().width);
                    rl2.setX(rl2.getX()-dx);
                    view.setX(view.getX()-dx);
                    return true;
                }
                // div2 moves the rl2/rl3 boundary, bounded by div1's x and div3's right edge.
                if (view.getId() == R.id.div2 && !(view.getX()-dx+view.getWidth() > div3.getX() + div3.getWidth()) && !(view.getX()-dx < div1.getX())) {
                    rl2.getLayoutParams().width -= dx;
                    if (rl2.getLayoutParams().width >= 0) {
                        rl2.setVisibility(View.VISIBLE);
                    } else {
                        rl2.setVisibility(View.GONE);
                    }
                    rl3.getLayoutParams().width += dx;
                    if (rl3.getLayoutParams().width >= 0) {
                        rl3.setVisibility(View.VISIBLE);
                    } else {
                        rl3.setVisibility(View.GONE);
                    }
                    rl3.setX(rl3.getX()-dx);
                    view.setX(view.getX()-dx);
                    view.requestLayout();
                    view.postInvalidate();
                    return true;
                }
                // div4 moves the rl4/rl5 boundary, bounded by div3's x and rl5's right edge.
                if (view.getId() == R.id.div4 && !(view.getX()-dx+view.getWidth() > rl5.getX() + rl5.getWidth()) && !(view.getX()-dx < div3.getX())) {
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
                    rl5.setX(rl5.getX()-dx);
                    view.setX(view.getX()-dx);
                    view.requestLayout();
                    view.postInvalidate();
                    return true;
                }
                // Any divider whose bounds check failed falls through to here because its id
                // differs from div3, so it stays where it is.
                if (view.getId() != R.id.div3 || view.getX()-dx+view.getWidth() > div4.getX() + div4.getWidth() || view.getX()-dx < div2.getX()) {
                    // the divider would leave its bounds, so it is not moved
                    return true;
                }
                // div3 shifts the boundary between rl3 and rl4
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
                rl4.setX(rl4.getX()-dx);
                view.setX(view.getX()-dx);
                view.requestLayout();
                view.postInvalidate();
        }
        // Consuming every event keeps MOVE and UP coming to the divider.
        return true;
    }

    @Override
    public void onClick(View view) {
        // Every cell uses request code 533, and focusedView records which cell the picked photo
        // belongs to.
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
     * Wraps an image pick in a chooser; the result returns to onActivityResult under the given
     * request code.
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
        // 533 comes from a cell tap, 633 from the popup's open action, and 733 from PhotoEditor.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 533) {
                try {
                    // Resamples the chosen image against the screen width before storing it.
                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 5) {
                        // Pads the list to five so storeBitmap's set call has an index to replace;
                        // with two photos and img4 tapped, the list becomes a, b, null, null, null
                        // and index 3 is set.
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, bitmap);
                    // Only this path calls setImageBitmap, which attaches the touch listener to
                    // the cell.
                    setImageBitmap(bitmap, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView)focusedView, bitmap);
                } catch (IOException e) {
                    // On a read failure the cell and list keep their previous photo.
                    e.printStackTrace();
                }
            }
            if (requestCode == 633) {
                try {
                    // A replacement from the popup is stored and shown through a new GL surface,
                    // without touching the cell's touch listener.
                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    storeBitmap(focusedView, bitmap);
                    createGLViewForImage(view, (GLFilterImageView)focusedView, bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == 733) {
                // Takes a mutable copy of the editor's result so the cell does not share
                // PhotoEditor's static bitmap.
                final Bitmap bitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, bitmap);
                createGLViewForImage(view, (GLFilterImageView)focusedView, bitmap);
            }
        }
    }

    private void setImageBitmap(Bitmap bitmap, ImageView imageView) {
        // Null list entries mark empty cells and are skipped.
        if (bitmap == null) return; // an empty cell's place
        imageView.setImageBitmap(bitmap);
        imageView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imageView.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if (!forShowOffOnly) {
            // Edit mode fits the whole photo and makes it draggable and rotatable; the callback
            // sets focusedView and gdetector routes double taps to the popup.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnTouchListener(new MultiTouchListener().enableRotation(true).setOnTouchCallbackListener(this).setGestureListener(gdetector));
        } else {
            // Preview mode crops the photo to fill the cell, with no interaction.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    @Override
    public void onTouchCallback(View view) {
        // Any touch on a photo makes it the target of the popup actions.
        focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View view) {

    }

    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new DoubleTapGestureListener());
    }

    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_dialog, null);
        // The popup sizes itself to its content.
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setElevation exists only from API 21, so older devices show the popup without a shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.setElevation(5.0f);
        }
        // The view with id delete is wired to open the editor.
        TextView tv_edit_photo = popupView.findViewById(R.id.delete);
        TextView tv_cancel = popupView.findViewById(R.id.cancel);
        TextView tv_open_gallery = popupView.findViewById(R.id.open);

        tv_open_gallery.setOnClickListener(new OpenGalleryClickListener());
        tv_edit_photo.setOnClickListener(new EditPhotoClickListener());
        tv_cancel.setOnClickListener(new DismissPopupClickListener());
    }

    class GridPaddingRunnable implements Runnable {
        @Override
        public void run() {
            // At this point curPadding still holds the default_padding resource value, which
            // setGridPadding converts from dp.
            setGridPadding(curPadding);
        }
    }

    class EditPhotoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            // Hands a mutable copy to PhotoEditor through its static field; the edited result
            // comes back under request code 733.
            Bitmap bitmap = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = bitmap.copy(bitmap.getConfig(), true);
            Intent photoEditorIntent = new Intent(getActivity(), PhotoEditor.class);
            photoEditorIntent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(photoEditorIntent, 733);
        }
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
     * Maps the cell's identity to list index 0 to 4; a view that is none of the cells changes
     * nothing, and set needs the list to already reach that index.
     */
    private void storeBitmap(View focusedView, Bitmap bitmap) {
        if (focusedView == img1) {
            ImageGalleryActivity.selectedBitmaps.set(0, bitmap);
        }
        if (focusedView == img2) {
            ImageGalleryActivity.selectedBitmaps.set(1, bitmap);
        }
        if (focusedView == img3) {
            ImageGalleryActivity.selectedBitmaps.set(2, bitmap);
        }
        if (focusedView == img4) {
            ImageGalleryActivity.selectedBitmaps.set(3, bitmap);
        }
        if (focusedView == img5) {
            ImageGalleryActivity.selectedBitmaps.set(4, bitmap);
        }
    }

    /**
     * Same identity mapping as storeBitmap; the entry must be non-null, since the copy call
     * dereferences it.
     */
    private Bitmap getStoredBitmap(View focusedView) {
        Bitmap bitmap = null;
        if (focusedView == img1) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(0);
        }
        if (focusedView == img2) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(1);
        }
        if (focusedView == img3) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(2);
        }
        if (focusedView == img4) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(3);
        }
        if (focusedView == img5) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(4);
        }
        return bitmap.copy(bitmap.getConfig(), true);
    }

    class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Returns true so double-tap events count as handled.
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Re-showing dismisses any open popup first, so at most one is visible.
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                // Raw coordinates are screen-based, matching the TOP and LEFT gravity offsets;
                // main_rel only supplies the window to show in.
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                RelativeLayout rl = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(rl, Gravity.TOP | Gravity.LEFT, x, y);
            }
            return true;
        }
    }
}
