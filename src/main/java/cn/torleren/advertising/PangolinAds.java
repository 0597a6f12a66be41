/*
 * Wraps the ad SDK's loaders for four formats: full-screen interstitial video, splash, banner
 * express and rewarded video. Each public method picks a slot id from AdConstants, builds an
 * AdSlot, starts an asynchronous load and forwards SDK events to the caller's callback. One shared
 * instance keeps state across calls: the last loaded interstitial and rewarded ads (set by a load
 * method, then consumed and cleared by the matching show method), the splash countdown fields read
 * by MyHandler, the last banner ad and a shared download-notice flag. Rewarded ads need
 * loadRewardedAd before showRewardedAd; interstitials either play on caching or wait for
 * showInsertAd.
 */
package cn.torleren.advertising;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torleren.advertising.callback.BannerExpressAdCallback;
import cn.torleren.advertising.callback.FullScreenAdCallback;
import cn.torleren.advertising.callback.RewardedExpressAdCallback;
import cn.torleren.advertising.callback.SplashAdCallback;

import com.blankj.utilcode.util.LogUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.ralnezo.coolqiman.camera.MyApplication;

import java.util.List;

public class PangolinAds{
    public String TAG = "PangolinAds";

    public static PangolinAds instance;

    /**
     * Lazily creates the shared instance, and the class lock makes concurrent first calls build
     * only one. The result is never null.
     */
    public static PangolinAds getInstance() {
        synchronized (PangolinAds.class) {
            if (instance == null) {
                instance = new PangolinAds();
            }
        }
        return instance;
    }

    /**
     * 全屏视频插屏广告
     */

