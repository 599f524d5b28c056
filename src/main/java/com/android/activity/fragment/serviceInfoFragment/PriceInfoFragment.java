/*
 * Shows a service's price details either as up to six labelled text rows or, when text mode is
 * off, as an order-notice block, followed by a vertical stack of images scaled to the screen
 * width. The host stores data through setTextStr, setImgList and setShowText, then calls
 * refreshData to push it into the views. refreshData does nothing until onCreateView has inflated
 * the layout. onCreate prepares the image options and screen width that setImgsView later uses.
 * The inflated root is kept and returned on later onCreateView calls, so views are looked up only
 * once.
 */
package com.android.activity.fragment.serviceInfoFragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.activity.BannerWebviewActivity;
import com.android.activity.BaseFragment;
import com.android.bean.Img;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.LargeImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

/**
 * 文件描述:
 * Fragment,显示服务是价格
 */
public class PriceInfoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Container for the image stack; refreshData also treats its null value as the sign that the
     * layout has not been inflated yet.
     */
    private LinearLayout layoutImgs;

    /**
     * Rows layout1 to layout6 pair by number with tv1 to tv6 and str1 to str6; setTextLayout shows
     * a row only when its string holds a usable value.
     */
    private View layout1;
    private View layout2;
    private View layout3;
    private View layout4;
    private View layout5;
    private View layout6;
    private View orderNoticeLayout;
    private TextView tvOrderNotice;
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private TextView tv4;
    private TextView tv5;
    private TextView tv6;
    private View tvBottom;

    private String str1;
    private String str2;
    private String str3;
    private String str4;
    private String str5;
    private String str6;

    //展示的图片集合
    private ArrayList<Img> imgList;

    /**
     * Built once in onCreate with memory and disk caching; RGB_565 uses two bytes per pixel
     * instead of four for the possibly tall images, and the loader applies no scaling of its own.
     */
    private DisplayImageOptions options;

    //屏幕宽度
    private int screenWidth;

    //标记是显示图片,还是显示文本
    //默认是显示文本
    private boolean isShowText = true;

    /**
     * Kept across view recreation so inflation, lookups and the click binding happen only on the
     * first onCreateView call.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.NONE)
                .build();

        // Read once here; setImgsView scales every image to this width.
        screenWidth = Util.getScreenWidth(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sf_price_info, container, false);

            layoutImgs = (LinearLayout) rootView.findViewById(R.id.sf_price_info_layout_imgs);

            layout1= rootView.findViewById(R.id.sf_price_info_layout_1);
            layout2= rootView.findViewById(R.id.sf_price_info_layout_2);
            layout3= rootView.findViewById(R.id.sf_price_info_layout_3);
            layout4= rootView.findViewById(R.id.sf_price_info_layout_4);
            layout5= rootView.findViewById(R.id.sf_price_info_layout_5);
            layout6= rootView.findViewById(R.id.sf_price_info_layout_6);

            tv1 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_1);
            tv2 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_2);
            tv3 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_3);
            tv4 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_4);
            tv5 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_5);
            tv6 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_6);

            tvBottom = rootView.findViewById(R.id.sf_price_info_tv_bottom);

            orderNoticeLayout = rootView.findViewById(R.id.f_sp_info_order_notice_layout);
             tvOrderNotice = (TextView) rootView.findViewById(R.id.f_sp_info_tv_order_notice);

            //下单须知的底部点击事件
            rootView.findViewById(R.id.f_sp_info_order_notice_btn_sm).setOnClickListener(
                    v -> {
                        // Ignores rapid repeat taps so the notice page is not opened twice.
                        if (Util.isFastDoubleClick()){
                            return;
                        }
                        // Opens the order-notice page in the web activity, which receives the page
                        // address under the "url" extra.
                        Intent service_intent = new Intent(getActivity(), BannerWebviewActivity.class);
                        service_intent.putExtra("url", "http://www.service.example/h5/xuzhi.html");
                        startActivity(service_intent);
                    }
            );

        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this page by name each time it resumes, including on return from the notice
        // page.
        UserManager.getInstance(getActivity()).uploadPostEvent(currentPageName());
    }



    @Override
    public void onClick(View v) {
    }

    /**
     * 刷新数据
     */
    public void refreshData(String orderNotice) {
        // When called before onCreateView, the call is dropped; the stored data stays in fields
        // until a later refresh.
        if (layoutImgs ==null){
            return;
        }
        // Text mode fills the six rows and hides the notice; the other mode leaves the text rows
        // as they were and may show the notice.
        if (isShowText) {
            //设置文本
            setTextLayout();
            //隐藏下单须知
            orderNoticeLayout.setVisibility(View.GONE);
        } else {
            //设置下单须知
            if(!TextUtils.isEmpty(orderNotice)&&!TextUtils.isEmpty(orderNotice.trim())
                    &&!"null".equals(orderNotice)){
                // Reached only for a notice with non-blank content that is not the literal text
                // "null"; otherwise the block keeps whatever visibility it already had.
                orderNoticeLayout.setVisibility(View.VISIBLE);
                tvOrderNotice.setText(orderNotice);
            }
        }

        // Images are optional in both modes; with a null or empty list the container keeps its
        // layout-defined visibility.
        if(imgList != null && imgList.size() > 0) {
            layoutImgs.setVisibility(View.VISIBLE);
            //设置图片
            setImgsView();
        }
        tvBottom.setVisibility(View.VISIBLE);
    }


    /**
     * 设置显示图片
     */
    private void setImgsView() {
        // Images are added only once per view. After the container has children, later refreshes
        // keep the first list, even if setImgList has supplied a new one since.
        if (layoutImgs.getChildCount() > 0) {
            //如果已经存在了,就不需要重新添加了
            return;
        }
        layoutImgs.removeAllViews();
        for (Img img : imgList) {
            //获取图片加载完后的宽高转换因子
            float bfb = (float) screenWidth / img.getWidth();
            // Height keeps the image's aspect ratio at full screen width: with screenWidth 1080
            // and an image of 540 by 800, bfb is 2.0 and imgHeight is 1600. Since 1600 exceeds
            // 1080, setWH receives 1080 while the layout params below use 1600.
            int imgHeight = (int) (img.getHeight() * bfb);

            LargeImageView largeImageView = new LargeImageView(getActivity());
            //设置此控件的宽高
            largeImageView.setWH(screenWidth, imgHeight > screenWidth ? screenWidth : imgHeight);
            //设置背景,用于显示图片之前显示
            largeImageView.setBackgroundResource(R.color.view_bg_6);
            largeImageView.setMinScale(bfb);
            //这里必须设置为FIT_XY
            largeImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            largeImageView.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, imgHeight));
            // Loading is asynchronous, so the background colour set above shows until the bitmap
            // arrives.
            ImageLoader.getInstance().displayImage(img.getImg(), largeImageView, options);
            layoutImgs.addView(largeImageView);
        }

    }

    /**
     * 设置文本
     */
    private void setTextLayout() {
        // Each row is shown only for a non-empty value other than the literal "null", and hidden
        // otherwise, so a refresh with fewer values clears rows shown earlier.
        if(!TextUtils.isEmpty(str1) && !TextUtils.equals("null", str1)){
            layout1.setVisibility(View.VISIBLE);
            tv1.setText(str1);
        }else{
            layout1.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(str2) && !TextUtils.equals("null", str2)){
            layout2.setVisibility(View.VISIBLE);
            // Only the second value gets a unit suffix appended after the number, so a value of 30
            // shows as 30 followed by the suffix.
            tv2.setText(String.format("%s分钟", str2));
        }else{
            layout2.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(str3) && !TextUtils.equals("null", str3)){
            layout3.setVisibility(View.VISIBLE);
            tv3.setText(str3);
        }else{
            layout3.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(str4) && !TextUtils.equals("null", str4)){
            layout4.setVisibility(View.VISIBLE);
            tv4.setText(str4);
        }else{
            layout4.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(str5) && !TextUtils.equals("null", str5)){
            layout5.setVisibility(View.VISIBLE);
            tv5.setText(str5);
        }else{
            layout5.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(str6) && !TextUtils.equals("null", str6)){
            layout6.setVisibility(View.VISIBLE);
            tv6.setText(str6);
        }else{
            layout6.setVisibility(View.GONE);
        }
    }

    @Override
    public String currentPageName() {
        return PriceInfoFragment.class.getSimpleName();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Stores the reference as given; it takes effect at the next refreshData, and only if no
     * images have been added to the view yet.
     */
    public void setImgList(ArrayList<Img> imgList) {
        this.imgList = imgList;
    }

    /**
     * Selects the branch refreshData takes; the field defaults to text mode.
     */
    public void setShowText(boolean isShowText) {
        this.isShowText = isShowText;
    }

    /**
     * 设置文本数据
     * @param str1
     * @param str2
     * @param str3
     * @param str4
     * @param str5
     * @param str6
     */
    public void setTextStr(String str1, String str2, String str3, String str4, String str5, String str6) {
        // Values are only stored; nothing is redrawn until refreshData runs setTextLayout.
        this.str1 = str1;
        this.str2 = str2;
        this.str3 = str3;
        this.str4 = str4;
        this.str5 = str5;
        this.str6 = str6;
    }

}
