package com.evteza.hellokid.bean;

/**
 * device/info: the code that activates the face SDK licence online.
 */
public class ActiveCode {
    public String activationCode;
}
