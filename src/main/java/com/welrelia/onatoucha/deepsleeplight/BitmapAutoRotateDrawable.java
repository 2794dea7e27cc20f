/*
 * Draws a single unscaled bitmap, rotated a quarter turn when the canvas is taller than wide.
 * Alpha and colour filters are ignored, and the drawable reports itself opaque.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class BitmapAutoRotateDrawable extends Drawable {

    private static final int PORTRAIT_ROTATION = 90;
    private Bitmap background;
    private Matrix matrix;
    private Paint paint;

    public BitmapAutoRotateDrawable(Bitmap background) {
        this.background = background;
        matrix = new Matrix();
        paint = new Paint();
    }

    @Override
    public final void draw(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        boolean portrait = h > w;
        // The matrix is reset on every draw so rotations never pile up; in portrait the canvas
        // matrix is set to identity and the bitmap is rotated 90 degrees about (h/2, w/2).
        matrix.reset();
        if(portrait){
            canvas.setMatrix(matrix);
            matrix.postRotate(PORTRAIT_ROTATION, h /2, w /2);
        }
        canvas.drawBitmap(background, matrix, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Not used
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Not used
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.OPAQUE;
    }

}
