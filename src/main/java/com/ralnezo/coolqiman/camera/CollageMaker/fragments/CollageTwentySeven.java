/*
 * Shows a five-cell photo collage on a square board and, unless built for preview only, lets the
 * user drag four dividers to resize three rows and three columns, tap a cell to pick a gallery
 * photo, and double-tap a cell for a popup that replaces or edits its photo. Photos live in the
 * shared ImageGalleryActivity.selectedBitmaps list, one index per cell (img1 at index 0 through
 * img5 at index 4), and storeBitmap and getStoredBitmap translate between a cell and its index.
 * Each loaded photo also gets a new ImageGLSurfaceView whose creation callback binds it to the
 * cell and sizes the cell to cover its frame. Filter, progress, radius and padding calls from the
 * host are applied to all five cells. setGridPadding reads the measured row and column sizes to
 * place the dividers, so both layout steps are posted to the view instead of running inside
 * onViewCreated.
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
 * Acts as its own divider touch listener, image click listener and MultiTouchListener callback;
 * the fields below hold the views found in onViewCreated and the drag and focus state shared
 * across those callbacks.
 */
public class CollageTwentySeven extends Fragment  implements CollageInterface, View.OnTouchListener,View.OnClickListener,MultiTouchListener.TouchCallbackListener {


    /**
     * rl1 to rl3 are stacked rows and rl4 to rl6 side-by-side columns, as placed in
     * optimizeLayout; divider drags change their heights and widths.
     */
    private RelativeLayout rl1, rl2, rl3, rl4, rl5, rl6;
    private FrameLayout fl1,fl2,fl3,fl4,fl5;
    private GLFilterImageView img1,img2,img3,img4,img5;
    /**
     * div1 and div2 are horizontal bars between rows, div3 and div4 vertical bars between columns;
     * setGridPadding sets their thickness and position.
     */
    private View div1,div2,div3,div4;
    /**
     * Cell that gallery, replace and edit results are written to; set on an image click and by
     * onTouchCallback.
     */
    private View focusedView;
    private int curRadius = 0;
    /**
     * Touch-down point inside the dragged divider; each move is measured from it, and because the
     * divider follows the finger the offset stays relative to this point.
     */
    private float tX=0,tY=0;
    /**
     * True for a read-only preview: no listeners, no GL surfaces and center-cropped images.
     */
    private boolean forShowOffOnly;
    private GestureDetector gdetector;
    private View view;
    private PopupWindow mPopupWindow;
    /**
     * Added to the time-based id of each new GL surface and then incremented, so surfaces made in
     * the same millisecond still get distinct ids.
     */
    int extraCount = 1;
    public CollageTwentySeven() {
        // Required empty public constructor
    }

    /**
     * The flag goes in the arguments Bundle rather than a constructor, because the framework
     * recreates fragments through the empty constructor and restores their arguments.
     */
    public static CollageTwentySeven newInstance(boolean forShowOffOnly) {
        CollageTwentySeven fragment = new CollageTwentySeven();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_collage_27, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        // Read as a dp value; optimizeLayout later passes it to setGridPadding, which converts it
        // to pixels.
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

        // In preview mode dividers and cells get no listeners, so the collage cannot be changed.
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

        // Queued so the sizing in optimizeLayout runs after this callback returns, once the view
        // is attached.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });


        // Must come before setImageBitmap, which hands gdetector to each cell's
        // MultiTouchListener.
        initGd();
        // Cells are filled in order from the shared list: with three selected photos, img1 to img3
        // are filled and img4 and img5 stay empty.
        if(ImageGalleryActivity.selectedBitmaps.size()>0)
        {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(0), img1);
            createGLViewForImage(view,img1  ,ImageGalleryActivity.selectedBitmaps.get(0));
        }

