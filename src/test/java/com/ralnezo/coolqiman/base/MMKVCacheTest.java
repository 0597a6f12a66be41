/*
 * Checks MMKVCache's defaults for values never stored, and checks that stored values read back,
 * reaching the accessors both as static calls and through Companion. The ad settings are the
 * strings "true" and "false", not booleans. The insert setting defaults to "true", unlike the
 * splash setting and the ad switch.
 */
package com.ralnezo.coolqiman.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MMKVCacheTest {

    @Test
    public void unsetValuesHaveTheirDefaults() {
        assertFalse(MMKVCache.isAgreePrivacy());
        assertEquals("false", MMKVCache.getLoadAdSwitch());
        assertEquals("false", MMKVCache.Companion.getLoadSplashNum());
        assertEquals("true", MMKVCache.getLoadInsertNum());
        assertTrue(MMKVCache.Companion.isRunning());
        assertEquals(0, MMKVCache.Companion.getVipType());
    }

    @Test
    public void storedValuesAreReadBack() {
        // The three ad-string setters chain on get(); the remaining setters are separate calls.
        MMKVCache.Companion.get().setLoadAdSwitch("true").setLoadSplashNum("true").setLoadInsertNum("false");
        MMKVCache.Companion.get().setAgreePrivacy(true);
        MMKVCache.Companion.get().setIsRunning(false);
        MMKVCache.Companion.get().setVipType(2);

        assertEquals("true", MMKVCache.getLoadAdSwitch());
        assertEquals("true", MMKVCache.Companion.getLoadSplashNum());
        assertEquals("false", MMKVCache.getLoadInsertNum());
        assertTrue(MMKVCache.isAgreePrivacy());
        assertFalse(MMKVCache.Companion.isRunning());
        assertEquals(2, MMKVCache.Companion.getVipType());
    }
}
