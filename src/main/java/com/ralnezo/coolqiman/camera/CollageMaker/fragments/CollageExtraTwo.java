/*
 * Shows a square collage of seven photo cells laid over ten resizable row and column containers,
 * filling img1–img7 from entries 0–6 of the shared ImageGalleryActivity.selectedBitmaps list; a
 * null entry leaves its cell empty. onViewCreated binds the views and posts optimizeLayout, which
 * sizes the square and then posts setGridPadding, so sizes settle before margins and dividers are
 * placed. Unless built by newInstance(true) for show-off, dragging one of the six dividers moves
 * the border between two neighbouring containers, clicking an image opens a picker, and a double
 * tap shows a popup to replace or edit it. Results come back through onActivityResult by request
 * code, are written into the shared list at the focused image's index and get a new GL surface
 * view that applies the current filter. Filter, strength, padding and corner radius arriving
 * through CollageInterface are applied to every cell.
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
 * Serves as the collage behind CollageInterface calls, the touch handler for the six dividers, the
 * click handler for the seven images and the callback that each image's MultiTouchListener reports
 * touches to.
 */
public class CollageExtraTwo extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener,MultiTouchListener.TouchCallbackListener {
    /**
     * rl1–rl3 share the vertical splits moved by div1 and div2, rl4–rl6 the horizontal splits
     * moved by div3 and div4, rl7/rl8 the split moved by div5 and rl9/rl10 the one moved by div6.
     */
    private RelativeLayout rl1,rl2,rl3,rl4,rl5,rl6,rl7,rl8,rl9,rl10;
    /**
     * setCornerRadius casts each frame to RoundCornerFrameLayout and setGridPadding casts its
     * layout params to RelativeLayout.LayoutParams, so the layout must declare them that way.
     */
    private FrameLayout fl1,fl2,fl3,fl4,fl5,fl6,fl7;
    /**
     * Tied by position to indexes 0–6 of ImageGalleryActivity.selectedBitmaps in onViewCreated,
     * storeBitmap and getStoredBitmap.
     */
    private GLFilterImageView img1,img2,img3,img4,img5,img6,img7;
    /**
     * The root view is kept for later lookups of glview_container and main_rel; div1–div6 are the
     * draggable dividers.
     */
    private View view,div1,div2,div3,div4,div5,div6;
    private PopupWindow mPopupWindow;
    /**
     * curPadding starts as the default_padding integer, is passed to setGridPadding as dp, and
     * from then on holds pixels, at least the pixel value of 20 dp.
     */
    private int curPadding=0,curRadius=0;
    /**
     * Added to the time-based id of each new GL surface view and raised after use, so two views
     * made in the same millisecond still get different ids.
     */
    int extraCount=1;
    /**
     * Touch position inside the divider at ACTION_DOWN; each move in onTouch is measured from it.
     */
    private float tX=0,tY=0;
    /**
     * The image that picker, editor and popup results apply to; set by onClick and
     * onTouchCallback.
     */
    private View focusedView;
    /**
     * Made by initGd and handed to every image by setImageBitmap, so it has to exist before any
     * image is set.
     */
    private GestureDetector gdetector;

    /**
     * Read from the arguments in onViewCreated; when true, no listeners, GL views or drags are set
     * up.
     */
    private boolean forShowOffOnly; //for show off layouts only







    /**
     * The only place the "forShowOffOnly" argument is set; onViewCreated reads getArguments() with
     * no null check, so a fragment made with the bare constructor fails there.
     */
    public static CollageExtraTwo newInstance(boolean forShowOffOnly) {
        CollageExtraTwo fragment = new CollageExtraTwo();
        Bundle args = new Bundle();
        args.putBoolean("forShowOffOnly",forShowOffOnly);
        fragment.setArguments(args);
        return fragment;
    }