        if(ImageGalleryActivity.selectedBitmaps.size()>1)
        {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(1), img2);
            createGLViewForImage(view, img2, ImageGalleryActivity.selectedBitmaps.get(1));
        }

        if(ImageGalleryActivity.selectedBitmaps.size()>2)
        {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(2), img3);
            createGLViewForImage(view,img3, ImageGalleryActivity.selectedBitmaps.get(2));
        }

        if(ImageGalleryActivity.selectedBitmaps.size()>3)
        {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(3), img4);
            createGLViewForImage(view, img4, ImageGalleryActivity.selectedBitmaps.get(3));
        }

        if(ImageGalleryActivity.selectedBitmaps.size()>4)
        {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(4), img5);
            createGLViewForImage(view,img5,ImageGalleryActivity.selectedBitmaps.get(4));
        }

        // Built last; onDoubleTap checks mPopupWindow for null before showing it.
        initPopupWindow();


    }
    /**
     * Adds a fresh GL surface to glview_container for the cell; binding waits for the surface's
     * creation callback, which posts the view work to the UI thread. Preview mode builds no
     * surface at all.
     */
    private void createGLViewForImage(View view ,final GLFilterImageView img , final Bitmap bitmap)
    {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            // The int cast keeps only the low 32 bits of the millisecond clock; extraCount keeps
            // ids made in the same millisecond apart.
            mainImageView.setId((int) System.currentTimeMillis()+extraCount);
            extraCount++;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        getActivity().runOnUiThread(new ImageSizer());
                    }
                }

                class ImageSizer implements Runnable {
                    @Override
                    public void run() {

                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Copies img1's current filter so a newly added or replaced photo matches
                        // the filter already shown in the first cell.
                        img.setFilterConfig(img1.getmCurConfig());
                        final FrameLayout parent = (FrameLayout) img.getParent();
                        final int pw = parent.getWidth();
                        final int ph = parent.getHeight();
                        // The photo and frame sizes go to getResizeDim; its result becomes the
                        // cell's layout size before scaling.
                        int[] resizeDim = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), pw, ph);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = resizeDim[0];
                        img.getLayoutParams().height = resizeDim[1];
                        // Scales by the larger of the two frame-to-image ratios so the image
                        // covers the frame on both axes. Example: a 300x200 frame and a 300x150
                        // resized image give ratios 1.0 and 1.33, so the scale is 1.33 and the
                        // image shows at 400x200, overflowing only horizontally.
                        float scaleFactor = 1;
                        if (((float) pw / resizeDim[0]) > (((float) ph / resizeDim[1])))
                            scaleFactor = (float) pw / resizeDim[0];
                        else
                            scaleFactor = (float) ph / resizeDim[1];
                        img.setScaleX(scaleFactor);
                        img.setScaleY(scaleFactor);

                    }
                }
            });

            ((RelativeLayout) view.findViewById(R.id.glview_container)).addView(mainImageView);
        }
    }

    /**
     * Holds the padding in dp until setGridPadding runs, then the divider thickness in pixels.
     */
    private int curPadding=0;

    /**
     * Makes the board a square as wide as the screen, then stacks the rows at offsets 0, S_3P and
     * 2*S_3P down the board, each S_3P tall and full width, and places the columns the same way
     * across.
     */
    private void optimizeLayout(View view)
    {
        RelativeLayout mainRel = view.findViewById(R.id.main_rel);
        mainRel.getLayoutParams().width = MainActivity.screenWidth;
        mainRel.getLayoutParams().height = MainActivity.screenWidth;
        mainRel.invalidate();

        ImageUtils.optimizeView(rl1,0,0, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl2,0,Dimensions.S_3P,Dimensions.MATCH_PARENT,Dimensions.S_3P);
        ImageUtils.optimizeView(rl3,0,2*Dimensions.S_3P,Dimensions.MATCH_PARENT,Dimensions.S_3P);

        ImageUtils.optimizeView(rl4,0,0,Dimensions.S_3P,Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl5,Dimensions.S_3P,0,Dimensions.S_3P,Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl6,2*Dimensions.S_3P,0,Dimensions.S_3P,Dimensions.MATCH_PARENT);

        // Posted again so the padding and divider positions are computed after the new row and
        // column sizes are laid out, because setGridPadding reads their heights and positions.
        view.post(new GridPaddingRunnable());
    }
    class GridPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }
    /**
     * fl1 to fl5 must be RoundCornerFrameLayout instances in the layout, or the casts throw
     * ClassCastException.
     */
    @Override
    public void setCornerRadius(int radius) {
        curRadius = radius;
        ((RoundCornerFrameLayout)fl1).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout)fl2).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout)fl3).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout)fl4).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout)fl5).setCornerRadius(curRadius);
    }

    @Override
    public void setGridPadding(int gridPadding) {

        // gridPadding arrives in dp and is turned into pixels by ImageUtils.dpToPx before it is
        // used as margins.
        curPadding = ImageUtils.dpToPx(getActivity(), gridPadding);
        RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        // Outer edges get the full padding and edges shared with a neighbour get half, so two
        // facing cells together leave one padding, such as fl1's bottom half plus fl2's top half.
        rlp1.setMargins(curPadding, curPadding, curPadding, curPadding/2);
        RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        rlp2.setMargins(curPadding, curPadding/2, curPadding, curPadding/2);

        RelativeLayout.LayoutParams rlp3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        rlp3.setMargins(curPadding, curPadding/2, curPadding/2, curPadding);

        RelativeLayout.LayoutParams rlp4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        rlp4.setMargins(curPadding/2, curPadding/2, curPadding/2, curPadding);

        RelativeLayout.LayoutParams rlp5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        rlp5.setMargins(curPadding/2, curPadding/2, curPadding, curPadding);

        // Setting the params back makes the cells lay out again with the new margins.
        fl1.setLayoutParams(rlp1);
        fl2.setLayoutParams(rlp2);
        fl3.setLayoutParams(rlp3);
        fl4.setLayoutParams(rlp4);
        fl5.setLayoutParams(rlp5);

        /*
        padding divider adjustment
         */

        if(gridPadding<20)
            curPadding = ImageUtils.dpToPx(getActivity(),20);

        // From here curPadding is the divider thickness: 20dp when gridPadding is below 20,
        // otherwise the padding itself. The margins above must be set before this reassignment.
        div1.getLayoutParams().height =  curPadding;
        div2.getLayoutParams().height =  curPadding;
        div3.getLayoutParams().width =  curPadding;
        div4.getLayoutParams().width =  curPadding;

        // Each divider is centred on the boundary it controls. Example: with rl1 360px tall and a
        // 60px bar, div1 sits at y 330 and spans 330 to 390.
        div1.setY(rl1.getHeight()-curPadding/2);
        div2.setY(rl2.getY()+rl2.getHeight()-curPadding/2);

        // div3 sits at the right edge of rl4 and div4 at the right edge of rl5, both centred the
        // same way.
        div3.setX(rl4.getWidth()-curPadding/2);
        div4.setX(rl5.getX()+rl5.getWidth()-curPadding/2);
    }


    /**
     * The same filter string goes to all five cells, filled or not.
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
    public int setEffectConfigIndex(int index) {
        return index;
    }

    @Override
    public void setEffectProgress(int index, int progress) {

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
     * Only the four dividers use this listener; it always returns true, so the divider keeps
     * receiving the whole gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raises the bar above the cells and highlights it while it is held.
                view.bringToFront();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.divColor));
                tX = motionEvent.getX();
                tY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                // Each delta is the touch-down point minus the current point, so a drag up or left
                // is positive. Example: tY 10 and y 16 give dy -6, which moves the bar down 6px.
                int dy = (int) (tY - y);
                int dx = (int) (tX - x);
                Log.i("movetest","tX : "+tX +"  x : "+x +"  dx : "+dx);

                view.bringToFront();
                if(view.getId() == R.id.div1)
                {
                    // Drops a move that would push div1 past the bottom of div2 or above the
                    // board's top; tY is not reset, so the next move is measured from the same
                    // point.
                    if((view.getY()-dy+view.getHeight()>div2.getY()+div2.getHeight())||(view.getY()-dy<0))
                        return true;

                    // The two rows trade pixels so their total height stays the same: with dy -6,
                    // rl1 grows by 6 and rl2 shrinks by 6. A row whose height goes negative is
                    // hidden.
                    rl1.getLayoutParams().height-=dy;
                    if(rl1.getLayoutParams().height>=0)
                        rl1.setVisibility(View.VISIBLE);
                    else
                        rl1.setVisibility(View.GONE);


                    rl2.getLayoutParams().height +=dy;
                    if(rl2.getLayoutParams().height>=0)
                        rl2.setVisibility(View.VISIBLE);
                    else
                        rl2.setVisibility(View.GONE);



                    Log.i("movetest","rl1 : "+rl1.getLayoutParams().height +"  rl2 : "+rl2.getLayoutParams().height);

                    // rl2's top and the bar shift by the same amount, which keeps the bar on the
                    // boundary.
                    rl2.setY(rl2.getY()-dy);

                     view.setY(view.getY()-dy);

                    // requestLayout applies the changed layout params.
                    view.requestLayout();
                     view.postInvalidate();
                    return true;

                }

                if(view.getId() == R.id.div2)
                {
                    // div2 is bounded by the bottom of rl3 and the top of div1.
                    if((view.getY()-dy+view.getHeight()>rl3.getY()+rl3.getHeight())||(view.getY()-dy<div1.getY()))
                        return true;
                    rl2.getLayoutParams().height-=dy;
                    if(rl2.getLayoutParams().height>=0)
                        rl2.setVisibility(View.VISIBLE);
                    else
                        rl2.setVisibility(View.GONE);


                    rl3.getLayoutParams().height +=dy;
                    if(rl3.getLayoutParams().height>=0)
                        rl3.setVisibility(View.VISIBLE);
                    else
                        rl3.setVisibility(View.GONE);

                    Log.i("movetest","rl1 : "+rl1.getLayoutParams().height +"  rl2 : "+rl2.getLayoutParams().height);

                    rl3.setY(rl3.getY()-dy);

                    view.setY(view.getY()-dy);

                    view.requestLayout();
                    view.postInvalidate();
                    return true;

                }

                // div3 only checks its bounds here, between the board's left edge and div4's right
                // edge, and then falls through to the column resize after the div4 block.
                if(view.getId() == R.id.div3)
                {
                    if((view.getX()-dx+view.getWidth()>div4.getX()+div4.getWidth())||(view.getX()-dx<0))
                        return true;
                }

                if(view.getId() == R.id.div4)
                {
                    if((view.getX()-dx+view.getWidth()>rl6.getX()+rl6.getWidth())||(view.getX()-dx<div3.getX()))
                        return true;
                    // Same trade as for the rows, on the widths of rl5 and rl6; rl6's left edge
                    // and the bar move with the drag.
                    rl5.getLayoutParams().width-=dx;
                    if(rl5.getLayoutParams().width>=0)
                        rl5.setVisibility(View.VISIBLE);
                    else
                        rl5.setVisibility(View.GONE);


                    rl6.getLayoutParams().width +=dx;
                    if(rl6.getLayoutParams().width>=0)
                        rl6.setVisibility(View.VISIBLE);
                    else
                        rl6.setVisibility(View.GONE);

                    rl6.setX(rl6.getX()-dx);

                    view.setX(view.getX()-dx);

                    view.requestLayout();
                    view.postInvalidate();
                    return true;

                }

                // div3: resize the first and second columns
                rl4.getLayoutParams().width-=dx;
                // Reached only by div3, since div1, div2 and div4 return above.
                if(rl4.getLayoutParams().width>=0)
                    rl4.setVisibility(View.VISIBLE);
                else
                    rl4.setVisibility(View.GONE);


                rl5.getLayoutParams().width +=dx;

                if(rl5.getLayoutParams().width>=0)
                    rl5.setVisibility(View.VISIBLE);
                else
                    rl5.setVisibility(View.GONE);

                Log.i("movetest","rl1 : "+rl1.getLayoutParams().width +"  rl2 : "+rl2.getLayoutParams().width);

                rl5.setX(rl5.getX()-dx);

                view.setX(view.getX()-dx);

                break;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        // A click on any cell records that cell and opens the picker with request code 533, which
        // onActivityResult treats as a first fill.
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
     * The request code comes back to onActivityResult, where it tells a first fill (533) from a
     * replace (633).
     */
    private void onGalleryButtonClick(int requestCode) {
        Intent intent = new Intent();

        // Show only images, no videos or anything else
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);

        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), requestCode);
    }
    /**
     * Cancelled results are ignored. Each branch resamples or copies a bitmap, writes it to
     * focusedView's slot in the shared list and builds a new GL surface for that cell.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 533) {
                try {
                    // The photo is resampled against the screen width before it is stored; an
                    // IOException leaves the cell unchanged.
                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(),getActivity(),MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 5) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, bitmap);
                    // Unlike the replace branch, a first fill also sets the image and attaches
                    // touch and gesture handling to the cell.
                    setImageBitmap(bitmap, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // Unlike 533, the list is not padded here, so focusedView's index must already exist
            // in the list.
            if (requestCode == 633) {// replace image

                try {
                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(),getActivity(),MainActivity.screenWidth);
                    storeBitmap(focusedView, bitmap);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            if (requestCode == 733) {// edited image

                // Copies the editor's shared result into a new mutable bitmap, so the stored
                // bitmap is not the PhotoEditor object itself.
                Bitmap bitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(),true);
                storeBitmap(focusedView, bitmap);
                createGLViewForImage(view,(GLFilterImageView) focusedView,bitmap);

            }
        }
    }

    private void setImageBitmap(Bitmap bitmap , ImageView view)
    {
        if (bitmap == null) return; // an empty cell's place
        view.setImageBitmap(bitmap);
        view.getLayoutParams().width = Dimensions.MATCH_PARENT;
        view.getLayoutParams().height = Dimensions.MATCH_PARENT;

        // Preview mode crops the photo to fill with no touch handling; editing mode fits the whole
        // photo and attaches a MultiTouchListener with rotation, this fragment as callback and
        // gdetector for double taps.
        if (forShowOffOnly) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setOnTouchListener(new MultiTouchListener().enableRotation(true).setOnTouchCallbackListener(this).
                    setGestureListener(gdetector));
        }
    }
    /**
     * Records the last touched cell so that popup actions and results target it.
     */
    @Override
    public void onTouchCallback(View view) {
        focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View view) {

    }

    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new DoubleTapListener());
    }


    private void initPopupWindow()
    {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.popup_dialog, null);// inflate the layout of the popup window

        mPopupWindow = new PopupWindow( popupView, RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // PopupWindow.setElevation exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }

        // The view with id delete is wired to the edit action, open to a replacement pick, and
        // cancel only closes the popup.
        TextView tvEdit = popupView.findViewById(R.id.delete);
        TextView tvCancel = popupView.findViewById(R.id.cancel);
        TextView tvOpen = popupView.findViewById(R.id.open);

        tvOpen.setOnClickListener(new OpenClickListener());
        tvEdit.setOnClickListener(new EditClickListener());
        tvCancel.setOnClickListener(new CancelClickListener());

    }
    class OpenClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Hands a mutable copy of the focused cell's photo to PhotoEditor through its static field and
     * waits for result code 733. getStoredBitmap already returns a copy, so this is a second one.
     */
    class EditClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            // focusedView must be a filled cell; getStoredBitmap throws on a null slot.
            Bitmap bitmap = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = bitmap.copy(bitmap.getConfig(),true);
            Intent editPhotoIntent = new Intent(getActivity(), PhotoEditor.class);
            editPhotoIntent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(editPhotoIntent, 733);
        }
    }

    class CancelClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Used through gdetector by each cell's MultiTouchListener; only the double tap does any work.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {



        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true reports the down event as handled to whatever feeds the detector.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            // An open popup is closed before it reopens at the new tap.
            if(mPopupWindow!=null) {
                if (mPopupWindow.isShowing())
                    mPopupWindow.dismiss();

                // Raw screen coordinates with TOP|LEFT gravity place the popup's top-left corner
                // at the tap point; view here is the fragment's root field, not a parameter.
                int positionX = (int) motionEvent.getRawX();
                int positionY = (int) motionEvent.getRawY();

                RelativeLayout mainRel = view.findViewById(R.id.main_rel);

                mPopupWindow.showAtLocation(mainRel, Gravity.TOP | Gravity.LEFT, positionX, positionY);
            }

            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }
    }
    /**
     * Writes by cell identity, img1 to index 0 through img5 to index 4. The slot must already
     * exist, or List.set throws; any other view stores nothing.
     */
    private void storeBitmap(View view , Bitmap bitmap )
    {
        if (view == img1 )
        {

            ImageGalleryActivity.selectedBitmaps.set(0,bitmap);
        }
        if (view == img2 )
        {

            ImageGalleryActivity.selectedBitmaps.set(1,bitmap);
        }

        if (view == img3 )
        {
            ImageGalleryActivity.selectedBitmaps.set(2,bitmap);
        }

        if (view == img4)
        {
            ImageGalleryActivity.selectedBitmaps.set(3,bitmap);
        }

        if (view == img5)
        {
            ImageGalleryActivity.selectedBitmaps.set(4,bitmap);
        }

    }
    /**
     * Reads the slot for the given cell and returns a mutable copy, so callers cannot change the
     * stored bitmap. The view must be one of img1 to img5 with a non-null slot, or the copy call
     * throws a NullPointerException.
     */
    private Bitmap getStoredBitmap( View view)
    {
        Bitmap bitmap = null;
        if (view == img1)
        {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(0);
        }
        if (view == img2)
        {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(1);
        }

        if (view == img3)
        {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(2);
        }
        if (view == img4)
        {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(3);
        }
        if (view == img5)
        {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(4);
        }

        return bitmap.copy(bitmap.getConfig(),true);
    }

}
