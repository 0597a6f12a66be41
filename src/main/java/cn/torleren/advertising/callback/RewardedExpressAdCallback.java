/*
 * Callback for a rewarded ad, reporting only error or show.
 */
package cn.torleren.advertising.callback;

public interface RewardedExpressAdCallback {
    void onAdError();

    void onAdShow();
}
