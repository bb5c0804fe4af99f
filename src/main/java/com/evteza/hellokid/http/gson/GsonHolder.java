package com.evteza.hellokid.http.gson;

import com.google.gson.Gson;

/**
 * One plain Gson for the app. HttpAPI builds the Retrofit one from it with HttpDataDeserializer
 * added, which parses through this plain one.
 */
public class GsonHolder {
    private static volatile Gson gson;

    private GsonHolder() {
    }

    public static Gson getGson() {
        if (gson == null) {
            synchronized (GsonHolder.class) {
                if (gson == null) {
                    gson = new Gson();
                }
            }
        }
        return gson;
    }
}
