/*
 * A Picasso transformation that redraws a bitmap with rounded corners of 8 px radius.
 */
package com.calvanor.calvanor.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * A rounded corner transform for picasso
 */

public class RoundedCornersTransform implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The shader fills the rounded rect with the source's pixels, so the corners outside it
        // stay transparent in the ARGB_8888 output.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap((int) source.getWidth() * 1, (int) source.getHeight() * 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        RectF rect = new RectF(0, 0, source.getWidth() - 0, source.getHeight() - 0);

        canvas.drawRoundRect(rect, 8, 8, paint);

        if (source != output) {
            // The output is a new bitmap, so the source can be recycled. key() names this
            // transform when Picasso builds cache keys.
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        return "rounded_corners";
    }
}
