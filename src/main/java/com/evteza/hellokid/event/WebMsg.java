package com.evteza.hellokid.event;

/**
 * A "webmsg" from the page, e.g. {"cmd":"homeload"}.
 */
public class WebMsg {
    public String cmd;

    @Override
    public String toString() {
        return "WebMsg{cmd='" + cmd + "'}";
    }
}
