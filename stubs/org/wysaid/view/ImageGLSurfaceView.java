/*
 * Plain stand-in for the GPU filter renderer org.wysaid.view.ImageGLSurfaceView (android-gpuimage-plus,
 * not served by any registry): it renders nothing, tells its surface-created callback as the real
 * surface comes, once the view is attached and laid out (posted from onAttachedToWindow), and hands
 * back the bitmap it was given.
 */
package org.wysaid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class ImageGLSurfaceView extends View {

    private OnSurfaceCreatedCallback surfaceCreatedCallback;

    private Bitmap bitmap;

    public ImageGLSurfaceView(Context context) {
        super(context);
    }

    public void setSurfaceCreatedCallback(OnSurfaceCreatedCallback callback) {
        surfaceCreatedCallback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (surfaceCreatedCallback != null) {
            post(surfaceCreatedCallback::surfaceCreated);
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setFilterWithConfig(String config) {
    }

    public void setFilterIntensity(float intensity) {
    }

    public void getResultBitmap(QueryResultBitmapCallback callback) {
        callback.get(bitmap);
    }

    public interface OnSurfaceCreatedCallback {
        void surfaceCreated();
    }

    public interface QueryResultBitmapCallback {
        void get(Bitmap bitmap);
    }
}
