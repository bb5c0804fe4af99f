package com.evteza.hellokid.bean;

/**
 * fqkq: the attendance rule to take attendance for.
 */
public class ReqAtten {
    public int id;

    @Override
    public String toString() {
        return "ReqAtten{id=" + id + "}";
    }
}
