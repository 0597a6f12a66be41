/*
 * Builds a square collage of ten photo cells from the shared selectedBitmaps list, where list
 * index i feeds cell img(i+1). In edit mode each photo also gets a filter surface, and cells can
 * be rotated by touch and double-tapped for a popup. Nine dividers can be dragged to trade space
 * between neighbouring regions. In show-off mode the grid is only displayed. onViewCreated wires
 * the views, builds the gesture detector before any cell needs it, and loads the photos, then
 * posts a layout pass that in turn posts the padding pass. Picks and edits come back through
 * onActivityResult, which writes them into selectedBitmaps by cell through storeBitmap.
 */
package com.ralnezo.coolqiman.camera.CollageMaker.fragments;

import android.annotation.SuppressLint;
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
import com.ralnezo.coolqiman.camera.CollageMaker.ImageUtils;
import com.ralnezo.coolqiman.camera.CollageMaker.MainActivity;
import com.ralnezo.coolqiman.camera.CollageMaker.MultiTouchListener;
import com.ralnezo.coolqiman.camera.CollageMaker.RoundCornerFrameLayout;
import com.ralnezo.coolqiman.camera.editormodule.PhotoEditor;

import java.io.IOException;

import org.wysaid.view.ImageGLSurfaceView;

import static com.ralnezo.coolqiman.camera.CollageMaker.ImageGalleryActivity.selectedBitmaps;

/**
 * Acts as the CollageInterface target for padding, radius and filter controls. It is also the
 * touch listener for the dividers, the click listener for the cells, and the MultiTouchListener
 * callback that records which cell was touched last.
 */
