/*
 * Builds a picture-source chooser and shows it pinned to the bottom of the screen. Each button
 * closes the chooser first. It then hands the activity to ImageGetter or to a permission request,
 * so results come back through the activity's own result and permission callbacks.
 */
package com.android.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.app.ActivityCompat;

import com.android.control.tool.PermissionsChecker;
import com.android.daojia.R;

import lf.view.tools.ImageGetter;

/**
 * Shared dialogs.
 */
public class DialogFactory {

    /**
     * Bottom chooser "album / camera / cancel" for a new picture. Album opens the gallery (result
     * ImageGetter.REQUEST_IMAGE). Camera takes a photo into cameraOutputPath (result
     * ImageGetter.TYPE_IMAGE); when the camera or storage permission is missing it asks for them
     * with request code 104 instead, and the activity takes the photo once they are granted.
     */
    public static void showPicSelectDialog(Activity activity, String cameraOutputPath) {
        // A new dialog is built on every call and nothing is cached, so two quick calls show two
        // dialogs.
        Dialog dialog = new Dialog(activity, R.style.dialog_no_title);
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_service_pic, null);
        // Dismissing before launching means the chooser is already gone when the user comes back
        // from the gallery or camera.
        layout.findViewById(R.id.service_pic_btn_album).setOnClickListener(v -> {
            dialog.dismiss();
            ImageGetter.getImageFromAlbums(activity);
        });
        layout.findViewById(R.id.service_pic_btn_camera).setOnClickListener(v -> {
            dialog.dismiss();
            // Both permissions are checked together. If either one is missing, both are requested
            // and nothing else happens in this click.
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (new PermissionsChecker(activity).lacksPermissions(permissions)) {
                ActivityCompat.requestPermissions(activity, permissions, 104);
            } else {
                ImageGetter.takeImage(activity, cameraOutputPath);
            }
        });
        layout.findViewById(R.id.service_pic_btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Gravity and full width are set on the window after setContentView, so the dialog spans
        // the screen at the bottom instead of sitting centred.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }
}
