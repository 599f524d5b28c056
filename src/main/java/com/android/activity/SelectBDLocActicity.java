/*
 * Lets the user pick a community near a coordinate passed in the intent. It asks CommunityManager
 * for nearby Baidu points of interest, shows each as a tappable row and appends a fallback row
 * that has no point. Tapping a row with a point asks the server for the community at that map
 * spot, while the fallback row asks for the experience community. Both requests share
 * intoCommunityListener, which hands the result to intoCommunity; that loads the supermarket info,
 * stores it in CommunityManager, returns RESULT_OK and finishes. The progress dialog is shown
 * before the first request, and each ending branch cancels it.
 */
package com.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bean.Community;
import com.android.bean.LocationBaiduApi;
import com.android.bean.SupermarketInfo;
import com.android.control.community.CommunityManager;
import com.android.control.tool.MyBaiduApiDownloadListener;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class SelectBDLocActicity extends MyBaseActivity{

    private LinearLayout mLayout;
    private MyProgressBarDialog mProgressBarDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_baidu_location);

        // The extras are keyed "lat" and "lot" and default to 0, which loadBaiduApi treats as
        // having no location.
        double centerLat = getIntent().getDoubleExtra("lat",0);
        double centerLon = getIntent().getDoubleExtra("lot",0);

        findViewById(R.id.select_baidu_location_back).setOnClickListener(this);

        mLayout = findViewById(R.id.select_baidu_location_linearlayout);
        mProgressBarDialog = new MyProgressBarDialog(this);
        loadBaiduApi(centerLat,centerLon);
    }

    /**
     * The entity is stored as the row's tag so the shared click handler can read it back. A null
     * point marks the fallback row, which is routed to openTYCommunity instead of
     * openMapCommunity.
     */
    private View createLocationItemView(LocationBaiduApi.ResultEntity.PoisEntity poisEntity) {
        View view = View.inflate(this, R.layout.location_community_item, null);

        TextView name = view.findViewById(R.id.location_community_name);
        TextView desc = view.findViewById(R.id.location_community_desc);

        name.setText(poisEntity.getName());
        desc.setText(poisEntity.getAddr());

        view.setTag(poisEntity);
        view.setOnClickListener(v -> {
            // Rapid repeat taps are dropped so that a double tap cannot start two community
            // requests at once.
            if (Util.isFastDoubleClick()) {
                return;
            }
            LocationBaiduApi.ResultEntity.PoisEntity entity = (LocationBaiduApi.ResultEntity.PoisEntity) v.getTag();
            if (entity.getPoint() == null) {
                openTYCommunity();
            } else {
                openMapCommunity(entity);
            }
        });
        return view;
    }

    private void loadBaiduApi(double centerLat, double centerLon) {
        // If either coordinate is exactly 0, no request is made. For example, lat 0 with lon 116.4
        // shows only the fallback row.
        if (centerLat != 0 && centerLon != 0) {
            CommunityManager.getInstance(this).loadLocationForBaiduApi(centerLat, centerLon, new MyBaiduApiDownloadListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    LocationBaiduApi locationBaiduApi = new Gson().fromJson(response.toString(), LocationBaiduApi.class);
                    if (mLayout != null) {
                        // The list is cleared before rows are added. A response with an empty POI
                        // list leaves only the fallback row.
                        mLayout.removeAllViews();
                        LocationBaiduApi.ResultEntity resultEntity = locationBaiduApi.getResult();
                        List<LocationBaiduApi.ResultEntity.PoisEntity> poisEntities = resultEntity.getPois();

                        LocationBaiduApi.ResultEntity.AddressComponentEntity addressComponent = resultEntity.getAddressComponent();

                        for (LocationBaiduApi.ResultEntity.PoisEntity poisEntity : poisEntities) {

                            // The shared address component is copied into each POI so that
                            // openMapCommunity can read the city and district from the tapped
                            // entity alone.
                            poisEntity.setCity(addressComponent.getCity());
                            poisEntity.setDistrict(addressComponent.getDistrict());
                            poisEntity.setProvince(addressComponent.getProvince());
                            poisEntity.setStreet(addressComponent.getStreet());

                            mLayout.addView(createLocationItemView(poisEntity));
                        }
                        // The fallback row is added last, so it sits below every result.
                        createDefultItem();
                    }
                }
                @Override
                public void onFail(String des) {
                    if (mLayout != null) {
                        mLayout.removeAllViews();
                        createDefultItem();
                    }
                }
            });
        } else {
            if (mLayout != null) {
                mLayout.removeAllViews();
                createDefultItem();
            }
        }
    }

    private void createDefultItem() {
        // No point is set here, which is what sends a tap on this row to the experience community.
        LocationBaiduApi.ResultEntity.PoisEntity poisEntity = new LocationBaiduApi.ResultEntity.PoisEntity();
        poisEntity.setName("还没找到您的小区？点我进入体验地址");
        poisEntity.setAddr("您还可以拨打400-0000-000添加您的小区");
        mLayout.addView(createLocationItemView(poisEntity));
    }

    private void openMapCommunity(LocationBaiduApi.ResultEntity.PoisEntity entity) {
        Community community = new Community();
        community.setName(entity.getName());
        community.setAddr(entity.getAddr());
        community.setCity(entity.getCity());
        community.setArea(entity.getDistrict());
        // Latitude comes from the point's y and longitude from its x.
        community.setLat(entity.getPoint().getY());
        community.setLot(entity.getPoint().getX());
        // The dialog stays up across both this request and the follow-up in intoCommunity, and is
        // cancelled only when one of them ends.
        mProgressBarDialog.show();
        CommunityManager.getInstance(this).loadCommunityIntoForMap(community, intoCommunityListener());
    }

    private void openTYCommunity() {
        mProgressBarDialog.show();
        CommunityManager.getInstance(this).loadCommunityIntoForTY(intoCommunityListener());
    }

    /**
     * Enters the community the server answers (the experience one, or the one found for a map point).
     */
    private MyDownloadListener intoCommunityListener() {
        // If the response has no "data" object, the dialog closes without a message and the user
        // stays on the list.
        return new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    Community community = new Gson().fromJson(data.toString(), Community.class);
                    intoCommunity(community);
                } else {
                    mProgressBarDialog.cancel();
                }
            }

            @Override
            public void onFail(String des) {
                mProgressBarDialog.cancel();
                MyToast.showToast(SelectBDLocActicity.this, des);
            }
        };
    }

    private void intoCommunity(final Community community) {
        // This second request is keyed by the id of the community the first request returned.
        CommunityManager.getInstance(this).loadCommunityIntoV2(community.getId(), new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                mProgressBarDialog.cancel();
                SupermarketInfo info;
                // When the server sends no data, a bare SupermarketInfo wrapping the already-known
                // community is stored, so the selection still completes.
                if (data == null) {
                    info = new SupermarketInfo();
                    info.setCommunity(community);
                } else {
                    info = new Gson().fromJson(data.toString(), SupermarketInfo.class);
                }
                CommunityManager.getInstance(SelectBDLocActicity.this).setSupermarketInfo(info);
                // RESULT_OK tells the caller that CommunityManager now holds the newly chosen
                // supermarket info.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFail(String des) {
                mProgressBarDialog.cancel();
                MyToast.showToast(SelectBDLocActicity.this, des);
            }
        });
    }

    @Override
    protected void myOnClick(View v) {
        // The back button finishes without setting a result, so the caller sees no successful
        // selection.
        if (v.getId() == R.id.select_baidu_location_back) {
            finish();
        }
    }

    @Override
    protected String currentActivityName() {
        return SelectBDLocActicity.class.getSimpleName();
    }

}
