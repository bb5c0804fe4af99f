// Stand-in for the Baidu face SDK companion library's TimeUtils (not served anywhere).
package com.example.datalibrary.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    public static String getTimeShort(Date date) {
        return new SimpleDateFormat("HH:mm:ss").format(date);
    }
}
