/*
 * Creates the light sans-serif typeface on first use and returns the same instance afterwards.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class FontUtil {
    private static Typeface typeface;

    public static Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return typeface;
    }
}
