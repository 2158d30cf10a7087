package com.weltavia.livelink.utils.imageutils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Round copy of a picture, for notification views, which cannot clip an image themselves. The
 * picture is centred and cropped to a square before it is cut to a circle.
 */
public class RoundImage {

    private final Bitmap mBitmap;

    public RoundImage(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        mBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(mBitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
