/*
 * Shows a five-cell photo collage where the user can resize cells by dragging four divider views,
 * fill or replace a cell from the image picker, and send a cell's photo through PhotoEditor.
 * Photos live in the static list ImageGalleryActivity.selectedBitmaps, where indexes 0 to 4 belong
 * to img1 to img5. storeBitmap and getStoredBitmap map views to those indexes, and focusedView
 * records which cell an incoming picker or editor result is for. Each shown photo gets an
 * ImageGLSurfaceView whose creation callback finishes setup on the UI thread. In show-off mode no
 * listeners or GL views are attached. Layout sizing is posted until after the first layout pass,
 * and padding is posted after that, because both read measured sizes.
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
 * Implements CollageInterface so the host can push corner radius, padding, filter config and
 * filter progress to all five cells. It also serves as the divider touch listener, the image click
 * listener and the MultiTouchListener callback.
 */
public class CollageTwentyOne extends Fragment implements CollageInterface,View.OnTouchListener,View.OnClickListener,MultiTouchListener.TouchCallbackListener{

    /**
     * Frames holding img1 to img5. setGridPadding sets their margins, and setCornerRadius casts
     * each one to RoundCornerFrameLayout, so the layout must use that class for all five.
     */
    private FrameLayout fl1,fl2,fl3,fl4,fl5;

    /**
     * curPadding starts as the raw default_padding integer and later holds pixels. curRadius is
     * only stored.
     */
    private int curPadding = 0,curRadius = 0;

    /**
     * Regions the dividers resize: div1 trades width between rl1 and rl2, div2 trades height
     * between rl3 and rl4, div3 between rl5 and rl6, and div4 between rl6 and rl7.
     */
    private RelativeLayout rl1,rl2,rl3,rl4,rl5,rl6,rl7;

    /**
     * focusedView is the cell the next picker or editor result is written to. It is set by a click
     * on an image or by any touch the MultiTouchListener reports.
     */
    private View view,focusedView;

    private GLFilterImageView img1,img2,img3,img4,img5;

    /**
     * div1 is a vertical bar whose width is the gap. div2 to div4 are horizontal bars whose height
     * is the gap.
     */
    private View div1,div2,div3,div4;

    /**
     * True when the fragment is only a preview: no touch, click or GL setup is done, and photos
     * use CENTER_CROP.
     */
    private boolean forShowOffOnly = false;

    /**
     * Created in initGd before any photo is set, because setImageBitmap hands it to each
     * MultiTouchListener.
     */
    private GestureDetector gdetector ;

    /**
     * Double-tap menu, built by initPopupWindow at the end of onViewCreated.
     */
    private PopupWindow mPopupWindow;

    /**
     * Added to the time-based id of each new GL surface and then incremented, so two surfaces
     * created in the same millisecond still get different ids.
     */
    int extraCount = 1;

    /**
     * Touch point inside the divider at ACTION_DOWN. It is not updated on move because the divider
     * moves with the finger, so each move event yields only the newest step.
     */
    private float tX = 0.0f,tY = 0.0f;

