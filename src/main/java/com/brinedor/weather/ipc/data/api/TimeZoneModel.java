/*
 * Carries a time zone ID string, which TimeUtil.formatTime passes to TimeZone.getTimeZone.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

public class TimeZoneModel implements Serializable {
    private String timeZoneId;

    public TimeZoneModel(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }
}
