/*
 * Decodes images from a file path or a stream into a Bitmap, optionally downscaled toward a
 * requested size. Every public entry point delegates to one private decoder. The decoder buffers
 * the whole stream, reads only the image bounds first, picks a sample size, then decodes the same
 * bytes again. The entry points swallow every Exception and OutOfMemoryError and return null
 * instead.
 */
package com.fentalix.controler.tools.extend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * @note 压缩bitmap
     * @param filePath
     *          原图片路径
     * @param width
     *          新图片宽
     * @param height
     *          新图片高
     * @return Bitmap 新图片
     */
    public static synchronized Bitmap getBitmapFromFile(String filePath, int width, int height) {
        FileInputStream fis = null;
        Bitmap bmp = null;
        try {
            fis = new FileInputStream(filePath);
            // Passing true here means JPEG images decode as RGB_565.
            bmp = decodeSampledBitmapFromInputstream(fis, width, height, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * @note 压缩bitmap
     * @param filePath
     *          原图片路径
     * @param width
     *          新图片宽
     * @param height
     *          新图片高
     * @param fixedSampleSize
     *          是否按图片类型选择像素格式（jpeg用RGB_565，png用ARGB_8888）
     * @return Bitmap 新图片
     */
    public static synchronized Bitmap getBitmapFromFile(String filePath, int width, int height, boolean fixedSampleSize) {
        FileInputStream fis = null;
        Bitmap bmp = null;
        try {
            fis = new FileInputStream(filePath);
            // fixedSampleSize only chooses the pixel format; scaling happens whether it is true or
            // false.
            bmp = decodeSampledBitmapFromInputstream(fis, width, height, fixedSampleSize);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }

    /**
     * @note 压缩bitmap
     * @param is
     *          流
     * @param width
     *          新图片宽
     * @param height
     *          新图片高
     * @return Bitmap 新图片
     */
    public static synchronized Bitmap getBitmapFormStream(InputStream is, int width, int height) {
        Bitmap bmp = null;
        try {
            bmp = decodeSampledBitmapFromInputstream(is, width, height, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * @note 压缩bitmap
     * @param is
     *          流
     * @param width
     *          新图片宽
     * @param height
     *          新图片高
     * @param fixedSampleSize
     *          是否按图片类型选择像素格式（jpeg用RGB_565，png用ARGB_8888）
     * @return Bitmap 新图片
     */
    public static synchronized Bitmap getBitmapFormStream(InputStream is, int width, int height, boolean fixedSampleSize) {
        Bitmap bmp = null;
        try {
            bmp = decodeSampledBitmapFromInputstream(is, width, height, fixedSampleSize);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    private static synchronized Bitmap decodeSampledBitmapFromInputstream(InputStream is,
                                                             int reqWidth, int reqHeight, boolean fixedSampleSize) throws IOException {
        // The stream is copied into memory because it can be read only once, but the bytes are
        // decoded twice.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] tempbuffer = new byte[1024];
        int tempLength;

        while ((tempLength = is.read(tempbuffer)) != -1) {
            baos.write(tempbuffer, 0, tempLength);
        }

        // The caller's stream is closed here after a full read, so the caller cannot reuse it.
        is.close();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only mode allocates no pixels. It just fills outWidth, outHeight and outMimeType
        // for the steps below.
        BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), options);
        // -1 for both sizes keeps the original size
        if (reqWidth != -1 || reqHeight != -1) {
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        }
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // Only JPEG and PNG are affected. RGB_565 uses 2 bytes per pixel and drops alpha, while
        // ARGB_8888 uses 4 bytes per pixel.
        if (fixedSampleSize) {
            if ("image/jpeg".equals(options.outMimeType)) {
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            }

            if ("image/png".equals(options.outMimeType)) {
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            }

        }

        // Decodes the same buffered bytes again, now with the chosen sample size and pixel format.
        return BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), options);
    }

    /**
     * Divides the image's shorter side by the matching requested side and rounds the result.
     * Example: a 4000x3000 image with an 800x600 request takes the width>height branch and gives
     * round(3000/600) = 5, which decodes near 800x600.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        // An image no larger than the request on both sides keeps a sample size of 1, the full
        // size.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }

        return inSampleSize;
    }
}
