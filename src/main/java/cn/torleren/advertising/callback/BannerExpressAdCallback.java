/*
 * Callback for a banner ad's outcome: error or success.
 */
package cn.torleren.advertising.callback;

public interface BannerExpressAdCallback {
    void onAdError();

    void onAdSuccess();
}
