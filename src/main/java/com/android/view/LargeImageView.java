/*
 * For bitmap images, replaces the image view's drawing with a loop that cuts the scaled image into
 * strips of stripHeight view pixels. Each visible strip is drawn with a source-to-destination
 * rectangle mapping. A strip height of zero, the default until setWH is called, falls back to the
 * normal drawing.
 */
package com.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows a tall image at full width by drawing it in horizontal strips, so no single draw exceeds
 * the texture size limit, and only the strips inside the visible clip are drawn. setWH gives the
 * strip size (width, strip height); the image is scaled by the view width, never below
 * setMinScale. Images that are not bitmaps are drawn as usual (FIT_XY).
 */
public class LargeImageView extends AppCompatImageView {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused on every draw, so onDraw allocates nothing.
     */
    private final Rect clip = new Rect(), src = new Rect(), dst = new Rect();
    private int stripHeight;
    private float minScale;

    public LargeImageView(Context context) {
        super(context);
    }

    /**
     * Only the height is kept; it is the strip height in view pixels.
     */
    public void setWH(int width, int height) {
        stripHeight = height;
    }

    public void setMinScale(float scale) {
        minScale = scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        Bitmap bitmap = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        if (bitmap == null || stripHeight <= 0 || getWidth() == 0) {
            super.onDraw(canvas);
            return;
        }
        // Example: a 1080-wide view showing a 540x4000 bitmap gives scale 2 and a drawn height of
        // 8000, so a strip height of 2000 makes four strips.
        float scale = Math.max(minScale, (float) getWidth() / bitmap.getWidth());
        int height = (int) (bitmap.getHeight() * scale);
        canvas.getClipBounds(clip);
        for (int top = 0; top < height; top += stripHeight) {
            int bottom = Math.min(height, top + stripHeight);
            // Strips wholly above or below the clip are skipped; a strip that touches a clip edge
            // is still drawn.
            if (bottom < clip.top || top > clip.bottom) continue;
            // Source rows are the strip's destination rows divided by scale, clamped to the
            // bitmap. In the example above, the strip at 2000..4000 reads bitmap rows 1000..2000.
            src.set(0, (int) (top / scale), Math.min(bitmap.getWidth(), (int) Math.ceil(getWidth() / scale)), Math.min(bitmap.getHeight(), (int) Math.ceil(bottom / scale)));
            dst.set(0, top, getWidth(), bottom);
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
    }
}
