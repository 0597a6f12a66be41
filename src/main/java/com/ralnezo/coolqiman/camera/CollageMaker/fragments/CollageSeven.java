/*
 * Shows a three-photo collage: the frame margins put one cell on top and two side by side below
 * it, each in a RoundCornerFrameLayout, with two draggable dividers that resize the containers.
 * Photos come from the shared ImageGalleryActivity.selectedBitmaps list, where index 0, 1 and 2
 * belong to img1, img2 and img3, and each loaded photo gets an ImageGLSurfaceView added to
 * glview_container for filter rendering. In show-off mode the cells are static, cropped previews;
 * otherwise a tap opens a picker and a double tap opens a popup to replace or edit a photo. Picker
 * and editor results return through onActivityResult, which writes the new bitmap into the shared
 * list and builds a new GL view for it. Sizing is posted with view.post so it runs after the view
 * has been laid out.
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

public class CollageSeven extends Fragment implements CollageInterface, View.OnTouchListener,View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * Starts as the default padding resource value, which setGridPadding treats as dp; after
     * setGridPadding runs it holds pixels, raised to at least 20dp.
     */
    private int curPadding = 0;
    private int curRadius = 0;
    private RelativeLayout rl1, rl2, rl3,rl4;
    private FrameLayout fl1, fl2,fl3;
    private GLFilterImageView img1, img2, img3;
    private View div1,div2;
    /**
     * Touch-down point inside the divider; because the divider moves by each delta, the finger
     * stays near this point and each move is measured against it.
     */
    private float tX=0, tY=0;
    private View view;
    private View focusedView;
    private GestureDetector gdetector;
    private PopupWindow mPopupWindow;
    private boolean forShowOffOnly;

    /**
     * Added to the time-based id so GL views created within the same millisecond still get
     * distinct ids; bumped once per view.
     */
    int extraCount = 1;

    /**
     * The framework recreates fragments through this no-argument constructor, so all setup data
     * travels in the arguments bundle.
     */
    public CollageSeven() {
        // Required empty public constructor
    }

    /**
     * The flag is stored in the arguments rather than a field so it survives recreation;
     * onViewCreated reads it back.
     */
    public static CollageSeven newInstance(boolean forShowOffOnly) {
        CollageSeven fragment = new CollageSeven();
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
        return inflater.inflate(R.layout.fragment_collage_7, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        // Only a starting value; the posted GridPaddingRunnable passes it to setGridPadding, which
        // converts it from dp.
        this.curPadding = getActivity().getResources().getInteger(R.integer.default_padding);
        this.forShowOffOnly = getArguments().getBoolean("forShowOffOnly");
        rl1 = view.findViewById(R.id.rl1);
        rl2 = view.findViewById(R.id.rl2);
        rl3 = view.findViewById(R.id.rl3);
        rl4 = view.findViewById(R.id.rl4);
        fl1 = view.findViewById(R.id.fl1);
        fl2 = view.findViewById(R.id.fl2);
        fl3 = view.findViewById(R.id.fl3);
        img1 = view.findViewById(R.id.img1);
        img2 = view.findViewById(R.id.img2);
        img3 = view.findViewById(R.id.img3);
        div1 = view.findViewById(R.id.div1);
        div2 = view.findViewById(R.id.div2);
        // Show-off previews get no divider dragging and no tap-to-pick.
        if (!forShowOffOnly) {
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);
            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);
            ImageUtils.blinkMe(getActivity(), div1);
        }

        super.onViewCreated(view, savedInstanceState);
        // Posted so optimizeLayout runs after the first layout pass.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });
        // Must run before setImageBitmap, which hands gdetector to each MultiTouchListener; a
        // later call would pass null.
        initGd();
        // Each cell is filled only if the list has an entry for it; null entries are skipped
        // inside both helpers.
        if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(0),img1);
            createGLViewForImage(view, img1, ImageGalleryActivity.selectedBitmaps.get(0));
        }
        if (ImageGalleryActivity.selectedBitmaps.size() > 1) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(1),img2);
            createGLViewForImage(view, img2, ImageGalleryActivity.selectedBitmaps.get(1));
        }
        if (ImageGalleryActivity.selectedBitmaps.size() > 2) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(2),img3);
            createGLViewForImage(view, img3, ImageGalleryActivity.selectedBitmaps.get(2));
        }
        initPopupWindow();
    }


    /**
     * Does nothing in show-off mode. Otherwise it adds a new GL surface view to glview_container
     * and, once its surface exists, binds it to img on the UI thread, loads the bitmap, and sizes
     * the image to its frame.
     */
    private void createGLViewForImage(View view,
                                      final GLFilterImageView img,
                                      final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            // Ids derive from the clock plus extraCount, so each new view added to the container
            // gets its own id.
            mainImageView.setId((int)System.currentTimeMillis() + extraCount);
            extraCount++;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    // View changes are routed through runOnUiThread because they alter layout
                    // params and scale.
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        getActivity().runOnUiThread(new ImageSetupRunnable());
                    }
                }

                class ImageSetupRunnable implements Runnable {
                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Every cell takes img1's current filter config, so a replaced photo
                        // matches the filter already shown.
                        img.setFilterConfig(img1.getmCurConfig());

                        FrameLayout flContainer = (FrameLayout) img.getParent();
                        final int contWidth = flContainer.getWidth();
                        final int contHeight = flContainer.getHeight();
                        int[] newD = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), contWidth, contHeight);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = newD[0];
                        img.getLayoutParams().height = newD[1];
                        // Both branches pick the larger of scaleX and scaleY so the image covers
                        // its frame. Example: frame 400x300 and newD 400x200 give scaleX 1.0 and
                        // scaleY 1.5, so scale 1.5 fills the height and crops the sides.
                        float scaleX = ((float) contWidth) / newD[0];
                        float scaleY = ((float) contHeight) / newD[1];

                        float scale;
                        if (scaleX > scaleY)
                            scale = ((float) contWidth) / newD[0];
                        else
                            scale = ((float) contHeight) / newD[1];
                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }
            });

            ((RelativeLayout) view.findViewById(R.id.glview_container)).addView(mainImageView);
        }
    }

    /**
     * Makes the collage a square of screen width, places the four containers using Dimensions
     * constants (rl2 starts at S_2P down, rl4 at S_2P across), then posts the padding step so it
     * sees the new sizes.
     */
    private void optimizeLayout(View view) {
        RelativeLayout mrel = view.findViewById(R.id.main_rel);
        mrel.getLayoutParams().width = MainActivity.screenWidth;
        mrel.getLayoutParams().height = MainActivity.screenWidth;
        mrel.invalidate();
        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl2, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl3, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl4, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);

        view.post(new GridPaddingRunnable());
    }

    /**
     * The casts require the three frames to be RoundCornerFrameLayout in the layout.
     */
    @Override
    public void setCornerRadius(int radius) {
        this.curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(radius);
    }

    /**
     * Outer edges get the full padding and inner edges half, so two neighbouring cells leave a gap
     * equal to the outer border. Example: 10dp at density 2 gives 20px; fl1's bottom 10 plus fl2's
     * top 10 make a 20px gap.
     */
    @Override
    public void setGridPadding(int padding) {
        this.curPadding = ImageUtils.dpToPx(getActivity(), padding);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        params1.setMargins(curPadding, curPadding, curPadding, curPadding / 2);
        fl1.setLayoutParams(params1);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        params2.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding);
        fl2.setLayoutParams(params2);
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        params3.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding);
        fl3.setLayoutParams(params3);

        // Dividers are kept at least 20dp thick so they stay easy to grab, even when the visible
        // gap is thinner; this also changes the stored curPadding.
        if (padding < 20)
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        this.div1.getLayoutParams().height = curPadding;
        // Centres div1 on rl1's bottom edge: rl1 height 540 and curPadding 40 put div1 at y 520.
        this.div1.setY((rl1.getHeight() - curPadding / 2));
        this.div2.getLayoutParams().width = curPadding;
        this.div2.setX((rl3.getWidth() - curPadding / 2));
    }

    /**
     * All three cells share one filter.
     */
    @Override
    public void setFilterConfig(String config) {
        img1.setFilterConfig(config);
        img2.setFilterConfig(config);
        img3.setFilterConfig(config);
    }

    /**
     * Effect progress is ignored by this layout.
     */
    @Override
    public void setEffectProgress(int effectConfigIndex, int progress) {

    }

    @Override
    public void setFilterProgress(float progress) {
        img1.setFilterProgress(progress);
        img2.setFilterProgress(progress);
        img3.setFilterProgress(progress);
    }

    /**
     * Returns the index unchanged.
     */
    @Override
    public int setEffectConfigIndex(int orgEffectConfigIndex) {
        return orgEffectConfigIndex;
    }

    /**
     * Reapplies whatever curPadding holds at the time it runs.
     */
    class GridPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    /**
     * Only the two dividers use this listener. Down highlights the divider and records the touch
     * point; each move resizes the two containers on either side by the delta and shifts the
     * second container and the divider with it. Returning true keeps the gesture's later events
     * coming here.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        float x;
        float y;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.bringToFront();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = motionEvent.getX();
                tY = motionEvent.getY();
                break;

            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;

            case MotionEvent.ACTION_MOVE:
                x = motionEvent.getX();
                y = motionEvent.getY();

                // Delta is start minus current, so dragging down 30px gives yAdd -30: rl1 grows by
                // 30, rl2 shrinks by 30, and both rl2 and div1 move down 30.
                int xAdd = (int) (tX - x);
                int yAdd = (int) (tY - y);
                Log.i("movetest", "tX : " + tX + "  x : " + x + "  dx : " + xAdd);

                view.bringToFront();
                // A move is dropped when the divider's top would go above zero or its far edge
                // would pass the end of rl2 (for div1) or rl4 (for div2).
                if (view.getId() == R.id.div1 && (((view.getY() - yAdd + view.getHeight()) > (rl2.getY() + rl2.getHeight())) || ((view.getY() - yAdd) < 0)))
                {
                    // horizontal divider would leave the collage: ignore the move
                }
                else if (view.getId() == R.id.div2 && (((view.getX() - xAdd + view.getWidth()) > (rl4.getX() + rl4.getWidth())) || ((view.getX() - xAdd) < 0)))
                {
                    // vertical divider would leave the collage: ignore the move
                }
                else
                {
                    if(view.getId() == R.id.div2) {
                        rl3.getLayoutParams().width = (rl3.getLayoutParams().width - xAdd);
                        // A container with negative width is hidden with GONE; zero width stays
                        // VISIBLE.
                        if(rl3.getLayoutParams().width >= 0){
                            rl3.setVisibility(View.VISIBLE);
                        } else {
                            rl3.setVisibility(View.GONE);
                        }
                        rl4.getLayoutParams().width = (rl4.getLayoutParams().width + xAdd);
                        if(rl4.getLayoutParams().width >= 0){
                            rl4.setVisibility(View.VISIBLE);
                        } else {
                            rl4.setVisibility(View.GONE);
                        }
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                        // Shifting rl4 by the same delta keeps its right edge fixed while its left
                        // edge follows the divider.
                        rl4.setX(rl4.getX() - xAdd);
                        view.setX((view.getX() - xAdd));
                    } else {
                        rl1.getLayoutParams().height = (rl1.getLayoutParams().height - yAdd);
                        if(rl1.getLayoutParams().height >= 0){
                            rl1.setVisibility(View.VISIBLE);
                        } else {
                            rl1.setVisibility(View.GONE);
                        }
                        rl2.getLayoutParams().height = (rl2.getLayoutParams().height + yAdd);
                        if(rl2.getLayoutParams().height >= 0){
                            rl2.setVisibility(View.VISIBLE);
                        } else {
                            rl2.setVisibility(View.GONE);
                        }
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                        rl2.setY(rl2.getY() - yAdd);
                        view.setY(view.getY() - yAdd);
                    }
                    // requestLayout makes the changed layout params take effect.
                    view.requestLayout();
                    view.postInvalidate();
                }
                break;

        }
        return true;
    }

    /**
     * MultiTouchListener reports the touched image here; the popup's open and edit actions act on
     * this view.
     */
    @Override
    public void onTouchCallback(View view) {
        focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View view) {

    }

    /**
     * A tap on a cell marks it focused and opens the picker with request 533, the code that also
     * pads the shared list.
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
        }
    }

    /**
     * The chooser wraps an ACTION_PICK for any image type; because the fragment starts it, the
     * result returns to this fragment's onActivityResult.
     */
    private void onGalleryButtonClick(int requestCode) {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(photoPickerIntent, getResources().getString(R.string.select_picture)), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results, such as a cancelled picker, change nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // 533: new picture, 633: replaced picture, 733: edited picture
            if (requestCode == 533) {
                try {
                    // A failed read is printed and the cell keeps its old photo.
                    Bitmap bm = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 3) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // storeBitmap uses List.set, which needs the index to exist; the padding loop
                    // above guarantees all three slots.
                    storeBitmap(focusedView, bm);
                    setImageBitmap(bm,(ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bm);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == 633) {
                try {
                    // Request 633 skips setImageBitmap, so the cell's earlier listener setup is
                    // kept; only the stored bitmap and the new GL view change.
                    Bitmap bm = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    storeBitmap(focusedView,bm);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, bm);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == 733) {
                // The copy keeps the stored bitmap separate from PhotoEditor.resultBitmap.
                Bitmap bm = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(),true);
                storeBitmap(focusedView,bm);
                createGLViewForImage(view, (GLFilterImageView) focusedView, bm);
            }
        }
    }

    /**
     * Show-off cells crop to fill; interactive cells fit the whole photo and get a
     * MultiTouchListener with rotation and the double-tap detector.
     */
    private void setImageBitmap(Bitmap bm, ImageView img) {
        if (bm == null) return; // an empty cell's place
        img.setImageBitmap(bm);
        img.getLayoutParams().width = Dimensions.MATCH_PARENT;
        img.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if(forShowOffOnly){
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setOnTouchListener(new MultiTouchListener().enableRotation(true).setOnTouchCallbackListener(this).setGestureListener(gdetector));
        }
    }

    /**
     * Turns a double tap on a photo into the edit popup; onDown returns true so GestureDetector
     * keeps tracking the gesture long enough to see the second tap.
     */
    class DoubleTapPopupListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Dismissing first lets a second double tap move the popup to the new spot; raw
            // coordinates are screen positions, matching showAtLocation.
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing())
                    mPopupWindow.dismiss();
                int x = (int) e.getRawX();
                int y = (int) e.getRawY();
                RelativeLayout rmain = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(rmain, Gravity.TOP | Gravity.LEFT, x, y);
            }
            return true;
        }
    }

    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new DoubleTapPopupListener());
    }

    /**
     * Builds the popup once per view creation; its open item repicks via 633, the view with id
     * delete opens the editor, and cancel only closes it.
     */
    private void initPopupWindow() {
        LayoutInflater mLayoutInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mLayoutInflater.inflate(R.layout.popup_dialog, null);

        // Creation of popup
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // setElevation exists only from Lollipop on, so older devices show the popup without a
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.setElevation(5.0f);
        }
        TextView tedit = view.findViewById(R.id.delete);
        TextView tcancel = view.findViewById(R.id.cancel);
        TextView topen = view.findViewById(R.id.open);
        topen.setOnClickListener(new OpenGalleryClickListener());
        tedit.setOnClickListener(new EditPhotoClickListener());
        tcancel.setOnClickListener(new DismissPopupClickListener());
    }

    /**
     * Replaces the focused photo through the picker, returning with request 633.
     */
    class OpenGalleryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Hands a copy of the focused photo to PhotoEditor through its static bitmap field; the edited
     * result comes back with request 733.
     */
    class EditPhotoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            Bitmap bm = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = bm.copy(bm.getConfig(),true);
            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, 733);
        }
    }

    /**
     * Maps the focused image to its list slot; a view that is none of the three stores nothing.
     */
    private void storeBitmap(View focusedView, Bitmap bm) {
        if(focusedView == img1)
            ImageGalleryActivity.selectedBitmaps.set(0,bm);
        if(focusedView == img2)
            ImageGalleryActivity.selectedBitmaps.set(1,bm);
        if(focusedView == img3)
            ImageGalleryActivity.selectedBitmaps.set(2,bm);
    }

    /**
     * Returns a copy of the focused cell's bitmap; the slot must hold a bitmap, since copy is
     * called on it directly.
     */
    private Bitmap getStoredBitmap(View focusedView) {
        Bitmap bm = null;
        if(focusedView == img1)
            bm = ImageGalleryActivity.selectedBitmaps.get(0);
        if(focusedView == img2)
            bm = ImageGalleryActivity.selectedBitmaps.get(1);
        if(focusedView == img3)
            bm = ImageGalleryActivity.selectedBitmaps.get(2);
        return bm.copy(bm.getConfig(),true);
    }

    /**
     * Cancel closes the popup without changing the focused photo.
     */
    class DismissPopupClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
        }
    }
}
