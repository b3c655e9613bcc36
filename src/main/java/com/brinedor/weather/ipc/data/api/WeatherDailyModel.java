/*
 * Holds the day-by-day forecast as a list of WeatherDailyInfo entries. Each entry carries a time,
 * a high and a low in both units, and an icon ID.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

public class WeatherDailyModel implements Serializable {
    /**
     * May be null, as in the set that WidgetTest caches, so readers must check it before
     * iterating.
     */
    private List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    /**
     * Celsius and Fahrenheit extremes are both stored as given, so a reader picks the pair that
     * matches WeatherConfig's unit without converting. Nothing here checks that max is at least
     * min.
     */
    public static class WeatherDailyInfo implements Serializable {
        /** Unix seconds */
        private long dt;
        private double tempMax;
        private double tempMin;
        private double tempMaxFah;
        private double tempMinFah;
        private int weatherIconID;

        public WeatherDailyInfo(long dt, double tempMax, double tempMin, double tempMaxFah, double tempMinFah,
                                int weatherIconID) {
            this.dt = dt;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.tempMaxFah = tempMaxFah;
            this.tempMinFah = tempMinFah;
            this.weatherIconID = weatherIconID;
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMaxFah() {
            return tempMaxFah;
        }

        public double getTempMinFah() {
            return tempMinFah;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
