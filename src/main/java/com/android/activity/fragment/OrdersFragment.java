/*
 * Shows the logged-in buyer's orders under five state tabs: all, pending pay, ongoing, completed
 * and pending comment. It supports pull-to-refresh and paged load-more, and shows count badges, an
 * unread-message count and a cart count. A tab click goes through checkTab and changeData into
 * loadOrderData, which asks OrderManager for one page. The callback appends the parsed orders to
 * the manager's per-state list, copies that list into the adapter's `orders` and redraws the tabs
 * and badges. mClickState is the tab being requested and mState is the tab whose data is on
 * screen; a response for a tab that is no longer requested is dropped.
 */
package com.android.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.activity.BaseFragment;
import com.android.activity.GuestOrderActivity;
import com.android.activity.MainActivity;
import com.android.activity.MsgListActivity;
import com.android.activity.MyCartActivity;
import com.android.application.DaowayApplication;
import com.android.bean.Order;
import com.android.bean.User;
import com.android.control.CartManager;
import com.android.control.order.OrderManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.OrderAdapter;
import com.android.view.RefreshListView;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户端订单主界面
 */
public class OrdersFragment extends BaseFragment implements View.OnClickListener{
    private Context mContext;
    private OrderManager orderInstance;
    private MyProgressBarDialog mProgressBarDialog;
    private RefreshListView mListView;
    private OrderAdapter mGuestOrderAdapter;
    private View noNetworkView;
    private View mImgNoOrder;
    private TextView tvMsgNum;
    private TextView tvCartNum;
    private View mTab1, mTab2, mTab3, mTab4, mTab5;
    private TextView mTabPoint2, mTabPoint3, mTabPoint5;
    /**
     * The tab whose data is currently shown. It moves to the requested tab only after a successful
     * load, and onClick compares against it to ignore taps on the visible tab.
     */
    private OrderManager.OrderState mState;
    /**
     * The tab most recently requested. loadOrderData reads and clears the cache for this state,
     * and the success callback uses it to detect stale responses.
     */
    private OrderManager.OrderState mClickState;
    /**
     * Number of orders already loaded for the current state. It is the offset for the next page
     * and is reset to 0 on a fresh load.
     */
    private int currCount;
    /**
     * The same list instance is passed to OrderAdapter, so it is refilled in place rather than
     * reassigned.
     */
    private ArrayList<Order> orders;
    /**
     * Inflated once and kept across view re-creation, so every widget field and the adapter
     * survive onDestroyView.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host is MainActivity; onHiddenChanged repeats this call whenever the
        // fragment becomes visible again.
        if(getActivity()!=null){
            ((MainActivity)getActivity()).setStatusbar(true);
        }
        mContext = getActivity();
        mProgressBarDialog = new MyProgressBarDialog(getActivity());
        orderInstance = OrderManager.getInstance(mContext);

        orders = new ArrayList<>();

        // A fresh instance has no state yet, so it starts on ALL. mClickState starts equal to it
        // so the first load fetches the tab that is highlighted.
        if (mState==null) {
            mState = OrderManager.OrderState.ALL;
        }
        mClickState = mState;
    }

    /**
     * 在这里实现Fragment视图的创建
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a second call the cached hierarchy, listeners and adapter are returned unchanged, so
        // this setup runs only once per fragment instance.
        if (rootView == null) {
            rootView=View.inflate(mContext, R.layout.activity_my_order,null);
            mImgNoOrder = rootView.findViewById(R.id.my_order_img_no_order);
            noNetworkView = rootView.findViewById(R.id.my_order_layout_connection_error_bg);
            rootView.findViewById(R.id.my_order_btn_refresh).setOnClickListener(this);
            rootView.findViewById(R.id.my_order_btn_back).setVisibility(View.GONE);
            rootView.findViewById(R.id.my_order_image_chat).setOnClickListener(this);
            rootView.findViewById(R.id.my_order_image_cart).setOnClickListener(this);
            tvMsgNum = (TextView) rootView.findViewById(R.id.my_order_title_text_unread_msg);
            tvCartNum = (TextView) rootView.findViewById(R.id.my_order_title_text_cart_num);
            // The status bar spacer is shown only on KitKat and later, and only with dark status
            // text or on Marshmallow and later. Its height comes from the application's cached
            // value, falls back to Util, and stays at the layout default if both give 0.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View mStatusbar = rootView.findViewById(R.id.order_mystatusbar_bg);
                if (DaowayApplication.isStatusbarTxtDark() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mStatusbar.setVisibility(View.VISIBLE);
                    int h = DaowayApplication.getStatusHeight();
                    if(h==0){
                        h=Util.getStatusBarHeight(mContext);
                    }
                    if(h!=0){
                        mStatusbar.getLayoutParams().height = h;
                    }
                }
            }
            mListView = (RefreshListView) rootView.findViewById(R.id.my_order_list_orders);
            mTab1 = rootView.findViewById(R.id.my_order_tabwidget_1);
            mTab2 = rootView.findViewById(R.id.my_order_tabwidget_2);
            mTab3 = rootView.findViewById(R.id.my_order_tabwidget_3);
            mTab4 = rootView.findViewById(R.id.my_order_tabwidget_4);
            mTab5 = rootView.findViewById(R.id.my_order_tabwidget_5);
            mTabPoint2 = (TextView) rootView.findViewById(R.id.my_order_tabwidget_2_point);
            mTabPoint3 = (TextView) rootView.findViewById(R.id.my_order_tabwidget_3_point);
            mTabPoint5 = (TextView) rootView.findViewById(R.id.my_order_tabwidget_5_point);
            mTab1.setOnClickListener(this);
            mTab2.setOnClickListener(this);
            mTab3.setOnClickListener(this);
            mTab4.setOnClickListener(this);
            mTab5.setOnClickListener(this);
            mListView.initFooterView();
            // The adapter's callback always reloads the current tab from offset 0 with the
            // standard page size.
            mGuestOrderAdapter = new OrderAdapter(mContext, orders, () -> loadOrderData(true));
            mListView.setAdapter(mGuestOrderAdapter);
            mListView.setOnRefreshListener(new MyRefreshListene());
            mListView.setOnItemClickListener(new MyOnItemClickListener());
            mListView.setOverShowMoreView(true);
            // Highlights the tab for the initial state. Any state without its own tab is coerced
            // to ALL.
            switch (mState) {
                case PENDING_PAY:
                    mTab2.setSelected(true);
                    break;
                case ONGOING2:
                    mTab3.setSelected(true);
                    break;
                case COMPLETED:
                    mTab4.setSelected(true);
                    break;
                case PENDING_COMMENT:
                    mTab5.setSelected(true);
                    break;
                default:
                    mState = OrderManager.OrderState.ALL;
                    mTab1.setSelected(true);
                    break;
            }
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        DaowayApplication.setOrderClickAction("order");
        // The blocking dialog appears only when nothing is displayed yet, so returning to a filled
        // list refreshes without it.
        if (orders==null || orders.size()==0) {
            mProgressBarDialog.show();
        }
        User user = UserManager.getInstance(mContext).getUser();
        // Logged-out users get no request. A logged-in user gets an auto reload from offset 0,
        // sized to cover what was already cached, and the order-change red point is cleared.
        if (user != null) {
            loadOrderData(true, true);
            user.setShowOrderChangeRedPoint(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DaowayApplication.setOrderClickAction("order");
        UserManager.getInstance(mContext).uploadPostEvent(currentPageName());
        // Logged-out users see 0 unread messages. showUnreadMsg also refreshes the cart badge.
        showUnreadMsg(UserManager.getInstance(mContext).getUser() == null ? 0 : ((MainActivity)mContext).getUnreadMsgCount());
    }

    @Override
    public String currentPageName() {
        return OrdersFragment.class.getSimpleName();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Mirrors onResume for show/hide fragment transactions, where onResume is not called
        // again.
        if(!hidden){
            if(getActivity()!=null){
                ((MainActivity)getActivity()).setStatusbar(true);
            }
            DaowayApplication.setOrderClickAction("order");
            UserManager.getInstance(mContext).uploadPostEvent(currentPageName());
            showUnreadMsg(UserManager.getInstance(mContext).getUser() == null ? 0 : ((MainActivity)mContext).getUnreadMsgCount());
        }
    }

    @Override
    public void onDestroyView() {
        // Because rootView is reused, it must leave its old container here. A View can have only
        // one parent, so re-adding it in the next onCreateView would otherwise throw.
        if(rootView!=null){
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        super.onDestroyView();
    }

    /**
     * Plain loads always request 20 orders.
     */
    private void loadOrderData(boolean loadNew) {
        loadOrderData(loadNew, false);
    }

