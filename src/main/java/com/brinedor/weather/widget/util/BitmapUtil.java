/*
 * Bitmap helpers for loading an image file, softening it by scaling, and rendering text into a
 * tightly sized bitmap.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BitmapUtil {
    /**
     * 读取图片, 读不了时返回 null
     */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 缩小 factor 倍再放大回原尺寸 (带滤波), 得到模糊效果
     */
    public static Bitmap blur(Bitmap bitmap, int factor) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // factor must not be 0, which throws ArithmeticException. The max(1, ...) keeps each side
        // above zero: a 64x10 image with factor 16 shrinks to 4x1 and is scaled back.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / factor), Math.max(1, height / factor), true);
        return Bitmap.createScaledBitmap(small, width, height, true);
    }

    /**
     * 把文字画进一张刚好容纳它的图片
     */
    public static Bitmap createTextBitmap(Context context, String text, Typeface typeface, int textSizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(textSizePx);
        paint.setColor(color);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Kept at least 1 because createBitmap rejects a zero width, which an empty string would
        // give.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        Bitmap bitmap = Bitmap.createBitmap(width, metrics.bottom - metrics.top, Bitmap.Config.ARGB_8888);
        // top is negative, so drawing at -top puts the tallest glyph at row 0. With top = -40 and
        // bottom = 10, the bitmap is 50 high and the baseline sits at 40.
        new Canvas(bitmap).drawText(text, 0, -metrics.top, paint);
        return bitmap;
    }
}
