/*
 * Starts the TTAdSdk at most once with the app id and name from AdConstants, and hands out its ad
 * manager; get() never starts the SDK itself.
 */
package cn.torleren.advertising;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class TTAdManagerHolders {

    /**
     * Set only after TTAdSdk.init returns, so a throwing init leaves it false and the next call
     * tries again.
     */
    private static boolean sInit;

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context) {
        if (!sInit) {
            TTAdSdk.init(context, new TTAdConfig.Builder()
                    .appId(AdConstants.tt_app_id)
                    .appName(AdConstants.tt_app_name)
                    .build());
            sInit = true;
        }
    }
}
