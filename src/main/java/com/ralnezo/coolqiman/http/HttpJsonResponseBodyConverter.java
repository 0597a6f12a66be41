/*
 * Turns a raw HTTP body into the declared type by reading it as text, parsing it once into a
 * JsonObject and then decoding the text with the type adapter. When a "Result" key is present, the
 * decoded text is Gson's re-serialization rather than the raw body.
 */
package com.ralnezo.coolqiman.http;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;

import okhttp3.ResponseBody;

import retrofit2.Converter;

public class HttpJsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    public final Gson gson;
    public final TypeAdapter<T> tTypeAdapter;

    public HttpJsonResponseBodyConverter(Gson gson, TypeAdapter<T> tTypeAdapter) {
        this.gson = gson;
        this.tTypeAdapter = tTypeAdapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        // string() reads the whole body into memory, and the body cannot be read again afterwards.
        String response = value.string();

        // Bodies carrying a "Result" key are re-serialized from the parsed object before decoding
        JsonObject fromJson = gson.fromJson(response, JsonObject.class);
        if (fromJson.has("Result"))
            response = gson.toJson(fromJson);

        StringReader reader = new StringReader(response);
        JsonReader jsonReader = gson.newJsonReader(reader);
        // The finally block closes both readers whether read returns normally or throws.
        try {
            return tTypeAdapter.read(jsonReader);
        } finally {
            reader.close();
            jsonReader.close();
        }
    }
}
