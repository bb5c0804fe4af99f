/*
 * Retrofit converter factory that pairs Gson reading of responses with form-encoded request
 * bodies. Each response type gets a GsonResponseBodyConverter built from this Gson's adapter for
 * that type. Each request body, whatever its declared type, goes through FormRequestBodyConverter
 * with the same Gson.
 */
package retrofit2.converter.gson;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Answers are read as JSON with Gson; request bodies go out as form fields
 * (FormRequestBodyConverter).
 */
public final class MyGsonConverterFactory extends Converter.Factory {
    private final Gson gson;

    private MyGsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static MyGsonConverterFactory create(Gson gson) {
        // Fails at creation rather than at the first conversion.
        if (gson == null) throw new NullPointerException("gson == null");
        return new MyGsonConverterFactory(gson);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // This never returns null, so it takes every response type, and factories registered after
        // it are not asked for responses.
        return new GsonResponseBodyConverter<>(gson, gson.getAdapter(TypeToken.get(type)));
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        // The type and annotations are ignored, so this factory claims every request body Retrofit
        // asks it for.
        return new FormRequestBodyConverter<>(gson);
    }
}
