/*
 * Keeps the last weather set and config on disk by Java-serializing each one into its own file
 * under the app's files directory. WeatherClientService saves both after every answer. Readers
 * such as App.getConfig build a fresh store for each call, so nothing is held in memory and every
 * getter reads its file again.
 */
package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 缓存主天气app 最后一次传来的天气和配置, 各存一个文件
 */
public class WeatherStore {
    private final File weatherFile;
    private final File configFile;

    private WeatherStore(Context context) {
        weatherFile = new File(context.getFilesDir(), "weather.dat");
        configFile = new File(context.getFilesDir(), "config.dat");
    }

    /**
     * Returns a new object on every call. All instances point at the same two files.
     */
    public static WeatherStore getInstance(Context context) {
        return new WeatherStore(context);
    }

    public WeatherSetModel getCachedWeather() {
        return (WeatherSetModel) read(weatherFile);
    }

    public WeatherConfig getConfig() {
        return (WeatherConfig) read(configFile);
    }

    public void save(WeatherSetModel weather, WeatherConfig config) {
        write(weatherFile, weather);
        // A null config is written as a null reference, so getConfig then returns null.
        write(configFile, config);
    }

    /**
     * Gives null when the file is absent, unreadable or holds a class that no longer matches. The
     * cached classes declare no serialVersionUID, so changing their fields makes older files fail
     * here and read as null.
     */
    private static Object read(File file) {
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void write(File file, Object value) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
