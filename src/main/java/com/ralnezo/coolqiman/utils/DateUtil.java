/*
 * Static date helpers that turn a Date into epoch seconds, check whether an expiry is still ahead,
 * convert the yyyy-MM-dd and yyyyMMdd forms, and compare today's day of month with days stored in
 * MMKVCache.
 */
package com.ralnezo.coolqiman.utils;

import com.ralnezo.coolqiman.base.MMKVCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * Drops the last three digits of the millisecond string, so 1700000000123 becomes 1700000000;
     * a null date, or a value of three digits or fewer, gives 0.
     */
    public static int getSecondTimestamp(Date date){
        if (null == date) {
            return 0;
        }
        String timestamp = String.valueOf(date.getTime());
        int length = timestamp.length();
        if (length > 3) {
            return Integer.valueOf(timestamp.substring(0, length-3));
        } else {
            return 0;
        }
    }

    /**
     * True only while now is strictly before the given millisecond time; a null argument throws on
     * unboxing.
     */
    public static boolean compareNowTime(Long userExpireTime){
        Date currentTime = new Date();
        return currentTime.compareTo(new Date(userExpireTime)) < 0;
    }

    /**
     * The parsed date is midnight in the default time zone, so this turns false from the start of
     * that day, and unparseable text gives false.
     */
    public static boolean compareNowTime(String userExpireTimeStr) {
        try {
            Date currentTime = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date userExpireTime = simpleDateFormat.parse(userExpireTimeStr);
            return currentTime.compareTo(userExpireTime) < 0;

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String formatToStr(Long userExpireTime){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(new Date(userExpireTime));
    }

    /**
     * Reads the decimal digits of dateValue as yyyyMMdd and returns epoch milliseconds at the
     * start of that day; a parse failure returns 0.
     */
    public static long toDate_yyyymmdd(long dateValue) {
        String dateString = dateValue + "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        try {
            Date date = simpleDateFormat.parse(dateString);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getNowDay () {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * True whenever today's day of month differs from the day that MMKVCache stores.
     */
    public static boolean isNotInsertBaidu () {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != MMKVCache.Companion.getInsertBaiduInter();
    }

    public static boolean isNotInsertDelete() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != MMKVCache.Companion.getInsertDeleteButton();
    }
}
