/*
 * Two PackageManager checks. One decides whether the main weather app's package is installed by
 * whether getPackageInfo throws. The other decides whether WidgetProvider is not explicitly
 * disabled.
 */
package com.brinedor.weather.widget.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class AppUtil {
    public static boolean isMainAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isWidgetEnabled(Context context) {
        // The default state counts as enabled. Only an explicit disabled setting gives false.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, WidgetProvider.class))
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }
}
