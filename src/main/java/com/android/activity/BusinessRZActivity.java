/*
 * Shows a service's certification images, one above another, each stretched to the full screen
 * width. onCreate prepares the views, image options and screen width. Each onResume then calls
 * loadData, which requests the image list for the service id and, on success, fills imgList.
 * refreshData then rebuilds the layout from imgList through setImgsView. The progress dialog is
 * shown at the start of every load and closed by whichever callback ends it.
 */
package com.android.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.application.DaowayApplication;
import com.android.bean.Img;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商家认证
 */
public class BusinessRZActivity extends MyBaseActivity {
    /**
     * Id of the service whose images are shown; it goes into both the request URL and the task id.
     */
    private String serviceId;
    private LinearLayout rzLayout;
    /**
     * Created on the first successful load and cleared, not replaced, on each later one, so it
     * holds only the newest response.
     */
    private ArrayList<Img> imgList;
    private MyProgressBarDialog mProgressBarDialog;

    private DisplayImageOptions options;

    /**
     * Pixel width each image is scaled to; set in onCreate, which runs before the first onResume
     * load.
     */
    private int screenWidth;

    /**
     * Runs on every onResume, so coming back to this screen fetches the images again.
     */
    private void loadData() {
        mProgressBarDialog.show();
        String url = DaowayApplication.BASE_URL + "/daoway/rest/service/company_imgs/"
                + serviceId;

        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadBusinessRz";
        task.mId = "loadBusinessRz" + serviceId;
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                JSONArray data = responseObject.optJSONArray("data");
                // A missing or empty data array still leaves the list empty, so refreshData hides
                // the layout.
                if (imgList == null) {
                    imgList = new ArrayList<Img>();
                } else {
                    imgList.clear();
                }
                if (data != null && data.length() > 0) {
                    Gson gson = new Gson();
                    Img mImg;
                    for (int i = 0; i < data.length(); i++) {
                        // Each element is turned back into JSON text and mapped onto Img by Gson,
                        // by field name.
                        mImg = gson.fromJson(data.opt(i).toString(), Img.class);
                        imgList.add(mImg);
                    }
                }
                refreshData();
            }

            @Override
            public void onFail(String errorMessage) {
                MyToast.showToast(BusinessRZActivity.this,
                        errorMessage);
                // On failure the list and the layout keep whatever an earlier load put there.
                if (mProgressBarDialog != null) {
                    mProgressBarDialog.cancel();
                }
            }
        });
    }

    public void refreshData() {
        if (mProgressBarDialog != null) {
            mProgressBarDialog.cancel();
        }

        if (imgList != null && imgList.size() > 0) {
            rzLayout.setVisibility(View.VISIBLE);
            // Old image views are removed first so repeated loads do not stack duplicates.
            rzLayout.removeAllViews();
            setImgsView();
        } else {
            rzLayout.removeAllViews();
            rzLayout.setVisibility(View.GONE);
        }
    }

    private void setImgsView() {
        int marginTop = DisplayUtil.dip2px(BusinessRZActivity.this, 10);
        for (Img mImg : imgList) {
            // Example: with screenWidth 1080 and an image 540 wide and 300 high, ratio is 2.0 and
            // the view is 1080 by 600, which keeps the aspect ratio.
            float ratio = (float) screenWidth / mImg.getWidth();
            int mwidth = screenWidth;
            int mhheight = (int) (ratio * mImg.getHeight());
            ImageView img = new ImageView(BusinessRZActivity.this);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewGroup.LayoutParams lP = new ViewGroup.LayoutParams(mwidth, mhheight);
            // The top padding lies inside the computed height, so the picture gets 10dp less
            // height and FIT_XY stretches it to fill what is left.
            img.setPadding(0, marginTop, 0, 0);
            img.setLayoutParams(lP);
            ImageLoader.getInstance().displayImage(mImg.getImg(), img, options);
            rzLayout.addView(img);
        }
    }

    @Override
    protected void myOnClick(View v) {
        if (v.getId() == R.id.business_rz_back) {
            finish();
        }
    }

    @Override
    protected String currentActivityName() {
        return BusinessRZActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_rz);

        // Without a service id there is nothing to load, so the splash screen is opened and this
        // screen closes (onResume, which loads, does not run).
        serviceId = getIntent().getStringExtra("serviceId");
        if (serviceId == null) {
            openSplash();
            finish();
            return;
        }

        findViewById(R.id.business_rz_back).setOnClickListener(this);

        rzLayout = (LinearLayout) findViewById(R.id.business_rz_layout);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default).cacheInMemory(false)
                .cacheOnDisk(true).considerExifParams(true).build();

        screenWidth = Util.getScreenWidth(BusinessRZActivity.this);

        mProgressBarDialog = new MyProgressBarDialog(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        loadData();
    }
}
