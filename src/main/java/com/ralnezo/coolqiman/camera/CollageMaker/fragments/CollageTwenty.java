/*
 * Shows four photo cells whose sizes the user can change by dragging three dividers, with each
 * cell's photo drawn through its own GL filter view. onViewCreated binds the views, fills the
 * cells from the shared ImageGalleryActivity.selectedBitmaps list and posts the sizing step, which
 * in turn posts setGridPadding. Tapping a cell opens a picker, and double tapping opens a popup to
 * re-pick or edit the photo; onActivityResult writes the new bitmap into the shared list at the
 * cell's index, then builds its GL view. The CollageInterface methods let the host push corner
 * radius, padding and filter settings to all cells. In show-off mode no listeners or GL views are
 * set up.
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
import android.view.WindowManager;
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
 * Serves as the touch handler for the dividers, the click handler for the cells and the callback
 * target for MultiTouchListener, so focusedView follows the cell last tapped or touched.
 */
public class CollageTwenty extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener {

    /**
     * Added to the current time to form each GL surface view's id, and incremented per view so two
     * views made in the same millisecond get different ids.
     */
    int extraCount = 1;
    private       View     view;
    private       FrameLayout fl1, fl2, fl3, fl4;
    private       GLFilterImageView img1, img2, img3, img4;
    private       View             div1, div2, div3;
    private       RelativeLayout   rl1, rl2, rl3, rl4, rl5;
    /**
     * Before the first setGridPadding this holds the default_padding resource value, which
     * GridPaddingRunnable passes in as the padding argument. After a call it holds the divider
     * thickness, not the margin.
     */
    private       int              curPadding           = 0;
    private       int              curRadius            = 0;
    /**
     * Touch point inside the divider at ACTION_DOWN. The divider moves along with the finger, so
     * each move event measures its step against this same point.
     */
    private       float            tX                   = 0,
                                   tY                   = 0;
    private PopupWindow mPopupWindow;
    /**
     * Cell that picker, popup and editor results apply to; set by onClick and by onTouchCallback.
     */
    private View focusedView;

    private GestureDetector gdetector;

    /**
     * Read from the arguments in onViewCreated. When true, the collage is display-only: no divider
     * or cell listeners, no GL views, and photos use CENTER_CROP.
     */
    private boolean forShowOffOnly;

    public CollageTwenty() {
    }

