/*
 * Shows an image in a square, fixed-ratio crop view and saves the cropped region as a PNG in the
 * cache directory, then returns its path to the caller. The image comes either from the intent's
 * data URI, which getImagePath decodes at roughly screen size and rotates, or from a "cameraPath"
 * extra that is compressed and then loaded. A missing or unusable source ends the screen with
 * RESULT_CANCELED. Saving shows the progress dialog and writes the file on a background thread.
 * That thread then messages mHandler, which closes the dialog and finishes with an "imgPath"
 * extra.
 */
package com.android.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.control.Path;
import com.android.control.tool.BitmapUtil;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import lf.view.tools.ImageGetter;

/**
 * 图片剪切功能
 */
public class CropImageActivity extends MyBaseActivity {


    /**
     * 保存instance状态的key
     */
    private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
    private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
    /**
     * Used for both the X and Y values, so the ratio is 10:10, a square crop box.
     */
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;

    /**
     * Set on the main thread in saveAddFinish and read by the worker thread that compresses it, so
     * it must be assigned before that thread starts.
     */
    Bitmap croppedImage;

    // Instance variables
    private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;

    private MyProgressBarDialog mpbd;
    private String pathName;
    /**
     * Chooses what btn_crop_back does: false sends the user back to selection, true reopens the
     * camera on pathName.
     */
    private boolean isCameraPage; // 判断是否拍照页面进入的
    private CropImageView cropImageView;

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(ASPECT_RATIO_X, mAspectRatioX);
        bundle.putInt(ASPECT_RATIO_Y, mAspectRatioY);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        mAspectRatioX = bundle.getInt(ASPECT_RATIO_X);
        mAspectRatioY = bundle.getInt(ASPECT_RATIO_Y);
    }

    @Override
    protected String currentActivityName() {
        return CropImageActivity.class.getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        cropImageView=(CropImageView) findViewById(R.id.CropImageView);
        cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);
        // With a fixed ratio, dragging the crop box keeps it square whatever the image's shape.
        cropImageView.setFixedAspectRatio(true);
        Uri uri = getIntent().getData();
        if (uri != null) {
            // The URI must resolve to a file path. Without one the image cannot be rotated in
            // getImagePath, so the screen cancels instead.
            if (!TextUtils.isEmpty(BitmapUtil.getRealPathFromURI(CropImageActivity.this, uri))) {
                getImagePath(uri);
                isCameraPage = false;
            } else {
                MyToast.showToast(this, "图片已损坏！");
                back2RestoreSelect();
            }
        } else {
            String cameraPath = getIntent().getStringExtra("cameraPath");
            // Acts as the fallback. If compressImage throws FileNotFoundException, the assignment
            // below is skipped and the uncompressed camera file is shown.
            pathName=cameraPath;
            if (cameraPath != null) {
                try {
                    pathName = ImageGetter.compressImage(cameraPath,100);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                Bitmap bitmap= BitmapUtil.getUsableImage(CropImageActivity.this,pathName);
                cropImageView.setImageBitmap(bitmap);
                isCameraPage = true;
            } else {
                MyToast.showToast(this, "不支持此图片");
                back2RestoreSelect();
            }
        }
        // Created after the source handling but before any click can arrive; saveAddFinish and
        // mHandler both close it.
        mpbd = new MyProgressBarDialog(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // 保存添加按钮
    private void saveAddFinish() {
        croppedImage = cropImageView.getCroppedImage();
        // A null crop only closes the dialog, so the screen stays open and the user can try again.
        if (croppedImage == null) {
            mpbd.cancel();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String imagename = ImageGetter.getPhotoFileName();
                    // The file name comes from ImageGetter and is appended to the app cache path;
                    // the worker writes this field before messaging mHandler, which reads it.
                    mCurCutImagePath = Path.getCachePath(CropImageActivity.this) + imagename;
                    FileOutputStream outputStream = null;
                    File piv = new File(mCurCutImagePath);
                    // An existing file of that name is removed; otherwise the parent directories
                    // are created so the stream below can open the file.
                    if (piv.exists()) {
                        piv.delete();
                    } else {
                        piv.getParentFile().mkdirs();
                    }
                    File file1 = new File(mCurCutImagePath);
                    try {
                        file1.createNewFile();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                    try {
                        outputStream = new FileOutputStream(piv);
                        // PNG is lossless, so Android ignores the quality value of 90 here.
                        croppedImage.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                        outputStream.flush();
                        outputStream.close();
                    } catch (FileNotFoundException e) {

                        e.printStackTrace();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                    // Reached after success and after any caught exception alike, so the result is
                    // always delivered with mCurCutImagePath.
                    mHandler.sendEmptyMessage(0);
                }
            }).start();
        }
    }

    private String mCurCutImagePath;
    /**
     * Created while the activity is constructed, so its callback runs on the main thread, where
     * dismissing the dialog and finish() are allowed.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (mpbd != null) {
                mpbd.cancel();
            }
            Intent intent = new Intent();
            intent.putExtra("imgPath", mCurCutImagePath);
            setResult(RESULT_OK, intent);
            finish();
            return false;
        }
    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The gallery pick; data is null when the user backed out, and in that case the crop
            // screen closes without a result.
            case ImageGetter.REQUEST_IMAGE:
                if (data != null) {
                    Uri uri = data.getData();
                    String imagePath = BitmapUtil.getRealPathFromURI(CropImageActivity.this, uri);
                    // Unlike the URI path in onCreate, this one also requires checkPictureIsDamage
                    // to pass before showing the image.
                    if (!TextUtils.isEmpty(imagePath) && BitmapUtil.checkPictureIsDamage(this, imagePath)) {
                        getImagePath(uri);
                    } else {
                        MyToast.showToast(this, "图片已损坏！");
                        back2RestoreSelect();
                    }
                } else {
                    CropImageActivity.this.finish();
                }
                break;
            case ImageGetter.TYPE_IMAGE: // the photo retaken from btn_crop_back, written to pathName
                if (resultCode == RESULT_OK) {
                    // The camera wrote to the same pathName, so reloading that path shows the
                    // retaken photo; a cancelled capture leaves the old image.
                    cropImageView.setImageBitmap(BitmapUtil.getUsableImage(this, pathName));
                }
                break;
        }
    }


    /**
     * 按屏幕尺寸缩放图片，纠正旋转角度后显示
     *
     * @param uri 图片的uri
     */
    private void getImagePath(Uri uri) {
        if (uri == null) {
            return;
        }
        ContentResolver cr = getContentResolver();
        try {
            // 先只读取图片的宽和高
            BitmapFactory.Options options = new BitmapFactory.Options();
            // In bounds-only mode only outWidth and outHeight are filled; no pixels are decoded.
            options.inJustDecodeBounds = true;
            Bitmap bmpDefault = BitmapFactory.decodeStream(cr.openInputStream(uri), null, options);
            // Integer division gives the down-sampling factor. A 4000x3000 image on a 1080x1920
            // screen gives 3 and 1, so finalRatio is 3; the decoder may round this down to 2, a
            // power of two. An image smaller than the screen gives 0, which is clamped to 1 below.
            int widthRatio = options.outWidth / Util.getScreenWidth(this);
            int heightRatio = options.outHeight / Util.getScreenHeight(this);
            int finalRatio = widthRatio > heightRatio ? widthRatio : heightRatio;
            options.inJustDecodeBounds = false;
            options.inSampleSize = finalRatio > 1 ? finalRatio : 1;//设置缩放比例
            // A fresh stream is opened because the bounds pass consumed the first one.
            bmpDefault = BitmapFactory.decodeStream(cr.openInputStream(uri), null, options);
            String realPath = BitmapUtil.getRealPathFromURI(CropImageActivity.this, uri);
            int degree = ImageGetter.readPictureDegree(realPath);
            if (degree != 0) {
                // The rotation is applied to the down-sampled bitmap, so the full-size image is
                // never held in memory.
                bmpDefault = ImageGetter.rotateBitmap(bmpDefault, degree);
            }
            cropImageView.setImageBitmap(bmpDefault);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the view tree recursively, giving each TextView, Buttons included as subclasses, the
     * typeface and descending into nested groups.
     */
    public void setFont(ViewGroup group, Typeface font) {
        int count = group.getChildCount();
        View v;
        for (int i = 0; i < count; i++) {
            v = group.getChildAt(i);
            if (v instanceof TextView) {
                ((TextView) v).setTypeface(font);
            } else if (v instanceof ViewGroup)
                setFont((ViewGroup) v, font);
        }
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_crop_back:// 上一步
                if (!isCameraPage) {// 如果是从相册打开的
                    back2RestoreSelect();
                } else {
                    //重新返回拍照界面
                    ImageGetter.takeImage(CropImageActivity.this, pathName);
                }
                break;
            case R.id.btn_crop_cancel: // 取消
                finish();
                break;
            case R.id.btn_crop_save: // 保存
                // Shown before saving; saveAddFinish or mHandler is responsible for closing it.
                mpbd.show();
                saveAddFinish();
                break;
            default:
                break;
        }
    }

    /***
     * 从剪切返回到选择图片
     */
    private void back2RestoreSelect() {
        // RESULT_CANCELED with no data tells the caller that cropping produced nothing.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
