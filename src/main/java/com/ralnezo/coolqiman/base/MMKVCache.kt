/*
 * Persists user, login, membership and app-configuration values in the default MMKV instance under
 * fixed string keys. Writes go through instance methods reached via MMKVCache.get(), and some
 * return the same object so calls can be chained; reads are companion properties that query MMKV
 * on every access and fall back to a per-key default when nothing is stored. A setter and its
 * getter share one private key constant, which is the only link between them. MMKV has to be
 * initialized before any of these calls, since every member goes through MMKV.defaultMMKV().
 */
package com.ralnezo.coolqiman.base

import com.tencent.mmkv.MMKV

/**
 * Holds no state of its own; every member reads or writes MMKV directly, so all callers see the
 * same data.
 */
class MMKVCache {

    /**
     * Stores the flag as a String, not a Boolean; isChieldWechatPay reads it back and yields
     * "true" when it was never written.
     */
    fun setIsChieldWechatPay(chield: String): MMKVCache {
        MMKV.defaultMMKV().encode(is_chield_wechatPay, chield)
        return this
    }

    /**
     * Unlike the chaining setters, this one returns Unit, so it can only end a chain.
     */
    fun setIsChieldAlipay(chield: String) {
        MMKV.defaultMMKV().encode(is_chield_alipay, chield)
    }
    /**
     * Stored as an Int and read by insertDeleteButton with a default of 0.
     */
    fun setInsertDeleteButton(insertDeleteButton: Int): MMKVCache {
        MMKV.defaultMMKV().encode(INSERT_DELETE_BUTTON, insertDeleteButton)
        return this
    }

    fun setInsertBaiduButton(insertBaiduButton: Int): MMKVCache {
        MMKV.defaultMMKV().encode(INSERT_BAIDU_INTER, insertBaiduButton)
        return this
    }

    /**
     * Returns this, so calls such as MMKVCache.get().setAppDownloadUrl(url).setIsUpdate(flag) can
     * be chained.
     */
    fun setAppDownloadUrl(appDownloadUrl: String?): MMKVCache {
        MMKV.defaultMMKV().encode(APP_DOWNLOAD_URL, appDownloadUrl)
        return this
    }

    fun setMandatoryUpdate(isMandatoryUpdate: String?): MMKVCache {
        MMKV.defaultMMKV().encode(IS_MandatoryUpdate, isMandatoryUpdate)
        return this
    }

    fun setIsUpdate(isUpdate: String?): MMKVCache {
        MMKV.defaultMMKV().encode(IS_UPDATE, isUpdate)
        return this
    }

    fun setLoadInsertNum(loadInsertNum: String?): MMKVCache {
        MMKV.defaultMMKV().encode(LOAD_INSERT_NUM, loadInsertNum)
        return this
    }

    fun setLoadBannerNum(loadBannerNum: String?): MMKVCache {
        MMKV.defaultMMKV().encode(LOAD_BANNER_NUM, loadBannerNum)
        return this
    }

    fun setLoadSplashNum(loadSplashNum: String?): MMKVCache {
        MMKV.defaultMMKV().encode(LOAD_SPLASH_NUM, loadSplashNum)
        return this
    }

    fun setLoadAdSwitch(loadAdSwitch: String?): MMKVCache {
        MMKV.defaultMMKV().encode(LOAD_AD_SWITCH, loadAdSwitch)
        return this
    }

    /**
     * The setters from here through setUserId all return Unit, so none of them can be chained.
     */
    fun setToken(token: String) {
        MMKV.defaultMMKV().encode(TOKEN, token)
    }

    fun setAvatar(avatar: String) {
        MMKV.defaultMMKV().encode(AVATAR, avatar)
    }

    fun setNickname(nickname: String) {
        MMKV.defaultMMKV().encode(NICK_NAME, nickname)
    }

    fun setIsThirdLogin(isThirdLogin: Boolean) {
        MMKV.defaultMMKV().encode(IS_THIRD_LOGIN, isThirdLogin)
    }

