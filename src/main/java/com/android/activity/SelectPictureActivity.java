/*
 * Lets the user pick up to maxSelectNum local images from a four-column grid, switch folders
 * through a drop-down FolderWindow, preview the selection, or shoot a new photo. It returns the
 * chosen paths as a string list under "imageList" with RESULT_OK. onCreate reads the intent
 * extras, then initView builds the adapter and window, registerListener wires their callbacks, and
 * getImages fills both from LocalMediaLoader. That order is required, because each later step uses
 * objects the earlier one created. The camera path runs through startCamera, then a permission
 * request with code 104 if needed, then onActivityResult. cameraPath carries the target file
 * across that round trip and across activity recreation.
 */
package com.android.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.adapter.ImageListAdapter;
import com.android.bean.LocalMedia;
import com.android.bean.ShareData;
import com.android.control.FolderWindow;
import com.android.control.GridSpacingItemDecoration;
import com.android.control.LocalMediaLoader;
import com.android.control.Path;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.PermissionsChecker;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lf.view.tools.ImageGetter;

public class SelectPictureActivity extends MyBaseActivity {

    private ImageListAdapter imageAdapter;
    private FolderWindow folderWindow;
    private TextView folderName;
    private TextView previewText;
    private TextView doneText;
    private ImageView ivArrow;
    private TextView mImageCount;
    /**
     * Default used only when the intent lacks the "maxSelectNum" extra; onCreate overwrites it
     * before the adapter is built.
     */
    private int maxSelectNum = 4;
    private boolean showCamera = true;