    public CollageExtraTwo() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // fragment_collage_e2 must contain every id looked up in onViewCreated.
        return inflater.inflate(R.layout.fragment_collage_e2, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view=view;

        // Read as a plain integer here; it turns into pixels only when ApplyPaddingRunnable passes
        // it through setGridPadding.
        curPadding=getActivity().getResources().getInteger(R.integer.default_padding);


        forShowOffOnly=getArguments().getBoolean("forShowOffOnly");

        rl1=view.findViewById(R.id.rl1);
        rl2=view.findViewById(R.id.rl2);
        rl3=view.findViewById(R.id.rl3);
        rl4=view.findViewById(R.id.rl4);
        rl5=view.findViewById(R.id.rl5);
        rl6=view.findViewById(R.id.rl6);
        rl7=view.findViewById(R.id.rl7);
        rl8=view.findViewById(R.id.rl8);
        rl9=view.findViewById(R.id.rl9);
        rl10=view.findViewById(R.id.rl10);

        fl1=view.findViewById(R.id.fl1);
        fl2=view.findViewById(R.id.fl2);
        fl3=view.findViewById(R.id.fl3);
        fl4=view.findViewById(R.id.fl4);
        fl5=view.findViewById(R.id.fl5);
        fl6=view.findViewById(R.id.fl6);
        fl7=view.findViewById(R.id.fl7);

        img1=view.findViewById(R.id.img1);
        img2=view.findViewById(R.id.img2);
        img3=view.findViewById(R.id.img3);
        img4=view.findViewById(R.id.img4);
        img5=view.findViewById(R.id.img5);
        img6=view.findViewById(R.id.img6);
        img7=view.findViewById(R.id.img7);

        div1=view.findViewById(R.id.div1);
        div2=view.findViewById(R.id.div2);
        div3=view.findViewById(R.id.div3);
        div4=view.findViewById(R.id.div4);
        div5=view.findViewById(R.id.div5);
        div6=view.findViewById(R.id.div6);

        // In show-off mode neither dividers nor images get listeners, so the collage can't be
        // resized or edited.
        if(!forShowOffOnly){
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);
            div3.setOnTouchListener(this);
            div4.setOnTouchListener(this);
            div5.setOnTouchListener(this);
            div6.setOnTouchListener(this);

            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);
            img4.setOnClickListener(this);
            img5.setOnClickListener(this);
            img6.setOnClickListener(this);
            img7.setOnClickListener(this);

