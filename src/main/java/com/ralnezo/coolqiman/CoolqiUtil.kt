/*
 * Starts Umeng analytics for a phone device under the channel "yingyongbao"; per its doc, call it
 * only after privacy consent.
 */
package com.ralnezo.coolqiman

import android.content.Context

import com.umeng.commonsdk.UMConfigure

object CoolqiUtil {

    /**
     * 用户同意隐私政策后初始化友盟统计
     */
    @JvmStatic
    fun UMinit(context: Context) {
        UMConfigure.init(context, "", "yingyongbao", UMConfigure.DEVICE_TYPE_PHONE, "")
    }
}
