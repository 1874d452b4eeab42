/*
 * Crops a bitmap to its central square and paints it through a shader as a filled circle on a new
 * transparent ARGB_8888 bitmap, recycling the input as Picasso expects when a new bitmap is
 * returned.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: the centre square of the image, masked to a circle.
 */
public class CircularTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // For a 400x300 source: size 300, offsets (50, 0), radius 150.
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        new Canvas(result).drawCircle(radius, radius, radius, paint);

        // createBitmap may hand back the source itself; it is recycled once.
        if (squared != source) {
            squared.recycle();
        }
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Fixed key, so Picasso caches every circular result under the same transformation name.
        return "circle";
    }
}
