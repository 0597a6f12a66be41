/*
 * Thin facade over PangolinAds: each method fetches the shared PangolinAds instance, passes its
 * arguments straight through, and reports onAdError to the caller's callback when no instance
 * comes back. Interstitials are always requested in play-on-cache mode. Rewarded ads take two
 * steps: loadRewardedAd must run before showRewardedAd.
 */
package cn.torleren.advertising;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torleren.advertising.callback.BannerExpressAdCallback;
import cn.torleren.advertising.callback.FullScreenAdCallback;
import cn.torleren.advertising.callback.RewardedExpressAdCallback;
import cn.torleren.advertising.callback.SplashAdCallback;

public class AdManager {
    public static AdManager instance;
    /**
     * Lazily creates one shared instance under the class lock. AdManager holds no other state, so
     * all ad state lives in PangolinAds.
     */
    public static AdManager getInstance() {
        synchronized (AdManager.class) {
            if (instance == null) {
                instance = new AdManager();
            }
        }
        return instance;
    }

    /**
     * 条幅模板广告
     */
    public void showBannerExpressAd(Activity activity, FrameLayout flad_layout,int type,final BannerExpressAdCallback mBannerExpressADCallback) {
        PangolinAds pangolinAds = PangolinAds.getInstance();
        if (pangolinAds != null) {
            // Inside PangolinAds, type 1 selects banner slot 01 and any other value selects slot
            // 02.
            pangolinAds.showBannerExpressAd(activity,flad_layout,type,mBannerExpressADCallback);
        } else {
            mBannerExpressADCallback.onAdError();
        }
    }

    /**
     * 全屏插屏广告，加载完成后直接播放
     */
    public void loadInsertAd(Activity activity, int position,final FullScreenAdCallback mFullScreenAdCallback) {
        PangolinAds instance = PangolinAds.getInstance();
        if (instance != null) {
            // Passing true makes the video play as soon as the SDK reports it cached, instead of
            // keeping it for PangolinAds.showInsertAd.
            instance.loadInsertAd(activity,position,mFullScreenAdCallback ,true);
        } else {
            mFullScreenAdCallback.onAdError();
        }
    }

    /**
     * 开屏广告
     * bindViewSkip 跳过按钮，bindViewParent 跳过按钮的父容器，container 显示开屏广告的容器
     */
    public void showSplashAd(Activity activity, TextView bindViewSkip, RelativeLayout bindViewParent, FrameLayout container,
                             int type,final SplashAdCallback mSplashAdCallback) {
        PangolinAds instance = PangolinAds.getInstance();
        if (instance != null) {
            // The skip view and its parent are made visible only after an ad view has been
            // attached to the container.
            instance.showSplashAd(activity,bindViewSkip,bindViewParent,container,type,mSplashAdCallback);
        } else {
            mSplashAdCallback.onAdError();
        }
    }


    /**
     * 显示激励视频广告
     */
    public void showRewardedAd(Activity activity,final RewardedExpressAdCallback rewardedAdCallback) {
        PangolinAds instance = PangolinAds.getInstance();
        if (instance != null) {
            // Plays only an ad stored by an earlier loadRewardedAd; if none is stored, the
            // callback gets onAdError.
            instance.showRewardedAd(activity,rewardedAdCallback);
        } else {
            rewardedAdCallback.onAdError();
        }
    }
    //加载视频广告
    public void loadRewardedAd(Activity activity,final RewardedExpressAdCallback rewardedAdCallback) {
        PangolinAds instance = PangolinAds.getInstance();
        if (instance != null) {
            instance.loadRewardedAd(activity,rewardedAdCallback);
        } else {
            rewardedAdCallback.onAdError();
        }
    }
}
