/*
 * Drives SplashActivity under Robolectric on a simulated main-looper clock. launch() runs the
 * screen until it shows a dialog, shows an ad view, or finishes. The tests then check the paths
 * that follow: the first-run privacy dialog (agree, cancel, and its two links), and the splash ad,
 * ended by the skip button or by waiting. Ad and privacy state is set up through MMKVCache before
 * launch, and TestBackend is started before each test.
 */
package com.ralnezo.coolqiman.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnezo.coolqiman.R;
import com.ralnezo.coolqiman.TestBackend;
import com.ralnezo.coolqiman.base.MMKVCache;
import com.ralnezo.coolqiman.camera.CollageMaker.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Runs before each test, so every scenario begins with TestBackend started.
     */
    @Before
    public void startBackend() throws Exception {
        TestBackend.start();
    }

    private static void idle(long millis) {
        // Moves the looper's fake clock forward by millis and runs every task that falls due in
        // that time. idle(0) runs only the tasks that are already due, such as a posted toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the splash and runs it until the icon animation has ended in the privacy dialog, the splash ad or the next screen. */
    private static ActivityController<SplashActivity> launch() {
        // setup() takes the activity through create, start, resume and visible before the loop
        // starts.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        FrameLayout container = splash.findViewById(R.id.tt_ad_container);
        // The loop allows at most 30 rounds of 100 ms, which is 3 s of simulated time. It stops
        // early once the activity is finishing or the ad container has a child view.
        for (int i = 0; i < 30 && !splash.isFinishing() && container.getChildCount() == 0; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Inside one test, the latest dialog can be one dismissed by an earlier launch. The
            // isShowing check stops it from ending the wait.
            if (dialog != null && dialog.isShowing()) {
                break;
            }
            idle(100);
        }
        return controller;
    }

    /** Whatever the ad config says by then, the splash leads on to the collage screen, and only once. */
    private static void assertLeadsOnOnce(SplashActivity splash) {
        // Ten simulated seconds lets any countdown or delayed start finish. getNextStartedActivity
        // removes each intent it returns, so a null on the second call proves there was exactly
        // one start.
        idle(10_000);
        assertStarted(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    private static void assertStarted(Class<?> activity, Intent intent) {
        // A null intent makes this line throw. A missing start therefore fails the test instead of
        // passing.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void firstRunAgreeLeadsOnAndALaterRunDoesNotAsk() throws Exception {
        ActivityController<SplashActivity> firstRun = launch();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());

        privacy.findViewById(R.id.tv_btn_agree).performClick();
        // Agreeing is stored before the dialog closes, and a later launch depends on that stored
        // state.
        assertTrue(MMKVCache.isAgreePrivacy());
        assertFalse(privacy.isShowing());
        assertLeadsOnOnce(firstRun.get());
        firstRun.pause().stop().destroy();

        // The latest dialog is still the first run's dialog, which shows that the second launch
        // opened no new dialog.
        SplashActivity second = launch().get();
        assertEquals(privacy, ShadowDialog.getLatestDialog());
        assertLeadsOnOnce(second);
    }

    @Test
    public void cancelStoresRefusalAndCloses() throws Exception {
        SplashActivity splash = launch().get();
        // Cancel should store a refusal, finish the splash and start nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_btn_cancel).performClick();

        assertFalse(MMKVCache.isAgreePrivacy());
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void linksOpenTheirPagesOrSayThereIsNoNetwork() throws Exception {
        SplashActivity splash = launch().get();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        // The content text holds exactly two clickable spans. The first opens the user agreement
        // and the second opens the privacy policy, each through WebActivity with title and link
        // extras.
        assertEquals(2, links.length);

        links[0].onClick(content);
        Intent agreement = shadowOf(splash).getNextStartedActivity();
        assertStarted(WebActivity.class, agreement);
        assertEquals("用户协议", agreement.getStringExtra("key_title"));
        assertEquals("https://static.example/app_user.html", agreement.getStringExtra("key_link"));

        links[1].onClick(content);
        Intent privacy = shadowOf(splash).getNextStartedActivity();
        assertEquals("隐私政策", privacy.getStringExtra("key_title"));
        assertEquals("https://static.example/app_privacy.html", privacy.getStringExtra("key_link"));

        ConnectivityManager connectivity = (ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so the link shows a toast instead
        // of opening a page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        links[1].onClick(content);
        // The toast is posted to the main looper, so it is run here before it is read.
        idle(0);
        assertNull(shadowOf(splash).getNextStartedActivity());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("网络连接不可用，请检查连网是否正常", toast.getText().toString());
    }

    private static SplashActivity showSplashAd() throws Exception {
        // Agreement is stored first so no privacy dialog appears, and both ad flags are set to
        // "true" so the splash ad loads into the container.
        MMKVCache.Companion.get().setAgreePrivacy(true);
        MMKVCache.Companion.get().setLoadAdSwitch("true").setLoadSplashNum("true");
        SplashActivity splash = launch().get();
        // Exactly one ad view and a visible skip button show that the ad path was taken.
        assertEquals(1, ((FrameLayout) splash.findViewById(R.id.tt_ad_container)).getChildCount());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_skip).getVisibility());
        return splash;
    }

    @Test
    public void splashAdSkipLeadsOnOnce() throws Exception {
        SplashActivity splash = showSplashAd();
        // Skipping should still lead on exactly once, even though the countdown keeps running
        // during the later idle.
        splash.findViewById(R.id.tv_skip).performClick();

        assertLeadsOnOnce(splash);
    }

    @Test
    public void splashAdCountdownLeadsOnOnce() throws Exception {
        SplashActivity splash = showSplashAd();
        // Nothing has started at the moment the ad appears. The start comes only after
        // assertLeadsOnOnce idles long enough for the countdown to run out.
        assertNull(shadowOf(splash).getNextStartedActivity());

        assertLeadsOnOnce(splash);
    }
}
