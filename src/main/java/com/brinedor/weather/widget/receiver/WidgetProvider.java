/*
 * Drives a home-screen weather widget. It handles custom broadcasts (weather data, refresh and
 * skin clicks, main-app install and removal) and the standard widget lifecycle callbacks,
 * answering each by building RemoteViews for the weather_widget layout and merging them into every
 * instance with partiallyUpdateAppWidget. updateWidget renders current conditions, up to four
 * hourly entries and three daily entries, and calls updateBackground and bindButtons, which push
 * their own separate partial updates. Click targets are PendingIntents to WeatherClientService,
 * and lifecycle callbacks start or cancel the schedule in PeriodicRefreshReceiver.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherStore;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppUtil;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.FontUtil;
import com.brinedor.weather.widget.util.PrefsUtil;
import com.brinedor.weather.widget.util.TimeUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 小部件
 */
public class WidgetProvider extends AppWidgetProvider {
    /**
     * Set by updateWidget once a set with a current model arrives; while it is false, onUpdate
     * renders the cached weather from WeatherStore.
     */
    private boolean weatherLoaded = false;
    /**
     * Last background image path read from preferences by updateBackground.
     */
    private String lastestBackground;

    /**
     * 发送指定 action 的广播
     */
    public static void sendAction(Context context, String action) {
        // Sends an implicit broadcast that carries only the action; failures are printed and not
        // rethrown, so callers carry on.
        try {
            Intent i = new Intent(action);
            context.sendBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call routes the standard widget broadcasts to onUpdate, onEnabled,
        // onDeleted and onDisabled; the custom actions are matched below.
        super.onReceive(context, intent);

        switch (intent.getAction()) {
            case "com.weather.widget.WeatherWidgetClockRoses.ACTION_UPDATE_WEATHER":
                // A missing extra yields null, which updateWidget ignores.
                WeatherSetModel model = intent.getParcelableExtra("INTENT_KEY_DATA");
                updateWidget(context, -1, model);
                break;
            case "com.weather.widget.WeatherWidgetClockRoses.CLICK_REFRESH":
                EventLogger.logEvent("点击刷新按钮");
                refreshWidget(context);
                break;
            case "com.weather.widget.WeatherWidgetClockRoses.CLICK_SKIN":
                updateBackground(context);
                break;
            case "com.weather.widget.WeatherWidgetClockRoses.INSTALLED_MAINAPP"://安装主天气app
                // Puts the settings icon in the settings slot and points both that slot and the
                // content area at the service.
                bindSettingsButton(context);
                bindContentClick(context);
                break;
            case "com.weather.widget.WeatherWidgetClockRoses.REMOVE_MAINAPP"://移除主天气app
                EventLogger.logEvent("移除主天气app");
                // Puts the logo back in the settings slot and rebinds the content click for when
                // the main app is absent.
                showLogoAndClick(context);
                bindContentClickFallback(context);
                break;
        }
    }

    private void updateBackground(Context context) {
        // When no path is stored or the path is empty, nothing is pushed and the current
        // background stays.
        lastestBackground = PrefsUtil.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        if (lastestBackground != null && !lastestBackground.equals("")) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            // The stored image is loaded and blurred by BitmapUtil before being set; this update
            // touches only the background view.
            views.setImageViewBitmap(R.id.widget_background,
                    BitmapUtil.blur(BitmapUtil.loadBitmap(lastestBackground), 2));
            ComponentName componentName = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Applied to every instance of this provider rather than to a single id.
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), views);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        //开启定时更新时间
        PeriodicRefreshReceiver.startPeriodicRefresh(context);
        // startPeriodicRefresh above also requests data at once; until data has been rendered, the
        // cached weather fills the widget so it is not blank while that fetch runs.
        if (!weatherLoaded) {
            WeatherSetModel model = WeatherStore.getInstance(context).getCachedWeather();
            if (model != null) {
                updateWidget(context, 0, model);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventLogger.logEvent("添加桌面小部件");
        //开启定时更新时间
        PeriodicRefreshReceiver.startPeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        EventLogger.logEvent("移除桌面小部件");
        //停止定时更新时间
        WeatherClientService.stopUpdates(context);
        // Runs when the last instance is removed, stopping service updates and dropping the
        // repeating alarm.
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    /**
     * 更新小部件
     */
    private void refreshWidget(final Context context) {
        // Shows the progress spinner in place of the refresh icon at once, then swaps them back
        // after five seconds whatever the fetch outcome.
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        widgetView.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        widgetView.setViewVisibility(R.id.progress, View.VISIBLE);
        // Restarting the schedule also requests weather data immediately.
        PeriodicRefreshReceiver.startPeriodicRefresh(context);
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName componentName = new ComponentName(context, WidgetProvider.class);
                widgetView.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                widgetView.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), widgetView);
                // Cancelling the timer ends its background thread once this single run is done.
                timer.cancel();
            }
        };
        // 5 × 1000 = 5000 ms.
        timer.schedule(timerTask, 5 * PeriodicRefreshReceiver.ONE_SECOND);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), widgetView);
    }

    public void updateWidget(Context context, int widgetId, WeatherSetModel data) {
        // Returns quietly on a missing set or current model; weatherLoaded is set before the
        // config check, so a null config still marks the widget as loaded without drawing.
        if (data == null) return;
        WeatherModel model = data.getWeatherModel();
        if (model == null) return;
        weatherLoaded = true;
        WeatherConfig weatherConfig = App.getInstance().getConfig();
        if (weatherConfig == null) {
            return;
        }
        //更新桌面小部件
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        //主界面
        widgetView.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        widgetView.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        widgetView.setViewVisibility(R.id.loading_error, View.GONE);
        widgetView.setTextViewText(R.id.city, model.getCity());
        widgetView.setTextViewText(R.id.tv_desc, model.getWeatherDesc());
        // Wind speed is rounded half-up to two decimals, e.g. 3.14159 becomes 3.14, then formatted
        // with the direction into the wind string.
        BigDecimal decimal = new BigDecimal(model.getWindSpeed());
        float windSpeed = decimal.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        widgetView.setTextViewText(R.id.tv_wind, String.format(context.getResources().getString(R.string.wind)
                , model.getWindDegrees(), windSpeed)
        );
        String feelsLike = context.getResources().getString(R.string.feels_like);
        // Unit 0 picks getCurrentTemp and any other value the Fah getter; the int cast truncates
        // toward zero, so 21.8 shows as 21° and −3.7 as −3°. The text after the feels_like label
        // is this current temperature.
        String feelsTemp = String.format(Locale.ENGLISH, "%d°", (int) (weatherConfig.getTemperatureUnit() == 0
                ? model.getCurrentTemp() : model.getCurrentTempFah()));
        widgetView.setTextViewText(R.id.tv_feels, feelsLike + feelsTemp);

        //更新背景
        updateBackground(context);
        // updateBackground above has already pushed its own update; from here the current
        // temperature is drawn as a bitmap in the FontUtil typeface at the widget_sp pixel size.
        int textSizePx = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        //图片icon
        widgetView.setImageViewResource(R.id.icon_weather, getWeatherIconRes(model.getWeatherIconID()));

        //当前温度 图片
        if (weatherConfig.getTemperatureUnit() == 0) {
            widgetView.setImageViewBitmap(R.id.temp, BitmapUtil.createTextBitmap(context,
                    String.format(Locale.ENGLISH, "%d°", (int) model.getCurrentTemp()), FontUtil
                            .getTypeface(), textSizePx,
                    Color.WHITE));
        } else {
            widgetView.setImageViewBitmap(R.id.temp, BitmapUtil.createTextBitmap(context,
                    String.format(Locale.ENGLISH, "%d°", (int) model.getCurrentTempFah()),
                    FontUtil.getTypeface(), textSizePx, Color.WHITE));
        }

        // Also pushes separate updates for the settings and content clicks; only the refresh click
        // is added to widgetView.
        bindButtons(context, widgetView);

        //绑定 hour数据
        WeatherHoursModel hoursModel = data.getHoursModel();
        // Hourly and daily sections are skipped when their model or list is null, leaving whatever
        // those containers last showed.
        if (hoursModel != null) {
            List<WeatherModel> hourModelList = hoursModel.getHourWeatherList();
            if (hourModelList != null) {
                //移除所有子页面
                widgetView.removeAllViews(R.id.ll_time_weather);
                //只显示四条hour数据
                List<WeatherModel> subList = hourModelList.size() > 4 ? hourModelList.subList(0, 4) : hourModelList;
                // Clearing first keeps repeated updates from appending after old rows; e.g. 24
                // hourly entries show the first 4, and 2 entries show both.
                for (int i = 0; i < subList.size(); i++) {
                    WeatherModel currentModel = subList.get(i);
                    RemoteViews current = new RemoteViews(context.getPackageName(), R.layout.hourly_item);
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        current.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°",
                                (int) (currentModel.getCurrentTemp())));
                    } else {
                        current.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°",
                                (int) (currentModel.getCurrentTempFah())));
                    }
                    // Time labels follow the device 12/24-hour setting and the entry's own time
                    // zone, e.g. 13:00 versus 1:00.
                    String timeFormat = TimeUtil.is24HourFormat() ? "HH:mm" : "h:mm";
                    String dateStr = TimeUtil.formatTime(currentModel.getDt(), timeFormat, currentModel.getTimeZoneModel());
                    current.setTextViewText(R.id.item_week, dateStr);
                    current.setImageViewResource(R.id.item_weather, getWeatherIconRes(currentModel.getWeatherIconID()));
                    widgetView.addView(R.id.ll_time_weather, current);
                }
            }
        }

        //绑定 day数据
        WeatherDailyModel dailyModel = data.getDailyModel();
        if (dailyModel != null) {
            List<WeatherDailyModel.WeatherDailyInfo> dailyList = dailyModel.getWeathers();
            if (dailyList != null) {
                //移除所有子view
                widgetView.removeAllViews(R.id.ll_week_weather);
                //只展示三天数据
                List<WeatherDailyModel.WeatherDailyInfo> subList = dailyList.size() > 3 ? dailyList.subList(0, 3) : dailyList;
                // The container is cleared first as for hours; e.g. seven days give indices 0 to
                // 2, where index 0 fills today's max and min labels and indices 1 and 2 become
                // rows, so at most two rows are added.
                for (int i = 0; i < subList.size(); i++) {
                    WeatherDailyModel.WeatherDailyInfo currentModel = subList.get(i);
                    if (i == 0) { //当天数据
                        if (weatherConfig.getTemperatureUnit() == 0) {
                            //最高温度
                            widgetView.setTextViewText(R.id.tv_max, String.format(Locale.ENGLISH
                                    , "%d°", (int) (currentModel.getTempMax())));
                            //最低温度
                            widgetView.setTextViewText(R.id.tv_min, String.format(Locale.ENGLISH
                                    , "%d°", (int) (currentModel.getTempMin())));
                        } else {
                            widgetView.setTextViewText(R.id.tv_max, String.format(Locale.ENGLISH
                                    , "%d°", (int) (currentModel.getTempMaxFah())));
                            widgetView.setTextViewText(R.id.tv_min, String.format(Locale.ENGLISH
                                    , "%d°", (int) (currentModel.getTempMinFah())));
                        }
                    } else {
                        RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.item);
                        if (weatherConfig.getTemperatureUnit() == 0) {
                            item.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH
                                    , "%d°/%d°", (int) (currentModel.getTempMax()), (int) (currentModel.getTempMin())));
                        } else {
                            item.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH
                                            , "%d°/%d°", (int) (currentModel.getTempMaxFah())
                                            , (int) (currentModel.getTempMinFah())
                                    )
                            );
                        }
                        // Day rows get a date from the entry timestamp alone, without the
                        // time-zone model used for hours.
                        String dateStr = TimeUtil.formatDate(currentModel.getDt());
                        item.setTextViewText(R.id.item_week, dateStr);
                        item.setImageViewResource(R.id.item_weather, getWeatherIconRes(currentModel.getWeatherIconID()));
                        widgetView.addView(R.id.ll_week_weather, item);
                    }
                }
            }
        }

        // Merges this view into every instance of this provider, keeping what the separate pushes
        // from updateBackground and bindButtons set.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), widgetView);

    }

    /**
     * 根据id获取图片资源
     */
    public int getWeatherIconRes(int weatherIconId) {
        // Ids outside 1 to 19, including 0 and negatives, keep the default clear icon; several ids
        // share one icon, e.g. 11, 12, 13, 14 and 19 all give rain.
        int iconRes = R.mipmap.clear;
        switch (weatherIconId) {
            case 1: iconRes = R.mipmap.nt_clear;
                break;
            case 2: iconRes = R.mipmap.fewclouds;
                break;
            case 3: iconRes = R.mipmap.nt_fewclouds;
                break;
            case 4: iconRes = R.mipmap.scatteredclouds;
                break;
            case 5: iconRes = R.mipmap.nt_scatteredclouds;
                break;
            case 6: iconRes = R.mipmap.brokenclouds;
                break;
            case 7: iconRes = R.mipmap.brokenclouds;
                break;
            case 8: iconRes = R.mipmap.fog;
                break;
            case 9: iconRes = R.mipmap.fog;
                break;
            case 10: iconRes = R.mipmap.hazy;
                break;
            case 11: iconRes = R.mipmap.rain;
                break;
            case 12: iconRes = R.mipmap.rain;
                break;
            case 13: iconRes = R.mipmap.rain;
                break;
            case 14: iconRes = R.mipmap.rain;
                break;
            case 15: iconRes = R.mipmap.snow;
                break;
            case 16: iconRes = R.mipmap.tstorms;
                break;
            case 17: iconRes = R.mipmap.snow;
                break;
            case 18: iconRes = R.mipmap.snow;
                break;
            case 19: iconRes = R.mipmap.rain;
                break;
        }
        return iconRes;
    }

    /**
     * Opens the package's launch activity with new-task, clear-top and single-top flags; any
     * failure is printed and ignored.
     */
    public void launchMainApp(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent i = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            i
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示logo And 绑定点击事件
     */
    public void showLogoAndClick(Context context) {
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // With the main app missing, the settings slot shows the logo and its click reaches the
        // service as CLICK_WIDGET rather than CLICK_SETTING.
        widgetView.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            // Every service PendingIntent here uses request code 0; they stay distinct because
            // their actions differ, and FLAG_UPDATE_CURRENT reuses the existing one for the same
            // action.
            widgetView.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class)
                            .setAction("com.weather.widget.WeatherWidgetClockRoses.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        //更新小部件
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Only the settings slot changes; other views keep their last state.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), widgetView);
    }

    public void bindSettingsButton(Context context) {
        // Counterpart of showLogoAndClick for an installed main app: settings icon and the
        // CLICK_SETTING action.
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        widgetView.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        widgetView.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction("com.weather.widget.WeatherWidgetClockRoses.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT));
        //更新小部件
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), widgetView);
    }

    /**
     * 移除app 重新绑定点击事件
     */
    public void bindContentClickFallback(Context context) {
        // Same content click as bindContentClick, except that failures are printed instead of
        // thrown.
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        try {
            widgetView.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class)
                            .setAction("com.weather.widget.WeatherWidgetClockRoses.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        //更新小部件
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), widgetView);
    }

    public void bindContentClick(Context context) {
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // The content-area click sends CLICK_WIDGET to the service and is pushed on its own, apart
        // from updateWidget's view.
        widgetView.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction("com.weather.widget.WeatherWidgetClockRoses.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        //更新小部件
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), widgetView);
    }

    /**
     * 绑定按钮
     */
    private void bindButtons(Context context, RemoteViews widgetView) {
        //绑定设置按钮点击事件
        if (!AppUtil.isMainAppInstalled(context)) {
            // Install state is checked once for the settings slot and again below for the content
            // binding; each helper pushes its own update immediately.
            showLogoAndClick(context);
        } else {
            bindSettingsButton(context);
        }

        //绑定widget 内容点击事件
        if (!AppUtil.isMainAppInstalled(context)) {
            bindContentClickFallback(context);
        } else {
            bindContentClick(context);
        }

        //刷新天气按钮点击事件
        Intent refresh = new Intent(context, WeatherClientService.class);
        refresh.setAction("com.weather.widget.WeatherWidgetClockRoses.CLICK_REFRESH");
        // The refresh click is set on the passed view, so it only takes effect when updateWidget
        // pushes that view.
        widgetView.setOnClickPendingIntent(R.id.iv_refresh
                , PendingIntent.getService(context, 0, refresh, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
