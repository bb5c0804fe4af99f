package com.evteza.hellokid;

public class AppConstant {
    /**
     * Turns on request body logging and stack traces in AppUtils.
     */
    public static final boolean DEBUG = false;

    /**
     * Folder under the app's external files dir that Cat writes into and uploadLog mails.
     */
    public static final String MY_DIRECTORY_LOG = "logs";

    private AppConstant() {
    }
}
