/*
 * One tab of a paged grid: services sorted by state, or H5 services when state is "lifePlus". Both
 * the grid's load-more listener and refreshData go through loadData, which picks the list and the
 * loader for the mode and offsets by the rows already held. finishLoad then clears isLoading,
 * updates the empty view and redraws. Because refreshData may run before the view exists, it sets
 * wanted, and onCreateView starts the first load when wanted is set.
 */
package com.android.activity.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.android.activity.BaseFragment;
import com.android.activity.MainActivity;
import com.android.adapter.MoreServiceAdapter;
import com.android.adapter.MoreServiceH5Adapter;
import com.android.bean.Service1;
import com.android.bean.ServiceH5;
import com.android.control.service.ServiceManager;
import com.android.control.tool.MyDownloadListener;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * MoreServiceActivity 的一页：按 recommend / new / sale 排序的商家，lifePlus 为H5服务
 */
public class MoreServiceFragment extends BaseFragment {
    private static final int PAGE_SIZE = 20;
    private String state;
    private final ArrayList<Service1> services = new ArrayList<>();
    private final ArrayList<ServiceH5> h5Services = new ArrayList<>();
    private BaseAdapter mAdapter;
    private View rootView, noDataView;
    private MyProgressBarDialog mProgressDialog;
    /**
     * isLoading keeps a second request from starting while one runs. hasMore turns false after a
     * short page, and wanted records that the page was selected.
     */
    private boolean isLoading, hasMore = true, wanted;

    public MoreServiceFragment() {
    }

    @SuppressLint("ValidFragment")
    public MoreServiceFragment(String state) {
        this.state = state;
    }

    private boolean isH5() {
        return TextUtils.equals(state, "lifePlus");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_more_service, container, false);
            noDataView = rootView.findViewById(R.id.more_service_nodata);
            mProgressDialog = new MyProgressBarDialog(getActivity());
            // The adapter type is fixed by the mode when the view is first created.
            mAdapter = isH5() ? new MoreServiceH5Adapter(getActivity(), h5Services) : new MoreServiceAdapter(getActivity(), services);
            GridView gridView = (GridView) rootView.findViewById(R.id.more_service_gridview);
            gridView.setAdapter(mAdapter);
            gridView.setOnScrollListener(new MainActivity.LoadMoreListener(() -> {
                if (hasMore && !isLoading) loadData(false);
            }));
            if (wanted) loadData(true); // 页面创建前已被选中
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        ((ViewGroup) rootView.getParent()).removeView(rootView);
        super.onDestroyView();
    }

    @Override
    public String currentPageName() {
        return MoreServiceFragment.class.getSimpleName();
    }

    /**
     * 页面被选中时调用：首次显示时加载第一页
     */
    public void refreshData() {
        wanted = true;
        // Loads only when both lists are still empty and nothing is in flight, so selecting the
        // page again does not reload it.
        if (services.isEmpty() && h5Services.isEmpty() && !isLoading) loadData(true);
    }

    private void loadData(final boolean refresh) {
        // Returns early before onCreateView has run; because wanted is set, the view creation
        // starts the load instead.
        if (rootView == null) return; // 页面尚未创建
        isLoading = true;
        if (refresh) mProgressDialog.show();
        // For example, with 40 services held, the next page starts at offset 40.
        int start = refresh ? 0 : (isH5() ? h5Services.size() : services.size());
        MyDownloadListener listener = new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                int size;
                if (isH5()) {
                    if (refresh) h5Services.clear();
                    ArrayList<ServiceH5> list = MainActivity.parseList(json, ServiceH5.class);
                    h5Services.addAll(list);
                    size = list.size();
                } else {
                    if (refresh) services.clear();
                    ArrayList<Service1> list = MainActivity.parseList(json, Service1.class);
                    services.addAll(list);
                    size = list.size();
                }
                // A page of 20 or more keeps load-more on, while 19 or fewer ends paging.
                hasMore = size >= PAGE_SIZE;
                finishLoad();
            }

            @Override
            public void onFail(String msg) {
                // A failed load leaves hasMore as it was, so scrolling can try again.
                finishLoad();
                MyToast.showToast(getActivity(), msg);
            }
        };
        if (isH5()) {
            ServiceManager.getInstance(getActivity()).loadHomeH5Services(start, listener);
        } else {
            ServiceManager.getInstance(getActivity()).loadHomeServices(start, state, listener);
        }
    }

    private void finishLoad() {
        isLoading = false;
        mProgressDialog.cancel();
        noDataView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }
}
