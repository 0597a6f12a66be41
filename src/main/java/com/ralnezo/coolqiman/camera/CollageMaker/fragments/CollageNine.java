/*
 * Shows a square collage of three full-width rows stacked top to bottom, each holding one photo,
 * with two draggable dividers that trade height between neighbouring rows. Photos live in the
 * shared static list ImageGalleryActivity.selectedBitmaps, where index 0, 1 and 2 belong to img1,
 * img2 and img3. New photos come from the gallery picker or from PhotoEditor through
 * onActivityResult and are written back to that list. For each filled cell, createGLViewForImage
 * adds an ImageGLSurfaceView whose surface callback hands the bitmap to the cell's
 * GLFilterImageView. Padding, corner radius and filter calls from CollageInterface apply to all
 * three cells alike.
 */
package com.ralnezo.coolqiman.camera.CollageMaker.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.LinearLayout;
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

public class CollageNine extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {
    /**
     * Row containers; optimizeLayout stacks them and onTouch resizes and shifts them while a
     * divider is dragged.
     */
    private RelativeLayout rl1, rl2, rl3;
    /**
     * Frames inside the rows; their margins form the visible gap, and they must be
     * RoundCornerFrameLayout instances for setCornerRadius.
     */
    private FrameLayout fl1, fl2, fl3;
    /**
     * Drag handles lying on the boundary between rows 1 and 2 (div1) and rows 2 and 3 (div2).
     */
    private View div1, div2;
    private GLFilterImageView img1, img2, img3;
    private GestureDetector gdetector;
    private PopupWindow mPopupWindow;
    /**
     * Holds the integer resource until setGridPadding first runs; after that it holds the divider
     * thickness in pixels, which is never below 20dp.
     */
    private int curPadding = 0;
    private int curRadius = 0;
    private View view, focusedView;
    /**
     * Y of the finger inside the divider at ACTION_DOWN; each move is measured against it.
     */
    private float tY = 0;
    /**
     * Read from the arguments; when true, the cells get no touch, click or drag listeners and no
     * GL surfaces.
     */
    private boolean forShowOffOnly;
    /**
     * Added to the time-based id and incremented, so two surfaces created in the same millisecond
     * still get different ids.
     */
    int extraCount = 1;

    public CollageNine() {
    }

    /**
     * Keeps the flag in the arguments bundle, which onViewCreated reads back.
     */
    public static CollageNine newInstance(boolean forShowOffOnly) {
        CollageNine collageNine = new CollageNine();
        Bundle args = new Bundle();
        args.putBoolean("forShowOffOnly", forShowOffOnly);
        collageNine.setArguments(args);
        return collageNine;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_9, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        this.view = view;
        // The padding is applied only later by GridPaddingRunnable, once the rows have been laid
        // out.
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);

        forShowOffOnly = getArguments().getBoolean("forShowOffOnly");

        rl1 = view.findViewById(R.id.rl1);
        rl2 = view.findViewById(R.id.rl2);
        rl3 = view.findViewById(R.id.rl3);

        fl1 = view.findViewById(R.id.fl1);
        fl2 = view.findViewById(R.id.fl2);
        fl3 = view.findViewById(R.id.fl3);

        img1 = view.findViewById(R.id.img1);
        img2 = view.findViewById(R.id.img2);
        img3 = view.findViewById(R.id.img3);

        div1 = view.findViewById(R.id.div1);
        div2 = view.findViewById(R.id.div2);

        // Only an interactive collage lets dividers be dragged and cells be tapped to pick a
        // photo.
        if (!forShowOffOnly) {
            div1.setOnTouchListener(this);
            div2.setOnTouchListener(this);

            img1.setOnClickListener(this);
            img2.setOnClickListener(this);
            img3.setOnClickListener(this);

            ImageUtils.blinkMe(getActivity(), div1);
        }

        super.onViewCreated(view, savedInstanceState);

