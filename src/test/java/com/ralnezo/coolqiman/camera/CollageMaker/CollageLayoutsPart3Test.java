/*
 * Runs one Robolectric test that passes a third group of nine collage layout fragment classes to
 * CollageHarness.walkLayouts. The harness decides what each layout must show and do, and native
 * graphics mode lets it draw with real Android graphics.
 */
package com.ralnezo.coolqiman.camera.CollageMaker;

import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFifteen;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwentySeven;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwentyEight;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwentyNine;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageThirty;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageThirtyOne;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageThirtyTwo;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFourty;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFourtyOne;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Collage layouts, part 3 of 4 (issue 6), through MainActivity's choice of layouts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageLayoutsPart3Test {

    @Test
    public void everyLayoutShowsItsPhotosTakesTheControlsAndMovesItsDividers() throws Exception {
        // The order here is the order the classes reach the harness, and it does not follow the
        // numbering in the class names. All nine classes pass or fail together, because there is
        // only one call.
        CollageHarness.walkLayouts(
            CollageFifteen.class,
            CollageTwentySeven.class,
            CollageTwentyEight.class,
            CollageTwentyNine.class,
            CollageThirty.class,
            CollageThirtyOne.class,
            CollageThirtyTwo.class,
            CollageFourty.class,
            CollageFourtyOne.class);
    }
}
