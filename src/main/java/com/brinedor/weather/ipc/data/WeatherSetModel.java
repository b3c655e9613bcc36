/*
 * Bundles current, hourly and daily weather into one object. It crosses processes as a Parcelable
 * and is written to disk through Serializable by WeatherStore. Each part goes into the parcel
 * through writeSerializable, so the three api classes only need to be Serializable.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import java.io.Serializable;

/**
 * 主天气app 传给小部件的全部天气数据
 */
public class WeatherSetModel implements Parcelable, Serializable {
    private WeatherModel weatherModel;
    private WeatherHoursModel hoursModel;
    private WeatherDailyModel dailyModel;

    public WeatherSetModel(WeatherModel weatherModel, WeatherHoursModel hoursModel, WeatherDailyModel dailyModel) {
        this.weatherModel = weatherModel;
        this.hoursModel = hoursModel;
        this.dailyModel = dailyModel;
    }

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherHoursModel getHoursModel() {
        return hoursModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel must read the parts in this same order. Changing the order on one side
        // only casts the wrong object and throws ClassCastException.
        dest.writeSerializable(weatherModel);
        dest.writeSerializable(hoursModel);
        dest.writeSerializable(dailyModel);
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            return new WeatherSetModel((WeatherModel) in.readSerializable(),
                    (WeatherHoursModel) in.readSerializable(), (WeatherDailyModel) in.readSerializable());
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
