// Stand-in for the Baidu face SDK companion library's SdkInitListener (not served anywhere).
package com.example.datalibrary.listener;

public interface SdkInitListener {
    void initStart();

    void initLicenseSuccess();

    void initLicenseFail(int errorCode, String msg);

    void initModelSuccess();

    void initModelFail(int errorCode, String msg);
}
