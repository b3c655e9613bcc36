/*
 * Started service that fetches weather from the main weather app over a bound Messenger and
 * handles widget taps that arrive as intent actions. A fetch binds on first use and parks itself
 * in requestPending until onServiceConnected. It then sends MSG_REQUEST_WEATHER with replyTo set
 * to a main-looper handler. The MSG_WEATHER reply is cached through WeatherStore and rebroadcast
 * to the widget. mainApp, bound and requestPending are only touched on the main thread, where both
 * the connection callbacks and the reply handler run.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import com.brinedor.weather.WeatherStore;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.PrefsUtil;

/**
 * 向主天气app 请求天气 (Messenger), 缓存后推给小部件; 也处理小部件上的点击
 */
public class WeatherClientService extends Service {
    private static final String MAIN_APP = "com.brinedor.temperature.weather";
    /**
     * The main app uses the same codes: 1 asks for weather and 2 answers.
     */
    private static final int MSG_REQUEST_WEATHER = 1;
    private static final int MSG_WEATHER = 2;

    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_WEATHER) {
                onWeather(msg.getData());
            }
        }
    });
    private Messenger mainApp;
    private boolean bound;
    /**
     * Set when a fetch arrives before the messenger exists and cleared once the request goes out
     * on connect. Repeated fetches in that window collapse into one request.
     */
    private boolean requestPending;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mainApp = new Messenger(service);
            if (requestPending) {
                requestPending = false;
                sendRequest();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bound stays true, so later fetches set requestPending and wait for
            // onServiceConnected instead of binding again.
            mainApp = null;
        }
    };

    public static void requestAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stopUpdates(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action, and any action not listed below, does nothing. The service
        // stays started until stopUpdates.
        String action = intent == null ? null : intent.getAction();
        if (action == null) return START_NOT_STICKY;
        switch (action) {
            case "com.weather.widget.WeatherWidgetClockRosesservice.REQUEST_WEATHER_DAT":
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                requestWeather();
                break;
            case "com.weather.widget.WeatherWidgetClockRoses.CLICK_REFRESH":
                WidgetProvider.sendAction(this, "com.weather.widget.WeatherWidgetClockRoses.CLICK_REFRESH");
                break;
            case "com.weather.widget.WeatherWidgetClockRoses.CLICK_WIDGET":
            case "com.weather.widget.WeatherWidgetClockRoses.CLICK_SETTING":
                new WidgetProvider().launchMainApp(this);
                break;
        }
        return START_NOT_STICKY;
    }

    private void requestWeather() {
        if (mainApp != null) {
            sendRequest();
            return;
        }
        requestPending = true;
        // A failed bind leaves bound false, so every later fetch tries to bind again while
        // requestPending stays set.
        if (!bound) {
            // 没有主天气app 时绑定失败, 什么也不做
            bound = bindService(new Intent("com.brinedor.temperature.weather.action.WEATHER_SERVICE")
                    .setPackage(MAIN_APP), connection, BIND_AUTO_CREATE);
        }
    }

    private void sendRequest() {
        Message msg = Message.obtain(null, MSG_REQUEST_WEATHER);
        msg.replyTo = replyTo;
        try {
            mainApp.send(msg);
        } catch (RemoteException e) {
            // With the messenger dropped, the next fetch takes the pending path instead of
            // sending.
            mainApp = null;
        }
    }

    private void onWeather(Bundle data) {
        // Without the app's class loader, the Bundle cannot unparcel WeatherSetModel.
        data.setClassLoader(getClassLoader());
        WeatherSetModel model = data.getParcelable("INTENT_KEY_DATA");
        WeatherStore.getInstance(this).save(model, (WeatherConfig) data.getSerializable("config"));
        String background = data.getString("background");
        // The skin refresh fires only when a background path is sent and it differs from the
        // stored one. For example, the same path sent twice is stored and signalled once.
        if (background != null && !background.equals(PrefsUtil.getString(this, "KEY_LASTEST_WIDGET_BACKGROUND", null))) {
            PrefsUtil.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", background);
            WidgetProvider.sendAction(this, "com.weather.widget.WeatherWidgetClockRoses.CLICK_SKIN");
        }
        // The cast selects putExtra's Parcelable overload. WeatherSetModel is also Serializable,
        // so without the cast the call is ambiguous. setPackage keeps the broadcast inside this
        // app.
        sendBroadcast(new Intent("com.weather.widget.WeatherWidgetClockRoses.ACTION_UPDATE_WEATHER")
                .setPackage(getPackageName()).putExtra("INTENT_KEY_DATA", (Parcelable) model));
    }

    @Override
    public void onDestroy() {
        // unbindService throws IllegalArgumentException for a connection that is not bound.
        if (bound) {
            unbindService(connection);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
