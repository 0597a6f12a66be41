/*
 * Runs one Robolectric test that passes nine collage layout fragment classes to
 * CollageHarness.walkLayouts, which does all of the driving and checking. Native graphics mode
 * makes drawing go through real Android graphics rather than no-op shadows.
 */
package com.ralnezo.coolqiman.camera.CollageMaker;

import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFive;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageSeven;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageEight;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageNine;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTen;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageEleven;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwelve;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageThirteen;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageSeventeen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Collage layouts, part 1 of 4 (issue 4), through MainActivity's choice of layouts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageLayoutsPart1Test {

    @Test
    public void everyLayoutShowsItsPhotosTakesTheControlsAndMovesItsDividers() throws Exception {
        // The test adds no assertions of its own. It passes only if the harness gets through all
        // nine classes without an exception, so a new layout is covered by adding its class to
        // this list.
        CollageHarness.walkLayouts(
            CollageFive.class,
            CollageSeven.class,
            CollageEight.class,
            CollageNine.class,
            CollageTen.class,
            CollageEleven.class,
            CollageTwelve.class,
            CollageThirteen.class,
            CollageSeventeen.class);
    }
}
