/*
 * Wraps the hourly forecast as a list of WeatherModel entries. Each hour therefore carries the
 * same fields as the current weather.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

public class WeatherHoursModel implements Serializable {
    private List<WeatherModel> hourWeatherList;

    public WeatherHoursModel(List<WeatherModel> hourWeatherList) {
        this.hourWeatherList = hourWeatherList;
    }

    public List<WeatherModel> getHourWeatherList() {
        return hourWeatherList;
    }
}
