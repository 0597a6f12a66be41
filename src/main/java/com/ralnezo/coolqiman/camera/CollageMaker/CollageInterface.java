package com.ralnezo.coolqiman.camera.CollageMaker;

/**
 * What MainActivity's controls ask of the collage layout on show.
 */
public interface CollageInterface {

    void setCornerRadius(int radius);

    void setGridPadding(int padding);

    void setFilterConfig(String config);

    void setFilterProgress(float p);

    int setEffectConfigIndex(int glIndex);

    void setEffectProgress(int glIndex, int percentage);
}
