/*
 * Lets Retrofit adapters send and receive org.json values. Retrofit asks the factory once per
 * declared type. JSONObject and JSONArray request bodies become their toString text with a UTF-8
 * JSON media type. Responses of those two types are parsed by the static converters, unless a
 * response converter has been set; that converter is then returned for every type. Returning null
 * for any other type leaves it to Retrofit's next factory.
 */
package com.dallador.zlepseme_cesko.manager.converter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Converts org.json JSONObject and JSONArray request bodies to JSON text, and response bodies to
 * JSONObject or JSONArray. A response converter set with setResponseConverter takes over every
 * response type, so an adapter can turn the body into its own response object.
 */
public class JsonConverterFactory extends Converter.Factory {

    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

    /**
     * Returned without any check of the type, so it must produce what the adapter's methods
     * declare.
     */
    private Converter<ResponseBody, ?> mResponseConverter = null;

    public void setResponseConverter(Converter<ResponseBody, ?> responseConverter) {
        mResponseConverter = responseConverter;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (mResponseConverter != null) {
            return mResponseConverter;
        }
        // The class is compared exactly, so a subclass or a Map type falls through to null.
        if (type == JSONObject.class) {
            return JSON_OBJECT_CONVERTER;
        }
        if (type == JSONArray.class) {
            return JSON_ARRAY_CONVERTER;
        }
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        if (type == JSONObject.class || type == JSONArray.class) {
            return REQUEST_CONVERTER;
        }
        return null;
    }

    private static final Converter<Object, RequestBody> REQUEST_CONVERTER = new Converter<Object, RequestBody>() {
        @Override
        public RequestBody convert(Object value) {
            // toString gives the compact JSON text of the object or array.
            return RequestBody.create(MEDIA_TYPE, value.toString());
        }
    };

    /**
     * An empty body gives an empty object; text that is not a JSON object fails the call.
     */
    private static final Converter<ResponseBody, JSONObject> JSON_OBJECT_CONVERTER = new Converter<ResponseBody, JSONObject>() {
        @Override
        public JSONObject convert(ResponseBody value) throws IOException {
            // string() reads the whole body into memory and closes it.
            String body = value.string();
            // A body of only whitespace, as in an empty 204 reply, counts as empty.
            if (body.trim().isEmpty()) {
                return new JSONObject();
            }
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                // Wrapping the parse error in IOException makes the call end in onFailure rather
                // than throwing.
                throw new IOException(e);
            }
        }
    };

    private static final Converter<ResponseBody, JSONArray> JSON_ARRAY_CONVERTER = new Converter<ResponseBody, JSONArray>() {
        @Override
        public JSONArray convert(ResponseBody value) throws IOException {
            // Same rules as for objects: blank text gives an empty array, text that is not an
            // array fails the call.
            String body = value.string();
            if (body.trim().isEmpty()) {
                return new JSONArray();
            }
            try {
                return new JSONArray(body);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    };
}