public class CollageFourtySix extends Fragment implements CollageInterface, View.OnTouchListener,View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * Root view from onViewCreated, kept so callbacks can later look up main_rel and
     * glview_container.
     */
    private View view;
    /**
     * Regions that the dividers resize; onTouch changes their layout widths or heights in pairs.
     */
    private RelativeLayout rl1, rl2,rl3,rl4,rl5,rl6,rl7,rl8,rl9,rl10,rl11,rl12,rl13,rl14,rl15,rl16;
    /**
     * Frames that hold the ten cells. setGridPadding sets their margins, and setCornerRadius casts
     * each one to RoundCornerFrameLayout, so the layout must declare them as that type or the cast
     * throws.
     */
    private FrameLayout fl1,fl2,fl3,fl4,fl5,fl6,fl7,fl8,fl9,fl10;
    /**
     * The ten photo cells; img(i+1) is bound to selectedBitmaps index i in onViewCreated,
     * storeBitmap and getStoredBitmap.
     */
    private GLFilterImageView img1,img2,img3,img4,img5,img6,img7,img8,img9,img10;

    private GestureDetector gdetector;
    /**
     * Cell that the next gallery result, popup action or editor result applies to; it is set by a
     * cell click or by onTouchCallback.
     */
    private View focusedView;
    private PopupWindow mPopupWindow;

    /**
     * True for a preview-only grid: no listeners and no GL surfaces, and photos use CENTER_CROP
     * instead of FIT_CENTER.
     */
    private boolean forShowOffOnly;

    /**
     * Drag handles: div1 and div6..div9 move along x, and div2..div5 move along y.
     */
    private View div1,div2,div3,div4,div5,div6,div7,div8,div9;

    /**
     * curPadding starts as the default_padding integer and is passed to setGridPadding as dp;
     * after that call it holds the divider thickness in pixels.
     */
    private int curPadding=0,curRadius=0;
    /**
     * Added to the time-based id of each GL surface and bumped once per surface, so two surfaces
     * made in the same millisecond still get different ids.
     */
    int extraCount=1;

    /**
     * Stores the mode in the argument Bundle, which the framework keeps when it recreates the
     * fragment, so onViewCreated can read it back.
     */
    public static CollageFourtySix newInstance(boolean forShowOffOnly) {
        CollageFourtySix fragment = new CollageFourtySix();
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_collage_46, container,false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        // Raw integer from resources; ReapplyPaddingRunnable later hands it to setGridPadding,
        // which treats it as dp.
        this.curPadding = getActivity().getResources().getInteger(R.integer.default_padding);

        // Every branch between edit and preview mode below depends on this flag.
        forShowOffOnly = getArguments().getBoolean("forShowOffOnly");

        rl1 =view.findViewById(R.id.rl1);
        rl2 =view.findViewById(R.id.rl2);
        rl3 =view.findViewById(R.id.rl3);
        rl4 =view.findViewById(R.id.rl4);
        rl5 =view.findViewById(R.id.rl5);
        rl6 =view.findViewById(R.id.rl6);
        rl7 =view.findViewById(R.id.rl7);
        rl8 =view.findViewById(R.id.rl8);
        rl9 =view.findViewById(R.id.rl9);
        rl10 =view.findViewById(R.id.rl10);
        rl11 =view.findViewById(R.id.rl11);
        rl12 =view.findViewById(R.id.rl12);
        rl13 =view.findViewById(R.id.rl13);
        rl14 =view.findViewById(R.id.rl14);
        rl15 =view.findViewById(R.id.rl15);
        rl16 =view.findViewById(R.id.rl16);

        fl1 =view.findViewById(R.id.fl1);
        fl2 =view.findViewById(R.id.fl2);
        fl3 =view.findViewById(R.id.fl3);
        fl4 =view.findViewById(R.id.fl4);
        fl5 =view.findViewById(R.id.fl5);
        fl6 =view.findViewById(R.id.fl6);
        fl7 =view.findViewById(R.id.fl7);
        fl8 =view.findViewById(R.id.fl8);
        fl9 =view.findViewById(R.id.fl9);
        fl10 =view.findViewById(R.id.fl10);

        img1 = view.findViewById(R.id.img1);
        img2 = view.findViewById(R.id.img2);
        img3 = view.findViewById(R.id.img3);
        img4 = view.findViewById(R.id.img4);
        img5 = view.findViewById(R.id.img5);
        img6 = view.findViewById(R.id.img6);
        img7 = view.findViewById(R.id.img7);
        img8 = view.findViewById(R.id.img8);
        img9 = view.findViewById(R.id.img9);
        img10 = view.findViewById(R.id.img10);

        div1 = view.findViewById(R.id.div1);
        div2 = view.findViewById(R.id.div2);
        div3 = view.findViewById(R.id.div3);
        div4 = view.findViewById(R.id.div4);
        div5 = view.findViewById(R.id.div5);
        div6 = view.findViewById(R.id.div6);
        div7 = view.findViewById(R.id.div7);
        div8 = view.findViewById(R.id.div8);
        div9 = view.findViewById(R.id.div9);

        // Only edit mode makes the dividers draggable and the cells clickable; a preview grid
        // ignores taps and drags.
        if(!forShowOffOnly){

            div1.setOnTouchListener( this);
            div2.setOnTouchListener( this);
            div3.setOnTouchListener( this);
            div4.setOnTouchListener( this);
            div5.setOnTouchListener( this);
            div6.setOnTouchListener( this);
            div7.setOnTouchListener( this);
            div8.setOnTouchListener( this);
            div9.setOnTouchListener( this);


            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);
            img4.setOnClickListener(this);
            img5.setOnClickListener(this);
            img6.setOnClickListener(this);
            img7.setOnClickListener(this);
            img8.setOnClickListener(this);
            img9.setOnClickListener(this);
            img10.setOnClickListener(this);

            ImageUtils.blinkMe(getActivity(),div1);
        }

        super.onViewCreated(view, savedInstanceState);

        // Posted, so optimizeLayout runs from the message queue after this method has returned,
        // not during view creation.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        // Must run before the photo loads below, because in edit mode setImageBitmap passes
        // gdetector to each cell's MultiTouchListener.
        initGd();

        // Each block loads list index i into cell img(i+1) only when the list is long enough. A
        // list of 3 fills img1..img3 and leaves img4..img10 empty until tapped. Null entries are
        // skipped inside both helpers.
        if(selectedBitmaps.size()>0){
            setImageBitmap(selectedBitmaps.get(0),img1);
            createGLViewForImage(view,img1,selectedBitmaps.get(0));
        }


        if(selectedBitmaps.size()>1) {
            setImageBitmap(selectedBitmaps.get(1),img2);
            createGLViewForImage(view,img2,selectedBitmaps.get(1));
        }


        if(selectedBitmaps.size()>2){
            setImageBitmap(selectedBitmaps.get(2),img3);
            createGLViewForImage(view,img3,selectedBitmaps.get(2));
        }


        if(selectedBitmaps.size()>3){
            setImageBitmap(selectedBitmaps.get(3),img4);
            createGLViewForImage(view,img4,selectedBitmaps.get(3));
        }


        if(selectedBitmaps.size()>4){
            setImageBitmap(selectedBitmaps.get(4),img5);
            createGLViewForImage(view,img5,selectedBitmaps.get(4));
        }


        if(selectedBitmaps.size()>5){
            setImageBitmap(selectedBitmaps.get(5),img6);
            createGLViewForImage(view,img6,selectedBitmaps.get(5));
        }


        if(selectedBitmaps.size()>6){
            setImageBitmap(selectedBitmaps.get(6),img7);
            createGLViewForImage(view,img7,selectedBitmaps.get(6));
        }


        if(selectedBitmaps.size()>7){
            setImageBitmap(selectedBitmaps.get(7),img8);
            createGLViewForImage(view,img8,selectedBitmaps.get(7));
        }


        if(selectedBitmaps.size()>8){
            setImageBitmap(selectedBitmaps.get(8),img9);
            createGLViewForImage(view,img9,selectedBitmaps.get(8));
        }


        if(selectedBitmaps.size()>9){
            setImageBitmap(selectedBitmaps.get(9),img10);
            createGLViewForImage(view,img10,selectedBitmaps.get(9));
        }


        // onDoubleTap shows nothing while mPopupWindow is still null.
        initPopupWindow();
    }

    /**
     * In edit mode, gives a cell its own ImageGLSurfaceView. Once the surface exists, it binds the
     * bitmap and sizes the cell to cover its frame. It is called on every first pick, replacement
     * and edit, and each call adds one more surface to glview_container. Preview mode skips all of
     * it.
     */
    private void createGLViewForImage(View view, final GLFilterImageView img, final Bitmap bitmap){
        if (bitmap == null) return; // an empty cell's place

        if(!forShowOffOnly) {
            // Each call creates a fresh surface for this cell.
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            mainImageView.setId((int) System.currentTimeMillis() + (extraCount));
            extraCount++;
            // Binding waits for the surface-created callback, which is registered here before the
            // view is attached to glview_container further down.
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    if (selectedBitmaps.size() > 0) {
                        // runOnUiThread moves the view changes onto the UI thread, where Android
                        // requires them.
                        getActivity().runOnUiThread(new FitImageRunnable());
                    }
                }

                class FitImageRunnable implements Runnable {
                    @Override
                    public void run() {

                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // New and replaced cells take the filter that img1 currently holds;
                        // setFilterConfig keeps all ten cells on one config, so img1 stands for
                        // the whole grid.
                        img.setFilterConfig(img1.getmCurConfig());

                        // The parent frame's current size is the area the cell must cover.
                        FrameLayout fl = (FrameLayout) img.getParent();

                        int flW = fl.getWidth();
                        int flH = fl.getHeight();

                        // ImageUtils.getResizeDim returns the cell's width at [0] and height at
                        // [1], derived from the bitmap and frame sizes.
                        int[] tempDims = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), flW, flH);

                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = tempDims[0];
                        img.getLayoutParams().height = tempDims[1];
                        float scaleX = flW / (float) tempDims[0];
                        float scaleY = flH / (float) tempDims[1];
                        // Taking the larger of the two ratios and applying it on both axes keeps
                        // the aspect ratio and makes the cell cover the frame. Example: a 500x300
                        // frame with dims 500x250 gives scaleX 1.0 and scaleY 1.2. Both axes then
                        // use 1.2, so the cell spans 600x300 and the frame crops its sides.
                        float totalScale = scaleX > scaleY ? scaleX : scaleY;
                        img.setScaleX(totalScale);
                        img.setScaleY(totalScale);

                    }
                }
            });

            RelativeLayout glContainer = view.findViewById(R.id.glview_container);
            glContainer.addView(mainImageView);
        }
    }

    /**
     * Makes the collage root a square and sets each region's starting size through
     * ImageUtils.optimizeView.
     */
    private void optimizeLayout(View view) {

        RelativeLayout main = view.findViewById(R.id.main_rel);
        // Width and height both take MainActivity.screenWidth.
        main.getLayoutParams().width = MainActivity.screenWidth;
        main.getLayoutParams().height = MainActivity.screenWidth;
        main.invalidate();

        // The groups match the dividers in onTouch: div1 splits rl1|rl2, div2 splits rl3/rl4, and
        // div3..div5 split rl5..rl8. div6..div9 split rl9|rl10, rl11|rl12, rl13|rl14 and
        // rl15|rl16. In each group the later members get a Dimensions.S_2P or S_4P multiple as
        // their second or third argument.
        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);

        ImageUtils.optimizeView(rl3, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl4, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT,Dimensions.S_2P);

        ImageUtils.optimizeView(rl5, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_4P);
        ImageUtils.optimizeView(rl6, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT, Dimensions.S_4P);
        ImageUtils.optimizeView(rl7, 0, Dimensions.S_4P*2, Dimensions.MATCH_PARENT, Dimensions.S_4P);
        ImageUtils.optimizeView(rl8, 0, Dimensions.S_4P*3, Dimensions.MATCH_PARENT, Dimensions.S_4P);

        ImageUtils.optimizeView(rl9, 0, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl10, Dimensions.S_4P, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);

        ImageUtils.optimizeView(rl11, 0, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl12, Dimensions.S_4P, 0, Dimensions.S_4P,Dimensions.MATCH_PARENT);

        ImageUtils.optimizeView(rl13, 0, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl14, Dimensions.S_4P, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);

        ImageUtils.optimizeView(rl15, 0, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl16, Dimensions.S_4P, 0, Dimensions.S_4P, Dimensions.MATCH_PARENT);

        // Posted rather than called inline, so setGridPadding reads the region sizes for placing
        // the dividers only after the sizes set above have had a chance to be laid out.
        view.post(new ReapplyPaddingRunnable());

    }

    /**
     * Passes curPadding to setGridPadding as dp; unless setGridPadding already ran, this is still
     * the default_padding integer.
     */
    class ReapplyPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    @Override
    public void setCornerRadius(int radius) {

        // Kept as the last radius set; the same value then goes to all ten frames.
        curRadius = radius;

        ((RoundCornerFrameLayout) fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl5).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl6).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl7).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl8).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl9).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl10).setCornerRadius(radius);
    }

    /**
     * Gives each frame the full padding on an outer edge and half on an inner edge, so
     * neighbouring cells are also one padding apart and the gaps match the border. It then sizes
     * the dividers and places them over the gaps. padding is in dp.
     */
    @Override
    public void setGridPadding(int padding) {

        curPadding = ImageUtils.dpToPx(getActivity(), padding);

        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        // fl1 and fl2 touch the left border, fl1, fl3 and fl4 the top, fl4, fl6, fl8 and fl10 the
        // right, and fl2, fl9 and fl10 the bottom. Example: if dpToPx gives 16, fl1 gets 16,16,8,8
        // and its right neighbour fl3 adds 8 more, so the gap between them is 16, like the border.
        lp1.setMargins(curPadding, curPadding, curPadding/2, curPadding/2);

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        lp2.setMargins(curPadding, curPadding/2, curPadding/2, curPadding);

        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        lp3.setMargins(curPadding/2, curPadding, curPadding/2, curPadding/2);

        RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        lp4.setMargins(curPadding/2, curPadding, curPadding, curPadding/2);

        RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) fl5.getLayoutParams();
        lp5.setMargins(curPadding/2, curPadding/2, curPadding/2, curPadding/2);

        RelativeLayout.LayoutParams lp6 = (RelativeLayout.LayoutParams) fl6.getLayoutParams();
        lp6.setMargins(curPadding/2, curPadding/2, curPadding, curPadding/2);


        RelativeLayout.LayoutParams lp7 = (RelativeLayout.LayoutParams) fl7.getLayoutParams();
        lp7.setMargins(curPadding/2, curPadding/2, curPadding/2, curPadding/2);

        RelativeLayout.LayoutParams lp8 = (RelativeLayout.LayoutParams) fl8.getLayoutParams();
        lp8.setMargins(curPadding/2, curPadding/2, curPadding, curPadding/2);

        RelativeLayout.LayoutParams lp9 = (RelativeLayout.LayoutParams) fl9.getLayoutParams();
        lp9.setMargins(curPadding/2, curPadding/2, curPadding/2, curPadding);

        RelativeLayout.LayoutParams lp10 = (RelativeLayout.LayoutParams) fl10.getLayoutParams();
        lp10.setMargins(curPadding/2, curPadding/2, curPadding, curPadding);

        // Setting the params back makes the frames lay out again with the new margins.
        fl1.setLayoutParams(lp1);
        fl2.setLayoutParams(lp2);
        fl3.setLayoutParams(lp3);
        fl4.setLayoutParams(lp4);
        fl5.setLayoutParams(lp5);
        fl6.setLayoutParams(lp6);
        fl7.setLayoutParams(lp7);
        fl8.setLayoutParams(lp8);
        fl9.setLayoutParams(lp9);
        fl10.setLayoutParams(lp10);

        // Dividers keep a minimum touchable thickness
        if(padding<20){
            // From here on curPadding holds the divider thickness in pixels, not the margin; for
            // example, padding 8 leaves it at dpToPx(20).
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }

        // div1 and div6..div9 are vertical bars, so the thickness is their width; div2..div5 are
        // horizontal bars, so it is their height.
        div1.getLayoutParams().width = curPadding;

        div2.getLayoutParams().height = curPadding;
        div3.getLayoutParams().height = curPadding;
        div4.getLayoutParams().height = curPadding;
        div5.getLayoutParams().height = curPadding;

        div6.getLayoutParams().width = curPadding;
        div7.getLayoutParams().width = curPadding;
        div8.getLayoutParams().width = curPadding;
        div9.getLayoutParams().width = curPadding;

        // Each divider is centred on the boundary it controls by shifting it back by half its
        // thickness. Example: an rl1 width of 540 and a thickness of 40 put div1 at x 520,
        // spanning 520..560 around 540.
        div1.setX(rl1.getWidth()-curPadding/2);

        div2.setY(rl3.getHeight()-curPadding/2);
        div3.setY(rl5.getHeight()-curPadding/2);
        // rl6 and rl7 do not start at the top, so their y is added to reach their bottom edge.
        div4.setY(rl6.getY()+rl6.getHeight()-curPadding/2);
        div5.setY(rl7.getY()+rl7.getHeight()-curPadding/2);

        div6.setX(rl9.getWidth()-curPadding/2);
        div7.setX(rl11.getWidth()-curPadding/2);
        div8.setX(rl13.getWidth()-curPadding/2);
        div9.setX(rl15.getWidth()-curPadding/2);
    }

    /**
     * Applies one filter config to every cell; FitImageRunnable relies on img1 holding it.
     */
    @Override
    public void setFilterConfig(String filterConfig) {
        img1.setFilterConfig(filterConfig);
        img2.setFilterConfig(filterConfig);
        img3.setFilterConfig(filterConfig);
        img4.setFilterConfig(filterConfig);
        img5.setFilterConfig(filterConfig);
        img6.setFilterConfig(filterConfig);
        img7.setFilterConfig(filterConfig);
        img8.setFilterConfig(filterConfig);
        img9.setFilterConfig(filterConfig);
        img10.setFilterConfig(filterConfig);
    }

    /**
     * Returns the index it is given and changes no cell.
     */
    @Override
    public int setEffectConfigIndex(int index) {
        return index;
    }

    @Override
    public void setEffectProgress(int effectIndex, int progress) {

    }

    /**
     * Sets the same filter strength on all ten cells.
     */
    @Override
    public void setFilterProgress(float filterProgress) {
        img1.setFilterProgress(filterProgress);
        img2.setFilterProgress(filterProgress);
        img3.setFilterProgress(filterProgress);
        img4.setFilterProgress(filterProgress);
        img5.setFilterProgress(filterProgress);
        img6.setFilterProgress(filterProgress);
        img7.setFilterProgress(filterProgress);
        img8.setFilterProgress(filterProgress);
        img9.setFilterProgress(filterProgress);
        img10.setFilterProgress(filterProgress);
    }

    /**
     * Touch point at ACTION_DOWN of the current divider drag, in the divider's own coordinates.
     */
    private float tY = 0, tX = 0;

    /**
     * Drags a divider: each move gives one neighbour's size to the other, then shifts the second
     * neighbour and the divider by the same amount. Returning true for every event keeps the MOVE
     * and UP events of a gesture coming to this listener after DOWN.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch(event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Brought forward so the divider draws above the cells during the drag; it stays
                // highlighted until ACTION_UP.
                v.bringToFront();
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tY = event.getY();
                tX = event.getX();
                break;

            case MotionEvent.ACTION_MOVE:

                float y = event.getY();
                float x = event.getX();

                // Event coordinates are local to the divider, and the divider moves by the delta
                // on every move, so the finger stays near tX and tY and each delta is the step
                // since the last move. Example: tX 10 and x 25 give dX -15. rl1 then grows by 15,
                // rl2 shrinks by 15, and rl2 and div1 shift right by 15.
                int dY = (int) (tY - y);
                int dX = (int) (tX - x);

                v.bringToFront();

                if(v.getId() == R.id.div1){
                    // The move is dropped if the divider would pass rl2's right edge or the left
                    // edge of its parent.
                    if(( v.getX() - dX  + v.getWidth()) > (rl2.getX() + rl2.getWidth())
                            || (v.getX() - dX) < 0){
                        return true;
                    }

                    rl1.getLayoutParams().width = rl1.getLayoutParams().width - dX;
                    // A region pushed below zero width is hidden instead of drawn.
                    if (rl1.getLayoutParams().width < 0){
                        rl1.setVisibility(View.GONE);
                    }else {
                        rl1.setVisibility(View.VISIBLE);
                    }

                    rl2.getLayoutParams().width = rl2.getLayoutParams().width + dX;

                    if (rl2.getLayoutParams().width < 0){
                        rl2.setVisibility(View.GONE);
                    }else {
                        rl2.setVisibility(View.VISIBLE);
                    }

                    // rl10, rl12, rl14 and rl16 are recomputed as rl2's new width minus their
                    // partner's width, so each pair keeps filling rl2 after the split moves.
                    rl10.getLayoutParams().width = rl2.getLayoutParams().width - rl9.getLayoutParams().width;
                    rl12.getLayoutParams().width = rl2.getLayoutParams().width - rl11.getLayoutParams().width;
                    rl14.getLayoutParams().width = rl2.getLayoutParams().width - rl13.getLayoutParams().width;
                    rl16.getLayoutParams().width = rl2.getLayoutParams().width - rl15.getLayoutParams().width;




                    // rl2 grows or shrinks on its left side, so its x moves with the divider while
                    // its right edge stays put.
                    rl2.setX(rl2.getX() - dX);
                    rl2.requestLayout();
                    rl2.postInvalidate();

                    v.setX(v.getX() - dX);
                    v.requestLayout();
                    v.postInvalidate();
                    return true;
                }

                if(v.getId() == R.id.div2){
                    // div2 stays between the parent's top and rl4's bottom edge.
                    if(( v.getY() - dY  + v.getHeight()) > (rl4.getY() + rl4.getHeight())
                            || (v.getY() - dY) < 0){
                        return true;
                    }

                    rl3.getLayoutParams().height = rl3.getLayoutParams().height - dY;
                    if (rl3.getLayoutParams().height < 0){
                        rl3.setVisibility(View.GONE);
                    }else {
                        rl3.setVisibility(View.VISIBLE);
                    }

                    rl4.getLayoutParams().height = rl4.getLayoutParams().height + dY;

                    if (rl4.getLayoutParams().height < 0){
                        rl4.setVisibility(View.GONE);
                    }else {
                        rl4.setVisibility(View.VISIBLE);
                    }

                    // rl4's top moves by the same step, so its bottom edge stays fixed.
                    rl4.setY(rl4.getY() - dY);

                    v.setY(v.getY() - dY);
                    v.requestLayout();
                    v.postInvalidate();
                    return true;
                }


                if(v.getId() == R.id.div3){

                    // div3's new bottom edge may not pass div4's bottom edge, and its top may not
                    // go above 0.
                    if(( v.getY() - dY  + v.getHeight()) > (div4.getY() + div4.getHeight())
                            || (v.getY() - dY) < 0){
                        return true;
                    }

                    rl5.getLayoutParams().height = rl5.getLayoutParams().height - dY;
                    if (rl5.getLayoutParams().height < 0){
                        rl5.setVisibility(View.GONE);
                    }else {
                        rl5.setVisibility(View.VISIBLE);
                    }

                    rl6.getLayoutParams().height = rl6.getLayoutParams().height + dY;

                    if (rl6.getLayoutParams().height < 0){
                        rl6.setVisibility(View.GONE);
                    }else {
                        rl6.setVisibility(View.VISIBLE);
                    }

                    rl6.setY(rl6.getY() - dY);

                    v.setY(v.getY() - dY);
                    return true;
                }



                if(v.getId() == R.id.div4){
                    // div4 moves only between div3's top and div5's bottom, and trades height
                    // between rl6 and rl7.
                    if(( v.getY() - dY  + v.getHeight()) > (div5.getY() + div5.getHeight())
                            || (v.getY() - dY) < div3.getY()){
                        return true;
                    }


                    rl6.getLayoutParams().height = rl6.getLayoutParams().height - dY;
                    if (rl6.getLayoutParams().height < 0){
                        rl6.setVisibility(View.GONE);
                    }else {
                        rl6.setVisibility(View.VISIBLE);
                    }

                    rl7.getLayoutParams().height = rl7.getLayoutParams().height + dY;

                    if (rl7.getLayoutParams().height < 0){
                        rl7.setVisibility(View.GONE);
                    }else {
                        rl7.setVisibility(View.VISIBLE);
                    }
                    Log.i("movetest","rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                    rl7.setY(rl7.getY() - dY);

                    v.setY(v.getY() - dY);
                    return true;
                }

                if(v.getId() == R.id.div5){
                    // div5 moves between div4's top and rl8's bottom, trading height between rl7
                    // and rl8.
                    if(( v.getY() - dY  + v.getHeight()) > (rl8.getY() + rl8.getHeight())
                            || (v.getY() - dY) < div4.getY()){
                        return true;
                    }

                    rl7.getLayoutParams().height = rl7.getLayoutParams().height - dY;
                    if (rl7.getLayoutParams().height < 0){
                        rl7.setVisibility(View.GONE);
                    }else {
                        rl7.setVisibility(View.VISIBLE);
                    }

                    rl8.getLayoutParams().height = rl8.getLayoutParams().height + dY;

                    if (rl8.getLayoutParams().height < 0){
                        rl8.setVisibility(View.GONE);
                    }else {
                        rl8.setVisibility(View.VISIBLE);
                    }

                    rl8.setY(rl8.getY() - dY);

                    v.setY(v.getY() - dY);
                    return true;
                }



                if(v.getId() == R.id.div6){
                    // div6..div9 each split one pair the way div1 splits rl1 and rl2. Each is
                    // bounded by the parent's left edge and the right edge of its pair's second
                    // region.
                    if(( v.getX() - dX  + v.getWidth()) > (rl10.getX() + rl10.getWidth())
                            || (v.getX() - dX) < 0){
                        return true;
                    }

                    rl9.getLayoutParams().width = rl9.getLayoutParams().width - dX;
                    if (rl9.getLayoutParams().width < 0){
                        rl9.setVisibility(View.GONE);
                    }else {
                        rl9.setVisibility(View.VISIBLE);
                    }

                    rl10.getLayoutParams().width = rl10.getLayoutParams().width + dX;

                    if (rl10.getLayoutParams().width < 0){
                        rl10.setVisibility(View.GONE);
                    }else {
                        rl10.setVisibility(View.VISIBLE);
                    }


                    rl10.setX(rl10.getX() - dX);
                    rl10.requestLayout();
                    rl10.postInvalidate();

                    v.setX(v.getX() - dX);
                    v.requestLayout();
                    v.postInvalidate();
                    return true;
                }

                if(v.getId() == R.id.div7){
                    if(( v.getX() - dX  + v.getWidth()) > (rl12.getX() + rl12.getWidth())
                            || (v.getX() - dX) < 0){
                        return true;
                    }

                    rl11.getLayoutParams().width = rl11.getLayoutParams().width - dX;
                    if (rl11.getLayoutParams().width < 0){
                        rl11.setVisibility(View.GONE);
                    }else {
                        rl11.setVisibility(View.VISIBLE);
                    }

                    rl12.getLayoutParams().width = rl12.getLayoutParams().width + dX;

                    if (rl12.getLayoutParams().width < 0){
                        rl12.setVisibility(View.GONE);
                    }else {
                        rl12.setVisibility(View.VISIBLE);
                    }

                    rl12.setX(rl12.getX() - dX);
                    rl12.requestLayout();
                    rl12.postInvalidate();

                    v.setX(v.getX() - dX);
                    v.requestLayout();
                    v.postInvalidate();
                    return true;
                }


                if(v.getId() == R.id.div8){
                    if(( v.getX() - dX  + v.getWidth()) > (rl14.getX() + rl14.getWidth())
                            || (v.getX() - dX) < 0){
                        return true;
                    }

                    rl13.getLayoutParams().width = rl13.getLayoutParams().width - dX;
                    if (rl13.getLayoutParams().width < 0){
                        rl13.setVisibility(View.GONE);
                    }else {
                        rl13.setVisibility(View.VISIBLE);
                    }

                    rl14.getLayoutParams().width = rl14.getLayoutParams().width + dX;

                    if (rl14.getLayoutParams().width < 0){
                        rl14.setVisibility(View.GONE);
                    }else {
                        rl14.setVisibility(View.VISIBLE);
                    }

                    rl14.setX(rl14.getX() - dX);
                    rl14.requestLayout();
                    rl14.postInvalidate();

                    v.setX(v.getX() - dX);
                    v.requestLayout();
                    v.postInvalidate();
                    return true;
                }


                if(v.getId() == R.id.div9){
                    if(( v.getX() - dX  + v.getWidth()) > (rl16.getX() + rl16.getWidth())
                            || (v.getX() - dX) < 0){
                        return true;
                    }

                    rl15.getLayoutParams().width = rl15.getLayoutParams().width - dX;
                    if (rl15.getLayoutParams().width < 0){
                        rl15.setVisibility(View.GONE);
                    }else {
                        rl15.setVisibility(View.VISIBLE);
                    }

                    rl16.getLayoutParams().width = rl16.getLayoutParams().width + dX;

                    if (rl16.getLayoutParams().width < 0){
                        rl16.setVisibility(View.GONE);
                    }else {
                        rl16.setVisibility(View.VISIBLE);
                    }

                    rl16.setX(rl16.getX() - dX);
                    rl16.requestLayout();
                    rl16.postInvalidate();

                    v.setX(v.getX() - dX);
                    v.requestLayout();
                    v.postInvalidate();
                    return true;
                }

                // A move on a view that matches none of the dividers changes no region.
                break;


            case MotionEvent.ACTION_UP:

                // Drops the highlight set on ACTION_DOWN.
                v.setBackgroundColor(Color.TRANSPARENT);
                break;

        }
        return true;
    }
    @Override
    public void onClick(View v) {
        // A tap on a cell marks it as the target and opens the picker with 533, which
        // onActivityResult treats as a first pick for that cell.
        switch (v.getId()){
            case R.id.img1 :
                focusedView = img1;
                onGalleryButtonClick(533);
                break;

            case R.id.img2 :
                focusedView = img2;
                onGalleryButtonClick(533);
                break;
            case R.id.img3 :
                focusedView = img3;
                onGalleryButtonClick(533);
                break;
            case R.id.img4 :
                focusedView = img4;
                onGalleryButtonClick(533);
                break;
            case R.id.img5 :
                focusedView = img5;
                onGalleryButtonClick(533);
                break;
            case R.id.img6 :
                focusedView = img6;
                onGalleryButtonClick(533);
                break;
            case R.id.img7 :
                focusedView = img7;
                onGalleryButtonClick(533);
                break;
            case R.id.img8 :
                focusedView = img8;
                onGalleryButtonClick(533);
                break;
            case R.id.img9 :
                focusedView = img9;
                onGalleryButtonClick(533);
                break;
            case R.id.img10 :
                focusedView = img10;
                onGalleryButtonClick(533);
                break;
        }
    }

    /**
     * Opens a chooser for ACTION_PICK on images. requestCode tells onActivityResult which flow to
     * finish: 533 for a cell tap, 633 for the popup's open action.
     */
    private void onGalleryButtonClick(int requestCode){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent,getResources().getString(R.string.select_picture)), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancel, leaves the cells as they are.
        if(resultCode == Activity.RESULT_OK ){
            // New image picked for an empty slot
            if(requestCode == 533){
                try {
                    // The picked image is resampled against MainActivity.screenWidth; a read
                    // failure is printed and the cell stays as it was.
                    Bitmap selectedImage = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (selectedBitmaps.size() < 10) {
                        selectedBitmaps.add(null);
                    }
                    // storeBitmap uses List.set, which needs index < size. With 3 photos loaded, a
                    // pick for img7 would throw without the padding above, which fills indices
                    // 3..9 with null before index 6 is set.
                    storeBitmap(focusedView, selectedImage);
                    // setImageBitmap attaches the touch listener, which a cell that was empty
                    // until now does not have yet.
                    setImageBitmap(selectedImage,(ImageView)focusedView);
                    createGLViewForImage(view,(GLFilterImageView) focusedView,selectedImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Replacement image picked from the popup
            if(requestCode == 633){
                try {
                    Bitmap selectedImage = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // Unlike 533, the list is not padded here and setImageBitmap is skipped; the
                    // runnable in createGLViewForImage sets the bitmap on the cell.
                    storeBitmap(focusedView,selectedImage);
                    createGLViewForImage(view,(GLFilterImageView) focusedView,selectedImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Result returned from the photo editor
            if(requestCode == 733){
                // The editor returns its result through the static PhotoEditor.resultBitmap; a
                // mutable copy is stored so the cell does not share that object.
                Bitmap copy = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(),  true);
                storeBitmap(focusedView,copy);
                createGLViewForImage(view,(GLFilterImageView) focusedView,copy);
            }

        }
    }

    /**
     * Shows a photo in a cell sized to match its frame. In edit mode it also attaches a
     * multi-touch listener with rotation, which reports touches to onTouchCallback and passes
     * gestures to gdetector for the double-tap popup.
     */
    private void setImageBitmap(Bitmap selectedImage,ImageView imageView){
        if (selectedImage == null) return; // an empty cell's place
        imageView.setImageBitmap(selectedImage);
        imageView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imageView.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if(forShowOffOnly) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnTouchListener(new MultiTouchListener().enableRotation(true).setOnTouchCallbackListener(this).setGestureListener(gdetector));
        }
    }

    @Override
    public void onTouchCallback(View v) {
        // Popup actions act on focusedView, so touching a cell makes it their target.
        focusedView = v;
    }

    @Override
    public void onTouchUpCallback(View v) {

    }

    private void initGd(){
        // One detector is shared by all cells through their MultiTouchListener.
        gdetector = new GestureDetector(getActivity(),new DoubleTapPopupListener());
    }

    class DoubleTapPopupListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        /**
         * Shows the popup at the raw, screen-relative tap point over main_rel's window. Dismissing
         * a popup that is already showing first lets it reappear at the new point.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            if(mPopupWindow != null){
                if(mPopupWindow.isShowing()){
                    mPopupWindow.dismiss();
                }
                int x = (int) e.getRawX();
                int y = (int) e.getRawY();

                RelativeLayout relativeLayout = view.findViewById(R.id.main_rel);

                mPopupWindow.showAtLocation(relativeLayout, Gravity.TOP | Gravity.LEFT,x, y);

            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }

        /**
         * Returns true so the detector reports the gesture as handled from its first DOWN.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Builds the popup once, with three actions: open a new image, edit the current one, or close.
     */
    private void initPopupWindow(){

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_dialog, null);

        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // setElevation exists only from API 21, so older devices show the popup without elevation.
        if(Build.VERSION.SDK_INT>=21)
            mPopupWindow.setElevation(5.0f);

        TextView textPopupEdit = popupView.findViewById(R.id.delete);
        TextView textPopupCancel = popupView.findViewById(R.id.cancel);
        TextView textPopupOpen = popupView.findViewById(R.id.open);

        textPopupOpen.setOnClickListener(new OpenGalleryClickListener());
        // The view with id delete is the one that opens the editor.
        textPopupEdit.setOnClickListener(new EditImageClickListener());
        textPopupCancel.setOnClickListener(new DismissPopupClickListener());
    }
    /**
     * Replaces the focused cell's photo through the picker, under code 633.
     */
    class OpenGalleryClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Sends the focused cell's photo to PhotoEditor through its static bitmap field and waits for
     * code 733.
     */
    class EditImageClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            //Set bitmap to PhotoEditor
            Bitmap bmp = getStoredBitmap(focusedView);
            // getStoredBitmap already returns a copy, and a second mutable copy goes to the
            // editor, so edits do not touch the bitmap held in selectedBitmaps.
            PhotoEditor.bitmap = bmp.copy(bmp.getConfig(),true);
            //Now open editor
            Intent editIntent = new Intent(getActivity(),PhotoEditor.class);
            editIntent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(editIntent, 733);
        }
    }

    class DismissPopupClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Writes the bitmap at the list index of whichever cell focusedView is, compared by identity;
     * a view that is none of the ten cells stores nothing. The index must already exist in
     * selectedBitmaps.
     */
    private void storeBitmap(View focusedView, Bitmap bitmap) {
        if(focusedView == img1 ){
            selectedBitmaps.set(0,bitmap);
        }
        if(focusedView == img2 ){
            selectedBitmaps.set(1,bitmap);
        }
        if(focusedView == img3 ){
            selectedBitmaps.set(2,bitmap);
        }
        if(focusedView == img4 ){
            selectedBitmaps.set(3,bitmap);
        }
        if(focusedView == img5 ){
            selectedBitmaps.set(4,bitmap);
        }
        if(focusedView == img6 ){
            selectedBitmaps.set(5,bitmap);
        }
        if(focusedView == img7 ){
            selectedBitmaps.set(6,bitmap);
        }
        if(focusedView == img8 ){
            selectedBitmaps.set(7,bitmap);
        }
        if(focusedView == img9 ){
            selectedBitmaps.set(8,bitmap);
        }
        if(focusedView == img10 ){
            selectedBitmaps.set(9,bitmap);
        }
    }

    /**
     * Reads the cell's list entry and returns a mutable copy, so the caller can change it without
     * touching the stored bitmap.
     */
    private Bitmap getStoredBitmap(View view){
        Bitmap bmp = null;
        if(view == img1 ){
            bmp = selectedBitmaps.get(0);
        }
        if(view == img2 ){
            bmp = selectedBitmaps.get(1);
        }
        if(view == img3 ){
            bmp = selectedBitmaps.get(2);
        }
        if(view == img4 ){
            bmp = selectedBitmaps.get(3);
        }
        if(view == img5 ){
            bmp = selectedBitmaps.get(4);
        }
        if(view == img6 ){
            bmp = selectedBitmaps.get(5);
        }
        if(view == img7 ){
            bmp = selectedBitmaps.get(6);
        }
        if(view == img8 ){
            bmp = selectedBitmaps.get(7);
        }
        if(view == img9 ){
            bmp = selectedBitmaps.get(8);
        }
        if(view == img10 ){
            bmp = selectedBitmaps.get(9);
        }
        return bmp.copy(bmp.getConfig(),true);
    }

}
