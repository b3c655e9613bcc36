/*
 * Formatting helpers over Unix-second timestamps, plus a 24-hour clock check that needs App to be
 * created.
 */
package com.brinedor.weather.widget.util;

import android.text.format.DateFormat;

import com.brinedor.weather.ipc.data.api.TimeZoneModel;
import com.brinedor.weather.widget.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {
    public static boolean is24HourFormat() {
        return DateFormat.is24HourFormat(App.getInstance());
    }

    /**
     * 按 pattern 格式化 dt (Unix 秒), 用该时区; 没有时区时用设备时区
     */
    public static String formatTime(long dt, String pattern, TimeZoneModel timeZoneModel) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        if (timeZoneModel != null && timeZoneModel.getTimeZoneId() != null) {
            // An unknown ID is not rejected: TimeZone.getTimeZone returns GMT for it.
            format.setTimeZone(TimeZone.getTimeZone(timeZoneModel.getTimeZoneId()));
        }
        // Seconds times 1000 gives the milliseconds that Date expects; for example, 3600 becomes
        // 3600000.
        return format.format(new Date(dt * 1000));
    }

    /**
     * dt (Unix 秒) 那天的星期简称
     */
    public static String formatDate(long dt) {
        // This takes no time zone, so the weekday follows the device zone and can differ from the
        // place's own day near midnight.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
