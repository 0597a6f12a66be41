/*
 * Runs one Robolectric test that passes nine more collage layout fragment classes to
 * CollageHarness.walkLayouts. That shared harness does the setup and checks, and native graphics
 * mode gives the layouts real Android drawing.
 */
package com.ralnezo.coolqiman.camera.CollageMaker;

import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageEighteen;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageNineteen;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwenty;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwentyOne;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwentyTwo;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwentyThreee;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwentyFour;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwentyFive;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFifty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Collage layouts, part 2 of 4 (issue 5), through MainActivity's choice of layouts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageLayoutsPart2Test {

    @Test
    public void everyLayoutShowsItsPhotosTakesTheControlsAndMovesItsDividers() throws Exception {
        // Any failure the harness raises for one of these classes fails this single test method.
        // The class names are used exactly as the fragments package declares them.
        CollageHarness.walkLayouts(
            CollageEighteen.class,
            CollageNineteen.class,
            CollageTwenty.class,
            CollageTwentyOne.class,
            CollageTwentyTwo.class,
            CollageTwentyThreee.class,
            CollageTwentyFour.class,
            CollageTwentyFive.class,
            CollageFifty.class);
    }
}
