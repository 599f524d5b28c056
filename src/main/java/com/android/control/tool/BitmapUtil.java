/*
 * Helpers for picking and showing local pictures: map a Uri to a file path, check that a file
 * decodes, load a screen-sized upright bitmap, re-encode as JPEG and crop to a circle. No method
 * keeps state; each returns a new result, and null inputs give null where they are checked.
 */
package com.android.control.tool;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.fentalix.controler.tools.extend.BitmapUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    /** File path of a file: or media content: Uri, null when there is none. */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // file: Uris already carry the path. Other schemes are asked for the media DATA column,
        // and any query failure or empty result gives null.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally, including when the return inside try has already
            // picked the path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** True when the file decodes as a picture with a size (i.e. it is NOT damaged). */
    public static boolean checkPictureIsDamage(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read and no pixels are allocated, so the check is cheap. A missing or
        // unreadable file leaves both sizes at or below 0 and gives false.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /** The picture sampled down to about the screen size and turned upright by its EXIF orientation. */
    public static Bitmap getUsableImage(Context context, String path) {
        Bitmap bitmap = BitmapUtils.getBitmapFromFile(path, Util.getScreenWidth(context), Util.getScreenHeight(context));
        if (bitmap == null) {
            return null;
        }
        int degree = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three rotation values are applied. Flipped and normal orientations, or an
            // EXIF read error, keep 0 and return the bitmap as it is. Example: ROTATE_90 on a
            // 4000x3000 bitmap gives a 3000x4000 one.
            degree = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The bitmap re-encoded as JPEG at the given quality (0-100). */
    public static Bitmap compressImage(Bitmap image, int quality) {
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG has no alpha, so transparent areas come back opaque. The bytes are decoded again,
        // and the result may be null if that decoding fails.
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
    }

    /** The largest centred circle of the bitmap; null for null. */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // The circle is drawn first, and SRC_IN then keeps bitmap pixels only where the circle is.
        // Example: a 200x100 bitmap gives size 100 and is drawn at x=(100-200)/2=-50, keeping the
        // middle square.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }
}
