/*
 * Shows a five-cell photo collage as a fragment, filling cells img1 to img5 from indices 0 to 4 of
 * the shared ImageGalleryActivity.selectedBitmaps list, and lets the user resize cell groups by
 * dragging four divider views. After inflation, onViewCreated binds the views, loads the bitmaps
 * and posts a layout pass. That pass makes the container a square of the screen width, places the
 * cell groups and then applies padding and divider positions. In edit mode each photo is bound to
 * its own GL surface view, so the CollageInterface filter calls reach every cell. Clicks, double
 * taps and the popup start pickers or the editor, and onActivityResult uses focusedView to choose
 * the cell and list index that receive the result. In show-off mode no listeners or GL views are
 * set up, and images are center-cropped.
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
 * Acts as the host's CollageInterface, as the touch listener for the four dividers, as the click
 * listener for the five cells, and as the MultiTouchListener callback that records the last
 * touched cell.
 */
public class CollageTwentyFour extends Fragment implements CollageInterface, View.OnTouchListener,View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * Groups rl1, rl2 and rl3 sit side by side at x offsets 0, S_3P and 2 * S_3P, while rl4/rl5
     * and rl6/rl7 are two pairs stacked at y offsets 0 and S_2P; each divider drag moves size from
     * one group of a pair to the other.
     */
    private RelativeLayout rl1, rl2, rl3, rl4, rl5, rl6, rl7;
    /**
     * div1 sits on the seam between rl1 and rl2, div2 between rl2 and rl3, div3 between rl4 and
     * rl5, and div4 between rl6 and rl7.
     */
    private View div1, div2, div3, div4;
    private FrameLayout fl1, fl2, fl3, fl4, fl5;

    private GLFilterImageView img1, img2, img3, img4,img5;
    private View view;
    /**
     * Holds pixels once setGridPadding has run, but starts as the raw default_padding resource
     * value; setGridPadding may raise it afterwards to the minimum divider thickness.
     */
    private int curPadding = 0;
    private int curRadius = 0;
    private GestureDetector gdetector;
    /**
     * The cell that a pending picker or editor result belongs to; set by onClick or by the
     * MultiTouchListener touch callback, and read by storeBitmap, getStoredBitmap and
     * onActivityResult.
     */
    private View focusedView;
    private PopupWindow mPopupWindow;
    private boolean forShowOffOnly;
    /**
     * Added to the timestamp so that GL views created within the same millisecond still get
     * different ids.
     */
    int extraCount = 1;

    /**
     * Puts the mode flag in the argument bundle rather than a field, so onViewCreated can read it
     * back after the fragment is recreated.
     */
    public static CollageTwentyFour newInstance(boolean forShowOffOnly) {
        CollageTwentyFour f =  new CollageTwentyFour();
        Bundle bundle =  new Bundle();
        bundle.putBoolean("forShowOffOnly",forShowOffOnly);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout defined in XML
        return inflater.inflate(R.layout.fragment_collage_24, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {


        // Kept so that the result handlers and the double-tap popup can reach the root view
        // outside this method.
        this.view = view;
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);
        forShowOffOnly =  getArguments().getBoolean("forShowOffOnly");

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

        // In show-off mode the dividers and cells get no listeners, which leaves the collage
        // read-only.
        if(!forShowOffOnly) {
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

        // Posted so that optimizeLayout runs after the first layout pass, when the group sizes it
        // adjusts have been measured.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);

            }
        });

        // Must run before the setImageBitmap calls below, because each one hands gdetector to a
        // new MultiTouchListener; if this ran later, those listeners would receive a null
        // detector.
        initGd();

        // Each cell is filled only when the list is long enough, so a list of two bitmaps fills
        // img1 and img2 and leaves img3 to img5 empty.
        if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(0), img1);
            createGLViewForImage(view,img1,ImageGalleryActivity.selectedBitmaps.get(0));
        }
        if (ImageGalleryActivity.selectedBitmaps.size() > 1) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(1), img2);
            createGLViewForImage(view,img2,ImageGalleryActivity.selectedBitmaps.get(1));
        }
        if (ImageGalleryActivity.selectedBitmaps.size() > 2) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(2), img3);
            createGLViewForImage(view,img3,ImageGalleryActivity.selectedBitmaps.get(2));
        }
        if (ImageGalleryActivity.selectedBitmaps.size() > 3) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(3), img4);
            createGLViewForImage(view,img4,ImageGalleryActivity.selectedBitmaps.get(3));
        }
        if (ImageGalleryActivity.selectedBitmaps.size() > 4) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(4), img5);
            createGLViewForImage(view,img5,ImageGalleryActivity.selectedBitmaps.get(4));
        }


        initPopupWindow();
    }

    /**
     * Creates one ImageGLSurfaceView per loaded photo inside glview_container. When its surface is
     * ready, the cell's GLFilterImageView is bound to it and resized to cover its parent frame.
     */
    private void createGLViewForImage(final View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if(!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            // The id is the current time truncated to int plus extraCount, and the increment below
            // makes the next call differ even if the time has not changed.
            mainImageView.setId((int) System.currentTimeMillis() + extraCount );
            extraCount++;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // The setup is posted to the UI thread because it touches view sizes and
                    // layout params, and it runs only while the shared list is non-empty.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        getActivity().runOnUiThread(new GLImageSetupRunnable());
                    }
                }
                class GLImageSetupRunnable implements Runnable {
                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);

                        img.setGLBitmap(bitmap);
                        // Copies img1's current filter so that a cell loaded later matches the
                        // filter already applied to the collage.
                        img.setFilterConfig(img1.getmCurConfig());
                        FrameLayout fl = (FrameLayout) img.getParent();

                        int w  = fl.getWidth();

                        int h =  fl.getHeight();

                        // The view is first sized to the dimensions from getResizeDim and then
                        // scaled up uniformly by the larger of the two ratios, so both frame edges
                        // stay covered.
                        int dims[] = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), w, h);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = dims[0];
                        img.getLayoutParams().height = dims[1];

                        float sX = 0;
                        float sY = 0 ;

                        // Example: a 300x400 frame with dims 300x200 gives ratios 1.0 and 2.0, so
                        // the else branch picks 2.0 and the image fills the height while
                        // overflowing the width.
                        if((float)w/ (float)dims[0] > (float)h/ (float)dims[1]) {
                             sX = (float)w/ (float)dims[0];
                            sY = sX;
                        } else {
                            sX = (float)h/ (float)dims[1];
                            sY = sX;
                        }

                        img.setScaleX(sX);
                        img.setScaleY(sY);
                    }
                }

            });



            // The GL view is added to a shared container that all cells use, not to the cell's own
            // frame.
            RelativeLayout gl_rel =  view.findViewById( R.id.glview_container);
            gl_rel.addView(mainImageView);
        }
    }


    /**
     * Runs only after layout. It makes main_rel a square with the side MainActivity.screenWidth
     * and places each group through ImageUtils.optimizeView with x, y, width and height.
     */
    private void optimizeLayout(View view) {

        RelativeLayout mRelative = view.findViewById(R.id.main_rel);
        mRelative.getLayoutParams().width = MainActivity.screenWidth;
        mRelative.getLayoutParams().height = MainActivity.screenWidth;
        mRelative.invalidate();


        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2, Dimensions.S_3P, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3, 2 * Dimensions.S_3P, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl4, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl5, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl6, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl7, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);

        // Posted again so that the divider positions in setGridPadding read group widths and
        // heights only after the new layout params have been measured.
        view.post(new GridPaddingRunnable());


    }

    /**
     * Fills the cell, then in edit mode attaches a MultiTouchListener with rotation enabled that
     * reports touches back to onTouchCallback and passes gestures to gdetector for the double-tap
     * popup.
     */
    private void setImageBitmap(Bitmap bitmap, ImageView imageView) {
        if (bitmap == null) return; // an empty cell's place
        imageView.setImageBitmap(bitmap);
        imageView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imageView.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if(forShowOffOnly)
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A new listener is attached on every call, so loading a photo again replaces the old
            // listener and its gesture state.
            imageView.setOnTouchListener(new MultiTouchListener().enableRotation(true).setOnTouchCallbackListener(this).setGestureListener(gdetector));
        }
    }

    /**
     * The cast requires the layout to inflate all five frames as RoundCornerFrameLayout; any other
     * frame type would throw a ClassCastException here.
     */
    @Override
    public void setCornerRadius(int r) {
        curRadius = r;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl5).setCornerRadius(curRadius);
    }

    @Override
    public void setGridPadding(int p) {

        // p arrives in dp; all the margins and divider sizes below use the pixel value.
        curPadding = ImageUtils.dpToPx(getActivity(), p);

        // Outer edges get the full padding and inner edges get half, so two cells that meet on
        // half-margin sides leave one full gap: with 20 px, fl1's right margin of 10 plus a
        // neighbour's left margin of 10 gives 20.
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        lp1.setMargins(curPadding, curPadding, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        lp2.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        lp3.setMargins(curPadding / 2, curPadding / 2, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        lp4.setMargins(curPadding / 2, curPadding, curPadding, curPadding / 2);

        RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        lp5.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding);

        fl1.setLayoutParams(lp1);
        fl2.setLayoutParams(lp2);
        fl3.setLayoutParams(lp3);
        fl4.setLayoutParams(lp4);
        fl5.setLayoutParams(lp5);

        // Dividers stay at least 20 dp thick so they remain easy to grab even when the gap between
        // cells is small or zero.
        if (p < 20)
            curPadding = ImageUtils.dpToPx(getActivity(), 20);

        div1.getLayoutParams().width = curPadding;
        div2.getLayoutParams().width = curPadding;

        div3.getLayoutParams().height = curPadding;
        div4.getLayoutParams().height = curPadding;

        // Each divider is centred on its seam: with rl1 width 360 px and curPadding 40 px, div1
        // starts at x 340 and spans 340 to 380 around the seam at 360.
        div1.setX(rl1.getWidth() - curPadding / 2);
        div2.setX(rl2.getX() + rl2.getWidth() - curPadding / 2);

        div3.setY(rl4.getHeight() - curPadding / 2);
        div4.setY(rl6.getHeight() - curPadding / 2);

    }

    /**
     * The same filter string goes to every cell; cells without a photo receive it as well.
     */
    @Override
    public void setFilterConfig(String config) {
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
    public int setEffectConfigIndex(int i) {
        return i;
    }

    @Override
    public void setEffectProgress(int i, int progress) {

    }

    /**
     * Where the finger went down, in the divider's own coordinates, recorded on ACTION_DOWN and
     * used as the anchor for every move.
     */
    private float tX = 0f, tY = 0f;

    /**
     * Drags the touched divider: the groups on both sides of it are resized and moved so they keep
     * meeting at the divider. Every event is consumed so that the divider keeps receiving the rest
     * of the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent me) {


        switch (me.getAction()) {

            // The highlight set on touch-down is cleared when the finger lifts.
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.TRANSPARENT);
                break;

            // bringToFront keeps the divider above the cell groups it overlaps while it is
            // highlighted and dragged.
            case MotionEvent.ACTION_DOWN:
                v.bringToFront();
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = me.getX();
                tY = me.getY();
                break;

            // Because the divider moves with the finger, its local touch point drifts from tX by
            // exactly the step: with tX 20 and a new local x of 30, dx is -10, so rl1 grows by 10,
            // rl2 shrinks by 10 and both rl2 and div1 shift right by 10.
            case MotionEvent.ACTION_MOVE:
                float x = me.getX();
                float y = me.getY();
                int dy = (int) (tY - y);
                int dx = (int) (tX - x);
                Log.i("movetest", "tX : " + tX + "  x : " + x + "  dx : " + dx);
                v.bringToFront();
                if (v.getId() == R.id.div1) {
                    // A step that would push div1 past div2's right edge or to the left of 0 is
                    // dropped, but the gesture stays consumed so the drag can continue.
                    if(((v.getX() - dx + v.getWidth()) > ((div2.getX() + div2.getWidth())  )) || ((v.getX() - dx) < (0)  ))
                        return true;
                    // A group whose width goes negative is hidden with GONE, and it becomes
                    // visible again once the width returns to 0 or more.
                    rl1.getLayoutParams().width -= dx;
                    if (rl1.getLayoutParams().width >= 0)
                        rl1.setVisibility(View.VISIBLE);
                    else
                        rl1.setVisibility(View.GONE);
                    rl2.getLayoutParams().width += dx;
                    if (rl2.getLayoutParams().width >= 0)
                        rl2.setVisibility(View.VISIBLE);
                    else
                        rl2.setVisibility(View.GONE);
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                    // rl2's left edge moves by the same step as its width change, so its right
                    // edge stays where it was.
                    rl2.setX(rl2.getX() - dx);
                    v.setX(v.getX() - dx);
                    break;
                }
                if (v.getId() == R.id.div2) {
                    // div2 is kept between div1's left edge and rl3's right edge, so the two
                    // vertical dividers cannot cross.
                    if(((v.getX() - dx + v.getWidth()) > ((rl3.getX() + rl3.getWidth()  )) || (((v.getX() - dx)< div1.getX()) )))
                        return true;
                    rl2.getLayoutParams().width -= dx;
                    if (rl2.getLayoutParams().width >= 0)
                        rl2.setVisibility(View.VISIBLE);
                    else
                        rl2.setVisibility(View.GONE);
                    rl3.getLayoutParams().width += dx;
                    if (rl3.getLayoutParams().width >= 0)
                        rl3.setVisibility(View.VISIBLE);
                    else
                        rl3.setVisibility(View.GONE);
                    rl3.setX(rl3.getX() - dx);
                    v.setX(v.getX() - dx);
                    v.requestLayout();
                    v.postInvalidate();
                    break;
                }
                if (v.getId() == R.id.div3) {
                    // Works like div1 along the vertical axis: rl4's height goes down by dy and
                    // rl5's goes up, and the move is limited to 0 above and rl5's bottom edge
                    // below.
                    if(((v.getY() - dy + v.getHeight()) > ((rl5.getY() + rl5.getHeight()  )) || ((v.getY() - dy) < (0)))   )
                        return true;
                    rl4.getLayoutParams().height -= dy;
                    if (rl4.getLayoutParams().height >= 0)
                        rl4.setVisibility(View.VISIBLE);
                    else
                        rl4.setVisibility(View.GONE);
                    rl5.getLayoutParams().height += dy;
                    if (rl5.getLayoutParams().height >= 0)
                        rl5.setVisibility(View.VISIBLE);
                    else
                        rl5.setVisibility(View.GONE);
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                    rl5.setY(rl5.getY() - dy);
                    v.setY(v.getY() - dy);
                    v.requestLayout();
                    v.postInvalidate();
                    break;
                }
                if(v.getId() == R.id.div4) {
                    // Works like div3 for the pair rl6 and rl7.
                    if(((v.getY() - dy + v.getHeight()) > ((rl7.getY() + rl7.getHeight()  )) || (((v.getY() - dy)< 0) )))
                        return true;
                    rl6.getLayoutParams().height -= dy;
                    if (rl6.getLayoutParams().height >= 0)
                        rl6.setVisibility(View.VISIBLE);
                    else
                        rl6.setVisibility(View.GONE);
                    rl7.getLayoutParams().height += dy;
                    if (rl7.getLayoutParams().height >= 0)
                        rl7.setVisibility(View.VISIBLE);
                    else
                        rl7.setVisibility(View.GONE);
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                    rl7.setY(rl7.getY() - dy);
                    v.setY(v.getY() - dy);
                    v.requestLayout();
                    v.postInvalidate();
                }
                break;
        }
        // Returning true for every action, including ACTION_DOWN, is what keeps the MOVE and UP
        // events coming to this listener.
        return true;
    }

    /**
     * Called by MultiTouchListener, so panning or rotating a cell also makes it the target for the
     * next popup action.
     */
    @Override
    public void onTouchCallback(View v) {
        focusedView = v;
    }

    @Override
    public void onTouchUpCallback(View v) {

    }

    /**
     * Each cell click records its cell and opens the picker with request code 533, the code for
     * picking a photo from a cell tap.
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
     * Starts a chooser for an ACTION_PICK of any image type; req tells onActivityResult which
     * action the result answers.
     */
    private void onGalleryButtonClick(int req) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), req);
    }

    /**
     * Results are handled only on RESULT_OK. Code 533 comes from a cell click, 633 from the
     * popup's open action and 733 from PhotoEditor, and each stores the bitmap in the list and
     * rebinds a GL view for focusedView.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 533) {
                try {
                    Bitmap resampledBitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 5) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // The bitmap is stored before the cell is updated, so the list and the visible
                    // cell agree on the new photo.
                    storeBitmap(focusedView, resampledBitmap);
                    setImageBitmap(resampledBitmap,(ImageView) focusedView);
                    createGLViewForImage(view,(GLFilterImageView) focusedView,resampledBitmap);
                }catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // Unlike 533, this path does not pad the list and does not call setImageBitmap, so it
            // relies on focusedView's index already existing in the list.
            if (requestCode == 633) {
                try {
                    Bitmap resampledBitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    storeBitmap(focusedView,resampledBitmap);
                    createGLViewForImage(view,(GLFilterImageView) focusedView,resampledBitmap);
                }catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // PhotoEditor hands back its result through a static field, which is copied as a
            // mutable bitmap before the cell is given it.
            if (requestCode == 733) {
                Bitmap bitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, bitmap);
                createGLViewForImage(view,(GLFilterImageView) focusedView,bitmap);
            }
        }
    }

    /**
     * Maps the cell to its list index by identity. List.set requires that index to already exist,
     * which the 533 path makes sure of by padding the list to five entries.
     */
    private void storeBitmap(View focusedView,Bitmap bitmap) {
        if(focusedView == img1)
            ImageGalleryActivity.selectedBitmaps.set(0,bitmap);
        if(focusedView == img2)
            ImageGalleryActivity.selectedBitmaps.set(1,bitmap);
        if(focusedView == img3)
            ImageGalleryActivity.selectedBitmaps.set(2,bitmap);
        if(focusedView == img4)
            ImageGalleryActivity.selectedBitmaps.set(3,bitmap);
        if(focusedView == img5)
            ImageGalleryActivity.selectedBitmaps.set(4,bitmap);
    }

    /**
     * Returns a mutable copy so that the editor cannot change the bitmap held in the shared list;
     * a view that matches none of the five cells leaves bitmap null.
     */
    private Bitmap getStoredBitmap(View focusedView) {
        Bitmap bitmap = null;
        if(focusedView == img1)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(0);
        if(focusedView == img2)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(1);
        if(focusedView == img3)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(2);
        if(focusedView == img4)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(3);
        if(focusedView == img5)
            bitmap = ImageGalleryActivity.selectedBitmaps.get(4);

        return bitmap.copy(bitmap.getConfig(),true);
    }


    /**
     * Built once and shared by every cell's MultiTouchListener, so a double tap on any cell shows
     * the same popup.
     */
    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new PopupGestureListener());
    }

    /**
     * Builds the popup once and keeps it hidden until a double tap; it is sized to wrap its
     * content.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_dialog, null);

        mPopupWindow = new PopupWindow(
                layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Set an elevation value for popup window
        // Call requires API level 21
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }
        // The view with id delete is the one wired to EditPhotoClickListener.
        TextView edit = layout.findViewById(R.id.delete);
        TextView cancel = layout.findViewById(R.id.cancel);
        TextView open = layout.findViewById(R.id.open);
        open.setOnClickListener(new OpenGalleryClickListener());
        edit.setOnClickListener(new EditPhotoClickListener());
        cancel.setOnClickListener(new DismissPopupClickListener());
    }

    /**
     * Reapplies the current curPadding after optimizeLayout has changed the group sizes.
     */
    class GridPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    /**
     * Dismisses the popup, puts a copy of the focused cell's photo into PhotoEditor's static
     * field, and starts the editor with code 733 so the edited result returns through
     * onActivityResult.
     */
    class EditPhotoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();

            Bitmap bitmap = getStoredBitmap(focusedView);
            // getStoredBitmap already returns a copy, so the editor gets a second copy of the
            // stored bitmap.
            PhotoEditor.bitmap = bitmap.copy(bitmap.getConfig(), true);
            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, 733);
        }
    }

    class DismissPopupClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Turns a double tap on any cell into the popup menu; all other gestures are left to
     * MultiTouchListener.
     */
    class PopupGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true on down lets the detector follow the sequence of events that makes up a
         * double tap.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        /**
         * A popup that is already showing is dismissed first, so a second double tap moves it to
         * the new raw screen position instead of being ignored.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {

            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                RelativeLayout mRelative1 = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(mRelative1, Gravity.TOP | Gravity.LEFT, x, y);
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }
    }

    /**
     * Replaces the focused cell's photo from the picker with code 633, so the result goes through
     * the path that skips setImageBitmap.
     */
    class OpenGalleryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }
}
