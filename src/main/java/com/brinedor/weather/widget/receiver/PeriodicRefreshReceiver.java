/*
 * Schedules and cancels a 30-minute inexact repeating alarm for weather refreshes, and forwards
 * the periodic alarm action to the service when it arrives here as a broadcast.
 * startPeriodicRefresh requests data at once and then arms the alarm, whose PendingIntent targets
 * WeatherClientService with PERIODIC_ALARM_ACTION. cancelPeriodicRefresh rebuilds an equal intent
 * so AlarmManager can find and drop that alarm. Both the receive path and scheduling do nothing
 * while WidgetState is inactive.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.WidgetState;
import com.brinedor.weather.widget.util.AppUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

public class PeriodicRefreshReceiver extends BroadcastReceiver {
    public final static String PERIODIC_ALARM_ACTION = "com.weather.widget.WeatherWidgetClockRoses.receiver.action.widget.PERIODIC_ALARM";

    public static final long MILLION = 1000 * 1000;
    public static final int ONE_SECOND = 1000;
    public static final int ONE_MINUTE = 60 * ONE_SECOND;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    public static final int ONE_HOUR = 60 * ONE_MINUTE;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Data requests are only forwarded while the widget state is active and the widget is
        // enabled.
        if (WidgetState.isActive() && AppUtil.isWidgetEnabled(context) && intent != null) {
            String action = intent.getAction();
            if (action == null)
                return;

            switch (action) {
                case PERIODIC_ALARM_ACTION:
                    WeatherClientService.requestAction(context, "com.weather.widget.WeatherWidgetClockRosesservice.REQUEST_WEATHER_DAT");
                    break;
            }
        }
    }

    /**
     * 启动定时更新
     */
    public static void startPeriodicRefresh(Context context) {
        if (!WidgetState.isActive()) return;

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        WeatherClientService.requestAction(context, "com.weather.widget.WeatherWidgetClockRosesservice.REQUEST_WEATHER_DAT");
        // Alarm matching compares the intent's component and action, so this intent must stay
        // equal to the one built in cancelPeriodicRefresh.
        final PendingIntent pending = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction(PERIODIC_ALARM_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first makes each call restart the schedule; e.g. a call 10 minutes after the
        // last one moves the next trigger to 30 minutes from now rather than 20.
        mgr.cancel(pending);

        // 1800000 ms is 30 minutes; the elapsed-realtime clock keeps counting during sleep, and
        // the wakeup type lets the alarm wake the device.
        mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1800000L, 1800000L, pending);
    }

    /**
     * 取消定时更新
     */
    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pending = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction(PERIODIC_ALARM_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);
        mgr.cancel(pending);
    }

}
