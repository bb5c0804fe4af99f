package com.evteza.hellokid.bean;

/**
 * upload/file: where the uploaded image can be fetched.
 */
public class ImgUrl {
    public String url;
}
