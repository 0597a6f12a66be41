/*
 * Plain stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk, not served by any registry).
 * A load whose slot has no code id fails through the listener's onError; otherwise it delivers a
 * blank placeholder ad (a plain empty View) through the listener calls the real service uses.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {

    int INTERACTION_TYPE_BROWSER = 2;
    int INTERACTION_TYPE_DOWNLOAD = 4;

    enum RitScenes {
        GAME_GIFT_BONUS, CUSTOMIZE_SCENES
    }
}
