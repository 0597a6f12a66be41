/*
 * Shows a collage photo as the bitmap that an attached ImageGLSurfaceView renders from it. Each
 * change of photo, filter config or intensity is pushed to that surface, and then render() reads
 * the result back and sets it as this view's image. The config and intensity are stored before the
 * surface check, so the getters report the last values asked for even while no surface is
 * attached.
 */
package com.ralnezo.coolqiman.camera.CollageMaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.wysaid.view.ImageGLSurfaceView;

/**
 * A collage photo: shows what its ImageGLSurfaceView renders of the photo with the current filter.
 */
public class GLFilterImageView extends ImageView {

    private ImageGLSurfaceView imageGLSurfaceView;

    private String mCurConfig = "";

    private float mCurProgress = 1.0f;

    public GLFilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageGLSurfaceView(ImageGLSurfaceView view) {
        // a new surface takes the photo's place: the one it had before leaves its container
        if (imageGLSurfaceView != null && imageGLSurfaceView != view) {
            ((ViewGroup) imageGLSurfaceView.getParent()).removeView(imageGLSurfaceView);
        }
        imageGLSurfaceView = view;
    }

    public void setGLBitmap(Bitmap bitmap) {
        if (imageGLSurfaceView != null) {
            imageGLSurfaceView.setImageBitmap(bitmap);
            render();
        }
    }

    public void setFilterConfig(String config) {
        mCurConfig = config;
        if (imageGLSurfaceView != null) {
            imageGLSurfaceView.setFilterWithConfig(config);
            render();
        }
    }

    public void setFilterProgress(float progress) {
        mCurProgress = progress;
        if (imageGLSurfaceView != null) {
            imageGLSurfaceView.setFilterIntensity(progress);
            render();
        }
    }

    public String getmCurConfig() {
        return mCurConfig;
    }

    float getmCurProgress() {
        return mCurProgress;
    }

    private void render() {
        // post queues setImageBitmap on the view's UI thread, whichever thread getResultBitmap
        // calls back on.
        imageGLSurfaceView.getResultBitmap(bitmap -> post(() -> setImageBitmap(bitmap)));
    }
}
