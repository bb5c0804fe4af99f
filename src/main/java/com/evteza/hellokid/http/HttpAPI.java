/*
 * Lazily builds one shared OkHttpClient, one Retrofit instance and one cached CoreService. The
 * client adds the stored token and logs traffic, and the Retrofit instance parses JSON with Gson,
 * using HttpDataDeserializer for HttpData and RxJava 3 for Observable returns. Because Retrofit is
 * built once, the base URL in effect at the first getCoreService call is the one used for every
 * later request.
 */
package com.evteza.hellokid.http;

import com.evteza.hellokid.AppConstant;
import com.evteza.hellokid.http.gson.GsonHolder;
import com.evteza.hellokid.http.gson.HttpDataDeserializer;
import com.evteza.hellokid.utils.Cat;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.MyGsonConverterFactory;

public class HttpAPI {
    /**
     * Read only when the Retrofit instance is first built; changing it afterwards has no effect on
     * requests.
     */
    public static String BASE_URL = "https://service.example/";

    private static final String TAG = "HttpAPI";

    private HttpAPI() {

    }


    private static volatile CoreService coreService;

    /**
     * Created on first use and then returned from the cache on every later call.
     */
    public static CoreService getCoreService() {
        if (coreService == null) {
            coreService = createService(BASE_URL, CoreService.class);
        }
        return coreService;
    }

    private static Retrofit retrofit;

    /**
     * The baseUrl argument is applied only when Retrofit is still null; later calls reuse the
     * existing instance.
     */
    private static <T> T createService(String baseUrl, Class<T> service) {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .client(getHttpClient())
                    .addConverterFactory(MyGsonConverterFactory.create(
                            GsonHolder.getGson().newBuilder()
                                    .registerTypeAdapter(HttpData.class, new HttpDataDeserializer())
                                    .create()))
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .baseUrl(baseUrl)
                    .build();
        }
        return retrofit.create(service);
    }

    private static OkHttpClient httpClient;

    public static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Connect and write time out after 60 seconds and reads after 80, which bounds how
            // long a synchronous upload can block.
            builder.connectTimeout(60, TimeUnit.SECONDS).readTimeout(80, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS);

            MyLoggingInterceptor loggingInterceptor = new MyLoggingInterceptor(new MyLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Cat.i(TAG, message);
                }
            });
            // Debug builds log full request and response bodies; other builds log only the request
            // and response lines.
            loggingInterceptor.setLevel(AppConstant.DEBUG ? MyLoggingInterceptor.Level.BODY : MyLoggingInterceptor.Level.BASIC);
            // Interceptors run in the order added, so the logger sees the request after the token
            // header has replaced NeedToken.
            builder.addInterceptor(new TokenInterceptor());
            builder.addInterceptor(loggingInterceptor);

            httpClient = builder.build();
        }
        return httpClient;
    }

}