    /**
     * File path of the pending camera capture. It is set in startCamera, read back in
     * onRequestPermissionsResult and onActivityResult, and stored in the saved-instance bundle so
     * it survives recreation while the camera app is in front.
     */
    private String cameraPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else so a result arriving after recreation still finds the
        // capture path.
        if (savedInstanceState != null) {
            cameraPath = savedInstanceState.getString("cameraPath");
        }
        setContentView(R.layout.activity_select_picture);
        // Both extras must be read before initView, because ImageListAdapter receives maxSelectNum
        // and showCamera in its constructor.
        maxSelectNum = getIntent().getIntExtra("maxSelectNum", 4);
        showCamera = getIntent().getBooleanExtra("showCamera", true);
        initView();
        registerListener();
        getImages();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraPath", cameraPath);
    }

    private void getImages() {
        // With no mounted external storage the loader is never started, so the grid and the folder
        // window stay empty.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
            return;
        }
        // The callback receives the folder list. The window gets every folder, while the grid
        // starts with the images of the first entry.
        new LocalMediaLoader(this, 1).loadAllImage(list -> {
            folderWindow.bindFolder(list);
            imageAdapter.bindImages(list.get(0).getImages());
        });
    }

    private void initView() {
        folderName = (TextView) findViewById(R.id.select_pic_title);
        mImageCount = (TextView) findViewById(R.id.select_pic_tv_count);
        doneText = (TextView) findViewById(R.id.select_pic_btn_ok);
        previewText = (TextView) findViewById(R.id.select_pic_btn_preview);
        ivArrow = (ImageView) findViewById(R.id.select_pic_title_iv_arrow);

        findViewById(R.id.select_pic_back).setOnClickListener(this);
        folderName.setOnClickListener(this);
        previewText.setOnClickListener(this);
        doneText.setOnClickListener(this);

        folderWindow = new FolderWindow(this);
        RecyclerView rccylerview = (RecyclerView) findViewById(R.id.select_pic_folder_list);
        rccylerview.setHasFixedSize(true);
        // Spacing of 3dp is converted to pixels. The span count of 4 here must match the
        // GridLayoutManager below, or the gaps would be computed for the wrong number of columns.
        rccylerview.addItemDecoration(new GridSpacingItemDecoration(4, DisplayUtil.dip2px(this, 3.0F), false));
        rccylerview.setLayoutManager(new GridLayoutManager(this, 4));
        imageAdapter = new ImageListAdapter(this, maxSelectNum, showCamera);
        rccylerview.setAdapter(imageAdapter);
    }

    public void registerListener() {
        imageAdapter.setOnImageSelectChangedListener(new ImageListAdapter.OnImageSelectChangedListener() {
            @Override
            public void onChange(List<LocalMedia> selectImages) {
                // Any non-empty selection enables Done and Preview and shows the count badge. For
                // example, two selected images give a badge of "2" and a preview label ending in
                // "(2)"; an empty selection hides the badge and greys the label.
                boolean enable = selectImages.size() != 0;
                doneText.setEnabled(enable);
                previewText.setEnabled(enable);
                mImageCount.setVisibility(enable ? View.VISIBLE : View.GONE);
                mImageCount.setText(String.valueOf(selectImages.size()));

                if (enable) {
                    previewText.setText(String.format(Locale.CHINA, "预览(%d)", selectImages.size()));
                    previewText.setTextColor(ContextCompat.getColor(SelectPictureActivity.this, R.color.text_1));
                } else {
                    previewText.setTextColor(ContextCompat.getColor(SelectPictureActivity.this,R.color.text_hui));
                    previewText.setText("预览");
                }
            }

            @Override
            public void onTakePhoto() {
                // Fired by the adapter's camera cell, which exists only when showCamera is true.
                startCamera();
            }

            @Override
            public void onPictureClick(LocalMedia media, int position) {
            }
        });
        // Choosing a folder closes the window, replaces the grid contents with that folder's
        // images and puts its name in the title.
        folderWindow.setOnItemClickListener((name, images) -> {
            folderWindow.dismiss();
            imageAdapter.bindImages(images);
            folderName.setText(name);
        });
        // Runs on every dismissal, including outside touches, undoing the 180-degree rotation
        // applied when the window opens.
        folderWindow.setOnDismissListener(() -> ivArrow.setRotation(0));
    }

    public void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle the capture intent, nothing happens and cameraPath keeps its old
        // value.
        if (intent.resolveActivity(getPackageManager()) != null) {
            String imageFileName = ImageGetter.getPhotoFileName();
            // The path is assigned before the permission check, so the grant callback can reuse it
            // without rebuilding the file name.
            cameraPath = Path.getCachePath(this) + imageFileName;

            String[] CAMERA ={
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
            PermissionsChecker checker = new PermissionsChecker(this);
            // 缺少权限时请求权限
            if (checker.lacksPermissions(CAMERA)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Both branches use request code 104, which is the only code
                    // onRequestPermissionsResult acts on.
                    requestPermissions(CAMERA, 104);
                } else {
                    ActivityCompat.requestPermissions(this, CAMERA, 104);
                }
            } else {
                ImageGetter.takeImage(this, cameraPath);
            }
        }
    }

    @Override
    protected String currentActivityName() {
        return SelectPictureActivity.class.getSimpleName();
    }

    @Override
    protected void myOnClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.select_pic_back:
                finish();
                break;
            case R.id.select_pic_btn_ok:
                onSelectDone(imageAdapter.getSelectedImages());
                break;
            case R.id.select_pic_btn_preview:
                List<LocalMedia> medias = imageAdapter.getSelectedImages();
                // Guards the preview against a null or empty selection.
                if (medias == null || medias.size() == 0) return;
                ArrayList<ShareData> showBeen = new ArrayList<>();
                for (LocalMedia image : medias) {
                    ShareData temp = new ShareData();
                    temp.setImgUrl(image.getPath());
                    // Each selected path is wrapped as a ShareData with type "0", and the viewer
                    // opens at index 0.
                    temp.setType("0");
                    showBeen.add(temp);
                }
                intent = new Intent(this, TouchImageActivity.class);
                intent.putExtra("imageData", showBeen);
                intent.putExtra("position", 0);
                startActivity(intent);
                break;
            case R.id.select_pic_title:
                // Tapping the title toggles the folder window; the arrow flips only on open and is
                // reset by the dismiss listener.
                if (folderWindow.isShowing()) {
                    folderWindow.dismiss();
                } else {
                    folderWindow.showAsDropDown(folderName);
                    ivArrow.setRotation(180);
                }
                break;
        }
    }

    /**
     * Converts the selected media to their paths and hands them to onResult.
     */
    public void onSelectDone(List<LocalMedia> photos) {
        ArrayList<String> images = new ArrayList<>();
        for (LocalMedia image : photos) {
            images.add(image.getPath());
        }
        onResult(images);
    }

    public void onSelectDone(String photo) {
        ArrayList<String> images = new ArrayList<>();
        images.add(photo);
        onResult(images);
    }

    /**
     * Result contract for the caller: the "imageList" string list extra with RESULT_OK, followed
     * by finish().
     */
    public void onResult(ArrayList<String> multipleImage) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("imageList", multipleImage);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Only camera results are handled. The media-scanner broadcast lets other gallery
            // queries see the new file, and then the single path is returned.
            if (requestCode == ImageGetter.TYPE_IMAGE) {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(cameraPath))));
                onSelectDone(cameraPath);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 104) {
            // If every permission is granted the capture starts with the saved cameraPath; if any
            // is refused, a dialog offers the app settings page.
            if (hasAllPermissionsGranted(grantResults)) {
                ImageGetter.takeImage(this, cameraPath);
            } else {
                showMissingPermissionDialog();
            }
        }
    }

    private void showMissingPermissionDialog() {
        final MyAlertDialog dialog = new MyAlertDialog(this);
        dialog.setTitle("您未开启相机权限");
        dialog.setMessage("点击“去开启” -> 权限管理 -> 允许使用相机");
        dialog.setNegativeButton("稍后再说", view -> dialog.dismiss());
        dialog.setPositiveButton("去开启", view -> {
            // 跳转到系统设置权限页面
            startAppSettings();
            dialog.dismiss();
        });
        dialog.show();
    }
}
