/*
 * Wraps the ad-config request in an Observable, so callers pass only app type and version and the
 * config name is filled in.
 */
package com.ralnezo.coolqiman.http;

import com.ralnezo.coolqiman.http.vo.AdConfigInfo;
import com.ralnezo.coolqiman.http.vo.BaseResponse;

import io.reactivex.Observable;

public class BizObservable {

    public static Observable<BaseResponse<AdConfigInfo>> loadAdConfig(String app_type, String app_version) {
        // Returns the Retrofit call unsubscribed, so nothing is sent until a subscriber arrives.
        return HttpService.getInstance().API().loadAdConfig(app_type, app_version, HttpApis.adName);
    }

}
