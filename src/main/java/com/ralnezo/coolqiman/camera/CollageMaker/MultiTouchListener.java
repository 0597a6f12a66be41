/*
 * Turns the touches on a view into changes of its translation, scale and rotation, using raw
 * screen coordinates so that the view's own movement does not enter the deltas. With one finger
 * the view is dragged. With two or more, the distance and angle between pointers 0 and 1 drive
 * scale and rotation, relative to the last sample kept in prevSpan and prevAngle. Every event
 * first goes to the gesture detector. ACTION_DOWN and ACTION_UP/CANCEL tell the callback listener
 * that a gesture began and ended. onTouch always returns true, so the view keeps receiving the
 * rest of the gesture.
 */
package com.ralnezo.coolqiman.camera.CollageMaker;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 拖动、双指缩放和（打开时）旋转照片；手势也交给 GestureDetector（双击弹出菜单）
 */
public class MultiTouchListener implements View.OnTouchListener {

    private static final float MIN_SCALE = 0.5f;

    private static final float MAX_SCALE = 10.0f;

    private boolean isRotateEnabled;

    private GestureDetector gestureDetector;

    private TouchCallbackListener touchCallbackListener;

    private float prevX, prevY;

    private float prevSpan, prevAngle;

    public MultiTouchListener enableRotation(boolean enable) {
        isRotateEnabled = enable;
        return this;
    }

    public MultiTouchListener setGestureListener(GestureDetector detector) {
        gestureDetector = detector;
        return this;
    }

    public MultiTouchListener setOnTouchCallbackListener(TouchCallbackListener listener) {
        touchCallbackListener = listener;
        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                prevX = event.getRawX();
                prevY = event.getRawY();
                if (touchCallbackListener != null) {
                    touchCallbackListener.onTouchCallback(view);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                prevSpan = span(event);
                prevAngle = angle(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float span = span(event);
                    float angle = angle(event);
                    // A prevSpan of 0 means there is no baseline yet: after a pointer lifts, the
                    // first two-finger move only records span and angle, without scaling or
                    // rotating.
                    if (prevSpan > 0) {
                        // The current scale is multiplied by the ratio of the spans and then
                        // clamped. At scale 2.0, fingers going from 100 to 150 px apart give 2.0 *
                        // 150 / 100 = 3.0; a result above 10 stays at 10, and one below 0.5 stays
                        // at 0.5.
                        float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, view.getScaleX() * span / prevSpan));
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    }
                    if (isRotateEnabled && prevSpan > 0) {
                        view.setRotation(view.getRotation() + angle - prevAngle);
                    }
                    prevSpan = span;
                    prevAngle = angle;
                } else {
                    // The drag adds the raw movement since the last event, so it is unaffected by
                    // the view's own scale or rotation.
                    view.setTranslationX(view.getTranslationX() + event.getRawX() - prevX);
                    view.setTranslationY(view.getTranslationY() + event.getRawY() - prevY);
                    prevX = event.getRawX();
                    prevY = event.getRawY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left on the screen goes on dragging from where it is
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                prevX = event.getRawX(stays);
                prevY = event.getRawY(stays);
                // the first two fingers may be another pair now: the next move takes new baselines
                prevSpan = 0;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchCallbackListener != null) {
                    touchCallbackListener.onTouchUpCallback(view);
                }
                break;
        }
        return true;
    }

    /**
     * Reads pointers 0 and 1 only, so it is called only where at least two pointers are down.
     */
    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getRawX(1) - event.getRawX(0), event.getRawY(1) - event.getRawY(0));
    }

    /**
     * Degrees, from -180 to 180, of the line from pointer 0 to pointer 1 in screen coordinates.
     */
    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getRawY(1) - event.getRawY(0), event.getRawX(1) - event.getRawX(0)));
    }

    public interface TouchCallbackListener {
        void onTouchCallback(View view);

        void onTouchUpCallback(View view);
    }
}
