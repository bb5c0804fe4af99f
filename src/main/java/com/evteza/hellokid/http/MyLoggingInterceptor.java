/*
 * Callers configure logging through the nested Level and Logger types instead of okhttp's own
 * logging types.
 */
package com.evteza.hellokid.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Logs requests and answers through the given Logger; the work is okhttp's logging interceptor's.
 */
public class MyLoggingInterceptor implements Interceptor {

    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    public interface Logger {
        void log(String message);
    }

    private final HttpLoggingInterceptor interceptor;

    public MyLoggingInterceptor(Logger logger) {
        // Each line that okhttp logs goes on to the given Logger.
        interceptor = new HttpLoggingInterceptor(logger::log);
    }

    public MyLoggingInterceptor setLevel(Level level) {
        // Maps by constant name, so Level must keep exactly okhttp's names; a name with no match
        // throws IllegalArgumentException.
        interceptor.setLevel(HttpLoggingInterceptor.Level.valueOf(level.name()));
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return interceptor.intercept(chain);
    }
}
