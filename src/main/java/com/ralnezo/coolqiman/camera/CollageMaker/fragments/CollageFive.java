/*
 * Builds a square collage of three photo cells from the shared
 * ImageGalleryActivity.selectedBitmaps list, where list index 0, 1 and 2 map to img1, img2 and
 * img3. onViewCreated binds the views, posts the sizing pass and loads each cell's bitmap, with a
 * GL surface for filtering. Unless the show-off flag is set, taps, double-tap popups and two
 * draggable dividers let the user resize cells or replace and edit photos. Results from the picker
 * (533, 633) or PhotoEditor (733) come back through onActivityResult, which writes them into the
 * shared list via storeBitmap and rebuilds the cell's GL view. focusedView decides which cell each
 * action targets.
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
 * Collage fragment with three image cells; it also receives its own divider touches, image clicks
 * and MultiTouchListener callbacks.
 */
public class CollageFive extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * Root view saved in onViewCreated; popup placement and later GL view creation look up
     * children through it.
     */
    private View view;
    /**
     * rl1/rl2 sit side by side and are resized by div1, rl3/rl4 are stacked and resized by div2;
     * see optimizeLayout.
     */
    private RelativeLayout rl1, rl2, rl3, rl4;
    private FrameLayout fl1, fl2, fl3;
    /**
     * Padding as last applied; it starts as the default_padding integer resource and is reapplied
     * once layout is done.
     */
    private int curPadding = 0;
    private int curRadius = 0;
    private GLFilterImageView img1;
    private GLFilterImageView img2;
    private GLFilterImageView img3;
    private View div1, div2;

    /**
     * Cell that the next picker, popup or editor result applies to; set by a click on an image or
     * by the multi-touch callback.
     */
    private View focusedView;
    private PopupWindow mPopupWindow;
    /**
     * When true the collage is display-only: no divider dragging, no clicks, no GL views, and
     * images are center-cropped.
     */
    private boolean forShowOffOnly;

    /**
     * Factory method for this fragment class. Constructs a new fragment with the given show-off flag.
     */
    public static CollageFive newInstance(boolean forShowOffOnly) {
        // The flag travels in the arguments Bundle and is read back in onViewCreated.
        CollageFive fragment = new CollageFive();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_5, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        // Read before optimizeLayout runs, because the posted GridPaddingRunnable passes this
        // value to setGridPadding.
        this.curPadding = getActivity().getResources().getInteger(R.integer.default_padding);

        forShowOffOnly = getArguments().getBoolean("forShowOffOnly");
        // get all the layouts
        rl1 = view.findViewById(R.id.rl1);
        rl2 = view.findViewById(R.id.rl2);
        rl3 = view.findViewById(R.id.rl3);
        rl4 = view.findViewById(R.id.rl4);

        //get all frames
        fl1 = view.findViewById(R.id.fl1);
        fl2 = view.findViewById(R.id.fl2);
        fl3 = view.findViewById(R.id.fl3);

        //get all the imageview
        img1 = view.findViewById(R.id.img1);
        img2 = view.findViewById(R.id.img2);
        img3 = view.findViewById(R.id.img3);

        div1 = view.findViewById(R.id.div1);
        div2 = view.findViewById(R.id.div2);

        // Interaction is wired only for the editable collage; a display-only instance never gets
        // touch or click listeners here.
        if (!forShowOffOnly) {
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);
            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);
            ImageUtils.blinkMe(getActivity(), div1);
        }

        super.onViewCreated(view, savedInstanceState);
        // Sizes depend on MainActivity.screenWidth and on measured child widths, so the pass waits
        // until the view is laid out.
        view.post(new Runnable() {
            // Post so the layout is optimized once the view has been laid out
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });
        // Must run before the setImageBitmap calls below, because setImageBitmap hands gdetector
        // to each cell's MultiTouchListener.
        initGd();

        // Each cell loads only if the list reaches its index; with one selected photo only img1 is
        // filled and img2/img3 stay empty.
        if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(0), img1);
            createGLViewForImage(view, img1, ImageGalleryActivity.selectedBitmaps.get(0));
        }
        if (ImageGalleryActivity.selectedBitmaps.size() > 1) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(1), img2);
            createGLViewForImage(view, img2, ImageGalleryActivity.selectedBitmaps.get(1));
        }
        if (ImageGalleryActivity.selectedBitmaps.size() > 2) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(2), img3);
            createGLViewForImage(view, img3, ImageGalleryActivity.selectedBitmaps.get(2));
        }
        initPopupWindow();
    }

    /**
     * Added to the current time to build a view id for each new GL surface, so that two surfaces
     * created within one millisecond still get different ids.
     */
    int extraCount = 1;

    /**
     * Creates an ImageGLSurfaceView for a cell and, once its surface exists, binds it to the cell
     * and sizes the cell to fill its frame. A null bitmap is skipped, and nothing is created in
     * display-only mode.
     */
    private void createGLViewForImage(View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            mainImageView.setId((int) System.currentTimeMillis() + extraCount++);
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        // The surface callback may come off the UI thread, so view changes are
                        // posted to the UI thread with runOnUiThread.
                        getActivity().runOnUiThread(new SetupImageRunnable());
                    }
                }

                class SetupImageRunnable implements Runnable {

                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Every cell takes img1's current filter config, so a newly placed photo
                        // matches the filter already in use.
                        img.setFilterConfig(img1.getmCurConfig());

                        FrameLayout parent = (FrameLayout) (img.getParent());

                        int parentWidth = parent.getWidth();
                        int parentHeight = parent.getHeight();

                        // getResizeDim gives the width and height the cell's layout params take,
                        // from the bitmap and frame sizes.
                        int[] imgSize = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), parentWidth, parentHeight);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = imgSize[0];
                        img.getLayoutParams().height = imgSize[1];

                        float scaleW = (float) parentWidth / imgSize[0];
                        float scaleH = (float) parentHeight / imgSize[1];

                        // The larger ratio makes the image cover the frame on both axes; for a
                        // 500x400 frame and a 500x300 size, scaleW is 1.0 and scaleH is about
                        // 1.33, so 1.33 is used and the image fills the height.
                        float scale = scaleW > scaleH ? scaleW : scaleH;

                        img.setScaleX(scale);
                        img.setScaleY(scale);

                    }
                }
            });
            RelativeLayout glviewContainer = view.findViewById(R.id.glview_container);
            // The GL surface is added to a shared container; the cell image is linked to it
            // through setImageGLSurfaceView.
            glviewContainer.addView(mainImageView);
        }
    }

    /**
     * Makes the collage a square as wide as the screen, places the four panels, and then posts the
     * padding pass so it runs after these sizes take effect.
     */
    private void optimizeLayout(View view) {
        RelativeLayout mainRel = view.findViewById(R.id.main_rel);
        mainRel.getLayoutParams().width = MainActivity.screenWidth;
        mainRel.getLayoutParams().height = MainActivity.screenWidth;

        mainRel.invalidate();

        // rl1 and rl2 are equal-width columns, rl2 offset by one column width; rl3 and rl4 are
        // equal-height rows, rl4 offset by one row height.
        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl4, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);

        view.post(new GridPaddingRunnable());
    }

    @Override
    public void setCornerRadius(int radius) {
        // Stored before the casts; the layout must declare fl1 to fl3 as RoundCornerFrameLayout or
        // these casts throw.
        curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(radius);
    }

    @Override
    public void setGridPadding(int padding) {
        // The argument is in dp; curPadding holds pixels from here on.
        curPadding = ImageUtils.dpToPx(getActivity(), padding);

        RelativeLayout.LayoutParams llp;
        llp = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        // Outer edges get the full padding and shared edges half, so two neighbouring frames
        // together leave one full padding between them. For 20 px, fl1's right margin of 10 plus
        // fl2's left margin of 10 gives a 20 px gap.
        llp.setMargins(curPadding, curPadding, curPadding / 2, curPadding);
        fl1.setLayoutParams(llp);

        llp = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        llp.setMargins(curPadding / 2, curPadding, curPadding, curPadding / 2);
        fl2.setLayoutParams(llp);

        llp = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        llp.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding);
        fl3.setLayoutParams(llp);

        // Dividers stay at least 20 dp thick so they remain easy to grab; this overrides
        // curPadding after the frame margins are already set.
        if (padding < 20) {
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }
        div1.getLayoutParams().width = curPadding;
        // Centers each divider on the seam: div1 on rl1's right edge and div2 on rl3's bottom
        // edge.
        div1.setX(rl1.getWidth() - curPadding / 2);

        div2.getLayoutParams().height = curPadding;
        div2.setY(rl3.getHeight() - curPadding / 2);
    }

    @Override
    public void setFilterConfig(String config) {
        img1.setFilterConfig(config);
        img2.setFilterConfig(config);
        img3.setFilterConfig(config);
    }

    @Override
    public void setEffectProgress(int index, int progress) {
    }

    /**
     * Filter intensity is passed unchanged to all three cells.
     */
    @Override
    public void setFilterProgress(float progress) {
        img1.setFilterProgress(progress);
        img2.setFilterProgress(progress);
        img3.setFilterProgress(progress);
    }

    @Override
    public int setEffectConfigIndex(int index) {
        return index;
    }

    /**
     * Touch position inside the divider at ACTION_DOWN; each move measures from it, and because
     * the divider moves along with the finger, the same grab point stays under the finger.
     */
    private float tX = 0, tY = 0;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        float x;
        float y;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                view.bringToFront();
                // Highlights the divider while it is held; ACTION_UP clears the highlight.
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = motionEvent.getX();
                tY = motionEvent.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                x = motionEvent.getX();
                y = motionEvent.getY();

                // Positive when the finger moved left or up. Grabbed at x=10 and moved to x=25, dX
                // is -15: rl1 grows by 15, rl2 shrinks by 15, and rl2 and div1 shift right by 15.
                int dX = (int) (tX - x);
                int dY = (int) (tY - y);

                Log.i("movetest", "tX : " + tX + "  x : " + x + "  dx : " + dX);

                view.bringToFront();
                // Drops a move that would push div1's right edge past rl2's right edge or its left
                // edge below zero.
                if (view.getId() == R.id.div1 && (view.getX() - dX + view.getWidth() > (rl2.getX() + rl2.getWidth()) || view.getX() - dX < 0)) {
                    // keep the vertical divider inside the collage
                    break;
                }
                if (view.getId() == R.id.div2) {
                    // The move applies only while div2 stays between the top of the collage and
                    // rl4's bottom edge.
                    if ((view.getY() - dY + view.getHeight()) <= (rl4.getY() + rl4.getHeight()) && (view.getY() - dY) >= 0) {

                        // rl3 gives up as much height as rl4 gains, so the combined height stays
                        // constant; a panel whose height goes negative is hidden with GONE.
                        rl3.getLayoutParams().height = rl3.getLayoutParams().height - dY;
                        if (rl3.getLayoutParams().height >= 0) {
                            rl3.setVisibility(View.VISIBLE);
                        } else {
                            rl3.setVisibility(View.GONE);
                        }

                        rl4.getLayoutParams().height = rl4.getLayoutParams().height + dY;
                        if (rl4.getLayoutParams().height >= 0) {
                            rl4.setVisibility(View.VISIBLE);
                        } else {
                            rl4.setVisibility(View.GONE);
                        }

                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                        // rl4 and the divider both shift by -dY so the lower row's top edge
                        // follows the divider.
                        rl4.setY(rl4.getY() - dY);

                        view.setY(view.getY() - dY);
                        view.requestLayout();
                        view.postInvalidate();
                    }
                    // the horizontal divider only moves vertically
                    break;
                }

                // Only div1 reaches here: rl1 loses dX of width and rl2 gains it, and a negative
                // width hides the panel.
                rl1.getLayoutParams().width = rl1.getLayoutParams().width - dX;
                if (rl1.getLayoutParams().width >= 0) {
                    rl1.setVisibility(View.VISIBLE);
                } else {
                    rl1.setVisibility(View.GONE);
                }

                rl2.getLayoutParams().width = rl2.getLayoutParams().width + dX;
                if (rl2.getLayoutParams().width >= 0) {
                    rl2.setVisibility(View.VISIBLE);
                } else {
                    rl2.setVisibility(View.GONE);
                }

                Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                // rl2 and the divider both shift by -dX so the right column's left edge follows
                // the divider.
                rl2.setX(rl2.getX() - dX);

                rl2.requestLayout();
                rl2.postInvalidate();

                view.setX(view.getX() - dX);
                view.requestLayout();
                view.postInvalidate();
            }
        }
        return true;
    }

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
     * Opens a chooser for any image type, and the result comes back to onActivityResult with the
     * given request code.
     */
    private void onGalleryButtonClick(int requestCode) {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.select_picture)), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 533) {
                try {
                    // Fetch a resampled Bitmap for the picked picture
                    final Bitmap selectedImg = ImageUtils.getResampleImageBitmap(imageReturnedIntent.getData(), getActivity(), MainActivity.screenWidth);

                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 3) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, selectedImg);
                    setImageBitmap(selectedImg, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, selectedImg);

                } catch (IOException e) {
                    // A failed decode is logged and the cell keeps its old content.
                    e.printStackTrace();
                }
            }

            if (requestCode == 633) {
                try {
                    // Fetch a resampled Bitmap for the picked picture
                    final Bitmap selectedImg = ImageUtils.getResampleImageBitmap(imageReturnedIntent.getData(), getActivity(), MainActivity.screenWidth);

                    storeBitmap(focusedView, selectedImg);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, selectedImg);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (requestCode == 733) {
                // The editor publishes its output in the static PhotoEditor.resultBitmap, and a
                // mutable copy is stored so later edits do not share that object.
                Bitmap selectedImg = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, selectedImg);
                createGLViewForImage(view, (GLFilterImageView) focusedView, selectedImg);
            }
        }
    }

    /**
     * Shows a bitmap in its cell at full frame size and, in edit mode, attaches a
     * MultiTouchListener with rotation, the focus callback and the double-tap detector.
     */
    private void setImageBitmap(Bitmap bitmap, ImageView imgView) {
        if (bitmap == null) return; // an empty cell's place
        imgView.setImageBitmap(bitmap);
        imgView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imgView.getLayoutParams().height = Dimensions.MATCH_PARENT;

        if (forShowOffOnly) {
            // Display-only cells are center-cropped to fill their frame; editable cells are
            // fit-centered so the user can move and scale the whole photo.
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            MultiTouchListener touchListener = new MultiTouchListener()
                    .enableRotation(true)
                    .setOnTouchCallbackListener(this)
                    .setGestureListener(gdetector);
            imgView.setOnTouchListener(touchListener);
        }
    }

    @Override
    public void onTouchCallback(View touchedView) {
        focusedView = touchedView;
    }

    @Override
    public void onTouchUpCallback(View touchedView) {

    }

    /**
     * Reapplies the stored padding after optimizeLayout has sized the panels; setGridPadding reads
     * rl1 and rl3 sizes to place the dividers.
     */
    class GridPaddingRunnable implements Runnable {

        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    private GestureDetector gdetector;

    private void initGd() {
        // A shared detector for all cells; double taps on any image open the popup through
        // PopupGestureListener.
        gdetector = new GestureDetector(getActivity(), new PopupGestureListener());
    }

    /**
     * Inflates the popup once and reuses it for each double tap; the view with id delete runs the
     * edit action, and open runs the picker.
     */
    private void initPopupWindow() {

        LayoutInflater layoutinflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutinflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setElevation exists only from API 21 on.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }

        TextView editButton = popupView.findViewById(R.id.delete);
        TextView cancelButton = popupView.findViewById(R.id.cancel);
        TextView openButton = popupView.findViewById(R.id.open);

        openButton.setOnClickListener(new OpenGalleryClickListener());
        editButton.setOnClickListener(new EditClickListener());
        cancelButton.setOnClickListener(new CancelClickListener());
    }

    /**
     * Replaces the focused cell's photo through the picker, with result code 633.
     */
    class OpenGalleryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Passes a mutable copy of the focused cell's stored bitmap to PhotoEditor through its static
     * field, then waits for result 733.
     */
    class EditClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            Bitmap selectedImg = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = selectedImg.copy(selectedImg.getConfig(), true);

            Intent i = new Intent(getActivity(), PhotoEditor.class);
            i.setAction(Intent.ACTION_MAIN);
            startActivityForResult(i, 733);
        }
    }

    class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Shows the popup at the screen coordinates of a double tap, first dismissing any popup still
     * open so it reappears at the new spot.
     */
    class PopupGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                int clickPositionX = (int) e.getRawX();
                int clickPositionY = (int) e.getRawY();
                RelativeLayout relativeLayout = view.findViewById(R.id.main_rel);
                // Raw coordinates are screen-relative, which matches showAtLocation with TOP|LEFT
                // gravity.
                mPopupWindow.showAtLocation(relativeLayout, Gravity.TOP | Gravity.LEFT, clickPositionX, clickPositionY);
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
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
    }

    /**
     * Maps a cell to its list index (img1 to 0, img2 to 1, img3 to 2); any other view changes
     * nothing.
     */
    private void storeBitmap(View focusedView, Bitmap selectedImg) {
        if (focusedView == img1) {
            ImageGalleryActivity.selectedBitmaps.set(0, selectedImg);
        }
        if (focusedView == img2) {
            ImageGalleryActivity.selectedBitmaps.set(1, selectedImg);
        }
        if (focusedView == img3) {
            ImageGalleryActivity.selectedBitmaps.set(2, selectedImg);
        }
    }

    /**
     * Reads the focused cell's bitmap by the same index mapping and returns a mutable copy, so the
     * editor never changes the stored bitmap itself.
     */
    private Bitmap getStoredBitmap(View focusedView) {
        Bitmap bitmap = null;
        if (focusedView == img1) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(0);
        }
        if (focusedView == img2) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(1);
        }
        if (focusedView == img3) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(2);
        }
        bitmap = bitmap.copy(bitmap.getConfig(), true);
        return bitmap;
    }
}
