/*
 * A four-cell photo collage screen: it sizes a square grid of paired RelativeLayouts holding four
 * framed image cells and fills the cells by index from the shared
 * ImageGalleryActivity.selectedBitmaps list. Three divider views can be dragged to shift the split
 * between each pair of layouts, resizing the cells. Outside preview mode, a tap on a cell opens an
 * image picker and a double tap opens a popup to replace or edit the photo. Picker and editor
 * results return through onActivityResult with request codes 533, 633 and 733, which write the
 * bitmap back at the cell's index and build a new GL view for it. focusedView is the shared state
 * naming the cell that a popup action or result belongs to.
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
 * Acts as its own listener for divider drags, cell taps and the multi-touch focus callbacks, and
 * applies CollageInterface settings to all four cells at once.
 */
public class CollageTwelve extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * Holds the raw default_padding integer until setGridPadding first runs, and after that the
     * divider thickness in pixels, not the cell margin.
     */
    private int curPadding=0;
    /**
     * Only stored here; the radius itself is applied to the frames.
     */
    private int curRadius=0;
    private PopupWindow mPopupWindow;
    private View view;
    /**
     * When true the fragment is a static preview: no listeners, no GL views, and cells use
     * center-crop.
     */
    private boolean forShowOffOnly;
    /**
     * Built in initGd and handed to every cell's MultiTouchListener, so it must exist before
     * setImageBitmap runs.
     */
    private GestureDetector gdetector;
    /**
     * Added to the time-based id of each new GL view so views created within the same millisecond
     * still get distinct ids; e.g. the first two views created at time t get t+1 and t+2.
     */
    int extraCount=1;

    /**
     * Set by a cell tap or by the touch callback, and read later by storeBitmap and
     * getStoredBitmap to pick the list index.
     */
    private View focusedView;
    /**
     * Split into pairs: rl1/rl2 meet at the horizontal divider div1, rl3/rl4 at div2 and rl5/rl6
     * at div3.
     */
    private RelativeLayout rl1,rl2,rl3,rl4,rl5,rl6;
    private FrameLayout fl1,fl2,fl3,fl4;
    private GLFilterImageView img1,img2,img3,img4;
    private View div1,div2,div3;

    /**
     * Touch-down position in the divider's own coordinates; it is not updated on move because the
     * divider moves with the finger.
     */
    private float tX=0,tY=0;

    /**
     * Passing the flag through arguments lets it survive the fragment being recreated by the
     * framework.
     */
    public static CollageTwelve newInstance(boolean forShowOffOnly) {

        CollageTwelve fragment=new CollageTwelve();
        Bundle args=new Bundle();
        args.putBoolean("forShowOffOnly",forShowOffOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_collage_12, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {

        this.view=view;
        curPadding=getActivity().getResources().getInteger(R.integer.default_padding);
        // Expects the arguments bundle set by newInstance.
        forShowOffOnly=getArguments().getBoolean("forShowOffOnly");

        rl1=view.findViewById(R.id.rl1);
        rl2=view.findViewById(R.id.rl2);
        rl3=view.findViewById(R.id.rl3);
        rl4=view.findViewById(R.id.rl4);
        rl5=view.findViewById(R.id.rl5);
        rl6=view.findViewById(R.id.rl6);
        fl1=view.findViewById(R.id.fl1);
        fl2=view.findViewById(R.id.fl2);
        fl3=view.findViewById(R.id.fl3);
        fl4=view.findViewById(R.id.fl4);
        img1=view.findViewById(R.id.img1);
        img2=view.findViewById(R.id.img2);
        img3=view.findViewById(R.id.img3);
        img4=view.findViewById(R.id.img4);
        div1=view.findViewById(R.id.div1);
        div2=view.findViewById(R.id.div2);
        div3=view.findViewById(R.id.div3);

        if(!forShowOffOnly){
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);
            div3.setOnTouchListener(this);
            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);
            img4.setOnClickListener(this);

            // Draws attention to the first divider only in editable mode.
            ImageUtils.blinkMe(getActivity(),div1);
        }

        super.onViewCreated(view, savedInstanceState);

        // add padding
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        // Must come before the setImageBitmap calls below, which pass gdetector into each cell's
        // touch listener.
        initGd();

        // Each cell i is filled only when the list has more than i entries; null entries are
        // skipped by both helpers.
        if(ImageGalleryActivity.selectedBitmaps.size()>0){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(0),img1);
            createGLViewForImage(view,img1, ImageGalleryActivity.selectedBitmaps.get(0));
        }
        if(ImageGalleryActivity.selectedBitmaps.size()>1){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(1),img2);
            createGLViewForImage(view,img2, ImageGalleryActivity.selectedBitmaps.get(1));
        }
        if(ImageGalleryActivity.selectedBitmaps.size()>2){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(2),img3);
            createGLViewForImage(view,img3, ImageGalleryActivity.selectedBitmaps.get(2));
        }
        if(ImageGalleryActivity.selectedBitmaps.size()>3){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(3),img4);
            createGLViewForImage(view,img4, ImageGalleryActivity.selectedBitmaps.get(3));
        }

        // The popup is only shown later, on a double tap, so it can be built after the cells.
        initPopupWindow();
    }

    private void createGLViewForImage(View view, final GLFilterImageView img, final Bitmap bitmap){
        if (bitmap == null) return; // an empty cell's place

        // Preview cells keep the plain bitmap set by setImageBitmap.
        if(forShowOffOnly)
            return;

        final ImageGLSurfaceView mainImageView=new ImageGLSurfaceView(getActivity());
        // Casting the time to int truncates it, so extraCount is what keeps ids apart within one
        // burst of calls.
        mainImageView.setId((int) System.currentTimeMillis()+extraCount);
        extraCount++;
        mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
            @Override
            public void surfaceCreated() {

                if(ImageGalleryActivity.selectedBitmaps.size()>0) {
                    // The view work is handed to the UI thread with runOnUiThread, since views may
                    // only be changed there.
                    getActivity().runOnUiThread(new ImageSetupRunnable());
                }
            }

            class ImageSetupRunnable implements Runnable{

                @Override
                public void run() {

                    // Links the cell to its own GL surface before the bitmap and filter are
                    // applied to it.
                    img.setImageGLSurfaceView(mainImageView);

                    img.setGLBitmap(bitmap);
                    // Copies the current filter from img1 so a newly filled cell matches the
                    // filter the others already show.
                    img.setFilterConfig(img1.getmCurConfig());
                    FrameLayout frt = (FrameLayout) img.getParent();
                    int fWidth = frt.getWidth();
                    int fHeight = frt.getHeight();
                    // The cell is sized from its parent frame's current width and height, so this
                    // must run after layout.
                    int[] imageDim = ImageUtils.getResizeDim(
                            bitmap.getWidth(), bitmap.getHeight(), fWidth, fHeight
                    );
                    img.setImageBitmap(bitmap);
                    img.getLayoutParams().width = imageDim[0];
                    img.getLayoutParams().height = imageDim[1];

                    // Scales by the larger ratio so the image covers the frame; e.g. a 500x300
                    // frame with imageDim 500x250 gives scaleX 1.0 and scaleY 1.2, so 1.2 is used
                    // and the image spans 600x300.
                    float scaleX = (float) fWidth / ((float) imageDim[0]);
                    float scaleY = (float) fHeight / ((float) imageDim[1]);
                    float targetScale = (scaleX > scaleY) ? scaleX : scaleY;
                    img.setScaleX(targetScale);
                    img.setScaleY(targetScale);
                }
            }
        });

        // The GL view lives in a separate container, not inside the cell.
        RelativeLayout glViewContainerRel= view.findViewById(R.id.glview_container);
        glViewContainerRel.addView(mainImageView);
    }

    private void optimizeLayout(View view) {

        RelativeLayout mainRel=view.findViewById(R.id.main_rel);

        // Makes the collage square, one screen width on each side.
        mainRel.getLayoutParams().width=MainActivity.screenWidth;
        mainRel.getLayoutParams().height=MainActivity.screenWidth;

        mainRel.invalidate();

        // Within each pair the calls differ only in the offset: rl2 gets Dimensions.S_2P as its
        // second argument, and rl4 and rl6 get it as their first, while rl1, rl3 and rl5 start at
        // zero.
        ImageUtils.optimizeView(rl1,0,0, Dimensions.MATCH_PARENT,Dimensions.S_2P);
        ImageUtils.optimizeView(rl2,0,Dimensions.S_2P, Dimensions.MATCH_PARENT,Dimensions.S_2P);
        ImageUtils.optimizeView(rl3,0,0,Dimensions.S_2P,Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl4,Dimensions.S_2P,0,Dimensions.S_2P,Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl5,0,0,Dimensions.S_2P,Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl6,Dimensions.S_2P,0,Dimensions.S_2P,Dimensions.MATCH_PARENT);

        // Posted again so setGridPadding runs after these size changes are laid out, since it
        // places the dividers from the measured sizes of rl1, rl3 and rl5.
        view.post(new GridPaddingRunnable());
    }

    class GridPaddingRunnable implements Runnable{

        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    @Override
    public void setCornerRadius(int radiusDp) {

        // Casts each frame, so the layout must declare fl1 to fl4 as RoundCornerFrameLayout.
        curRadius=radiusDp;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(radiusDp);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(radiusDp);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(radiusDp);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(radiusDp);

    }

    @Override
    public void setGridPadding(int padding) {

        // Converts the dp value to pixels for the margins below.
        curPadding=ImageUtils.dpToPx(getActivity(),padding);

        final RelativeLayout.LayoutParams fl1Params= (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        // Outer edges get the full gap and inner edges half, so two neighbours add up to the same
        // gap as the border; e.g. 20px gives fl1 margins 20,20,10,10 and fl2 10,20,20,10, leaving
        // 20px between them.
        fl1Params.setMargins(curPadding,curPadding,curPadding/2,curPadding/2);
        fl1.setLayoutParams(fl1Params);

        final RelativeLayout.LayoutParams fl2Params= (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        fl2Params.setMargins(curPadding/2,curPadding,curPadding,curPadding/2);
        fl2.setLayoutParams(fl2Params);

        final RelativeLayout.LayoutParams fl3Params= (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        fl3Params.setMargins(curPadding,curPadding/2,curPadding/2,curPadding);
        fl3.setLayoutParams(fl3Params);

        final RelativeLayout.LayoutParams fl4Params= (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        fl4Params.setMargins(curPadding/2,curPadding/2,curPadding,curPadding);
        fl4.setLayoutParams(fl4Params);

        // Dividers are at least 20dp thick so they stay easy to grab when the padding is small or
        // zero; from here on curPadding is the divider thickness.
        if(padding<20){
            curPadding=ImageUtils.dpToPx(getActivity(),20);
        }
        div1.getLayoutParams().height=curPadding;
        // Centres the divider on the seam; e.g. rl1 height 540 and thickness 40 gives y 520, so it
        // spans 520 to 560.
        div1.setY(rl1.getHeight()-curPadding/2);
        div2.getLayoutParams().width=curPadding;
        div2.setX(rl3.getWidth()-curPadding/2);
        div3.getLayoutParams().width=curPadding;
        div3.setX(rl5.getWidth()-curPadding/2);
    }

    @Override
    public void setFilterConfig(String config) {
        // Each filter setting is sent to all four cells alike.
        img1.setFilterConfig(config);
        img2.setFilterConfig(config);
        img3.setFilterConfig(config);
        img4.setFilterConfig(config);
    }

    @Override
    public void setFilterProgress(float progress) {
        img1.setFilterProgress(progress);
        img2.setFilterProgress(progress);
        img3.setFilterProgress(progress);
        img4.setFilterProgress(progress);
    }

    @Override
    public int setEffectConfigIndex(int index) {
        // Returns the index unchanged; effects have no state in this layout.
        return index;
    }

    @Override
    public void setEffectProgress(int progress, int maxProgress) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning true for every action keeps this divider receiving the rest of the gesture
        // after ACTION_DOWN.
        switch (event.getAction()){

            case MotionEvent.ACTION_DOWN:
                // Raises the divider above the cells so it stays drawn and touchable on top.
                v.bringToFront();
                v.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.divColor));
                tX=event.getX();
                tY=event.getY();
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.TRANSPARENT);
                break;
            case MotionEvent.ACTION_MOVE:
                float x=event.getX();
                float y=event.getY();
                // Positive dx or dy means the finger moved left or up; e.g. down at y 10 and a
                // move to y 14 gives dy -4, so the divider and rl2 move down 4, rl1 grows by 4 and
                // rl2 shrinks by 4.
                int dx=(int) (tX-x);
                int dy=(int) (tY-y);
                Log.i("movetest","tX : "+tX+"  x : "+x+"  dx : "+dx);
                v.bringToFront();
                if(v.getId()==R.id.div1){
                    // The divider's new top must stay at or below zero offset and its new bottom
                    // must not pass rl2's bottom edge.
                    if(v.getY() - dy + v.getHeight()>rl2.getY()+rl2.getHeight() ||
                            v.getY() - dy <0){
                        //if the view is going beyond the parent
                    }
                    else{
                        // moving vertical
                        rl1.getLayoutParams().height-=dy;
                        // A layout whose size goes negative is hidden rather than drawn.
                        if(rl1.getLayoutParams().height>=0)
                            rl1.setVisibility(View.VISIBLE);
                        else
                            rl1.setVisibility(View.GONE);
                        rl2.getLayoutParams().height+=dy;
                        if(rl2.getLayoutParams().height>=0)
                            rl2.setVisibility(View.VISIBLE);
                        else
                            rl2.setVisibility(View.GONE);
                        Log.i("movetest","rl1 : "+rl1.getLayoutParams().height+"  rl2 : "+rl2.getLayoutParams().height);
                        // rl2 is moved by the same amount its height changed, so its far edge
                        // stays in place.
                        rl2.setY(rl2.getY()-dy);
                        v.setY(v.getY() - dy);
                        return true;
                    }
                }
                // Same handling as div1, on the x axis for the rl3/rl4 pair.
                if(v.getId()==R.id.div2){
                    if(v.getX() - dx + v.getWidth()>rl4.getX()+rl4.getWidth() ||
                            v.getX() - dx <0){
                        //if the view is going beyond the parent
                    }
                    else{
                        // moving Horizontal
                        rl3.getLayoutParams().width-=dx;
                        if(rl3.getLayoutParams().width>=0)
                            rl3.setVisibility(View.VISIBLE);
                        else
                            rl3.setVisibility(View.GONE);
                        rl4.getLayoutParams().width+=dx;
                        if(rl4.getLayoutParams().width>=0)
                            rl4.setVisibility(View.VISIBLE);
                        else
                            rl4.setVisibility(View.GONE);
                        Log.i("movetest","rl1 : "+rl1.getLayoutParams().width+"  rl2 : "+rl2.getLayoutParams().width);
                        rl4.setX(rl4.getX()-dx);
                        v.setX(v.getX() - dx);
                        return true;
                    }
                }
                // Same handling again for the rl5/rl6 pair.
                if(v.getId()==R.id.div3){
                    if(v.getX() - dx + v.getWidth()>rl6.getX()+rl6.getWidth() ||
                            v.getX() - dx <0){
                        //if the view is going beyond the parent
                    }
                    else{
                        // moving Horizontal
                        rl5.getLayoutParams().width-=dx;
                        if(rl5.getLayoutParams().width>=0)
                            rl5.setVisibility(View.VISIBLE);
                        else
                            rl5.setVisibility(View.GONE);
                        rl6.getLayoutParams().width+=dx;
                        if(rl6.getLayoutParams().width>=0)
                            rl6.setVisibility(View.VISIBLE);
                        else
                            rl6.setVisibility(View.GONE);
                        Log.i("movetest","rl1 : "+rl1.getLayoutParams().width+"  rl2 : "+rl2.getLayoutParams().width);
                        rl6.setX(rl6.getX()-dx);
                        v.setX(v.getX() - dx);
                        return true;
                    }
                }
                // the divider would leave its bounds, so it is not moved

                break;

        }

        return true;
    }

    @Override
    public void onClick(View v) {

        // Every cell tap records the cell and opens the picker with 533, the request code for a
        // first pick into a cell.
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
            default:
        }
    }

    /**
     * The request code tells onActivityResult whether this is a first pick (533) or a replacement
     * from the popup (633).
     */
    private void onGalleryButtonClick(int requestCode) {
        Intent intent = new Intent();
        // Show only images, no videos or anything else
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code leaves the cells unchanged.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 533) {

                Bitmap gotBitmap = null;

                try {
                    // The chosen image is resampled against the screen width before use; an
                    // IOException is only printed and the cell keeps its old state.
                    gotBitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 4) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // Stores the bitmap before the GL view is built, so the list and the cell
                    // agree.
                    storeBitmap(focusedView, gotBitmap);
                    setImageBitmap(gotBitmap, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView,gotBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // Replacement from the popup; the popup is only reachable on a cell that already holds
            // a photo, whose list index therefore exists, so no padding is needed here and the
            // cell's MultiTouchListener from its first fill is kept.
            if (requestCode == 633) {

                Bitmap gotBitmap = null;

                try {
                    gotBitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    storeBitmap(focusedView,gotBitmap);
                    createGLViewForImage(view, (GLFilterImageView) focusedView,gotBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            if (requestCode == 733) {
                // A mutable copy of the editor's shared result is stored, so the cell does not
                // hold the editor's own bitmap.
                Bitmap image = PhotoEditor.resultBitmap.copy( PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView,image);
                createGLViewForImage(view, (GLFilterImageView) focusedView,image);
            }
        }
    }

    /**
     * Leaves an empty cell untouched.
     */
    private void setImageBitmap(Bitmap bitmap, ImageView v) {
        if (bitmap == null) return; // an empty cell's place

        v.setImageBitmap(bitmap);
        v.getLayoutParams().width = Dimensions.MATCH_PARENT;
        v.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if (forShowOffOnly) {
            // Preview cells just crop to fill, with no touch handling.
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            v.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Editable cells get drag and rotation, report the touched cell back through
            // onTouchCallback, and feed gdetector so a double tap opens the popup.
            MultiTouchListener touchListener = new MultiTouchListener()
                    .enableRotation(true)
                    .setOnTouchCallbackListener(this)
                    .setGestureListener(gdetector);

            v.setOnTouchListener(touchListener);
        }
    }

    @Override
    public void onTouchCallback(View v) {
        // Makes the last touched cell the target of the next popup action.
        focusedView=v;
    }

    @Override
    public void onTouchUpCallback(View v) {

    }

    private void initGd() {
        gdetector=new GestureDetector(getActivity(),new PopupGestureListener());
    }

    private void initPopupWindow() {

        LayoutInflater inflater=(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView=inflater.inflate(R.layout.popup_dialog,null);

        mPopupWindow=new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // setElevation exists only from API 21, so older devices skip it.
        if(Build.VERSION.SDK_INT>=21){
            mPopupWindow.setElevation(5.0f);
        }

        // Get references to the popup's buttons
        TextView editView = popupView.findViewById(R.id.delete);
        TextView cancelView=popupView.findViewById(R.id.cancel);
        TextView openView=popupView.findViewById(R.id.open);

        openView.setOnClickListener(new OpenGalleryClickListener());
        // The view with id delete opens the photo editor for the focused cell.
        editView.setOnClickListener(new EditPhotoClickListener());
        cancelView.setOnClickListener(new CancelClickListener());
    }

    class OpenGalleryClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            // Code 633 replaces the focused cell's photo in place.
            onGalleryButtonClick(633);
        }
    }

    class EditPhotoClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            mPopupWindow.dismiss();
            Bitmap image=getStoredBitmap(focusedView);
            // The editor receives a mutable copy through its shared static field, and its result
            // returns under code 733 through PhotoEditor.resultBitmap.
            PhotoEditor.bitmap = image.copy( image.getConfig(), true);

            Intent activityChangeIntent = new Intent(getActivity(), PhotoEditor.class);
            activityChangeIntent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(activityChangeIntent, 733);
        }
    }

    class CancelClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
        }
    }

    class PopupGestureListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // Any open popup is closed first, so a second double tap moves it to the new spot
            // rather than stacking.
            if(mPopupWindow!=null){

                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }

                int x=(int)e.getRawX();
                int y=(int)e.getRawY();

                RelativeLayout mainRel=view.findViewById(R.id.main_rel);

                // TOP|LEFT makes the raw screen x and y offsets from the window's top-left corner,
                // so the popup opens at the tap.
                mPopupWindow.showAtLocation(mainRel,Gravity.TOP|Gravity.LEFT, x
                        , y);
            }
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

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true makes the detector report the touch as handled.
            return true;
        }
    }

    /**
     * Maps each cell to its list index 0 to 3; any other view stores nothing. The list must
     * already hold that index, or set throws IndexOutOfBoundsException.
     */
    private void storeBitmap(View view, Bitmap image){

        if(view==img1){
            ImageGalleryActivity.selectedBitmaps.set(0,image);
        }
        if(view==img2){
            ImageGalleryActivity.selectedBitmaps.set(1,image);
        }
        if(view==img3){
            ImageGalleryActivity.selectedBitmaps.set(2,image);
        }
        if(view==img4){
            ImageGalleryActivity.selectedBitmaps.set(3,image);
        }
    }

    private Bitmap getStoredBitmap(View view){

        Bitmap image=null;

        if(view==img1){
            image=ImageGalleryActivity.selectedBitmaps.get(0);
        }
        if(view==img2){
            image=ImageGalleryActivity.selectedBitmaps.get(1);
        }
        if(view==img3){
            image=ImageGalleryActivity.selectedBitmaps.get(2);
        }
        if(view==img4){
            image=ImageGalleryActivity.selectedBitmaps.get(3);
        }

        // Returns a mutable copy, so callers never change the stored bitmap.
        return image.copy(image.getConfig(),true);

    }
}
