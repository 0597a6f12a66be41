/*
 * Robolectric tests of AdManager's splash, banner, insert and rewarded ads. The callbacks write
 * their names into one shared list, so each test asserts the exact order and number of callbacks.
 * Every test gets a fresh activity, a content container, and a hidden skip label inside a hidden
 * parent, and it initialises TTAdManagerHolders before any ad call. Delayed work such as the
 * splash countdown runs only when idle() moves the main looper's clock forward.
 */
package cn.torleren.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torleren.advertising.callback.BannerExpressAdCallback;
import cn.torleren.advertising.callback.FullScreenAdCallback;
import cn.torleren.advertising.callback.RewardedExpressAdCallback;
import cn.torleren.advertising.callback.SplashAdCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * Shared by every Recorder a test creates, so the callbacks of a later Recorder append after
     * those of earlier ones; tests clear it between steps.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private FrameLayout container;
    private TextView skip;
    private RelativeLayout skipParent;

    /** Records every callback by name, whichever ad kind calls it. */
    private class Recorder implements SplashAdCallback, FullScreenAdCallback, BannerExpressAdCallback, RewardedExpressAdCallback {
        public void onAdTimeout() { calls.add("timeout"); }
        public void onADDismissed() { calls.add("dismissed"); }
        public void onAdError() { calls.add("error"); }
        public void onAdSkip() { calls.add("skip"); }
        public void onAdClick() { calls.add("click"); }
        public void onAdShow() { calls.add("show"); }
        public void onAdClicked() { calls.add("clicked"); }
        public void onADClosed() { calls.add("closed"); }
        public void onAdSuccess() { calls.add("success"); }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        skipParent = new RelativeLayout(activity);
        skip = new TextView(activity);
        skip.setVisibility(View.GONE);
        skipParent.setVisibility(View.GONE);
        skipParent.addView(skip);
        activity.setContentView(container);
        TTAdManagerHolders.init(activity);
    }

    /**
     * Runs every main-looper task that falls due within the next millis milliseconds; idle(0) runs
     * only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void showSplash(FrameLayout into) {
        AdManager.getInstance().showSplashAd(activity, skip, skipParent, into, 1, new Recorder());
        idle(0);
    }

    @Test
    public void splashShowsThenCountsDownToDismissedOnce() {
        showSplash(container);

        assertEquals(1, container.getChildCount());
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals(View.VISIBLE, skipParent.getVisibility());
        assertEquals("跳过5", skip.getText().toString());
        assertEquals(List.of("show"), calls);

        // The label still reads 跳过5 one second in and 跳过1 five seconds in. At six seconds it loses
        // its number, and dismissed is recorded exactly once.
        idle(1000);
        assertEquals("跳过5", skip.getText().toString());
        idle(4000);
        assertEquals("跳过1", skip.getText().toString());
        assertEquals(List.of("show"), calls);
        idle(1000);
        assertEquals("跳过", skip.getText().toString());
        assertEquals(List.of("show", "dismissed"), calls);
    }

    @Test
    public void splashSkipStopsTheCountdown() {
        showSplash(container);
        // The skip click reports skip, and the countdown stops: ten seconds later dismissed has
        // still not been recorded.
        skip.performClick();
        idle(10_000);

        assertEquals(List.of("show", "skip"), calls);
    }

    @Test
    public void splashWithNoContainerFails() {
        showSplash(null);

        assertEquals(List.of("error"), calls);
    }

    @Test
    public void bannerIsRenderedIntoItsContainer() {
        AdManager.getInstance().showBannerExpressAd(activity, container, 1, new Recorder());
        idle(0);

        assertEquals(1, container.getChildCount());
        assertTrue(calls.contains("success"));
        // The banner may report more than success, so the test checks for membership instead of
        // comparing the whole list.
        assertTrue(!calls.contains("error"));
    }

    @Test
    public void insertIsShownOnceLoaded() {
        AdManager.getInstance().loadInsertAd(activity, 1, new Recorder());
        idle(0);

        assertEquals(List.of("show"), calls);
    }

    @Test
    public void rewardedShowsOnlyAfterALoad() {
        // Before any load, show reports error at once without idling. A load on its own reports
        // nothing. One load serves one show only, so the second show errors again.
        AdManager.getInstance().showRewardedAd(activity, new Recorder());
        assertEquals(List.of("error"), calls);

        calls.clear();
        AdManager.getInstance().loadRewardedAd(activity, new Recorder());
        idle(0);
        assertEquals(List.of(), calls);
        AdManager.getInstance().showRewardedAd(activity, new Recorder());
        assertEquals(List.of("show"), calls);

        calls.clear();
        AdManager.getInstance().showRewardedAd(activity, new Recorder());
        assertEquals(List.of("error"), calls);
    }
}
