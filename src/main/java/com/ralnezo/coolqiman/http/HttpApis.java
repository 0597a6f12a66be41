/*
 * Declares the Retrofit endpoint for fetching ad configuration as an Observable, along with two
 * host addresses and the ad config file name sent with each request.
 */
package com.ralnezo.coolqiman.http;

import com.ralnezo.coolqiman.http.vo.AdConfigInfo;
import com.ralnezo.coolqiman.http.vo.BaseResponse;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface HttpApis {

    String pictext = "http://picture-host.example:8080/";
    String coolqiman = "https://app-host.example/";
    String adName = "adConfig_beautycamera.json";
    /**
     * The leading slash makes Retrofit resolve this path from the base URL's host root, dropping
     * any path the base URL carries.
     */
    @GET("/api/adConfig_all")
    Observable<BaseResponse<AdConfigInfo>> loadAdConfig(@Query("app_type") String app_type, @Query("app_version") String app_version, @Query("adConfig_name") String adConfig_name);
}
