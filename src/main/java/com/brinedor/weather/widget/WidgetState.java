/*
 * Asks AppWidgetManager for this app's widget IDs through the App singleton, so App.onCreate must
 * have run first.
 */
package com.brinedor.weather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class WidgetState {
    /**
     * 桌面上至少有一个小部件时为 true
     */
    public static boolean isActive() {
        App app = App.getInstance();
        return AppWidgetManager.getInstance(app)
                .getAppWidgetIds(new ComponentName(app, WidgetProvider.class)).length > 0;
    }
}
