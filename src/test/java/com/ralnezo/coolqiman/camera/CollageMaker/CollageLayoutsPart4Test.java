/*
 * Runs one Robolectric test that passes the last group of collage layout fragment classes to
 * CollageHarness.walkLayouts. This group has ten classes rather than nine, and the harness owns
 * every setup step and assertion, with native graphics for real drawing.
 */
package com.ralnezo.coolqiman.camera.CollageMaker;

import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageThirtyThree;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageThirtyFour;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageThirtySeven;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageThirtyEight;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFourtyTwo;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFourtyThree;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFourtySix;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFourtySeven;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFourtyEight;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageExtraTwo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Collage layouts, part 4 of 4 (issue 7), through MainActivity's choice of layouts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageLayoutsPart4Test {

    @Test
    public void everyLayoutShowsItsPhotosTakesTheControlsAndMovesItsDividers() throws Exception {
        // CollageExtraTwo is checked in the same call as the numbered layouts, so it is held to
        // the same harness checks. An exception from any class ends the whole test.
        CollageHarness.walkLayouts(
            CollageThirtyThree.class,
            CollageThirtyFour.class,
            CollageThirtySeven.class,
            CollageThirtyEight.class,
            CollageFourtyTwo.class,
            CollageFourtyThree.class,
            CollageFourtySix.class,
            CollageFourtySeven.class,
            CollageFourtyEight.class,
            CollageExtraTwo.class);
    }
}
