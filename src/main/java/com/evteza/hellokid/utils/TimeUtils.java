/*
 * Date helpers cover parsing and formatting strings, converting between second-based timestamps
 * and dates, day differences and range checks. The three shared formatters are used only through
 * synchronized static methods. The other formatting methods build a fresh SimpleDateFormat on each
 * call. Errors are mostly swallowed: parsing returns null, differentDays returns 0 and time2Date
 * returns an empty string.
 */
package com.evteza.hellokid.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    // Shared formats are not thread-safe: the methods that use them are synchronized.
    private static final DateFormat DEFAULT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final DateFormat DEFAULT_FORMAT_HHMMSS = new SimpleDateFormat("HH:mm:ss");

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");


    /**
     * 计算两日期相差的天数
     *
     * @param date1 date1
     * @param date2 date2
     * @return 相差的天数，出错时为0
     */
    public static int differentDays(Date date1, Date date2) {
        // Any exception, such as a null date, yields 0, which looks the same as two dates on the
        // same day.
        try {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);

            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);
            int day1 = cal1.get(Calendar.DAY_OF_YEAR);
            int day2 = cal2.get(Calendar.DAY_OF_YEAR);

            int year1 = cal1.get(Calendar.YEAR);
            int year2 = cal2.get(Calendar.YEAR);
            // Adds 365 or 366 for each year from year1 up to year2, then the day-of-year
            // difference. E.g. 2023-12-31 to 2024-01-01: 365 + (1 - 365) = 1. A date1 in a later
            // year gives the same span, negative.
            if (year1 > year2) {
                return -differentDays(date2, date1);
            } else if (year1 != year2) {
                int timeDistance = 0;
                for (int i = year1; i < year2; i++) {
                    if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0) {
                        timeDistance += 366;
                    } else {
                        timeDistance += 365;
                    }
                }
                return timeDistance + (day2 - day1);
            } else {
                // Within one year only the day of year counts, so 10:00 and 23:59 on the same date
                // give 0.
                return day2 - day1;
            }
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * Not synchronized itself, but it reaches DEFAULT_FORMAT only through the synchronized
     * string2Date.
     */
    public static Date string2Date(String time) {
        return string2Date(time, DEFAULT_FORMAT);
    }

    public static synchronized String getFmt2ServerDate(Date date) {
        return DEFAULT_FORMAT.format(date);
    }


    public static Date string2DateHHMMSS(String time) {
        return string2Date(time, DEFAULT_FORMAT_HHMMSS);
    }

    /**
     * Synchronized on the class so the shared formatters are never parsing concurrently. A
     * ParseException yields null after the stack trace is printed.
     */
    public static synchronized Date string2Date(String time, DateFormat dateFormat) {
        try {
            return dateFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取系统当前时间 年月日时分秒
     */
    public static String getCurrentTimeFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return sdf.format(System.currentTimeMillis());
    }

    public static String getCurrentTimeFormat2() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
        return sdf.format(System.currentTimeMillis());
    }

    public static String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
        return sdf.format(System.currentTimeMillis());
    }


    public static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return sdf.format(System.currentTimeMillis());
    }

    /**
     * 判断当前时间是否在[startTime, endTime]区间，注意时间格式要一致
     *
     * @param nowTime   原本时间
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @return true 在，false 不在
     */
    public static boolean isEffectiveDate(Date nowTime, Date startTime, Date endTime) {
        // An exact match on either bound counts as inside, and otherwise the comparisons are
        // strict, so the range is inclusive at both ends.
        if (nowTime.getTime() == startTime.getTime()
                || nowTime.getTime() == endTime.getTime()) {
            return true;
        }

        Calendar date = Calendar.getInstance();
        date.setTime(nowTime);

        Calendar begin = Calendar.getInstance();
        begin.setTime(startTime);

        Calendar end = Calendar.getInstance();
        end.setTime(endTime);

        return date.after(begin) && date.before(end);
    }


    /**
     * 把Date转为小时：分钟：秒钟
     */
    public static String hour_minute_second(Date date) {
        // %tT formats as 24-hour hours:minutes:seconds, such as 13:14:09.
        return String.format("%tT", date);
    }

    /**
     * 把13:14:09转为DATE
     */
    public static Date getDate(String strTime) {
        // Only time fields are parsed, so the resulting Date falls on the epoch day in the default
        // time zone. Bad input gives null.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        Date date = null;
        try {
            date = format.parse(strTime);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;

    }

    @SuppressWarnings("unused")
    public static String timeStampToDateTime(Long timeStamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The argument is in seconds and is scaled to milliseconds, so 1 gives one second past the
        // epoch.
        return format.format(new Date(timeStamp * 1000L));
    }

    /**
     * 时间戳转化为时间格式
     *
     * @param time 秒
     * @return 时间格式
     */
    public static String timeStamp2Date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Appending "000" to the decimal string multiplies by 1000 for non-negative values; for
        // example, 1700 becomes 1700000 ms.
        return format.format(new Date(Long.parseLong(time + "000")));
    }

    /**
     * 根据时分秒获取时间戳
     *
     * @param hour   小时
     * @param minute 分钟
     * @param second 秒
     * @return 时间戳(秒)
     */
    public static long getTimeStampWithTime(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance supplies today's date, and only the time of day is replaced. The
        // result is truncated to seconds.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * 获取n个月前的时间
     *
     * @param agoMonth n个月前
     * @return 时间戳（秒）
     */
    public static long getAgoTime(int agoMonth) {

        Date date = new Date();

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar month arithmetic clamps the day, so going back one month from a 31st lands on
        // the last day of a shorter month.
        c.add(Calendar.MONTH, -agoMonth);
        return c.getTime().getTime() / 1000;

    }


    public static String getdayOfWeek() {
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so this returns "0" for Sunday through
        // "6" for Saturday.
        return "" + (calendar.get(Calendar.DAY_OF_WEEK) - 1);
    }


    public static synchronized String time2Date(Long time) {
        try {
            // The Long is formatted as epoch milliseconds. A null time throws and is turned into
            // an empty string.
            return DATE_FORMAT.format(time);
        } catch (Exception e) {
            AppUtils.printStackTrace(e);
            return "";
        }
    }

}
