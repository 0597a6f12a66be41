/*
 * Checks DateUtil: turning dates into seconds, comparing dates with now, reading yyyymmdd numbers,
 * and the once-per-day insert checks that read days stored in MMKVCache.
 */
package com.ralnezo.coolqiman.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnezo.coolqiman.base.MMKVCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    @Test
    public void secondTimestampDropsTheMilliseconds() {
        // 1700000000999 ms becomes 1700000000 s because the last 999 ms are dropped. 999 ms
        // becomes 0 the same way, and a null date also gives 0.
        assertEquals(1700000000, DateUtil.getSecondTimestamp(new Date(1700000000999L)));
        assertEquals(0, DateUtil.getSecondTimestamp(null));
        assertEquals(0, DateUtil.getSecondTimestamp(new Date(999L)));
    }

    @Test
    public void compareNowTimeTellsWhetherTheDateIsStillAhead() {
        long now = System.currentTimeMillis();
        // A day ahead of now gives true and a day behind gives false. The string form from
        // formatToStr is accepted back, and a text that cannot be parsed gives false.
        assertTrue(DateUtil.compareNowTime(now + 86_400_000L));
        assertFalse(DateUtil.compareNowTime(now - 86_400_000L));
        assertTrue(DateUtil.compareNowTime(DateUtil.formatToStr(now + 3 * 86_400_000L)));
        assertFalse(DateUtil.compareNowTime("2001-01-01"));
        assertFalse(DateUtil.compareNowTime("not a date"));
    }

    @Test
    public void yyyymmddIsReadAsThatDay() {
        // 20240229 is read as the leap day 29 February 2024, and formatToStr writes it back as
        // "2024-02-29".
        assertEquals("2024-02-29", DateUtil.formatToStr(DateUtil.toDate_yyyymmdd(20240229L)));
    }

    @Test
    public void insertButtonsAreShownOncePerDay() {
        // With only the Baidu day stored as today, the Baidu check says it was already shown
        // today. The delete check, whose day was not set here, still says it was not.
        MMKVCache.Companion.get().setInsertBaiduButton(DateUtil.getNowDay());
        assertFalse(DateUtil.isNotInsertBaidu());
        assertTrue(DateUtil.isNotInsertDelete());
    }
}
