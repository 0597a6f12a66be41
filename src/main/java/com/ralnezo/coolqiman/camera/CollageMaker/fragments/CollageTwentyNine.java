/*
 * Builds and runs an editable five-photo collage in a square area: onViewCreated loads up to five
 * shared bitmaps into cells, sizes the cells in a posted optimizeLayout pass, and then applies
 * margins and divider positions in a further posted setGridPadding call. Dragging a divider in
 * onTouch moves it and changes the sizes of the two cells beside it. Tapping an image opens a
 * picker, and double-tapping opens a popup to replace or edit the focused image. onActivityResult
 * writes the returned bitmap into the shared ImageGalleryActivity.selectedBitmaps list at the
 * cell's index (0 to 4) and gives the cell a GL surface for filtering. In show-off mode, no
 * listeners or GL surfaces are attached, and images are center-cropped.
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
 * Implements the collage callbacks that apply filters, corner radius and padding to all five
 * cells, and uses MultiTouchListener callbacks to track which image was touched last.
 */
public class CollageTwentyNine extends Fragment implements CollageInterface, View.OnTouchListener,
        View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * Cell containers: rl1 and rl2 sit side by side across the width, and rl3 to rl6 are stacked
     * rows placed by optimizeLayout.
     */
    private RelativeLayout rl1;
    private RelativeLayout rl2;
    private RelativeLayout rl3;
    private RelativeLayout rl4;
    private RelativeLayout rl5;
    private RelativeLayout rl6;
    /**
     * Corner-rounding frames that hold each image; setCornerRadius casts them to
     * RoundCornerFrameLayout, so the layout must declare them as that type.
     */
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
    /**
     * Draggable dividers: div1 resizes rl1 against rl2, and div2, div3 and div4 resize the row
     * pairs rl3/rl4, rl4/rl5 and rl5/rl6.
     */
    private View div1;
    private View div2;
    private View div3;
    private View div4;
    private PopupWindow mPopupWindow;

    /**
     * Root view saved in onViewCreated; the GL setup and the double-tap popup look up containers
     * in it later.
     */
    private View view;
    /**
     * Image that the next picker, popup or editor result applies to; it is set by an image click
     * or by a touch reported through onTouchCallback.
     */
    private View focusedView;
    private GestureDetector gdetector;

    /**
     * Read from the fragment arguments; when true, the collage is only displayed, with no touch,
     * click or GL handling.
     */
    private boolean forShowOffOnly;

    /**
     * Starts as the default_padding resource, which ApplyGridPaddingRunnable passes to
     * setGridPadding as dp; after any setGridPadding call, it holds the divider thickness in
     * pixels.
     */
    private int curPadding = 0;
    private int curRadius = 0;

    /**
     * Added to the timestamp when giving each GL surface an id, then incremented, so surfaces
     * created within the same millisecond still get different ids.
     */
    int extraCount = 1;
    /**
     * Touch point recorded on ACTION_DOWN, in the divider's own coordinates; each move is measured
     * against it.
     */
    private float tX = 0;
    private float tY = 0;
    /**
     * Stores the flag in the arguments Bundle rather than in a field, so the framework keeps it
     * when it re-creates the fragment.
     */
    public static CollageTwentyNine newInstance(boolean forShowOffOnly){
        CollageTwentyNine fragment = new CollageTwentyNine();
        Bundle args = new Bundle();
        args.putBoolean("forShowOffOnly",forShowOffOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_29, container, false);
    }

    /**
     * Fills each cell i from selectedBitmaps index i when the list is long enough, so three
     * selected photos fill img1 to img3 and leave img4 and img5 empty.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState){
        this.view = view;
        // This resource value is interpreted as dp once ApplyGridPaddingRunnable hands it to
        // setGridPadding.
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
        // In show-off mode, dividers and images get no listeners, so the collage cannot be resized
        // or changed.
        if(!forShowOffOnly){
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

        // Posted so that optimizeLayout runs after the view is attached, at which point
        // MainActivity.screenWidth sizing and child positions can take effect.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        // Must run before setImageBitmap, because the MultiTouchListener that setImageBitmap
        // attaches receives gdetector and would otherwise get null.
        initGd();
        if(ImageGalleryActivity.selectedBitmaps.size()>0){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(0), img1);
            createGLViewForImage(view,img1,ImageGalleryActivity.selectedBitmaps.get(0));
        }
        if(ImageGalleryActivity.selectedBitmaps.size()>1){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(1), img2);
            createGLViewForImage(view,img2,ImageGalleryActivity.selectedBitmaps.get(1));
        }
        if(ImageGalleryActivity.selectedBitmaps.size()>2){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(2), img3);
            createGLViewForImage(view,img3,ImageGalleryActivity.selectedBitmaps.get(2));
        }
        if(ImageGalleryActivity.selectedBitmaps.size()>3){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(3), img4);
            createGLViewForImage(view,img4,ImageGalleryActivity.selectedBitmaps.get(3));
        }
        if(ImageGalleryActivity.selectedBitmaps.size()>4){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(4), img5);
            createGLViewForImage(view,img5,ImageGalleryActivity.selectedBitmaps.get(4));
        }

        initPopupWindow();
    }

    /**
     * Adds a new ImageGLSurfaceView to glview_container; once its surface exists, attaches it to
     * img with the bitmap and then rescales img to fill its parent frame.
     */
    private void createGLViewForImage(View view,final GLFilterImageView img,final Bitmap bitmap){
        if (bitmap == null) return; // an empty cell's place
        if(!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            // The cast to int truncates the millisecond time; extraCount keeps ids distinct
            // between calls made close together.
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount++;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // Does nothing when selectedBitmaps is empty, even though a bitmap was passed
                    // in.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        // The setup changes views, so it is posted to the UI thread instead of
                        // running in the surface callback.
                        getActivity().runOnUiThread(new GlImageSetupRunnable());
                    }
                }

                class GlImageSetupRunnable implements Runnable {


                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Copies img1's current filter config, so a newly set cell matches the
                        // filter already applied to the collage.
                        img.setFilterConfig(img1.getmCurConfig());
                        FrameLayout parent = (FrameLayout) img.getParent();
                        int pWidth = parent.getWidth();
                        int pHeight = parent.getHeight();
                        // The resize dimensions come from ImageUtils.getResizeDim for the bitmap
                        // inside the parent frame, whose size is read after layout.
                        int[] resizeDim = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), pWidth, pHeight);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = resizeDim[0];
                        img.getLayoutParams().height = resizeDim[1];
                        // Takes the larger of the two parent-to-image ratios, so the image covers
                        // the frame on both axes. For example, with a 400x300 frame and a 400x200
                        // size, the ratios are 1.0 and 1.5, and a scale of 1.5 makes the image
                        // 600x300.
                        float scale = 0;
                        if (pWidth / (float) resizeDim[0] > pHeight / (float) resizeDim[1]) {
                            scale = pWidth / (float) resizeDim[0];
                        } else {
                            scale = pHeight / (float) resizeDim[1];
                        }
                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }
            });
            ((RelativeLayout) view.findViewById(R.id.glview_container)).addView(mainImageView);
        }
    }

    /**
     * Makes main_rel a square screenWidth on each side, then places the six cell containers by
     * offset and size.
     */
    private void optimizeLayout(View view){
        RelativeLayout main_rel = view.findViewById(R.id.main_rel);
        main_rel.getLayoutParams().width = MainActivity.screenWidth;
        main_rel.getLayoutParams().height = MainActivity.screenWidth;
        main_rel.invalidate();

        // rl2 starts at x = S_2P, directly after rl1's width. The rows start at y = 0, S_4P,
        // 2*S_4P and 3*S_4P, so each row begins where the one above it ends.
        ImageUtils.optimizeView(rl1,0,0,Dimensions.S_2P,Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2,Dimensions.S_2P,0,Dimensions.S_2P,Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3,0,0,Dimensions.MATCH_PARENT,Dimensions.S_4P);
        ImageUtils.optimizeView(rl4,0,Dimensions.S_4P ,Dimensions.MATCH_PARENT,Dimensions.S_4P);
        ImageUtils.optimizeView(rl5,0,Dimensions.S_4P * 2 ,Dimensions.MATCH_PARENT,Dimensions.S_4P);
        ImageUtils.optimizeView(rl6,0,Dimensions.S_4P * 3 ,Dimensions.MATCH_PARENT,Dimensions.S_4P);

        // Posted again so that setGridPadding reads rl1 and rl3 to rl5 sizes and positions after
        // the new layout params have been laid out.
        view.post(new ApplyGridPaddingRunnable());
    }

    /**
     * curRadius is only stored here; each frame gets the same radius.
     */
    @Override
    public void setCornerRadius(int radius) {
        curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl5).setCornerRadius(radius);
    }

    /**
     * Takes padding in dp. It sets each frame's margins, with a full gap on edges that face the
     * collage border and a half gap on edges shared with a neighbour, so two half gaps add up to
     * one full gap.
     */
    @Override
    public void setGridPadding(int padding) {
        // Example: at a density of 2, padding 10 gives curPadding 20 px, so fl1's margins are 20,
        // 20, 10, 10.
        curPadding = ImageUtils.dpToPx(getActivity(), padding);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        params1.setMargins(
                curPadding,
                curPadding,
                curPadding/2,
                curPadding/2);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        params2.setMargins(
                curPadding,
                curPadding/2,
                curPadding/2,
                curPadding/2);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        params3.setMargins(
                curPadding,
                curPadding/2,
                curPadding/2,
                curPadding/2);

        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        params4.setMargins(
                curPadding,
                curPadding/2,
                curPadding/2,
                curPadding);

        RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        params5.setMargins(
                curPadding/2,
                curPadding,
                curPadding,
                curPadding);

        // Applying the params again makes the frames lay out with the new margins.
        fl1.setLayoutParams(params1);
        fl2.setLayoutParams(params2);
        fl3.setLayoutParams(params3);
        fl4.setLayoutParams(params4);
        fl5.setLayoutParams(params5);

        //Setup Dividers
        if(padding<20) {
            // Keeps dividers at least 20 dp thick, so they stay easy to grab when the gap is
            // small; from here on, curPadding holds this divider thickness, not the margin.
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }
        // div1 is a vertical bar, so its width is set; the other three are horizontal bars, so
        // their heights are set.
        div1.getLayoutParams().width=curPadding;
        div2.getLayoutParams().height=curPadding;
        div3.getLayoutParams().height=curPadding;
        div4.getLayoutParams().height=curPadding;

        // Centres each divider on a cell edge by moving it back half its thickness. For example,
        // with rl1 500 px wide and a 40 px divider, div1 sits at x = 480.
        div1.setX(rl1.getWidth()-curPadding/2);
        div2.setY(rl3.getY()+rl3.getHeight()-curPadding/2);
        div3.setY(rl4.getY()+rl4.getHeight()-curPadding/2);
        div4.setY(rl5.getY()+rl5.getHeight()-curPadding/2);
    }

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

    /**
     * Returns the index unchanged and applies no effect.
     */
    @Override
    public int setEffectConfigIndex(int index) {
        return index;
    }

    /**
     * No effect progress is applied in this collage.
     */
    @Override
    public void setEffectProgress(int index,int i) {

    }

    /**
     * Handles divider drags: each move shifts the touched divider by the finger's offset from the
     * down point and moves the same amount from one neighbouring cell's size to the other's.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.bringToFront();
                // Highlights the divider while it is pressed; ACTION_UP makes it transparent
                // again.
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));

                // These are local coordinates. Because the divider moves with the finger, the
                // finger stays near this point within the view, so tX and tY remain the reference
                // for every move.
                tX = motionEvent.getX();
                tY = motionEvent.getY();

                break;
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = motionEvent.getX();
                // A positive dx or dy means the finger moved left or up by that many pixels. For
                // example, if tX is 10 and x is 4, then dx is 6 and the divider moves left 6 px.
                int dy =(int)(tY - motionEvent.getY());
                int  dx =(int) (tX - x);
                Log.i("movetest","tX : "+tX+"  x : "+x+"  dx : "+dx);
                view.bringToFront();
                if(view.getId()==R.id.div1){
                    // Ignores a move that would push div1 past rl2's right edge or to the left of
                    // x = 0.
                    if((view.getX()-dx+view.getWidth())>(rl2.getX()+rl2.getWidth()) || (view.getX()-dx<0)){
                        break;
                    }
                    // rl1 loses dx width and rl2 gains dx, so their combined width stays the same;
                    // a cell whose width goes negative is hidden.
                    rl1.getLayoutParams().width-=dx;
                    if(rl1.getLayoutParams().width>=0) {
                        rl1.setVisibility(View.VISIBLE);
                    }else{
                        rl1.setVisibility(View.GONE);
                    }
                    rl2.getLayoutParams().width+=dx;
                    if(rl2.getLayoutParams().width>=0) {
                        rl2.setVisibility(View.VISIBLE);
                    }else{
                        rl2.setVisibility(View.GONE);
                    }
                    Log.i("movetest","rl1 : "+rl1.getLayoutParams().width+"  rl2 : "+rl2.getLayoutParams().width);
                    // rl2 also shifts left by dx, so its left edge follows the divider.
                    rl2.setX(rl2.getX()-dx);

                    rl2.requestLayout();
                    rl2.postInvalidate();
                    view.setX(view.getX()-dx);
                    view.requestLayout();
                    view.postInvalidate();
                    break;
                }
                if(view.getId()==R.id.div2){
                    // Keeps div2 between the top of the container and the bottom edge of div3.
                    if((view.getY()-dy+view.getHeight())>(div3.getY()+div3.getHeight()) || (view.getY()-dy<0)){
                        break;
                    }
                    // This is the same transfer on heights: rl3 shrinks by dy, and rl4 grows and
                    // moves up by dy.
                    rl3.getLayoutParams().height-=dy;
                    if(rl3.getLayoutParams().height>=0) {
                        rl3.setVisibility(View.VISIBLE);
                    }else{
                        rl3.setVisibility(View.GONE);
                    }
                    rl4.getLayoutParams().height+=dy;
                    if(rl4.getLayoutParams().height>=0) {
                        rl4.setVisibility(View.VISIBLE);
                    }else{
                        rl4.setVisibility(View.GONE);
                    }
                    Log.i("movetest","rl1 : "+rl1.getLayoutParams().height+"  rl2 : "+rl2.getLayoutParams().height);
                    rl4.setY(rl4.getY()-dy);
                    view.setY(view.getY()-dy);
                    view.requestLayout();
                    view.postInvalidate();
                    break;
                }
                if(view.getId()==R.id.div3){
                    // div3 is bounded by div2's top and div4's bottom; div4 below is bounded by
                    // div3's top and rl6's bottom.
                    if((view.getY()-dy+view.getHeight())>(div4.getY()+div4.getHeight()) || (view.getY()-dy<div2.getY())){
                        break;
                    }
                    rl4.getLayoutParams().height-=dy;
                    if(rl4.getLayoutParams().height>=0) {
                        rl4.setVisibility(View.VISIBLE);
                    }else{
                        rl4.setVisibility(View.GONE);
                    }
                    rl5.getLayoutParams().height+=dy;
                    if(rl5.getLayoutParams().height>=0) {
                        rl5.setVisibility(View.VISIBLE);
                    }else{
                        rl5.setVisibility(View.GONE);
                    }
                    Log.i("movetest","rl1 : "+rl1.getLayoutParams().height+"  rl2 : "+rl2.getLayoutParams().height);
                    rl5.setY(rl5.getY()-dy);
                    view.setY(view.getY()-dy);
                    view.requestLayout();
                    view.postInvalidate();
                    break;
                }
                if(view.getId()==R.id.div4){
                    if((view.getY()-dy+view.getHeight())>(rl6.getY()+rl6.getHeight()) || (view.getY()-dy<div3.getY())){
                        break;
                    }
                    rl5.getLayoutParams().height-=dy;
                    if(rl5.getLayoutParams().height>=0) {
                        rl5.setVisibility(View.VISIBLE);
                    }else{
                        rl5.setVisibility(View.GONE);
                    }
                    rl6.getLayoutParams().height+=dy;
                    if(rl6.getLayoutParams().height>=0) {
                        rl6.setVisibility(View.VISIBLE);
                    }else{
                        rl6.setVisibility(View.GONE);
                    }
                    Log.i("movetest","rl1 : "+rl1.getLayoutParams().height+"  rl2 : "+rl2.getLayoutParams().height);
                    rl6.setY(rl6.getY()-dy);
                    view.setY(view.getY()-dy);
                    view.requestLayout();
                    view.postInvalidate();
                    break;
                }
                break;
        }
        // Always consumes the event, so the divider keeps receiving MOVE and UP events for the
        // rest of the gesture.
        return true;
    }

    /**
     * Records which image was clicked, then opens the picker with request 533.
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
            default:
                break;
        }
    }

    /**
     * Shows a chooser for an ACTION_PICK of any image type; the result comes back in
     * onActivityResult with the given request code.
     */
    private void onGalleryButtonClick(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), requestCode);
    }

    /**
     * Request 533 comes from an image click, 633 from the popup's open button, and 733 from the
     * photo editor. Each stores the new bitmap at focusedView's index and creates a GL surface for
     * it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 533) {
                try {
                    // The image is resampled against MainActivity.screenWidth before it is stored.
                    Bitmap bm = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 5) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // selectedBitmaps now has at least five entries, so the set call in
                    // storeBitmap replaces an existing slot.
                    storeBitmap(focusedView, bm);
                    setImageBitmap(bm,(ImageView) focusedView);
                    createGLViewForImage(view,(GLFilterImageView)focusedView,bm);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Unlike 533, this path does not pad the list or call setImageBitmap; it relies on the
            // slot already existing and on the GL setup to show the image.
            if(requestCode==633){
                try {
                    Bitmap bm = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    storeBitmap(focusedView,bm);
                    createGLViewForImage(view,(GLFilterImageView)focusedView,bm);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reads the edited image from PhotoEditor.resultBitmap and stores a mutable copy.
            if(requestCode == 733){
                Bitmap bm = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView,bm);
                createGLViewForImage(view,(GLFilterImageView)focusedView,bm);
            }

        }
    }

    /**
     * Shows the bitmap filling its frame. In show-off mode it is cropped to fill; otherwise it is
     * fitted whole and can be dragged, rotated and double-tapped.
     */
    private void setImageBitmap(Bitmap bitmap, ImageView imageView) {
        if (bitmap == null) return; // an empty cell's place
        imageView.setImageBitmap(bitmap);
        imageView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imageView.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if(forShowOffOnly){
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The listener reports touches to onTouchCallback and forwards gestures to gdetector,
            // which is how a double tap opens the popup.
            imageView.setOnTouchListener(new MultiTouchListener()
                    .enableRotation(true)
                    .setOnTouchCallbackListener(this)
                    .setGestureListener(gdetector));
        }
    }


    /**
     * Makes the last touched image the target of the popup's open and edit actions.
     */
    @Override
    public void onTouchCallback(View view) {
        focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View view) {
    }


    /**
     * Creates the detector that turns double taps on images into the popup.
     */
    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new PopupGestureListener());
    }


    /**
     * Builds the popup once; PopupGestureListener shows it, and each button dismisses it before
     * acting.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the popup layout
        View layout = inflater.inflate(R.layout.popup_dialog, null);

        // Wrap-content sizing lets the popup take the size of its inflated layout.
        mPopupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.setElevation(5.0f);
        }

        // The view with id delete is bound to the edit action, cancel dismisses the popup, and
        // open starts the picker.
        TextView button_edit = layout.findViewById(R.id.delete);
        TextView button_dismiss = layout.findViewById(R.id.cancel);
        TextView button_open_gallery = layout.findViewById(R.id.open);

        button_open_gallery.setOnClickListener(new OpenGalleryClickListener());
        button_edit.setOnClickListener(new EditImageClickListener());
        button_dismiss.setOnClickListener(new DismissPopupClickListener());

    }

    /**
     * Maps img1 to img5 to list indices 0 to 4; any other view leaves the list unchanged.
     */
    private void storeBitmap(View view,Bitmap bitmap){
        if(view==img1){
            ImageGalleryActivity.selectedBitmaps.set(0,bitmap);
        }
        if(view==img2){
            ImageGalleryActivity.selectedBitmaps.set(1,bitmap);
        }
        if(view==img3){
            ImageGalleryActivity.selectedBitmaps.set(2,bitmap);
        }
        if(view==img4){
            ImageGalleryActivity.selectedBitmaps.set(3,bitmap);
        }
        if(view==img5){
            ImageGalleryActivity.selectedBitmaps.set(4,bitmap);
        }
    }

    /**
     * Uses the same mapping as storeBitmap and returns a mutable copy, so editing does not change
     * the stored bitmap.
     */
    private Bitmap getStoredBitmap(View view){
        Bitmap bitmap = null;
        if(view==img1){
            bitmap = ImageGalleryActivity.selectedBitmaps.get(0);
        }
        if(view==img2){
            bitmap = ImageGalleryActivity.selectedBitmaps.get(1);
        }
        if(view==img3){
            bitmap = ImageGalleryActivity.selectedBitmaps.get(2);
        }
        if(view==img4){
            bitmap = ImageGalleryActivity.selectedBitmaps.get(3);
        }
        if(view==img5){
            bitmap = ImageGalleryActivity.selectedBitmaps.get(4);
        }
        return bitmap.copy(bitmap.getConfig(), true);
    }

    /**
     * Receives gestures from each image's MultiTouchListener.
     */
    class PopupGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Moves the popup to the new tap: an open popup is dismissed first, then shown again at
         * the tap's screen position.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                int x = (int) e.getRawX();
                int y = (int) e.getRawY();
                RelativeLayout anchor = view.findViewById(R.id.main_rel);
                // With TOP|LEFT gravity, x and y are the popup's top-left offset on screen, so the
                // popup opens with its corner at the tap point.
                mPopupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y);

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
     * Hands a copy of the focused image to PhotoEditor through its static bitmap field and waits
     * for result 733.
     */
    class EditImageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            // focusedView must be one of the five images that has a stored bitmap, because the
            // returned bitmap is copied at once.
            Bitmap bm = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = bm.copy(bm.getConfig(), true);
            Intent intent = new Intent(getActivity(),PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, 733);
        }
    }

    /**
     * Runs setGridPadding with the current curPadding; optimizeLayout posts it so that it runs
     * after layout.
     */
    class ApplyGridPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }
}