    fun setLogin(isLogin: Boolean) {
        MMKV.defaultMMKV().encode(IS_LOGIN, isLogin)
    }

    fun setIsRunning(isRunning: Boolean) {
        MMKV.defaultMMKV().encode(IS_RUNNING, isRunning)
    }

    fun setStayMode(checkMode: Boolean) {
        MMKV.defaultMMKV().encode(STAY_MODE, checkMode)
    }

    /**
     * This writes the VIP flag; the companion property isVip is what reads it.
     */
    fun isVip(isVip: Boolean) {
        MMKV.defaultMMKV().encode(IS_VIP, isVip)
    }

    fun setVipType(vipType: Int) {
        MMKV.defaultMMKV().encode(VIP_TYPE, vipType)
    }

    fun setVipEndTime(vipEndTime: String) {
        MMKV.defaultMMKV().encode(VIP_END_TIME, vipEndTime)
    }

    fun setUserId(userId: String) {
        MMKV.defaultMMKV().encode(user_Id, userId)
    }

    /**
     * Chaining setter; interfaceReplace reads the value back with a default of "true".
     */
    fun setInterfaceReplace(isInterfaceReplace: String?): MMKVCache {
        MMKV.defaultMMKV().encode(IS_InterfaceReplace, isInterfaceReplace)
        return this
    }

    fun setAgreePrivacy(isAgreePrivacy: Boolean) {
        MMKV.defaultMMKV().encode(IS_AGREE_PRIVACY, isAgreePrivacy)
    }

    fun setBlockRetrieval(isBlockRetrieval: String?): MMKVCache {
        MMKV.defaultMMKV().encode(IS_BlockRetrieval, isBlockRetrieval)
        return this
    }

