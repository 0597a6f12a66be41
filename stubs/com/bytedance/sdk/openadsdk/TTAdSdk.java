/*
 * Plain stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk, not served by any registry).
 * A load whose slot has no code id fails through the listener's onError; otherwise it delivers a
 * blank placeholder ad (a plain empty View) through the listener calls the real service uses.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {

    private static TTAdManager adManager;

    /**
     * Context and config are ignored here, unlike the real SDK, which sets itself up from them.
     */
    public static void init(Context context, TTAdConfig config) {
        adManager = new TTAdManager();
    }

    public static TTAdManager getAdManager() {
        return adManager;
    }
}
