/*
 * Robolectric tests that drive the widget through a HomeScreen instance. home.place() gives the
 * widget ID that the other helpers and the tap, rotate, remove and run calls take. Weather comes
 * either from WeatherStore, filled directly by cache, or from MainWeatherApp answering from the
 * JSON file that mainApp writes. Rewriting that file therefore changes what the next fetch
 * returns. Views are read back by ID, and icons by the resource name their drawable was created
 * from.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.temperature.weather.MainWeatherApp;
import com.brinedor.weather.WeatherStore;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import launcher.HomeScreen;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    private final HomeScreen home = new HomeScreen();
    private final Application app = HomeScreen.app();
    private File file;

    /** Installs the main app's stand-in on a copy of the sample, with the given replacements. */
    private void mainApp(String... replace) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get("stubs/weather.json")), "UTF-8");
        // Pairs are applied in order, each string replaced by the one after it; for example,
        // ("\"C\"", "\"F\"") switches the unit. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < replace.length; i += 2) json = json.replace(replace[i], replace[i + 1]);
        // JUnit makes a new test object for each test, so file is null at each test's first call
        // and only that call registers MainWeatherApp. Later calls just rewrite the file.
        if (file == null) {
            file = File.createTempFile("weather", ".json");
            MainWeatherApp.install(app, file);
        }
        Files.write(file.toPath(), json.getBytes("UTF-8"));
    }

    private View find(int widget, int id) {
        return home.view(widget).findViewById(id);
    }

    private String text(int widget, int id) {
        return ((TextView) find(widget, id)).getText().toString();
    }

    private String icon(View image) {
        Drawable drawable = ((ImageView) image).getDrawable();
        // Maps the drawable back to the resource entry name it was created from, such as rain.
        return app.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    private String row(int widget, int list, int index) {
        ViewGroup row = (ViewGroup) ((ViewGroup) find(widget, list)).getChildAt(index);
        // Joins week text, icon name and temperature text; for example, 3:00 rain 7°.
        return ((TextView) row.findViewById(R.id.item_week)).getText() + " " + icon(row.findViewById(R.id.item_weather))
                + " " + ((TextView) row.findViewById(R.id.item_temp)).getText();
    }

    private boolean logged(String event) {
        // Matches EventLogger.logEvent messages exactly.
        return ShadowLog.getLogsForTag("EventLogger").stream().anyMatch(log -> log.msg.equals(event));
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
    }

    private void cache(WeatherConfig config) {
        // City Cached, 10°C and 50°F, icon 0, time 0 and no time zone. Hours and days stay null.
        WeatherModel now = new WeatherModel("Cached", "Clear", 1, 90, 10, 50, 0, 0, null);
        WeatherStore.getInstance(app).save(new WeatherSetModel(now, null, null), config);
    }

    @Test
    public void placingShowsCachedWeatherAndArmsTheAlarm() {
        cache(new WeatherConfig(0));
        int widget = home.place();
        assertTrue(logged("添加桌面小部件"));
        assertEquals("Cached", text(widget, R.id.city));
        // 1800000 ms is a 30-minute repeat.
        assertEquals(1800000L, shadowOf(alarms()).peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void fetchCachesTheMainAppsWeather() throws Exception {
        mainApp();
        int widget = home.place();
        // place alone leads to the fetch. Its answer is already in WeatherStore and the
        // preferences without any other call.
        assertEquals("Oslo", WeatherStore.getInstance(app).getCachedWeather().getWeatherModel().getCity());
        assertEquals(0, App.getInstance().getConfig().getTemperatureUnit());
        // The stored background is the absolute form of the relative path, and its change sends
        // CLICK_SKIN.
        assertEquals(new File("stubs/background.png").getAbsolutePath(),
                PrefsUtil.getString(app, "KEY_LASTEST_WIDGET_BACKGROUND", null));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith(".CLICK_SKIN")));
        home.rotate(widget);
        assertEquals("Oslo", text(widget, R.id.city));
        assertEquals(64, ((ImageView) find(widget, R.id.widget_background)).getDrawable().getIntrinsicWidth());
        mainApp("\"Oslo\"", "\"Bergen\"");
        // Fires the alarm's PendingIntent directly. Running the home screen then gives a fetch
        // that reads the rewritten file.
        shadowOf(alarms()).peekNextScheduledAlarm().operation.send();
        home.run();
        assertEquals("Bergen", text(widget, R.id.city));
    }

    @Test
    public void showsTheWeatherWithFourHoursAndTwoDays() throws IOException {
        mainApp();
        int widget = home.place();
        // Values come straight from the sample file. The hour row shows 3:00 because this test
        // does not set the 24-hour clock.
        assertEquals(View.GONE, find(widget, R.id.loading_error).getVisibility());
        assertEquals("Light rain", text(widget, R.id.tv_desc));
        assertEquals("Wind 200° 3.46 m/s", text(widget, R.id.tv_wind));
        assertEquals("Feels like 7°", text(widget, R.id.tv_feels));
        assertEquals("rain", icon(find(widget, R.id.icon_weather)));
        assertEquals("8° 2°", text(widget, R.id.tv_max) + " " + text(widget, R.id.tv_min));
        assertEquals(4, ((ViewGroup) find(widget, R.id.ll_time_weather)).getChildCount());
        assertEquals("3:00 rain 7°", row(widget, R.id.ll_time_weather, 0));
        assertEquals(2, ((ViewGroup) find(widget, R.id.ll_week_weather)).getChildCount());
        assertEquals("Wed snow 5°/-1°", row(widget, R.id.ll_week_weather, 0));
    }

    @Test
    public void fahrenheitConfigAndTwentyFourHourClock() throws IOException {
        // Same sample with the unit switched to F, so the same fields read as Fahrenheit. The
        // 24-hour setting turns the 3:00 row into 15:00.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        mainApp("\"C\"", "\"F\"");
        int widget = home.place();
        assertEquals("Feels like 45°", text(widget, R.id.tv_feels));
        assertEquals("46° 36°", text(widget, R.id.tv_max) + " " + text(widget, R.id.tv_min));
        assertEquals("15:00 rain 44°", row(widget, R.id.ll_time_weather, 0));
        assertEquals("Wed snow 41°/29°", row(widget, R.id.ll_week_weather, 0));
    }

    @Test
    public void missingConfigLeavesTheWidgetUntouched() {
        // Weather is cached but the config is null, so even the cached city must stay off the
        // widget.
        cache(null);
        int widget = home.place();
        assertEquals(View.VISIBLE, find(widget, R.id.loading_error).getVisibility());
        assertEquals("", text(widget, R.id.city));
    }

    @Test
    public void weatherIconIdsAndTheirDefault() {
        // The index is the icon ID passed to getWeatherIconRes, and several IDs share one
        // drawable. The last entry, ID 20, expects clear, the same as ID 0.
        String[] icons = {"clear", "nt_clear", "fewclouds", "nt_fewclouds", "scatteredclouds", "nt_scatteredclouds",
                "brokenclouds", "brokenclouds", "fog", "fog", "hazy", "rain", "rain", "rain", "rain", "snow", "tstorms",
                "snow", "snow", "rain", "clear"};
        for (int id = 0; id < icons.length; id++) {
            assertEquals(icons[id], app.getResources().getResourceEntryName(new WidgetProvider().getWeatherIconRes(id)));
        }
    }

    @Test
    public void refreshTapShowsTheSpinnerAndFetches() throws Exception {
        mainApp();
        int widget = home.place();
        // The file changes before the tap, so seeing Bergen shows that the tap fetched.
        mainApp("\"Oslo\"", "\"Bergen\"");
        home.tap(widget, R.id.iv_refresh);
        assertTrue(logged("点击刷新按钮"));
        assertEquals(View.VISIBLE, find(widget, R.id.progress).getVisibility());
        assertEquals("Bergen", text(widget, R.id.city));
        // A real 5.5-second wait. By then the spinner must be gone and the refresh icon back.
        Thread.sleep(5500);
        assertEquals(View.GONE, find(widget, R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, find(widget, R.id.iv_refresh).getVisibility());
        home.rotate(widget);
        assertEquals("Bergen", text(widget, R.id.city));
    }

    @Test
    public void settingsAndContentTapsOpenTheMainApp() throws IOException {
        mainApp();
        int widget = home.place();
        home.rotate(widget);
        assertEquals("icon_settings", icon(find(widget, R.id.iv_setting)));
        home.tap(widget, R.id.iv_setting);
        assertEquals(MainWeatherApp.PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        home.tap(widget, R.id.relativeLayout);
        assertEquals(MainWeatherApp.PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void skinShowsTheSavedBackground() {
        int widget = home.place();
        // No main app is installed here. The path stays relative, so the image is decoded from the
        // test's working directory.
        PrefsUtil.putString(app, "KEY_LASTEST_WIDGET_BACKGROUND", "stubs/background.png");
        WidgetProvider.sendAction(app, "com.weather.widget.WeatherWidgetClockRoses.CLICK_SKIN");
        home.run();
        assertEquals(64, ((ImageView) find(widget, R.id.widget_background)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void installingTheMainAppActsOnlyTheFirstTime() throws IOException {
        int widget = home.place();
        assertEquals("No weather yet", text(widget, R.id.loading_error));
        mainApp();
        // The package broadcast is sent explicitly, after mainApp has installed the package.
        home.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MainWeatherApp.PACKAGE);
        home.rotate(widget);
        assertEquals("icon_settings", icon(find(widget, R.id.iv_setting)));
        assertEquals(MainWeatherApp.PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("Oslo", text(widget, R.id.city));
        home.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MainWeatherApp.PACKAGE);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void removingTheMainAppBringsBackTheLogo() throws IOException {
        mainApp();
        int widget = home.place();
        // Removal also makes binding fail. The cached city stays on screen, while the settings
        // icon returns to the logo and taps start nothing.
        MainWeatherApp.remove(app);
        home.packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, MainWeatherApp.PACKAGE);
        home.rotate(widget);
        assertEquals("Oslo", text(widget, R.id.city));
        assertEquals("weather_logo", icon(find(widget, R.id.iv_setting)));
        home.tap(widget, R.id.relativeLayout);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void screenOn(int minutesSinceLast) {
        if (minutesSinceLast > 0) {
            // Stores the last screen-on that many minutes back; for example, 11 gives 660000 ms
            // ago. 0 writes nothing.
            long last = System.currentTimeMillis() - minutesSinceLast * 60000L;
            PrefsUtil.putLong(app, "screen_on", last);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        home.run();
    }

    @Test
    public void screenOnRefreshesAtMostEveryTenMinutes() throws IOException {
        mainApp();
        int widget = home.place();
        mainApp("\"Oslo\"", "\"Bergen\"");
        // The first screen-on refreshes. The next one straight after, and one backdated 9 minutes,
        // do not. One backdated 11 minutes does, so the limit lies between 9 and 11 minutes.
        screenOn(0);
        assertEquals("Bergen", text(widget, R.id.city));
        mainApp("\"Oslo\"", "\"Tromsø\"");
        screenOn(0);
        screenOn(9);
        assertEquals("Bergen", text(widget, R.id.city));
        screenOn(11);
        assertEquals("Tromsø", text(widget, R.id.city));
    }

    @Test
    public void periodicBroadcastFetchesOnlyWhileAWidgetIsPlaced() throws IOException {
        mainApp();
        // With no widget placed, this broadcast must leave the cache empty.
        app.sendBroadcast(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
        home.run();
        assertNull(WeatherStore.getInstance(app).getCachedWeather());
        int widget = home.place();
        mainApp("\"Oslo\"", "\"Bergen\"");
        app.sendBroadcast(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
        home.run();
        assertEquals("Bergen", text(widget, R.id.city));
    }

    @Test
    public void removingTheLastWidgetStopsEverything() throws IOException {
        mainApp();
        int widget = home.place();
        home.remove(widget);
        assertTrue(logged("移除桌面小部件"));
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        // Exactly one connection was unbound, the one to the main app's service.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