    /**
     * Stores the flag in the arguments bundle, which the framework keeps when it recreates the
     * fragment; onViewCreated reads it back.
     */
    public static CollageTwentyOne newInstance(boolean forShowOffOnly){
        CollageTwentyOne collageTwentyOne = new CollageTwentyOne();
        Bundle bundle = new Bundle();
        bundle.putBoolean("forShowOffOnly",forShowOffOnly);
        collageTwentyOne.setArguments(bundle);
        return collageTwentyOne;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_21,container,false);
    }

    /**
     * Order matters here. Views are looked up first, gdetector is built before any photo is set
     * because setImageBitmap attaches it, and the popup is built last since it is used only on a
     * later double tap. Each of the first five entries of selectedBitmaps fills its cell when
     * present, and both helpers skip a null entry.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.view = view;
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);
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

        // In preview mode the cells get no listeners, so the dividers can't be dragged and tapping
        // a photo opens nothing.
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

        // Posted so optimizeLayout runs after the first layout pass, when the parent has its final
        // size.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        initGd();

        if(ImageGalleryActivity.selectedBitmaps.size() > 0) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(0), img1);
            createGLViewForImage(view,img1,ImageGalleryActivity.selectedBitmaps.get(0));
        }
        if(ImageGalleryActivity.selectedBitmaps.size() > 1) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(1), img2);
            createGLViewForImage(view,img2,ImageGalleryActivity.selectedBitmaps.get(1));
        }
        if(ImageGalleryActivity.selectedBitmaps.size() > 2) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(2), img3);
            createGLViewForImage(view,img3,ImageGalleryActivity.selectedBitmaps.get(2));
        }
        if(ImageGalleryActivity.selectedBitmaps.size() > 3) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(3), img4);
            createGLViewForImage(view,img4,ImageGalleryActivity.selectedBitmaps.get(3));
        }
        if(ImageGalleryActivity.selectedBitmaps.size() > 4) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(4), img5);
            createGLViewForImage(view,img5,ImageGalleryActivity.selectedBitmaps.get(4));
        }

        initPopupWindow();

    }

    /**
     * Builds a GL surface for one cell and adds it to glview_container; each call adds a new
     * surface. When the surface is ready, the nested runnable binds it to the cell and applies
     * img1's current filter config so a new photo matches the others. It then sizes the image with
     * ImageUtils.getResizeDim against its parent frame and scales it by the larger of the two
     * frame-to-image ratios so it covers the frame.
     */
    private void createGLViewForImage(View view, GLFilterImageView img,Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if(!this.forShowOffOnly) {
            ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            mainImageView.setId((int)System.currentTimeMillis()+extraCount);
            extraCount++;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        class GlImageSetupRunnable implements Runnable {
                            public void run() {
                                img.setImageGLSurfaceView(mainImageView);
                                img.setGLBitmap(bitmap);
                                img.setFilterConfig(img1.getmCurConfig());
                                FrameLayout surroundingFrameLayout = (FrameLayout) img.getParent();
                                int imgFlWidth = surroundingFrameLayout.getWidth(), imgFlHeight = surroundingFrameLayout.getHeight(),
                                        imgWidth = bitmap.getWidth(), imgHeight = bitmap.getHeight();

                                int[] imgWH = ImageUtils.getResizeDim(imgWidth, imgHeight, imgFlWidth, imgFlHeight);
                                img.setImageBitmap(bitmap);
                                img.getLayoutParams().width = imgWH[0];
                                img.getLayoutParams().height = imgWH[1];
                                float imgWid = imgFlWidth, imgHei = imgFlHeight;
                                float xScale = imgWid / imgWH[0];
                                float yScale = imgHei / imgWH[1];
                                // Picks the larger ratio. For a 500 by 300 frame and an imgWH of
                                // 400 by 300, xScale is 1.25 and yScale is 1.0, so both axes scale
                                // by 1.25 to 500 by 375 and the frame is fully covered.
                                float factor = xScale > yScale ? (imgWid / imgWH[0]) : (imgHei / imgWH[1]);
                                img.setScaleX(factor);
                                img.setScaleY(factor);
                            }
                        }
                        // Hands the view changes to the UI thread, since views may only be changed
                        // there.
                        getActivity().runOnUiThread(new GlImageSetupRunnable());

                    }
                }
            });
            RelativeLayout container = view.findViewById(R.id.glview_container);
            container.addView(mainImageView);
        }
    }

    /**
     * Makes main_rel a square of screen width, then sizes and offsets the seven regions through
     * ImageUtils.optimizeView, with rl6 and rl7 offset by one and two times S_3P.
     */
    private void optimizeLayout(View view){
        RelativeLayout mainRel = view.findViewById(R.id.main_rel);
        mainRel.getLayoutParams().width = MainActivity.screenWidth;
        mainRel.getLayoutParams().height = MainActivity.screenWidth;

        mainRel.invalidate();
        ImageUtils.optimizeView(rl1,0,0,Dimensions.S_2P,Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2,Dimensions.S_2P,0,Dimensions.S_2P,Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3,0,0,Dimensions.MATCH_PARENT,Dimensions.S_2P);
        ImageUtils.optimizeView(rl4,0,Dimensions.S_2P,Dimensions.MATCH_PARENT,Dimensions.S_2P);
        ImageUtils.optimizeView(rl5,0,0,Dimensions.MATCH_PARENT,Dimensions.S_3P);
        ImageUtils.optimizeView(rl6,0,Dimensions.S_3P,Dimensions.MATCH_PARENT,Dimensions.S_3P);
        ImageUtils.optimizeView(rl7,0,Dimensions.S_3P*2,Dimensions.MATCH_PARENT,Dimensions.S_3P);

        // Padding is posted again because setGridPadding places the dividers from the measured
        // sizes of rl1, rl3, rl5 and rl6. Those sizes only reflect the new layout params after the
        // next layout pass.
        view.post(new GridPaddingRunnable());
    }

    /**
     * Stores the radius and passes it to all five frames.
     */
    @Override
    public void setCornerRadius(int radius) {
        this.curRadius = radius;
        ((RoundCornerFrameLayout)fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl3).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl4).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl5).setCornerRadius(radius);
    }

    @Override
    public int setEffectConfigIndex(int i){

        return i;
    }

    /**
     * size is in dp. Outer edges get the full padding and shared edges get half, so two
     * neighbouring cells leave one full padding between them. The left margins of fl1 and fl2 and
     * the right margins of fl3 to fl5 put the first two against the left edge and the other three
     * against the right. The dividers are then sized and centred on the region boundaries.
     */
    @Override
    public void setGridPadding(int size) {
        curPadding = ImageUtils.dpToPx(getActivity(),size);

        RelativeLayout.LayoutParams fl1Params = (RelativeLayout.LayoutParams)fl1.getLayoutParams();
        fl1Params.setMargins(curPadding,curPadding,curPadding/2,curPadding/2);

        RelativeLayout.LayoutParams fl2Params = (RelativeLayout.LayoutParams)fl2.getLayoutParams();
        fl2Params.setMargins(curPadding,curPadding/2,curPadding/2,curPadding);

        RelativeLayout.LayoutParams fl3Params = (RelativeLayout.LayoutParams)fl3.getLayoutParams();
        fl3Params.setMargins(curPadding/2,curPadding,curPadding,curPadding/2);

        RelativeLayout.LayoutParams fl4Params = (RelativeLayout.LayoutParams)fl4.getLayoutParams();
        fl4Params.setMargins(curPadding/2,curPadding/2,curPadding,curPadding/2);

        RelativeLayout.LayoutParams fl5Params = (RelativeLayout.LayoutParams)fl5.getLayoutParams();
        fl5Params.setMargins(curPadding/2,curPadding/2,curPadding,curPadding);

        fl1.setLayoutParams(fl1Params);
        fl2.setLayoutParams(fl2Params);
        fl3.setLayoutParams(fl3Params);
        fl4.setLayoutParams(fl4Params);
        fl5.setLayoutParams(fl5Params);

        // Dividers are at least 20 dp thick so they stay easy to grab even with thin padding. From
        // here on, curPadding holds this divider thickness, not the margin.
        if(size < 20)
            curPadding = ImageUtils.dpToPx(getActivity(),20);

        div1.getLayoutParams().width = curPadding;

        div2.getLayoutParams().height = curPadding;

        div3.getLayoutParams().height = curPadding;

        div4.getLayoutParams().height = curPadding;

        // Centres the bar on rl1's right edge: with rl1 540 px wide and a 60 px bar, x is 510 and
        // the bar spans 510 to 570.
        div1.setX( rl1.getWidth() - curPadding/2 );

        div2.setY( rl3.getHeight() - curPadding/2 );

        div3.setY( rl5.getHeight() - curPadding/2 );

        // div4 uses rl6's top plus its height, since rl6 does not start at zero.
        div4.setY( (rl6.getY()+rl6.getHeight()) - curPadding/2 );


    }

    /**
     * Applies one filter config to all five cells.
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
    public void setEffectProgress(int i,int progress){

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
     * Drag handler for the four dividers. dx and dy are the old touch offset minus the new one, so
     * they are positive when the finger moves left or up. A move that would push the bar past its
     * limits is consumed without change. Otherwise one neighbour shrinks by the step and the other
     * grows by it, keeping their total the same, and the growing region and the bar shift by the
     * step. A region whose size goes below zero is hidden. Every event is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                // Raised so the bar stays drawn over the photos while it is dragged.
                v.bringToFront();

                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));

                tX = event.getX();
                tY = event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX(),y = event.getY();
                int dx = (int)(tX - x);
                int dy = (int)(tY - y );
                Log.i("movetest","tX : "+tX+"  x : "+x+"  dx : "+dx);
                v.bringToFront();
                if (v.getId() == R.id.div1) {
                    // div1 stays between the left edge and rl2's right edge.
                    if ((v.getX() - dx) + v.getWidth() > ( rl2.getX() + rl2.getWidth()) ||
                            (v.getX() - dx) < 0) {
                        return true;
                    }
                    // Example: the finger moves 10 px right, so dx is -10. rl1 grows by 10, rl2
                    // shrinks by 10 and shifts 10 right, and the bar follows.
                    rl1.getLayoutParams().width -= dx;
                    if(rl1.getLayoutParams().width >= 0)
                        rl1.setVisibility(View.VISIBLE);
                    else
                        rl1.setVisibility(View.GONE);
                    rl2.getLayoutParams().width += dx;
                    if(rl2.getLayoutParams().width >= 0)
                        rl2.setVisibility(View.VISIBLE);
                    else
                        rl2.setVisibility(View.GONE);
                    Log.i("movetest","rl1 : "+rl1.getLayoutParams().width + "  rl2 : "+rl2.getLayoutParams().width);
                    rl2.setX( rl2.getX() - dx );
                    rl2.requestLayout();
                    rl2.postInvalidate();
                    v.setX(v.getX() - dx);
                    v.requestLayout();
                    v.postInvalidate();
                    return true;
                }
                else if (v.getId() == R.id.div2) {

                   // div2 stays between the top and rl4's bottom, and trades height between rl3
                   // and rl4 the same way div1 trades width.
                   if ((v.getY() - dy) + v.getHeight() > ( rl4.getY() + rl4.getHeight()) ||
                       (v.getY() - dy) < 0) {
                       return true;
                   }

                    rl3.getLayoutParams().height -= dy;

                    if(rl3.getLayoutParams().height >= 0)
                        rl3.setVisibility(View.VISIBLE);
                    else
                        rl3.setVisibility(View.GONE);

                    rl4.getLayoutParams().height += dy;

                    if(rl4.getLayoutParams().height >= 0)
                        rl4.setVisibility(View.VISIBLE);
                    else
                        rl4.setVisibility(View.GONE);

                    Log.i("movetest","rl1 : "+rl1.getLayoutParams().height + "  rl2 : "+rl2.getLayoutParams().height);
                    rl4.setY(rl4.getY() - dy);
                    v.setY(v.getY() - dy);
                    v.requestLayout();
                    v.postInvalidate();

                    return true;
                }else if (v.getId() == R.id.div3) {

                    // div3 may move down until its bottom would pass div4's bottom. A valid move
                    // falls out of this chain into the shared code below, which resizes rl5 and
                    // rl6.
                    if (((v.getY() - dy) + v.getHeight() > (div4.getY() + div4.getHeight()) ||
                            (v.getY() - dy) < 0)) {
                        return true;
                    }

                }
                else if (v.getId() == R.id.div4) {
                    // div4 can't rise above div3 or drop below rl7's bottom.
                    if ((v.getY() - dy) + v.getHeight() > ( rl7.getY() + rl7.getHeight()) ||
                            (v.getY() - dy) < div3.getY()) {
                        return true;
                    }

                        rl6.getLayoutParams().height -= dy;
                        if(rl6.getLayoutParams().height >= 0)
                            rl6.setVisibility(View.VISIBLE);
                        else
                            rl6.setVisibility(View.GONE);
                        rl7.getLayoutParams().height += dy;
                        if(rl7.getLayoutParams().height >= 0)
                            rl7.setVisibility(View.VISIBLE);
                        else
                            rl7.setVisibility(View.GONE);
                        Log.i("movetest","rl1 : "+rl1.getLayoutParams().height + "  rl2 : "+rl2.getLayoutParams().height);
                        rl7.setY( rl7.getY() - dy );
                        v.setY(v.getY() - dy);
                        v.requestLayout();
                        v.postInvalidate();

                        return true;

                }
                // Reached only by div3 moves, since div1, div2 and div4 return inside their
                // branches and only the four dividers use this listener. rl6 gets the height rl5
                // gives up and moves by the same step.
                rl5.getLayoutParams().height -= dy;
                if(rl5.getLayoutParams().height >= 0)
                    rl5.setVisibility(View.VISIBLE);
                else
                    rl5.setVisibility(View.GONE);
                rl6.getLayoutParams().height += dy;
                if(rl6.getLayoutParams().height >= 0)
                    rl6.setVisibility(View.VISIBLE);
                else
                    rl6.setVisibility(View.GONE);
                Log.i("movetest","rl1 : "+rl1.getLayoutParams().height + "  rl2 : "+rl2.getLayoutParams().height);
                rl6.setY( rl6.getY() - dy );
                v.setY(v.getY() - dy);
                v.requestLayout();
                v.postInvalidate();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Drops the highlight set at ACTION_DOWN.
                v.setBackgroundColor(Color.TRANSPARENT);
                break;
            }

        }
        return true;
    }

    /**
     * A tap on a cell makes it the target and opens the picker with code 533, the path that also
     * pads the list and shows the photo.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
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
        }
    }
    /**
     * Wraps an ACTION_PICK image intent in a chooser. The choice comes back to onActivityResult
     * with requestCode, which selects the handling.
     */
    private void onGalleryButtonClick(int requestCode){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent,getResources().getString(R.string.select_picture)),requestCode);
    }
    /**
     * Code 533 comes from tapping a cell, 633 from the popup's open action and 733 from
     * PhotoEditor. All three write into selectedBitmaps at focusedView's index and build a new GL
     * view. Only 533 pads the list and calls setImageBitmap; for the other two, the GL setup
     * runnable shows the new bitmap. A failed image read is logged and leaves the cell as it was,
     * and results other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == 533){
                try {
                    Bitmap imgBitmap = ImageUtils.getResampleImageBitmap(data.getData(),getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 5) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, imgBitmap);
                    setImageBitmap(imgBitmap, (ImageView) focusedView);
                    createGLViewForImage(view,(GLFilterImageView)focusedView,imgBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(requestCode == 633){
                try {
                    Bitmap imgBitmap = ImageUtils.getResampleImageBitmap(data.getData(),getActivity(), MainActivity.screenWidth);
                    storeBitmap(focusedView, imgBitmap);
                    createGLViewForImage(view,(GLFilterImageView)focusedView,imgBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(requestCode == 733){
                    // Takes a mutable copy of the editor's static result bitmap.
                    Bitmap imgBitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(),true);
                    storeBitmap(focusedView,imgBitmap);
                    createGLViewForImage(view,(GLFilterImageView)focusedView,imgBitmap);
            }
        }
    }

    /**
     * Null entries are skipped so empty cells stay unchanged. In edit mode the photo is fit inside
     * the cell and gets a MultiTouchListener with rotation, which reports touches to
     * onTouchCallback and routes double taps to gdetector.
     */
    private void setImageBitmap(Bitmap imageBitmap,ImageView img){
            if (imageBitmap == null) return; // an empty cell's place
            img.setImageBitmap(imageBitmap);
            img.getLayoutParams().width = Dimensions.MATCH_PARENT;
            img.getLayoutParams().height = Dimensions.MATCH_PARENT;
            if (forShowOffOnly)
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            else {
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setOnTouchListener((new MultiTouchListener()).enableRotation(true)
                        .setOnTouchCallbackListener(CollageTwentyOne.this).setGestureListener(gdetector));
            }
    }

    /**
     * The last touched photo becomes the target for the popup's open and edit actions.
     */
    @Override
    public void onTouchCallback(View mainView) {
        focusedView = mainView;
    }

    @Override
    public void onTouchUpCallback(View view) {

    }

    private void initGd() {

        gdetector = new GestureDetector(getActivity(), new PopupDoubleTapListener());

    }

    /**
     * Shows the cell menu on a double tap and reports the other events it overrides as handled.
     */
    class PopupDoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mPopupWindow != null) {
                if(mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                // Raw coordinates are screen positions, so with TOP|LEFT gravity the popup's
                // top-left corner lands at the tap point. Dismissing first lets a second double
                // tap move a menu that is already open.
                int x = (int)e.getRawX();
                int y = (int)e.getRawY();

                RelativeLayout mainRel = view.findViewById(R.id.main_rel);

                mPopupWindow.showAtLocation(mainRel, Gravity.TOP|Gravity.LEFT, x, y);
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
     * Inflates the menu with no parent and wraps it to content size. The view with id delete opens
     * the editor and the one with id open opens the picker.
     */
    private void initPopupWindow() {

        LayoutInflater layoutInflater
                = (LayoutInflater)getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // setElevation exists only from API 21, so older devices show the popup without elevation.
        if(Build.VERSION.SDK_INT>=21){
            mPopupWindow.setElevation(5.0f);
        }

        TextView editPhoto = popupView.findViewById(R.id.delete);
        TextView cancelPopup = popupView.findViewById(R.id.cancel);
        TextView openGallery = popupView.findViewById(R.id.open);

        openGallery.setOnClickListener(new OpenGalleryClickListener());
        editPhoto.setOnClickListener(new EditPhotoClickListener());
        cancelPopup.setOnClickListener(new CancelPopupClickListener());

    }

    /**
     * Closes the menu and picks a new photo for focusedView with code 633.
     */
    class OpenGalleryClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Sends focusedView's photo to PhotoEditor through its static bitmap field. The edited result
     * comes back as code 733 and is read from PhotoEditor.resultBitmap. focusedView must have a
     * stored photo, since getStoredBitmap copies the entry.
     */
    class EditPhotoClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            Bitmap storedBitmap = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = storedBitmap.copy(storedBitmap.getConfig(),true);
            Intent editorIntent = new Intent(getActivity(), PhotoEditor.class);
            editorIntent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(editorIntent,733);
        }
    }

    class CancelPopupClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
        }
    }
    /**
     * Maps a cell to its list index by identity and overwrites that entry; a view that is none of
     * the five stores nothing. List.set needs the index to exist already, which is why the 533
     * path pads the list to five entries first.
     */
    private void storeBitmap(View mainView,Bitmap bitmap){
        if(mainView == img1)
            ImageGalleryActivity.selectedBitmaps.set(0,bitmap);
        if(mainView == img2)
            ImageGalleryActivity.selectedBitmaps.set(1,bitmap);
        if(mainView == img3)
            ImageGalleryActivity.selectedBitmaps.set(2,bitmap);
        if(mainView == img4)
            ImageGalleryActivity.selectedBitmaps.set(3,bitmap);
        if(mainView == img5)
            ImageGalleryActivity.selectedBitmaps.set(4,bitmap);
    }
    /**
     * Looks the cell up the same way and returns a mutable copy, so edits don't touch the stored
     * bitmap.
     */
    private Bitmap getStoredBitmap(View mainView){
        Bitmap bitmapHere = null;
        if(mainView == img1)
            bitmapHere =  ImageGalleryActivity.selectedBitmaps.get(0);
        if(mainView == img2)
            bitmapHere = ImageGalleryActivity.selectedBitmaps.get(1);
        if(mainView == img3)
            bitmapHere = ImageGalleryActivity.selectedBitmaps.get(2);
        if(mainView == img4)
            bitmapHere = ImageGalleryActivity.selectedBitmaps.get(3);
        if(mainView == img5)
            bitmapHere = ImageGalleryActivity.selectedBitmaps.get(4);
        return bitmapHere.copy(bitmapHere.getConfig(),true);
    }
    /**
     * Reapplies curPadding once the layout posted by optimizeLayout has run.
     */
    class GridPaddingRunnable implements Runnable{

        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }
}
