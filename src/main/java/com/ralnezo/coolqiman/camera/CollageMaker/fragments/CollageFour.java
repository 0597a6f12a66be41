/*
 * Shows a square collage of three photo cells, split by two draggable dividers, and lets the user
 * fill, replace, filter and edit each cell. onViewCreated binds the views and loads the first
 * three bitmaps of ImageGalleryActivity.selectedBitmaps into img1, img2 and img3. It then posts
 * optimizeLayout, which sizes the panes and queues setGridPadding, and builds the double-tap
 * popup. Indexes 0, 1 and 2 of that shared static list belong to img1, img2 and img3. Every picker
 * or editor result passes through onActivityResult, which writes the list and then builds a GL
 * surface for that cell.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
 * Serves as the CollageInterface target for corner radius, padding and filter changes, as the drag
 * listener for both dividers, as the click listener for the image cells and as the
 * MultiTouchListener callback that tracks the touched photo.
 */
public class CollageFour extends Fragment implements CollageInterface,View.OnTouchListener,View.OnClickListener,MultiTouchListener.TouchCallbackListener {

    private RelativeLayout rl1,rl2,rl3,rl4;

    private FrameLayout fl1,fl2,fl3;

    private View div1,div2;

    /**
     * Holds the raw default_padding resource value until the first setGridPadding, then pixels.
     * After that call it holds the divider thickness, which is at least dpToPx(20), rather than
     * the frame margin.
     */
    private int curPadding=0;

    private int curRadius=0;

    private GLFilterImageView img1,img2,img3;

    private PopupWindow mPopupWindow;

    private GestureDetector gdetector;

    /**
     * The image cell that the next gallery pick, popup action or editor result is applied to; it
     * is set by a click on a cell or by onTouchCallback.
     */
    private View focusedView;

    private View view;

    private boolean forShowOffOnly;

    /**
     * Added to the time-based id of each new GL surface and then incremented, so two surfaces made
     * within the same millisecond still get different ids.
     */
    int extraCount=1;

    /**
     * The flag is passed through the arguments Bundle rather than a field, so it is still there
     * when the framework recreates the fragment.
     */
    public static CollageFour newInstance(boolean forShowOffOnly){
        CollageFour collageFour=new CollageFour();
        Bundle args = new Bundle();
        args.putBoolean("forShowOffOnly", forShowOffOnly);
        collageFour.setArguments(args);
        return collageFour;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_4,container,false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        this.view=view;

        curPadding=getActivity().getResources().getInteger(R.integer.default_padding);

        // In preview mode no drag, click or multi-touch listeners are attached, no GL surfaces are
        // made and photos are center-cropped.
        forShowOffOnly=getArguments().getBoolean("forShowOffOnly");

        rl1=view.findViewById(R.id.rl1);
        rl2=view.findViewById(R.id.rl2);
        rl3=view.findViewById(R.id.rl3);
        rl4=view.findViewById(R.id.rl4);

        fl1=view.findViewById(R.id.fl1);
        fl2=view.findViewById(R.id.fl2);
        fl3=view.findViewById(R.id.fl3);

        img1=view.findViewById(R.id.img1);
        img2=view.findViewById(R.id.img2);
        img3=view.findViewById(R.id.img3);


        div1=view.findViewById(R.id.div1);
        div2=view.findViewById(R.id.div2);

        if(!forShowOffOnly){
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);

            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);

