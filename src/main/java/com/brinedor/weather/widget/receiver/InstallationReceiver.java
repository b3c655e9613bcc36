/*
 * Reacts to package added and removed broadcasts for one specific weather package. The first time
 * that package is installed, it sets a preference flag, logs an event, tells the widget to bind
 * its settings and content clicks, launches the package and starts the 30-minute refresh schedule.
 * When the package is removed, it logs an event and tells the widget to go back to its logo and
 * fallback click.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.brinedor.weather.widget.util.AppUtil;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.PrefsUtil;

/**
 * 监听APP 安装状态
 */
public class InstallationReceiver extends BroadcastReceiver {

    public InstallationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        Uri uri = intent.getData();
        // Package broadcasts carry the package name as the data URI's scheme-specific part, so
        // without data there is nothing to match.
        if (uri == null) return;

        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED:
                String addPackageName = uri.getSchemeSpecificPart();
                if ("com.brinedor.temperature.weather".equals(addPackageName)) {
                    // The flag is set here and never cleared in this receiver, so a reinstall
                    // after a removal skips this whole block.
                    if (!PrefsUtil.getBoolean(context, "first_installed", false)) {
                        PrefsUtil.putBoolean(context, "first_installed", true);
                        EventLogger.logEvent("激活天气主app");
                        WidgetProvider.sendAction(context, "com.weather.widget.WeatherWidgetClockRoses.INSTALLED_MAINAPP");
                        if (AppUtil.isMainAppInstalled(context)) {
                            PackageManager packageManager = context.getPackageManager();
                            // Any exception while launching is swallowed, so the refresh schedule
                            // below still starts.
                            try {
                                Intent weatherIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                weatherIntent
                                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(weatherIntent);
                            } catch (Exception e) {

                            }
                            PeriodicRefreshReceiver.startPeriodicRefresh(context);
                        }
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                String removePackageName = uri.getSchemeSpecificPart();
                if ("com.brinedor.temperature.weather".equals(removePackageName)) {
                    EventLogger.logEvent("移除主天气app");
                    WidgetProvider.sendAction(context, "com.weather.widget.WeatherWidgetClockRoses.REMOVE_MAINAPP");
                }
                break;
        }
    }
}
