/*
 * Lazily builds one Retrofit client for HttpApis with a JSON converter and the RxJava2 call
 * adapter. The base URL is the system property coolqiman.api if set, else HttpApis.coolqiman.
 */
package com.ralnezo.coolqiman.http;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class HttpService {

    private static HttpService instance;

    private final HttpApis httpApis;

    private HttpService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("coolqiman.api", HttpApis.coolqiman))
                .addConverterFactory(HttpJsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        httpApis = retrofit.create(HttpApis.class);
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized HttpService getInstance() {
        if (instance == null) {
            instance = new HttpService();
        }
        return instance;
    }

    public HttpApis API() {
        return httpApis;
    }
}
