/*
 * Static helpers that bring a picture into the app. They start the gallery picker or the camera
 * under distinct request codes, so the caller's onActivityResult can tell the replies apart, and
 * then shrink a chosen file and read and undo its EXIF rotation. compressImage decodes at the
 * power-of-two sample from calculateInSampleSize and writes a new JPEG under the JVM temp
 * directory, leaving the source file untouched. readPictureDegree yields the angle that
 * rotateBitmap takes.
 */
package lf.view.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 图片获取工具：从相册选图、拍照、压缩、读取/纠正旋转角度。
 * 拍照经 FileProvider（authority 为 包名 + ".fileprovider"）把输出文件交给相机。
 */
public class ImageGetter {
    /** 相册选图（及选图页 SelectPictureActivity）的请求码 */
    public static final int REQUEST_IMAGE = 112;
    /** 裁剪页 CropImageActivity 的请求码 */
    public static final int CUT_IMAGE = 113;
    /** 拍照的请求码 */
    public static final int TYPE_IMAGE = 114;

    /** 以当前时间（到毫秒）命名的 jpg 文件名 */
    public static String getPhotoFileName() {
        // The milliseconds keep names made within one second apart, and Locale.US keeps the digits
        // ASCII whatever the device locale.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()) + ".jpg";
    }

    public static void getImageFromAlbums(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_IMAGE);
    }

    /** 拍照，照片写到 path */
    public static void takeImage(Activity activity, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // The camera runs in another app, so it gets a content URI from the FileProvider instead
        // of a file path; the write grant below lets it store the photo there.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, TYPE_IMAGE);
    }

    /**
     * 压缩图片：缩到不超过 1080x1920 的采样，按 quality 存为 jpg 到缓存目录，返回新路径。
     * 文件不存在、不是图片或写不了时抛 FileNotFoundException。
     */
    public static String compressImage(String path, int quality) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight, without allocating pixels; the
        // sample size is worked out from them before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, 1080, 1920);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new FileNotFoundException("not a readable image: " + path);
        }
        File out = new File(System.getProperty("java.io.tmpdir"), getPhotoFileName());
        FileOutputStream stream = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return out.getPath();
    }

    /** 2 的幂次采样率，使宽高都不小于要求的尺寸 */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Doubles while both halved sides still reach the request. Example: 4000x6000 against
        // 1080x1920 halves to 2000x3000, which fits, so 2; the next halving gives 1000, which is
        // under 1080, so it stops at 2. An image smaller than the request keeps 1.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** 照片 EXIF 中记录的旋转角度 */
    public static int readPictureDegree(String path) {
        try {
            // A missing or unlisted orientation falls to the default and counts as 0, and an
            // unreadable file gives 0 through the catch.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The whole bitmap is rotated with filtering, so at 90 or 270 the result's width and
        // height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
