/*
 * Lays out five photos in a square collage of two rows: an upper row split into two cells and a
 * lower row split into three, with draggable divider views between them. onViewCreated loads the
 * first five bitmaps of the shared ImageGalleryActivity.selectedBitmaps list into the cells, then
 * sizing, grid padding and divider placement run in posted steps once the views have been
 * measured. In edit mode each cell becomes touchable: a tap opens the gallery, a double tap opens
 * a popup to pick or edit, and every new photo is written back into the shared list at its cell's
 * index and gets its own GL surface. The host drives filters, padding and corner radius through
 * the CollageInterface methods, which fan each value out to all five cells.
 */
package com.ralnezo.coolqiman.camera.CollageMaker.fragments;

import android.app.Activity;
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
 * Five images split horizontally and vertically by draggable dividers.
 * Click the image to change image i.e. it shows gallery and opens the res bitmap in image view.
 * double tap to get option to pick another image or edit the image.
 */
public class CollageTwentyTwo extends android.app.Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * Row and column holders whose layout params the dividers resize: rl1 and rl2 are stacked
     * vertically, rl3 and rl4 sit side by side, and rl5, rl6 and rl7 sit side by side.
     */
    private RelativeLayout rl1, rl2, rl3, rl4, rl5, rl6, rl7;
    /**
     * Frames that hold the image cells; their margins carry the grid padding and, per
     * setGridPadding, fl1 and fl2 form the top row while fl3, fl4 and fl5 form the bottom row.
     */
    private FrameLayout fl1, fl2, fl3, fl4, fl5;
    private GLFilterImageView img1, img2, img3, img4, img5;
    /**
     * view is the fragment's root, which onActivityResult and the double-tap popup look up again;
     * div1 moves vertically and div2 to div4 move horizontally.
     */
    private View view, div1, div2, div3, div4;
    /**
     * Cell that gallery, popup and editor results are stored into; set by a tap in onClick or by
     * any touch through onTouchCallback.
     */
    private View focusedView;

    /**
     * True when the collage is only displayed: no listeners, no GL surfaces, and images are
     * centre-cropped.
     */
    private boolean forShowOffOnly;
    private GestureDetector gdetector;
    private PopupWindow mPopupWindow;

    /**
     * curPadding is in pixels once setGridPadding has run, and is raised to at least 20 dp there
     * so the dividers stay wide enough to grab.
     */
    private int curPadding = 0, curRadius = 0;

    public CollageTwentyTwo() {
        // Required empty public constructor
    }

    /**
     * The flag travels in the arguments Bundle rather than a field, so the framework hands it back
     * if it re-creates the fragment.
     */
    public static CollageTwentyTwo newInstance(boolean forShowOffOnly) {
        CollageTwentyTwo fragment = new CollageTwentyTwo();
        Bundle bundle = new Bundle();
        bundle.putBoolean("forShowOffOnly", forShowOffOnly);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_collage_22, container, false);
    }

    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState) {
        view = v;
        // Starting padding; the posted GridPaddingRunnable later passes this value to
        // setGridPadding.
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);

        forShowOffOnly = getArguments().getBoolean("forShowOffOnly");
        rl1 = v.findViewById(R.id.rl1);
        rl2 = v.findViewById(R.id.rl2);
        rl3 = v.findViewById(R.id.rl3);
        rl4 = v.findViewById(R.id.rl4);
        rl5 = v.findViewById(R.id.rl5);
        rl6 = v.findViewById(R.id.rl6);
        rl7 = v.findViewById(R.id.rl7);

        fl1 = v.findViewById(R.id.fl1);
        fl2 = v.findViewById(R.id.fl2);
        fl3 = v.findViewById(R.id.fl3);
        fl4 = v.findViewById(R.id.fl4);
        fl5 = v.findViewById(R.id.fl5);

        img1 = v.findViewById(R.id.img1);
        img2 = v.findViewById(R.id.img2);
        img3 = v.findViewById(R.id.img3);
        img4 = v.findViewById(R.id.img4);
        img5 = v.findViewById(R.id.img5);

        div1 = v.findViewById(R.id.div1);
        div2 = v.findViewById(R.id.div2);
        div3 = v.findViewById(R.id.div3);
        div4 = v.findViewById(R.id.div4);

        // Only edit mode wires the dividers and cells, so a display-only collage ignores drags and
        // taps.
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

        super.onViewCreated(v, savedInstanceState);

        // Posted because the sizes in optimizeLayout and the later divider positions need a view
        // that is already attached and measured.
        v.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(v);
            }
        });

        initGd();

        // Each cell takes the list entry at its own index only when the list is long enough;
        // entries may be null, and both calls below return at once on null.
        if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(0), img1);
            createGLViewForImage(v, img1, ImageGalleryActivity.selectedBitmaps.get(0));
        }

        if (ImageGalleryActivity.selectedBitmaps.size() > 1) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(1), img2);
            createGLViewForImage(v, img2, ImageGalleryActivity.selectedBitmaps.get(1));
        }

        if (ImageGalleryActivity.selectedBitmaps.size() > 2) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(2), img3);
            createGLViewForImage(v, img3, ImageGalleryActivity.selectedBitmaps.get(2));
        }

        if (ImageGalleryActivity.selectedBitmaps.size() > 3) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(3), img4);
            createGLViewForImage(v, img4, ImageGalleryActivity.selectedBitmaps.get(3));
        }

        if (ImageGalleryActivity.selectedBitmaps.size() > 4) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(4), img5);
            createGLViewForImage(v, img5, ImageGalleryActivity.selectedBitmaps.get(4));
        }

        initPopupWindow();
    }

    /**
     * Counter added to the time-based id so that several surfaces created within the same
     * millisecond get different ids.
     */
    int extraCount = 1;

    /**
     * Builds a GL surface for one cell and, once the surface exists, hands it the bitmap, the
     * filter and the size that covers the cell's frame. It does nothing for a null bitmap or in
     * display-only mode, and it adds a new surface on each call, including replacements from
     * gallery or editor results.
     */
    private void createGLViewForImage(final View v, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount++;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // The callback arrives off the UI thread, so the view changes are posted to it
                    // with runOnUiThread.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0)
                        getActivity().runOnUiThread(new ImageSetupRunnable());
                }

                class ImageSetupRunnable implements Runnable {

                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // A newly placed image copies img1's current filter, so a replaced cell
                        // matches the rest of the collage.
                        img.setFilterConfig(img1.getmCurConfig());

                        FrameLayout fl = (FrameLayout) img.getParent();
                        int fWidth = fl.getWidth();
                        int fHeight = fl.getHeight();
                        // Resize dimensions come from the bitmap's size and the parent frame's
                        // measured size, which is why this runs only after layout.
                        int[] rDim = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), fWidth, fHeight);

                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = rDim[0];
                        img.getLayoutParams().height = rDim[1];

                        // Picks the larger of the two frame-to-image ratios so the image covers
                        // the frame along both axes; for example a 500x400 frame with a 500x300
                        // size gives ratios 1.0 and 1.33, so the scale 1.33 makes the height fill
                        // and the width overflow.
                        float scale = (float) fWidth / (float) rDim[0] > (float) fHeight / (float) rDim[1] ? (float) fWidth / (float) rDim[0] : (float) fHeight / (float) rDim[1];
                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }
            });

            // All cell surfaces go into one shared container in the root layout rather than into
            // the cells themselves.
            RelativeLayout rel_gl = v.findViewById(R.id.glview_container);
            rel_gl.addView(mainImageView);
        }
    }

    /**
     * Makes the collage a square as wide as the screen, then places the seven holders with
     * ImageUtils.optimizeView: the two row holders use S_2P, rl3 and rl4 use S_2P offsets along x,
     * and rl5 to rl7 are placed at x = 0, S_3P and 2 * S_3P.
     */
    private void optimizeLayout(View v) {
        RelativeLayout rl = v.findViewById(R.id.main_rel);
        rl.getLayoutParams().width = MainActivity.screenWidth;
        rl.getLayoutParams().height = MainActivity.screenWidth;
        rl.invalidate();

        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl2, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl3, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl4, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl5, 0, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl6, Dimensions.S_3P, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl7, 2 * Dimensions.S_3P, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);

        // A second post so the padding and divider positions are worked out from the sizes set
        // above after they have been laid out.
        v.post(new GridPaddingRunnable());
    }

    @Override
    public void setCornerRadius(final int radius) {
        // Every frame must be a RoundCornerFrameLayout in the inflated layout, or these casts
        // throw ClassCastException.
        curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl5).setCornerRadius(curRadius);
    }

    @Override
    public int setEffectConfigIndex(int position) {
        return position;
    }

    @Override
    public void setEffectProgress(int position, int progress) {

    }

    @Override
    public void setGridPadding(final int padding) {
        // Margins place half the padding on each inner edge, so two neighbouring cells add up to
        // one full gap; with 10 px, fl1 gets 10 on its left and top and 5 on its right and bottom,
        // and fl2 adds 5 more on its left for a 10 px seam.
        curPadding = ImageUtils.dpToPx(getActivity(), padding);
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        lp1.setMargins(curPadding, curPadding, curPadding / 2, curPadding / 2);
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        lp2.setMargins(curPadding / 2, curPadding, curPadding, curPadding / 2);
        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        lp3.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding);
        RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        lp4.setMargins(curPadding / 2, curPadding / 2, curPadding / 2, curPadding);
        RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        lp5.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding);
        fl1.setLayoutParams(lp1);
        fl2.setLayoutParams(lp2);
        fl3.setLayoutParams(lp3);
        fl4.setLayoutParams(lp4);
        fl5.setLayoutParams(lp5);

        // The margins above use the real padding, but the dividers are kept at least 20 dp thick
        // so a thin or zero gap can still be dragged.
        if (padding < 20)
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        div1.getLayoutParams().height = curPadding;
        div2.getLayoutParams().width = curPadding;
        div3.getLayoutParams().width = curPadding;
        div4.getLayoutParams().width = curPadding;
        // Centres each divider on its seam; with rl1 540 px high and a 40 px divider, div1 is
        // placed at y 520 and spans 520 to 560. div4's seam is rl6's right edge, which is offset
        // by rl6's x position.
        div1.setY(rl1.getHeight() - curPadding / 2);
        div2.setX(rl3.getWidth() - curPadding / 2);
        div3.setX(rl5.getWidth() - curPadding / 2);
        div4.setX(rl6.getX() + rl6.getWidth() - curPadding / 2);
    }

    @Override
    public void setFilterConfig(String filterConfig) {
        img1.setFilterConfig(filterConfig);
        img2.setFilterConfig(filterConfig);
        img3.setFilterConfig(filterConfig);
        img4.setFilterConfig(filterConfig);
        img5.setFilterConfig(filterConfig);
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
     * Grab point inside the divider, recorded on ACTION_DOWN and kept unchanged for the whole
     * drag.
     */
    private float tX = 0f, tY = 0f;

    /**
     * Drags a divider and resizes the two holders on either side of it. Touch coordinates are
     * local to the divider, so dx and dy measure how far the finger has moved from the grab point,
     * and moving the divider by that amount brings it back under the finger. For example, grabbed
     * at x 8 and moved to x 18, dx is -10: the left holder grows by 10, the right one shrinks by
     * 10 and shifts 10 to the right, and the divider moves right by 10.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raised above the cells so the highlighted divider stays visible and keeps
                // getting the drag.
                view.bringToFront();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = event.getX();
                tY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:

                float x = event.getX();
                float y = event.getY();
                int dy = (int) (tY - y);
                int dx = (int) (tX - x);
                Log.i("movetest", "tX : " + tX + "  x : " + x + "  dx : " + dx);

                view.bringToFront();

                // When a bound check rejects the move, the code falls through the remaining id
                // checks, which cannot match, and reaches the break after them, so nothing changes
                // for that event.
                if (view.getId() == R.id.div1) {
                    //vertical
                    //when this div takes new layout parameters according to the movements, the resultant layout parameters should be >0
                    if (view.getY() - dy + view.getHeight() > rl2.getY() + rl2.getHeight() || view.getY() - dy < 0) {
                        //dont change anything
                    }
                    else {
                        rl1.getLayoutParams().height = rl1.getLayoutParams().height - dy;
                        // A holder whose size has gone below zero is hidden with GONE instead of
                        // being laid out with a negative size.
                        if (rl1.getLayoutParams().height >= 0)
                            rl1.setVisibility(View.VISIBLE);
                        else
                            rl1.setVisibility(View.GONE);

                        rl2.getLayoutParams().height = rl2.getLayoutParams().height + dy;
                        if (rl2.getLayoutParams().height >= 0)
                            rl2.setVisibility(View.VISIBLE);
                        else
                            rl2.setVisibility(View.GONE);

                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                        // rl2's top edge moves with the divider, so the lower row shrinks from the
                        // top while its bottom stays in place.
                        rl2.setY(rl2.getY() - dy);
                        view.setY(view.getY() - dy);
                        view.requestLayout();
                        view.postInvalidate();

                        break;
                    }
                }
                if (view.getId() == R.id.div2) {
                    //when this div takes new layout parameters according to the movements, the resultant layout parameters should be >0
                    if (view.getX() - dx + view.getWidth() > rl4.getX() + rl4.getWidth() || view.getX() - dx < 0) {
                        //dont change anything
                    }
                    else {
                        rl3.getLayoutParams().width = rl3.getLayoutParams().width - dx;
                        if (rl3.getLayoutParams().width >= 0)
                            rl3.setVisibility(View.VISIBLE);
                        else
                            rl3.setVisibility(View.GONE);

                        rl4.getLayoutParams().width = rl4.getLayoutParams().width + dx;
                        if (rl4.getLayoutParams().width >= 0)
                            rl4.setVisibility(View.VISIBLE);
                        else
                            rl4.setVisibility(View.GONE);

                        // rl4 is shifted by the same amount so its right edge stays fixed while
                        // its width changes.
                        rl4.setX(rl4.getX() - dx);
                        rl4.requestLayout();
                        rl4.postInvalidate();
                        view.setX(view.getX() - dx);
                        view.requestLayout();
                        view.postInvalidate();

                        break;
                    }
                }
                if (view.getId() == R.id.div3) {
                    //horizontal
                    //when this div takes new layout parameters according to the movements, the resultant layout parameters should be >0
                    if (view.getX() - dx + view.getWidth() > div4.getX() + div4.getWidth() || view.getX() - dx < 0) {
                        //dont change anything
                    }
                    else {
                        rl5.getLayoutParams().width = rl5.getLayoutParams().width - dx;
                        if (rl5.getLayoutParams().width >= 0)
                            rl5.setVisibility(View.VISIBLE);
                        else
                            rl5.setVisibility(View.GONE);

                        rl6.getLayoutParams().width = rl6.getLayoutParams().width + dx;
                        if (rl6.getLayoutParams().width >= 0)
                            rl6.setVisibility(View.VISIBLE);
                        else
                            rl6.setVisibility(View.GONE);

                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);

                        rl6.setX(rl6.getX() - dx);
                        view.setX(view.getX() - dx);

                        break;
                    }
                }
                if (view.getId() == R.id.div4) {
                    //when this div takes new layout parameters according to the movements, the resultant layout parameters should be >0
                    if (view.getX() - dx + view.getWidth() > rl7.getX() + rl7.getWidth() || view.getX() - dx < div3.getX()) {
                        //dont change anything
                    }
                    else {
                        rl6.getLayoutParams().width = rl6.getLayoutParams().width - dx;
                        if (rl6.getLayoutParams().width >= 0)
                            rl6.setVisibility(View.VISIBLE);
                        else
                            rl6.setVisibility(View.GONE);

                        rl7.getLayoutParams().width = rl7.getLayoutParams().width + dx;
                        if (rl7.getLayoutParams().width >= 0)
                            rl7.setVisibility(View.VISIBLE);
                        else
                            rl7.setVisibility(View.GONE);

                        rl7.setX(rl7.getX() - dx);
                        view.setX(view.getX() - dx);
                        view.requestLayout();
                        view.postInvalidate();

                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Drops the highlight set on ACTION_DOWN; returning true below keeps the rest of
                // the gesture coming to this listener.
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Each cell tap records the cell and opens the picker with request code 533, which
        // onActivityResult handles by storing and showing the new photo.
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
     * Request codes used here: 533 for a cell tap, 633 for the popup's open item, and 733 for the
     * photo editor.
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
        // Canceled results are ignored, so the cell keeps its current image.
        if (resultCode == Activity.RESULT_OK) {
            // The picked image is loaded at screen width through
            // ImageUtils.getResampleImageBitmap; a failing read only prints the IOException and
            // leaves the cell as it was.
            if (requestCode == 533) {
                try {
                    Bitmap bmp = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 5) {
                        // List.set throws IndexOutOfBoundsException past the list's size, so
                        // storeBitmap needs at least five entries for the fifth cell.
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, bmp);
                    setImageBitmap(bmp, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The 633 path is started from the popup, and the popup opens only through the gesture
            // detector that setImageBitmap gives a cell that already shows a bitmap, so the touch
            // listener stays and only the list entry and GL surface are replaced.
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
                // Takes a mutable copy of the editor's static result instead of holding on to that
                // shared bitmap.
                Bitmap bmp = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, bmp);
                createGLViewForImage(view, (GLFilterImageView) focusedView, bmp);
            }
        }
    }

    /**
     * Display-only cells are centre-cropped and static, while edit cells fit the whole image and
     * get a MultiTouchListener with rotation that reports touches to onTouchCallback and passes
     * gestures to gdetector for the double-tap popup.
     */
    private void setImageBitmap(Bitmap bmp, ImageView img) {
        if (bmp == null) return; // an empty cell's place
        img.setImageBitmap(bmp);
        img.getLayoutParams().width = Dimensions.MATCH_PARENT;
        img.getLayoutParams().height = Dimensions.MATCH_PARENT;

        if (forShowOffOnly) {
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        else {
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            MultiTouchListener touchListener = new MultiTouchListener()
                    .enableRotation(true)
                    .setOnTouchCallbackListener(this)
                    .setGestureListener(gdetector);
            img.setOnTouchListener(touchListener);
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
     * Must run before setImageBitmap, which passes gdetector to each cell's touch listener;
     * onViewCreated calls it first for that reason.
     */
    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new PopupGestureListener());
    }

    /**
     * Builds the popup once and reuses it on each double tap. The view with id delete is wired to
     * the editor, open to the gallery, and cancel only dismisses.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(itemView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setElevation exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }
        TextView edit_tv = itemView.findViewById(R.id.delete);
        TextView cancel_tv = itemView.findViewById(R.id.cancel);
        TextView open_tv = itemView.findViewById(R.id.open);
        open_tv.setOnClickListener(new OpenGalleryClickListener());
        edit_tv.setOnClickListener(new EditClickListener());
        cancel_tv.setOnClickListener(new DismissClickListener());
    }

    //reapplies the grid padding once the layout has been sized
    class GridPaddingRunnable implements Runnable {

        @Override
        public void run() {
            // Runs after optimizeLayout has sized the holders, so the divider positions in
            // setGridPadding use measured widths and heights.
            setGridPadding(curPadding);

        }
    }

    class PopupGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            // Any popup already showing is dismissed first, then the popup is shown again at the
            // tap's raw screen position, measured from the collage's top left.
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                final int x = (int) motionEvent.getRawX();
                final int y = (int) motionEvent.getRawY();

                RelativeLayout rlView = view.findViewById(R.id.main_rel);

                mPopupWindow.showAtLocation(rlView, Gravity.TOP | Gravity.LEFT, x, y);
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Returning true marks the down event as handled by the detector.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }
    }

    class OpenGalleryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The popup's open item uses request code 633, so the result replaces the bitmap of
            // the cell last touched.
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    class EditClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            // Edits the last touched cell: its stored bitmap is copied into PhotoEditor's static
            // field and the result comes back under request code 733.
            Bitmap bmp = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = bmp.copy(bmp.getConfig(), true);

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
     * Maps the cell to its list index 0 to 4; a view that is not one of the five cells leaves the
     * list unchanged.
     */
    private void storeBitmap(View focusedView, Bitmap bmp) {
        if (focusedView == img1)
            ImageGalleryActivity.selectedBitmaps.set(0, bmp);
        if (focusedView == img2)
            ImageGalleryActivity.selectedBitmaps.set(1, bmp);
        if (focusedView == img3)
            ImageGalleryActivity.selectedBitmaps.set(2, bmp);
        if (focusedView == img4)
            ImageGalleryActivity.selectedBitmaps.set(3, bmp);
        if (focusedView == img5)
            ImageGalleryActivity.selectedBitmaps.set(4, bmp);
    }

    /**
     * Reads the same index mapping as storeBitmap and returns a mutable copy, so the editor works
     * on a separate bitmap rather than the stored one.
     */
    private Bitmap getStoredBitmap(View focusedView) {
        Bitmap bmp = null;
        if (focusedView == img1)
            bmp = ImageGalleryActivity.selectedBitmaps.get(0);
        if (focusedView == img2)
            bmp = ImageGalleryActivity.selectedBitmaps.get(1);
        if (focusedView == img3)
            bmp = ImageGalleryActivity.selectedBitmaps.get(2);
        if (focusedView == img4)
            bmp = ImageGalleryActivity.selectedBitmaps.get(3);
        if (focusedView == img5)
            bmp = ImageGalleryActivity.selectedBitmaps.get(4);
        return bmp.copy(bmp.getConfig(), true);
    }
}
