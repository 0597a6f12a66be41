/*
 * Shows four images in a square collage built from layout fragment_collage_17, filled from the
 * shared ImageGalleryActivity.selectedBitmaps list, whose indices 0–3 map to img1–img4. When the
 * view is created, listeners are attached unless in preview mode, bitmaps are placed, and two
 * posts follow: optimizeLayout sizes the panels, then GridPaddingRunnable applies margins and
 * places the dividers, because setGridPadding reads panel sizes that exist only after layout.
 * Dragging div1 trades width between rl1 and rl2, and div2 and div3 trade height between
 * neighbouring rows. A cell click or a popup choice leads to onActivityResult, which writes the
 * new bitmap into the shared list and builds a GL filter surface for it.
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
import android.widget.LinearLayout;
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

public class CollageSeventeen extends Fragment implements CollageInterface, View.OnTouchListener, View.OnClickListener, MultiTouchListener.TouchCallbackListener{

    /**
     * Padding in use. It starts as the resource integer default_padding and is replaced inside
     * setGridPadding, ending as the divider thickness, which has a 20dp floor.
     */
    private int curPadding=0;
    /**
     * Last radius passed to setCornerRadius, kept alongside the radius applied to fl1–fl4.
     */
    private int curRadius=0;
    private FrameLayout fl1,fl2,fl3,fl4;
    private RelativeLayout rl1,rl2,rl3,rl4,rl5;
    private View view;
    /**
     * When true, the collage is a static preview: no divider dragging, no cell clicks, no GL
     * surfaces, and images are center-cropped instead of given touch handling.
     */
    private boolean forShowOffOnly;
    private GLFilterImageView img1,img2,img3,img4;
    private View div1,div2,div3;
    /**
     * Image that popup actions and picker results act on; set by a cell click or by
     * MultiTouchListener's touch callback.
     */
    private View focusedView;
    private PopupWindow mPopupWindow;
    private GestureDetector gdetector;
    /**
     * Added to the timestamp-based id of each new GL surface and then incremented, so two surfaces
     * made in the same millisecond still get different ids.
     */
    int extraCount=1;

    /**
     * The flag travels in the arguments bundle, where onViewCreated reads it back, so it survives
     * when the platform recreates the fragment.
     */
    public static CollageSeventeen newInstance(boolean forShowOffOnly){
        CollageSeventeen fragment=new CollageSeventeen();
        Bundle bundle=new Bundle();
        bundle.putBoolean("forShowOffOnly",forShowOffOnly);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Empty public constructor, which the platform needs to recreate the fragment.
     */
    public CollageSeventeen(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collage_17, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.view = view;
        // This default is the value GridPaddingRunnable later passes to setGridPadding.
        curPadding = getActivity().getResources().getInteger(R.integer.default_padding);
        forShowOffOnly=getArguments().getBoolean("forShowOffOnly");
        rl1=view.findViewById(R.id.rl1);
        rl2=view.findViewById(R.id.rl2);
        rl3=view.findViewById(R.id.rl3);
        rl4=view.findViewById(R.id.rl4);
        rl5=view.findViewById(R.id.rl5);
        fl1 = view.findViewById(R.id.fl1);
        fl2 = view.findViewById(R.id.fl2);
        fl3 = view.findViewById(R.id.fl3);
        fl4 = view.findViewById(R.id.fl4);
        img1 = view.findViewById(R.id.img1);
        img2 = view.findViewById(R.id.img2);
        img3 = view.findViewById(R.id.img3);
        img4 = view.findViewById(R.id.img4);
        div1 =  view.findViewById(R.id.div1);
        div2 =  view.findViewById(R.id.div2);
        div3 =  view.findViewById(R.id.div3);
        if(!forShowOffOnly) {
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
        // Posted so sizing runs after the view is attached and measured; optimizeLayout then posts
        // GridPaddingRunnable for a second pass.
        view.post(new Runnable() {
            public void run() {
                optimizeLayout(view);
            }
        });

        // The detector must exist before setImageBitmap runs, because setImageBitmap hands it to
        // each image's MultiTouchListener.
        initGd();
        // Each cell is filled only if the shared list has an entry at its index. Null entries are
        // skipped inside both helpers. For example, with two selected images, img3 and img4 stay
        // empty.
        if(ImageGalleryActivity.selectedBitmaps.size()>0) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(0),img1);
            createGLViewForImage(view,img1,ImageGalleryActivity.selectedBitmaps.get(0));
        }
        if(ImageGalleryActivity.selectedBitmaps.size()>1) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(1),img2);
            createGLViewForImage(view,img2,ImageGalleryActivity.selectedBitmaps.get(1));
        }
        if(ImageGalleryActivity.selectedBitmaps.size()>2) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(2),img3);
            createGLViewForImage(view,img3,ImageGalleryActivity.selectedBitmaps.get(2));
        }
        if(ImageGalleryActivity.selectedBitmaps.size()>3) {
            setImageBitmap(ImageGalleryActivity.selectedBitmaps.get(3),img4);
            createGLViewForImage(view,img4,ImageGalleryActivity.selectedBitmaps.get(3));
        }
        // Built once here and shown later by DoubleTapListener.
        initPopupWindow();
    }

    /**
     * Adds a new ImageGLSurfaceView to glview_container for one cell. Once its surface exists, the
     * surface is linked to the cell's GLFilterImageView together with the bitmap and img1's
     * current filter.
     */
    private void createGLViewForImage(View view, final GLFilterImageView img, final  Bitmap bitmap){
        if (bitmap == null) return; // an empty cell's place
        if(forShowOffOnly){
            return;
        }
        final ImageGLSurfaceView mainImageView = new ImageGLSurfaceView(getActivity());
        mainImageView.setId((int) System.currentTimeMillis() + extraCount);
        extraCount++;
        mainImageView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
            @Override
            public void surfaceCreated() {
                if(ImageGalleryActivity.selectedBitmaps.size()>0) {
                    // The setup changes views (layout params, scale), so it is handed to the UI
                    // thread.
                    getActivity().runOnUiThread(new ImageSetupRunnable());
                }
            }
            class ImageSetupRunnable implements Runnable{

                @Override
                public void run() {
                    img.setImageGLSurfaceView(mainImageView);
                    img.setGLBitmap(bitmap);
                    // Copies img1's current filter so a newly set image matches the filter already
                    // chosen for the collage.
                    img.setFilterConfig(img1.getmCurConfig());
                    FrameLayout frameLayout=(FrameLayout)img.getParent();
                    int w=frameLayout.getWidth();int h=frameLayout.getHeight();
                    int[] wh=ImageUtils.getResizeDim(bitmap.getWidth(), bitmap.getHeight(), w,h);
                    img.setImageBitmap(bitmap);
                    img.getLayoutParams().width=wh[0];
                    img.getLayoutParams().height=wh[1];
                    // Takes the larger of the two frame-to-image ratios so the scaled image covers
                    // both dimensions. Example: frame 400×300 and wh 400×200 give ratios 1.0 and
                    // 1.5, so factor is 1.5 and the image grows to 600×300, covering the frame
                    // with its width overflowing.
                    float factor;
                    if ((float) w / wh[0] > (float) h / wh[1]) {
                        factor = (float) w / wh[0];
                    } else {
                        factor = (float) h / wh[1];
                    }
                    img.setScaleX(factor);
                    img.setScaleY(factor);
                }
            }
        });
        ((RelativeLayout) view.findViewById(R.id.glview_container)).addView(mainImageView);
    }

    /**
     * Makes main_rel a square whose side is MainActivity.screenWidth, then places the five panels
     * with Dimensions constants. rl1 and rl2 use S_2P; rl3–rl5 use S_3P, with rl4 and rl5 passed
     * one and two S_3P steps.
     */
    private void optimizeLayout(View view) {
        RelativeLayout rll=view.findViewById(R.id.main_rel);
        rll.getLayoutParams().width= MainActivity.screenWidth;
        rll.getLayoutParams().height= MainActivity.screenWidth;
        rll.invalidate();
        ImageUtils.optimizeView(rl1,0,0,Dimensions.S_2P,Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl2,Dimensions.S_2P,0,Dimensions.S_2P,Dimensions.MATCH_PARENT);
        ImageUtils.optimizeView(rl3,0,0,Dimensions.MATCH_PARENT,Dimensions.S_3P);
        ImageUtils.optimizeView(rl4,0,Dimensions.S_3P,Dimensions.MATCH_PARENT,Dimensions.S_3P);
        ImageUtils.optimizeView(rl5,0,Dimensions.S_3P*2,Dimensions.MATCH_PARENT,Dimensions.S_3P);
        // Padding and divider placement read the sizes of rl1, rl3 and rl4, so they run in a later
        // post once these sizes take effect.
        view.post(new GridPaddingRunnable());
    }

    /**
     * Casts fl1–fl4 to RoundCornerFrameLayout, so the layout must declare them as that type or the
     * cast throws.
     */
    @Override
    public void setCornerRadius(int radius) {
        curRadius=radius;
        ((RoundCornerFrameLayout) fl1).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl2).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl3).setCornerRadius(radius);
        ((RoundCornerFrameLayout) fl4).setCornerRadius(radius);
    }

    /**
     * Each frame gets the full padding on its outer edges and half on its inner edges, so two
     * neighbours together leave one padding between them. With a converted padding of 20px, fl1
     * gets margins 20,20,10,20 and fl2 gets 10 on its left, making a 20px gap.
     */
    @Override
    public void setGridPadding(int padding) {
        curPadding= ImageUtils.dpToPx(getActivity(),padding);

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)fl1.getLayoutParams();
        params1.setMargins(curPadding,curPadding,curPadding/2,curPadding);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)fl2.getLayoutParams();
        params2.setMargins(curPadding/2,curPadding,curPadding,curPadding/2);
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams)fl3.getLayoutParams();
        params3.setMargins(curPadding/2,curPadding/2,curPadding,curPadding/2);
        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams)fl4.getLayoutParams();
        params4.setMargins(curPadding/2,curPadding/2,curPadding,curPadding);
        fl1.setLayoutParams(params1);
        fl2.setLayoutParams(params2);
        fl3.setLayoutParams(params3);
        fl4.setLayoutParams(params4);
        // dividers keep a minimum touch size of 20dp
        if(padding<20){
            curPadding= ImageUtils.dpToPx(getActivity(),20);
        }
        // From here curPadding is the divider thickness. Each divider is centred on a panel edge
        // by subtracting half that thickness; for example, a 40px div1 beside a 300px wide rl1
        // sits at x 280.
        div1.getLayoutParams().width=curPadding;
        div2.getLayoutParams().height=curPadding;
        div3.getLayoutParams().height=curPadding;
        div1.setX(rl1.getWidth()-(curPadding/2));
        div2.setY(rl3.getHeight()-(curPadding/2));
        div3.setY(rl4.getY() + rl4.getHeight()-(curPadding/2));
    }

    @Override
    public int setEffectConfigIndex(int index) {
        // Not required for this layout
        return index;
    }

    @Override
    public void setEffectProgress(int filterIndex, int progress) {
        // Not required for this layout
    }

    /**
     * The same config goes to all four cells, so they always share one filter.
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
     * Touch point inside the divider at ACTION_DOWN. It is not updated on moves: getX is relative
     * to the divider, and the divider moves by the same step, so each new reading is measured from
     * this point again.
     */
    private float tX=0f,tY=0f;

    /**
     * Attached only to div1, div2 and div3. It always returns true so the divider keeps receiving
     * the gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        float x,y;
        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Brought to front so the highlighted divider is drawn above the panels while
                // dragged.
                view.bringToFront();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divColor));
                tX = motionEvent.getX();
                tY = motionEvent.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                x=motionEvent.getX();
                y=motionEvent.getY();
                // Positive diffs mean the finger moved up or left. Example: tX 50 and x 60 give
                // changeDiffX -10, so rl1 grows by 10, rl2 shrinks by 10, and rl2 and div1 shift
                // 10 right.
                int changeDiffY = (int) (tY-y);
                int changeDiffX = (int) (tX-x);
                Log.i( "movetest", "tX : "+tX+"  x : "+x+"  dx : "+changeDiffX);
                view.bringToFront();
                if(view.getId()==R.id.div1) {
                    // div1 moves only while it stays between x 0 and the right edge of rl2.
                    // Otherwise control reaches the checks below, which do not match div1 and end
                    // in the else branch.
                    if (view.getX() - changeDiffX + view.getWidth() <= (rl2.getX() + rl2.getWidth()) && view.getX() - changeDiffX >= 0) {
                        rl1.getLayoutParams().width -= changeDiffX;
                        // A negative width hides the panel as GONE; it shows again once the width
                        // is back at zero or more.
                        if (rl1.getLayoutParams().width >= 0)
                            rl1.setVisibility(View.VISIBLE);
                        else
                            rl1.setVisibility(View.GONE);
                        rl2.getLayoutParams().width += changeDiffX;
                        if (rl2.getLayoutParams().width >= 0)
                            rl2.setVisibility(View.VISIBLE);
                        else
                            rl2.setVisibility(View.GONE);
                        Log.i("movetest", "rl1 : " + rl1.getLayoutParams().width + "  rl2 : " + rl2.getLayoutParams().width);
                        // rl2's left edge moves with the divider so the two panels stay edge to
                        // edge.
                        rl2.setX(rl2.getX() - changeDiffX);
                        rl2.requestLayout();
                        rl2.postInvalidate();
                        view.setX(view.getX() - changeDiffX);
                        view.requestLayout();
                        view.postInvalidate();
                        break;
                    }
                }

                // div2 is kept between the top and the bottom of div3; div3 is kept between the
                // top of div2 and the bottom of rl5, so the two dividers cannot pass each other.
                if (view.getId()==R.id.div2 && (view.getY() - changeDiffY + view.getHeight() <= (div3.getY() + div3.getHeight())) && view.getY() - changeDiffY >= 0) {
                    // div2 within its bounds resizes rl3 and rl4 below
                } else if (view.getId()==R.id.div3 && (view.getY() - changeDiffY + view.getHeight() <= (rl5.getY() + rl5.getHeight())) && view.getY() - changeDiffY >= div2.getY()) {

                    // div3 trades height between rl4 and rl5 and moves rl5's top, the same way
                    // div2 does for rl3 and rl4 below.
                    rl4.getLayoutParams().height -= changeDiffY;
                    if (rl4.getLayoutParams().height >= 0)
                        rl4.setVisibility(View.VISIBLE);
                    else
                        rl4.setVisibility(View.GONE);
                    rl5.getLayoutParams().height += changeDiffY;
                    if (rl5.getLayoutParams().height >= 0)
                        rl5.setVisibility(View.VISIBLE);
                    else
                        rl5.setVisibility(View.GONE);
                    Log.i("movetest", "rl1 : " + rl1.getLayoutParams().height + "  rl2 : " + rl2.getLayoutParams().height);

                    rl5.setY(rl5.getY() - changeDiffY);
                    view.setY(view.getY() - changeDiffY);
                    view.requestLayout();
                    view.postInvalidate();
                    break;
                } else {
                    // the divider would leave its bounds, so it is not moved
                    break;
                }

                // Reached only by div2 inside its bounds, since every other path breaks earlier.
                // Example: tY 10 and y 4 give changeDiffY 6, so rl3 shrinks by 6, rl4 grows by 6,
                // and rl4 and div2 move up 6.
                rl3.getLayoutParams().height -= changeDiffY;
                if(rl3.getLayoutParams().height>=0)
                    rl3.setVisibility(View.VISIBLE);
                else
                    rl3.setVisibility(View.GONE);
                rl4.getLayoutParams().height += changeDiffY;
                if(rl4.getLayoutParams().height>=0)
                    rl4.setVisibility(View.VISIBLE);
                else
                    rl4.setVisibility(View.GONE);
                Log.i( "movetest", "rl1 : "+rl1.getLayoutParams().height+"  rl2 : "+rl2.getLayoutParams().height);

                rl4.setY(rl4.getY() - changeDiffY);
                view.setY(view.getY() - changeDiffY);
                view.requestLayout();
                view.postInvalidate();
                break;
            }

            // Release removes the highlight set on ACTION_DOWN.
            case MotionEvent.ACTION_UP: {
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    /**
     * MultiTouchListener reports the touched image here; this is how the popup actions know which
     * cell to act on.
     */
    @Override
    public void onTouchCallback(View view) {
        focusedView = view;
    }

    @Override
    public void onTouchUpCallback(View view) {
    }

    /**
     * Applies the current padding to frames and dividers; optimizeLayout posts it once the panels
     * have their sizes.
     */
    class GridPaddingRunnable implements Runnable{
        @Override
        public void run() {
            setGridPadding(curPadding);
        }
    }

    /**
     * Marks the clicked image as the target and opens the picker with request code 533, the code
     * for filling a cell from a click.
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
            case R.id.img4:
                focusedView=img4;
                onGalleryButtonClick(533);
                break;
        }
    }

    private void onGalleryButtonClick(int requestCode){
        Intent intent=new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent,getResources().getString(R.string.select_picture)),requestCode);
    }

    /**
     * Handles three request codes: 533 from a cell click, 633 from the popup's open entry and 733
     * from PhotoEditor. Each stores the result at the focused cell's index and builds a GL surface
     * for it. Only 533 also sets the plain bitmap and its touch handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==Activity.RESULT_OK){
            if(requestCode==533) {
                try {
                    Bitmap bmp=ImageUtils.getResampleImageBitmap(data.getData(), getActivity(), MainActivity.screenWidth);
                    // empty cells keep a null place, so the photo stands at its cell's index
                    while (ImageGalleryActivity.selectedBitmaps.size() < 4) {
                        ImageGalleryActivity.selectedBitmaps.add(null);
                    }
                    storeBitmap(focusedView, bmp);
                    setImageBitmap(bmp, (ImageView) focusedView);
                    createGLViewForImage(view,(GLFilterImageView)focusedView,bmp);
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
            if(requestCode==633){
                try{
                    Bitmap bmp = ImageUtils.getResampleImageBitmap(data.getData(),getActivity(), MainActivity.screenWidth);
                    storeBitmap(focusedView,bmp);
                    createGLViewForImage(view,(GLFilterImageView)focusedView,bmp);
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
            if(requestCode==733){
                // PhotoEditor leaves its output in a static field; a separate mutable copy is
                // stored so the cell does not share that bitmap.
                Bitmap bmp=PhotoEditor.resultBitmap.copy(PhotoEditor.resultBitmap.getConfig(),true);
                storeBitmap(focusedView,bmp);
                createGLViewForImage(view,(GLFilterImageView)focusedView,bmp);
            }
        }
    }

    /**
     * Shows a bitmap filling its frame. In preview mode it is center-cropped. Otherwise it is
     * fit-centred and given a MultiTouchListener with rotation enabled and the double-tap
     * detector.
     */
    private void setImageBitmap(Bitmap bitmap,ImageView view){
        if (bitmap == null) return; // an empty cell's place
        view.setImageBitmap(bitmap);
        view.getLayoutParams().width = Dimensions.MATCH_PARENT;
        view.getLayoutParams().height = Dimensions.MATCH_PARENT;
        if(forShowOffOnly){
            view.setScaleType (ImageView.ScaleType.CENTER_CROP);
        }else{
            view.setScaleType (ImageView.ScaleType.FIT_CENTER);
            view.setOnTouchListener(new MultiTouchListener().enableRotation(true).setOnTouchCallbackListener(this)
                    .setGestureListener(gdetector));
        }
    }

    private void initGd() {
        gdetector = new GestureDetector(getActivity(), new DoubleTapListener());
    }

    /**
     * Builds the popup from popup_dialog. open starts a new pick with code 633, delete opens the
     * photo editor, and cancel only dismisses. Elevation is set only on API 21 and above, where
     * PopupWindow.setElevation exists.
     */
    private void initPopupWindow(){
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= 21)
            mPopupWindow.setElevation(5.0f);
        TextView edit = layout.findViewById(R.id.delete);
        TextView cancel = layout.findViewById(R.id.cancel);
        TextView open = layout.findViewById(R.id.open);
        open.setOnClickListener(new OpenClickListener());
        edit.setOnClickListener(new EditClickListener());
        cancel.setOnClickListener(new CancelClickListener());
    }

    class OpenClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            onGalleryButtonClick(633);
        }
    }

    /**
     * Sends a copy of the focused cell's bitmap to PhotoEditor through its static field and waits
     * for request code 733.
     */
    class EditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            Bitmap bmp=getStoredBitmap(focusedView);
            PhotoEditor.bitmap=bmp.copy(bmp.getConfig(),true);
            Intent intent = new Intent(getActivity(), PhotoEditor.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent,733);
        }
    }

    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * A double tap on an image opens the popup, first dismissing it if it is already showing.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing())
                    mPopupWindow.dismiss();
                // With TOP|LEFT gravity, showAtLocation treats x and y as screen offsets, so the
                // raw coordinates put the popup's corner at the finger.
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                RelativeLayout mainLayout=view.findViewById(R.id.main_rel);
                mPopupWindow.showAtLocation(mainLayout, Gravity.TOP | Gravity.LEFT, x, y);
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
    }

    /**
     * Writes the bitmap at the cell's index 0–3 in the shared list. The list must already reach
     * that index; the 533 path ensures this by padding it with null.
     */
    private void storeBitmap(View clickedView, Bitmap bitmap) {
        if(clickedView==img1)
            ImageGalleryActivity.selectedBitmaps.set(0,bitmap);
        if(clickedView==img2)
            ImageGalleryActivity.selectedBitmaps.set(1,bitmap);
        if(clickedView==img3)
            ImageGalleryActivity.selectedBitmaps.set(2,bitmap);
        if(clickedView==img4)
            ImageGalleryActivity.selectedBitmaps.set(3,bitmap);
    }

    /**
     * Reads the focused image's bitmap from the shared list and returns a mutable copy, so edits
     * to the result leave the stored bitmap unchanged.
     */
    private Bitmap getStoredBitmap(View clickedView){
        Bitmap bitmap=null;
        if(clickedView==img1)
            bitmap=ImageGalleryActivity.selectedBitmaps.get(0);
        if(clickedView==img2)
            bitmap=ImageGalleryActivity.selectedBitmaps.get(1);
        if(clickedView==img3)
            bitmap=ImageGalleryActivity.selectedBitmaps.get(2);
        if(clickedView==img4)
            bitmap=ImageGalleryActivity.selectedBitmaps.get(3);
        return bitmap.copy(bitmap.getConfig(),true);
    }

}
