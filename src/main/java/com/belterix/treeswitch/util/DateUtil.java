package com.belterix.treeswitch.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date text helpers. A new formatter is made on every call, so they are safe on any thread.
 */
public class DateUtil {

    /**
     * Example: 2024-03-05 08:30:15 gives "20240305083015".
     */
    public static String formatToYYYYMMDDHHmmSS(Calendar calendar) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(calendar.getTime());
    }

    /**
     * Example: the millis of 2024-03-05 08:30:15 give "2024-03-05 08:30:15".
     */
    public static String getDateTimeStr(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }
}
