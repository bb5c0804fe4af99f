/*
 * Passes the message text to Cat.i under this class's name, using "null" when msg is null, then
 * shows the message as a long toast via utilcode ToastUtils.
 */
package com.evteza.hellokid.utils;

import com.blankj.utilcode.util.ToastUtils;

public class Toaster {
    private Toaster() {
    }

    public static void show(CharSequence msg) {
        Cat.i(Toaster.class.getSimpleName(), msg == null ? "null" : msg.toString());
        ToastUtils.showLong(msg);
    }

}
