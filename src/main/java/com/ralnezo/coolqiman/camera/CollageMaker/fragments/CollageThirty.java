/*
 * Builds a square five-image collage and lets the user resize its parts by dragging four dividers.
 * The parts are two stacked sections and four side-by-side columns. The images come from the
 * shared static ImageGalleryActivity.selectedBitmaps list, where index 0 to 4 matches img1 to
 * img5. A photo replaced through the gallery or PhotoEditor is written back at the same index.
 * Each image also gets an ImageGLSurfaceView, so the filter config and progress passed in through
 * CollageInterface reach all five. onViewCreated looks up the views, then a posted optimizeLayout
 * sizes the sections and posts setGridPadding, which places the dividers from those sizes;
 * forShowOffOnly turns off dragging, tapping and the GL views.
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
 * The fragment is its own listener: it receives CollageInterface calls from the host, drag events
 * on the dividers, clicks on the images, and MultiTouchListener callbacks that tell it which image
 * was last touched.
 */
public class CollageThirty
        extends Fragment
        implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {
    private RelativeLayout rl1;
    private RelativeLayout rl2;
    private RelativeLayout rl3;
    private RelativeLayout rl4;
    private RelativeLayout rl5;
    private RelativeLayout rl6;

    private FrameLayout fl1;
    private FrameLayout fl2;
    private FrameLayout fl3;
    private FrameLayout fl4;
    private FrameLayout fl5;

    private GLFilterImageView img1;
    private GLFilterImageView img2;
    private GLFilterImageView img3;
    private GLFilterImageView img4;
    private GLFilterImageView img5;

    private View div1;
    private View div2;
    private View div3;
    private View div4;

    /**
     * Added to the time-based id of each new GL view and raised after each use, so GL views
     * created within the same millisecond still get different ids.
     */
    int extraCount = 1;

    private View view;

    private GestureDetector gdetector;
    private PopupWindow mPopupWindow;
    /**
     * The image that gallery results, the popup's edit and open actions, and storeBitmap act on;
     * it is set by a tap in onClick or by any touch through onTouchCallback.
     */
    private View focusedView;
    /**
     * When true the collage is display-only: no listeners on dividers or images, no GL views, and
     * images are center-cropped instead of fitted and movable.
     */
    private boolean forShowOffOnly;

    /**
     * Holds the dp value read from resources until setGridPadding first runs; from then on it
     * holds pixels, and after the divider step it holds the divider thickness.
     */
    private int curPadding = 0;
    private int curRadius = 0;

    /**
     * Touch point saved at ACTION_DOWN in the divider's own coordinates; because the divider is
     * moved under the finger, every ACTION_MOVE is measured against this same point.
     */
    private float tX = 0, tY = 0;

    /**
     * The flag goes into the arguments bundle rather than a field, so onViewCreated can read it
     * back and the framework keeps it if it recreates the fragment.
     */
    public static CollageThirty newInstance(boolean forShowOffOnly){
        CollageThirty fragment = new CollageThirty();
        Bundle bundle = new Bundle();
        bundle.putBoolean("forShowOffOnly",forShowOffOnly);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_collage_30, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        // Read in dp; setGridPadding converts it to pixels when the posted padding step runs.
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);
        forShowOffOnly = getArguments().getBoolean("forShowOffOnly");

        //Container holders
        rl1 = view.findViewById(R.id.rl1);
        rl2 = view.findViewById(R.id.rl2);
        rl3 = view.findViewById(R.id.rl3);
        rl4 = view.findViewById(R.id.rl4);
        rl5 = view.findViewById(R.id.rl5);
        rl6 = view.findViewById(R.id.rl6);

        //Image holders
        fl1 = view.findViewById(R.id.fl1);
        fl2 = view.findViewById(R.id.fl2);
        fl3 = view.findViewById(R.id.fl3);
        fl4 = view.findViewById(R.id.fl4);
        fl5 = view.findViewById(R.id.fl5);

        //Images
        img1 = view.findViewById(R.id.img1);
        img2 = view.findViewById(R.id.img2);
        img3 = view.findViewById(R.id.img3);
        img4 = view.findViewById(R.id.img4);
        img5 = view.findViewById(R.id.img5);

        //Dividers
        div1 = view.findViewById(R.id.div1);
        div2 = view.findViewById(R.id.div2);
        div3 = view.findViewById(R.id.div3);
        div4 = view.findViewById(R.id.div4);

        // Only the interactive collage gets drag and click handling, so a display-only instance
        // ignores touches on dividers and images.
        if(!forShowOffOnly){
            //Set touch listeners on dividers
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);
            div3.setOnTouchListener(this);
            div4.setOnTouchListener(this);

            //Set click listeners on images
            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);
            img4.setOnClickListener(this);
            img5.setOnClickListener(this);

            //Blink the first divider
            ImageUtils.blinkMe(getActivity(),div1);
        }

        super.onViewCreated(view, savedInstanceState);
        // Posted so the sizing runs after the view is attached; optimizeLayout then posts the
        // padding step, which needs the resized sections.
        view.post(new Runnable() {
            @Override
            public void run() {
                //Optimize layout dimensions
                optimizeLayout(view);
            }
        });

        //Initialize gesture detector
        initGd();

        // Each cell is filled only if the selection has that many entries, so with three picked
        // photos img4 and img5 stay empty; null entries are skipped inside both helpers.
        if(ImageGalleryActivity.selectedBitmaps.size() > 0){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(0),img1);
            createGLViewForImage(view,img1, ImageGalleryActivity.selectedBitmaps.get(0));
        }
        if(ImageGalleryActivity.selectedBitmaps.size() > 1){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(1),img2);
            createGLViewForImage(view,img2, ImageGalleryActivity.selectedBitmaps.get(1));
        }
        if(ImageGalleryActivity.selectedBitmaps.size() > 2){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(2),img3);
            createGLViewForImage(view,img3, ImageGalleryActivity.selectedBitmaps.get(2));
        }
        if(ImageGalleryActivity.selectedBitmaps.size() > 3){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(3),img4);
            createGLViewForImage(view,img4, ImageGalleryActivity.selectedBitmaps.get(3));
        }
        if(ImageGalleryActivity.selectedBitmaps.size() > 4){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(4),img5);
            createGLViewForImage(view,img5, ImageGalleryActivity.selectedBitmaps.get(4));
        }
        // The popup is built once here and reused for every double tap.
        initPopupWindow();

    }

    /**
     * Creates a GL surface for one image and, once the surface exists, binds the image, bitmap and
     * filter to it and scales the image to cover its frame. A null bitmap or a display-only
     * collage adds nothing.
     */
    private void createGLViewForImage(View view, final GLFilterImageView img, final Bitmap bitmap){
        if (bitmap == null) return; // an empty cell's place

        if(!forShowOffOnly) {

            //Add GLView to main layout
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            // The time in milliseconds is cut to an int and the counter is added, giving each
            // added GL view its own id.
            mainImageView.setId(((int) System.currentTimeMillis()) + extraCount);
            extraCount++;
            // Setup waits until the GL surface is created and is then posted to the UI thread
            // because it changes views and layout params; the filter is copied from img1 so a new
            // or replaced image shows the same filter as the rest.
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // This checks that the shared list has any entry at all, not that this bitmap
                    // is still stored in it.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        getActivity().runOnUiThread(new GlImageSetupRunnable());
                    }
                }
                class GlImageSetupRunnable implements Runnable{
                    @Override
                    public void run() {

                        //Set GLView
                        img.setImageGLSurfaceView(mainImageView);

                        //Set Bitmap
                        img.setGLBitmap(bitmap);

                        //Set filter
                        img.setFilterConfig(img1.getmCurConfig());

                        //Container
                        FrameLayout containingFrame = (FrameLayout)img.getParent();
                        // The frame size is read when the surface is ready, after layout, so it
                        // reflects the posted section sizes.
                        int containingFrameWidth = containingFrame.getWidth();
                        int containingFrameHeight = containingFrame.getHeight();

                        // Returns the bitmap's size fitted to the frame, as width at index 0 and
                        // height at index 1.
                        int[] mainImgSize = ImageUtils.getResizeDim(
                                bitmap.getWidth(),
                                bitmap.getHeight(),
                                containingFrameWidth,
                                containingFrameHeight);

                        img.setImageBitmap(bitmap);

                        img.getLayoutParams().width = mainImgSize[0];
                        img.getLayoutParams().height = mainImgSize[1];

                        //Scale up so the image covers its whole container
                        float extraScale;
                        // The larger of the two ratios is used so the image covers the frame on
                        // both axes. Example: frame 400x300, fitted image 400x200, ratios 1.0 and
                        // 1.5, so extraScale is 1.5 and the image is drawn 600x300, filling the
                        // frame height and overflowing its width.
                        if (((float) containingFrameWidth) / ((float) mainImgSize[0]) > ((float) containingFrameHeight / (float) mainImgSize[1])) {
                            extraScale = (float) containingFrameWidth / (float) mainImgSize[0];
                        } else {
                            extraScale = (float) containingFrameHeight / (float) mainImgSize[1];
                        }
                        img.setScaleX(extraScale);
                        img.setScaleY(extraScale);

                    }
                }
            });

            // GL views go into one shared container, not into the image's own cell.
            RelativeLayout glViewContainer = view.findViewById(R.id.glview_container);

            //Add view to main layout
            glViewContainer.addView(mainImageView);


        }

    }

    /**
     * Makes the collage a square of screen width, then positions and sizes the six sections, then
     * posts the padding and divider step.
     */
    private void optimizeLayout(View view){

        //Make the main layout a square as wide as the screen
        RelativeLayout main_rel = view.findViewById(R.id.main_rel);
        main_rel.getLayoutParams().width = MainActivity.screenWidth;
        main_rel.getLayoutParams().height = MainActivity.screenWidth;
        main_rel.invalidate();

        //Vertical container sections
        ImageUtils.optimizeView(rl1,0,0,Dimensions.MATCH_PARENT,Dimensions.S_2P);
        // rl1 starts at the top and rl2 starts at offset S_2P; both span the full width and are
        // S_2P tall.
        ImageUtils.optimizeView(rl2,0,Dimensions.S_2P,Dimensions.MATCH_PARENT,Dimensions.S_2P);

        //Horizontal container sections
        ImageUtils.optimizeView(rl3,0,0,Dimensions.S_4P,Dimensions.MATCH_PARENT);//25%
        // The four columns are each S_4P wide and sit at offsets 0, S_4P, 2*S_4P and 3*S_4P, side
        // by side with full height.
        ImageUtils.optimizeView(rl4, Dimensions.S_4P,0,Dimensions.S_4P,Dimensions.MATCH_PARENT);//25%
        ImageUtils.optimizeView(rl5,Dimensions.S_4P * 2,0,Dimensions.S_4P,Dimensions.MATCH_PARENT);//25%
        ImageUtils.optimizeView(rl6,Dimensions.S_4P * 3,0,Dimensions.S_4P,Dimensions.MATCH_PARENT);//25%

        // Posted again so the new section sizes and positions are applied before setGridPadding
        // reads them to place the dividers.
        view.post(new ApplyGridPaddingRunnable());

    }
    /**
     * Reapplies the current padding after layout; curPadding is still in dp here, so
     * setGridPadding converts it once.
     */
    class ApplyGridPaddingRunnable implements Runnable{
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    /**
     * The stored radius is kept in curRadius; each cell frame must be a RoundCornerFrameLayout in
     * the layout or the cast throws.
     */
    @Override
    public void setCornerRadius(int radius) {
        curRadius = radius;
        ((RoundCornerFrameLayout)fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl3).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl4).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl5).setCornerRadius(radius);
    }

    @Override
    public void setGridPadding(int p) {
        // Converts dp to pixels; for example p = 10 on a density-2 screen gives 20 px.
        curPadding = ImageUtils.dpToPx(getActivity(), p);
        // Outer edges get the full padding and shared inner edges get half from each side, so two
        // neighbours add up to the same gap as the border. With 20 px, fl1 gets 20, 20, 20, 10 and
        // fl2 gets a 10 px top, giving 20 px between them.
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)fl1.getLayoutParams();
        params1.setMargins(curPadding,curPadding,curPadding,curPadding/2);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)fl2.getLayoutParams();
        params2.setMargins(curPadding,curPadding/2,curPadding/2,curPadding);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams)fl3.getLayoutParams();
        params3.setMargins(curPadding/2,curPadding/2,curPadding/2,curPadding);

        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams)fl4.getLayoutParams();
        params4.setMargins(curPadding/2,curPadding/2,curPadding/2,curPadding);

        RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams)fl5.getLayoutParams();
        params5.setMargins(curPadding/2,curPadding/2,curPadding,curPadding);

        // The params are set back so the new margins take effect.
        fl1.setLayoutParams(params1);
        fl2.setLayoutParams(params2);
        fl3.setLayoutParams(params3);
        fl4.setLayoutParams(params4);
        fl5.setLayoutParams(params5);

        //Dividers
        if(p < 20){
            // Dividers are kept at least 20 dp thick so they stay easy to grab when the padding is
            // small or zero; from here curPadding holds this thickness.
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }

        div1.getLayoutParams().height = curPadding;
        div2.getLayoutParams().width = curPadding;
        div3.getLayoutParams().width = curPadding;
        div4.getLayoutParams().width = curPadding;

        // Each divider is centred on a border. Example: rl1 height 500 and thickness 40 put div1
        // at y 480, covering 480 to 520.
        div1.setY(rl1.getHeight() - (curPadding/2));
        // div2, div3 and div4 sit on the right edges of rl3, rl4 and rl5, offset back by half
        // their thickness.
        div2.setX(rl3.getX() + rl3.getWidth() - (curPadding/2));
        div3.setX(rl4.getX() + rl4.getWidth() - (curPadding/2));
        div4.setX(rl5.getX() + rl5.getWidth() - (curPadding/2));
    }

    @Override
    public void setFilterConfig(String config) {
        // The same filter is applied to every image so the whole collage matches.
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
    public int setEffectConfigIndex(int index) {
        return index;
    }

    @Override
    public void setEffectProgress(int index, int progress) {

    }

    /**
     * Drags a divider and resizes the two sections on either side of it. It always returns true so
     * the divider keeps receiving move and up events for the whole gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                //Set dragged div to front
                view.bringToFront();

                // The divider is highlighted while held; ACTION_UP clears it again.
                view.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.divColor));

                tX = event.getX();
                tY = event.getY();

                break;

            case MotionEvent.ACTION_MOVE:

                float p_x = event.getX();
                float p_y = event.getY();

                //Calculate the translation distance
                int _ty = (int)(tY - p_y);
                // The delta is the saved down point minus the current point. Example: down at y 10
                // and move to y 25 give _ty = -15, so rl1 grows by 15 px, rl2 shrinks by 15 px,
                // and rl2 and the divider move down 15 px.
                int _tx = (int)(tX - p_x);

                //Set dragged div to front
                view.bringToFront();

                // div1 is the horizontal border between rl1 and rl2.
                if(view.getId() == R.id.div1){

                    //Move only while div1 bottom stays above rl2 bottom and its top stays below 0
                    if(!((view.getY() - (float)_ty) + view.getHeight() > rl2.getY() + rl2.getHeight())
                            && !(view.getY() - (float)_ty < 0)){

                        // The new top must stay at 0 or below, and the new bottom must stay within
                        // rl2. One section loses what the other gains, so their total height stays
                        // the same, and a section whose height turns negative is hidden.
                        rl1.getLayoutParams().height -= _ty;
                        if(rl1.getLayoutParams().height >= 0) rl1.setVisibility(View.VISIBLE);
                        else rl1.setVisibility(View.GONE);

                        rl2.getLayoutParams().height += _ty;
                        if(rl2.getLayoutParams().height >= 0) rl2.setVisibility(View.VISIBLE);
                        else rl2.setVisibility(View.GONE);

                        Log.i("movetest","rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                        // rl2 and the divider shift by the same amount, so rl2's top stays at the
                        // divider.
                        rl2.setY(rl2.getY() - _ty);
                        view.setY(view.getY() - _ty);

                        view.requestLayout();
                        view.postInvalidate();

                        // Returning here keeps an accepted div1 move out of the div3 block below.
                        return true;
                    }

                }

                // div2 is the border between rl3 and rl4; it must stay right of 0 and left of
                // div3's right edge.
                if(view.getId() == R.id.div2){

                    //Move only while div2 right bound stays before div3 right bound and its left bound stays after 0
                    if(!(view.getX() - (float)_tx + view.getWidth() > div3.getX() + div3.getWidth())
                            && !(view.getX() - (float)_tx < 0)){

                        // Same trade as for div1, but on widths, and rl4 is shifted along the x
                        // axis to keep its left edge at the divider.
                        rl3.getLayoutParams().width -= _tx;
                        if(rl3.getLayoutParams().width >= 0) rl3.setVisibility(View.VISIBLE);
                        else rl3.setVisibility(View.GONE);

                        rl4.getLayoutParams().width += _tx;
                        if(rl4.getLayoutParams().width >= 0) rl4.setVisibility(View.VISIBLE);
                        else rl4.setVisibility(View.GONE);

                        rl4.setX(rl4.getX() - _tx);
                        view.setX(view.getX() - _tx);

                        return true;
                    }

                }

                // div4 is the border between rl5 and rl6; it may move from div3's x up to rl6's
                // right edge.
                if(view.getId() == R.id.div4){

                    //Move only while div4 right bound stays before rl6 right bound and its left bound stays after div3
                    if(view.getX() - (float)_tx + view.getWidth() <= rl6.getX() + rl6.getWidth()
                            && view.getX() - (float)_tx >= div3.getX()){

                        // rl5 gives width to rl6 or takes it back, and rl6 is shifted so its left
                        // edge follows the divider.
                        rl5.getLayoutParams().width -= _tx;
                        if(rl5.getLayoutParams().width >= 0) rl5.setVisibility(View.VISIBLE);
                        else rl5.setVisibility(View.GONE);

                        rl6.getLayoutParams().width += _tx;
                        if(rl6.getLayoutParams().width >= 0) rl6.setVisibility(View.VISIBLE);
                        else rl6.setVisibility(View.GONE);

                        rl6.setX(rl6.getX() - _tx);
                        view.setX(view.getX() - _tx);

                        view.requestLayout();
                        view.postInvalidate();
                        return true;
                    }

                }

                // Reached by div3 and by any divider whose move was refused above; those have
                // another id and return without moving. div3 may move between div2's x and div4's
                // right edge and trades width between rl4 and rl5.
                if(view.getId() != R.id.div3
                        || view.getX() - (float)_tx + view.getWidth() > div4.getX() + div4.getWidth()
                        || view.getX() - (float)_tx < div2.getX()){
                    // the divider would leave its bounds, so it is not moved
                    return true;
                }
                //div3 moves the border between rl4 and rl5
                rl4.getLayoutParams().width -= _tx;
                // A negative width hides the section; the width value itself keeps tracking the
                // drag.
                if(rl4.getLayoutParams().width >= 0) rl4.setVisibility(View.VISIBLE);
                else rl4.setVisibility(View.GONE);

                rl5.getLayoutParams().width += _tx;
                if(rl5.getLayoutParams().width >= 0) rl5.setVisibility(View.VISIBLE);
                else rl5.setVisibility(View.GONE);

                rl5.setX(rl5.getX() - _tx);
                view.setX(view.getX() - _tx);

                view.requestLayout();
                view.postInvalidate();

                break;

            case MotionEvent.ACTION_UP:

                // Clears the highlight set at ACTION_DOWN.
                view.setBackgroundColor(Color.TRANSPARENT);

                break;

            default:
                break;


        }
        return true;
    }

    /**
     * A tap on an image makes it the focused one and opens the picker with request code 533, which
     * onActivityResult uses to update both the image and its GL view.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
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
     * Opens an image chooser for the given request code; 533 comes from tapping a cell and 633
     * from the popup's open action, and onActivityResult handles each differently.
     */
    private void onGalleryButtonClick(int requestCode) {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(
                Intent.createChooser(intent, getResources().getString(R.string.select_picture)),
                requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks leave the collage unchanged.
        if (resultCode == Activity.RESULT_OK) {

            // Result of tapping a cell: the photo is resampled to screen width, stored at its
            // cell's index, shown, and given a GL view.
            if (requestCode == 533) {

                try {

                    //Select photo
                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(
                            data.getData(),
                            getActivity(),
                            MainActivity.screenWidth);

                    //Save to model holder
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 5) {
                        // Example: with two photos chosen, the list becomes [b0, b1, null, null,
                        // null], so storeBitmap can set index 4 for img5.
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, bitmap);

                    //Set immage to view
                    setImageBitmap(bitmap, (ImageView) focusedView);

                    //Create effect GLView for selected image
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Result of the popup's open action: only the stored entry and the GL view are
            // updated; the list is not padded here and the ImageView itself is not updated.
            if (requestCode == 633) {
                try {

                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(
                            data.getData(),
                            getActivity(),
                            MainActivity.screenWidth);

                    //Store new bitmap to its corresponding place in selectedBitmaps
                    storeBitmap(focusedView,bitmap);

                    //Render processed bitmap to GLView
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);


                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            //Called from photo editor
            if(requestCode == 733){
                // A mutable copy is stored, so the list holds its own bitmap apart from the
                // editor's static result.
                Bitmap bitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(),true);

                //Store new bitmap to its corresponding place in selectedBitmaps
                storeBitmap(focusedView,bitmap);

                //Render processed bitmap to GLView
                createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
            }
        }

    }

    /**
     * Shows a bitmap in a cell at full size. A display-only collage center-crops it; an
     * interactive one fits it and makes it movable.
     */
    private void setImageBitmap(Bitmap bitmap, ImageView imageView) {
        if (bitmap == null) return; // an empty cell's place
        imageView.setImageBitmap(bitmap);
        imageView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imageView.getLayoutParams().height = Dimensions.MATCH_PARENT;

        if(forShowOffOnly){
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else{
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Rotation is enabled, this fragment receives touch callbacks to track focus, and the
            // shared gesture detector lets a double tap open the popup.
            imageView.setOnTouchListener(
                    new MultiTouchListener()
                            .enableRotation(true)
                            .setOnTouchCallbackListener(this)
                            .setGestureListener(gdetector)
            );
        }
    }

    /**
     * Any touch on an image makes it the target of later popup actions.
     */
    @Override
    public void onTouchCallback(View view) {
        focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View view) {

    }

    private void initGd(){
        // One detector serves every image; it is handed to each MultiTouchListener in
        // setImageBitmap.
        gdetector = new GestureDetector(getActivity(),new PopupGestureListener());
    }

    private void initPopupWindow() {

        // Initialize a new instance of LayoutInflater service
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.popup_dialog, null);

        // Initialize a new instance of popup window
        mPopupWindow = new PopupWindow(
                customView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // Popup elevation needs API level 21 or later.
        if (Build.VERSION.SDK_INT >= 21) {
            // Set an elevation value for popup window
            mPopupWindow.setElevation(5.0f);
        }

        // Get the widgets reference from custom view
        TextView tvEdit = customView.findViewById(R.id.delete);
        // The view with id delete opens the photo editor, open opens the gallery, and cancel only
        // closes the popup.
        TextView cancelTs = customView.findViewById(R.id.cancel);
        TextView openGallery = customView.findViewById(R.id.open);

        openGallery.setOnClickListener(new OpenGalleryClickListener());
        tvEdit.setOnClickListener(new EditPhotoClickListener());
        cancelTs.setOnClickListener(new DismissPopupClickListener());


    }
    /**
     * Turns a double tap on an image into the popup with edit, open and cancel actions.
     */
    class PopupGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is needed for GestureDetector to keep following the gesture
            // and recognise a double tap.
            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if(mPopupWindow != null) {
                // A popup that is already showing is closed first, so it reopens at the new tap
                // point.
                if(mPopupWindow.isShowing()){
                    mPopupWindow.dismiss();
                }
                // Raw screen coordinates are used with TOP and LEFT gravity, so the popup's
                // top-left corner appears where the user tapped.
                int x = ((int)e.getRawX());
                int y = ((int)e.getRawY());

                RelativeLayout mainLayout = CollageThirty.this.view.findViewById(R.id.main_rel);

                mPopupWindow.showAtLocation(mainLayout, Gravity.TOP | Gravity.LEFT, x, y);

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

    class DismissPopupClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Sends a copy of the focused image's stored bitmap to PhotoEditor; the edited result comes
     * back through onActivityResult with request code 733.
     */
    class EditPhotoClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v){
            mPopupWindow.dismiss();

            Bitmap bmp = getStoredBitmap(focusedView);

            // getStoredBitmap already returns a copy, and this second mutable copy becomes the
            // editor's input.
            PhotoEditor.bitmap = bmp.copy(bmp.getConfig(),true);

            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);

            startActivityForResult(intent, 733);
        }
    }

    /**
     * Closes the popup and picks a replacement photo with request code 633, which updates only the
     * stored entry and the GL view.
     */
    class OpenGalleryClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {

            mPopupWindow.dismiss();

            onGalleryButtonClick(633);

        }
    }

    /**
     * Writes a bitmap at the index of the given image, with img1 to img5 mapped to 0 to 4 by
     * identity; other views are ignored. The list must already have that many entries, or set
     * throws.
     */
    private void storeBitmap(View view, Bitmap bitmap){
        if(view == img1){
            ImageGalleryActivity.selectedBitmaps.set(0,bitmap);
        }

        if(view == img2){
            ImageGalleryActivity.selectedBitmaps.set(1,bitmap);
        }

        if(view == img3){
            ImageGalleryActivity.selectedBitmaps.set(2,bitmap);
        }
        if(view == img4){
            ImageGalleryActivity.selectedBitmaps.set(3,bitmap);
        }
        if(view == img5){
            ImageGalleryActivity.selectedBitmaps.set(4,bitmap);
        }
    }

    /**
     * Looks up the focused image's stored bitmap by the same identity mapping and returns a
     * mutable copy, so callers never change the list entry itself.
     */
    private Bitmap getStoredBitmap(View view){
        Bitmap bmp = null;
        if(view == img1){
            bmp = ImageGalleryActivity.selectedBitmaps.get(0);
        }

        if(view == img2){
            bmp = ImageGalleryActivity.selectedBitmaps.get(1);
        }

        if(view == img3){
            bmp = ImageGalleryActivity.selectedBitmaps.get(2);
        }
        if(view == img4){
            bmp = ImageGalleryActivity.selectedBitmaps.get(3);
        }
        if(view == img5){
            bmp = ImageGalleryActivity.selectedBitmaps.get(4);
        }

        return bmp.copy(bmp.getConfig(),true);
    }



}
