package com.ralnezo.coolqiman.base

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.text.TextUtils
import com.blankj.utilcode.util.IntentUtils
import com.blankj.utilcode.util.StringUtils
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

object AppUtilMan {

    /**
     * 根据手机的分辨率从 dp 的单位转成为 px
     */
    fun dip2px(context: Context, dipValue: Float): Float {
        val scale = context.resources.displayMetrics.density
        return dipValue * scale
    }

    /**
     * 根据手机的分辨率从 px 转成为 dp
     */
    fun px2dip(context: Context, pxValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (pxValue / scale + 0.5f).toInt()
    }

    //sp转px
    fun dip2sp(context: Context, pxValue: Float): Float {
        val scale = context.resources.displayMetrics.scaledDensity
        return (pxValue * scale + 0.5f).toInt().toFloat()
    }

    /**
     * 获取状态栏高度
     */
    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    fun isRunning(context: Context): Boolean {
        val packageName = context.packageName
        val amanager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningTaskInfos =
            amanager.runningAppProcesses ?: return false
        for (taskInfo in runningTaskInfos) {
            if (taskInfo.processName == packageName && taskInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true
            }
        }
        return false
    }

    fun haveLaunchAppIntent(context: Context?, packageName: String?): Boolean {
        if (StringUtils.isSpace(packageName)) return false
        return if (IntentUtils.getLaunchAppIntent(packageName) == null) false else true
    }

    fun isMounted(): Boolean {
        //返回值SD卡的状态，如果为mounted，就是存在切可以读写
        val state = Environment.getExternalStorageState()
        //mounted是Environment的一个常量，其值就是字符串的"mounted"
        return state == Environment.MEDIA_MOUNTED
    }

    /**
     * 获得当前版本名
     *
     * @return 当前版本名
     */
    @JvmStatic
    fun getAppVersionName(context: Context): String {
        var versionName = ""
        try {
            // ---get the package info---
            val pm: PackageManager = context.packageManager
            val pi = pm.getPackageInfo(context.packageName, 0)
            versionName = pi.versionName
            if (TextUtils.isEmpty(versionName) || versionName.isEmpty()) {
                return ""
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName
    }

    fun getAppSignSha1(context: Context): String? {
        try {
            val sign = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            ).signatures[0]
            val cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(sign.toByteArray())) as X509Certificate
            val publicKey = MessageDigest.getInstance("SHA1").digest(cert.encoded)
            return byte2HexFormatted(publicKey)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun byte2HexFormatted(arr: ByteArray): String {
        val str = StringBuilder(arr.size * 2)
        var i = 0
        while (i < arr.size) {
            var h = Integer.toHexString(arr[i].toInt())
            val l = h.length
            if (l == 1) h = "0$h"
            if (l > 2) h = h.substring(l - 2, l)
            str.append(h.uppercase())
            if (i < arr.size - 1) str.append(':')
            i++
        }
        return str.toString()
    }

}
