/*
 * Starts WebActivity with title and link extras and checks three things: the title appears in the
 * navigation bar, the WebView loads the link, and the back icon finishes the activity.
 */
package com.ralnezo.coolqiman.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnezo.coolqiman.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void showsTheTitleAndPageAndGoesBack() {
        Intent intent = new Intent()
                .putExtra("key_title", "隐私政策")
                .putExtra("key_link", "https://static.example/app_privacy.html");
        // The extras must be present when the activity is created, because they are read during
        // setup.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        assertEquals("隐私政策", ((TextView) web.findViewById(R.id.tv_navigation_bar_center)).getText().toString());
        WebView page = web.findViewById(R.id.wv_how_to);
        // The Robolectric WebView shadow records the last URL it was asked to load, without any
        // network access.
        assertEquals("https://static.example/app_privacy.html", shadowOf(page).getLastLoadedUrl());

        // The left navigation icon acts as back, and finishing is the only result checked.
        web.findViewById(R.id.iv_navigation_bar_left).performClick();
        assertTrue(web.isFinishing());
    }
}
