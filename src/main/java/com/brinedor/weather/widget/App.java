/*
 * Application class that stores itself in a static field for code with no Context, such as
 * WidgetState and TimeUtil. It registers the screen on/off receiver once per process.
 */
package com.brinedor.weather.widget;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.brinedor.weather.WeatherStore;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

public class App extends Application {
    private static App instance;

    /**
     * Null until onCreate has run.
     */
    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 亮屏/灭屏广播只发给运行时注册的接收者
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenListenerReceiver(), filter);
    }

    /**
     * Reads config.dat anew on every call and returns null when nothing is cached.
     */
    public WeatherConfig getConfig() {
        return WeatherStore.getInstance(this).getConfig();
    }
}
