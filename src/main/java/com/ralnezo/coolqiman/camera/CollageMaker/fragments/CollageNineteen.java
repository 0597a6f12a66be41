/*
 * Builds an editable four-photo collage: a top cell and three side-by-side cells below, with
 * draggable dividers that trade size between neighbouring cells. Photos come from the shared
 * ImageGalleryActivity.selectedBitmaps list, where indices 0 to 3 belong to img1 to img4. In edit
 * mode each loaded bitmap also gets an ImageGLSurfaceView in glview_container, so the filter
 * config and progress set through CollageInterface are drawn on it. Tapping a cell starts the
 * image picker, and a double tap on a photo shows a popup to replace or edit it, with results
 * coming back through onActivityResult. Sizing runs in posted steps: optimizeLayout sets the cell
 * sizes, then GridPaddingRunnable applies margins and places the dividers.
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
 * Collage fragment whose cells are resized by dragging the dividers between them.
 */

public class CollageNineteen extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {
    /**
     * Holds the default_padding resource value until setGridPadding converts it to pixels; after
     * that call it holds the divider thickness, which is at least 20dp.
     */
    private int curPadding = 0;
    private int curRadius = 0;

    /**
     * div1 trades height between rl1 and rl2, div2 trades width between rl3 and rl4, and div3
     * trades width between rl4 and rl5.
     */
    private RelativeLayout rl1, rl2, rl3, rl4, rl5;
    /**
     * Frames around the images; their margins form the grid padding, and setCornerRadius casts
     * them to RoundCornerFrameLayout.
     */
    private FrameLayout fl1, fl2, fl3, fl4;
    /**
     * img1 to img4 map to selectedBitmaps indices 0 to 3 in storeBitmap and getStoredBitmap,
     * matched by identity.
     */
    private GLFilterImageView img1, img2, img3, img4;
    private View div1, div2, div3;
    /**
     * When true the collage is a preview: it gets no listeners, no GL views, and its images use
     * CENTER_CROP.
     */
    private boolean forShowOffOnly;

    private View view;
    private GestureDetector gdetector;
    /**
     * The cell that picker and editor results are written to; it is set by onClick and by
     * onTouchCallback.
     */
    private View focusedView;
    private PopupWindow mPopupWindow;

    /**
     * Added to the timestamp-based GL view id and bumped each time, so two views created in the
     * same millisecond still get different ids.
     */
    int extraCount = 1;

