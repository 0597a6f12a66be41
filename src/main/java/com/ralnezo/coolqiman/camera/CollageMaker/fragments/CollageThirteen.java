/*
 * Shows up to four photos in a fixed collage grid. Unless it is built for display only, it also
 * lets the user resize regions by dragging three dividers, pan and rotate photos, and replace or
 * edit a photo. Photos come from the shared ImageGalleryActivity.selectedBitmaps list, where
 * indexes 0 to 3 map to img1 to img4, and picking or editing a photo writes back into that same
 * list. In edit mode each photo gets its own ImageGLSurfaceView, bound to its GLFilterImageView
 * once the surface exists, so filter calls from the host reach every cell. Sizing runs in posted
 * steps because divider placement reads measured widths.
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

public class CollageThirteen extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener
{

    /**
     * Root view kept from onViewCreated; the double-tap handler and the gallery results use it to
     * find main_rel and the GL container.
     */
    private View view;
    /**
     * curPadding starts as the default padding resource; after setGridPadding runs it holds the
     * divider thickness in pixels. curRadius records the last corner radius set.
     */
    private int curPadding =0,curRadius=0;
    private RelativeLayout rl1;
    private RelativeLayout rl2;
    private RelativeLayout rl3;
    private RelativeLayout rl4;
    private RelativeLayout rl5;
    /**
     * The four photo cells, each inside its matching fl frame, whose measured size
     * createGLViewForImage reads to fit the photo.
     */
    private GLFilterImageView img1;
    private GLFilterImageView img2;
    private GLFilterImageView img3;
    private GLFilterImageView img4;
    private FrameLayout fl1;
    private FrameLayout fl2;
    private FrameLayout fl3;
    private FrameLayout fl4;
    /**
     * Draggable dividers: div1 and div2 move sideways between the three columns, and div3 moves up
     * and down between rl4 and rl5.
     */
    private View div1;
    private View div2;
    private View div3;
    /**
     * Added to the time-based id of each new GL view and then incremented, so two views created
     * within the same millisecond still get different ids.
     */
    int extraCount = 1;
    private PopupWindow mPopupWindow;

    /**
     * Touch point inside the divider at ACTION_DOWN; every move event is measured against it.
     */
    private float tX = 0,tY=0;
    /**
     * The photo that gallery results, the editor result and the popup actions apply to. It is set
     * by a click on a cell or by any touch reported through MultiTouchListener.
     */
    private View focusedView;
    private GestureDetector gdetector;
    /**
     * When true the collage is a static preview: no divider dragging, no clicks, no GL views, and
     * photos are center-cropped.
     */
    private boolean forShowOffOnly;

    /**
     * Passes the flag through the argument bundle, which the framework keeps when it recreates the
     * fragment; onViewCreated reads it back from there.
     */
    public static CollageThirteen newInstance(boolean forShowOffOnly) {
        CollageThirteen fragment = new CollageThirteen();
        Bundle arg = new Bundle();
        arg.putBoolean("forShowOffOnly", forShowOffOnly);
        fragment.setArguments(arg);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_13, container, false);
    }

    /**
     * Wires the views, defers sizing with view.post so optimizeLayout runs once the view is
     * attached, and loads one photo per existing list entry. For example, a list of two fills img1
     * and img2 and leaves img3 and img4 empty. initGd must run before any photo is set, because
     * setImageBitmap hands gdetector to each photo's touch listener.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        this.view = view;
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);

        forShowOffOnly = getArguments().getBoolean("forShowOffOnly");

        rl1 = view.findViewById(R.id.rl1);
        rl2 = view.findViewById(R.id.rl2);
        rl3 = view.findViewById(R.id.rl3);
        rl4 = view.findViewById(R.id.rl4);
        rl5 = view.findViewById(R.id.rl5);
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
        // In preview mode nothing gets touch or click listeners, so the grid cannot be changed.
        if(forShowOffOnly == false) {
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);
            div3.setOnTouchListener(this);

            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);
            img4.setOnClickListener(this);

            ImageUtils.blinkMe(getActivity(),div1);
        }
        super.onViewCreated(view, savedInstanceState);

        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        initGd();

        // Each block needs the list to hold more entries than the cell's index. A null entry, as
        // left by the padding in onActivityResult, is skipped inside both helpers.
        if (!ImageGalleryActivity.selectedBitmaps.isEmpty() && ImageGalleryActivity.selectedBitmaps.size() > 0)
        {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(0),img1);
            createGLViewForImage(view,img1, ImageGalleryActivity.selectedBitmaps.get(0));
        }
        if (!ImageGalleryActivity.selectedBitmaps.isEmpty() && ImageGalleryActivity.selectedBitmaps.size() > 1)
        {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(1),img2);
            createGLViewForImage(view,img2, ImageGalleryActivity.selectedBitmaps.get(1));
        }
        if (!ImageGalleryActivity.selectedBitmaps.isEmpty() && ImageGalleryActivity.selectedBitmaps.size() > 2)
        {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(2),img3);
            createGLViewForImage(view,img3, ImageGalleryActivity.selectedBitmaps.get(2));
        }
        if (!ImageGalleryActivity.selectedBitmaps.isEmpty() && ImageGalleryActivity.selectedBitmaps.size() > 3)
        {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(3),img4);
            createGLViewForImage(view,img4, ImageGalleryActivity.selectedBitmaps.get(3));
        }

        initPopupWindow();
    }

    /**
     * Creates a GL surface for one cell and adds it to glview_container. Binding waits for
     * surfaceCreated, and the callback hands that work to the UI thread through runOnUiThread
     * because it changes views and layout params. A null bitmap or preview mode creates nothing.
     */
    private void createGLViewForImage(View view,final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());

            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount++;

            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    if (!ImageGalleryActivity.selectedBitmaps.isEmpty() && ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        getActivity().runOnUiThread(new GLImageUpdater());
                    }
                }

                class GLImageUpdater implements Runnable {
                    @Override
                    public void run() {

                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // New cells take img1's current filter config, so a photo added later
                        // matches the filter already chosen.
                        img.setFilterConfig(img1.getmCurConfig());

                        FrameLayout fl = (FrameLayout) img.getParent();
                        int availableWidth  = fl.getWidth();
                        int availableHeight = fl.getHeight();

                        // getResizeDim gives a size for the bitmap within the frame's measured
                        // width and height; the code below then scales it up from there.
                        int arrayDims[] = ImageUtils.getResizeDim(bitmap.getWidth(),bitmap.getHeight(),availableWidth,availableHeight);

                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = arrayDims[0];
                        img.getLayoutParams().height = arrayDims[1];

                        // The larger of the two ratios wins, so the photo covers the frame on both
                        // axes. Example: a 300x200 frame with dims 300x150 gives scaleX 1 and
                        // scaleY about 1.33, so scale 1.33 fills the height and lets the width
                        // overflow.
                        float scaleX = (float) availableWidth / arrayDims[0];
                        float scaleY = (float) availableHeight / arrayDims[1];
                        float scale = (scaleX > scaleY ? scaleX : scaleY);

                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }
            });

            RelativeLayout container_gl = view.findViewById(R.id.glview_container);
            container_gl.addView(mainImageView);
        }
    }
    /**
     * Makes the collage a square of MainActivity.screenWidth and places the three columns side by
     * side at offsets 0, one S_3P and two S_3P. It stacks rl4 above rl5, with rl5 starting at
     * S_2P. PaddingApplier is posted rather than called directly, because setGridPadding places
     * dividers from getWidth and getHeight, which only reflect these sizes after the next layout
     * pass.
     */
    private void optimizeLayout(View v)
    {
        RelativeLayout main_rel = v.findViewById(R.id.main_rel);
        main_rel.getLayoutParams().width = MainActivity.screenWidth;
        main_rel.getLayoutParams().height = MainActivity.screenWidth;

        main_rel.invalidate();

        ImageUtils.optimizeView(rl1, 0,0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2, Dimensions.S_3P,0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3, Dimensions.S_3P*2,0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl4,0,0,Dimensions.MATCH_PARENT,Dimensions.S_2P);
        ImageUtils.optimizeView(rl5,0,Dimensions.S_2P,Dimensions.MATCH_PARENT,Dimensions.S_2P);

        v.post(new PaddingApplier());
    }

    /**
     * Applies one radius to all four frames. The casts need each fl view in the layout to be a
     * RoundCornerFrameLayout, or they throw ClassCastException.
     */
    @Override
    public void setCornerRadius(int radius) {
        curRadius = radius;
        ((RoundCornerFrameLayout)fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl3).setCornerRadius(radius);
        ((RoundCornerFrameLayout)fl4).setCornerRadius(radius);

    }

    /**
     * Takes padding in dp. Outer edges get the full padding and shared edges get half, so two
     * neighbours' halves add up to one full gap. If dpToPx gives 20px, fl1 gets left 20, top 20,
     * right 10 and bottom 20.
     */
    @Override
    public void setGridPadding(int padding) {

        curPadding = ImageUtils.dpToPx(getActivity(),padding);

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        params1.setMargins(curPadding, curPadding, curPadding/2, curPadding);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        params2.setMargins(curPadding/2, curPadding, curPadding/2, curPadding/2);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        params3.setMargins(curPadding/2, curPadding/2, curPadding/2, curPadding);

        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        params4.setMargins(curPadding/2, curPadding, curPadding, curPadding);

        fl1.setLayoutParams(params1);
        fl2.setLayoutParams(params2);
        fl3.setLayoutParams(params3);
        fl4.setLayoutParams(params4);

        // From here curPadding is the divider thickness, not the margin. Below 20dp the dividers
        // stay 20dp thick, so even a small gap leaves a 20dp strip to drag.
        if(padding < 20) {curPadding = ImageUtils.dpToPx(getActivity(),20);}

        div1.getLayoutParams().width = curPadding;
        div2.getLayoutParams().width = curPadding;
        div3.getLayoutParams().height = curPadding;

        // Each divider is centred on the edge it controls. With rl1 400px wide and 40px dividers,
        // div1 sits at x 380. div2 does the same at rl2's right edge, and div3 on rl4's bottom
        // edge.
        div1.setX(rl1.getWidth() - curPadding/2);
        div2.setX(rl2.getX() + rl2.getWidth() - curPadding/2);
        div3.setY(rl4.getHeight() - curPadding/2);

    }

    /**
     * The same filter string, and below the same strength, goes to every cell; the host cannot
     * filter one photo alone.
     */
    @Override
    public void setFilterConfig(String config) {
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

    /**
     * Returns the index unchanged and stores nothing.
     */
    @Override
    public int setEffectConfigIndex(int index) {

        return index;
    }

    @Override
    public void setEffectProgress(int effectIndex, int progress) {

    }

    /**
     * Drags a divider: each move shifts it and resizes the two regions on either side by opposite
     * amounts, so their total stays constant. diff is start minus current, so it is positive when
     * the finger moves left or up. Because the divider moves with the finger, the touch point
     * inside it returns near tX after each step, so measuring every event against the fixed tX
     * yields per-event deltas.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            {
                // Raising the divider keeps it drawn above the regions it overlaps while it is
                // highlighted.
                view.bringToFront();

                view.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.divColor));

                tX =  event.getX();
                tY =  event.getY();
                break;
            }

            case MotionEvent.ACTION_UP:
            {
                view.setBackgroundColor(Color.TRANSPARENT);

                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                float x =  event.getX();
                float y =  event.getY();

                // Example: tX is 10 and the finger is now at x 15, giving diffX -5. rl1 grows by
                // 5, rl2 shrinks by 5 and moves 5 right, and div1 moves 5 right, which brings the
                // touch point back to about 10.
                int diffX = (int)(tX-x), diffY = (int)(tY-y);

                Log.i("movetest","tX : "+tX+"  x : "+x+"  dx : "+diffX);
                view.bringToFront();

                if(view.getId() == R.id.div1)
                {
                    // A step that would push div1 past div2's right edge, or left of the collage,
                    // is ignored entirely, so neither region changes.
                    if(view.getX() - diffX+ view.getWidth() > (div2.getX() + div2.getWidth()) || (view.getX() - diffX) < 0)
                    {
                        return true;
                    }
                    rl1.getLayoutParams().width = rl1.getLayoutParams().width - diffX;

                    // A width below zero hides the region instead of laying it out with a negative
                    // size. The region returns once dragging makes the width non-negative again.
                    if(rl1.getLayoutParams().width >= 0) {
                        rl1.setVisibility(View.VISIBLE);
                    }
                    else {
                        rl1.setVisibility(View.GONE);
                    }
                    rl2.getLayoutParams().width = rl2.getLayoutParams().width + diffX ;
                    if(rl2.getLayoutParams().width >= 0) {
                        rl2.setVisibility(View.VISIBLE);
                    }
                    else {
                        rl2.setVisibility(View.GONE);
                    }
                    Log.i("movetest","rl1 : " + rl1.getLayoutParams().width + "  rl2 : "+rl2.getLayoutParams().width);

                    // rl2's left edge moves with the divider while its width changes by the
                    // opposite amount, so rl2's right edge stays where it was.
                    rl2.setX(rl2.getX() - diffX);
                    view.setX(view.getX() - diffX);

                    return true;
                }
                else if(view.getId() == R.id.div2)
                {
                    // div2 is held between div1's position and rl3's right edge.
                    if(view.getX() - diffX + view.getWidth() > (rl3.getX() + rl3.getWidth()) || (view.getX() - diffX) < div1.getX())
                    {
                        return true;
                    }
                    rl2.getLayoutParams().width = rl2.getLayoutParams().width - diffX;
                    if(rl2.getLayoutParams().width >= 0) {
                        rl2.setVisibility(View.VISIBLE);
                    }
                    else {
                        rl2.setVisibility(View.GONE);
                    }
                    rl3.getLayoutParams().width = rl3.getLayoutParams().width + diffX ;
                    if(rl3.getLayoutParams().width >= 0) {
                        rl3.setVisibility(View.VISIBLE);
                    }
                    else {
                        rl3.setVisibility(View.GONE);
                    }

                    rl3.setX(rl3.getX() - diffX);
                    view.setX(view.getX() - diffX);
                }
                else if(view.getId() == R.id.div3)
                {
                    // div3 works on heights and Y. It is held between the top of the collage and
                    // rl5's bottom edge; rl4 grows downward while rl5 shrinks from the top by the
                    // same amount.
                    if(view.getY() - diffY + view.getHeight() > (rl5.getY() + rl5.getHeight()) || (view.getY() - diffY) < 0)
                    {
                        return true;
                    }
                    rl4.getLayoutParams().height = rl4.getLayoutParams().height - diffY;
                    if(rl4.getLayoutParams().height >= 0) {
                        rl4.setVisibility(View.VISIBLE);
                    }
                    else {
                        rl4.setVisibility(View.GONE);
                    }
                    rl5.getLayoutParams().height = rl5.getLayoutParams().height + diffY ;
                    if(rl5.getLayoutParams().height >= 0) {
                        rl5.setVisibility(View.VISIBLE);
                    }
                    else {
                        rl5.setVisibility(View.GONE);
                    }
                    Log.i("movetest","rl1 : " + rl1.getLayoutParams().height + "  rl2 : "+rl2.getLayoutParams().height);

                    rl5.setY(rl5.getY() - diffY);
                    view.setY(view.getY() - diffY);

                    return true;
                }


                break;
            }
        }
        // Returns true in every case, so this listener consumes every event on the dividers.
        return true;
    }
    /**
     * Tapping a cell, empty or filled, makes it the focus and opens a picker with request code
     * 533; onActivityResult routes that code to the fill-a-cell path.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img1:
            {
                int GALLERY_REQUEST_CODE = 533;
                focusedView = img1;
                onGalleryButtonClick(GALLERY_REQUEST_CODE);
                break;
            }
            case R.id.img2: {
                int GALLERY_REQUEST_CODE = 533;
                focusedView = img2;
                onGalleryButtonClick(GALLERY_REQUEST_CODE);
                break;
            }
            case R.id.img3:
            {
                int GALLERY_REQUEST_CODE = 533;
                focusedView = img3;
                onGalleryButtonClick(GALLERY_REQUEST_CODE);
                break;
            }
            case R.id.img4:
            {
                int GALLERY_REQUEST_CODE = 533;
                focusedView = img4;

                onGalleryButtonClick(GALLERY_REQUEST_CODE);
                break;
            }
        }
    }
    /**
     * Uses ACTION_PICK for image types, wrapped in a chooser. The result comes back to this
     * fragment's onActivityResult with the given code.
     */
    private void onGalleryButtonClick(int requestCode) {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(
                Intent.createChooser(galleryIntent, getResources()
                        .getString(R.string.select_picture)), requestCode);
    }
    /**
     * Handles three result codes: 533 from a cell tap, 633 from the popup's open entry and 733
     * from PhotoEditor. A non-OK result, such as a cancelled picker, changes nothing. Each of the
     * three codes replaces the focused cell's list entry and builds a new GL view for it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int GALLERY_REQUEST_FOR_IMAGE = 533;

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY_REQUEST_FOR_IMAGE) {

                try {
                    // The picked image is resampled against the screen width before it is stored.
                    // An IOException while reading it leaves both the cell and the list unchanged.
                    Bitmap thumbnail = ImageUtils
                            .getResampleImageBitmap(data.getData(), getActivity(),
                                    MainActivity.screenWidth);

                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 4) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // storeBitmap uses List.set, which needs the index to exist; the padding above
                    // guarantees four slots.
                    storeBitmap(focusedView, thumbnail);
                    setImageBitmap(thumbnail,(ImageView) focusedView);
                    createGLViewForImage(view,(GLFilterImageView) focusedView, thumbnail);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // storeBitmap here needs the list to already hold an entry at the cell's index, as it
            // does for any cell that was showing a photo.
            if (requestCode == 633) {

                try {

                    Bitmap thumbnail = ImageUtils
                            .getResampleImageBitmap(data.getData(), getActivity(),
                                    MainActivity.screenWidth);
                    storeBitmap(focusedView,thumbnail);
                    createGLViewForImage(view,(GLFilterImageView) focusedView, thumbnail);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (requestCode == 733) {

                // The editor's result is copied as a mutable bitmap, so the stored photo is its
                // own object rather than PhotoEditor's static field.
                Bitmap bmptemp = PhotoEditor.resultBitmap
                        .copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView,bmptemp);
                createGLViewForImage(view,(GLFilterImageView) focusedView, bmptemp);

            }
        }
    }


    /**
     * Re-applies the current padding after a layout pass; optimizeLayout posts it.
     */
    class PaddingApplier implements Runnable
    {
        @Override
        public void run()
        {
            setGridPadding(curPadding);
        }
    }

    /**
     * Sizes the image to fill its frame. Preview mode crops to fill. Edit mode fits the whole
     * photo and attaches MultiTouchListener with rotation, which reports touches through
     * onTouchCallback and forwards gestures to gdetector for the double-tap popup.
     */
    private void setImageBitmap(final Bitmap thumbnail, ImageView imageView) {
        if (thumbnail == null) return; // an empty cell's place

        imageView.setImageBitmap(thumbnail);
        imageView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imageView.getLayoutParams().height = Dimensions.MATCH_PARENT;

        if(forShowOffOnly) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else{
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnTouchListener(new MultiTouchListener().enableRotation(true).setOnTouchCallbackListener(this).setGestureListener(gdetector));
        }
    }

    /**
     * Any touch on a photo makes it the focused view, so the popup opened by a double tap acts on
     * that photo.
     */
    @Override
    public void onTouchCallback(View v) {
        focusedView = v;
    }

    @Override
    public void onTouchUpCallback(View v) {
    }

    /**
     * A double tap shows the popup at the tap's raw screen point, dismissing it first if it is
     * already open so it reappears at the new spot. Nothing happens before initPopupWindow has
     * run.
     */
    class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            if(mPopupWindow!=null)
            {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }

                RelativeLayout item = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(item,
                        Gravity.TOP + Gravity.LEFT, (int) e.getRawX(),
                        (int) e.getRawY());
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            super.onLongPress(e);
        }
    }

    private void initGd()
    {
       gdetector =    new GestureDetector(getActivity(), new DoubleTapGestureListener());
    }

    /**
     * Builds the popup each time the view is created. Its open entry picks a replacement with code
     * 633, the entry with id delete starts PhotoEditor, and cancel just closes it. Elevation is
     * set only from Lollipop on, where PopupWindow.setElevation exists.
     */
    private void initPopupWindow()
    {
        LayoutInflater layoutInflater
                = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.setElevation(5.0f);
        }

        TextView edit = popupView.findViewById(R.id.delete);
        TextView cancel = popupView.findViewById(R.id.cancel);

        TextView open = popupView.findViewById(R.id.open);

        open.setOnClickListener(new OpenGalleryClickListener());
        edit.setOnClickListener(new EditPhotoClickListener());
        cancel.setOnClickListener(new CancelPopupClickListener());

    }
    class CancelPopupClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Hands a mutable copy of the focused cell's photo to PhotoEditor through its static bitmap
     * field, then waits for code 733.
     */
    class EditPhotoClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            mPopupWindow.dismiss();

            Bitmap b = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = b.copy(b.getConfig(), true);

            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, 733);
        }
    }

    class OpenGalleryClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            mPopupWindow.dismiss();

            int GALLERY_REQUEST_VAL_NEW = 633;
            onGalleryButtonClick(GALLERY_REQUEST_VAL_NEW);
        }
    }
    /**
     * Maps the view to its list index by identity; a view that is not one of the four cells leaves
     * the list as it is. List.set throws IndexOutOfBoundsException when the list is shorter than
     * the index.
     */
    private void storeBitmap(View focusedView, Bitmap bitmap) {
        if(focusedView == img1)
        {
            ImageGalleryActivity.selectedBitmaps.set(0,bitmap);
        }
        if(focusedView == img2) {
            ImageGalleryActivity.selectedBitmaps.set(1,bitmap);
        }
        if(focusedView == img3)
        {
            ImageGalleryActivity.selectedBitmaps.set(2,bitmap);
        }
        if(focusedView == img4)
        {
            ImageGalleryActivity.selectedBitmaps.set(3,bitmap);
        }
    }
    /**
     * Uses the same index mapping as storeBitmap and returns a mutable copy, so changes to the
     * result do not reach the stored bitmap.
     */
    private Bitmap getStoredBitmap(View focusedView) {
        Bitmap b = null;
        if(focusedView == img1)
        {
            b = ImageGalleryActivity.selectedBitmaps.get(0);
        }
        if(focusedView == img2) {
            b = ImageGalleryActivity.selectedBitmaps.get(1);
        }
        if(focusedView == img3)
        {
            b = ImageGalleryActivity.selectedBitmaps.get(2);
        }
        if(focusedView == img4)
        {
            b = ImageGalleryActivity.selectedBitmaps.get(3);
        }

        return b.copy(b.getConfig(),true);
    }

}
