/*
 * Clips itself and its children to its own bounds with corners rounded by cornerRadius pixels. The
 * outline provider reads the field each time, so setCornerRadius only stores the value and asks
 * for a new outline.
 */
package com.ralnezo.coolqiman.camera.CollageMaker;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * A collage cell: clips its photo to a rectangle with rounded corners.
 */
public class RoundCornerFrameLayout extends FrameLayout {

    private int cornerRadius;

    public RoundCornerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        setClipToOutline(true);
    }

    public void setCornerRadius(int radius) {
        cornerRadius = radius;
        // Without this the old outline stays until something else, such as a size change,
        // recomputes it.
        invalidateOutline();
    }
}