    private TTFullScreenVideoAd mttFullVideoAd;
    /**
     * Requests a full-screen video from the interstitial slot. When showAds is true, the ad plays
     * as soon as it is cached and is not kept; when false, it stays in mttFullVideoAd for
     * showInsertAd. Load errors go to onAdError, and show, click and close events go through the
     * interaction listener.
     */
    public void loadInsertAd(final Activity activity,int position,final FullScreenAdCallback fullScreenAdCallback,boolean showAds) {
        TTAdManager ttAdManager = TTAdManagerHolders.get();
        // 申请权限
        TTAdManagerHolders.get().requestPermissionIfNecessary(activity);
        // 创建TTAdNative对象
        TTAdNative mTTAdNative = ttAdManager.createAdNative(MyApplication.instance);
        String insertId = "";
        // Every position, unknown ones included, selects tt_insert_ad_Id_01, so this argument does
        // not change the request.
        switch (position){
            case 1:
                insertId = AdConstants.tt_insert_ad_Id_01;
                break;
            case 2:
                insertId = AdConstants.tt_insert_ad_Id_01;
                break;
            case 3:
                insertId = AdConstants.tt_insert_ad_Id_01;
                break;
            default:
                insertId = AdConstants.tt_insert_ad_Id_01;
                break;
        }
        // 创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder().setCodeId(insertId).build();
        // 请求全屏视频广告
        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {

                Log.e(TAG, "Callback --> onError: " + code + ", " + message);
                fullScreenAdCallback.onAdError();
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                Log.e(TAG, "Callback --> onFullScreenVideoAdLoad");
                // Stored so that showInsertAd can play it when caching finishes without auto-play;
                // the cached callback stores the ad again.
                mttFullVideoAd = ad;
                mttFullVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        Log.d(TAG, "Callback --> FullVideoAd show");
                        if(fullScreenAdCallback!=null){
                            fullScreenAdCallback.onAdShow();
                        }
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        if(fullScreenAdCallback!=null){
                            fullScreenAdCallback.onAdClicked();
                        }
                        Log.d(TAG, "Callback --> FullVideoAd bar click");
                    }

                    @Override
                    public void onAdClose() {
                        Log.d(TAG, "Callback --> FullVideoAd close");
                       if(fullScreenAdCallback!=null){
                           fullScreenAdCallback.onADClosed();
                     }
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.d(TAG, "Callback --> FullVideoAd complete");
                    }

                    @Override
                    public void onSkippedVideo() {
                        Log.d(TAG, "Callback --> FullVideoAd skipped");
                    }
                });
                // Download events only log. The mHasShowDownloadActive flag limits the downloading
                // notice to once, until onIdle clears it.
                ad.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        mHasShowDownloadActive = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d(TAG, "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);

                        if (!mHasShowDownloadActive) {
                            mHasShowDownloadActive = true;
                            LogUtils.w(TAG,  "下载中，点击下载区域暂停");
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d(TAG, "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d(TAG, "onDownloadFailed==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        Log.d(TAG, "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                        Log.d(TAG, "onInstalled==" + ",fileName=" + fileName + ",appName=" + appName);
                    }
                });
            }
            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                mttFullVideoAd = ad;
                Log.e(TAG,"Callback --> onFullScreenVideoCached");
                // The field is cleared right after playing, so showInsertAd cannot replay this ad
                // object.
                if(showAds){
                    ad.showFullScreenVideoAd(activity, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
                    mttFullVideoAd = null;
                }
            }

            // This no-argument cached callback does nothing; playback relies on the overload
            // above, which receives the ad.
            @Override
            public void onFullScreenVideoCached() {


            }
        });
    }

    /**
     * 用于显示预加载缓存的插屏广告
     */
    public void showInsertAd(final Activity activity,FullScreenAdCallback fullScreenAdCallback) {
        // Plays the interstitial kept by a loadInsertAd call made with showAds false, then clears
        // it so each loaded ad plays at most once. Show, click and close events still go to the
        // callback given at load time; this callback is used only when nothing is stored.
        if (mttFullVideoAd != null) {
            mttFullVideoAd.showFullScreenVideoAd(activity, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
            mttFullVideoAd = null;
        } else {
           fullScreenAdCallback.onAdError();
        }
    }

    //开屏广告跳过倒计时秒数
    public int count = 5;
    /**
     * Drives the splash skip countdown once per second, reaching this instance through UIHandler's
     * ref and reading count, skipView and mSplashAdCallback.
     */
    public MyHandler mHandler = new MyHandler(this);
    public TextView skipView;
    public SplashAdCallback mSplashAdCallback;
    /**
     * 开屏广告
     * bindViewSkip 跳过按钮，bindViewParent 跳过按钮的父容器，container 显示开屏广告的容器，type 广告位（1 或 2）
     */
    public void showSplashAd(final Activity activity, TextView bindViewSkip, RelativeLayout bindViewParent,final ViewGroup container,int type ,SplashAdCallback splashAdCallback) {
        // The skip view and callback go into fields because MyHandler reads them later; a second
        // splash call replaces the earlier values and restarts count at five.
        count = 5;
        skipView = bindViewSkip;
        mSplashAdCallback = splashAdCallback;
        String codeId  = AdConstants.tt_splash_ad_id1;
        // Type 2 selects the second splash slot; 1 and any other value keep tt_splash_ad_id1.
        switch (type) {
            case 1:
                codeId = AdConstants.tt_splash_ad_id1;
                break;
            case 2:
                codeId = AdConstants.tt_splash_ad_id2;
                break;
            default:
                break;
        }
        // An empty slot id ends the call without invoking any callback.
        if (TextUtils.isEmpty(codeId)) { return;}

        if(skipView!=null){
            // Tapping skip stops the countdown by removing pending message 0 and reports onAdSkip;
            // it leaves the splash view in place.
            skipView.setOnClickListener((view)->{
                mHandler.removeMessages(0);
                if(splashAdCallback!=null){
                    LogUtils.w(TAG,"showSplashAd onAdSkip!");
                    splashAdCallback.onAdSkip();
                }
            });
        }
        TTAdNative mTTAdNative = TTAdManagerHolders.get().createAdNative(activity);


        // Asks for a 1080x1920 splash image with deep links allowed. The 5000 passed with the
        // listener below is the load timeout in milliseconds, after which onTimeout fires.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int i, String s) {
                LogUtils.w(TAG,"showSplashAd onError: " + i + "---" + s);
                if(splashAdCallback!=null){
                    splashAdCallback.onAdError();
                }
            }

            @Override
            public void onSplashAdLoad(TTSplashAd tTSplashAd) {
                if (tTSplashAd == null) {
                    LogUtils.w(TAG,"showSplashAd tTSplashAd == null");
                    if(splashAdCallback!=null){
                        splashAdCallback.onAdError();
                    }
                    return;
                }
                //获取SplashView
                View view = tTSplashAd.getSplashView();
                // The ad view is attached only when a container exists and the activity is not
                // finishing. Otherwise the caller gets onAdError, and if that callback exists the
                // interaction listener is never set.
                if (container != null && !activity.isFinishing()) {
                    container.removeAllViews();
                    //把SplashView 添加到ViewGroup中
                    container.addView(view);
                    // The SDK countdown is turned off so that MyHandler controls the skip text and
                    // the dismissal.
                    tTSplashAd.setNotAllowSdkCountdown();
                    if(bindViewSkip!=null) {
                        bindViewSkip.setVisibility(View.VISIBLE);
                        bindViewSkip.setText("跳过5");
                    }
                    if(bindViewParent!=null){bindViewParent.setVisibility(View.VISIBLE);}
                    // The first tick comes one second after the view is added, and each tick
                    // schedules the next one.
                    mHandler.sendEmptyMessageDelayed(0,1 * 1000);
                } else {
                    if(splashAdCallback!=null){
                        splashAdCallback.onAdError();
                        return;
                    }
                }
                //设置SplashView的交互监听器
                tTSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        if(splashAdCallback!=null){
                            LogUtils.w(TAG,"showSplashAd onAdClick");
                            splashAdCallback.onAdClick();
                        }
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        if(splashAdCallback!=null){
                            LogUtils.w(TAG,"showSplashAd onAdShow");
                            splashAdCallback.onAdShow();
                        }

                    }

                    @Override
                    public void onAdSkip() {
                        if(splashAdCallback!=null){
                            splashAdCallback.onAdSkip();
                            LogUtils.w(TAG,"showSplashAd onAdSkip");
                        }
                    }

                    // Both this SDK event and the end of MyHandler's countdown report
                    // onADDismissed.
                    @Override
                    public void onAdTimeOver() {
                       if(splashAdCallback!=null){
                           LogUtils.w(TAG,"showSplashAd onAdTimeOver");
                          splashAdCallback.onADDismissed();
                       }
                    }
                });
            }


            // Fires when no splash arrives within the 5000 ms window, and is reported apart from
            // load errors as onAdTimeout.
            @Override
            public void onTimeout() {
                if(splashAdCallback!=null){
                    LogUtils.w(TAG,"showSplashAd onTimeout");
                    splashAdCallback.onAdTimeout();
                }
            }
        }, 5000);
    }

    /**
     * Splash countdown ticker. Each message 0 shows the remaining seconds on the skip view,
     * decrements count and, while count is still zero or above, schedules the next tick one second
     * later. Once count goes negative it reports onADDismissed and stops.
     */
    public static class MyHandler extends UIHandler<PangolinAds> {
        public MyHandler(PangolinAds ref) {
            super(ref);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PangolinAds target = ref.get();
            // If the referenced instance is gone, it only reschedules and touches no view.
            if(target==null){
                sendEmptyMessageDelayed(0, 1 * 1000);
                return;
            }
            if(target.skipView!=null){
                if(target.count==0){
                    target.skipView.setText("跳过");
                }else{
                    target.skipView.setText("跳过"+target.count);
                }
            }
            // Starting from 5, the ticks show 5, 4, 3, 2, 1 and then the bare label at 0. That
            // sixth tick lowers count to -1 and fires onADDismissed about six seconds after the
            // view was added.
            target.count -= 1;
            if(target.count >=0){
                sendEmptyMessageDelayed(0, 1 * 1000);
            }else {
                if(target.mSplashAdCallback!=null) {
                    target.mSplashAdCallback.onADDismissed();
                }
            }
        }
    }

    /**
     * Holds the latest banner ad. bindAdListener renders through this field, so a newer banner
     * load replaces it.
     */
    private TTNativeExpressAd mTTAd;
    //广告加载成功的时间，用于计算渲染耗时
    private long startTime = 0;
    //是否已提示过下载中
    private boolean mHasShowDownloadActive = false;
    /****
     * 条幅模板广告
     * @param activity
     * @param mExpressContainer
     * @param bannerExpressADCallback
     */
    public void showBannerExpressAd(final Activity activity, final FrameLayout mExpressContainer,int type, final BannerExpressAdCallback bannerExpressADCallback) {
        // Type 1 selects banner slot 01; 2, 3 and any other value select slot 02.
        String codeId = "";
        switch (type){
            case 1:
                codeId = AdConstants.tt_banner_express_ad_id_01;
                break;
            case 2:
                codeId = AdConstants.tt_banner_express_ad_id_02;
                break;
            case 3:
                codeId = AdConstants.tt_banner_express_ad_id_02;
                break;
            default:
                codeId = AdConstants.tt_banner_express_ad_id_02;
                break;
        }
        TTAdManager ttAdManager = TTAdManagerHolders.get();
        // 创建TTAdNative对象
        TTAdNative mTTAdNative = ttAdManager.createAdNative(activity);
        // 申请权限
        TTAdManagerHolders.get().requestPermissionIfNecessary(activity);
        // 创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                //广告位id
                .setCodeId(codeId)
                //请求广告数量
                .setAdCount(2)
                //期望模板广告view的size,单位dp
                .setExpressViewAcceptedSize(300, 130)
                .build();
        // 请求Banner模板广告
        mExpressContainer.removeAllViews();
        // The container was emptied just before this call, so an old banner disappears while the
        // request runs. Two 300x130 dp ads are requested, but only the first one returned is used.
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtils.w(TAG,"load error : " + code + ", " + message);
                mExpressContainer.removeAllViews();
                bannerExpressADCallback.onAdError();
            }



            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {

                // An empty or null result returns without any callback.
                if (ads == null || ads.size() == 0) {
                    return;
                }
                mTTAd = ads.get(0);
                // The banner rotates every 30 seconds. onAdSuccess is reported here on load and
                // again by onRenderSuccess, so the caller sees it twice for one banner that
                // renders.
                mTTAd.setSlideIntervalTime(30 * 1000);
                bindAdListener(mTTAd,mExpressContainer,bannerExpressADCallback);
                // Marks the load time that the render callbacks subtract to log how long rendering
                // took.
                startTime = System.currentTimeMillis();
                bannerExpressADCallback.onAdSuccess();
                LogUtils.w(TAG,"showBannerExpressAd load success!");
            }
        });
    }

    /**
     * Connects banner events to the callback and starts rendering. Only a successful render puts
     * the view into the container; a failed render reports onAdError and leaves the container
     * empty. Ads that are not of the download interaction type render at once; download ads first
     * get a logging download listener.
     */
    private void bindAdListener(TTNativeExpressAd ad,final FrameLayout mExpressContainer,final BannerExpressAdCallback bannerExpressADCallback) {

        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {

            @Override
            public void onAdClicked(View view, int type) {
                LogUtils.w(TAG,"广告被点击");
            }

            @Override
            public void onAdShow(View view, int type) {
                LogUtils.w(TAG,"广告展示");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e(TAG, "render fail:" + (System.currentTimeMillis() - startTime));
                LogUtils.w(TAG,"render fail:" + msg + " code:" + code);
                bannerExpressADCallback.onAdError();
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                bannerExpressADCallback.onAdSuccess();
                Log.e(TAG, "render suc:" + (System.currentTimeMillis() - startTime));
                LogUtils.w(TAG," 渲染成功");
                // Old content is removed first so the container holds only the newly rendered
                // banner.
                mExpressContainer.removeAllViews();
                mExpressContainer.addView(view);
            }
        });
        //可选，下载监听设置
        LogUtils.w(TAG," getInteractionType =" +ad.getInteractionType() );
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            ad.render();
            return;
        }
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                LogUtils.w(TAG,"点击开始下载");
            }
            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                // Shares mHasShowDownloadActive with interstitial downloads, whose onIdle is the
                // only place that clears it.
                if (!mHasShowDownloadActive) {
                    mHasShowDownloadActive = true;
                    LogUtils.w(TAG," 下载中，点击暂停");
                }
            }
            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                LogUtils.w(TAG," 下载暂停，点击继续");
            }
            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                LogUtils.w(TAG," 下载失败，点击重新下载");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                LogUtils.w(TAG," 安装完成，点击图片打开");
                // Renders the latest stored banner again once the advertised app is installed.
                if(mTTAd!=null){
                    mTTAd.render();
                }else {
                    LogUtils.w(TAG,"请先加载广告..");
                }
            }
            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                LogUtils.w(TAG," 点击安装");
            }
        });
        // mTTAd holds the most recent banner; when called from onNativeExpressAdLoad it is the
        // same ad passed in.
        if(mTTAd!=null){
            mTTAd.render();
        }else {
            LogUtils.w(TAG,"请先加载广告..");
        }
    }

    /**
     * Loads a rewarded video into mttRewardVideoAd without showing it; showRewardedAd plays it
     * later. Only show and load-error events reach the callback, and close and cache events are
     * not forwarded.
     */
    public void loadRewardedAd(Activity activity, final RewardedExpressAdCallback rewardedAdCallback) {
        TTAdNative mTTAdNative = TTAdManagerHolders.get().createAdNative(activity);
        AdSlot adSlot = new AdSlot.Builder().setCodeId(AdConstants.tt_rewarded_ad_Id_01).build();
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtils.w(TAG,"loadRewardedAd onError: " + code + ", " + message);
                rewardedAdCallback.onAdError();
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                mttRewardVideoAd = ad;
                // The listener is attached at load time, so onAdShow goes to the callback given to
                // loadRewardedAd, not the one given to showRewardedAd.
                mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        rewardedAdCallback.onAdShow();
                    }

                    @Override
                    public void onAdClose() {
                    }
                });
            }

            @Override
            public void onRewardVideoCached() {
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
            }
        });
    }

    /**
     * Holds the rewarded ad between loadRewardedAd and showRewardedAd; null means no ad is ready.
     */
    private TTRewardVideoAd mttRewardVideoAd;

    public void showRewardedAd(Activity activity, RewardedExpressAdCallback rewardedAdCallback) {
        // Plays once in a custom scene named scenes, then clears the field so the next show needs
        // a fresh load; with nothing loaded it reports onAdError.
        if(mttRewardVideoAd!=null){
            mttRewardVideoAd.showRewardVideoAd(activity, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes");
            mttRewardVideoAd = null;
        }else {
            rewardedAdCallback.onAdError();
        }
    }
}
