/*
 * Writes events to logcat at info level under the EventLogger tag, which WidgetTest reads back.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

public class EventLogger {
    public static void logEvent(String event) {
        Log.i("EventLogger", event);
    }
}
