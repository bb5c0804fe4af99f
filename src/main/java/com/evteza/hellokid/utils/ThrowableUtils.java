/*
 * Walks a throwable's cause chain and returns the deepest link that is an instance of the
 * requested type, or null when none matches or an argument is null.
 */
package com.evteza.hellokid.utils;

import androidx.annotation.Nullable;

public class ThrowableUtils {

    private ThrowableUtils() {
    }

    public static <T extends Throwable> T getCause(@Nullable Throwable top, @Nullable Class<T> target) {
        return getCause(top, target, null);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T getCause(@Nullable Throwable top, @Nullable Class<T> target, T ret) {
        if (top == null || target == null) {
            return ret;
        }

        if (target.isInstance(top)) {
            return getCause(top.getCause(), target, (T) top);
        } else {
            return getCause(top.getCause(), target, ret);
        }
    }

    @Nullable
    public static Throwable getCause(@Nullable Throwable top) {
        return getCause(top, Throwable.class);
    }

}
