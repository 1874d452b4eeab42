/*
 * Draws a bitmap through a shader into a same-sized rounded rectangle on a new ARGB_8888 bitmap,
 * then recycles the input as Picasso requires.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: rounded corners with a radius of factor times the shorter side.
 */
public class RoundedTransformation implements Transformation {
    private final float factor;

    public RoundedTransformation(float factor) {
        this.factor = factor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Example: factor 0.1 on 200x100 gives a radius of 10 px; 0.5 on a square gives a circle.
        float radius = factor * Math.min(source.getWidth(), source.getHeight());
        new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);

        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // The factor is part of the key, so Picasso caches each radius separately.
        return "rounded(" + factor + ")";
    }
}
