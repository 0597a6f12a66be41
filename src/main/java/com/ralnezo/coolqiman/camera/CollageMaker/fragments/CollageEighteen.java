/*
 * Shows an editable four-cell photo collage in a square frame: three cells stacked on one side and
 * one full-height cell on the other, separated by draggable dividers. On view creation the cells
 * are filled by index from the shared ImageGalleryActivity.selectedBitmaps list, then two posted
 * runnables size the square and apply padding once layout has run. Dragging a divider moves space
 * between the two containers beside it. Tapping a cell, or double-tapping for a popup, starts a
 * gallery pick or a PhotoEditor session, and onActivityResult writes the result back into the same
 * list slot and into that cell. With forShowOffOnly set, no listeners or GL views are installed
 * and images are centre-cropped.
 */
package com.ralnezo.coolqiman.camera.CollageMaker.fragments;

import android.app.Activity;
import android.app.Fragment;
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

public class CollageEighteen extends Fragment implements CollageInterface, View.OnTouchListener,
        View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    // Current grid padding, re-applied after the layout is optimized
    private int curPadding = 0;

    // Current corner radius of the frames
    private int curRadius = 0;

    // For creating unique id for views
    int extraCount = 1;

    /**
     * Root view kept because onActivityResult and the double-tap handler need it after
     * onViewCreated has returned.
     */
    private View view;
    private FrameLayout fl1;
    private FrameLayout fl2;
    private FrameLayout fl3;
    private FrameLayout fl4;
    private RelativeLayout rl1;
    private RelativeLayout rl2;
    private RelativeLayout rl3;
    private RelativeLayout rl4;
    private RelativeLayout rl5;
    private GLFilterImageView img1;
    private GLFilterImageView img2;
    private GLFilterImageView img3;
    private GLFilterImageView img4;
    private View div1;
    private View div2;
    private View div3;

    /**
     * The cell that later picks and popup actions write to, set by onClick and onTouchCallback.
     */
    private View focusedView;
    private PopupWindow mPopupWindow;
    private GestureDetector gdetector;
    private boolean forShowOffOnly;

    /**
     * Touch-down position in the divider's own coordinates. Each move shifts the divider by the
     * same delta, so the finger stays near this local point and each new delta measures only the
     * latest movement.
     */
    private float tX = 0, tY = 0;

    /**
     * Empty public constructor, which the framework needs to recreate the fragment; newInstance
     * supplies the arguments.
     */
    public CollageEighteen() {
    }

    /**
     * Keeps the flag in the arguments Bundle rather than in a field, so the flag is still there
     * when the framework recreates the fragment.
     */
    public static CollageEighteen newInstance(boolean forShowOffOnly) {
        CollageEighteen fragment = new CollageEighteen();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_18, container, false);
    }

    /**
     * Order matters here: initGd must run before any setImageBitmap call, because that call hands
     * gdetector to each cell's MultiTouchListener. The popup is built last because it is only
     * reached through a double tap.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        this.curPadding = getActivity().getResources().getInteger(R.integer.default_padding);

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

        // In display-only mode neither dividers nor cells react to input.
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

        // Deferred until after the first layout pass so optimizeLayout and the padding it posts
        // see measured sizes.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        initGd();

        // Each slot is filled only if the list is long enough. A null entry is skipped by both
        // helpers and leaves the cell empty.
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

        initPopupWindow();
    }

    /**
     * Gives a cell a GL surface for filtering. Nothing is built for a null bitmap or in
     * display-only mode. The surface callback does the view work on the UI thread through
     * runOnUiThread, because it changes layout params and scale.
     */
    private void createGLViewForImage(View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place
        if (!forShowOffOnly) {
            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            mainImageView.setId((int) System.currentTimeMillis() + extraCount);
            extraCount++;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView
                    .OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0) {
                        getActivity().runOnUiThread(new ImageLayoutRunnable());
                    }
                }

                class ImageLayoutRunnable implements Runnable {
                    @Override
                    public void run() {
                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // A new cell takes img1's current filter config, so a newly added photo
                        // matches the filter already applied across the collage.
                        img.setFilterConfig(CollageEighteen.this.img1.getmCurConfig());

                        FrameLayout parent = (FrameLayout) img.getParent();
                        int parentWidth = parent.getWidth();
                        int parentHeight = parent.getHeight();
                        // The returned array is read as width at index 0 and height at index 1.
                        int[] dimensions = ImageUtils.getResizeDim(bitmap.getWidth(),
                                bitmap.getHeight(), parentWidth, parentHeight);
                        img.setImageBitmap(bitmap);

                        img.getLayoutParams().width = dimensions[0];
                        img.getLayoutParams().height = dimensions[1];

                        // Takes the larger of the two parent-to-image ratios so the scaled image
                        // covers the parent in both directions. For example, a 500x300 parent with
                        // dimensions 500x250 gives ratios 1.0 and 1.2, so the scale is 1.2 and the
                        // image becomes 600x300, covering the cell.
                        float scale;
                        if (((float) parentWidth / (float) dimensions[0]) >
                                ((float) parentHeight / (float) dimensions[1])) {
                            scale = (float) parentWidth / (float) dimensions[0];
                        } else {
                            scale = (float) parentHeight / (float) dimensions[1];
                        }
                        img.setScaleX(scale);
                        img.setScaleY(scale);
                    }
                }
            });
            // Every GL surface goes into the one shared glview_container, not into the cell's own
            // frame.
            RelativeLayout glViewContainer = view.findViewById(R.id.glview_container);
            glViewContainer.addView(mainImageView);
        }
    }

    /**
     * Makes the collage a square as wide as MainActivity.screenWidth. Then it places rl1 and rl2
     * side by side at offsets 0 and S_2P, and stacks rl3, rl4 and rl5 at vertical offsets 0, S_3P
     * and twice S_3P.
     */
    private void optimizeLayout(View view) {
        RelativeLayout main_rel = view.findViewById(R.id.main_rel);
        main_rel.getLayoutParams().width = MainActivity.screenWidth;
        main_rel.getLayoutParams().height = MainActivity.screenWidth;
        main_rel.invalidate();

        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2, Dimensions.S_2P, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl4, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT, Dimensions.S_3P);
        ImageUtils.optimizeView(rl5, 0, Dimensions.S_3P * 2, Dimensions.MATCH_PARENT, Dimensions.S_3P);

        // Set padding
        view.post(new GridPaddingRunnable());

    }

    /**
     * Posted again after optimizeLayout so setGridPadding reads the rl widths and positions from
     * the new layout. Its argument goes through dpToPx inside setGridPadding.
     */
    class GridPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    @Override
    public void setCornerRadius(int radius) {
        this.curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(radius);
    }

    @Override
    public void setGridPadding(int padding) {
        // padding arrives in dp. Outer edges get the full pixel padding and shared inner edges get
        // half, so two neighbouring cells add up to one full gap. For example, 10dp at density 2
        // is 20px, so fl1 gets margins 20, 20, 10, 10 and fl4 gets 10, 20, 20, 20.
        this.curPadding = ImageUtils.dpToPx(getActivity(), padding);
        ((RelativeLayout.LayoutParams) fl1.getLayoutParams()).setMargins(curPadding,
                curPadding, curPadding / 2, curPadding / 2);
        ((RelativeLayout.LayoutParams) fl2.getLayoutParams()).setMargins(curPadding,
                curPadding / 2, curPadding / 2, curPadding / 2);
        ((RelativeLayout.LayoutParams) fl3.getLayoutParams()).setMargins(curPadding,
                curPadding / 2, curPadding / 2, curPadding);
        ((RelativeLayout.LayoutParams) fl4.getLayoutParams()).setMargins(curPadding / 2,
                curPadding, curPadding, curPadding);
        // Setting the same params again makes the margin changes take effect in layout.
        fl1.setLayoutParams(fl1.getLayoutParams());
        fl2.setLayoutParams(fl2.getLayoutParams());
        fl3.setLayoutParams(fl3.getLayoutParams());
        fl4.setLayoutParams(fl4.getLayoutParams());
        // After the margins are set, curPadding is raised to at least 20dp. It then serves only as
        // divider thickness, so small gaps still give dividers a usable touch strip.
        if (padding < 20) {
            this.curPadding = ImageUtils.dpToPx(getActivity(), 20);
        }

        div1.getLayoutParams().width = curPadding;
        div2.getLayoutParams().height = curPadding;
        div3.getLayoutParams().height = curPadding;

        // Centres each divider on the seam it controls. For example, rl1 width 540 with curPadding
        // 40 puts div1 at x 520, spanning 520 to 560 around the 540 edge.
        div1.setX(rl1.getWidth() - (curPadding / 2));

        div2.setY(rl3.getHeight() - (curPadding / 2));

        div3.setY(rl4.getY() + rl4.getHeight() - (curPadding / 2));
    }

    @Override
    public void setFilterConfig(final String config) {
        // A filter always applies to all four cells at once, and setFilterProgress follows the
        // same rule.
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
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true for every event so the divider keeps getting MOVE and UP events for the
        // whole drag.
        switch (event.getAction()) {
            // The divider is brought in front of the cells and highlighted while held.
            case MotionEvent.ACTION_DOWN:
                v.bringToFront();
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = event.getX();
                tY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                // Positive dx means the finger moved left and positive dy means it moved up, so
                // subtracting each moves the divider with the finger.
                int dy = (int) (tY - y), dx = (int) (tX - x);
                Log.i("movetest", "tX : " + tX + "  x : " + x + "  dx : " + dx);

                v.bringToFront();

                // A move that would push div1 past rl2's right edge or left of 0 is ignored.
                // Otherwise rl1 shrinks by dx and rl2 grows by dx while rl2 shifts left by dx, so
                // rl2's right edge and the total width stay fixed. For example, dx 5 turns widths
                // 540 and 540 into 535 and 545, and rl2.x goes from 540 to 535.
                if (v.getId() == R.id.div1) {
                    if (((v.getX() - dx) + v.getWidth() > rl2.getX() + rl2.getWidth()) ||
                            (v.getX() - dx < 0)) {
                    } else {
                        rl1.getLayoutParams().width = rl1.getLayoutParams().width - dx;
                        // A container is hidden only once its width drops below zero; zero and
                        // above stay visible.
                        if (rl1.getLayoutParams().width >= 0) {
                            rl1.setVisibility(View.VISIBLE);
                        } else {
                            rl1.setVisibility(View.GONE);
                        }
                        rl2.getLayoutParams().width = rl2.getLayoutParams().width + dx;
                        if (rl2.getLayoutParams().width >= 0) {
                            rl2.setVisibility(View.VISIBLE);
                        } else {
                            rl2.setVisibility(View.GONE);
                        }
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                        rl2.setX(rl2.getX() - dx);
                        rl2.requestLayout();
                        rl2.postInvalidate();

                        v.setX(v.getX() - dx);
                        v.requestLayout();
                        v.postInvalidate();
                    }
                } else if ((v.getId() == R.id.div2 && (((v.getY() - dy) + v.getHeight() > div3.getY() + div3.getHeight()) ||
                        (v.getY() - dy < 0))) ||
                        (v.getId() == R.id.div3 && ((v.getY() - dy) + v.getHeight() > rl5.getY() + rl5.getHeight() ||
                                (v.getY() - dy < div2.getY())))) {
                } else if (v.getId() == R.id.div3) {

                    // Reaching here means the preceding bounds check passed, so div3 stays between
                    // div2 and rl5's bottom. rl4 and rl5 trade height by dy, and rl5's top moves
                    // by the same amount, so rl5's bottom stays fixed.
                    rl4.getLayoutParams().height = rl4.getLayoutParams().height - dy;
                    if (rl4.getLayoutParams().height >= 0) {
                        rl4.setVisibility(View.VISIBLE);
                    } else {
                        rl4.setVisibility(View.GONE);
                    }
                    rl5.getLayoutParams().height = rl5.getLayoutParams().height + dy;
                    if (rl5.getLayoutParams().height >= 0) {
                        rl5.setVisibility(View.VISIBLE);
                    } else {
                        rl5.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                    rl5.setY(rl5.getY() - dy);

                    v.setY(v.getY() - dy);
                    v.requestLayout();
                    v.postInvalidate();
                } else {

                    // Only the three dividers use this listener, so this branch handles div2,
                    // already kept between 0 and div3 by the earlier check. Height moves between
                    // rl3 and rl4, and rl4's top follows the divider.
                    rl3.getLayoutParams().height = rl3.getLayoutParams().height - dy;
                    if (rl3.getLayoutParams().height >= 0) {
                        rl3.setVisibility(View.VISIBLE);
                    } else {
                        rl3.setVisibility(View.GONE);
                    }
                    rl4.getLayoutParams().height = rl4.getLayoutParams().height + dy;
                    if (rl4.getLayoutParams().height >= 0) {
                        rl4.setVisibility(View.VISIBLE);
                    } else {
                        rl4.setVisibility(View.GONE);
                    }
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);
                    rl4.setY(rl4.getY() - dy);

                    v.setY(v.getY() - dy);
                    v.requestLayout();
                    v.postInvalidate();
                }
                break;

            // Clears the drag highlight set on ACTION_DOWN.
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        return true;
    }

    @Override
    public int setEffectConfigIndex(int index) {
        // Passes the index back unchanged and stores nothing.
        return index;
    }

    @Override
    public void setEffectProgress(int index, int progress) {
    }

    @Override
    public void onClick(View v) {
        // Every cell uses request code 533. focusedView records which cell the result should fill.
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
     * Opens a chooser for an image pick. The result returns to onActivityResult with the given
     * request code.
     */
    private void onGalleryButtonClick(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(
                Intent.createChooser(intent, getResources().getString(R.string.select_picture)),
                requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Three request codes arrive here. 533 is a cell tap, 633 is the popup's open action, and
        // 733 is a PhotoEditor result. For all three the bitmap goes into focusedView's list slot
        // and gets a new GL surface.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 533) {
                try {
                    // The picked image is resampled against screen width. If this throws
                    // IOException the trace is printed and the cell is left unchanged.
                    Bitmap tempBitmap = ImageUtils.getResampleImageBitmap(data.getData(),
                            getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 4) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // storeBitmap calls List.set, so it needs the list padded to four entries just
                    // above.
                    storeBitmap(focusedView, tempBitmap);
                    setImageBitmap(tempBitmap, (ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, tempBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == 633) {
                try {
                    Bitmap tempBitmap = ImageUtils.getResampleImageBitmap(data.getData(),
                            getActivity(), MainActivity.screenWidth);
                    // The cell already has its image and touch listener from an earlier fill, so
                    // only the stored bitmap and the GL surface are replaced.
                    storeBitmap(focusedView, tempBitmap);
                    createGLViewForImage(view, (GLFilterImageView) focusedView, tempBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == 733) {
                // A mutable copy is taken so later edits to PhotoEditor.resultBitmap do not reach
                // the collage's slot.
                Bitmap tempBitmap = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap
                        .getConfig(), true);
                storeBitmap(focusedView, tempBitmap);
                createGLViewForImage(view, (GLFilterImageView) focusedView, tempBitmap);
            }
        }
    }

    /**
     * Null bitmaps are skipped. Display-only cells are centre-cropped with no input. Editable
     * cells fit whole and get a rotating multi-touch listener that reports touches back to this
     * fragment and passes events to gdetector for double taps.
     */
    private void setImageBitmap(Bitmap tempBitmap, ImageView view) {
        if (tempBitmap == null) return; // an empty cell's place
        view.setImageBitmap(tempBitmap);
        view.getLayoutParams().width = Dimensions.MATCH_PARENT;
        view.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if (forShowOffOnly) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return;
        }
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);

        view.setOnTouchListener(new MultiTouchListener()
                .enableRotation(true)
                .setOnTouchCallbackListener(this)
                .setGestureListener(gdetector));
    }

    @Override
    public void onTouchCallback(View v) {
        focusedView = v;
    }

    @Override
    public void onTouchUpCallback(View v) {
    }

    private void initGd() {
        // Double taps on any cell reach DoubleTapListener through this detector, which
        // setImageBitmap installs.
        gdetector = new GestureDetector(getActivity(), new DoubleTapListener());
    }

    /**
     * Builds the popup once and reuses it. Elevation is set only on API 21 and up, the first level
     * with PopupWindow.setElevation. The open view triggers a new pick, the view with id delete
     * starts EditClickListener, and cancel only dismisses.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(v,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }

        TextView txtEdit = v.findViewById(R.id.delete);
        TextView txtCancel = v.findViewById(R.id.cancel);
        TextView txtOpen = v.findViewById(R.id.open);

        txtOpen.setOnClickListener(new OpenClickListener());
        txtEdit.setOnClickListener(new EditClickListener());
        txtCancel.setOnClickListener(new DismissClickListener());
    }

    class DismissClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            mPopupWindow.dismiss();
        }
    }

    class EditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            // Hands a copy of the focused cell's bitmap to PhotoEditor through its static field.
            // The edited result comes back on request code 733, read from
            // PhotoEditor.resultBitmap.
            mPopupWindow.dismiss();
            Bitmap tempBitmap = getStoredBitmap(focusedView);
            PhotoEditor.bitmap = tempBitmap.copy(tempBitmap.getConfig(), true);

            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, 733);
        }
    }

    class OpenClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            // Re-picks the focused cell from the gallery under request code 633.
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    private void storeBitmap(View view, Bitmap bitmap) {
        // Maps cell identity to a fixed list index from 0 to 3. A view that is none of the four
        // cells changes nothing.
        if (view == img1)
            ImageGalleryActivity.selectedBitmaps.set(0, bitmap);
        if (view == img2)
            ImageGalleryActivity.selectedBitmaps.set(1, bitmap);
        if (view == img3)
            ImageGalleryActivity.selectedBitmaps.set(2, bitmap);
        if (view == img4)
            ImageGalleryActivity.selectedBitmaps.set(3, bitmap);
    }

    private Bitmap getStoredBitmap(View view) {
        // Returns a mutable copy of the focused cell's slot. The caller needs focusedView to be
        // one of the four cells, with a non-null bitmap in that slot.
        Bitmap tempBitmap = null;
        if (view == img1)
            tempBitmap = ImageGalleryActivity.selectedBitmaps.get(0);
        if (view == img2)
            tempBitmap = ImageGalleryActivity.selectedBitmaps.get(1);
        if (view == img3)
            tempBitmap = ImageGalleryActivity.selectedBitmaps.get(2);
        if (view == img4)
            tempBitmap = ImageGalleryActivity.selectedBitmaps.get(3);
        return tempBitmap.copy(tempBitmap.getConfig(), true);
    }

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A popup already showing is dismissed first. It is then reopened at the tap's raw
            // screen position, offset from the top-left because of the gravity, using main_rel's
            // window.
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                int x = (int) e.getRawX();
                int y = (int) e.getRawY();

                RelativeLayout main_rel = view.findViewById(R.id.main_rel);

                mPopupWindow.showAtLocation(main_rel, Gravity.TOP | Gravity.LEFT, x, y);
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }
    }
}
