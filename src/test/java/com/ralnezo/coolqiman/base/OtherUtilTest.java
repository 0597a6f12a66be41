/*
 * Checks OtherUtil's two navigation helpers through the intents Robolectric records instead of
 * starting them. It also checks AppUtilMan's version name and its dp/px conversions.
 */
package com.ralnezo.coolqiman.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralnezo.coolqiman.camera.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherUtilTest {

    @Test
    public void opensAnyPageAndTheMarket() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        OtherUtil.INSTANCE.toOtherPage(activity, "帮助", "https://static.example/help.html");
        // getNextStartedActivity removes the intent from Robolectric's queue, so the next read
        // returns the intent that toMarket started.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("帮助", page.getStringExtra("key_title"));
        assertEquals("https://static.example/help.html", page.getStringExtra("key_link"));

        OtherUtil.INSTANCE.toMarket(activity);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.ralnezo.coolqiman", market.getDataString());
    }

    @Test
    public void appInfoAndUnits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertEquals("1.0.0", AppUtilMan.getAppVersionName(activity));
        float density = activity.getResources().getDisplayMetrics().density;
        // At density d, 10 dp is exactly 10 * d px, and 10 * d px converts back to 10 dp.
        assertEquals(10 * density, AppUtilMan.INSTANCE.dip2px(activity, 10f), 0f);
        assertEquals(10, AppUtilMan.INSTANCE.px2dip(activity, 10 * density));

        // At font scale 1.5, px2dip still gives 10, so the conversion depends on density alone.
        RuntimeEnvironment.setFontScale(1.5f);
        assertEquals(10, AppUtilMan.INSTANCE.px2dip(RuntimeEnvironment.getApplication(), 10 * density));
    }
}
