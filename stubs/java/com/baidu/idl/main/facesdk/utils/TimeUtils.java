// Stand-in for the Baidu face SDK's TimeUtils (not served anywhere).
package com.baidu.idl.main.facesdk.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class TimeUtils {
    public static final DateFormat DEFAULT_FORMAT_HHMMSS = new SimpleDateFormat("HH:mm:ss");
}
