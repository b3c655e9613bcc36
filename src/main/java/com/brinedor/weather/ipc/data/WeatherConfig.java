/*
 * Serializable display settings that arrive with the weather and that WeatherStore caches. Only
 * the temperature unit is held.
 */
package com.brinedor.weather.ipc.data;

import java.io.Serializable;

public class WeatherConfig implements Serializable {
    /** 0 = °C, any other value = °F */
    private int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
