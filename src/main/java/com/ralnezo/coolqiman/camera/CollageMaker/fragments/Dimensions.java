package com.ralnezo.coolqiman.camera.CollageMaker.fragments;

import android.view.ViewGroup;

/**
 * Sizes of the collage cells: MATCH_PARENT fills the parent, S_nP is 1/n of the square collage's side.
 */
public class Dimensions {

    public static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;

    public static final float S_2P = 1f / 2;

    public static final float S_3P = 1f / 3;

    public static final float S_4P = 1f / 4;

    public static final float S_5P = 1f / 5;
}