            ImageUtils.blinkMe(getActivity(),div1);
        }

        super.onViewCreated(view, savedInstanceState);


        // Deferred with post so the sizing, which reads pane sizes for the dividers, runs after
        // this method has finished and the view is in the hierarchy.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        initGd();

        // Each size check loads one cell in order, so a list of two bitmaps fills img1 and img2
        // and leaves img3 empty.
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
        // Built after initGd, because the double-tap listener that shows this popup comes from the
        // gesture detector.
        initPopupWindow();
    }

    /**
     * Creates an ImageGLSurfaceView in glview_container for one cell; once the surface exists, the
     * bitmap and the current filter are bound to the cell. A null bitmap, or preview mode, adds no
     * surface.
     */
    private void createGLViewForImage(View layout,final GLFilterImageView img,final Bitmap bitmap){
        if (bitmap == null) return; // an empty cell's place
        if(!forShowOffOnly) {
            final ImageGLSurfaceView imageView = new ImageGLSurfaceView(getActivity());
            imageView.setId(((int) System.currentTimeMillis()) + extraCount);
            extraCount++;
            imageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // The setup below changes views, so it is posted to the UI thread with
                    // runOnUiThread.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        class SetupImageRunnable implements Runnable{
                            @Override
                            public void run() {
                                img.setImageGLSurfaceView(imageView);
                                img.setGLBitmap(bitmap);
                                // The new cell copies img1's current filter config, so a photo
                                // placed later matches the filter already shown.
                                img.setFilterConfig(img1.getmCurConfig());

                                FrameLayout parent=(FrameLayout)img.getParent();

                                int parentWidth = parent.getWidth();
                                int parentHeight = parent.getHeight();
                                // The scale below is the larger of the two parent-to-image ratios,
                                // so the image covers the parent in both directions. Example:
                                // parent 500x400 and resized 500x250 give 1.0 and 1.6, so scale
                                // 1.6 makes it 800x400.
                                int[] ratio=ImageUtils.getResizeDim(bitmap.getWidth(),bitmap.getHeight(),parentWidth,parentHeight);
                                img.setImageBitmap(bitmap);

                                img.getLayoutParams().width=ratio[0];
                                img.getLayoutParams().height=ratio[1];

                                float scale = 1.0f;

                                if((parentWidth/(float)ratio[0]) > (parentHeight/(float)ratio[1])){
                                    scale = parentWidth/(float)ratio[0];
                                }else{
                                    scale = parentHeight/(float)ratio[1];
                                }

                                img.setScaleX(scale);
                                img.setScaleY(scale);
                            }
                        }
                        getActivity().runOnUiThread(new SetupImageRunnable());
                    }
                }
            });
            ((RelativeLayout) layout.findViewById(R.id.glview_container)).addView(imageView);
        }

    }

    /**
     * Makes main_rel a square of MainActivity.screenWidth and sets the four panes' sizes through
     * ImageUtils.optimizeView with the Dimensions values. It then queues the padding pass.
     */
    private void optimizeLayout(View view){
        RelativeLayout main_collage_layout=view.findViewById(R.id.main_rel);
        main_collage_layout.getLayoutParams().width=MainActivity.screenWidth;
        main_collage_layout.getLayoutParams().height=MainActivity.screenWidth;
        main_collage_layout.invalidate();

        ImageUtils.optimizeView(rl1,0.0f,0.0f,Dimensions.S_2P,Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2,Dimensions.S_2P,0.0f,Dimensions.S_2P,Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3,0.0f,0.0f,Dimensions.MATCH_PARENT,Dimensions.S_2P);
        ImageUtils.optimizeView(rl4,0.0f,Dimensions.S_2P,Dimensions.MATCH_PARENT,Dimensions.S_2P);

        // Queued again so setGridPadding, which reads rl1 and rl3 sizes to place the dividers,
        // runs after these size changes were requested.
        view.post(new ApplyPaddingRunnable());
    }

    class ApplyPaddingRunnable implements Runnable{
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    /**
     * The casts require fl1, fl2 and fl3 to be RoundCornerFrameLayout in the inflated layout;
     * otherwise a ClassCastException is thrown.
     */
    @Override
    public void setCornerRadius(int radius) {
        curRadius=radius;

        ((RoundCornerFrameLayout)fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl3).setCornerRadius(radius);
    }

    /**
     * Takes padding in dp, converts it to pixels and gives each frame a full margin on some sides
     * and half on the others. Example: if dpToPx returns 20, fl1 gets margins 20, 20, 10, 10.
     */
    @Override
    public void setGridPadding(int padding) {
        curPadding=ImageUtils.dpToPx(getActivity(),padding);

        RelativeLayout.LayoutParams layoutParams=((RelativeLayout.LayoutParams)fl1.getLayoutParams());
        layoutParams.setMargins(curPadding,curPadding,curPadding/2,curPadding/2);
        fl1.setLayoutParams(layoutParams);


        layoutParams=((RelativeLayout.LayoutParams)fl2.getLayoutParams());
        layoutParams.setMargins(curPadding,curPadding/2,curPadding/2,curPadding);
        fl2.setLayoutParams(layoutParams);


        layoutParams=((RelativeLayout.LayoutParams)fl3.getLayoutParams());
        layoutParams.setMargins(curPadding/2,curPadding,curPadding,curPadding);
        fl3.setLayoutParams(layoutParams);

        // Uses the dp argument, not the converted value: below 20 dp the dividers are widened to
        // dpToPx(20) so they stay easy to grab, while the frame margins keep the smaller value.
        if(padding<20){
            curPadding=ImageUtils.dpToPx(getActivity(),20);
        }

        // Each divider is centred on the pane edge it splits: half its thickness before rl1's
        // right edge and half before rl3's bottom edge.
        div1.getLayoutParams().width=curPadding;
        div1.setX(rl1.getWidth()-(curPadding/2));

        div2.getLayoutParams().height=curPadding;
        div2.setY(rl3.getHeight()-(curPadding/2));
    }

    /**
     * Applied to all three cells, so the collage always shows a single filter.
     */
    @Override
    public void setFilterConfig(String config) {
        img1.setFilterConfig(config);
        img2.setFilterConfig(config);
        img3.setFilterConfig(config);
    }

    @Override
    public void setFilterProgress(float p) {
        img1.setFilterProgress(p);
        img2.setFilterProgress(p);
        img3.setFilterProgress(p);
    }

    /**
     * Returns glIndex as given and changes no cell.
     */
    @Override
    public int setEffectConfigIndex(int glIndex) {
        return glIndex;
    }

    @Override
    public void setEffectProgress(int glIndex, int percentage) {

    }

    /**
     * The point where the current divider was grabbed, in that divider's own coordinates; it is
     * set on ACTION_DOWN only.
     */
    private float tX=0,tY=0;

    /**
     * Drags div1 horizontally between rl1 and rl2, or div2 vertically between rl3 and rl4, moving
     * the shared edge by the same amount. Returning true for every event keeps the MOVE and UP
     * events coming to this listener.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.bringToFront();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.divColor));

                tX=motionEvent.getX();
                tY=motionEvent.getY();

                break;
            case MotionEvent.ACTION_MOVE:
                float x=motionEvent.getX();
                // Because the divider moves with the finger, the event position is measured
                // against the unchanged grab point. Example: grabbed at x 10, moved to x 15, gives
                // dx -5, so rl1 grows by 5 and rl2 shrinks by 5.
                int dx=(int)(tX-x);
                int dy=(int)(tY-motionEvent.getY());

                Log.i("movetest","tX : "+tX+"  x : "+x+"  dx : "+dx);
                view.bringToFront();
                // A move is dropped when the divider would leave the far pane's edge or go below
                // 0. In that case nothing changes and the next MOVE is measured from the same grab
                // point again.
                if(((view.getId()==R.id.div1)&&(((view.getX()-dx)+view.getWidth()> rl2.getX()+rl2.getWidth())||((view.getX()-dx) < 0))) ||
                   ((view.getId()==R.id.div2)&&(((view.getY()-dy)+view.getHeight()> rl4.getY()+rl4.getHeight())||((view.getY()-dy) < 0)))){
                    // the divider would leave its bounds, so it is not moved
                } else {
                    if (view.getId() == R.id.div1) {
                        // A width below zero hides the pane with GONE; it is shown again once the
                        // width is back at zero or more.
                        rl1.getLayoutParams().width -= dx;

                        if(rl1.getLayoutParams().width>=0){
                            rl1.setVisibility(View.VISIBLE);
                        }else{
                            rl1.setVisibility(View.GONE);
                        }

                        rl2.getLayoutParams().width += dx;
                        if(rl2.getLayoutParams().width>=0){
                            rl2.setVisibility(View.VISIBLE);
                        }else{
                            rl2.setVisibility(View.GONE);
                        }

                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);

                        // rl2 is shifted by the same amount its width grew, so its right edge
                        // stays where it was.
                        rl2.setX(rl2.getX() - dx);

                        rl2.requestLayout();
                        rl2.postInvalidate();

                        view.setX((view.getX() - dx));

                    }
                    else if (view.getId() == R.id.div2) {
                        rl3.getLayoutParams().height -= dy;
                        if(rl3.getLayoutParams().height>=0){
                            rl3.setVisibility(View.VISIBLE);
                        }else{
                            rl3.setVisibility(View.GONE);
                        }

                        rl4.getLayoutParams().height += dy;
                        if(rl4.getLayoutParams().height >= 0){
                            rl4.setVisibility(View.VISIBLE);
                        }else{
                            rl4.setVisibility(View.GONE);
                        }
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                        // rl4 is shifted by the same amount its height grew, so its bottom edge
                        // stays in place.
                        rl4.setY(rl4.getY() - dy);

                        view.setY((view.getY() - dy));
                    }
                    view.requestLayout();
                    view.postInvalidate();
                }

                break;
            case MotionEvent.ACTION_UP:
                // The highlight colour set on ACTION_DOWN is removed when the drag ends.
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        return true;
    }

    /**
     * A click on a cell makes it the target and opens the picker with request code 533, the
     * first-fill path in onActivityResult.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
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
        }
    }


    /**
     * The chooser result returns to this fragment's onActivityResult with which as its request
     * code.
     */
    private void onGalleryButtonClick(int which){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), which);
    }


    /**
     * Only RESULT_OK is handled, so a cancelled pick or edit changes nothing. Code 533 fills a
     * cell from a click, 633 replaces it from the popup and 733 returns from PhotoEditor.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if(resultCode==Activity.RESULT_OK){
            if (requestCode == 533) {
                try {

                    // The photo is resampled against MainActivity.screenWidth. If this throws
                    // IOException, the list and the cell stay as they were.
                    Bitmap resampled=ImageUtils.getResampleImageBitmap(data.getData(), getActivity(),MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 3) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, resampled);

                    setImageBitmap(resampled,(ImageView)focusedView);

                    createGLViewForImage(view,(GLFilterImageView)focusedView,resampled);

                } catch(IOException ex){
                    ex.printStackTrace();
                }
            }
            // Unlike 533, this path does not pad the list, so the cell's index must already exist.
            // It also skips setImageBitmap, because the GL setup callback sets the bitmap on the
            // cell itself.
            if (requestCode == 633) {
                try{

                    Bitmap resampled=ImageUtils.getResampleImageBitmap(data.getData(), getActivity(),MainActivity.screenWidth);
                    storeBitmap(focusedView,resampled);

                    createGLViewForImage(view,(GLFilterImageView)focusedView,resampled);

                } catch(IOException ex){
                    ex.printStackTrace();
                }

            }
            if(requestCode==733){
                // A mutable copy of the editor's result is stored, so the list does not hold the
                // object kept in PhotoEditor.resultBitmap.
                Bitmap bitmapToStore=PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(),true);
                storeBitmap(focusedView,bitmapToStore);

                createGLViewForImage(view,(GLFilterImageView)focusedView,bitmapToStore);
            }

        }
    }

    /**
     * Fills the cell's parent. In preview mode the photo is center-cropped and static; otherwise
     * it is fit inside and gets a MultiTouchListener with rotation, this fragment as callback and
     * the double-tap detector.
     */
    private void setImageBitmap(Bitmap bitmap,ImageView view){
        if (bitmap == null) return; // an empty cell's place
        view.setImageBitmap(bitmap);
        view.getLayoutParams().width=Dimensions.MATCH_PARENT;
        view.getLayoutParams().height=Dimensions.MATCH_PARENT;
        if(forShowOffOnly){
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else{
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setOnTouchListener(new MultiTouchListener()
                    .enableRotation(true)
                    .setOnTouchCallbackListener(this)
                    .setGestureListener(gdetector));
        }

    }

    /**
     * The last touched photo becomes the target for the popup actions.
     */
    @Override
    public void onTouchCallback(View view) {
        this.focusedView=view;
    }


    @Override
    public void onTouchUpCallback(View view) {

    }

    private void initGd() {

        gdetector = new GestureDetector(getActivity(), new DoubleTapPopupListener());
    }
    /**
     * Inflates popup_dialog once. Its open entry picks a replacement, the entry with id delete
     * opens the editor and cancel just dismisses.
     */
    private void initPopupWindow() {

        LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = mLayoutInflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // setElevation exists on PopupWindow only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }

        TextView openTv = customView.findViewById(R.id.open);
        TextView editTv = customView.findViewById(R.id.delete);
        TextView cancel = customView.findViewById(R.id.cancel);

        openTv.setOnClickListener(new OpenGalleryClickListener());
        editTv.setOnClickListener(new EditPhotoClickListener());
        cancel.setOnClickListener(new DismissPopupClickListener());
    }


    /**
     * A double tap on a photo shows the popup at the tap's raw screen position, relative to the
     * top-left of main_rel.
     */
    class DoubleTapPopupListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // A popup that is still showing is dismissed first, so the next showAtLocation can
            // place it at the new tap.
            if(mPopupWindow != null){
                if(mPopupWindow.isShowing()){
                    mPopupWindow.dismiss();
                }
            }

            if(mPopupWindow != null){
                int x = (int)e.getRawX();
                int y = (int)e.getRawY();

                RelativeLayout rootView=view.findViewById(R.id.main_rel);

                mPopupWindow.showAtLocation(rootView, Gravity.TOP | Gravity.LEFT, x, y);
            }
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
        public boolean onDoubleTapEvent(MotionEvent e) {

            return true;
        }
    }


    /**
     * Requires focusedView to be one of the three cells with a stored bitmap; otherwise
     * getStoredBitmap dereferences null. The editor gets its own mutable copy, and its result
     * returns under request code 733.
     */
    class EditPhotoClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            Bitmap bitmap=getStoredBitmap(focusedView);
            PhotoEditor.bitmap=bitmap.copy(bitmap.getConfig(),true);
            Intent intent= new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent,733);
        }
    }

    class DismissPopupClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * The replacement pick uses request code 633, so the result reuses the current focusedView and
     * skips the list padding.
     */
    class OpenGalleryClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Matches the view by identity to index 0, 1 or 2; any other view stores nothing. The list
     * must already hold that index.
     */
    private void storeBitmap(View whereFrom,Bitmap bitmap){
        if(whereFrom==img1){
            ImageGalleryActivity.selectedBitmaps.set(0,bitmap);
        }
        if(whereFrom==img2){
            ImageGalleryActivity.selectedBitmaps.set(1,bitmap);
        }
        if(whereFrom==img3){
            ImageGalleryActivity.selectedBitmaps.set(2,bitmap);
        }
    }

    /**
     * Returns a mutable copy, so a caller cannot change the bitmap held in the shared list. A view
     * that is not a cell, or an empty place, leaves the value null and the copy call fails.
     */
    private Bitmap getStoredBitmap(View whereFrom){
        Bitmap bitmapToReturn=null;
        if(whereFrom==img1){
            bitmapToReturn=ImageGalleryActivity.selectedBitmaps.get(0);
        }
        if(whereFrom==img2){
            bitmapToReturn=ImageGalleryActivity.selectedBitmaps.get(1);
        }
        if(whereFrom==img3){
            bitmapToReturn=ImageGalleryActivity.selectedBitmaps.get(2);
        }

        return bitmapToReturn.copy(bitmapToReturn.getConfig(),true);
    }
}
