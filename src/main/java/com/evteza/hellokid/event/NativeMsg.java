package com.evteza.hellokid.event;

/**
 * A message from the native side to the page, sent as JSON to the callback the page set with
 * nativeHandler.
 */
public class NativeMsg {
    public final String cmd;
    public final String text;

    public NativeMsg(String cmd, String text) {
        this.cmd = cmd;
        this.text = text;
    }
}