        // Posted so the sizing runs after this callback returns and the views are attached.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });
        // The detector must exist before setImageBitmap runs below, because that method hands
        // gdetector to each cell's MultiTouchListener.
        initGd();
        // A cell is filled only when the list reaches its index; setImageBitmap and
        // createGLViewForImage return at once for a null entry.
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
        // Built last; onDoubleTap does nothing while mPopupWindow is still null.
        initPopupWindow();
    }

    /**
     * Each call adds another surface to glview_container, and the bitmap is bound only once that
     * surface reports it has been created.
     */
    private void createGLViewForImage(final View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount++;

            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        // Posted to the UI thread because the setup below changes view state and
                        // layout params.
                        getActivity().runOnUiThread(new GlImageSetupRunnable());
                    }
                }

                class GlImageSetupRunnable implements Runnable {

                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // A new image takes img1's current filter, so it matches the filter the
                        // collage already shows.
                        img.setFilterConfig(img1.getmCurConfig());

                        FrameLayout fl = (FrameLayout) img.getParent();
                        int cw = fl.getWidth();
                        int ch = fl.getHeight();
                        int[] resizeXY = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), cw, ch);
                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = resizeXY[0];
                        img.getLayoutParams().height = resizeXY[1];
                        // The larger of the two ratios wins. Example: a 300x100 frame and a
                        // 200x200 image give 1.5 and 0.5, so the scale is 1.5 and the image
                        // becomes 300x300, filling the width and spilling past the height.
                        float scale;

                        // scale uniformly so the image covers its frame
                        if ((float) cw / resizeXY[0] > (float) ch / resizeXY[1]) {
                            scale = (float) cw / resizeXY[0];
                        } else {
                            scale = (float) ch / resizeXY[1];
                        }
                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }
            });

            RelativeLayout glview_container = view.findViewById(R.id.glview_container);
            glview_container.addView(mainImageView);
        }
    }

    /**
     * Sizes the collage to a square of the screen width and places the three rows at vertical
     * offsets 0, S_3P and twice S_3P.
     */
    private void optimizeLayout(View view) {
        RelativeLayout rel = view.findViewById(R.id.main_rel);
        rel.getLayoutParams().width = MainActivity.screenWidth;
        rel.getLayoutParams().height = MainActivity.screenWidth;
        rel.invalidate();
        ImageUtils.optimizeView(rl1, 0.0f, 0.0f, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl2, 0.0f, Dimensions.S_3P, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl3, 0.0f, Dimensions.S_3P * 2, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        // Posted again because setGridPadding reads the rows' heights and Y positions, which are
        // only correct after the new params have been laid out.
        view.post(new GridPaddingRunnable());
    }

    class GridPaddingRunnable implements Runnable {

        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    /**
     * Only stored and passed to each frame; a frame that is not a RoundCornerFrameLayout would
     * make the cast throw.
     */
    @Override
    public void setCornerRadius(int radius) {
        curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(radius);
    }

    /**
     * The padding arrives in dp. Outer edges get the full amount and the inner edges get half
     * each, so two neighbours add up to one full gap. Example: 10dp on a 3x-density screen gives
     * 30px, so fl1 has a 15px bottom margin and fl2 a 15px top margin.
     */
    @Override
    public void setGridPadding(int padding) {
        curPadding = ImageUtils.dpToPx(getActivity(), padding);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        params1.setMargins(curPadding, curPadding, curPadding, curPadding / 2);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        params2.setMargins(curPadding, curPadding / 2, curPadding, curPadding / 2);
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        params3.setMargins(curPadding, curPadding / 2, curPadding, curPadding);
        fl1.setLayoutParams(params1);
        fl2.setLayoutParams(params2);
        fl3.setLayoutParams(params3);
        // From here on curPadding is the divider thickness. With a padding of 5, the gap stays 5dp
        // but each divider is 20dp tall.
        if (padding < 20) {
            curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }
        div1.getLayoutParams().height = curPadding;
        div2.getLayoutParams().height = curPadding;
        // Centres each divider on its row boundary. Example: rl1 is 360px tall and the divider is
        // 60px, so div1 sits at 330 and spans 330 to 390.
        div1.setY(rl1.getHeight() - curPadding / 2);
        div2.setY(rl2.getY() + rl2.getHeight() - curPadding / 2);
    }

    /**
     * Hands the position straight back; this collage keeps no per-effect state, and
     * setEffectProgress below is empty.
     */
    @Override
    public int setEffectConfigIndex(int position) {
        return position;
    }

    @Override
    public void setEffectProgress(int effetPosition, int progress) {
    }

    /**
     * img1's config also becomes the starting filter for any image added later.
     */
    @Override
    public void setFilterConfig(String config) {
        img1.setFilterConfig(config);
        img2.setFilterConfig(config);
        img3.setFilterConfig(config);
    }

    @Override
    public void setFilterProgress(float progress) {
        img1.setFilterProgress(progress);
        img2.setFilterProgress(progress);
        img3.setFilterProgress(progress);
    }

    /**
     * Drags a divider. yDiff is positive when the finger moves up. The divider moves by the same
     * amount, so the finger comes back to about tY inside it, and each event applies only the new
     * movement. Example: a touch at y=10 that moves to y=4 gives yDiff=6, so the upper row shrinks
     * by 6, the lower row grows by 6 and shifts up 6, and the divider shifts up 6.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.bringToFront();
                // Highlights the divider while it is held; ACTION_UP makes it transparent again.
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                float cY = event.getY();
                int yDiff = (int) (tY - cY);

                Log.i("movetest", "tY : " + tY + "  y : " + cY + "  dy : " + yDiff);
                view.bringToFront();

                // div1 may not rise above the top of the collage, and its bottom may not pass
                // div2's bottom.
                if (view.getId() == R.id.div1 && view.getY() - yDiff + view.getHeight() <= div2.getY() + div2.getHeight()
                        && view.getY() - yDiff >= 0) {
                    rl1.getLayoutParams().height = rl1.getLayoutParams().height - yDiff;
                    // A height pushed below zero hides the row instead of giving it a negative
                    // size.
                    if (rl1.getLayoutParams().height >= 0) {
                        rl1.setVisibility(View.VISIBLE);
                    } else {
                        rl1.setVisibility(View.GONE);
                    }
                    rl2.getLayoutParams().height = rl2.getLayoutParams().height + yDiff;
                    if (rl2.getLayoutParams().height >= 0) {
                        rl2.setVisibility(View.VISIBLE);
                    } else {
                        rl2.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                    // Row 2 grows by yDiff and moves up by yDiff, so its bottom edge stays where
                    // it was.
                    rl2.setY(rl2.getY() - yDiff);

                    view.setY(view.getY() - yDiff);
                    view.requestLayout();
                    view.postInvalidate();
                } else if ((view.getId() == R.id.div2 && view.getY() - yDiff + view.getHeight() <= rl3.getY() + rl3.getHeight())
                        && (view.getY() - yDiff >= div1.getY())) {
                    rl2.getLayoutParams().height = rl2.getLayoutParams().height - yDiff;
                    if (rl2.getLayoutParams().height >= 0) {
                        rl2.setVisibility(View.VISIBLE);
                    } else {
                        rl2.setVisibility(View.GONE);
                    }
                    rl3.getLayoutParams().height = rl3.getLayoutParams().height + yDiff;
                    if (rl3.getLayoutParams().height >= 0) {
                        rl3.setVisibility(View.VISIBLE);
                    } else {
                        rl3.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                    // Row 3 grows and moves up by the same amount, so its bottom stays at the
                    // collage's bottom edge.
                    rl3.setY(rl3.getY() - yDiff);
                    view.setY(view.getY() - yDiff);
                    view.requestLayout();
                    view.postInvalidate();
                }

                break;

            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;

            default:
                break;
        }
        // The whole gesture is consumed so that the MOVE and UP events keep coming to this
        // divider.
        return true;
    }

    /**
     * Remembers the tapped cell so the picked image is stored and shown there when the result
     * returns.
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
     * Opens a chooser for any app that can pick an image; the result returns to onActivityResult
     * under requestCode.
     */
    private void onGalleryButtonClick(int requestCode) {
        Intent pictureActionIntent = new Intent();
        pictureActionIntent.setType("image/*");
        pictureActionIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(pictureActionIntent,
                getResources().getString(R.string.select_picture)), requestCode);
    }

    /**
     * 533 is a tap on a cell, 633 is the popup's open item, and 733 is the return from
     * PhotoEditor. All three write to the focused cell's index and build a new GL surface for it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 533) {
                try {
                    Uri imageUri = data.getData();
                    Bitmap selectedImage = ImageUtils.getResampleImageBitmap(imageUri,
                            getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 3) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, selectedImage);
                    setImageBitmap(selectedImage, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, selectedImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The popup is opened by the gesture detector that setImageBitmap attaches only to
            // filled cells, so here only the stored bitmap and the GL view are replaced.
            if (requestCode == 633) {
                try {
                    Uri imageUri = data.getData();
                    Bitmap selectedImage = ImageUtils.getResampleImageBitmap(imageUri,
                            getActivity(), MainActivity.screenWidth);
                    storeBitmap(focusedView, selectedImage);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, selectedImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == 733) {
                // Copied into a mutable bitmap so the cell does not share PhotoEditor's static
                // result.
                Bitmap selectedImage = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);
                storeBitmap(focusedView, selectedImage);
                createGLViewForImage(view, (GLFilterImageView) focusedView, selectedImage);
            }
        }
    }

    /**
     * Preview mode crops the photo to fill the cell. Interactive mode fits the whole photo and
     * adds rotation-enabled multi-touch, whose callback sets focusedView and whose gesture
     * detector opens the popup on a double tap.
     */
    private void setImageBitmap(Bitmap bitmap, ImageView imageView) {
        if (bitmap == null) return; // an empty cell's place
        imageView.setImageBitmap(bitmap);
        imageView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imageView.getLayoutParams().height = Dimensions.MATCH_PARENT;

        if (forShowOffOnly) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnTouchListener(new MultiTouchListener()
                    .enableRotation(true)
                    .setOnTouchCallbackListener(CollageNine.this)
                    .setGestureListener(gdetector));
        }
    }

    /**
     * The last cell touched becomes the target for the popup's edit and open actions.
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
     * onDown returns true because GestureDetector needs the down event to be accepted before it
     * can recognise a double tap.
     */
    class DoubleTapPopupListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                // Raw screen coordinates with TOP|LEFT gravity put the popup's corner at the
                // finger, and an open popup is dismissed first so it reappears at the new point.
                int mX = (int) e.getRawX();
                int mY = (int) e.getRawY();
                RelativeLayout rel = view.findViewById(R.id.main_rel);

                mPopupWindow.showAtLocation(rel, Gravity.TOP | Gravity.LEFT, mX, mY);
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

    class DismissClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
        }

    }

    /**
     * Sends a copy of the focused cell's bitmap to PhotoEditor through its static field; the
     * edited image comes back under request 733.
     */
    class EditClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            Bitmap selectedImage = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = selectedImage.copy(selectedImage.getConfig(), true);
            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, 733);
        }
    }

    class GalleryPickClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * The view with id delete opens the editor, cancel closes the popup, and open starts a new
     * gallery pick.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_dialog, null);
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        mPopupWindow = new PopupWindow(popupView, width, height);
        // setElevation exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }
        TextView tvEdit = popupView.findViewById(R.id.delete);
        TextView tvDismiss = popupView.findViewById(R.id.cancel);
        TextView tvOpen = popupView.findViewById(R.id.open);

        tvOpen.setOnClickListener(new GalleryPickClickListener());
        tvEdit.setOnClickListener(new EditClickListener());
        tvDismiss.setOnClickListener(new DismissClickListener());
    }

    /**
     * Finds the cell's index by reference; any other view changes nothing. The list must already
     * hold three entries, or set throws IndexOutOfBoundsException.
     */
    private void storeBitmap(View view, Bitmap bitmap) {
        if (view == img1) {
            ImageGalleryActivity.selectedBitmaps.set(0, bitmap);
        }
        if (view == img2) {
            ImageGalleryActivity.selectedBitmaps.set(1, bitmap);
        }
        if (view == img3) {
            ImageGalleryActivity.selectedBitmaps.set(2, bitmap);
        }
    }

    /**
     * Returns a mutable copy. An unmatched view or a null entry leaves bitmap null, and then the
     * copy call throws NullPointerException.
     */
    private Bitmap getStoredBitmap(View view) {
        Bitmap bitmap = null;
        if (view == img1) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(0);
        }
        if (view == img2) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(1);
        }
        if (view == img3) {
            bitmap = ImageGalleryActivity.selectedBitmaps.get(2);
        }
        return bitmap.copy(bitmap.getConfig(), true);
    }
}
