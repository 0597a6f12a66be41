/*
 * Callback for splash ad timeout, dismiss, error, skip, click and show events.
 */
package cn.torleren.advertising.callback;

public interface SplashAdCallback {
    void onAdTimeout();

    void onADDismissed();

    void onAdError();

    void onAdSkip();

    void onAdClick();

    void onAdShow();
}
