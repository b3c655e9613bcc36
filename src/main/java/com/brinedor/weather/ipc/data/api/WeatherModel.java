/*
 * Fields are set only in the constructor and exposed through getters. The object travels by
 * serialization inside WeatherSetModel, both as the current conditions and as each hourly entry.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * 当前 (或某一小时) 的天气
 */
public class WeatherModel implements Serializable {
    private String city;
    private String weatherDesc;
    private double windSpeed;
    private int windDegrees;
    /**
     * Both units come from the sender rather than being derived here. A sender that fills them
     * inconsistently leaves them disagreeing.
     */
    private double currentTemp;
    private double currentTempFah;
    private int weatherIconID;
    /** Unix seconds */
    private long dt;
    /**
     * May be null, as in WidgetTest's cached entry. TimeUtil.formatTime then falls back to the
     * device time zone.
     */
    private TimeZoneModel timeZoneModel;

    public WeatherModel(String city, String weatherDesc, double windSpeed, int windDegrees, double currentTemp,
                        double currentTempFah, int weatherIconID, long dt, TimeZoneModel timeZoneModel) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.windSpeed = windSpeed;
        this.windDegrees = windDegrees;
        this.currentTemp = currentTemp;
        this.currentTempFah = currentTempFah;
        this.weatherIconID = weatherIconID;
        this.dt = dt;
        this.timeZoneModel = timeZoneModel;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public int getWindDegrees() {
        return windDegrees;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return currentTempFah;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public long getDt() {
        return dt;
    }

    public TimeZoneModel getTimeZoneModel() {
        return timeZoneModel;
    }
}