    /**
     * Keeps the flag in the arguments Bundle so it is restored when the framework recreates the
     * fragment through the empty constructor.
     */
    public static CollageTwenty newInstance(boolean forShowOffOnly) {
        CollageTwenty fragment = new CollageTwenty();
        Bundle        args     = new Bundle();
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
        // The layout must supply every id looked up later: rl1 to rl5, fl1 to fl4, img1 to img4,
        // div1 to div3, main_rel and glview_container.
        return inflater.inflate(R.layout.fragment_collage_20, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        //default padding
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

        // Only an editable collage wires up the dividers and cells; blinkMe is applied to div1
        // alone.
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

        // Sizing is posted so it runs after this method returns, once the view is attached;
        // optimizeLayout then posts setGridPadding one step later.
        view.post(new Runnable() {
            @Override
            public void run() {
                optimizeLayout(view);
            }
        });

        // The detector must exist before the setImageBitmap calls below, since each cell's
        // MultiTouchListener receives gdetector at that point.
        initGd();

        // Cells are filled by list index, so a shorter list leaves the later cells empty; null
        // entries are skipped inside both helpers.
        if(ImageGalleryActivity.selectedBitmaps.size()>0){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(0) , img1);
            createGLViewForImage(view, img1, ImageGalleryActivity.selectedBitmaps.get(0));
        }
        if(ImageGalleryActivity.selectedBitmaps.size()>1){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(1) , img2);
            createGLViewForImage(view, img2, ImageGalleryActivity.selectedBitmaps.get(1));
        }
        if(ImageGalleryActivity.selectedBitmaps.size()>2){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(2) , img3);
            createGLViewForImage(view, img3, ImageGalleryActivity.selectedBitmaps.get(2));
        }
        if(ImageGalleryActivity.selectedBitmaps.size()>3){
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(3) , img4);
            createGLViewForImage(view, img4, ImageGalleryActivity.selectedBitmaps.get(3));
        }

        initPopupWindow();
    }

    /**
     * Builds an ImageGLSurfaceView for one cell and adds it to glview_container. Once its surface
     * exists, it links the view to the cell and sizes the cell to the bitmap. Does nothing for a
     * null bitmap or in show-off mode.
     */
    private void createGLViewForImage(final View view, final GLFilterImageView img, final Bitmap bitmap) {
        if (bitmap == null) return; // an empty cell's place

        if(!forShowOffOnly){

            final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
            mainImageView.setId((int) System.currentTimeMillis()+extraCount);
            extraCount++;
            mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    if (ImageGalleryActivity.selectedBitmaps.size() > 0  ) {
                        // The setup is handed to the UI thread because the task changes view
                        // layout params and scale.
                        getActivity().runOnUiThread(new GLImageSetupTask());
                    }
                }

                class GLImageSetupTask implements Runnable {
                    @Override
                    public void run() {

                        img.setImageGLSurfaceView(mainImageView);
                        img.setGLBitmap(bitmap);
                        // Every cell takes img1's current filter config, so a new or replaced
                        // photo matches the filter already on the first cell.
                        img.setFilterConfig(img1.getmCurConfig());

                        FrameLayout frame = (FrameLayout) img.getParent();
                        int  frameWidth  = frame.getWidth();
                        int  frameHeight = frame.getHeight();

                        int[] reSizeDim = ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), frameWidth, frameHeight);

                        img.setImageBitmap(bitmap);
                        img.getLayoutParams().width = reSizeDim[0];
                        img.getLayoutParams().height = reSizeDim[1];

                        // scale up so the image covers the whole frame
                        float w_scale = (float) frameWidth / reSizeDim[0];
                        float h_scale = (float) frameHeight / reSizeDim[1];
                        // For a 300 by 200 frame and resize dims of 300 by 150, w_scale is 1.0 and
                        // h_scale is about 1.33. The larger value wins, so both axes scale by
                        // 1.33: the image fills the height and its width overflows the frame.
                        if ((float) frameWidth / reSizeDim[0] > (float) frameHeight / reSizeDim[1]) {
                            img.setScaleX(w_scale);
                            img.setScaleY(w_scale);
                        } else {
                            img.setScaleX(h_scale);
                            img.setScaleY(h_scale);

                        }

                    }
                }
            });

            // All GL views share one container, so each call adds one more view to it.
            RelativeLayout newLayout = view.findViewById(R.id.glview_container);
            newLayout.addView(mainImageView);

        }

    }

    /**
     * Fixes main_rel as a square of MainActivity.screenWidth, then sizes the five containers. rl1
     * and rl2 both get MATCH_PARENT and S_2P. rl3, rl4 and rl5 get the same S_3P values, with
     * first arguments of 0, S_3P and 2*S_3P, so they step by S_3P.
     */
    private void optimizeLayout(View layout) {

        RelativeLayout mainRelView = layout.findViewById(R.id.main_rel);
        mainRelView.getLayoutParams().width = MainActivity.screenWidth;
        mainRelView.getLayoutParams().height = MainActivity.screenWidth;
        mainRelView.invalidate();
        ImageUtils.optimizeView(rl1, 0, 0, Dimensions.MATCH_PARENT, Dimensions.S_2P);
        ImageUtils.optimizeView(rl2, 0, Dimensions.S_2P, Dimensions.MATCH_PARENT, Dimensions.S_2P);

        ImageUtils.optimizeView(rl3, 0, 0, Dimensions.S_3P , Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl4, Dimensions.S_3P, 0, Dimensions.S_3P , Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl5, 2*Dimensions.S_3P, 0, Dimensions.S_3P, Dimensions.MATCH_PARENT);

        // Padding is posted once more so setGridPadding reads the sizes and positions of rl1, rl3
        // and rl4 after the queued layout from the optimizeView calls.
        layout.post(new GridPaddingRunnable());
    }

    //interface methods

    @Override
    public void setCornerRadius(int radius) {
        // Requires fl1 to fl4 to be RoundCornerFrameLayout instances in the layout; otherwise the
        // casts throw ClassCastException.
        curRadius = radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(radius);
    }

    @Override
    public void setGridPadding(int padding) {
        curPadding = ImageUtils.dpToPx(getActivity(), padding);
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) fl1.getLayoutParams();
        // Shared edges take half the padding from each side, while outer edges take the full
        // amount, so every gap is one full padding wide. For example, if padding converts to 20
        // px, fl1 gets 20, 20, 10 and 10 for left, top, right and bottom, and fl2's left 10 adds
        // to fl1's right 10.
        lp1.setMargins(curPadding, curPadding, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) fl2.getLayoutParams();
        lp2.setMargins(curPadding / 2, curPadding, curPadding / 2, curPadding / 2);

        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) fl3.getLayoutParams();
        lp3.setMargins(curPadding / 2, curPadding, curPadding, curPadding / 2);


        RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) fl4.getLayoutParams();
        lp4.setMargins(curPadding, curPadding / 2, curPadding, curPadding);


        // setLayoutParams is called so the changed margins trigger a new layout.
        fl1.setLayoutParams(lp1);
        fl2.setLayoutParams(lp2);
        fl3.setLayoutParams(lp3);
        fl4.setLayoutParams(lp4);

        // dividers keep a minimum touch size
        if (padding < 20) curPadding = ImageUtils.dpToPx(getActivity(), 20);

        // From here curPadding is the divider thickness. A padding of 5 gives dividers of
        // dpToPx(20) rather than dpToPx(5), while the margins above keep the smaller value.
        div1.getLayoutParams().height = curPadding;
        div2.getLayoutParams().width = curPadding;
        div3.getLayoutParams().width = curPadding;

        // Each divider is centred on the seam it covers by subtracting half its thickness: div1 on
        // rl1's bottom edge, div2 on rl3's right edge, and div3 on rl4's right edge.
        div1.setY(rl1.getHeight() - curPadding / 2);
        div2.setX(rl3.getWidth() - curPadding / 2);
        div3.setX(rl4.getX() + rl4.getWidth() - curPadding / 2);

    }

    @Override
    public void setFilterConfig(String config) {
        // The same config goes to all four cells.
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
        return index;
    }

    @Override
    public void setEffectProgress(int index, int progress) {

    }




    /**
     * Drags one of the three dividers. On each move, one neighbouring container grows by the step
     * and the other shrinks by it; the shrinking container and the divider shift by the step as
     * well. Every event is reported as handled.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                // Raises the divider above the cells so its highlight is drawn over them.
                view.bringToFront();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = event.getX();
                tY = event.getY();

                break;
            }

            case MotionEvent.ACTION_UP: {
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                float           x     = event.getX();
                float           y     = event.getY();
                // Positive when the finger is above or left of the press point. Dragging div1 down
                // by 15 px gives MoveY -15: rl1 grows by 15, rl2 shrinks by 15 and moves down 15,
                // and div1 moves down 15.
                int             MoveY =  (int)(tY - y);
                int             MoveX =  (int)(tX - x);

                Log.i("movetest", "tX : " + tX + "  x : " + x + "  dx : " + MoveX);
                view.bringToFront();
                // div1 moves only while its top stays at or below 0 and its bottom stays within
                // rl2's bottom edge.
                if (view.getId() == R.id.div1
                        && !(view.getY() - MoveY + (view.getHeight()) > rl2.getY() + rl2.getHeight() || view.getY() - MoveY < 0
                                   )) {

                    rl1.getLayoutParams().height -= MoveY;
                    // A container whose size goes negative is hidden instead of laid out.
                    if(rl1.getLayoutParams().height >= 0){
                        rl1.setVisibility(View.VISIBLE);
                    }else {
                        rl1.setVisibility(View.GONE);
                    }
                    rl2.getLayoutParams().height = rl2.getLayoutParams().height + MoveY;
                    if(rl2.getLayoutParams().height >= 0){
                        rl2.setVisibility(View.VISIBLE);
                    }else {
                        rl2.setVisibility(View.GONE);
                    }

                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                    rl2.setY(rl2.getY() - MoveY);

                    view.setY(view.getY() - MoveY);
                    view.requestLayout();
                    view.postInvalidate();
                    return true;
                }

                // div2 is bounded by 0 on the left and by div3's right edge; a move within those
                // bounds skips the rest of the chain and reaches the rl3 and rl4 resize after it.
                if (view.getId() == R.id.div2
                        && !(view.getX() - MoveX + (view.getWidth()) > div3.getX() + div3.getWidth() || view.getX() - MoveX < 0
                               )) {
                    // within bounds: rl3 and rl4 are resized below
                } else if (view.getId() == R.id.div3 && !(view.getX() - MoveX + (view.getWidth()) > rl5.getX() + rl5.getWidth()
                               || view.getX() - MoveX < div2.getX()
                )) {
                    // div3 moves only between div2's x and rl5's right edge, trading width between
                    // rl4 and rl5 and shifting rl5 along with it.
                    rl4.getLayoutParams().width = rl4.getLayoutParams().width - MoveX;
                    if(rl4.getLayoutParams().width >= 0){
                        rl4.setVisibility(View.VISIBLE);
                    }else {
                        rl4.setVisibility(View.GONE);
                    }
                    rl5.getLayoutParams().width = rl5.getLayoutParams().width + MoveX;
                    if(rl5.getLayoutParams().width >= 0){
                        rl5.setVisibility(View.VISIBLE);
                    }else {
                        rl5.setVisibility(View.GONE);
                    }

                    rl5.setX(rl5.getX() - MoveX);

                    view.setX(view.getX() - MoveX);
                    view.requestLayout();
                    view.postInvalidate();
                    return true;
                } else {
                    // the divider would leave its bounds, so it is not moved
                    return true;
                }

                // Reached only by div2, with rl3 and rl4 trading width. A drag right of 12 px
                // gives MoveX -12: rl3 widens by 12, rl4 narrows by 12, and rl4 and the divider
                // shift right by 12.
                rl3.getLayoutParams().width = rl3.getLayoutParams().width - MoveX;
                if(rl3.getLayoutParams().width >= 0){
                    rl3.setVisibility(View.VISIBLE);
                }else {
                    rl3.setVisibility(View.GONE);
                }
                rl4.getLayoutParams().width = rl4.getLayoutParams().width + MoveX;
                if(rl4.getLayoutParams().width >= 0){
                    rl4.setVisibility(View.VISIBLE);
                }else {
                    rl4.setVisibility(View.GONE);
                }
                Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);

                rl4.setX(rl4.getX() - MoveX);

                view.setX(view.getX() - MoveX);
                break;
            }
        }
        return true;
    }

    /**
     * Reapplies the stored padding once a posted layout step has run.
     */
    class GridPaddingRunnable implements Runnable {
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    /**
     * Tapping a cell marks it as focused and opens the picker with request code 533. That is the
     * only code for which onActivityResult also pads the list and sets up the cell's image and
     * touch handling.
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

            case R.id.img4:
                focusedView = img4;
                onGalleryButtonClick(533);
                break;
        }

    }

    /*
   open gallery for selecting image
    */
    private void onGalleryButtonClick(int activityReqCode) {
        // The result of the chooser returns to this fragment's onActivityResult with the given
        // request code.
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(photoPickerIntent, getResources().getString(R.string.select_picture)), activityReqCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);


        // Cancelled results change nothing.
        if (resultCode == Activity.RESULT_OK) {


            // 533 comes from a direct cell tap.
            if (requestCode == 533) {
                try {
                    Uri uri    = imageReturnedIntent.getData();
                    //get resampled bitmap
                    Bitmap resampledImgBitmap = ImageUtils.getResampleImageBitmap(uri, getActivity(),MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 4) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    // storeBitmap needs the list to reach index 3, which the loop above ensures;
                    // List.set on a shorter list throws IndexOutOfBoundsException.
                    storeBitmap(focusedView, resampledImgBitmap);

                    // setImageBitmap attaches the MultiTouchListener, which an empty cell lacks
                    // until it first gets a photo.
                    setImageBitmap(resampledImgBitmap,(ImageView) focusedView);
                    createGLViewForImage(view, (GLFilterImageView)focusedView, resampledImgBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 633 comes from the popup's open option, so only the stored bitmap and a new GL view
            // are made; the cell's touch listener stays as it was.
            if (requestCode == 633) {
                try {
                    Uri  uri        = imageReturnedIntent.getData();

                    Bitmap resampledImgBitmap = ImageUtils.getResampleImageBitmap(uri, getActivity(),MainActivity.screenWidth);


                    storeBitmap(focusedView, resampledImgBitmap);
                    createGLViewForImage(view, (GLFilterImageView)focusedView, resampledImgBitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 733 comes from PhotoEditor. Its resultBitmap is copied into a mutable bitmap, so the
            // cell does not share the editor's object.
            if (requestCode == 733) {

                Bitmap newImage = PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(), true);

                storeBitmap(focusedView, newImage);

                createGLViewForImage(view, (GLFilterImageView)focusedView, newImage);


            }
        }

    }

    /**
     * Shows a bitmap in a cell that fills its parent. Editable cells use FIT_CENTER and get a
     * MultiTouchListener with rotation enabled, this fragment as callback and the shared
     * double-tap detector; show-off cells just use CENTER_CROP.
     */
    private void setImageBitmap(Bitmap selectedImage, ImageView imgView) {
        if (selectedImage == null) return; // an empty cell's place
        imgView.setImageBitmap(selectedImage);
        imgView.getLayoutParams().width = Dimensions.MATCH_PARENT;
        imgView.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if (forShowOffOnly) {
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            MultiTouchListener multiTouchListener = new MultiTouchListener()
                    .enableRotation(true).setOnTouchCallbackListener(this).setGestureListener(gdetector);
            imgView.setOnTouchListener(multiTouchListener);
        }
    }

    @Override
    public void onTouchCallback(View view) {
        // Touching a cell through MultiTouchListener makes it the target of the double-tap popup
        // actions.
        this.focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View view) {

    }

    private void initGd() {
        // One detector serves all cells, so a double tap on any cell opens the same popup.
        gdetector = new GestureDetector(getActivity(), new DoubleTapListener());
    }

    private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the popup gets its own window.
        View popupView = inflater.inflate(R.layout.popup_dialog, null);

        // Creating the PopupWindow
        mPopupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // setElevation is only available from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }

        TextView openIt   = popupView.findViewById(R.id.open);
        // The view with id delete serves as the edit action here.
        TextView editIt = popupView.findViewById(R.id.delete);
        TextView cancel   = popupView.findViewById(R.id.cancel);
        openIt.setOnClickListener(new OpenGalleryClickListener());
        editIt.setOnClickListener(new EditPhotoClickListener());
        cancel.setOnClickListener(new CancelPopupClickListener());
    }

    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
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

        /**
         * An open popup is closed first, so it can be shown again at the new tap's raw screen
         * coordinates, anchored on main_rel with top-left gravity.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing())
                    mPopupWindow.dismiss();
                int x = (int) e.getRawX(), y = (int) e.getRawY();

                RelativeLayout mainLay = view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(mainLay, Gravity.TOP | Gravity.LEFT, x, y);
            }

            return true;
        }
    }

    /**
     * Re-picks the focused cell's photo using request code 633.
     */
    class OpenGalleryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Gives PhotoEditor a mutable copy of the focused cell's stored bitmap through its static
     * field, then starts the editor with request code 733.
     */
    class EditPhotoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            Bitmap b = getStoredBitmap(focusedView);

            PhotoEditor.bitmap = b.copy(b.getConfig(), true);
            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, 733);
        }
    }

    class CancelPopupClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Maps img1 to img4 onto list indexes 0 to 3 by identity; any other view stores nothing.
     */
    private void storeBitmap(View view, Bitmap b) {
        if (view == img1) ImageGalleryActivity.selectedBitmaps.set(0, b);
        if (view == img2) ImageGalleryActivity.selectedBitmaps.set(1, b);
        if (view == img3) ImageGalleryActivity.selectedBitmaps.set(2, b);
        if (view == img4) ImageGalleryActivity.selectedBitmaps.set(3, b);
    }

    /**
     * Returns a mutable copy of the cell's list entry, so callers can change it without altering
     * the bitmap held in the list.
     */
    private Bitmap getStoredBitmap(View view) {
        Bitmap b = null;
        if (view == img1) b = ImageGalleryActivity.selectedBitmaps.get(0);
        if (view == img2) b = ImageGalleryActivity.selectedBitmaps.get(1);
        if (view == img3) b = ImageGalleryActivity.selectedBitmaps.get(2);
        if (view == img4) b = ImageGalleryActivity.selectedBitmaps.get(3);

        return b.copy(b.getConfig(), true);

    }

}
