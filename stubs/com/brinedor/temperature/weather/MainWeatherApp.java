// Stand-in for the main weather app (com.brinedor.temperature.weather), a separate program. It installs
// that package, with a launcher activity, into Robolectric's package manager and serves the Messenger
// that WeatherClientService binds to: a request (what = 1) is answered (what = 2) with the weather,
// config and background read from a JSON file (fields in README.md), °F computed from its °C.
package com.brinedor.temperature.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.TimeZoneModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

public class MainWeatherApp extends Handler {
    public static final String PACKAGE = "com.brinedor.temperature.weather";
    public static final String ACTION = PACKAGE + ".action.WEATHER_SERVICE";

    private final File file;

    private MainWeatherApp(File file) {
        super(Looper.getMainLooper());
        this.file = file;
    }

    /** Installs the app as it is; no PACKAGE_ADDED broadcast is sent. */
    public static void install(Context context, File file) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        packageManager.installPackage(info);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().remove(ACTION);
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(PACKAGE), new ComponentName(PACKAGE, PACKAGE + ".WeatherService"),
                new Messenger(new MainWeatherApp(file)).getBinder());
    }

    /** Makes binding fail, as it does while the app is not installed. */
    public static void refuseBinding(Context context) {
        shadowOf((Application) context.getApplicationContext()).declareActionUnbindable(ACTION);
    }

    public static void remove(Context context) {
        shadowOf(context.getPackageManager()).removeActivity(new ComponentName(PACKAGE, PACKAGE + ".MainActivity"));
        shadowOf(context.getPackageManager()).removePackage(PACKAGE);
        refuseBinding(context);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 1) return;
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            ZoneId zone = ZoneId.of(json.getString("timeZoneId"));
            JSONObject now = json.getJSONObject("now");
            List<WeatherModel> hours = new ArrayList<>();
            JSONArray hourArray = json.getJSONArray("hours");
            for (int i = 0; i < hourArray.length(); i++) {
                hours.add(weather(hourArray.getJSONObject(i), now, zone));
            }
            List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
            JSONArray dayArray = json.getJSONArray("days");
            for (int i = 0; i < dayArray.length(); i++) {
                JSONObject day = dayArray.getJSONObject(i);
                double max = day.getDouble("max");
                double min = day.getDouble("min");
                long dt = LocalDate.parse(day.getString("date")).atTime(12, 0).atZone(zone).toEpochSecond();
                days.add(new WeatherDailyModel.WeatherDailyInfo(dt, max, min, fahrenheit(max), fahrenheit(min),
                        day.getInt("icon")));
            }
            Bundle data = new Bundle();
            data.putParcelable("INTENT_KEY_DATA", new WeatherSetModel(weather(now, now, zone),
                    new WeatherHoursModel(hours), new WeatherDailyModel(days)));
            data.putSerializable("config", new WeatherConfig("F".equals(json.getString("unit")) ? 1 : 0));
            if (json.has("background")) {
                data.putString("background", new File(json.getString("background")).getAbsolutePath());
            }
            Message answer = Message.obtain(null, 2);
            answer.setData(data);
            msg.replyTo.send(answer);
        } catch (IOException | JSONException | RemoteException e) {
            throw new IllegalStateException("main weather app: cannot answer from " + file, e);
        }
    }

    /** An hour takes the place and wind of the current weather unless it gives its own. */
    private static WeatherModel weather(JSONObject o, JSONObject now, ZoneId zone) throws JSONException {
        double temp = o.getDouble("temp");
        long dt = LocalDateTime.parse(o.getString("time")).atZone(zone).toEpochSecond();
        return new WeatherModel(o.optString("city", now.getString("city")), o.optString("desc", now.getString("desc")),
                o.optDouble("windSpeed", now.getDouble("windSpeed")), o.optInt("windDegrees", now.getInt("windDegrees")),
                temp, fahrenheit(temp), o.getInt("icon"), dt, new TimeZoneModel(zone.getId()));
    }

    private static double fahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }
}
