/*
 * A Retrofit converter factory that hands every response type to a Gson-backed body converter. One
 * Gson instance is shared by the factory and each converter it creates.
 */
package com.ralnezo.coolqiman.http;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class HttpJsonConverterFactory extends Converter.Factory {

    public final Gson gson;

    public HttpJsonConverterFactory(Gson gson) {
        // A null Gson fails here, at construction, rather than later while a response is being
        // decoded.
        Objects.requireNonNull(gson, "gson == null");
        this.gson = gson;
    }

    public static HttpJsonConverterFactory create() {
        return new HttpJsonConverterFactory(new Gson());
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Gson picks a type adapter from the full generic type of the declared return type. For
        // example, BaseResponse<AdConfigInfo> keeps AdConfigInfo as its type argument.
        return new HttpJsonResponseBodyConverter<>(gson, gson.getAdapter(TypeToken.get(type)));
    }
}
