/*
 * Form for adding or editing a delivery address: contact name, phone, community and door number.
 * Add mode comes from the "isDstAddr" extra, or is chosen when no "address" extra is given. In add
 * mode the form is pre-filled from the current supermarket's community and the user's profile. The
 * community is picked in LocationActivity (request 1013). A contact is picked from the contacts
 * app (request 333) after the READ_CONTACTS request (104) when needed. Saving checks the fields in
 * order and sends an append or a modify through UserManager. On success it returns the Address as
 * the "address" extra one second later.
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

import com.android.bean.Address;
import com.android.bean.Community;
import com.android.bean.User;
import com.android.control.community.CommunityManager;
import com.android.control.tool.AndroidRomUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.PermissionsChecker;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;

import org.json.JSONObject;

/**
 * 编辑收货地址界面
 */
public class EditUsuallyAddressActivity extends MyBaseActivity {

    private TextView tvTitle;    //标题
    private EditText etName;
    private EditText etPhone;
    private EditText etStreet; //详细门牌号
    private TextView tvCommunity; // 配送地址

    private MyProgressBarDialog mProgressDialog;
    private Address mAddress;
    /**
     * Only read in add mode, where true becomes isConfirm 1 on the new address and false becomes
     * 0.
     */
    private boolean isFirst; // 是否第一次添加地址
    private boolean isAddAddress; //是否添加地址操作

    @Override
    protected String currentActivityName() {
        return EditUsuallyAddressActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usually_address);
        // Without a signed-in user the screen opens the splash and ends; the return keeps the view
        // fields unset, so nothing else runs.
        if (UserManager.getInstance(this).getUser() == null) {
            openSplash();
            finish();
            return;
        }
        mAddress = (Address) getIntent().getSerializableExtra("address");
        isFirst = getIntent().getBooleanExtra("isFirst", false);
        isAddAddress = getIntent().getBooleanExtra("isDstAddr", false);

        tvTitle = (TextView) findViewById(R.id.address_tv_title);
        etName = (EditText) findViewById(R.id.address_edit_name);
        etPhone = (EditText) findViewById(R.id.address_edit_phone);
        etStreet = (EditText) findViewById(R.id.address_edit_door_num);
        tvCommunity = (TextView) findViewById(R.id.address_edit_tv_community);
        tvCommunity.setOnClickListener(this);
        findViewById(R.id.address_btn_back).setOnClickListener(this);
        findViewById(R.id.address_btn_save).setOnClickListener(this);
        findViewById(R.id.address_edit_btn_select_contact).setOnClickListener(this); //  选取联系方式

