package com.evteza.hellokid.bean;

/**
 * face/feature_list: which page of the school's face features, and how many a page.
 */
public class ReqFaceFeature {
    public int page;
    public int size;

    public ReqFaceFeature(int page, int size) {
        this.page = page;
        this.size = size;
    }
}
