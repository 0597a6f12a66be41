/*
 * Opens in-app web pages and the store listing. The three page launchers share one sequence: if
 * neither connectivity check on the application instance passes, they show a toast and stop;
 * otherwise they put a title and link into a Bundle under key_title and key_link and start
 * WebActivity from the given activity. toMarket instead sends an ACTION_VIEW intent for this
 * package's market URI.
 */
package com.ralnezo.coolqiman.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.blankj.utilcode.util.ToastUtils
import com.ralnezo.coolqiman.camera.MyApplication
import com.ralnezo.coolqiman.camera.WebActivity

object OtherUtil {

    /**
     *跳转隐私描述页
     */
    fun startPrivacyDetail(activity: Activity) {
        // The page opens when either check reports a connection; only when both report false does
        // the method toast and return.
        if (!NetWorkUtils.isWifiConnected(MyApplication.instance) && !NetWorkUtils.isNetConnected(
                MyApplication.instance
            )
        ) {
            ToastUtils.showLong("网络连接不可用，请检查连网是否正常")
            return
        }
        val bundle = Bundle()
        bundle.putString("key_title", "隐私政策")
        // 渠道为 "yingyongbao"，华为链接分支不会命中
        if ("yingyongbao" == "huawei") {
            bundle.putString(
                "key_link",
                "https://static.example/app_privacy_huawei.html"
            )
        } else {
            bundle.putString(
                "key_link",
                "https://static.example/app_privacy.html"
            )
        }
        val intent = Intent()
        intent.setClass(activity, WebActivity::class.java)
        intent.putExtras(bundle)
        activity.startActivity(intent)
    }

    /**
     *跳转用户注册协议页
     */
    fun startRegisterProtocol(activity: Activity) {
        if (!NetWorkUtils.isWifiConnected(MyApplication.instance) && !NetWorkUtils.isNetConnected(
                MyApplication.instance
            )
        ) {
            ToastUtils.showLong("网络连接不可用，请检查连网是否正常")
            return
        }
        val bundle = Bundle()
        bundle.putString("key_title", "用户协议")
        // 渠道为 "yingyongbao"，华为链接分支不会命中
        if ("yingyongbao" == "huawei") {
            bundle.putString(
                "key_link",
                "https://static.example/app_user_huawei.html"
            )
        } else {
            bundle.putString(
                "key_link",
                "https://static.example/app_user.html"
            )
        }
        val intent = Intent()
        intent.setClass(activity, WebActivity::class.java)
        intent.putExtras(bundle)
        activity.startActivity(intent)
    }


    /**
     * 跳转应用市场
     * @param context
     */
    fun toMarket(context: Context) {
        try {
            val uri = Uri.parse("market://details?id=" + context.packageName)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // NEW_TASK is added because the context passed in may not be an activity, and starting
            // an activity from a non-activity context requires it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Any failure, such as no installed app handling the market scheme, is swallowed, so
            // the call then does nothing visible.
            context.startActivity(intent)
        } catch (e: Exception) {
        }
    }

    /**
     *跳转网页
     */
    fun toOtherPage(activity: Activity, title: String, link: String) {
        if (!NetWorkUtils.isWifiConnected(MyApplication.instance) && !NetWorkUtils.isNetConnected(
                MyApplication.instance
            )
        ) {
            ToastUtils.showLong("网络连接不可用，请检查连网是否正常")
            return
        }
        val bundle = Bundle()
        // Uses the same extra keys as the two fixed-page launchers, but with caller-supplied
        // values passed through unchanged.
        bundle.putString("key_title", title)
        bundle.putString("key_link", link)
        val intent = Intent()
        intent.setClass(activity, WebActivity::class.java)
        intent.putExtras(bundle)
        activity.startActivity(intent)
    }
}
