package com.calvanor.calvanor.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CropCircleTransformation implements Transformation {

    @Override public Bitmap transform(Bitmap source) {
        // The working square's side is the shorter source side, so the circle's diameter matches
        // it. A 200x100 source gives size 100, x 50 and y 0.
        int size = Math.min(source.getWidth(), source.getHeight());

        // x and y are zero or positive: the centred square's offset inside the source.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(square);
        Paint paint = new Paint();

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (x != 0 || y != 0) {
            // source isn't square, move viewport to center
            Matrix matrix = new Matrix();
            // Negating the offsets shifts the source's centre onto the square's centre. In the
            // 200x100 case it is drawn 50 px to the left.
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size/2f;
        canvas.drawCircle(r, r, r, paint);

        // Picasso expects a transformation that returns a new bitmap to recycle the input. The
        // square holds the full circle and is returned as is.
        source.recycle();

        return square;
    }

    @Override public String key() {
        // Picasso uses this key in cache keys, so it must change if the output ever differs.
        return "CropCircleTransformation()";
    }
}
