/*
 * Plain stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk, not served by any registry).
 * A load whose slot has no code id fails through the listener's onError; otherwise it delivers a
 * blank placeholder ad (a plain empty View) through the listener calls the real service uses.
 */
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {

    public static class Builder {

        public Builder appId(String appId) {
            return this;
        }

        public Builder appName(String appName) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
