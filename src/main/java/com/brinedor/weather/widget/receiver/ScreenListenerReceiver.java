/*
 * On each screen-on broadcast, refreshes weather at most once per ten minutes, keeping the last
 * refresh time in preferences. With the main app installed it restarts the periodic refresh, which
 * also requests data at once; otherwise it broadcasts the widget's refresh-click action.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppUtil;
import com.brinedor.weather.widget.util.PrefsUtil;

public class ScreenListenerReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenListenerReceiver";
    /**
     * 600000 ms = 10 minutes.
     */
    private static final long SCREEN_REFRESH_INTERVAL = 600000L;

    public ScreenListenerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                handleScreenOn(context);
                break;
            case Intent.ACTION_SCREEN_OFF:
                break;
        }
    }

    private void handleScreenOn(Context context) {
        long old = PrefsUtil.getLong(context, "screen_on", 0L);
        // The stamp is only rewritten when a refresh fires, and its default of 0 lets the first
        // screen-on through; e.g. screen-ons 4 and 12 minutes after a refresh: the first is
        // skipped, the second refreshes.
        long now = System.currentTimeMillis();
        //手动刷新时间间隔
        if (now - old >= SCREEN_REFRESH_INTERVAL) {
            PrefsUtil.putLong(context, "screen_on", now);
            //刷新天气
            if (AppUtil.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.startPeriodicRefresh(context);
            } else {
                WidgetProvider.sendAction(context, "com.weather.widget.WeatherWidgetClockRoses.CLICK_REFRESH");
            }
        }
    }
}
