/*
 * Picasso transformation that draws the image as a rounded rectangle on a new transparent bitmap
 * of the same size. The shader samples the source at its original position, so the margin crops an
 * equal border on every side rather than shrinking the picture.
 */
package com.melvovex.trexa.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners by radius pixels, inset by margin pixels.
 */
public class RoundedTransformation implements Transformation {
    private final int radius;
    private final int margin;

    public RoundedTransformation(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        // For a 100 by 80 image with margin 5, the rectangle runs from 5,5 to 95,75, and pixels
        // outside it stay transparent.
        new Canvas(result).drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin),
                radius, radius, paint);
        // Picasso expects the source to be recycled when a different bitmap is returned.
        if (source != result) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        // Both parameters are in the key, so versions of the same image with different rounding
        // are cached separately.
        return "rounded(radius=" + radius + ", margin=" + margin + ")";
    }
}
