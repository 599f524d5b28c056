/*
 * Edits the contact name, phone and house number of an existing order, prefilled from intent
 * extras. It sends them to the order's URL as a request with method "PUT", and on success returns
 * RESULT_OK about one second later. A signed-in user is required; without one the splash opens and
 * this screen closes. The contact button opens the system contact picker (request 333), or first
 * asks for READ_CONTACTS (request 104). The first non-empty number of the picked contact fills the
 * name and phone fields.
 */
package com.android.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.application.DaowayApplication;
import com.android.bean.User;
import com.android.control.tool.AndroidRomUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.PermissionsChecker;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;

import org.json.JSONObject;

public class ModifyOrderAddressActivity extends MyBaseActivity {

    private MyProgressBarDialog mProgressDialog;

    private EditText etName;

    private EditText etPhone;

    private EditText etStreet;

    /**
     * Taken from the "orderId" extra and used both in the URL path and as a body parameter.
     */
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_modify_address);

        User user = UserManager.getInstance(this).getUser();
        if (user == null) {
            openSplash();
            // Returning here keeps the views from being set up for a screen that is closing.
            finish();
            return;
        }
        final Intent intent = getIntent();
        String addresName = intent.getStringExtra("addressName");
        String doorNum = intent.getStringExtra("doorNum");
        String phone = intent.getStringExtra("phone");
        String contact = intent.getStringExtra("contact");
        orderId = intent.getStringExtra("orderId");

        etName = (EditText) findViewById(R.id.address_edit_name);
        etPhone = (EditText) findViewById(R.id.address_edit_phone);
        etStreet = (EditText) findViewById(R.id.address_edit_door_num);
        TextView tvCommunity = (TextView) findViewById(R.id.address_edit_tv_community);
        tvCommunity.getPaint().setFakeBoldText(true);

        findViewById(R.id.address_btn_back).setOnClickListener(this);
        findViewById(R.id.address_btn_save).setOnClickListener(this);
        findViewById(R.id.address_edit_btn_select_contact).setOnClickListener(this);

        mProgressDialog = new MyProgressBarDialog(this);

        tvCommunity.setText(addresName);
        etName.setText(contact);
        etPhone.setText(phone);
        etStreet.setText(doorNum);
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.address_btn_back:
                finish();
                break;
            case R.id.address_btn_save:
                // Checks run in order: contact, phone present, phone format, door number. The
                // first failure shows a dialog and stops, so a phone of "12345" stops at the
                // format check.
                String userName = etName.getText().toString().trim();
                if (TextUtils.isEmpty(userName)) {
                    MyToast.showDialog(this, "请填写联系人");
                    return;
                }

                final String addPhone = etPhone.getText().toString().trim();
                if (TextUtils.isEmpty(addPhone)) {
                    MyToast.showDialog(this, "请填写手机号");
                    return;
                }
                if (!Util.isPhoneNumber(addPhone)) {
                    MyToast.showDialog(this, "请填写正确的手机号");
                    return;
                }

                String doorNum = etStreet.getText().toString().trim();
                if (TextUtils.isEmpty(doorNum)) {
                    MyToast.showDialog(this, "请填写门牌号");
                    return;
                }
                modifyUserAddress(doorNum, userName, addPhone);
                break;
            case R.id.address_edit_btn_select_contact:
                String[] permission = {Manifest.permission.READ_CONTACTS};
                PermissionsChecker mPermissionsChecker = new PermissionsChecker(this);
                // The picker opens directly only off MIUI and with the permission already held. On
                // MIUI the permission request is made every time.
                if (!AndroidRomUtil.isMIUI() && !mPermissionsChecker.lacksPermissions(permission)) {
                    Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(contactIntent, 333);
                } else {
                    // The Activity method is used from API 23 on; older devices go through
                    // ActivityCompat with the same request code 104.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(permission, 104);
                    } else {
                        ActivityCompat.requestPermissions(this, permission, 104);
                    }

                }
                break;
        }

    }

    /**
     * The parameter named address carries the door number and is sent as "house".
     */
    private void modifyUserAddress(final String address, String contactName, String contactPhone) {
        User user = UserManager.getInstance(this).getUser();
        // A sign-out between load and save makes this return silently, with no dialog shown.
        if (user == null) {
            return;
        }

        mProgressDialog.show();

        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", user.getUserId());
        params.addBodyParameter("contactPerson", contactName);
        params.addBodyParameter("phone", contactPhone);
        params.addBodyParameter("house", address);
        params.addBodyParameter("orderId", orderId);
        params.setRequestMethod("PUT");

        String url = DaowayApplication.BASE_URL + "/daoway/rest/order/" + orderId;

        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = params;
        task.mTag = "modifyUserAddress";
        task.mId = "modifyUserAddress";
        task.cookieStatus = 2;

        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // The toast is shown first, then the dialog closes, and the delayed close follows.
                MyToast.showToast(ModifyOrderAddressActivity.this, "修改成功");
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                successFinish();
            }

            @Override
            public void onFail(String err) {
                MyToast.showToast(ModifyOrderAddressActivity.this, err);
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
            }
        });
    }

    private void successFinish() {
        Handler handler = new Handler();
        // The close is delayed by one second (1*1000 ms), so the success toast is seen first.
        handler.postDelayed(() -> {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        },1*1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 333 is the picker request.
        if (requestCode == 333 && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                ContentResolver cr = getContentResolver();
                Cursor cursor = cr.query(uri, null, null, null, null);
                // Only the first row of the picked contact is read.
                if (cursor != null && cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    // Phone._ID is the shared _id column, so this reads the picked contact's id,
                    // which the next query matches against CONTACT_ID.
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

                    boolean hasPhone = false;
                    Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
                    if (phones != null) {
                        while (phones.moveToNext()) {
                            String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            if (!TextUtils.isEmpty(phone)) {
                                // For example, "+86 100-0000-0000" loses the prefix and then its
                                // spaces and dashes, ending as "10000000000".
                                if (phone.startsWith("+86")) {
                                    phone = phone.substring(3);
                                }
                                phone = phone.replaceAll(" ", "").replaceAll("-", "");
                            }
                            // The first number that is still non-empty after cleanup wins. Its
                            // format is not checked here; the save button checks it later.
                            if (!TextUtils.isEmpty(phone)) {
                                hasPhone = true;
                                etName.setText(name);
                                etPhone.setText(phone);
                                break;
                            }
                        }
                        phones.close();
                    }
                    cursor.close();
                    // Shown when the contact has no usable number; the fields are then left
                    // untouched.
                    if (!hasPhone) {
                        MyToast.showToast(this, "联系电话需为手机号!");
                    }
                } else {
                    // Reached when the query returns no cursor or no rows.
                    String normalToast = "请确认是否已设置允许到家服务汇读取联系人";
                    MyToast.showToast(this, normalToast, Toast.LENGTH_LONG);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The else branch also covers any other request code, not just a denied 104.
        if (requestCode == 104 && hasAllPermissionsGranted(grantResults)) {
            Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(contactIntent, 333);
        } else {
            showMissingPermissionDialog();
        }
    }

    /**
     * 显示提示信息
     *
     */
    private void showMissingPermissionDialog() {
        MyAlertDialog dialog = new MyAlertDialog(this);
        dialog.setTitle("您未开启读取联系人权限");
        dialog.setMessage("点击“去开启” -> 权限 -> 允许读取联系人即可选择");
        dialog.setNegativeButton("以后再说", null);
        // The dialog shows itself when built; here only its buttons and text are set up.
        dialog.setPositiveButton("去开启", v -> {
            // 启动应用设置
            startAppSettings();
            // The dialog is dismissed only after the settings screen has been started.
            dialog.dismiss();
        });
    }

    @Override
    protected String currentActivityName() {
        return ModifyOrderAddressActivity.class.getSimpleName();
    }
}
