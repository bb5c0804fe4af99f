package com.evteza.hellokid.event;

/**
 * Posted by MyApplication's network callback when the default network comes or goes.
 */
public class ConnectStatus {
    public final boolean connect;

    public ConnectStatus(boolean connect) {
        this.connect = connect;
    }
}
