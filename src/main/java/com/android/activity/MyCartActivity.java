/*
 * Shows the shopping cart screen. Each time the activity starts it reads the local cart store. If
 * the store holds goods, it asks the server for the current details of every stored price id,
 * groups the returned rows by service and passes the grouped list to the list adapter. CartManager
 * is the shared local store that every method reads. serviceList is the one list the adapter
 * receives, so it is cleared and refilled in place and never replaced. Clearing goes through a
 * confirm dialog: one button wipes the local data, the other posts the price ids to the favorites
 * endpoint and wipes only after that succeeds.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.activity.fragment.CartFragment;
import com.android.adapter.CartGoodsAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.CartPrice;
import com.android.bean.Price;
import com.android.bean.Promotion;
import com.android.bean.Service1;
import com.android.bean.User;
import com.android.control.CartManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyFlexibleListView;
import com.android.view.MyMultiButtonDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCartActivity extends MyBaseActivity {

    /**
     * Shown while the cart refresh runs and cancelled by both the success and the failure
     * callback.
     */
    MyProgressBarDialog mProgressBarDialog;
    /**
     * This instance is handed to the adapter on first display, so later refreshes must change its
     * contents rather than assign a new list.
     */
    private ArrayList<Service1> serviceList;//以单个服务为一组，保存服务列表
    private CartGoodsAdapter mGoodsAdapter;
    /**
     * Built in initCartListener and given to the adapter; it shows or hides the empty-cart layout
     * from the live goods count.
     */
    private CartFragment.OnCartInteractionListener mListener;
    private MyFlexibleListView listview;
    private View mCartNullLayout;//购物车为空时的布局
    private View btnClear;//清空按钮
    private TextView tvMsgNum;//未读消息数

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_cart);

        listview = (MyFlexibleListView) findViewById(R.id.fragment_cart_listview);
        mCartNullLayout = findViewById(R.id.fragment_cart_null_layout);
        btnClear = findViewById(R.id.cart_btn_clear);
        // The activity itself is the click listener, so every click from these views is routed by
        // id in myOnClick.
        btnClear.setOnClickListener(this);
        findViewById(R.id.cart_no_goods_shopping).setOnClickListener(this);

        //标题
        ImageView cart_back = (ImageView) findViewById(R.id.cart_back);
        cart_back.setOnClickListener(this);
        cart_back.setVisibility(View.VISIBLE);
        ImageView cart_image_chat = (ImageView) findViewById(R.id.cart_image_chat);
        tvMsgNum = (TextView) findViewById(R.id.cart_title_text_unread_msg);
        cart_image_chat.setOnClickListener(this);

        mProgressBarDialog = new MyProgressBarDialog(this);
        // Created before onStart runs reload, so the refresh callback normally finds a list to
        // clear.
        serviceList = new ArrayList<>();

        initCartListener();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading in onStart rather than onCreate refreshes service states whenever the screen
        // becomes visible again, for example after returning from another screen.
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void myOnClick(View view) {
        switch (view.getId()) {
            case R.id.cart_back:// 返回
                finish();
                break;
            case R.id.cart_image_chat:// 消息
                // isLogin has already opened the login screen when there is no user, so returning
                // here just leaves this screen unchanged.
                if (!isLogin()) return;
                startActivity(new Intent(this, MsgListActivity.class));
                break;
            case R.id.cart_btn_clear:// 清空
                // The count comes from the local store, so the decision needs no server call.
                if (CartManager.getInstance(this).getGoodsTotalCount() != 0) {
                    //清空购物车中所有信息
                    showClearDialog();
                } else {
                    MyToast.showToast(this, R.string.cart_no_goods_hint);
                }
                break;
            case R.id.cart_no_goods_shopping:// 去逛逛
                // After MainActivity is opened, a broadcast with changeActivityId 0 asks any
                // receiver on this action to switch to the page with id 0.
                startActivity(new Intent(this, MainActivity.class));
                //切换 MainActivity
                Intent intentb = new Intent("com.android.daojia.broadcast.change_activity");
                intentb.putExtra("changeActivityId", 0);
                sendBroadcast(intentb);
                break;
            default:
                break;
        }
    }

    @Override
    protected String currentActivityName() {
        return MyCartActivity.class.getSimpleName();
    }

    private void initCartListener() {
        // The interface has a single method, so a lambda can implement it; it reads the count at
        // call time, not when the listener is built.
        this.mListener = () -> {
            if (CartManager.getInstance(MyCartActivity.this).getGoodsTotalCount() > 0) {
                mCartNullLayout.setVisibility(View.GONE);
            } else {
                mCartNullLayout.setVisibility(View.VISIBLE);
            }
        };
    }

    private void reload() {
        // A zero count shows the empty layout without any network request.
        if (CartManager.getInstance(this).getGoodsTotalCount() != 0) {
            updateCartgoods();
        } else {
            setViewForCartNull();
        }
    }

    /**
     * 购物车为空时对应的界面操作
     */
    final void setViewForCartNull() {
        if (mCartNullLayout != null)
            mCartNullLayout.setVisibility(View.VISIBLE);
        // Hiding the clear button keeps an empty cart from offering a pointless clear action.
        btnClear.setVisibility(View.GONE);
    }

    /**
     * 每次启动时更新购物车数据（主要是服务的状态）
     */
    private void updateCartgoods() {
        // The ids come back as one string, which is placed into the query unchanged as
        // servicePriceIds.
        String priceIds = CartManager.getInstance(this).getGoodsTotalPriceId();
        if (!TextUtils.isEmpty(priceIds)) {
            mProgressBarDialog.show();
            User user = UserManager.getInstance(this).getUser();
            // The userId parameter is left out entirely when no user is logged in.
            String userId = "";
            if (user != null) {
                userId = "&userId=" + user.getUserId();
            }
            String url = DaowayApplication.BASE_URL + "/daoway/rest/servicePrice/shoppingcar" + "?servicePriceIds=" + priceIds + userId;
            DownloadTask task = new DownloadTask();
            task.mUrl = url;
            task.mIsSimple = true;
            task.mTag = "updateCartgoods";
            task.mId = "updateCartgoods";
            task.cookieStatus = 2;
            DownloadCenter.getInstance(this).start(
                    task,
                    new MyDownloadListener() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            JSONArray jsonArray = json.optJSONArray("data");
                            // The list is cleared in place because the adapter may already hold
                            // this same instance.
                            if (serviceList == null) {
                                serviceList = new ArrayList<>();
                            } else {
                                serviceList.clear();
                            }
                            // Each response row describes one price, and rows sharing a serviceId
                            // merge into one Service1. For example, rows (s1,p10), (s2,p20) and
                            // (s1,p11) give two services: s1 with prices p10 and p11, and s2 with
                            // p20.
                            List<Service1> totalsServices = new ArrayList<>();
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject detail_jobj = jsonArray.optJSONObject(j);
                                    String serviceId = detail_jobj.optString("serviceId");
                                    Service1 currentService = null;
                                    for (int n = 0; n < totalsServices.size(); n++) {
                                        Service1 temp = totalsServices.get(n);
                                        if (TextUtils.equals(serviceId, temp.getId())) {
                                            currentService = temp;
                                            break;
                                        }
                                    }
                                    if (currentService == null) {
                                        currentService = new Service1();
                                        totalsServices.add(currentService);
                                    }
                                    // Service-level fields are set again from every row of that
                                    // service, so the values from the last row for a service are
                                    // the ones that remain.
                                    currentService.setId(serviceId);
                                    // optInt gives 0 for a missing or non-numeric priceId, which
                                    // becomes the string "0".
                                    String priceId = String.valueOf(detail_jobj.optInt("priceId"));
                                    currentService.setPriceId(priceId);
                                    // The market flag is true only when the category string equals
                                    // "200".
                                    currentService.setMarket(TextUtils.equals(detail_jobj.optString("category"), "200"));
                                    currentService.setTitle(detail_jobj.optString("serviceName"));
                                    currentService.setFixFee(detail_jobj.optDouble("fixFee"));
                                    currentService.setNoFixFeePrice(detail_jobj.optDouble("noFixFeePrice"));
                                    currentService.setMinBuyPrice(detail_jobj.optDouble("minBuyPrice"));
                                    currentService.setIsManyItems(detail_jobj.optInt("isManyItems"));
                                    // Later rows of the same service reuse this object, and
                                    // setTotal_reduce below replaces its list. As a result, all
                                    // prices of a service share one Promotion that holds the last
                                    // row's entries.
                                    Promotion promotion = currentService.getPromotion();
                                    if (promotion == null) {
                                        promotion = new Promotion();
                                    }

                                    JSONArray promotionJsonArray = detail_jobj.optJSONArray("promotion");
                                    List<Promotion.TotalReduceEntity> entities = new ArrayList<>();
                                    if (promotionJsonArray != null) {
                                        for (int k = 0; k < promotionJsonArray.length(); k++) {
                                            JSONObject obj = promotionJsonArray.optJSONObject(k);
                                            Promotion.TotalReduceEntity entity = new Promotion.TotalReduceEntity();
                                            entity.setReduce(obj.optDouble("reduce"));
                                            entity.setTotal(obj.optDouble("total"));
                                            entity.setType(obj.optString("type"));
                                            // The explicit default makes a missing priceId an
                                            // empty string.
                                            entity.setPriceId(obj.optString("priceId", ""));
                                            entities.add(entity);
                                        }
                                    }

                                    promotion.setTotal_reduce(entities);
                                    currentService.setPromotion(promotion);
                                    currentService.setMinBuyNum(detail_jobj.optString("minBuyNum"));
                                    //保存单项服务的多规格处理
                                    Price price = new Price();
                                    price.setId(priceId);
                                    price.setServiceId(serviceId);
                                    price.setName(detail_jobj.optString("name"));
                                    //保存在本地的规格
                                    CartPrice cartPrice = CartManager.getInstance(MyCartActivity.this).getPriceSku(priceId);
                                    if (cartPrice != null) {
                                        price.setSkuName(cartPrice.getSkuName());
                                        price.setPrice(cartPrice.getSkuPrice());
                                        price.setSkuUnit(cartPrice.getSkuUnit());
                                    } else {
                                        price.setPrice(detail_jobj.optDouble("price"));
                                    }
                                    price.setPicUrl(detail_jobj.optString("picUrl"));
                                    price.setPriceUnit(detail_jobj.optString("priceUnit"));
                                    price.setLimitNum(detail_jobj.optInt("limitNum"));
                                    price.setStockNum(detail_jobj.optInt("stockNum"));
                                    price.setMinBuyNum(detail_jobj.optString("minBuyNum"));
                                    price.setPromotion(promotion);
                                    // Each rebuilt price is handed to the cart store before it is
                                    // attached to its service.
                                    CartManager.getInstance(MyCartActivity.this).syncPricesBuyCount(price);
                                    // getPrices must already return a list, because the price is
                                    // added to it directly.
                                    currentService.getPrices().add(price);
                                }
                                //按购物车中的服务顺序组装数据
                                for (String serviceId : CartManager.getInstance(MyCartActivity.this).getServiceIds()) {
                                    for (int i = 0; i < totalsServices.size(); i++) {
                                        Service1 service = totalsServices.get(i);
                                        if (TextUtils.equals(serviceId, service.getId())) {
                                            serviceList.add(service);
                                            break;
                                        }
                                    }
                                }

                                setViewForCartGoods();
                            } else {
                                // An empty or missing data array shows the empty layout even
                                // though the local store still holds ids.
                                setViewForCartNull();
                            }

                            if (mProgressBarDialog != null) {
                                mProgressBarDialog.cancel();
                            }
                        }

                        @Override
                        public void onFail(String fail) {
                            if (mProgressBarDialog != null) {
                                mProgressBarDialog.cancel();
                            }
                            MyToast.showToast(MyCartActivity.this, fail);
                            // After a failed refresh the screen shows the empty layout, and the
                            // local cart is left untouched.
                            setViewForCartNull();
                        }
                    });
        } else { //空的购物车
            // Reached when the count is nonzero but the id string is empty; the list is then shown
            // with whatever serviceList already holds.
            setViewForCartGoods();
        }
    }

    /**
     * 显示有购物车中的商品信息
     */
    private void setViewForCartGoods() {
        mCartNullLayout.setVisibility(View.GONE);
        btnClear.setVisibility(View.VISIBLE);

        // The adapter is built only once; later refreshes ask it to re-read the shared list.
        if (mGoodsAdapter == null) {
            mGoodsAdapter = new CartGoodsAdapter(this, mListener, serviceList);
            listview.setAdapter(mGoodsAdapter);
        } else {
            mGoodsAdapter.refreshData();
        }
    }

    /**
     * 显示未读消息的个数
     */
    public void showUnreadMsg(int num) {
        if (tvMsgNum == null) {
            return;
        }
        // The text is set even when the badge is hidden, so it is up to date when the badge next
        // appears.
        tvMsgNum.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
        tvMsgNum.setText(String.valueOf(num));
    }

    /**
     * 是否确认清空购物车
     */
    private void showClearDialog() {
        final MyMultiButtonDialog dialog = new MyMultiButtonDialog(this);
        dialog.setTitle("确认要移除所有项目吗？");
        dialog.setMessage("您也可以将这些项目移入到“我的-关注服务”内，以便再次选择订购");
        dialog.setCancelButton("取消", null);
        // Confirming the delete wipes only the local cart; no request is sent.
        dialog.setButton1("确认删除", v -> {
            CartManager.getInstance(MyCartActivity.this).clearAndSave();
            setViewForCartNull();
            dialog.dismiss();
        });
        // Passing null moves every item. The local cart is cleared only after the server succeeds,
        // and on failure the dialog stays open so the user can retry or cancel.
        dialog.setButton2("移入关注", v -> requestMove2Favorite(null, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                CartManager.getInstance(MyCartActivity.this).clearAndSave();

                if (mProgressBarDialog != null) {
                    mProgressBarDialog.cancel();
                }
                setViewForCartNull();
                dialog.dismiss();

                // The message shown to the user is taken from the server's data field.
                String message = json.optString("data");
                MyToast.showToast(MyCartActivity.this, message);
            }

            @Override
            public void onFail(String fail) {
                if (mProgressBarDialog != null) {
                    mProgressBarDialog.cancel();
                }
                MyToast.showDialog(MyCartActivity.this, fail);
            }
        }));
    }

    /**
     * 关闭ProgressBarDialog
     */
    public void cancelProgressBarDialog() {

        if (mProgressBarDialog != null) {
            mProgressBarDialog.cancel();
        }
    }

    /**
     * 将购物车中的项目移入关注，item 为空时移入全部项目
     */
    public void requestMove2Favorite(String item, MyDownloadListener listener) {
        // Each id is followed by a comma, and the final comma is cut off at the substring call.
        // For example, item keys "10" and "11" build "10,11," and are sent as "10,11".
        StringBuilder priceIds = new StringBuilder();
        if (item != null) {
            //单个服务的处理
            for (String itemPriceId : CartManager.getInstance(MyCartActivity.this).getCartService(item).keySet()) {
                priceIds.append(itemPriceId).append(",");
            }
        } else {
            // The whole id string gets one trailing comma, so in this branch the builder is never
            // empty.
            priceIds.append(CartManager.getInstance(MyCartActivity.this).getGoodsTotalPriceId()).append(",");
        }
        // Only an item whose service map has no keys gets here. The method then returns without
        // calling the listener, so the caller's callbacks never run.
        if (priceIds.length() == 0) {
            return;
        }
        if (mProgressBarDialog != null) {
            mProgressBarDialog.cancel();
        }

        final String ids = priceIds.toString();
        RequestParams params = new RequestParams();
        params.setPost(true);
        // Sent as a POST body parameter, not in the query string.
        params.addBodyParameter("priceIds", ids.substring(0, ids.length() - 1));

        User user = UserManager.getInstance(this).getUser();
        String userId = "";
        if (user != null) {
            userId = user.getUserId();
        }
        // The user id is part of the path; with no user logged in it is empty.
        String addFav = DaowayApplication.BASE_URL + "/daoway/rest/favorites/" + userId + "/add_favorite";

        DownloadTask task = new DownloadTask();
        task.mUrl = addFav;
        task.mIsSimple = true;
        task.requestParams = params;
        task.mTag = "requestMove2Favorite";
        task.mId = "requestMove2Favorite";
        task.cookieStatus = 2;
        DownloadCenter.getInstance(this).start(task, listener);
    }

    /**
     * 是否登录，未登录时跳转到登录界面
     */
    public boolean isLogin() {
        // When this returns false, the login screen has already been started, so callers only need
        // to stop.
        User user = UserManager.getInstance(MyCartActivity.this).getUser();
        if (user == null) {
            this.startActivity(new Intent(MyCartActivity.this, ThirdpartyLoginActivity.class));
            return false;
        }
        return true;
    }
}
