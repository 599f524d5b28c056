/*
 * Clips a bitmap image to a circle by painting it through a scaled, centered BitmapShader instead
 * of the normal ImageView drawing.
 */
package com.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Draws its image center-cropped into the largest circle that fits the view. Images that are not
 * bitmaps are drawn as usual.
 */
public class CircleImageView extends AppCompatImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        // Only a BitmapDrawable yields a bitmap; other drawables, such as vectors or colors, fall
        // back to the normal square drawing.
        Bitmap bitmap = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        int w = getWidth(), h = getHeight();
        // Width or height is 0 before layout, which would make the scale below infinite.
        if (bitmap == null || w == 0 || h == 0) {
            super.onDraw(canvas);
            return;
        }
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The larger ratio makes the image cover the view: a 200×100 bitmap in a 100×100 view gets
        // scale max(0.5, 1.0) = 1.0, and the translate below is (100 - 200) / 2 = -50, so the
        // middle 100 columns fill the circle.
        float scale = Math.max((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((w - bitmap.getWidth() * scale) / 2f, (h - bitmap.getHeight() * scale) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // The radius is half the shorter side, so a non-square view shows a centered circle with
        // empty space at the sides; padding and scaleType play no part.
        canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
    }
}
