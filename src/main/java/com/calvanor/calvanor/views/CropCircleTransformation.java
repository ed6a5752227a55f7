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
        // The working square's side is the longer source side, so the circle's diameter matches
        // it. A 200x100 source gives size 200, x 0 and y -50.
        int size = Math.max(source.getWidth(), source.getHeight());

        // x and y are zero or negative: the source's offset inside the square when centred.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(square);
        Paint paint = new Paint();

        // CLAMP repeats the edge pixels over the square's area that lies outside the source.
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (x != 0 || y != 0) {
            // source isn't square, move viewport to center
            Matrix matrix = new Matrix();
            // Negating the offsets shifts the source into the square's centre. In the 200x100 case
            // it is drawn 50 px lower.
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size/2f;
        canvas.drawCircle(r, r, r, paint);

        // Crops back to the source's own size at the centred offset, (0, 50) for 200x100. The
        // result keeps the source dimensions, with the circle clipped by them.
        int originalCircleX = (square.getWidth() - source.getWidth()) / 2;
        int originalCircleY = (square.getHeight() - source.getHeight()) / 2;

        Bitmap result = Bitmap.createBitmap(square, originalCircleX, originalCircleY, source.getWidth(), source.getHeight());

        // Picasso expects a transformation that returns a new bitmap to recycle the input. The
        // square is only scratch space.
        source.recycle();
        square.recycle();

        return result;
    }

    @Override public String key() {
        // Picasso uses this key in cache keys, so it must change if the output ever differs.
        return "CropCircleTransformation()";
    }
}
