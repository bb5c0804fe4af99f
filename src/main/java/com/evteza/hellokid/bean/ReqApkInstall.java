package com.evteza.hellokid.bean;

/**
 * installApk: the app name shown while downloading, and the apk's address.
 */
public class ReqApkInstall {
    public String name;
    public String url;
}