            ImageUtils.blinkMe(getActivity(),div1);

        }

        super.onViewCreated(view, savedInstanceState);

        // Posted so optimizeLayout runs after this view is attached and measured; it then posts
        // the padding step, giving the order size first, padding second.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });


        // Must come before the setImageBitmap calls below, which hand gdetector to each image's
        // MultiTouchListener.
        initGd();
        // Each of the seven blocks fills img(i+1) from index i when the list is long enough, and a
        // null entry is skipped by both calls. Example: with three bitmaps only img1–img3 are
        // filled and img4–img7 stay empty.
        if(ImageGalleryActivity.selectedBitmaps.size()>0){

            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(0),img1);
            createGLViewForImage(view,img1,ImageGalleryActivity.selectedBitmaps.get(0));

        }
        if(ImageGalleryActivity.selectedBitmaps.size()>1){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(1),img2);
            createGLViewForImage(view,img2,ImageGalleryActivity.selectedBitmaps.get(1));

        }
        if(ImageGalleryActivity.selectedBitmaps.size()>2){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(2),img3);
            createGLViewForImage(view,img3,ImageGalleryActivity.selectedBitmaps.get(2));

        }
        if(ImageGalleryActivity.selectedBitmaps.size()>3){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(3),img4);
            createGLViewForImage(view,img4,ImageGalleryActivity.selectedBitmaps.get(3));

        }
        if(ImageGalleryActivity.selectedBitmaps.size()>4){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(4),img5);
            createGLViewForImage(view,img5,ImageGalleryActivity.selectedBitmaps.get(4));

        }
        if(ImageGalleryActivity.selectedBitmaps.size()>5){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(5),img6);
            createGLViewForImage(view,img6,ImageGalleryActivity.selectedBitmaps.get(5));

        }

        if(ImageGalleryActivity.selectedBitmaps.size()>6){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(6),img7);
            createGLViewForImage(view,img7,ImageGalleryActivity.selectedBitmaps.get(6));

        }

        // Built after the images; onDoubleTap checks mPopupWindow for null before showing it.
        initPopupWindow();

    }

    /**
     * Puts a new ImageGLSurfaceView into glview_container and, once its surface exists, binds it
     * to img with the current filter and resizes img to cover its frame. Returns at once on a null
     * bitmap, and in show-off mode it adds nothing, leaving only the plain bitmap from
     * setImageBitmap.
     */
    private void createGLViewForImage(final View containerView,final GLFilterImageView img,final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place

       //code to display on collage
        if(!forShowOffOnly){
            final ImageGLSurfaceView mainImageView=new ImageGLSurfaceView(getActivity());
            mainImageView.setId((int)System.currentTimeMillis()+extraCount);
            extraCount++;

            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {

                @Override
                public void surfaceCreated() {
                    // Views are changed only inside the runnable posted with runOnUiThread; with
                    // an empty shared list the surface is left unbound.
                    if(ImageGalleryActivity.selectedBitmaps.size()>0){
                        getActivity().runOnUiThread(new ResizeGLViewRunnable());
                    }
                }

                class ResizeGLViewRunnable implements Runnable{

                    @Override
                    public void run() {

                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Copies img1's current filter config so a new or replaced image matches
                        // the filter already on the collage.
                        img.setFilterConfig(img1.getmCurConfig());

                        FrameLayout fl=(FrameLayout)img.getParent(); //note: the parent should be frameLayout else cause error here
                        int width=fl.getWidth();
                        int height=fl.getHeight();
                        // ImageUtils.getResizeDim returns a width and height from the bitmap and
                        // frame sizes; they replace the MATCH_PARENT size that setImageBitmap gave
                        // img.
                        int[] resizeDim=ImageUtils.getResizeDim(bitmap.getWidth(),bitmap.getHeight(),width,height);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width=resizeDim[0];
                        img.getLayoutParams().height=resizeDim[1];

                        // scale up so the image covers the whole frame
                        float scale;
                        // Takes the larger ratio so both sides reach the frame. Example: a 300×200
                        // frame and resizeDim 300×150 give ratios 1.0 and 1.33, so scale is 1.33
                        // and the image shows at 400×200, covering the frame and overflowing
                        // sideways.
                        if((float)width/resizeDim[0]>(float)height/resizeDim[1]){
                            scale=(float)width/resizeDim[0];
                        }else{
                            scale=(float)height/resizeDim[1];
                        }
                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }
            });

            RelativeLayout glviewContainer=containerView.findViewById(R.id.glview_container);

            // Each call adds another surface view to the container; their ids differ through
            // extraCount.
            glviewContainer.addView(mainImageView); //add view
        }

    }

    /**
     * Makes main_rel a square with MainActivity.screenWidth on each side, passes every container
     * to ImageUtils.optimizeView and posts the padding step.
     */
    private void optimizeLayout(View view) {
        RelativeLayout rel=view.findViewById(R.id.main_rel);
        rel.getLayoutParams().width= MainActivity.screenWidth;
        rel.getLayoutParams().height= MainActivity.screenWidth; //width will be similar to height for square

        rel.invalidate();

        // rl1–rl3 step the third argument 0, S_3P, 2·S_3P with MATCH_PARENT fourth; rl4–rl6 step
        // the second argument the same way with MATCH_PARENT fifth; rl7/rl8 and rl9/rl10 step the
        // second argument by S_2P.
        ImageUtils.optimizeView(rl1,0,0, Dimensions.MATCH_PARENT,Dimensions.S_3P);
        ImageUtils.optimizeView(rl2,0,Dimensions.S_3P, Dimensions.MATCH_PARENT,Dimensions.S_3P);
        ImageUtils.optimizeView(rl3,0,Dimensions.S_3P*2, Dimensions.MATCH_PARENT,Dimensions.S_3P);

        ImageUtils.optimizeView(rl4,0,0,Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl5,Dimensions.S_3P,0,Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl6,Dimensions.S_3P*2,0,Dimensions.S_3P, Dimensions.MATCH_PARENT);

        ImageUtils.optimizeView(rl7,0,0, Dimensions.S_2P,Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl8,Dimensions.S_2P,0, Dimensions.S_2P,Dimensions.MATCH_PARENT);

        ImageUtils.optimizeView(rl9,0,0, Dimensions.S_2P,Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl10,Dimensions.S_2P,0, Dimensions.S_2P,Dimensions.MATCH_PARENT);


        // Posted so setGridPadding reads the containers' sizes and positions after the layout pass
        // caused by the changes above.
        view.post(new ApplyPaddingRunnable());

    }

    @Override
    public void setCornerRadius(int radius) {
        // Kept in curRadius, then applied to all seven frames; each cast needs the frame to be a
        // RoundCornerFrameLayout.
        curRadius=radius;
        ((RoundCornerFrameLayout)fl1).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout)fl2).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout)fl3).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout)fl4).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout)fl5).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout)fl6).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout)fl7).setCornerRadius(curRadius);

    }


    /**
     * Converts dp to pixels, gives each frame margins with the full gap on its outer edges and
     * half on inner ones, then sizes the six dividers and centres them on the container borders.
     */
    @Override
    public void setGridPadding(int dp) {

        curPadding = ImageUtils.dpToPx(getActivity(), dp);


        RelativeLayout.LayoutParams param1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        // Inner halves of two neighbours add up to the outer gap: with curPadding 20 px, a right
        // margin of 10 and the neighbour's left margin of 10 leave 20 between them. Integer
        // division loses a pixel on odd values, so 15 gives 7 + 7 = 14.
        param1.setMargins(curPadding, curPadding, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        param2.setMargins(curPadding / 2, curPadding, curPadding, curPadding / 2);

        RelativeLayout.LayoutParams param3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        param3.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams param4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        param4.setMargins(curPadding / 2, curPadding / 2, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams param5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        param5.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding / 2);

        RelativeLayout.LayoutParams param6 = (RelativeLayout.LayoutParams) fl6.getLayoutParams();
        param6.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding);

        RelativeLayout.LayoutParams param7 = (RelativeLayout.LayoutParams) fl7.getLayoutParams();
        param7.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding);


        fl1.setLayoutParams(param1);
        fl2.setLayoutParams(param2);
        fl3.setLayoutParams(param3);
        fl4.setLayoutParams(param4);
        fl5.setLayoutParams(param5);
        fl6.setLayoutParams(param6);
        fl7.setLayoutParams(param7);

        // From here curPadding sets only divider thickness, and it keeps this value afterwards;
        // margins were already set from the smaller value. Example: setGridPadding(0) leaves
        // frames touching but dividers 20 dp thick to drag.
        if(dp<20){
            curPadding=ImageUtils.dpToPx(getActivity(),20); //adjust padding for divs
        }

        div1.getLayoutParams().height=curPadding;
        div2.getLayoutParams().height=curPadding;
        div3.getLayoutParams().width=curPadding;
        div4.getLayoutParams().width=curPadding;
        div5.getLayoutParams().width=curPadding;
        div6.getLayoutParams().width=curPadding;

        // Each divider is centred on a border by subtracting half its thickness. Example: rl1 300
        // px tall and curPadding 40 put div1 at y 280, spanning 280–320 around the border at 300.
        // div1 and div3 use only the size of rl1 and rl4, which assumes those containers start at
        // 0.
        div1.setY(rl1.getHeight()-curPadding/2);
        div2.setY(rl2.getY()+rl2.getHeight()-curPadding/2);

        // div3 and div4 sit on the right edges of rl4 and rl5; div5 and div6 below sit on the
        // right edges of rl7 and rl9.
        div3.setX(rl4.getWidth()-curPadding/2);
        div4.setX(rl5.getX()+rl5.getWidth()-curPadding/2);

        div5.setX(rl7.getX()+rl7.getWidth()-curPadding/2);
        div6.setX(rl9.getX()+rl9.getWidth()-curPadding/2);



    }

    /**
     * Passes the same config to all seven images; createGLViewForImage later copies img1's config
     * onto new images so they match.
     */
    @Override
    public void setFilterConfig(String config) {
        img1.setFilterConfig(config);
        img2.setFilterConfig(config);
        img3.setFilterConfig(config);
        img4.setFilterConfig(config);
        img5.setFilterConfig(config);
        img6.setFilterConfig(config);
        img7.setFilterConfig(config);

    }

    @Override
    public int setEffectConfigIndex(int index) {
        return index;
    }

    @Override
    public void setEffectProgress(int index, int progress) {

    }

    /**
     * Sets the same filter strength on all seven images.
     */
    @Override
    public void setFilterProgress(float progress) {
        img1.setFilterProgress(progress);
        img2.setFilterProgress(progress);
        img3.setFilterProgress(progress);
        img4.setFilterProgress(progress);
        img5.setFilterProgress(progress);
        img6.setFilterProgress(progress);
        img7.setFilterProgress(progress);

    }

    /**
     * Drags a divider along one axis, moving the border between its two containers: one shrinks by
     * as much as the other grows, so their sum is kept. Returns true for every event so the
     * divider keeps getting the move and up events of the gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.bringToFront();

                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));

                // Coordinates are relative to the divider, which moves with the finger, so tX and
                // tY stay fixed for the whole drag and each move's delta is the step since the
                // last move.
                tX=event.getX();
                tY=event.getY();

                break;
            case MotionEvent.ACTION_MOVE:

                float x = event.getX();
                float y = event.getY();

                // Old minus new, so dragging down or right gives a negative delta. Example:
                // touched at y 10, the finger moves down 6 px and getY returns 16, so deltaY is
                // -6: rl1 grows by 6, rl2 shrinks by 6 and moves down 6, and the divider moves
                // down 6, bringing the finger back to y 10 inside it.
                int deltaY = (int) (tY - y);
                int deltaX = (int) (tX - x);


                view.bringToFront();

                // The move is allowed only while div1 stays between the top of the layout and the
                // bottom of div2.
                if(view.getId()==R.id.div1)
                {
                    //keep the divider within bounds
                    if(view.getY()-deltaY+view.getHeight()<=div2.getY()+div2.getHeight() && view.getY()-deltaY>=0)
                    {
                        rl1.getLayoutParams().height-=deltaY;
                        if(rl1.getLayoutParams().height>=0){
                            rl1.setVisibility(View.VISIBLE);
                        }else{
                            // A container whose size drops below zero is hidden with GONE and
                            // shown again once its size is back at zero or more.
                            rl1.setVisibility(View.GONE);
                        }

                        rl2.getLayoutParams().height+=deltaY;
                        if(rl2.getLayoutParams().height>=0){
                            rl2.setVisibility(View.VISIBLE);
                        }else{
                            rl2.setVisibility(View.GONE);
                        }

                        Log.i("movetest","rl1 : "+ rl1.getLayoutParams().height +"  rl2 : "+rl2.getLayoutParams().height);

                        // rl2 moves as well so its top edge follows the divider while its height
                        // changes.
                        rl2.setY(rl2.getY()-deltaY);

                        view.setY(view.getY()-deltaY);
                        view.requestLayout();
                        view.postInvalidate();

                    }



                }
                else if(view.getId()==R.id.div2)
                {
                    //keep the divider within bounds
                    if(view.getY()-deltaY+view.getHeight()<=rl3.getY()+rl3.getHeight() && view.getY()-deltaY>=div1.getY())
                    {
                        // div2 moves only between div1's top and rl3's bottom; rl2 and rl3 trade
                        // height and rl3 shifts with the divider.
                        rl2.getLayoutParams().height-=deltaY;
                        if(rl2.getLayoutParams().height>=0){
                            rl2.setVisibility(View.VISIBLE);
                        }else{
                            rl2.setVisibility(View.GONE);
                        }

                        rl3.getLayoutParams().height+=deltaY;
                        if(rl3.getLayoutParams().height>=0){
                            rl3.setVisibility(View.VISIBLE);
                        }else{
                            rl3.setVisibility(View.GONE);
                        }

                        Log.i("movetest","rl1 : "+ rl1.getLayoutParams().height +"  rl2 : "+rl2.getLayoutParams().height);

                        rl3.setY(rl3.getY()-deltaY);
                        view.setY(view.getY()-deltaY);
                        view.requestLayout();
                        view.postInvalidate();
                    }

                }
                else if(view.getId()==R.id.div3)
                {
                    //keep the divider within bounds
                    if(view.getX()-deltaX+view.getWidth()<=div4.getX()+div4.getWidth() && view.getX()-deltaX>=0)
                    {
                        // div3 stays between the left edge and div4's right edge; rl4 and rl5
                        // trade width and rl5 shifts with the divider.
                        rl4.getLayoutParams().width-=deltaX;
                        if(rl4.getLayoutParams().width>=0){
                            rl4.setVisibility(View.VISIBLE);
                        }else{
                            rl4.setVisibility(View.GONE);
                        }

                        rl5.getLayoutParams().width+=deltaX;
                        if(rl5.getLayoutParams().width>=0){
                            rl5.setVisibility(View.VISIBLE);
                        }else{
                            rl5.setVisibility(View.GONE);
                        }

                        Log.i("movetest","rl1 : "+ rl1.getLayoutParams().width +"  rl2 : "+rl2.getLayoutParams().width);


                        rl5.setX(rl5.getX()-deltaX);

                        view.setX(view.getX()-deltaX);

                    }

                }
                else if(view.getId()==R.id.div4)
                {
                    //keep the divider within bounds
                    if(view.getX()-deltaX+view.getWidth()<=rl6.getX()+rl6.getWidth() && view.getX()-deltaX>=div3.getX())
                    {
                        // div4 moves between div3 and rl6's right edge, trading width between rl5
                        // and rl6.
                        rl5.getLayoutParams().width-=deltaX;
                        if(rl5.getLayoutParams().width>=0){
                            rl5.setVisibility(View.VISIBLE);
                        }else{
                            rl5.setVisibility(View.GONE);
                        }

                        rl6.getLayoutParams().width+=deltaX;
                        if(rl6.getLayoutParams().width>=0){
                            rl6.setVisibility(View.VISIBLE);
                        }else{
                            rl6.setVisibility(View.GONE);
                        }

                        rl6.setX(rl6.getX()-deltaX);
                        view.setX(view.getX()-deltaX);

                        view.requestLayout();
                        view.postInvalidate();

                    }

                }

                else if(view.getId()==R.id.div5)
                {
                    //keep the divider within bounds
                    if(view.getX()-deltaX+view.getWidth()<=rl8.getX()+rl8.getWidth() && view.getX()-deltaX>=0)
                    {
                        // div5 here and div6 below each split one pair, rl7/rl8 and rl9/rl10,
                        // moving only between the left edge and the right edge of the pair's
                        // second container.
                        rl7.getLayoutParams().width-=deltaX;
                        if(rl7.getLayoutParams().width>=0){
                            rl7.setVisibility(View.VISIBLE);
                        }else{
                            rl7.setVisibility(View.GONE);
                        }

                        rl8.getLayoutParams().width+=deltaX;
                        if(rl8.getLayoutParams().width>=0){
                            rl8.setVisibility(View.VISIBLE);
                        }else{
                            rl8.setVisibility(View.GONE);
                        }


                        rl8.setX(rl8.getX()-deltaX);
                        rl8.requestLayout();
                        rl8.postInvalidate();

                        view.setX(view.getX()-deltaX);
                        view.requestLayout();
                        view.postInvalidate();

                    }

                }

                else if(view.getId()==R.id.div6)
                {
                    //keep the divider within bounds
                    if(view.getX()-deltaX+view.getWidth()<=rl10.getX()+rl10.getWidth() && view.getX()-deltaX>=0)
                    {
                        rl9.getLayoutParams().width-=deltaX;
                        if(rl9.getLayoutParams().width>=0){
                            rl9.setVisibility(View.VISIBLE);
                        }else{
                            rl9.setVisibility(View.GONE);
                        }

                        rl10.getLayoutParams().width+=deltaX;
                        if(rl10.getLayoutParams().width>=0){
                            rl10.setVisibility(View.VISIBLE);
                        }else{
                            rl10.setVisibility(View.GONE);
                        }


                        rl10.setX(rl10.getX()-deltaX);
                        rl10.requestLayout();
                        rl10.postInvalidate();

                        view.setX(view.getX()-deltaX);
                        view.requestLayout();
                        view.postInvalidate();

                    }

                }

                break;


            case MotionEvent.ACTION_UP:
                // Removes the highlight set at ACTION_DOWN.
                view.setBackgroundColor(Color.TRANSPARENT);
                break;


        }

        return true;


    }

    @Override
    public void onTouchCallback(View v) {
        // Records the image MultiTouchListener reports as touched, so popup actions after a double
        // tap apply to it.
        focusedView=v;
    }

    @Override
    public void onTouchUpCallback(View v) {

    }

    /**
     * Each image click records that image as focusedView, then opens the picker with request code
     * 533, whose result onActivityResult puts into that cell.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img1:
                focusedView=img1;
                onGalleryButtonClick(533);
                break;
            case R.id.img2:
                focusedView=img2;
                onGalleryButtonClick(533);
                break;
            case R.id.img3:
                focusedView=img3;
                onGalleryButtonClick(533);
                break;
            case R.id.img4:
                focusedView=img4;
                onGalleryButtonClick(533);
                break;
            case R.id.img5:
                focusedView=img5;
                onGalleryButtonClick(533);
                break;
            case R.id.img6:
                focusedView=img6;
                onGalleryButtonClick(533);
                break;
            case R.id.img7:
                focusedView=img7;
                onGalleryButtonClick(533);
                break;
        }
    }

    /**
     * Opens a chooser for an ACTION_PICK of any image type; the choice returns to onActivityResult
     * under requestCode.
     */
    private void onGalleryButtonClick(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(
                Intent.createChooser(intent, getResources().getString(R.string.select_picture)), requestCode);
    }

    /**
     * Dispatches on request code: 533 fills a cell from the picker, 633 replaces a cell's photo
     * from the popup, 733 takes PhotoEditor.resultBitmap back after editing. Each branch writes to
     * the list index of focusedView and builds a new GL view for it; results other than RESULT_OK
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 533) {
                try {
                    // Loads the picked URI through ImageUtils.getResampleImageBitmap with the
                    // screen width; an IOException is printed and leaves the cell as it was.
                    Bitmap originalSizeImage= ImageUtils.getResampleImageBitmap(data.getData(),
                            getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 7) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // storeBitmap uses List.set, which needs the index below the size, and the
                    // padding above ensures that. Example: with two photos picked and img5
                    // clicked, the list becomes b0, b1 and five nulls, and index 4 is set.
                    storeBitmap(focusedView, originalSizeImage);

                    // Needed because the cell may have been empty: this sets the image and
                    // attaches its MultiTouchListener, which the 633 and 733 branches don't do.
                    setImageBitmap(originalSizeImage,(ImageView)focusedView);



                    createGLViewForImage(view,(GLFilterImageView)focusedView,originalSizeImage);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Comes from the popup's open button; unlike 533 it neither pads the list nor calls
            // setImageBitmap, so the cell's slot must already exist.
            if (requestCode == 633) {
                try {
                    Bitmap originalSizeImage= ImageUtils.getResampleImageBitmap(data.getData(),
                            getActivity(),MainActivity.screenWidth);

                    storeBitmap(focusedView,originalSizeImage);

                    createGLViewForImage(view,(GLFilterImageView)focusedView,originalSizeImage);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The editor's result is copied as a mutable bitmap before storing, so the cell
            // doesn't share PhotoEditor's static bitmap.
            if(requestCode==733){
                Bitmap result = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView,result);

                createGLViewForImage(view,(GLFilterImageView)focusedView,result);


            }
        }

    }

    /**
     * In show-off mode the bitmap is cropped to fill the cell; otherwise it is fitted and gets a
     * MultiTouchListener with rotation enabled, this fragment as callback and gdetector for
     * gestures. A null bitmap changes nothing.
     */
    private void setImageBitmap(Bitmap bitmap,ImageView img) {
        if (bitmap == null) return; // an empty cell's place
        img.setImageBitmap(bitmap);
        img.getLayoutParams().width= Dimensions.MATCH_PARENT;
        img.getLayoutParams().height=Dimensions.MATCH_PARENT;

        if(forShowOffOnly){
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else{
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setOnTouchListener(new MultiTouchListener()
                    .enableRotation(true)
                    .setOnTouchCallbackListener(this)
                    .setGestureListener(gdetector));
        }
    }

    /**
     * Posted by optimizeLayout; passes curPadding, still the default_padding integer at that
     * point, to setGridPadding as dp.
     */
    class ApplyPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    /**
     * All images share this one detector and its DoubleTapPopupListener.
     */
    private void initGd(){
        gdetector=new GestureDetector(getActivity(),new DoubleTapPopupListener());
    }

    /**
     * Builds the popup once from popup_dialog with its open, delete and cancel views; onDoubleTap
     * reuses it for every image.
     */
    private void initPopupWindow() {

        // Initialize a new instance of LayoutInflater service
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        View customView = inflater.inflate(R.layout.popup_dialog,null);
        /*
            public PopupWindow (View contentView, int width, int height)
                Create a new non focusable popup window which can display the contentView.
                The dimension of the window must be passed to this constructor.
                The popup does not provide any background. This should be handled
                by the content view.
            Parameters
                contentView : the popup's content
                width : the popup's width
                height : the popup's height
        */
        // Initialize a new instance of popup window
        mPopupWindow = new PopupWindow(
                customView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // Set an elevation value for popup window
        // Call requires API level 21
        if(Build.VERSION.SDK_INT>=21){
            // setElevation exists only from API 21 on, hence the version check.
            mPopupWindow.setElevation(5.0f);
        }

        // Get references for the popup window buttons
        TextView edit = customView.findViewById(R.id.delete);
        TextView cancel = customView.findViewById(R.id.cancel);
        TextView open = customView.findViewById(R.id.open);


        // Set click listeners for the popup window buttons
        open.setOnClickListener(new OpenGalleryClickListener());
        // The view with id delete opens the editor for the focused image.
        edit.setOnClickListener(new EditClickListener());
        cancel.setOnClickListener(new DismissClickListener());
    }

    /**
     * Dismisses the popup and opens the picker with 633, so onActivityResult replaces the focused
     * cell's photo.
     */
    class OpenGalleryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Dismiss the popup window
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);

        }
    }

    /**
     * Dismisses the popup, passes the focused cell's stored bitmap to PhotoEditor through its
     * static bitmap field and starts it with 733; the edited image returns through
     * PhotoEditor.resultBitmap in onActivityResult.
     */
    class EditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Dismiss the popup window
            mPopupWindow.dismiss();
            // getStoredBitmap already returns a copy, which the next line copies once more.
            PhotoEditor.bitmap =getStoredBitmap(focusedView);
            final Bitmap bitmap=PhotoEditor.bitmap.copy(PhotoEditor.bitmap.getConfig(), true);
            PhotoEditor.bitmap=bitmap; // hand a fresh copy to PhotoEditor

            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, 733);

        }
    }

    class DismissClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Dismiss the popup window
            mPopupWindow.dismiss();
        }
    }

    /**
     * Shows the popup at the point where an image is double-tapped.
     */
    class DoubleTapPopupListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true reports the down event as handled to the detector's caller.
            return true;
        }

        // event when double tap occurs
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            if(null!=mPopupWindow){
                if(mPopupWindow.isShowing()){
                    mPopupWindow.dismiss();
                }
                // Raw screen coordinates; with TOP|LEFT gravity showAtLocation takes them as
                // offsets from the window's top-left, so the popup opens at the tap. Dismissing
                // first lets a second double tap move an open popup.
                int x = (int) e.getRawX();
                int y = (int) e.getRawY();

                RelativeLayout rl = view.findViewById(R.id.main_rel);

                mPopupWindow.showAtLocation(rl, Gravity.TOP | Gravity.LEFT, x, y);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {

            // Consumes the remaining events of the double tap.
            return true;
        }

    }

    /**
     * Maps focusedView to its index, img1→0 … img7→6, and replaces that entry; any other view
     * changes nothing. The list must already be long enough, or List.set throws
     * IndexOutOfBoundsException.
     */
    private void storeBitmap(View focusedView, Bitmap result) { //store changed bitmap in the selected bitmaps list

        if(focusedView==img1){
            ImageGalleryActivity.selectedBitmaps.set(0,result);
        }
        if(focusedView==img2){
            ImageGalleryActivity.selectedBitmaps.set(1,result);
        }
        if(focusedView==img3){
            ImageGalleryActivity.selectedBitmaps.set(2,result);
        }
        if(focusedView==img4){
            ImageGalleryActivity.selectedBitmaps.set(3,result);
        }
        if(focusedView==img5){
            ImageGalleryActivity.selectedBitmaps.set(4,result);
        }
        if(focusedView==img6){
            ImageGalleryActivity.selectedBitmaps.set(5,result);
        }
        if(focusedView==img7){
            ImageGalleryActivity.selectedBitmaps.set(6,result);
        }
    }

    /**
     * Uses the same mapping as storeBitmap and returns a mutable copy; focusedView must be one of
     * the seven images with a non-null entry, since result is dereferenced to make the copy.
     */
    private Bitmap getStoredBitmap(View focusedView) { //return a copy of the stored bitmap for the view
        Bitmap result=null;
        if(focusedView==img1){
            result=ImageGalleryActivity.selectedBitmaps.get(0);
        }
        if(focusedView==img2){
            result=ImageGalleryActivity.selectedBitmaps.get(1);
        }
        if(focusedView==img3){
            result=ImageGalleryActivity.selectedBitmaps.get(2);
        }
        if(focusedView==img4){
            result=ImageGalleryActivity.selectedBitmaps.get(3);
        }
        if(focusedView==img5){
            result=ImageGalleryActivity.selectedBitmaps.get(4);
        }
        if(focusedView==img6){
            result=ImageGalleryActivity.selectedBitmaps.get(5);
        }
        if(focusedView==img7){
            result=ImageGalleryActivity.selectedBitmaps.get(6);
        }

        result=result.copy(result.getConfig(),true);
        return result;
    }


}
