/*
 * Lists the signed-in user's saved addresses and lets the user add, edit, delete them or make one
 * the default. reloadData fetches the list through UserManager, rebuilds addressList from the
 * reply's "data" array, and refreshes MyListAdapter, which reads that same list. The adapter tags
 * each row's edit button with its position and the delete and default buttons with the address id,
 * so the handlers know which address was touched. Adding and editing happen in
 * EditUsuallyAddressActivity under request code 1203, and an OK result triggers a reload. A failed
 * load retries every two seconds until the activity is finishing.
 */
package com.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.bean.Address;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;
import com.android.view.MyFlexibleListView;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressListActivity extends MyBaseActivity implements AdapterView.OnItemClickListener {
    @Override
    protected String currentActivityName() {
        return AddressListActivity.class.getSimpleName();
    }

    /**
     * Made visible by reloadData only when the loaded list is empty.
     */
    private View noDataLayout;
    /**
     * Null until the first successful load; the adapter treats null as an empty list.
     */
    private ArrayList<Address> addressList;
    private MyListAdapter myAdapter;
    private MyProgressBarDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list);
        // Without a user the method returns before any view is looked up, so reloadData never runs
        // and mProgressDialog stays null.
        if (UserManager.getInstance(this).getUser() == null) {
            openSplash();
            return;
        }
        findViewById(R.id.address_btn_back).setOnClickListener(this);
        findViewById(R.id.address_btn_add).setOnClickListener(this);
        noDataLayout = findViewById(R.id.address_list_nodata_layout);
        MyFlexibleListView mListView = (MyFlexibleListView) findViewById(R.id.address_listview);
        mProgressDialog = new MyProgressBarDialog(this);
        // The adapter is attached before reloadData so that notifyDataSetChanged in the callback
        // has a list to refresh.
        mListView.setAdapter(myAdapter = new MyListAdapter());
        reloadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.address_btn_back:
                finish();
                break;
            case R.id.address_btn_add:
                addAddress(null);
                break;
            case R.id.address_item_btn_edit:
                // The tag is the row position set in getView. It indexes addressList directly, so
                // it relies on the list not having changed since the row was bound.
                int tag1 = (int) v.getTag();
                addAddress(addressList.get(tag1));
                break;
            case R.id.address_item_btn_delete:
                // The delete tag holds the address id string, not a position.
                final String tag = (String) v.getTag();
                MyAlertDialog dialog = new MyAlertDialog(AddressListActivity.this);
                dialog.setTitle("确定要删除地址吗？");
                dialog.setNegativeButton("取消", null);
                // Deletion happens only from the confirm button, after the dialog is dismissed.
                dialog.setPositiveButton("删除", view -> {
                    dialog.dismiss();
                    deleteAddress(tag);
                });
                break;
        }
    }

    private class MyListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return addressList == null ? 0 : addressList.size();
        }

        @Override
        public Object getItem(int position) {
            return addressList == null ? null : addressList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;
            // The row is inflated once and its child views are cached in a holder kept as the
            // row's tag, so recycled rows skip findViewById.
            if (v == null) {
                holder = new ViewHolder();
                v = View.inflate(AddressListActivity.this, R.layout.layout_address_list_item, null);
                holder.tvName = (TextView) v.findViewById(R.id.address_item_tv_name);
                holder.tvPhone = (TextView) v.findViewById(R.id.address_item_tv_phone);
                holder.tvAddr = (TextView) v.findViewById(R.id.address_item_tv_addr);
                holder.btnSetDefault = (RadioButton) v.findViewById(R.id.address_item_btn_set_def);
                holder.btnEdit = (TextView) v.findViewById(R.id.address_item_btn_edit);
                holder.btnDelete = (TextView) v.findViewById(R.id.address_item_btn_delete);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            Address address = addressList.get(position);
            holder.tvName.setText(address.getContactPerson());
            holder.tvPhone.setText(address.getPhone());
            String city = address.getCity();
            String area = address.getArea();
            String place = address.getName();
            String no = address.getDoorNum();
            // Null parts become empty strings before formatting. For example, city "A", area "B",
            // place "C" and door "5" give "A BC 5", and all nulls give just the separator spaces.
            if (city == null) city = "";
            if (area == null) area = "";
            if (place == null) place = "";
            if (no == null) no = "";
            String addr = String.format("%s %s%s %s", city, area, place, no);
            holder.tvAddr.setText(addr);
            // isConfirm 0 marks a non-default address, whose button is tagged with the id and is
            // clickable. The other branch clears both tag and listener, so a recycled row cannot
            // keep a listener from an earlier address.
            if (address.getIsConfirm() == 0) {
                holder.btnSetDefault.setText("设为默认");
                holder.btnSetDefault.setSelected(false);
                holder.btnSetDefault.setTag(address.getUserAddressId());
                holder.btnSetDefault.setOnClickListener((View view) -> {
                    // The click is recorded with this screen's name and the button id, and then
                    // the id from the tag is sent as the new default.
                    saveClickAction(currentActivityName(), view.getId());
                    setAddressConfirm((String) view.getTag());
                });
            } else {
                holder.btnSetDefault.setText("默认地址");
                holder.btnSetDefault.setSelected(true);
                holder.btnSetDefault.setTag(null);
                holder.btnSetDefault.setOnClickListener(null);
            }
            // The edit button carries the position and the delete button the id; both clicks go to
            // myOnClick.
            holder.btnEdit.setTag(position);
            holder.btnDelete.setTag(address.getUserAddressId());
            holder.btnEdit.setOnClickListener(AddressListActivity.this);
            holder.btnDelete.setOnClickListener(AddressListActivity.this);
            return v;
        }

        private class ViewHolder {
            private TextView tvName, tvPhone, tvAddr, btnEdit, btnDelete;
            private RadioButton btnSetDefault;
        }
    }

    /**
     * Shows the progress dialog, then loads the list. On success the existing list instance is
     * cleared and refilled, so the adapter keeps reading the same object.
     */
    private void reloadData() {
        mProgressDialog.show();
        UserManager.getInstance(AddressListActivity.this).loadUserAddress(new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray jsonArray = json.optJSONArray("data");
                if (addressList == null) {
                    addressList = new ArrayList<Address>();
                } else {
                    addressList.clear();
                }
                if (jsonArray != null) {
                    Gson gson = new Gson();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each array element is turned back into a JSON string and parsed by Gson
                        // into an Address.
                        Address address = gson.fromJson(jsonArray.opt(i).toString(), Address.class);
                        addressList.add(address);
                    }
                }
                noDataLayout.setVisibility(addressList.size() == 0 ? View.VISIBLE : View.GONE);
                if (mProgressDialog != null) mProgressDialog.cancel();
                if (myAdapter != null) myAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String msg) {
                // On failure the message is shown and the dialog hidden, and then a retry is
                // scheduled.
                MyToast.showToast(AddressListActivity.this, msg);
                if (mProgressDialog != null) mProgressDialog.cancel();
                //加载失败时，延迟后重新请求
                delayedReload();
            }
        });
    }

    /**
     * Posts a reload after 2000 ms on a Handler bound to the calling thread's looper. Each failed
     * load schedules another one, so retries continue until a load succeeds or isFinishing turns
     * true.
     */
    private void delayedReload() {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (!isFinishing()) {
                reloadData();
            }
        }, 2 * 1000);
    }

    private void addAddress(Address address) {
        Intent intent = new Intent(AddressListActivity.this, EditUsuallyAddressActivity.class);
        if (address == null) {
            // isFirst is true when no address has loaded yet or the list is empty.
            boolean isFirstAdd = addressList == null || addressList.size() == 0;
            intent.putExtra("isFirst", isFirstAdd);
        } else {
            intent.putExtra("address", address);
        }
        // 1203 is matched in onActivityResult to trigger a reload.
        startActivityForResult(intent, 1203);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1203 && resultCode == RESULT_OK) {
            reloadData();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Cancels the pending list download by its key. Any exception is only logged, so
            // super.onDestroy still runs.
            DownloadCenter.getInstance(this).cancel("loadUserAddress");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Success calls reloadData, which shows the progress dialog again and hides it once the list
     * arrives. Failure only shows the message and hides the dialog.
     */
    private void setAddressConfirm(String addrId) {
        mProgressDialog.show();
        UserManager.getInstance(this).updateUserAddressConfirm(addrId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                reloadData();
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(AddressListActivity.this, msg);
                if (mProgressDialog != null) mProgressDialog.cancel();
            }
        });
    }

    /**
     * On success the local list is updated instead of being fetched again.
     */
    private void deleteAddress(String addrId) {
        mProgressDialog.show();
        UserManager.getInstance(this).deleteUserAddress(addrId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                if (addressList != null) {
                    for (Address address : addressList) {
                        if (TextUtils.equals(address.getUserAddressId(), addrId)) {
                            addressList.remove(address);
                            // Breaking right after the removal stops the for-each loop before it
                            // can throw ConcurrentModificationException on the changed list.
                            break;
                        }
                    }
                }
                if (mProgressDialog != null) mProgressDialog.cancel();
                if (myAdapter != null) myAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(AddressListActivity.this, msg);
                if (mProgressDialog != null) mProgressDialog.cancel();
            }
        });
    }
}