    private void loadOrderData(boolean loadNew, final boolean autoLoad) {
        // The cached count must be read before the clear below, or a fresh auto load would see 0.
        // For example, with 45 cached an auto load requests 45, with 12 cached it requests 20, and
        // a non-auto load always requests 20.
        int req_count = orderInstance.getMyOrdersForBuyer(mClickState).size();
        // 自动加载时至少重新加载已缓存的订单数量
        req_count = (autoLoad ? (req_count > 20 ? req_count : 20) : 20);
        // A fresh load empties the manager's cache for the requested state and starts at offset 0.
        // Load-more starts at the number already cached.
        if (loadNew) {
            currCount = 0;
            orderInstance.getMyOrdersForBuyer(mClickState).clear();
        } else {
            currCount = orderInstance.getMyOrdersForBuyer(mClickState).size();
        }

        // Captures the state this request is for. The callback compares it to the live mClickState
        // so that a late reply for an abandoned tab cannot overwrite the list.
        final OrderManager.OrderState requestState = mClickState;
        orderInstance.loadMyOrdersForBuyer(currCount, req_count,
                requestState, new MyDownloadListener() {

                    @Override
                    public void onSuccess(JSONObject result) {
                        if (requestState != mClickState) {
                            return;
                        }
                        JSONArray jsonArrayData = result.optJSONArray("data");
                        // The displayed tab changes only here, after data arrives, so the
                        // highlight and the list stay in step.
                        mState = mClickState;
                        if (mState == OrderManager.OrderState.ALL) {
                            setBtnSelected(mTab1);
                        } else if (mState == OrderManager.OrderState.PENDING_PAY) {
                            setBtnSelected(mTab2);
                        } else if (mState == OrderManager.OrderState.ONGOING2) {
                            setBtnSelected(mTab3);
                        } else if (mState == OrderManager.OrderState.COMPLETED) {
                            setBtnSelected(mTab4);
                        } else if (mState == OrderManager.OrderState.PENDING_COMMENT) {
                            setBtnSelected(mTab5);
                        }

                        // Badge counts are read from "pending_pay", "onging" and
                        // "pending_comment". A missing key gives 0 through optInt, which hides
                        // that badge.
                        int unconfirm = result.optInt("pending_pay");
                        if (unconfirm > 0) {
                            mTabPoint2.setText(String.valueOf(unconfirm));
                            mTabPoint2.setVisibility(View.VISIBLE);
                        } else {
                            mTabPoint2.setVisibility(View.GONE);
                        }
                        int onging = result.optInt("onging");
                        if (onging > 0) {
                            mTabPoint3.setText(String.valueOf(onging));
                            mTabPoint3.setVisibility(View.VISIBLE);
                        } else {
                            mTabPoint3.setVisibility(View.GONE);
                        }
                        int outof_date = result.optInt("pending_comment");
                        if (outof_date > 0) {
                            mTabPoint5.setText(String.valueOf(outof_date));
                            mTabPoint5.setVisibility(View.VISIBLE);
                        } else {
                            mTabPoint5.setVisibility(View.GONE);
                        }

                        // Parsed orders are appended to the manager's per-state list. After a
                        // fresh load it was emptied, so the list ends up holding every page
                        // fetched since.
                        ArrayList<Order> modifyOrders = orderInstance.getMyOrdersForBuyer(mState);
                        if (jsonArrayData != null) {
                            Gson gson = new Gson();
                            for (int i = 0; i < jsonArrayData.length(); i++) {
                                JSONObject jsonobj = jsonArrayData.optJSONObject(i);
                                Order newOrder = gson.fromJson(jsonobj
                                        .toString(), Order.class);
                                modifyOrders.add(newOrder);
                            }
                        }
                        // Passes whether this page grew the list. For example, with currCount 20
                        // and 40 orders now it is true, and with 20 and still 20 it is false.
                        // currCount then becomes the new total.
                        int req_count = modifyOrders.size();
                        mListView.onLoadFinish(currCount < req_count);
                        currCount = req_count;

                        mListView.onRefreshFinish();
                        // Refilled in place because the adapter holds this exact list.
                        orders.clear();
                        orders.addAll(modifyOrders);
                        User mUser = UserManager.getInstance(mContext).getUser();
                        // Looks up the stored user info by id so the adapter can show the current
                        // phone. Nothing changes if either lookup returns null.
                        if(mUser!=null){
                            mUser = UserManager.getInstance(mContext).getUserInfo(mUser.getUserId());
                            if(mUser!=null)
                            mGuestOrderAdapter.refreshUserPhone(mUser.getPhone());
                        }
                        mGuestOrderAdapter.notifyDataSetChanged();
                        // The empty-state image shows only when the state has no orders at all,
                        // not when a single page returns nothing.
                        if (modifyOrders.size() == 0) {
                            mImgNoOrder.setVisibility(View.VISIBLE);
                        } else {
                            mImgNoOrder.setVisibility(View.INVISIBLE);
                        }
                        noNetworkView.setVisibility(View.GONE);
                        mProgressBarDialog.cancel();
                    }

                    @Override
                    public void onFail(String error) {
                        // The no-network view appears only when the device has no connection.
                        // Other errors just show the toast and hide it.
                        MyToast.showToast(mContext, error);
                        if (noNetworkView != null) {
                            boolean isNoConnection = !CommonUtils.isNetWorkConnected(mContext);
                            noNetworkView.setVisibility(isNoConnection ? View.VISIBLE : View.GONE);
                        }
                        if (mProgressBarDialog != null)
                            mProgressBarDialog.cancel();
                        if (mListView != null) {
                            // Ends both the load-more and refresh indicators so the list can
                            // accept another pull or scroll.
                            mListView.onLoadFinish(true);
                            mListView.onRefreshFinish();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before the click is recorded or handled.
        if(Util.isFastDoubleClick()) return;
        Intent intent;
        saveClickAction(getClass().getSimpleName(),v.getId());
        switch (v.getId()) {
            case R.id.my_order_btn_refresh:
                mProgressBarDialog.show();
                loadOrderData(true);
                break;
            case R.id.my_order_image_chat:
                // Chat and cart are gated on isLogin; on failure nothing else happens.
                if(!isLogin()) return;
                intent = new Intent(mContext, MsgListActivity.class);
                startActivity(intent);
                break;
            case R.id.my_order_image_cart:
                if(!isLogin()) return;
                DaowayApplication.setOrderClickAction("cart");
                intent = new Intent(mContext, MyCartActivity.class);
                startActivity(intent);
                break;
            case R.id.my_order_tabwidget_1:
                // Compares against the displayed tab, not the requested one. A tap on a different
                // tab while a load is pending therefore still issues a new request.
                if (mState == OrderManager.OrderState.ALL) {
                    return;
                }
                onEvent("Management_order-all");
                checkTab(OrderManager.OrderState.ALL);
                break;
            case R.id.my_order_tabwidget_2:
                if (mState == OrderManager.OrderState.PENDING_PAY) {
                    return;
                }
                checkTab(OrderManager.OrderState.PENDING_PAY);
                break;
            case R.id.my_order_tabwidget_3:
                if (mState == OrderManager.OrderState.ONGOING2) {
                    return;
                }
                checkTab(OrderManager.OrderState.ONGOING2);
                break;
            case R.id.my_order_tabwidget_4:
                if (mState == OrderManager.OrderState.COMPLETED) {
                    return;
                }
                onEvent("Management_order-on");
                checkTab(OrderManager.OrderState.COMPLETED);
                break;
            case R.id.my_order_tabwidget_5:
                if (mState == OrderManager.OrderState.PENDING_COMMENT) {
                    return;
                }
                onEvent("Management_order-end");
                checkTab(OrderManager.OrderState.PENDING_COMMENT);
                break;
        }
    }

    /**
     * Resets the offset and the list's load state, shows the dialog and fetches the first page of
     * mClickState.
     */
    private void changeData() {
        currCount = 0;
        mListView.onLoadFinish(true);
        mProgressBarDialog.show();
        loadOrderData(true);
    }

    /**
     * Clears all five tabs, then selects the given one, so exactly one tab is highlighted.
     */
    private void setBtnSelected(View v) {
        mTab1.setSelected(false);
        mTab2.setSelected(false);
        mTab3.setSelected(false);
        mTab4.setSelected(false);
        mTab5.setSelected(false);
        v.setSelected(true);
    }

    /**
     * The local mTab2 shadows the field and holds the target tab for whichever state is chosen.
     * States without a tab return with nothing changed. If the view is not built yet, mClickState
     * is still updated, so the next onStart load fetches that state.
     */
    public void checkTab(OrderManager.OrderState clickState) {
        View mTab2;
        switch (clickState) {
            case PENDING_PAY:
                mClickState=clickState;
                mTab2=this.mTab2;
                break;
            case ONGOING2:
                mClickState=clickState;
                mTab2=this.mTab3;
                break;
            case COMPLETED:
                mClickState=clickState;
                mTab2=this.mTab4;
                break;
            case PENDING_COMMENT:
                mClickState=clickState;
                mTab2=this.mTab5;
                break;
            case ALL:
                mClickState=clickState;
                mTab2=this.mTab1;
                break;
            default:return;
        }

        if(mTab2==null||mListView==null)return;
        setBtnSelected(mTab2);
        // Scrolls back to the top before the new state's data replaces the list.
        mListView.setSelection(0);
        changeData();
    }

    private class MyOnItemClickListener implements
            android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Position 0 is skipped and rows map to orders at position - 1, so the list's first
            // row is not an order. Positions beyond the list are ignored.
            if (position == 0 || position > orders.size())
                return;
            Order modifyOrder = orders.get(position - 1);

            Intent intent = new Intent();
            // The detail screen receives the order id under "myOrderId" and is started with
            // request code 321.
            intent.putExtra("myOrderId", modifyOrder.getOrderId());
            intent.setClass(mContext, GuestOrderActivity.class);
            startActivityForResult(intent, 321);
        }

    }

    /**
     * Hides the badge at 0 but still sets its text. It always refreshes the cart count too, which
     * is how onResume and onHiddenChanged update both badges.
     */
    public void showUnreadMsg(int unreadMsg){
        if(tvMsgNum!=null){
            if(unreadMsg > 0)
                tvMsgNum.setVisibility(View.VISIBLE);
            else
                tvMsgNum.setVisibility(View.GONE);
            tvMsgNum.setText(String.valueOf(unreadMsg));
        }
        refreshCartGoodsCount();
    }

    public void refreshCartGoodsCount(){
        // mContext is set only in onCreate, so calls made before then do nothing.
        if(mContext==null)return;
        int goodTotalCount = CartManager.getInstance(mContext).getGoodsTotalCount();
        if (goodTotalCount > 0) {
            // Counts above 999 show as "999+": 1000 gives "999+", 999 gives "999".
            if(goodTotalCount >999)
                tvCartNum.setText("999+");
            else
                tvCartNum.setText(String.valueOf(goodTotalCount));
            tvCartNum.setVisibility(View.VISIBLE);
        } else {
            tvCartNum.setVisibility(View.GONE);
        }
    }

    /**
     * A pull reloads from offset 0, and a scroll to the end appends from currCount using the plain
     * 20-item page.
     */
    public class MyRefreshListene implements RefreshListView.OnRefreshListener {

        @Override
        public void onRefresh() {
            loadOrderData(true);
        }

        @Override
        public void onLoadMoreData() {
            loadOrderData(false);
        }
    }

    public interface OnRefreshOrdersListener {
        void onRefresh();
    }
}
