/*
 * Callback for a full-screen ad's error, show, click and close events.
 */
package cn.torleren.advertising.callback;

public interface FullScreenAdCallback {
    void onAdError();

    void onAdShow();

    void onAdClicked();

    void onADClosed();
}
