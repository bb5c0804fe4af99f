package com.evteza.hellokid.event;

/**
 * Posted after the page logged in; the face library must be loaded again.
 */
public class ReLoginEvent {
}
