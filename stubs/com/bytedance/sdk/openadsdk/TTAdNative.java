/*
 * Plain stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk, not served by any registry).
 * A load whose slot has no code id fails through the listener's onError; otherwise it delivers a
 * blank placeholder ad (a plain empty View) through the listener calls the real service uses.
 */
package com.bytedance.sdk.openadsdk;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {

    private static final int NO_CODE_ID = 40006;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
        this.context = context;
    }

    /**
     * Here the timeout argument is ignored and onTimeout is never called; in the Pangle SDK the
     * timeout bounds the splash load.
     */
    public void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeout) {
        deliver(slot, listener::onError, () -> listener.onSplashAdLoad(new TTSplashAd(new View(context))));
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        deliver(slot, listener::onError, () -> {
            List<TTNativeExpressAd> ads = new ArrayList<>();
            for (int i = 0; i < slot.getAdCount(); i++) {
                ads.add(new TTNativeExpressAd(new View(context)));
            }
            listener.onNativeExpressAdLoad(ads);
        });
    }

    /**
     * Here both callbacks fire together with nothing downloaded, and the no-argument
     * onFullScreenVideoCached is never called; the Pangle SDK reports cached only after fetching
     * the video.
     */
    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        deliver(slot, listener::onError, () -> {
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        deliver(slot, listener::onError, () -> {
            TTRewardVideoAd ad = new TTRewardVideoAd();
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        });
    }

    private void deliver(AdSlot slot, ErrorListener onError, Runnable onLoad) {
        if (TextUtils.isEmpty(slot.getCodeId())) {
            handler.post(() -> onError.onError(NO_CODE_ID, "no code id in the ad slot"));
        } else {
            handler.post(onLoad);
        }
    }

    interface ErrorListener {
        void onError(int code, String message);
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }
}
