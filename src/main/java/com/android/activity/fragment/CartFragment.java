/*
 * Cart tab of the main screen. Each time the tab becomes visible, it refreshes the goods held by
 * CartManager against the server and shows them grouped by service. reload sends the cart's price
 * ids and builds one Service1 per service id, with a Price per returned row, taking the cart's
 * chosen sku where there is one. It then fills serviceList in the cart's own service order. The
 * adapter shares serviceList and calls refreshEmptyView after changes; that toggles the empty view
 * and the clear button and updates the cart count on MainActivity, which the code assumes is the
 * host.
 */
package com.android.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.activity.BaseFragment;
import com.android.activity.MainActivity;
import com.android.activity.MsgListActivity;
import com.android.adapter.CartGoodsAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.CartPrice;
import com.android.bean.Price;
import com.android.bean.Promotion;
import com.android.bean.Service1;
import com.android.bean.User;
import com.android.control.CartManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyFlexibleListView;
import com.android.view.MyMultiButtonDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 主界面的购物车tab（MyCartActivity 是同一布局的独立页面）
 */
public class CartFragment extends BaseFragment implements View.OnClickListener {

    /**
     * 购物车内容变化后由 CartGoodsAdapter 回调
     */
    public interface OnCartInteractionListener {
        void onEnterSupermarket();
    }

