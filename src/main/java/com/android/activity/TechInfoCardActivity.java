/*
 * Shows technicians as a swipeable pager of cards, either from the list held by the application
 * object or from nearby recommended technicians fetched from the server, with an optional gender
 * filter. onCreate reads the intent extras, builds the filtered list with siftTechList and
 * attaches the adapter, which builds one card per filtered entry through showTechnicianInfoView.
 * Page changes update currIndex and the favourite and select buttons. A card tap or the select
 * button goes through selectedAndFinish, which maps the index to the full list, stores the list
 * back on the application, then either returns a result or opens the details screen. The favourite
 * button sends an add or delete request and broadcasts REFRESH_TECH_FAVORITE on success.
 */
package com.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewConfigurationCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.application.DaowayApplication;
import com.android.bean.Community;
import com.android.bean.Technician;
import com.android.bean.User;
import com.android.control.community.CommunityManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.imageviewtool.FlexibleRoundedBitmapDisplayer;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen pager of technician cards. currIndex holds the card's index in technicianSiftList
 * while swiping. findRealIndex() turns it into an index in technicianList before it is used for
 * results or the details screen.
 */
public class TechInfoCardActivity extends MyBaseActivity {

    /**
     * Broadcast action sent after a follow or unfollow succeeds; the intent carries the
     * technicianId and isFavorite extras.
     */
    public static final String REFRESH_TECH_FAVORITE = "com.android.daojia.bc.REFRESH_TECH_FAVORITE";

    private ViewPager mViewPager;
    private View rootView, nodataLayout;
    private TextView tvSift, tvFavorite, tvSelect, tvNodata;
    private String serviceName;
    private PopupWindow mPopup;
    private MyPagerAdapter mPagerAdapter;
    /**
     * mProgressDialog is shown only around the favourite request, mProgressBarDialog only around
     * the recommendation load.
     */
    private MyProgressBarDialog mProgressDialog, mProgressBarDialog;
    private DisplayImageOptions optionsCircle;

    //0：全部，1：女性，2：男性
    private int type = 0, currIndex, tvDescMaxlines;
    private boolean isSelection, load_recommend;
    /**
     * technicianList is the full list taken from the application object; technicianSiftList holds
     * references to the same Technician objects that pass the current gender filter, and the
     * adapter pages only over technicianSiftList.
     */
    private ArrayList<Technician> technicianList, technicianSiftList;

    @Override
    protected String currentActivityName() {
        return TechInfoCardActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is written back to the application in selectedAndFinish; a null result is
        // replaced by an empty list below so the filter and adapter always have a list to read.
        technicianList = ((DaowayApplication) getApplication()).getTechnicianList();
        int position = getIntent().getIntExtra("position", 0);
        serviceName = getIntent().getStringExtra("serviceName");
        boolean isShowMenu = getIntent().getBooleanExtra("isShowMenu", false);
        isSelection = getIntent().getBooleanExtra("isSelection", false);
        load_recommend = getIntent().getBooleanExtra("load_recommend", false);

        setContentView(R.layout.activity_tech_info_card);

        optionsCircle = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new FlexibleRoundedBitmapDisplayer(DisplayUtil.dip2px(this, 16), 3))
                .build();

        mProgressDialog = new MyProgressBarDialog(this);

        findViewById(R.id.tech_card_btn_back).setOnClickListener(this);
        rootView = findViewById(R.id.tech_card_root_view);
        nodataLayout = findViewById(R.id.nodata_layout);
        tvNodata = findViewById(R.id.nodata_tv);

        tvSift = findViewById(R.id.tech_card_tv_sift);
        tvFavorite = findViewById(R.id.tech_card_tv_favorite);
        tvSelect = findViewById(R.id.tech_card_tv_select);

        tvSift.setOnClickListener(this);
        tvFavorite.setOnClickListener(this);
        tvSelect.setOnClickListener(this);

        mProgressBarDialog = new MyProgressBarDialog(this);
        // siftTechList must run before the adapter is created because getCount reads
        // technicianSiftList, and after the findViewById calls because it writes to tvNodata and
        // nodataLayout.
        if (technicianList == null) {
            technicianList = new ArrayList<>();
        }
        siftTechList();//筛选前初始化列表

