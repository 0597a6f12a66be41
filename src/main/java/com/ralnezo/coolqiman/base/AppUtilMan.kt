/*
 * Gathers stateless Android helpers: converting between dp, sp and pixels from the display
 * metrics, the status bar height, whether this app's main process is in the foreground, whether a
 * package has a launch intent, external storage state, and the app's version name and
 * signing-certificate SHA-1. Each method reads fresh values from the given Context or platform on
 * every call, so nothing is cached or shared between them. getAppSignSha1 passes its digest to the
 * private byte2HexFormatted to build colon-separated text.
 */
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
        // Multiplies by the density without rounding, so the result can be fractional; for example
        // 10 dp at density 2.75 gives 27.5 px.
        val scale = context.resources.displayMetrics.density
        return dipValue * scale
    }

    /**
     * 根据手机的分辨率从 px 转成为 dp
     */
    fun px2dip(context: Context, pxValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds positive values to the nearest dp: 100 px at density
        // 3.0 is 33.33, plus 0.5 is 33.83, which becomes 33.
        return (pxValue / scale + 0.5f).toInt()
    }

    //sp转px
    fun sp2px(context: Context, spValue: Float): Float {
        val scale = context.resources.displayMetrics.scaledDensity
        // Uses scaledDensity so the user's font size setting is included, and rounds like px2dip
        // before converting back to Float.
        return (spValue * scale + 0.5f).toInt().toFloat()
    }

    /**
     * 获取状态栏高度
     */
    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        // Looks up the framework dimension by name; getIdentifier returns 0 when it does not
        // exist, and then the method returns 0.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    fun isRunning(context: Context): Boolean {
        val packageName = context.packageName
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses =
            activityManager.runningAppProcesses ?: return false
        for (processInfo in runningProcesses) {
            // Only the process whose name equals the package name counts, so a secondary process
            // of the app never makes this true; a null process list has already returned false
            // above.
            if (processInfo.processName == packageName && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true
            }
        }
        return false
    }

    fun haveLaunchAppIntent(context: Context?, packageName: String?): Boolean {
        // Null, empty or whitespace-only names return false without asking IntentUtils.
        if (StringUtils.isSpace(packageName)) return false
        return IntentUtils.getLaunchAppIntent(packageName) != null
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
            if (TextUtils.isEmpty(versionName)) {
                return ""
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // When the package lookup fails, the stack trace is printed and the empty initial
            // value is returned.
            e.printStackTrace()
        }
        return versionName
    }

    fun getAppSignSha1(context: Context): String? {
        try {
            // Only the first signature is used; any exception from the lookup, certificate parsing
            // or hashing is caught below and the method returns null.
            val sign = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            ).signatures[0]
            val cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(sign.toByteArray())) as X509Certificate
            // The digest is taken over the DER encoding of the parsed certificate, giving 20
            // bytes.
            val sha1 = MessageDigest.getInstance("SHA1").digest(cert.encoded)
            return byte2HexFormatted(sha1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun byte2HexFormatted(arr: ByteArray): String {
        val str = StringBuilder(arr.size * 2)
        var i = 0
        while (i < arr.size) {
            // toHexString of a negative byte sign-extends, so -1 gives ffffffff and keeping the
            // last two characters yields FF, while a single digit such as 5 is padded to 05.
            var h = Integer.toHexString(arr[i].toInt())
            val l = h.length
            if (l == 1) h = "0$h"
            if (l > 2) h = h.substring(l - 2, l)
            str.append(h.uppercase())
            // A colon separates bytes but none follows the last, so 20 SHA-1 bytes give 59
            // characters.
            if (i < arr.size - 1) str.append(':')
            i++
        }
        return str.toString()
    }

}