        mProgressDialog = new MyProgressBarDialog(this);
        // Forcing add mode when there is no address means edit mode always has a non-null mAddress
        // in initData.
        if (!isAddAddress) {
            if (mAddress == null) {
                isAddAddress = true;
            }
        }
        initData();
    }

    private void initData() {
        if (isAddAddress) {
            tvTitle.setText("添加地址");
            if (mAddress == null) {
                mAddress = new Address();
                // Any exception, such as missing supermarket info, is caught, leaving a blank
                // Address whose community text later shows as empty.
                try { //  默认是用户当前所在超市定位的地址
                    Community community = CommunityManager.getInstance(this).getSupermarketInfo().getCommunity();
                    mAddress.setCity(community.getCity());
                    mAddress.setArea(community.getArea());
                    mAddress.setName(community.getName());
                    mAddress.setLat(community.getLat());
                    mAddress.setLot(community.getLot());
                    mAddress.setCommunityId(community.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            User user = UserManager.getInstance(this).getUser();
            if (user != null) {
                // The cached profile, or the signed-in user while none is cached.
                User u = UserManager.getInstance(this).getUserInfo(user.getUserId());
                if (u == null) u = user;
                // Contact fields are filled only in add mode; an edited address keeps its own
                // contact.
                mAddress.setContactPerson(u.getNick());
                mAddress.setPhone(u.getPhone());
            }
        } else {
            tvTitle.setText("编辑地址");
        }
        etName.setText(mAddress.getContactPerson());
        etPhone.setText(mAddress.getPhone());
        String doorNum = mAddress.getDoorNum();
        // The literal text "null", as well as an empty value, shows as an empty door number.
        if (TextUtils.isEmpty(doorNum) || TextUtils.equals("null", doorNum)) {
            doorNum = "";
        }
        etStreet.setText(doorNum);

        String city = mAddress.getCity();
        if (city == null) {
            city = "";
        }
        String area = mAddress.getArea();
        if (area == null) {
            area = "";
        }
        String name = mAddress.getName();
        if (name == null) {
            name = "";
        }
        // City, a space, then area and name joined directly: city "A", area "B", name "C" gives "A
        // BC". With all three null the text is one space, which save trims to empty and rejects.
        String text = city + " " + area + name;
        tvCommunity.setText(text);
    }


    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.address_btn_back://返回
                finish();
                break;
            case R.id.address_edit_tv_community://小区
                Intent intent = new Intent(EditUsuallyAddressActivity.this, LocationActivity.class);
                intent.putExtra("isFromBuy", true);
                // The request code 1013 is matched in onActivityResult to take the chosen
                // community.
                startActivityForResult(intent, 1013);
                break;
            case R.id.address_btn_save:
                // The checks run in this order and the first failure shows a dialog and returns,
                // so no request is sent until every field passes.
                String name = etName.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    MyToast.showDialog(this, "请填写联系人");
                    return;
                }

                String phone = etPhone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    MyToast.showDialog(this, "请填写手机号");
                    return;
                }
                if (!Util.isPhoneNumber(phone)) {
                    MyToast.showDialog(this, "请填写正确的手机号");
                    return;
                }
                // Checks the displayed text, not the community id, so the pre-filled community
                // counts as selected.
                String selectedCommunity = tvCommunity.getText().toString().trim();
                if (TextUtils.isEmpty(selectedCommunity)) {
                    MyToast.showDialog(this, "请选择服务地址");
                    return;
                }
                String doorNum = etStreet.getText().toString().trim();
                if (TextUtils.isEmpty(doorNum)) {
                    MyToast.showDialog(this, "请填写门牌号");
                    return;
                }
                mAddress.setContactPerson(name);
                mAddress.setPhone(phone);
                mAddress.setDoorNum(doorNum);
                if (isAddAddress) {
                    // Only a new address gets isConfirm; an edit sends mAddress as received plus
                    // the three form values.
                    mAddress.setIsConfirm(isFirst ? 1 : 0);
                    appendUserAddress();
                } else {
                    modifyUserAddress();
                }
                break;
            case R.id.address_edit_btn_select_contact:
                String[] permissions = {Manifest.permission.READ_CONTACTS};
                // On MIUI the permission is always requested, even when the checker finds it
                // granted; elsewhere the picker opens directly if nothing is missing.
                if (AndroidRomUtil.isMIUI() || new PermissionsChecker(this).lacksPermissions(permissions)) {
                    // Both branches use request code 104, which onRequestPermissionsResult matches
                    // to open the picker.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(permissions, 104);
                    } else {
                        ActivityCompat.requestPermissions(this, permissions, 104);
                    }
                } else {
                    Intent intentContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intentContact, 333);
                }
                break;
        }
    }

    /**
     * 更改用户地址
     */
    private void modifyUserAddress() {
        // The dialog is closed in both callbacks; on failure the screen stays open with the form
        // intact for a retry.
        mProgressDialog.show();
        UserManager.getInstance(this).modifyUserAddress(mAddress, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject result) {
                MyToast.showToast(EditUsuallyAddressActivity.this, "修改成功");
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                // The success toast shows while successFinish waits its delay.
                successFinish();
            }

            @Override
            public void onFail(String result) {
                MyToast.showToast(EditUsuallyAddressActivity.this, result);
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
            }
        });
    }

    /**
     * 添加新的用户地址
     */
    private void appendUserAddress() {
        mProgressDialog.show();
        UserManager.getInstance(this).appendUserAddress(mAddress, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject result) {
                MyToast.showToast(EditUsuallyAddressActivity.this, "添加成功");
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                successFinish();
            }

            @Override
            public void onFail(String result) {
                MyToast.showToast(EditUsuallyAddressActivity.this, result);
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
            }
        });
    }

    /**
     * 成功返回上个页面状态
     */
    private void successFinish() {
        // The result is set and the screen finished 1000 ms later, carrying mAddress with the
        // saved form values.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent result = new Intent();
                result.putExtra("address", mAddress);
                setResult(RESULT_OK, result);
                finish();
            }
        }, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The community screen's data is read without a null check, so a RESULT_OK reply must
        // include an intent.
        if (requestCode == 1013 && resultCode == RESULT_OK) {
            Address address = (Address) data.getSerializableExtra("address");
            if (address != null) {
                if (mAddress == null) {
                    mAddress = new Address();
                }

                // Nulls are stored as empty strings here, whereas initData only replaces them for
                // display.
                String city = address.getCity();
                if (city == null) {
                    city = "";
                }
                String area = address.getArea();
                if (area == null) {
                    area = "";
                }
                String name = address.getName();
                if (name == null) {
                    name = "";
                }

                mAddress.setCity(city);
                mAddress.setArea(area);
                mAddress.setName(name);
                // Besides the displayed fields, the street address, community id and coordinates
                // are copied so the saved address matches the choice.
                mAddress.setAddr(address.getAddr());
                mAddress.setCommunityId(address.getCommunityId());
                mAddress.setLat(address.getLat());
                mAddress.setLot(address.getLot());
                String text = city + " " + area + name;
                tvCommunity.setText(text);

            }
        } else if (requestCode == 333) {
            if (resultCode == RESULT_OK && data != null) {
                boolean isHasContacts = false;
                Uri uri = data.getData();
                if (uri != null) {
                    ContentResolver cr = getContentResolver();
                    // Only the first row of the picked contact is used, for its display name and
                    // id.
                    Cursor cursor = cr.query(uri, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));//获取联系人姓名
                            String contactid = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));//获取联系人id
                            //获取该id下的联系方式
                            Cursor phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactid,
                                    null, null);
                            // Phone rows for that contact id are scanned and the first non-empty
                            // number is used.
                            if (phone != null) {
                                while (phone.moveToNext()) {
                                    String strPhoneNumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    if (!TextUtils.isEmpty(strPhoneNumber)) {
                                        // "+86 138-0000-0000" becomes "13800000000": the prefix is
                                        // dropped, then spaces and dashes are removed. Whether it
                                        // is a mobile number is only checked at save.
                                        if (strPhoneNumber.startsWith("+86")) {
                                            strPhoneNumber = strPhoneNumber.substring(3);
                                        }
                                        strPhoneNumber = strPhoneNumber.replaceAll(" ", "");
                                        strPhoneNumber = strPhoneNumber.replaceAll("-", "");
                                    }
                                    if (!TextUtils.isEmpty(strPhoneNumber)) {
                                        etName.setText(contactName);
                                        etPhone.setText(strPhoneNumber);
                                        isHasContacts = true;
                                        break;
                                    }
                                }
                                phone.close();//关闭资源
                                // A contact with no usable number changes neither field.
                                if (!isHasContacts) {
                                    MyToast.showToast(this, "联系电话需为手机号!");
                                }
                            }
                        } else {
                            // An empty contact cursor is reported as a possible missing
                            // read-contacts permission.
                            MyToast.showToast(this, "请确认是否已设置允许到家服务汇读取联系人", Toast.LENGTH_LONG);
                        }
                        cursor.close();
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //请求读取联系人的权限
        if (requestCode == 104 && hasAllPermissionsGranted(grantResults)) {
            // Both requests use 333, so the result reaches the contact handling in
            // onActivityResult.
            Intent intentContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intentContact, 333);
        } else {
            // Any denial, or any request code other than 104, leads to the missing-permission
            // dialog.
            showMissingPermissionDialog();
        }
    }

    /**
     * 显示缺少权限提示
     */
    private void showMissingPermissionDialog() {
        // "Later" closes without action; "Enable" opens the app's settings screen and then
        // dismisses the dialog.
        final MyAlertDialog alertDialog = new MyAlertDialog(this);
        alertDialog.setTitle("您未开启读取联系人权限");
        alertDialog.setMessage("点击“去开启” -> 权限 -> 允许读取联系人即可选择");
        alertDialog.setNegativeButton("以后再说", null);
        alertDialog.setPositiveButton("去开启", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转至应用程序设置界面
                startAppSettings();
                alertDialog.dismiss();
            }
        });
    }
}