    /**
     * onViewCreated reads the flag back from the arguments, so the fragment has to be created here
     * and not through the bare constructor.
     */
    public static CollageNineteen newInstance(boolean forShowOffOnly) {
        CollageNineteen fragment = new CollageNineteen();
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
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_collage_19, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        // The value is treated as dp, because GridPaddingRunnable passes it to setGridPadding,
        // which converts it.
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
        // Posted so the sizing runs on a later pass of the UI loop, after the view has been
        // attached.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        // This has to run before the setImageBitmap calls below, because they hand gdetector to
        // each image's MultiTouchListener.
        initGd();

        // Up to four selected bitmaps fill the cells in order, and any cells left over stay empty.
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
        if (ImageGalleryActivity.selectedBitmaps.size() > 3) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(3), img4);
            createGLViewForImage(view, img4, ImageGalleryActivity.selectedBitmaps.get(3));
        }
        // The popup is built last; onDoubleTap checks mPopupWindow for null before using it.
        initPopupWindow();
    }

    /**
     * Does nothing in preview mode. Otherwise it adds a GL surface view whose surface-created
     * callback binds that surface and the bitmap to the cell, then sizes the image to cover its
     * frame.
     */
    private void createGLViewForImage(View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());

            // The long timestamp is cast to int, so only its low 32 bits form the id.
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount++;

            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        // runOnUiThread moves the view changes that follow onto the UI thread.
                        getActivity().runOnUiThread(new ImageLayoutRunnable());
                    }
                }

                class ImageLayoutRunnable implements Runnable {
                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Copies img1's current filter config, so a newly placed image shows the
                        // same filter as the other cells.
                        img.setFilterConfig(img1.getmCurConfig());
                        FrameLayout fl = (FrameLayout) img.getParent();
                        int containerWidth = fl.getWidth();
                        int containerHeight = fl.getHeight();

                        // getResizeDim's result supplies the image's layout width and height; the
                        // scale below is measured against it.
                        int[] dim = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), containerWidth, containerHeight);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = dim[0];
                        img.getLayoutParams().height = dim[1];

                        float currentScale = 1.0f;
                        float scaleX = 1.0f;
                        float scaleY = 1.0f;

                        scaleX = containerWidth / (float) dim[0];
                        scaleY = containerHeight / (float) dim[1];

                        // Takes the larger ratio so the image covers the frame on both axes. For
                        // example, a 400x300 frame with dim 400x200 gives scaleX 1 and scaleY 1.5,
                        // and scaling by 1.5 yields 600x300.
                        if (scaleX > scaleY) {
                            currentScale = containerWidth / (float) dim[0];
                        } else {
                            currentScale = containerHeight / (float) dim[1];
                        }
                        img.setScaleX(currentScale);
                        img.setScaleY(currentScale);
                    }
                }
            });
            ((RelativeLayout) view.findViewById(R.id.glview_container)).addView(mainImageView);
        }
    }

    /**
     * Makes the collage a square with the screen width as its side, places the five regions with
     * ImageUtils.optimizeView, then posts GridPaddingRunnable.
     */
    private void optimizeLayout(View view) {
        RelativeLayout main = view.findViewById(R.id.main_rel);
        main.getLayoutParams().width = MainActivity.screenWidth;
        main.getLayoutParams().height = MainActivity.screenWidth;

        main.invalidate();

        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl2, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl3, 0, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl4, Dimensions.S_3P, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl5, Dimensions.S_3P * 2, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);
        // Posted because setGridPadding reads rl1.getHeight, rl3.getWidth and rl4.getX, which
        // should reflect the sizes just set.
        view.post(new GridPaddingRunnable());
    }

    @Override
    public void setCornerRadius(int curRadius) {
        this.curRadius = curRadius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(curRadius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(curRadius);
    }

    @Override
    public void setGridPadding(int padding) {
        curPadding = ImageUtils.dpToPx(getActivity(), padding);
        RelativeLayout.LayoutParams fl1Params = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        fl1Params.setMargins(curPadding, curPadding, curPadding, curPadding / 2);
        RelativeLayout.LayoutParams fl2Params = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        fl2Params.setMargins(curPadding, curPadding / 2, curPadding / 2, curPadding);
        RelativeLayout.LayoutParams fl3Params = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        fl3Params.setMargins(curPadding / 2, curPadding / 2, curPadding / 2, curPadding);
        RelativeLayout.LayoutParams fl4Params = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        fl4Params.setMargins(curPadding / 2, curPadding / 2, curPadding, curPadding);
        fl1.setLayoutParams(fl1Params);
        fl2.setLayoutParams(fl2Params);
        fl3.setLayoutParams(fl3Params);
        fl4.setLayoutParams(fl4Params);

        // Dividers stay at least 20dp thick so they can still be dragged
        if (padding < 20) {
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }

        // div1 is a horizontal bar, so its thickness is a height; div2 and div3 are vertical, so
        // theirs is a width.
        div1.getLayoutParams().height = curPadding;
        div2.getLayoutParams().width = curPadding;
        div3.getLayoutParams().width = curPadding;

        // Centres each divider on its cell boundary by subtracting half its thickness. For
        // example, with a 40px divider and rl1 400px tall, div1 sits at y 380.
        div1.setY(rl1.getHeight() - curPadding / 2);
        div2.setX(rl3.getWidth() - curPadding / 2);
        div3.setX(rl4.getX() + rl4.getWidth() - curPadding / 2);
    }

    @Override
    public void setFilterConfig(String config) {
        // One config is applied to all four cells, so the collage always shows a single filter.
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
    public void onTouchUpCallback(View view) {

    }

    @Override
    public int setEffectConfigIndex(int index) {
        return index;
    }

    @Override
    public void setEffectProgress(int index, int progress) {

    }

    /**
     * The touch-down position inside the divider, in the divider's own coordinates. Each move
     * shifts the divider by the delta, so the finger returns to about this local point, and tY - y
     * measures only the movement since the last event.
     */
    private float tX = 0;
    private float tY = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Brings the divider in front of the cells so it is drawn above them while
                // dragged.
                v.bringToFront();
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));

                tX = event.getX();
                tY = event.getY();

                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();

                // A positive delta means the finger moved up or left. For example, if the finger
                // rises 10px, dY is 10, so rl1 shrinks by 10, rl2 grows by 10 and moves up 10, and
                // div1 moves up 10.
                int dY = (int) (tY - y);
                int dX = (int) (tX - x);

                Log.i("movetest", "tX : " + tX + "  x : " + x + "  dx : " + dX);
                v.bringToFront();
                if (v.getId() == R.id.div1) {
                    // Moves are refused if the divider would go past rl2's bottom edge or above
                    // the top. A refused move falls through the later id checks and reaches the
                    // break.
                    if ((v.getY() - dY + v.getHeight()) > (rl2.getY() + rl2.getHeight()) || (v.getY() - dY) < 0) {
                    } else {
                        rl1.getLayoutParams().height = rl1.getLayoutParams().height - dY;
                        // A region whose size goes negative is hidden with GONE and shown again
                        // once its size is back at zero or more.
                        if (rl1.getLayoutParams().height >= 0)
                            rl1.setVisibility(View.VISIBLE);
                        else
                            rl1.setVisibility(View.GONE);
                        rl2.getLayoutParams().height = rl2.getLayoutParams().height + dY;
                        if (rl2.getLayoutParams().height >= 0)
                            rl2.setVisibility(View.VISIBLE);
                        else
                            rl2.setVisibility(View.GONE);
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                        // Moving rl2 up by the same amount it grew keeps its bottom edge in place.
                        rl2.setY(rl2.getY() - dY);
                        v.setY(v.getY() - dY);

                        v.requestLayout();
                        v.postInvalidate();

                        return true;
                    }
                }
                if (v.getId() == R.id.div2) {
                    // div2 may move between the left edge and div3's right edge.
                    if ((v.getX() - dX + v.getWidth()) > (div3.getX() + div3.getWidth()) || (v.getX() - dX) < 0) {
                    } else {
                        rl3.getLayoutParams().width = rl3.getLayoutParams().width - dX;
                        if (rl3.getLayoutParams().width >= 0)
                            rl3.setVisibility(View.VISIBLE);
                        else
                            rl3.setVisibility(View.GONE);
                        rl4.getLayoutParams().width = rl4.getLayoutParams().width + dX;
                        if (rl4.getLayoutParams().width >= 0)
                            rl4.setVisibility(View.VISIBLE);
                        else
                            rl4.setVisibility(View.GONE);
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);

                        // rl4 moves left by the amount it grew, so its right edge stays where it
                        // was.
                        rl4.setX(rl4.getX() - dX);
                        v.setX(v.getX() - dX);

                        return true;
                    }
                }
                if (v.getId() == R.id.div3) {
                    // div3 may move between div2's x and rl5's right edge.
                    if ((v.getX() - dX + v.getWidth()) > (rl5.getX() + rl5.getWidth()) || (v.getX() - dX) < div2.getX()) {
                    } else {
                        rl4.getLayoutParams().width = rl4.getLayoutParams().width - dX;
                        if (rl4.getLayoutParams().width >= 0)
                            rl4.setVisibility(View.VISIBLE);
                        else
                            rl4.setVisibility(View.GONE);

                        rl5.getLayoutParams().width = rl5.getLayoutParams().width + dX;
                        if (rl5.getLayoutParams().width >= 0)
                            rl5.setVisibility(View.VISIBLE);
                        else
                            rl5.setVisibility(View.GONE);

                        // rl5 moves by the amount it grew, so its right edge stays fixed.
                        rl5.setX(rl5.getX() - dX);
                        v.setX(v.getX() - dX);

                        v.requestLayout();
                        v.postInvalidate();
                        return true;
                    }
                }
                // the divider would leave its bounds, so it is not moved
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
        }
    }

    /**
     * The request code decides which onActivityResult branch handles the picked image.
     */
    private void onGalleryButtonClick(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 533) {
                try {
                    // The picked image is resampled against the screen width before it is stored.
                    Bitmap b = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 4) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, b);
                    setImageBitmap(b, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, b);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == 633) {
                try {
                    Bitmap b = ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // No padding is added here: the popup's gesture detector is only attached in
                    // setImageBitmap, to cells given a non-null bitmap.
                    storeBitmap(focusedView, b);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, b);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == 733) {
                // The editor hands its result back through the static PhotoEditor.resultBitmap;
                // copy with true makes a separate mutable bitmap for this cell.
                Bitmap b = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, b);
                createGLViewForImage(view, (GLFilterImageView) focusedView, b);
            }
        }
    }

    /**
     * Preview cells crop to fill. Editable cells fit the whole image and get a MultiTouchListener
     * with rotation enabled, this fragment as its callback, and the double-tap gesture detector.
     */
    private void setImageBitmap(Bitmap b, ImageView img) {
        if (b == null) return; // an empty cell's place
        img.setImageBitmap(b);
        img.getLayoutParams().width = Dimensions.MATCH_PARENT;
        img.getLayoutParams().height = Dimensions.MATCH_PARENT;

        if (forShowOffOnly) {
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);

            img.setOnTouchListener(new MultiTouchListener()
                    .enableRotation(true)
                    .setOnTouchCallbackListener(CollageNineteen.this)
                    .setGestureListener(gdetector));
        }
    }

    @Override
    public void onTouchCallback(View v) {
        focusedView = v;
    }

    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new DoubleTapPopupListener());
    }

    class DoubleTapPopupListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returns true so the detector reports the down event as handled.
         */
        public boolean onDown(final MotionEvent e) {
            return true;
        }

        public void onLongPress(final MotionEvent e) {
            super.onLongPress(e);
        }

        /**
         * Dismisses any popup already showing, then shows it again at the tap's raw screen
         * position. TOP|LEFT makes that position an offset from the window's top-left corner.
         */
        public boolean onDoubleTap(final MotionEvent e) {
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) mPopupWindow.dismiss();

                int mainX = (int) (e.getRawX());
                int mainY = (int) (e.getRawY());

                RelativeLayout main = view.findViewById(R.id.main_rel);

                mPopupWindow.showAtLocation(main, Gravity.TOP | Gravity.LEFT, mainX, mainY);
            }
            return true;
        }

        public boolean onDoubleTapEvent(final MotionEvent e) {
            return true;
        }
    }

    /**
     * The view with id delete starts the photo editor, open starts the picker with request 633,
     * and cancel only dismisses the popup. setElevation exists only from API 21 onward.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (Build.VERSION.SDK_INT >= 21) mPopupWindow.setElevation(5.0f);

        TextView edit = popupView.findViewById(R.id.delete);
        TextView cancel = popupView.findViewById(R.id.cancel);
        TextView open = popupView.findViewById(R.id.open);

        open.setOnClickListener(new OpenGalleryClickListener());
        edit.setOnClickListener(new EditPhotoClickListener());
        cancel.setOnClickListener(new DismissPopupClickListener());
    }

    /**
     * Writes by index with set, so the slot for the cell must already exist in selectedBitmaps.
     */
    private void storeBitmap(View currentView, Bitmap b) {
        //Store the edited high resolution bitmap into the array.
        if (currentView == img1) {
            ImageGalleryActivity.selectedBitmaps.set(0, b);
        }
        if (currentView == img2) {
            ImageGalleryActivity.selectedBitmaps.set(1, b);
        }
        if (currentView == img3) {
            ImageGalleryActivity.selectedBitmaps.set(2, b);
        }
        if (currentView == img4) {
            ImageGalleryActivity.selectedBitmaps.set(3, b);
        }
    }

    /**
     * The caller must pass a cell whose slot holds a bitmap. The result is a mutable copy, so the
     * editor's changes do not touch the stored one.
     */
    private Bitmap getStoredBitmap(View currentView) {
        //Get the bitmap for editing on high resolution.
        Bitmap resultbitmap = null;
        if (currentView == img1) {
            resultbitmap = ImageGalleryActivity.selectedBitmaps.get(0);
        }
        if (currentView == img2) {
            resultbitmap = ImageGalleryActivity.selectedBitmaps.get(1);
        }
        if (currentView == img3) {
            resultbitmap = ImageGalleryActivity.selectedBitmaps.get(2);
        }
        if (currentView == img4) {
            resultbitmap = ImageGalleryActivity.selectedBitmaps.get(3);
        }
        return resultbitmap.copy(resultbitmap.getConfig(), true);
    }

    class OpenGalleryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Edits the focused cell's stored full-resolution bitmap, not the scaled view, by passing it
     * to PhotoEditor through its static field. The edited result returns under request 733.
     */
    class EditPhotoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            Bitmap resultBitmap = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = resultBitmap.copy(resultBitmap.getConfig(), true);
            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, 733);
        }
    }

    class DismissPopupClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Reapplies the current padding in a later UI pass; it is posted from optimizeLayout.
     */
    class GridPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }
}
