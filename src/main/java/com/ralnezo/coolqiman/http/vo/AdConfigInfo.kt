/*
 * Holds five ad configuration values as nullable strings, each null until assigned, and a toString
 * that lists them all by name.
 */
package com.ralnezo.coolqiman.http.vo

class AdConfigInfo {
    var loadAdSwitch:String?=null
    var loadSplashNum: String? = null
    var loadBannerNum: String? = null
    var loadInsertNum: String? = null
    var loadRewarded: String? = null

    /**
     * String templates render unset fields as the text null.
     */
    override fun toString(): String {
        return "AdConfigInfo(loadAdSwitch=$loadAdSwitch, loadSplashNum=$loadSplashNum, loadBannerNum=$loadBannerNum, loadInsertNum=$loadInsertNum, loadRewarded=$loadRewarded)"
    }

}