        if (isShowMenu) {
            tvSift.setVisibility(View.VISIBLE);
        }

        mViewPager = (ViewPager) findViewById(R.id.tech_card_viewpager);
        // Keeps up to three cards on each side of the current one built, so neighbouring cards are
        // ready while swiping.
        mViewPager.setOffscreenPageLimit(3);

        mViewPager.setPageMargin(DisplayUtil.dip2px(this, 30));
        setViewPagerListener();//设置卡片滑动监听
        // May reschedule itself until the root view has been measured, so the padding can be
        // applied after the first frame.
        setViewPagerHeight();//设置卡片高度

        mPagerAdapter = new MyPagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        // position indexes the filtered list; with the default type 0 the filtered list is a full
        // copy of technicianList in the same order, so the two indexes match here.
        if (mViewPager.getCurrentItem() != position) {
            mViewPager.setCurrentItem(position, false);
        }

        // In recommend mode the no-data view is hidden while the request runs, so the empty
        // message does not show before results arrive.
        if (load_recommend) {
            TextView tv_title = findViewById(R.id.tech_card_tv_title);
            tv_title.setText("推荐技师");
            nodataLayout.setVisibility(View.GONE);
            //加载附近推荐技师卡片
            loadRecommendTechnician();
        } else {
            // position must lie inside technicianSiftList, otherwise get throws
            // IndexOutOfBoundsException; the buttons then show the starting card's favourite and
            // selected state.
            Technician technician = technicianSiftList.get(position);
            refreshFavoriteStatus(technician.isFavorite());
            refreshSelectedStatus(technician.isSelected());
        }
    }

    /**
     * 设置卡片滑动监听
     */
    private void setViewPagerListener() {
        mViewPager.addOnPageChangeListener(new MyOnPageChangeListener());
        // Paging touch slop scaled for the device; any horizontal movement smaller than this still
        // counts as a tap on the card.
        final int mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(this));
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            // touchFlag 0 means the gesture is still a tap and -1 means a swipe was seen;
            // ACTION_DOWN resets it for every new gesture.
            int touchFlag = 0;
            float x = 0, y = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchFlag = 0;
                        x = event.getX();
                        y = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // With a slop of 16 px, a move of 10 px across and 4 px down stays a tap,
                        // while 10 px across and 12 px down becomes a swipe because the vertical
                        // part is larger.
                        float xDiff = Math.abs(event.getX() - x);
                        float yDiff = Math.abs(event.getY() - y);
                        //移动距离小于滑动阈值时仍视为点击，否则视为滑动
                        if (xDiff < mTouchSlop && xDiff >= yDiff) {
                            touchFlag = 0;
                        } else {
                            touchFlag = -1;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only a gesture that never turned into a swipe, and that
                        // Util.isFastDoubleClick does not reject, opens or returns the current
                        // technician.
                        if (touchFlag == 0 && !Util.isFastDoubleClick()) {
                            //拦截卡片点击事件,查看技师详情
                            selectedAndFinish();
                        }
                        break;
                }
                // Returning false passes every event on to the ViewPager, so swiping still works
                // while taps are also caught here.
                return false;
            }
        });
    }


    /**
     * 设置卡片高度
     */
    private void setViewPagerHeight() {
        if (rootView == null) {
            return;
        }
        // Before layout the measured height is 0, so the method polls every 20 ms until the root
        // view reports a positive height.
        int height = rootView.getMeasuredHeight();
        if (height <= 0) {//重新测量
            new Handler().postDelayed(this::setViewPagerHeight, 20);
            return;
        }
        int screenWidth = Util.getScreenWidth(this);
        // Height over width, e.g. 2160 / 1080 = 2.0, which falls in the ratio <= 2 branch and
        // gives distance 3.
        float ratio = (float) height / screenWidth;

        // Screens with a ratio up to 1.86 keep the padding from the layout.
        if (ratio <= 1.86) {//普通屏幕，不调整
        } else {//全面屏
            int distance;
            if (ratio <= 1.9f) {//18:9
                distance = 2;
            } else if (ratio <= 2) {//18.5:9
                distance = 3;
            } else {//19:9
                distance = 4;
            }
            // With distance 3 the top padding is 3 × 15 dp, the sides 45 dp and the bottom 70 dp +
            // 2 × 15 dp; the larger padding shrinks the card so more of the next card shows on
            // tall screens.
            int dp15 = DisplayUtil.dip2px(this, 15);
            int paddingWidth = dp15 * distance;
            int left = DisplayUtil.dip2px(this, 45);
            int bottom = DisplayUtil.dip2px(this, 70);
            //技师卡片缩小，显示全面屏下一页技师
            mViewPager.setPadding(left, paddingWidth, left, bottom + dp15 * (distance - 1));
        }
    }

    /**
     * 加载附近推荐技师
     */
    private void loadRecommendTechnician() {
        if (mProgressBarDialog != null) {
            mProgressBarDialog.show();//显示进度条
        }
        // The supermarket info and its community are dereferenced directly here, so both must be
        // non-null when recommendations are loaded.
        Community mCommunity = CommunityManager.getInstance(this).getSupermarketInfo().getCommunity();

        StringBuilder number = new StringBuilder();
        number.append(DaowayApplication.BASE_URL);
        number.append("/daoway/rest/technicians/nearby/map");

        // The same community coordinates are sent as both the user's position and the search
        // centre.
        number.append("?userLng=");//用户当前经度
        number.append(mCommunity.getLot());
        number.append("&userLat=");//用户当前纬度
        number.append(mCommunity.getLat());

        number.append("&lng=");//目标经度
        number.append(mCommunity.getLot());
        number.append("&lat=");//目标纬度
        number.append(mCommunity.getLat());

        // A single page of at most 100 results starting at offset 0; no further pages are
        // requested.
        number.append("&start=");//分页起始位置
        number.append(0);
        number.append("&size=");//每页大小
        number.append(100);
        number.append("&isRecommend=");//只返回推荐结果
        number.append(1);

        // A null city is sent as an empty string; the city is URL-encoded as UTF-8, which every
        // Java platform supports.
        try {
            number.append("&city=");
            number.append(URLEncoder.encode(mCommunity.getCity() == null ? "" : mCommunity.getCity(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // mTag and mId name this request for DownloadCenter; cookieStatus and the simple flag are
        // passed through unchanged.
        DownloadTask task = new DownloadTask();
        task.mUrl = number.toString();
        task.mIsSimple = true;
        task.mTag = "loadTechRecommend";
        task.mId = "loadTechRecommend";
        task.cookieStatus = 2;

        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // A missing or empty data array yields an empty list, which still runs the filter
                // below and leaves the no-data view visible.
                JSONArray data = result.optJSONArray("data");
                ArrayList<Technician> technicianArrayList = new ArrayList<>();

                if (data != null && data.length() > 0) {
                    Gson gson = new Gson();
                    for (int i = 0; i < data.length(); i++) {
                        Technician recommendTechnician = gson.fromJson(data.optJSONObject(i).toString(), Technician.class);
                        technicianArrayList.add(recommendTechnician);
                    }
                }

                if (mProgressBarDialog != null) {
                    mProgressBarDialog.cancel();//关闭进度条
                }
                try {
                    // Results are appended to technicianList rather than replacing it, the current
                    // filter is reapplied, and the adapter redraws every card because
                    // getItemPosition returns POSITION_NONE.
                    technicianList.addAll(technicianArrayList);
                    //筛选技师列表
                    siftTechList();
                    mPagerAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String code) {
                // On failure the filter, favourite and select buttons are disabled, so none of
                // them can act on a list that never loaded.
                MyToast.showToast(TechInfoCardActivity.this, code);
                if (mProgressBarDialog != null) {
                    mProgressBarDialog.cancel();//关闭进度条
                }
                if (tvSift != null) {
                    tvSift.setEnabled(false);
                }
                if (tvFavorite != null) {
                    tvFavorite.setEnabled(false);
                }
                if (tvSelect != null) {
                    tvSelect.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In recommend mode the select button goes back to its unselected look every time the
        // screen returns, for example after the details screen is closed.
        if (load_recommend) {
            refreshSelectedStatus(false);
        }
    }

    /**
     * 筛选技师列表，默认全部
     */
    private void siftTechList() {
        // The filtered list is cleared and refilled in place, keeping the order of technicianList.
        if (technicianSiftList == null) {
            technicianSiftList = new ArrayList<>();
        } else {
            technicianSiftList.clear();
        }

        switch (type) {
            case 1://女性
                // Gender is matched by exact string equality, so a technician with a null or other
                // gender appears only under the unfiltered type 0.
                for (Technician technician : technicianList) {
                    if (TextUtils.equals("女", technician.getGender())) {
                        technicianSiftList.add(technician);
                    }
                }
                tvNodata.setText("附近暂无相关推荐技师");
                break;
            case 2://男性
                for (Technician technician : technicianList) {
                    if (TextUtils.equals("男", technician.getGender())) {
                        technicianSiftList.add(technician);
                    }
                }
                tvNodata.setText("附近暂无相关推荐技师");
                break;
            default:
                tvNodata.setText("附近暂无推荐技师");
                technicianSiftList.addAll(technicianList);
                break;
        }

        // The no-data view follows the result size on every refilter, including after
        // recommendations arrive.
        if (technicianSiftList.size() > 0) {
            nodataLayout.setVisibility(View.GONE);
        } else {
            nodataLayout.setVisibility(View.VISIBLE);
        }
    }

    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Returns 0 if the filtered list has not been created yet.
            return technicianSiftList == null ? 0 : technicianSiftList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager destroy and recreate every attached card on
            // notifyDataSetChanged, so a new filter or newly loaded technicians never leave stale
            // cards on screen.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each card is inflated fresh with no view reuse; destroyItem removes it from the
            // container again.
            View mView = View.inflate(TechInfoCardActivity.this, R.layout.layout_fragment_tech_card, null);
            showTechnicianInfoView(mView, technicianSiftList.get(position));
            container.addView(mView);
            return mView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {//记录当前卡片在筛选列表中的索引
            // position indexes technicianSiftList, so currIndex always refers to the filtered list
            // after a swipe.
            Technician technician = technicianSiftList.get(position);
            currIndex = position;
            refreshFavoriteStatus(technician.isFavorite());
            refreshSelectedStatus(technician.isSelected());
        }
    }

    /**
     * 设置卡片详情
     */
    private void showTechnicianInfoView(View contentView, Technician technician) {
        ImageView ivRemote = contentView.findViewById(R.id.tech_card_iv_tech_distant),
                ivIcon = contentView.findViewById(R.id.tech_card_iv_icon);
        TextView tvName = contentView.findViewById(R.id.tech_card_tv_name),
                tvToday = contentView.findViewById(R.id.tech_card_tv_today),
                tvType = contentView.findViewById(R.id.tech_card_tv_type),
                tvScore = contentView.findViewById(R.id.tech_card_text_photo_verify_score),
                tvNum = contentView.findViewById(R.id.tech_card_text_order_num);
        TextView tvDesc = contentView.findViewById(R.id.tech_card_tv_desc),
                tvShop = contentView.findViewById(R.id.tech_card_tv_shop),
                tvDis = contentView.findViewById(R.id.tech_card_tv_distance);

        // Uses the line count cached in tvDescMaxlines, which is measured once and shared by all
        // cards.
        setTextViewMaxLines(tvDesc, technician.getDescription());//行数

        // Integer division runs first: a 1080 px wide screen gives 1080 / 25 = 43, then 43 × 19 =
        // 817 px for the photo height.
        int width = Util.getScreenWidth(this) / 25 * 19;
        ViewGroup.LayoutParams params = ivIcon.getLayoutParams();
        params.height = width;
        ivIcon.setLayoutParams(params);

        String iconUrl = technician.getPhotoURL();
        // Drops the thumbnail marker to load the full-size photo, e.g. a name ending in
        // "a_thumb.jpg" becomes "a.jpg".
        if (iconUrl != null && iconUrl.contains("_thumb.")) {
            iconUrl = iconUrl.replace("_thumb.", ".");
        }
        ImageLoader.getInstance().displayImage(iconUrl, ivIcon, optionsCircle);

        tvName.setText(technician.getName());
        String typeString = technician.getTags();//专长
        // An empty tag string and the literal text "null" are both treated as having no specialty,
        // and the view is hidden.
        if (!TextUtils.isEmpty(typeString) && !"null".equals(typeString)) {
            tvType.setVisibility(View.VISIBLE);
            tvType.setText(typeString);
        } else {
            tvType.setVisibility(View.GONE);
        }

        // Being bookable today takes precedence; the tomorrow label is shown only when today is
        // not available.
        if (technician.isTodayCanAppointment()) {   //判断是否今日可约
            tvToday.setVisibility(View.VISIBLE);
            tvToday.setText("今日可约");
        } else if (technician.isTomorrowCanAppointment()) {
            tvToday.setVisibility(View.VISIBLE);
            tvToday.setText("明日可约");
        } else {
            tvToday.setVisibility(View.GONE);
        }

        int score = technician.getPhotoVerifyScore();
        // Any positive score is shown as a percentage; zero or a negative score shows the
        // not-yet-verified text.
        if (score > 0) {
            tvScore.setText(String.format(Locale.CHINA, "人脸对比 %d%%相似", score));
        } else {
            tvScore.setText("本人尚未实拍对比");
        }

        //评论条数
        String comment = "";
        int commentNum = technician.getCommentNum();
        // With zero comments the comment text stays empty instead of showing a count of 0.
        if (commentNum != 0) {
            comment = String.format(Locale.CHINA, "评论%d条", commentNum);
        }
        //好评率
        String percent = "";
        // The rate is a fraction: 0.875 becomes 87.5 and formats as "87.5", 0.5 becomes "50"; at
        // most two decimals are kept and trailing zeros are dropped.
        double practiceYears = technician.getPositiveCommentRate();
        if (practiceYears > 0) {
            DecimalFormat df = new DecimalFormat("#0.##");
            df.setMinimumFractionDigits(0);
            df.setMaximumFractionDigits(2);
            percent = String.format("好评%s%%", df.format(practiceYears * 100));
        }

        // With no positive rate only the comment text is shown, so a technician with neither
        // comments nor a rate gets an empty line.
        if (practiceYears > 0) {
            String serviceTitle = String.format("%s %s", comment, percent);
            tvNum.setText(serviceTitle);
        } else {
            tvNum.setText(String.format("%s", comment));
        }

        // A service name passed in the intent overrides each technician's own service title on
        // every card.
        if (!TextUtils.isEmpty(serviceName)) {
            tvShop.setText(serviceName);
        } else {
            tvShop.setText(technician.getServiceTitle());
        }

        // The server-formatted distance is shown as-is with a km suffix; empty or "null" hides the
        // view.
        String distance = technician.getDistanceView();//服务距离,单位:公里
        if (!TextUtils.isEmpty(distance) && !"null".equals(distance)) {
            tvDis.setVisibility(View.VISIBLE);
            tvDis.setText(String.format("%skm", distance));
        } else {
            tvDis.setVisibility(View.GONE);
        }

        // A positive numeric distance forces the distance view visible, and values above 15 also
        // show the far-away marker, e.g. 20 shows it and 15 does not.
        double miles = technician.getDistance();
        if (miles > 0) {
            tvDis.setVisibility(View.VISIBLE);
            if (miles > 15.0) {
                ivRemote.setVisibility(View.VISIBLE);
            } else {
                ivRemote.setVisibility(View.GONE);
            }
        } else {
            ivRemote.setVisibility(View.GONE);
        }
    }

    /**
     * 动态设置-技师简介-最大行数
     *
     * @param textView 技师简介
     * @param content  简介内容
     */
    private void setTextViewMaxLines(TextView textView, String content) {
        try {
            // Computed only once per activity and then reused for every card, since all cards use
            // the same layout.
            if (tvDescMaxlines <= 0) {//只在尚未计算过最大行数时进行计算
                int informationH = textView.getMeasuredHeight();
                // Before layout the height is 0, so the same view and content are retried after
                // 200 ms and the text is not set until then.
                if (informationH == 0) {
                    new Handler().postDelayed(() -> setTextViewMaxLines(textView, content), 200);
                    return;
                }

                float lineH = textView.getLineHeight();
                // A 300 px view with 15 dp equal to 45 px leaves 255 px; with 40 px lines that
                // gives 6 full lines and a 15 px remainder.
                float h = informationH - DisplayUtil.dip2px(this, 15);
                int maxLines = (int) (h / lineH);//可完整显示的行数

                tvDescMaxlines = maxLines;
                if (h % lineH > lineH * 0.7) {
                    ++maxLines;
                    tvDescMaxlines = maxLines;
                }
            }

            // A computed count of 0 sets no limit and leaves the cache at 0, so the next card
            // measures again.
            if (tvDescMaxlines > 0) {
                textView.setMaxLines(tvDescMaxlines);
            }
            textView.setText(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getDistance(double distance) {
        String distanceView;
        if (distance < 1000) {
            distanceView = String.format(Locale.CHINA, "%dm", (int) distance);
        } else {
            DecimalFormat df = new DecimalFormat("###0.0#");
            df.setMinimumFractionDigits(1);
            df.setMaximumFractionDigits(2);
            distanceView = String.format("%skm", df.format(distance / 1000));
        }
        return distanceView;
    }

    @Override
    protected void myOnClick(View v) {
        // The popup's filter buttons also use this handler, because showMenuPopupWindow registers
        // the activity as their listener.
        switch (v.getId()) {
            case R.id.tech_card_btn_back:
                finish();
                break;
            case R.id.tech_card_tv_sift:
                showMenuPopupWindow(v);
                break;
            case R.id.tech_card_tv_favorite:
                // The button's selected state mirrors the current favourite flag set by
                // refreshFavoriteStatus, so each press asks for the opposite state.
                requestFavoritesTechnician(!v.isSelected());
                break;
            case R.id.tech_card_tv_select:
                // The select button marks itself as chosen and then proceeds exactly like a card
                // tap.
                refreshSelectedStatus(true);
                selectedAndFinish();
                break;
            case R.id.tech_card_pop_btn_0:
                // Each filter option sets type, relabels the filter button, refilters and redraws,
                // closes the popup and scrolls back to the first card.
                type = 0;
                tvSift.setText("筛选");
                siftTechList();
                mPagerAdapter.notifyDataSetChanged();
                mPopup.dismiss();
                mViewPager.setCurrentItem(0, true);
                break;
            case R.id.tech_card_pop_btn_1:
                type = 1;
                tvSift.setText("女性");
                siftTechList();
                mPagerAdapter.notifyDataSetChanged();
                mPopup.dismiss();
                mViewPager.setCurrentItem(0, true);
                break;
            case R.id.tech_card_pop_btn_2:
                type = 2;
                tvSift.setText("男性");
                siftTechList();
                mPagerAdapter.notifyDataSetChanged();
                mPopup.dismiss();
                mViewPager.setCurrentItem(0, true);
                break;
            default:
                break;
        }
    }

    private void showMenuPopupWindow(View v) {
        @SuppressWarnings("ConstantConditions")
        final View view = View.inflate(this, R.layout.layout_tech_card_menu_view, null);
        view.findViewById(R.id.tech_card_pop_btn_0).setOnClickListener(this);
        view.findViewById(R.id.tech_card_pop_btn_1).setOnClickListener(this);
        view.findViewById(R.id.tech_card_pop_btn_2).setOnClickListener(this);

        ImageView iv0 = view.findViewById(R.id.tech_card_pop_iv_0);
        ImageView iv1 = view.findViewById(R.id.tech_card_pop_iv_1);
        ImageView iv2 = view.findViewById(R.id.tech_card_pop_iv_2);
        // The visible check mark in the popup shows which filter is active; any type other than 1
        // or 2 marks the first option.
        switch (type) {
            case 1:
                iv0.setVisibility(View.INVISIBLE);
                iv1.setVisibility(View.VISIBLE);
                iv2.setVisibility(View.INVISIBLE);
                break;
            case 2:
                iv0.setVisibility(View.INVISIBLE);
                iv1.setVisibility(View.INVISIBLE);
                iv2.setVisibility(View.VISIBLE);
                break;
            default:
                iv0.setVisibility(View.VISIBLE);
                iv1.setVisibility(View.INVISIBLE);
                iv2.setVisibility(View.INVISIBLE);
                break;
        }

        // A transparent background together with outside-touchable and focusable lets a tap
        // outside the popup or the back key dismiss it.
        mPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopup.setOutsideTouchable(true);
        mPopup.setFocusable(true);
        int[] l = new int[2];
        v.getLocationInWindow(l);
        // y is the bottom edge of the anchor in window coordinates; with Gravity.END the x offset
        // of 15 px is measured from the right edge.
        int y = l[1] + v.getHeight();
        mPopup.showAtLocation(v, Gravity.END | Gravity.TOP, 15, y);

        // Grows from 20 % to full size with the pivot at the view's top-right corner, so the menu
        // unfolds from below the filter button.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        scaleAnimation.setDuration(250);
        view.startAnimation(scaleAnimation);//缩放动画
    }

    private void selectedAndFinish() {
        // Skips the action when currIndex no longer lies inside the filtered list, for example
        // after a filter left fewer cards.
        if (currIndex >= technicianSiftList.size()) {
            return;
        }
        // Keeps the filtered index because findRealIndex overwrites currIndex with the index in
        // technicianList.
        int siftIndex = currIndex;
        //重新查找当前点击技师在总数据列表中的真实索引
        findRealIndex();
        //存储技师列表数据
        ((DaowayApplication) getApplication()).setTechnicianList(technicianList);

        // The returned position indexes technicianList, the same list just stored on the
        // application, so the caller can look it up there.
        if (isSelection) {
            Intent intent = new Intent();
            intent.putExtra("position", currIndex);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent(this, TechnicianInfoActivity.class);
            intent.putExtra("isShowMenu", true);
            intent.putExtra("isFromTechCard", true);
            intent.putExtra("position", currIndex);

            // The id extras are added only when the real index lies inside technicianList.
            if (technicianList.size() > currIndex) {
                Technician technician = technicianList.get(currIndex);
                intent.putExtra("technicianId", technician.getDwid());
                intent.putExtra("serviceId", technician.getServiceId());
            }

            startActivity(intent);
            // The activity stays open in this branch, so currIndex goes back to the filtered index
            // that later button presses and findRealIndex expect.
            currIndex = siftIndex;
        }
    }

    /**
     * 根据点击技师在卡片列表中的索引获取总数据中正确的索引
     */
    private void findRealIndex() {
        // Matches by getTechnicianId, e.g. with the female filter on [M, F, M, F] the second card
        // maps to real index 3; if nothing matches, currIndex keeps the filtered index.
        Technician technician = technicianSiftList.get(currIndex);
        String techId = technician.getTechnicianId();
        for (int i = 0; i < technicianList.size(); i++) {
            if (TextUtils.equals(techId, technicianList.get(i).getTechnicianId())) {
                currIndex = i;
                break;
            }
        }
    }

    /**
     * 刷新关注状态
     */
    private void refreshFavoriteStatus(boolean isSelected) {
        if (tvFavorite == null) {
            return;
        }
        // The selected flag doubles as the stored favourite state that myOnClick reads to decide
        // between add and delete.
        tvFavorite.setSelected(isSelected);

        Drawable drawable;
        if (isSelected) {//关注
            drawable = ContextCompat.getDrawable(this, R.mipmap.img_tech_card_favorite_1);
            tvFavorite.setTextColor(ContextCompat.getColor(this, R.color.text_5));
            tvFavorite.setText("已关注");
        } else {
            drawable = ContextCompat.getDrawable(this, R.mipmap.img_tech_card_favorite_0);
            tvFavorite.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
            tvFavorite.setText("关注");
        }

        if (drawable != null) {
            // setCompoundDrawables needs explicit bounds; the icon uses its minimum size and is
            // drawn above the text.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        tvFavorite.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * 刷新选择状态
     */
    private void refreshSelectedStatus(boolean isSelected) {
        if (tvSelect == null) {
            return;
        }

        Drawable drawable;
        if (isSelected) {//选中
            drawable = ContextCompat.getDrawable(this, R.mipmap.img_tech_card_selected_1);
            tvSelect.setTextColor(ContextCompat.getColor(this, R.color.text_5));
            tvSelect.setText("已选");
        } else {
            drawable = ContextCompat.getDrawable(this, R.mipmap.img_tech_card_selected_0);
            tvSelect.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
            tvSelect.setText("选择");
        }
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        tvSelect.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * remote关注/取消
     *
     * @param isFavorites true:添加关注
     */
    private void requestFavoritesTechnician(final boolean isFavorites) {
        final User user = UserManager.getInstance(this).getUser();
        // Without a user a local login is tried first: success repeats this same request, failure
        // opens the third-party login screen instead.
        if (user == null) {
            UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener() {
                @Override
                public void onSuccess(User result) {
                    requestFavoritesTechnician(isFavorites);
                }

                @Override
                public void onFail(String code) {
                    startActivity(new Intent(TechInfoCardActivity.this, ThirdpartyLoginActivity.class));
                }
            });
            return;
        }
        // The card on screen; currIndex stays an index into technicianSiftList for findRealIndex().
        if (currIndex >= technicianSiftList.size()) {
            return;
        }
        // The technician is read from the filtered list, which shares its objects with
        // technicianList, so the flag set on success is seen through both lists.
        final Technician technician = technicianSiftList.get(currIndex);
        //要关注或取消关注的服务人员Id
        final String techId = technician.getDwid();
        // The request uses the Dwid as techId; a technician without one is ignored and no progress
        // dialog appears.
        if (TextUtils.isEmpty(techId)) {
            return;
        }

        mProgressDialog.show();//显示进度条
        // The supermarket info must be non-null, but a null community only drops the lat and lot
        // parameters from the request.
        Community community = CommunityManager.getInstance(TechInfoCardActivity.this).getSupermarketInfo().getCommunity();

        StringBuilder number = new StringBuilder();
        number.append(DaowayApplication.BASE_URL).append("/daoway/rest/favorites/technician/").append(user.getUserId());
        if (isFavorites) {
            number.append("/add?");//添加关注
        } else {
            number.append("/del?");//取消关注
        }
        number.append("techId=").append(techId);
        if (community != null) {
            number.append("&lat=").append(community.getLat());//纬度
            number.append("&lot=").append(community.getLot());//经度
        }
        number.append("&technicianId=").append(technician.getTechnicianId());//技师ID

        String phone = technician.getPhone();
        if (!TextUtils.isEmpty(phone)) {
            number.append("&phone=").append(phone);//技师手机号
        }

        String serviceId = technician.getServiceId();
        if (!TextUtils.isEmpty(serviceId)) {
            number.append("&serviceId=").append(serviceId);//服务ID
        }

        DownloadTask task = new DownloadTask();
        task.mUrl = number.toString();
        task.mIsSimple = true;
        task.mTag = "requestFavoritesTechnician";
        // Appending techId gives requests for different technicians different ids.
        task.mId = task.mTag + techId;
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";

        DownloadCenter.getInstance(TechInfoCardActivity.this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // On success the button, the shared Technician object and any receivers of
                // REFRESH_TECH_FAVORITE all get the new state.
                refreshFavoriteStatus(isFavorites);

                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                try {
                    Technician mTechnician = technician;
                    mTechnician.setFavorite(isFavorites);
                    Intent intent = new Intent(REFRESH_TECH_FAVORITE);
                    intent.putExtra("technicianId", mTechnician.getTechnicianId());
                    intent.putExtra("isFavorite", isFavorites);
                    sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String code) {
                // On failure the server code is shown in a dialog and the button keeps its
                // previous state.
                MyToast.showDialog(TechInfoCardActivity.this, code);
                if (mProgressDialog != null) mProgressDialog.cancel();
            }
        });
    }
}
