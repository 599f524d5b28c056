/*
 * Lists the signed-in user's demands page by page in a pull-to-refresh list, and lets each one be
 * cancelled, deleted or completed after a confirmation. onCreate wires the list's refresh and
 * load-more callbacks to loadDemands, which replaces or extends mDemands. The adapter holds that
 * same list, so every change is followed by notifyDataSetChanged. Row actions go from the adapter
 * to showDeleteDemandDialog and then to handleDemand, which posts the action and then either drops
 * the row locally or reloads from the first page. If no user is in memory, a local login is tried
 * first, and a failed login sends the user back to the splash screen.
 */
package com.android.activity;

import android.os.Bundle;
import android.view.View;

import com.android.adapter.MyDemandAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.Demand;
import com.android.bean.User;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * My published demands with the offers recommended for them, 20 a page from
 * GET orders/{userId}/direct_booking?start&size (data: [Demand]). A demand can be
 * cancelled, deleted or marked complete: POST orders/{userId}/direct_booking/{id}/cancel|delete|complete.
 */
public class MyDemandActivity extends MyBaseActivity {
    /**
     * Indexed directly by the action type: 1 gives "cancel", 2 gives "delete" and 3 gives
     * "complete". The chosen entry becomes the last path segment of the request URL.
     */
    private static final String[] ACTIONS = {"", "cancel", "delete", "complete"};
    /**
     * Holds the confirmation title for each action type, indexed the same way as ACTIONS.
     */
    private static final String[] QUESTIONS = {"", "确定要取消该需求吗？", "确定要删除该需求吗？", "确定该需求已完成吗？"};
    /**
     * Shared with the adapter, which was built on this same list, so the list is changed in place
     * and never replaced.
     */
    private final ArrayList<Demand> mDemands = new ArrayList<>();
    private MyDemandAdapter mAdapter;
    private RefreshListView mListView;
    private View mLayoutNoData;
    private MyProgressBarDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_demand);
        mProgressDialog = new MyProgressBarDialog(this);
        findViewById(R.id.my_demand_btn_back).setOnClickListener(this);
        mLayoutNoData = findViewById(R.id.my_demand_layout_no_data);
        mListView = findViewById(R.id.my_demand_listview);
        mListView.initFooterView();
        mAdapter = new MyDemandAdapter(this, mDemands);
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDemands(true);
            }

            @Override
            public void onLoadMoreData() {
                loadDemands(false);
            }
        });
        // Loads the first page as soon as the screen opens.
        loadDemands(true);
    }

    /**
     * When isRefresh is true, the list is replaced by the first page; when it is false, the next
     * page is appended after the rows already held.
     */
    private void loadDemands(final boolean isRefresh) {
        User user = UserManager.getInstance(this).getUser();
        // With no user in memory, the request waits for a local login and is then retried with the
        // same isRefresh. If that login fails, the screen is closed and the splash is opened
        // instead.
        if (user == null) {
            UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadDemands(isRefresh);
                }

                @Override
                public void onFail(String msg) {
                    openSplash();
                    finish();
                }
            });
            return;
        }
        // The offset is the number of rows already held. For example, after two full pages start
        // is 40, so the request asks for the 20 rows from offset 40.
        int start = isRefresh ? 0 : mDemands.size();
        DownloadTask task = new DownloadTask();
        task.mUrl = DaowayApplication.BASE_URL + "/daoway/rest/orders/" + user.getUserId()
                + "/direct_booking?start=" + start + "&size=20";
        task.mIsSimple = true;
        task.mTag = "loadMyDemands";
        // The id includes the offset, so requests for different pages get different ids.
        task.mId = "loadMyDemands" + start;
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        mProgressDialog.show();
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                mProgressDialog.cancel();
                JSONArray array = json.optJSONArray("data");
                // The list is cleared only once the refreshed page arrives, so the old rows stay
                // visible while it loads.
                if (isRefresh) {
                    mDemands.clear();
                }
                Gson gson = new Gson();
                // A missing "data" array adds nothing, but the adapter and empty view are still
                // updated. On a refresh this leaves the list empty.
                for (int i = 0; array != null && i < array.length(); i++) {
                    mDemands.add(gson.fromJson(array.optJSONObject(i).toString(), Demand.class));
                }
                mAdapter.notifyDataSetChanged();
                mLayoutNoData.setVisibility(mDemands.isEmpty() ? View.VISIBLE : View.GONE);
                mListView.onRefreshFinish();
                // More pages are offered only when this page was full. A page of 20 rows keeps
                // load-more on, while 19 or fewer marks the end.
                mListView.onLoadFinish(array != null && array.length() >= 20);
            }

            @Override
            public void onFail(String msg) {
                mProgressDialog.cancel();
                MyToast.showToast(MyDemandActivity.this, msg);
                mListView.onRefreshFinish();
                // On failure load-more stays enabled, so scrolling again retries.
                mListView.onLoadFinish(true);
            }
        });
    }

    /**
     * Asks, then acts on the demand at this row of the adapter: type 1 cancels it, 2 deletes it,
     * 3 marks it complete.
     */
    public void showDeleteDemandDialog(int position, final int type) {
        // Returns early when the adapter gives no demand for this position.
        Demand demand = mAdapter.getItemDemand(position);
        if (demand == null) {
            return;
        }
        // The id is read now, so the later confirmation acts on this demand even if the list
        // changes before the button is pressed.
        final String demandId = demand.getId();
        final MyAlertDialog dialog = new MyAlertDialog(this);
        dialog.setTitle(QUESTIONS[type]);
        dialog.setNegativeButton("取消", null);
        dialog.setPositiveButton("确定", v -> {
            dialog.dismiss();
            handleDemand(demandId, type);
        });
    }

    /**
     * Posts the chosen action for one demand. Nothing is sent when no user is signed in.
     */
    private void handleDemand(final String demandId, final int type) {
        User user = UserManager.getInstance(this).getUser();
        if (user == null) {
            return;
        }
        RequestParams params = new RequestParams();
        params.setPost(true);
        params.addBodyParameter("userId", user.getUserId());
        DownloadTask task = new DownloadTask();
        task.mUrl = DaowayApplication.BASE_URL + "/daoway/rest/orders/" + user.getUserId() + "/direct_booking/"
                + demandId + "/" + ACTIONS[type];
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = params;
        task.mTag = "handleDemand";
        // The id combines the demand id and the type; for example, demand "7" with type 3 gives
        // "handleDemand73".
        task.mId = "handleDemand" + demandId + type;
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        mProgressDialog.show();
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                mProgressDialog.cancel();
                // Any voice playback in the list is stopped before the rows change.
                mAdapter.stopPlayVoice();
                // A deleted demand is removed locally by id without another request. For cancel
                // and complete, the list is reloaded from the first page instead.
                if (type == 2) {
                    for (int i = 0; i < mDemands.size(); i++) {
                        if (demandId.equals(mDemands.get(i).getId())) {
                            mDemands.remove(i);
                            break;
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    mLayoutNoData.setVisibility(mDemands.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    loadDemands(true);
                }
            }

            @Override
            public void onFail(String msg) {
                mProgressDialog.cancel();
                MyToast.showToast(MyDemandActivity.this, msg);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Voice playback stops when the screen leaves the foreground.
        mAdapter.stopPlayVoice();
    }

    @Override
    protected void myOnClick(View v) {
        if (v.getId() == R.id.my_demand_btn_back) {
            finish();
        }
    }

    @Override
    protected String currentActivityName() {
        return MyDemandActivity.class.getSimpleName();
    }
}