    /**
     * rootView is kept across view destruction, so the views and the adapter are built only once.
     */
    private View rootView, mCartNullLayout, btnClear;
    private TextView tvMsgNum;
    private MyProgressBarDialog mProgressBarDialog;
    private final ArrayList<Service1> serviceList = new ArrayList<>();
    private CartGoodsAdapter mGoodsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On later calls the kept view is returned as is, so its listeners and adapter are not set
        // up twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_cart, container, false);
            mCartNullLayout = rootView.findViewById(R.id.fragment_cart_null_layout);
            btnClear = rootView.findViewById(R.id.cart_btn_clear);
            btnClear.setOnClickListener(this);
            rootView.findViewById(R.id.cart_no_goods_shopping).setOnClickListener(this);
            rootView.findViewById(R.id.cart_image_chat).setOnClickListener(this);
            tvMsgNum = (TextView) rootView.findViewById(R.id.cart_title_text_unread_msg);
            mProgressBarDialog = new MyProgressBarDialog(getActivity());
            mGoodsAdapter = new CartGoodsAdapter(getActivity(), this::refreshEmptyView, serviceList);
            ((MyFlexibleListView) rootView.findViewById(R.id.fragment_cart_listview)).setAdapter(mGoodsAdapter);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        ((ViewGroup) rootView.getParent()).removeView(rootView);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A hidden tab is not reloaded here; onHiddenChanged reloads it when it is shown.
        if (!isHidden()) reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A signed-out user always sees a count of 0, which hides the badge.
        showUnreadMsg(UserManager.getInstance(getActivity()).getUser() == null ? 0 : ((MainActivity) getActivity()).getUnreadMsgCount());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ((MainActivity) getActivity()).setStatusbar(true);
            DaowayApplication.setOrderClickAction("cart");
            showUnreadMsg(UserManager.getInstance(getActivity()).getUser() == null ? 0 : ((MainActivity) getActivity()).getUnreadMsgCount());
            reload();
        }
    }

    @Override
    public String currentPageName() {
        return CartFragment.class.getSimpleName();
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are ignored before the click is recorded.
        if (Util.isFastDoubleClick()) return;
        saveClickAction(currentPageName(), v.getId());
        switch (v.getId()) {
            case R.id.cart_image_chat:
                if (isLogin()) startActivity(new Intent(getActivity(), MsgListActivity.class));
                break;
            case R.id.cart_no_goods_shopping: // 去逛逛
                ((MainActivity) getActivity()).change2Fragment(0);
                break;
            case R.id.cart_btn_clear:
                // With nothing in the cart, a hint is shown instead of the confirmation.
                if (CartManager.getInstance(getActivity()).getGoodsTotalCount() == 0) {
                    MyToast.showToast(getActivity(), R.string.cart_no_goods_hint);
                    return;
                }
                final MyMultiButtonDialog dialog = new MyMultiButtonDialog(getActivity());
                dialog.setTitle("确认要移除所有项目吗？");
                dialog.setCancelButton("取消", null);
                dialog.setButton1("确认删除", view -> {
                    // The cart is cleared and saved only after confirming. reload then finds zero
                    // goods and empties the list without a request.
                    CartManager.getInstance(getActivity()).clearAndSave();
                    dialog.dismiss();
                    reload();
                });
                break;
        }
    }

    public void showUnreadMsg(int num) {
        // Calls that arrive before the view is created are ignored.
        if (tvMsgNum == null) return;
        // A count of zero or less hides the badge.
        tvMsgNum.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
        tvMsgNum.setText(String.valueOf(num));
    }

    private void refreshEmptyView() {
        // The empty view shows when no service rows are listed or the cart holds no goods; in
        // every other case the clear button shows instead.
        boolean empty = serviceList.isEmpty() || CartManager.getInstance(getActivity()).getGoodsTotalCount() == 0;
        mCartNullLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        btnClear.setVisibility(empty ? View.GONE : View.VISIBLE);
        ((MainActivity) getActivity()).refreshCartGoodsCount();
    }

    /**
     * 以服务器的最新价格和状态刷新购物车（同 MyCartActivity 的 servicePrice/shoppingcar 请求）
     */
    private void reload() {
        final CartManager cm = CartManager.getInstance(getActivity());
        String priceIds = cm.getGoodsTotalPriceId();
        // With no goods or no price ids there is nothing to ask the server, so the list is emptied
        // locally.
        if (cm.getGoodsTotalCount() == 0 || TextUtils.isEmpty(priceIds)) {
            serviceList.clear();
            mGoodsAdapter.refreshData();
            return;
        }
        User user = UserManager.getInstance(getActivity()).getUser();
        DownloadTask task = new DownloadTask();
        // The user id is appended only when someone is signed in.
        task.mUrl = DaowayApplication.BASE_URL + "/daoway/rest/servicePrice/shoppingcar?servicePriceIds=" + priceIds
                + (user == null ? "" : "&userId=" + user.getUserId());
        task.mIsSimple = true;
        task.mTag = "updateCartgoods";
        task.mId = "updateCartgoods";
        task.cookieStatus = 2;
        mProgressBarDialog.show();
        DownloadCenter.getInstance(getActivity()).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                mProgressBarDialog.cancel();
                // The reply may arrive after the fragment has been detached from its activity, and
                // then nothing is updated.
                if (getActivity() == null) return;
                // Keyed by service id, so several price rows of one service join a single
                // Service1. The map's own order is replaced below by the cart's order.
                LinkedHashMap<String, Service1> services = new LinkedHashMap<>();
                JSONArray rows = json.optJSONArray("data");
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    String serviceId = row.optString("serviceId");
                    Service1 service = services.get(serviceId);
                    // The first row of a service creates its Service1, and later rows add more
                    // prices to it. The service-level fields are overwritten by each row, so the
                    // last row's values remain. For example, rows for prices 11 and 12 of service
                    // "5" give one Service1 "5" that holds both prices and has priceId "12".
                    if (service == null) {
                        services.put(serviceId, service = new Service1());
                        service.setId(serviceId);
                    }
                    // Read as an int, so a missing priceId becomes "0".
                    String priceId = String.valueOf(row.optInt("priceId"));
                    service.setPriceId(priceId);
                    // A category of "200" marks the service as a market service.
                    service.setMarket(TextUtils.equals(row.optString("category"), "200"));
                    service.setTitle(row.optString("serviceName"));
                    service.setFixFee(row.optDouble("fixFee"));
                    service.setNoFixFeePrice(row.optDouble("noFixFeePrice"));
                    service.setMinBuyPrice(row.optDouble("minBuyPrice"));
                    service.setIsManyItems(row.optInt("isManyItems"));
                    service.setMinBuyNum(row.optString("minBuyNum"));
                    // The same Promotion object is shared by the service and by this row's price.
                    Promotion promotion = new Promotion();
                    ArrayList<Promotion.TotalReduceEntity> reduces = new ArrayList<>();
                    JSONArray array = row.optJSONArray("promotion");
                    for (int k = 0; array != null && k < array.length(); k++) {
                        JSONObject obj = array.optJSONObject(k);
                        Promotion.TotalReduceEntity entity = new Promotion.TotalReduceEntity();
                        entity.setReduce(obj.optDouble("reduce"));
                        entity.setTotal(obj.optDouble("total"));
                        entity.setType(obj.optString("type"));
                        entity.setPriceId(obj.optString("priceId", ""));
                        reduces.add(entity);
                    }
                    promotion.setTotal_reduce(reduces);
                    service.setPromotion(promotion);

                    Price price = new Price();
                    price.setId(priceId);
                    price.setServiceId(serviceId);
                    price.setName(row.optString("name"));
                    // A sku chosen in the cart overrides the server's price with the sku's name,
                    // price and unit. Without one, the row's own price is used.
                    CartPrice sku = cm.getPriceSku(priceId);
                    if (sku != null) {
                        price.setSkuName(sku.getSkuName());
                        price.setPrice(sku.getSkuPrice());
                        price.setSkuUnit(sku.getSkuUnit());
                    } else {
                        price.setPrice(row.optDouble("price"));
                    }
                    price.setPicUrl(row.optString("picUrl"));
                    price.setPriceUnit(row.optString("priceUnit"));
                    price.setLimitNum(row.optInt("limitNum"));
                    price.setStockNum(row.optInt("stockNum"));
                    price.setMinBuyNum(row.optString("minBuyNum"));
                    price.setPromotion(promotion);
                    cm.syncPricesBuyCount(price);
                    service.getPrices().add(price);
                }
                // 按购物车中的服务顺序显示
                serviceList.clear();
                // Services the server did not return are left out, and any returned service id
                // that is not in the cart is dropped.
                for (String serviceId : cm.getServiceIds()) {
                    if (services.containsKey(serviceId)) serviceList.add(services.get(serviceId));
                }
                mGoodsAdapter.refreshData();
            }

            @Override
            public void onFail(String msg) {
                mProgressBarDialog.cancel();
                MyToast.showToast(getActivity(), msg);
                // On failure the list is emptied, so the adapter shows no goods until a later
                // reload succeeds.
                serviceList.clear();
                mGoodsAdapter.refreshData();
            }
        });
    }
}
