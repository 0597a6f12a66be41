/*
 * Slot and app identifiers that PangolinAds reads when it builds ad requests; the banner, splash
 * and interstitial methods choose among them by a position or type argument.
 */
package cn.torleren.advertising;

public class AdConstants {
    //穿山甲的appid
    public static final String tt_app_id = "YOUR_TT_APP_ID";
    public static final String tt_app_name = "美颜视频美化大师_android";
    //开屏广告位id
    public static final String tt_splash_ad_id1 = "YOUR_SPLASH_AD_ID";
    /**
     * Chosen only when showSplashAd gets type 2; every other type uses tt_splash_ad_id1.
     */
    public static final String tt_splash_ad_id2 = "YOUR_SPLASH_AD_ID";
    //插屏广告位id
    public static final String tt_insert_ad_Id_01 = "YOUR_INSERT_AD_ID";
    public static final String tt_insert_ad_Id_02 = "YOUR_INSERT_AD_ID";
    public static final String tt_insert_ad_Id_03 = "YOUR_INSERT_AD_ID";

    //条幅广告位id
    public static final String tt_banner_express_ad_id_01 = "YOUR_BANNER_AD_ID_01";
    /**
     * Used for banner type 2, 3 and any value other than 1.
     */
    public static final String tt_banner_express_ad_id_02 = "YOUR_BANNER_AD_ID_02";
    public static final String tt_banner_express_ad_id_03 = "YOUR_BANNER_AD_ID_03";

    //激励视频广告位id
    public static final String tt_rewarded_ad_Id_01 = "YOUR_REWARDED_AD_ID";

}