    /**
     * Keys and getters live here, so reading a value needs no instance; changing a key constant's
     * value leaves data stored under the old key unreadable through these getters.
     */
    companion object {
        private val TAG: String = MMKVCache::class.java.simpleName

        /**
         * Created lazily by the instance getter and then reused for the life of the process.
         */
        private var mmkvCache: MMKVCache? = null
        private const val is_chield_wechatPay: String = "is_chield_wechatPay"
        private const val is_chield_alipay: String = "is_chield_alipay"
        private const val INSERT_DELETE_BUTTON: String = "insert_delete_button"
        private const val INSERT_BAIDU_INTER: String = "insert_baidu_inter"
        private const val APP_DOWNLOAD_URL: String = "appDownloadUrl"
        private const val IS_MandatoryUpdate: String = "isMandatoryUpdate"
        private const val IS_UPDATE: String = "isUpdate"
        private const val LOAD_INSERT_NUM: String = "loadInsertNum"
        private const val LOAD_BANNER_NUM: String = "loadBannerNum"
        private const val LOAD_SPLASH_NUM: String = "loadSplashNum"
        private const val LOAD_AD_SWITCH: String = "loadAdSwitch"
        private const val TOKEN: String = "token"
        private const val AVATAR: String = "avatar"
        private const val NICK_NAME: String = "nickname"
        private const val IS_THIRD_LOGIN: String = "isThirdLogin"
        private const val IS_LOGIN: String = "isLogin"
        private const val user_Id: String = "user_id"
        private const val IS_RUNNING: String = "isRunning"
        private const val STAY_MODE: String = "stayMode"

        private const val IS_InterfaceReplace: String = "isInterfaceReplace"
        private const val IS_BlockRetrieval: String = "isBlockRetrieval"
        private const val IS_VIP: String = "isVip"
        private const val VIP_TYPE: String = "vipType"
        private const val VIP_END_TIME: String = "vipEndTime"
        private const val IS_AGREE_PRIVACY: String = "is_agree_privacy"

        /**
         * Checks for null, then checks again inside the class lock, so concurrent first calls
         * create one object.
         */
        @JvmStatic
        private val instance: MMKVCache?
            get() {
                if (mmkvCache == null) {
                    synchronized(MMKVCache::class.java) {
                        if (mmkvCache == null) {
                            mmkvCache = MMKVCache()
                        }
                    }
                }
                return mmkvCache
            }

        @Synchronized
        fun get(): MMKVCache {
            // The getter above never leaves the field null, so the non-null assertion holds.
            return instance!!
        }

        /**
         * String flags fall back to a text default when unset; whether that default is "true" or
         * "false" differs key by key below.
         */
        val isChieldWechatPay: String?
            get() = MMKV.defaultMMKV().decodeString(is_chield_wechatPay, "true")

        val isChieldAlipay: String?
            get() = MMKV.defaultMMKV().decodeString(is_chield_alipay, "true")

        val insertDeleteButton: Int
            get() = MMKV.defaultMMKV().decodeInt(INSERT_DELETE_BUTTON, 0)

        val insertBaiduInter: Int
            get() = MMKV.defaultMMKV().decodeInt(INSERT_BAIDU_INTER, 0)

        val isVip: Boolean
            get() = MMKV.defaultMMKV().decodeBool(IS_VIP, false)

        /**
         * Missing user strings return an empty string rather than null.
         */
        val userId: String?
            get() = MMKV.defaultMMKV().decodeString(user_Id, "")

        val token: String?
            get() = MMKV.defaultMMKV().decodeString(TOKEN, "")

        val vipType: Int
            get() = MMKV.defaultMMKV().decodeInt(VIP_TYPE, 0)

        val vipEndTime: String?
            get() = MMKV.defaultMMKV().decodeString(VIP_END_TIME, "")

        val avatar: String?
            get() = MMKV.defaultMMKV().decodeString(AVATAR, "")

        val nickname: String?
            get() = MMKV.defaultMMKV().decodeString(NICK_NAME, "")

        val isThirdLogin: Boolean
            get() = MMKV.defaultMMKV().decodeBool(IS_THIRD_LOGIN, false)

        val isLogin: Boolean
            get() = MMKV.defaultMMKV().decodeBool(IS_LOGIN, false)

        /**
         * isRunning and stayMode default to true, unlike the other Boolean reads, which default to
         * false.
         */
        val isRunning: Boolean
            get() = MMKV.defaultMMKV().decodeBool(IS_RUNNING, true)

        val stayMode: Boolean
            get() = MMKV.defaultMMKV().decodeBool(STAY_MODE, true)

        /**
         * The download URL key falls back to the string "true" when unset, the same default used
         * by several flag keys.
         */
        val appDownloadUrl: String?
            get() = MMKV.defaultMMKV().decodeString(APP_DOWNLOAD_URL, "true")

        val mandatoryUpdate: String?
            get() = MMKV.defaultMMKV().decodeString(IS_MandatoryUpdate, "false")

        val isUpdate: String?
            get() = MMKV.defaultMMKV().decodeString(IS_UPDATE, "false")

        @JvmStatic
        val loadInsertNum: String?
            get() = MMKV.defaultMMKV().decodeString(LOAD_INSERT_NUM, "true")

        val loadBannerNum: String?
            get() = MMKV.defaultMMKV().decodeString(LOAD_BANNER_NUM, "true")

        /**
         * loadSplashNum and loadAdSwitch default to "false", while the insert and banner counts
         * above default to "true".
         */
        val loadSplashNum: String?
            get() = MMKV.defaultMMKV().decodeString(LOAD_SPLASH_NUM, "false")

        @JvmStatic
        val loadAdSwitch: String?
            get() = MMKV.defaultMMKV().decodeString(LOAD_AD_SWITCH, "false")

        /**
         * Defaults to false, so a fresh install reads as not having agreed until
         * setAgreePrivacy(true) is stored.
         */
        @JvmStatic
        val isAgreePrivacy: Boolean
            get() = MMKV.defaultMMKV().decodeBool(IS_AGREE_PRIVACY, false)

        @JvmStatic
        val interfaceReplace: String?
            get() = MMKV.defaultMMKV().decodeString(IS_InterfaceReplace, "true")

        @JvmStatic
        val blockRetrieval: String?
            get() = MMKV.defaultMMKV().decodeString(IS_BlockRetrieval, "true")
    }
}
