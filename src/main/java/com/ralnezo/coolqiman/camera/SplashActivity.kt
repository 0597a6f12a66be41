/*
 * Runs the launch screen. It fetches ad settings in the background and plays an icon animation;
 * when the animation ends, it either asks for privacy consent or goes straight to the ad step.
 * Consent is stored in MMKVCache: declining closes the activity, and agreeing continues to
 * initTTAd. initTTAd shows a splash ad only when both stored ad flags are the string "true".
 * Timeout, dismissal, error and skip, as well as the no-ad case, lead to toNextActivity, which
 * opens MainActivity and finishes this screen.
 */
package com.ralnezo.coolqiman.camera

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import cn.torleren.advertising.AdManager
import cn.torleren.advertising.TTAdManagerHolders
import cn.torleren.advertising.callback.SplashAdCallback

import com.ralnezo.coolqiman.CoolqiUtil
import com.ralnezo.coolqiman.R
import com.ralnezo.coolqiman.base.AppUtilMan
import com.ralnezo.coolqiman.base.BaseParentActivity
import com.ralnezo.coolqiman.base.MMKVCache
import com.ralnezo.coolqiman.base.PrivacyDialog
import com.ralnezo.coolqiman.camera.CollageMaker.MainActivity
import com.ralnezo.coolqiman.http.BizObservable
import com.ralnezo.coolqiman.http.RxUtils

class SplashActivity : BaseParentActivity() {

    private lateinit var tv_skip: TextView
    private lateinit var re_skip: RelativeLayout
    private var mPrivacyDialog:PrivacyDialog? =null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        findViewById<TextView>(R.id.heading_text).typeface =
            Typeface.createFromAsset(assets, "font36.ttf")
        tv_skip = findViewById(R.id.tv_skip)
        re_skip = findViewById(R.id.re_skip)
        // The request runs asynchronously and its result is only written to MMKVCache, so initTTAd
        // uses whatever the cache holds at the moment the animation finishes.
        getAdConfig()

        val animation = AnimationUtils.loadAnimation(this, R.anim.translate);
        findViewById<ImageView>(R.id.icon).startAnimation(animation)

        // The consent check waits for the animation to end, so the privacy dialog or ad appears
        // only after the intro animation.
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                if (!MMKVCache.isAgreePrivacy){
                    showPrivacyDialog()
                }else{
                    initTTAd()
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    private fun showPrivacyDialog(){
        // The dialog is built once and reused. It is made non-cancelable both by touch outside and
        // by Back, so the user must press one of its two buttons.
        if (mPrivacyDialog == null) {
            mPrivacyDialog = PrivacyDialog(this)
            mPrivacyDialog?.setCanceledOnTouchOutside(false)
            mPrivacyDialog?.setCancelable(false)
        }
        // The listener is replaced on every call, so each showing acts through the current
        // callbacks.
        mPrivacyDialog?.setOnDialogClickListener(object : PrivacyDialog.PrivacyDialogOnClick{
            override fun cancel() {
                mPrivacyDialog?.dismiss()
                MMKVCache.get().setAgreePrivacy(false)
                // Declining is saved as false, so the check at animation end asks again on the
                // next launch; finishing leaves without reaching MainActivity.
                finish()
            }

            override fun agree() {
                mPrivacyDialog?.dismiss()
                MMKVCache.get().setAgreePrivacy(true)
                initTTAd()
            }

        })
        mPrivacyDialog?.showDialog()
    }

    private fun initTTAd(){
        // The ad SDK is initialized only here, a step reached after consent was given either now
        // or on an earlier launch.
        TTAdManagerHolders.init(this)
        val container = findViewById<FrameLayout>(R.id.tt_ad_container)
        // Both flags are compared with the string "true", and any other value skips the ad and
        // opens MainActivity directly.
        if (MMKVCache.loadAdSwitch == "true" && MMKVCache.loadSplashNum == "true") {
            AdManager.getInstance().showSplashAd(
                this,
                tv_skip,
                re_skip,
                container,
                1,
                object : SplashAdCallback {
                    //开屏广告加载超时
                    override fun onAdTimeout() {
                        toNextActivity()
                    }

                    //开屏广告结束
                    override fun onADDismissed() {
                        toNextActivity()
                    }

                    //开屏广告加载发生错误
                    override fun onAdError() {
                        toNextActivity()
                    }

                    //跳过
                    override fun onAdSkip() {
                        toNextActivity()
                    }

                    //开屏广告点击
                    override fun onAdClick() {
                    }

                    //开屏广告加载成功后展示出来时的回调
                    override fun onAdShow() {
                    }

                }
            )
        } else {
            toNextActivity()
        }
    }

    fun toNextActivity() {
        // Because UMinit is called here, it runs only after the privacy check has passed.
        CoolqiUtil.UMinit(this)

        val intent1 = Intent(this, MainActivity::class.java)
        startActivity(intent1)
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun getAdConfig() {
        // The subscription is handed to addDisposable. The empty error handler drops failures and
        // leaves the cached ad flags as they were.
        addDisposable(
            BizObservable.loadAdConfig(
                "yingyongbao",
                AppUtilMan.getAppVersionName(this)
            )
                .compose(RxUtils.getTtObservableTransformer())
                .compose(RxUtils.getBaseResponseTObservableTransformer())
                .subscribe({ info ->
                    MMKVCache.get().setLoadAdSwitch(info.loadAdSwitch)
                            .setLoadSplashNum(info.loadSplashNum)
                            .setLoadInsertNum(info.loadInsertNum)
                            .setLoadBannerNum(info.loadBannerNum)
                }, { })
        )
    }
}
