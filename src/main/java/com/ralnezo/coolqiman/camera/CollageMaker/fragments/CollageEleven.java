/*
 * Shows four photos as stacked rows inside a square, reading them from the shared static list
 * ImageGalleryActivity.selectedBitmaps, where indexes 0 to 3 belong to img1 to img4. In editable
 * mode the three dividers can be dragged to move the boundary between two neighbouring rows.
 * Tapping a cell picks a new photo for it, and double-tapping opens a popup that can replace or
 * edit that photo; every route ends in onActivityResult, which uses focusedView to know the target
 * cell. Each photo also gets an ImageGLSurfaceView in glview_container, and filter calls go to all
 * four image views. With forShowOffOnly set, no listeners or GL views are created and the cells
 * show cropped previews only.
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

public class CollageEleven extends Fragment implements CollageInterface,
        View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * curPadding is in whatever unit it was last given: the resource integer at first, and pixels
     * after setGridPadding has run.
     */
    private int curPadding = 0, curRadius = 0;
    private RelativeLayout rl1, rl2, rl3, rl4;
    private View div1, div2, div3;
    private FrameLayout fl1, fl2, fl3, fl4;

    private View focusedView;

    private GLFilterImageView img1, img2, img3, img4;

    /**
     * Touch y recorded on ACTION_DOWN, in the dragged divider's own coordinates.
     */
    private float tY = 0;
    private View view;

    private PopupWindow mPopupWindow;

    private GestureDetector gdetector;
    private boolean forShowOffOnly;

    public static CollageEleven newInstance(boolean forShowOffOnly) {
        CollageEleven fragment = new CollageEleven();
        Bundle args = new Bundle();
        args.putBoolean("forShowOffOnly", forShowOffOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_11, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        this.view = view;
        // Read before optimizeLayout runs so that the posted GridPaddingRunnable has a starting
        // padding to apply.
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);
        forShowOffOnly = getArguments().getBoolean("forShowOffOnly");

        rl1 = view.findViewById(R.id.rl1);
        rl2 = view.findViewById(R.id.rl2);
        rl3 = view.findViewById(R.id.rl3);
        rl4 = view.findViewById(R.id.rl4);
        fl1 = view.findViewById(R.id.fl1);
        fl2 = view.findViewById(R.id.fl2);
        fl3 = view.findViewById(R.id.fl3);
        fl4 = view.findViewById(R.id.fl4);
        img1 = view.findViewById(R.id.img1);
        img2 = view.findViewById(R.id.img2);
        img3 = view.findViewById(R.id.img3);
        img4 = view.findViewById(R.id.img4);
        div1 = view.findViewById(R.id.div1);
        div2 = view.findViewById(R.id.div2);
        div3 = view.findViewById(R.id.div3);

        // In show-off mode no divider or cell gets a listener, so the collage cannot be changed.
        if (!forShowOffOnly) {
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);
            div3.setOnTouchListener(this);
            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);
            img4.setOnClickListener(this);
            ImageUtils.blinkMe(getActivity(), div1);
        }

        super.onViewCreated(view, savedInstanceState);
        // Posted so that optimizeLayout runs after the first layout pass, when the views can be
        // resized and measured.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        // Must come before the setImageBitmap calls below, which give gdetector to each cell's
        // MultiTouchListener; otherwise they would pass null.
        initGd();

        // Each size check guards one index, so a list with two bitmaps fills img1 and img2 and
        // leaves img3 and img4 empty.
        if ( ImageGalleryActivity.selectedBitmaps.size() > 0 ) {
            setImageBitmap( ImageGalleryActivity.selectedBitmaps.get(0), img1);
            createGLViewForImage(view,img1, ImageGalleryActivity.selectedBitmaps.get(0) );
        }
        if ( ImageGalleryActivity.selectedBitmaps.size() > 1 ) {
            setImageBitmap( ImageGalleryActivity.selectedBitmaps.get(1), img2);
            createGLViewForImage(view,img2, ImageGalleryActivity.selectedBitmaps.get(1) );
        }
        if ( ImageGalleryActivity.selectedBitmaps.size() > 2 ) {
            setImageBitmap( ImageGalleryActivity.selectedBitmaps.get(2), img3);
            createGLViewForImage(view,img3, ImageGalleryActivity.selectedBitmaps.get(2) );
        }
        if ( ImageGalleryActivity.selectedBitmaps.size() > 3 ) {
            setImageBitmap( ImageGalleryActivity.selectedBitmaps.get(3), img4);
            createGLViewForImage(view,img4, ImageGalleryActivity.selectedBitmaps.get(3) );
        }
        initPopupWindow();
    }

    /**
     * Added to the clock-based id and incremented on each call, so GL views created within the
     * same millisecond still get different ids.
     */
    int extraCount = 1;
    private void createGLViewForImage(View view,
                                      final GLFilterImageView img,
                                      final Bitmap bitmap){
        if (bitmap == null) return; // an empty cell's place
        if ( ! forShowOffOnly ) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            // The id comes from the current time in milliseconds, cast to int, plus the counter.
            mainImageView.setId( (int)System.currentTimeMillis()+extraCount );

            extraCount++;
            // Nothing can be drawn until the GL surface exists, so the image is attached to the
            // cell in this callback rather than straight away.
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                class SurfaceImageRunnable implements Runnable {
                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Each new image takes img1's current filter, so a photo added later
                        // matches the filter already showing.
                        img.setFilterConfig(img1.getmCurConfig());
                        FrameLayout fl = (FrameLayout) img.getParent();
                        // The cell's size is read here, after the surface exists, because the
                        // parent FrameLayout has been laid out by then.
                        int[] dims = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), fl.getWidth(), fl.getHeight() );
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = dims[0];
                        img.getLayoutParams().height = dims[1];
                        float scale;
                        // Picks the larger of the two ratios so the image covers the cell on both
                        // axes; for a 400x300 cell and dims of 400x200, the ratios are 1.0 and
                        // 1.5, so the scale is 1.5 and the height fills the cell.
                        if (((float) fl.getWidth() / (float) dims[0]) > ((float) fl.getHeight()/ (float) dims[1])) {
                            scale = ((float) fl.getWidth() / (float) dims[0]);
                        } else {
                            scale = ((float) fl.getHeight() / (float) dims[1]);
                        }
                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }
                @Override
                public void surfaceCreated() {
                    if ( ImageGalleryActivity.selectedBitmaps.size() > 0 ) {
                        // View changes are posted with runOnUiThread because Android views may
                        // only be changed on the UI thread.
                        getActivity().runOnUiThread(new SurfaceImageRunnable());
                    }
                }
            });
            // The GL view goes into glview_container, not into the cell, and is linked to the cell
            // only through setImageGLSurfaceView.
            RelativeLayout rl_container = view.findViewById(R.id.glview_container);
            rl_container.addView(mainImageView);
        }

    }

    private void optimizeLayout(View view) {
        RelativeLayout main_rel = view.findViewById(R.id.main_rel);
        // The collage is kept square by giving it the screen width as both its width and its
        // height.
        main_rel.getLayoutParams().width = MainActivity.screenWidth;
        main_rel.getLayoutParams().height = MainActivity.screenWidth;
        main_rel.invalidate();

        // The four rows get the same arguments except the fourth, which steps from 0 to 3 times
        // Dimensions.S_4P from rl1 to rl4.
        ImageUtils.optimizeView(rl1,0*Dimensions.S_4P,0*Dimensions.S_4P, Dimensions.MATCH_PARENT,Dimensions.S_4P);
        ImageUtils.optimizeView(rl2,0*Dimensions.S_4P,1*Dimensions.S_4P, Dimensions.MATCH_PARENT,Dimensions.S_4P);
        ImageUtils.optimizeView(rl3,0*Dimensions.S_4P,2*Dimensions.S_4P, Dimensions.MATCH_PARENT,Dimensions.S_4P);
        ImageUtils.optimizeView(rl4,0*Dimensions.S_4P,3*Dimensions.S_4P, Dimensions.MATCH_PARENT,Dimensions.S_4P);

        // Posted again so that setGridPadding reads row heights measured after these size changes.
        view.post(new GridPaddingRunnable());
    }

    /**
     * The four frames must be RoundCornerFrameLayout instances in the layout, or these casts
     * throw.
     */
    @Override
    public void setCornerRadius(int progress) {
        curRadius = progress;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(curRadius);
    }
    @Override
    public void setEffectProgress(int index, int progress) {

    }
    @Override
    public int setEffectConfigIndex(int index) {
        return 0;
    }

    /**
     * progress is in dp and is turned into pixels. Outer edges get the full padding and inner
     * edges half, so two cells are always separated by one full padding; at 20 px, fl1's bottom
     * margin of 10 plus fl2's top margin of 10 makes 20.
     */
    @Override
    public void setGridPadding(int progress) {
        curPadding = ImageUtils.dpToPx(getActivity(), progress);

        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        layoutParams1.setMargins(curPadding, curPadding, curPadding, curPadding / 2);

        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        layoutParams2.setMargins(curPadding, curPadding / 2, curPadding, curPadding / 2);

        RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        layoutParams3.setMargins(curPadding, curPadding / 2, curPadding, curPadding / 2);

        RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        layoutParams4.setMargins(curPadding, curPadding / 2, curPadding, curPadding );

        fl1.setLayoutParams(layoutParams1);
        fl2.setLayoutParams(layoutParams2);
        fl3.setLayoutParams(layoutParams3);
        fl4.setLayoutParams(layoutParams4);

        // Only the dividers are clamped: for progress 10, the margins use 10 dp but the dividers
        // are 20 dp high, which keeps them large enough to drag.
        if (progress < 20) {
            progress = 20;
            curPadding = ImageUtils.dpToPx(getActivity(), progress);
        }
        div1.getLayoutParams().height = curPadding;
        div2.getLayoutParams().height = curPadding;
        div3.getLayoutParams().height = curPadding;

        // Each divider is centred on the lower edge of the row above it, so half of it overlaps
        // each of the two rows.
        div1.setY(rl1.getHeight()-curPadding/2);
        div2.setY((rl2.getY()+ rl2.getHeight()-curPadding/2));
        div3.setY((rl3.getY()+ rl3.getHeight()-curPadding/2));
    }

    @Override
    public void setFilterConfig(String filter) {
        img1.setFilterConfig(filter);
        img2.setFilterConfig(filter);
        img3.setFilterConfig(filter);
        img4.setFilterConfig(filter);
    }

    @Override
    public void setFilterProgress(float progress) {
        img1.setFilterProgress(progress);
        img2.setFilterProgress(progress);
        img3.setFilterProgress(progress);
        img4.setFilterProgress(progress);
    }

    /**
     * Returning true for every action keeps MOVE and UP events coming to the divider once it has
     * been pressed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.bringToFront();
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                // dY is positive when the finger moves up. tY is not updated because the divider
                // moves with the finger, so later local y values stay near tY.
                int dY = (int) (tY - y);
                Log.i("movetest", "tY : " + tY + "  y : " + y + "  dy : " + dY);
                v.bringToFront();
                // Divider 1 moves only if its new top stays at or below 0 and its bottom does not
                // pass the bottom of div2.
                if (v.getId() == R.id.div1 && !(( (v.getY()-dY)+v.getHeight()) > (div2.getY()+div2.getHeight()) || (v.getY() - dY) < (0))) {
                    // For tY 30 and y 20, dY is 10: rl1 loses 10, rl2 gains 10 and moves up 10,
                    // and the divider moves up 10, so the total height stays the same.
                    rl1.getLayoutParams().height = rl1.getLayoutParams().height - dY;
                    // A row whose height goes negative is hidden instead of being drawn.
                    if(rl1.getLayoutParams().height>=0){
                        rl1.setVisibility(View.VISIBLE);
                    }else{
                        rl1.setVisibility(View.GONE);
                    }
                    rl2.getLayoutParams().height = rl2.getLayoutParams().height + dY;
                    if(rl2.getLayoutParams().height>=0){
                        rl2.setVisibility(View.VISIBLE);
                    }else{
                        rl2.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                    // rl2's top edge has to follow the divider, because changing the height alone
                    // would leave its top where it was.
                    rl2.setY(rl2.getY() - dY);
                    v.setY(v.getY() - dY);
                    break;
                }
                // For div3 this is true when div3 stays between div2's top and rl4's bottom, and
                // it then shifts the boundary between rl3 and rl4.
                if (!(v.getId() == R.id.div2 && !(((v.getY() - dY) + v.getHeight()) > (div3.getY() + div3.getHeight()) || (v.getY() - dY) < div1.getY()))
                        && v.getId() == R.id.div3 && !(((v.getY() - dY) + v.getHeight()) > (rl4.getY() + rl4.getHeight()) || (v.getY() - dY) < div2.getY())) {
                    rl3.getLayoutParams().height = rl3.getLayoutParams().height - dY;
                    if(rl3.getLayoutParams().height>=0){
                        rl3.setVisibility(View.VISIBLE);
                    }else{
                        rl3.setVisibility(View.GONE);
                    }
                    rl4.getLayoutParams().height = rl4.getLayoutParams().height + dY;
                    if(rl4.getLayoutParams().height>=0){
                        rl4.setVisibility(View.VISIBLE);
                    }else{
                        rl4.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                    rl4.setY(rl4.getY() - dY);
                    v.setY(v.getY() - dY);
                    break;
                }
                if (!(v.getId() == R.id.div2 && !(((v.getY() - dY) + v.getHeight()) > (div3.getY() + div3.getHeight()) || (v.getY() - dY) < div1.getY()))) {
                    // the divider would leave its bounds, so it is not moved
                    break;
                }
                // divider 2 within its bounds shifts the boundary between rl2 and rl3
                rl2.getLayoutParams().height = rl2.getLayoutParams().height - dY;
                if(rl2.getLayoutParams().height>=0){
                    rl2.setVisibility(View.VISIBLE);
                }else{
                    rl2.setVisibility(View.GONE);
                }
                rl3.getLayoutParams().height = rl3.getLayoutParams().height + dY;
                if(rl3.getLayoutParams().height>=0){
                    rl3.setVisibility(View.VISIBLE);
                }else{
                    rl3.setVisibility(View.GONE);
                }
                Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                rl3.setY(rl3.getY() - dY);
                v.setY(v.getY() - dY);
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        return true;
    }

    /**
     * The tapped cell is saved in focusedView because the picker's result comes back later, to
     * onActivityResult, which has no other way to know the cell.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId() ){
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
            default:
                break;
        }
    }

    /**
     * The request code tells onActivityResult which path started the pick: 533 from tapping a
     * cell, 633 from the popup.
     */
    private void onGalleryButtonClick(int requestCode) {
        final Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(photoPickerIntent, getResources().getString(R.string.select_picture)), requestCode);
    }

    /**
     * All three codes store the new bitmap at focusedView's index and add a fresh GL view for it.
     * Any result other than RESULT_OK is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK ) {
            if ( requestCode == 533){
                try {
                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 4) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // The bitmap is stored before it is shown, so that getStoredBitmap and later
                    // edits see it.
                    storeBitmap(focusedView, bitmap);
                    setImageBitmap(bitmap, (ImageView) focusedView);
                    createGLViewForImage(this.view, (GLFilterImageView) focusedView,bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if ( requestCode == 633){
                try {
                    Bitmap bitmap = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // Unlike the 533 path, the list is not padded here, so set in storeBitmap
                    // needs the list to already reach this cell's index.
                    storeBitmap(focusedView, bitmap);
                    createGLViewForImage(this.view, (GLFilterImageView) focusedView,bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if ( requestCode == 733){
                // The editor's result is copied as a mutable bitmap before it is stored in the
                // cell.
                Bitmap bitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, bitmap);
                createGLViewForImage(this.view, (GLFilterImageView) focusedView, bitmap);
            }
        }
    }

    /**
     * In editable mode the cell fits the whole image and gets a MultiTouchListener that rotates
     * it, reports touches and passes them to gdetector for double taps. In show-off mode the image
     * is cropped to fill the cell.
     */
    private void setImageBitmap(Bitmap bitmap, ImageView imageView) {
        if (bitmap == null) return; // an empty cell's place
        imageView.setImageBitmap(bitmap);
        imageView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imageView.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if ( ! forShowOffOnly) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            MultiTouchListener multiTouchListener = new MultiTouchListener()
                    .enableRotation(true)
                    .setOnTouchCallbackListener(this)
                    .setGestureListener(gdetector);
            imageView.setOnTouchListener(multiTouchListener);
        }else{
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * A touched image becomes focusedView, so a double tap followed by a popup action works on the
     * photo that was last touched.
     */
    @Override
    public void onTouchCallback(View view) {
        focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View view) {

    }

    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new DoubleTapPopupListener());
    }

    /**
     * The popup is built once and reused; in the layout, the view with id open replaces the photo,
     * delete opens the editor and cancel only closes the popup.
     */
    private void initPopupWindow() {
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View popUpContent = mInflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow( popUpContent,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setElevation exists only from API level 21 onward.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }

        TextView btnEdit = popUpContent.findViewById(R.id.delete);
        TextView btnDismiss = popUpContent.findViewById(R.id.cancel);
        TextView btnChangePhoto = popUpContent.findViewById(R.id.open);

        btnChangePhoto.setOnClickListener(new ChangeImageClickListener() );
        btnEdit.setOnClickListener(new EditPhotoClickListener() );

        btnDismiss.setOnClickListener(new DismissPopupClickListener());
    }

    /**
     * A double tap on an image shows the popup at the point where the finger touched the screen.
     */
    class DoubleTapPopupListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if ( mPopupWindow != null){
                // Dismissed first so that a second double tap reopens the popup at the new point.
                if ( mPopupWindow.isShowing() ){
                    mPopupWindow.dismiss();
                }
                // Raw screen coordinates are used with TOP|LEFT gravity, so the popup's top-left
                // corner sits at the touch point.
                int x=(int)event.getRawX();
                int y=(int)event.getRawY();

                RelativeLayout main_rel = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(main_rel, Gravity.TOP|Gravity.LEFT, x, y);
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

        /**
         * Returning true from onDown lets GestureDetector keep following the gesture long enough
         * to see a double tap.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    class ChangeImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }
    /**
     * Hands a mutable copy of the focused cell's bitmap to the editor through the static
     * PhotoEditor.bitmap; the result comes back under code 733.
     */
    class EditPhotoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            Bitmap bitmap = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = bitmap.copy(bitmap.getConfig(), true);
            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            CollageEleven.this.startActivityForResult(intent, 733);
        }
    }

    class DismissPopupClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Runs setGridPadding again with the current padding once the rows have been resized, so the
     * dividers are placed from measured heights.
     */
    class GridPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    /**
     * Compares by reference with the four cells; a view that is none of them stores nothing.
     */
    private void storeBitmap(View focusedView, Bitmap storeBitmap) {
        if (focusedView == img1) {
            ImageGalleryActivity.selectedBitmaps.set(0, storeBitmap);
        }
        if (focusedView == img2) {
            ImageGalleryActivity.selectedBitmaps.set(1, storeBitmap);
        }
        if (focusedView == img3) {
            ImageGalleryActivity.selectedBitmaps.set(2, storeBitmap);
        }
        if (focusedView == img4) {
            ImageGalleryActivity.selectedBitmaps.set(3, storeBitmap);
        }
    }

    /**
     * Reads the bitmap at focusedView's index and returns a mutable copy, so later changes do not
     * affect the stored one.
     */
    private Bitmap getStoredBitmap(View focusedView) {
        Bitmap storeBitmap = null;
        if (focusedView == img1) {
            storeBitmap = ImageGalleryActivity.selectedBitmaps.get(0);
        }
        if (focusedView == img2) {
            storeBitmap = ImageGalleryActivity.selectedBitmaps.get(1);
        }
        if (focusedView == img3) {
            storeBitmap = ImageGalleryActivity.selectedBitmaps.get(2);
        }
        if (focusedView == img4) {
            storeBitmap = ImageGalleryActivity.selectedBitmaps.get(3);
        }
        return storeBitmap.copy(storeBitmap.getConfig(), true);
    }
}
