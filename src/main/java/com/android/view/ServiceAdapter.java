/*
 * Lays out a list of Service1 items in two columns, so each adapter row binds two items: the left
 * one at list index 2×position and the right one at 2×position+1. getCount halves the list size,
 * rounding up. getView fills both halves and decides, from the ShopPathFrom mode fixed at
 * construction, whether each half gets a grey shade for a delisted or out-of-range shop and
 * whether delete buttons appear. The adapter is the click listener for every half and delete
 * button, and onClick reads back the list index or service id that getView stored in each view's
 * tag. A tap either opens a web page or the details screen; a delete asks for confirmation, calls
 * ServiceManager, and asks MyCollectionActivity to refresh.
 */
package com.android.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.activity.BannerWebviewActivity;
import com.android.activity.MyCollectionActivity;
import com.android.activity.ServiceDetailsActivity;
import com.android.application.CrashHandler;
import com.android.application.DaowayApplication;
import com.android.bean.Service1;
import com.android.bean.ShopPathFrom;
import com.android.control.service.ServiceManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.imageviewtool.FlexibleRoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import org.json.JSONObject;

public class ServiceAdapter extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private ArrayList<Service1> list;
    private ShopPathFrom mFrom;
    /**
     * Computed once from screen width minus 14dp, halved for two columns; for example, a 1080px
     * screen where 14dp is 42px gives (1080 - 42) / 2 = 519px. It is used as the height of both
     * pictures and both shades, so they stay the same size.
     */
    private int mImageWH;// 图片的长宽
    /**
     * Handed to DaowayApplication only when the native details screen opens; null skips that step.
     */
    private String orderClick;//订单统计点击动作

    public ServiceAdapter(Context mContext, ArrayList<Service1> list, ShopPathFrom from, String orderClick) {
        this.mContext = mContext;
        this.list = list;
        this.mFrom = from;
        this.orderClick = orderClick;
        int screenW = Util.getScreenWidth(mContext);
        int padding = DisplayUtil.dip2px(mContext, 14f);
        mImageWH = (screenW - padding) / 2;

        // One options object is shared by both pictures of every row: the default picture while
        // loading, for an empty URL and on failure, plus memory and disk caching and corners
        // rounded by 3dp.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FlexibleRoundedBitmapDisplayer(DisplayUtil.dip2px(mContext, 3f), 3))
                .build();
    }

    @Override
    public int getCount() {
        if (list == null) {
            return 0;
        }
        int count = list.size();
        // Rows are the item count divided by two, rounded up; 5 items give 3 rows, and the last
        // row has only a left item.
        return (count % 2 == 0) ? count / 2 : count / 2 + 1;
    }

    @Override
    public Service1 getItem(int position) {
        // Indexes the list directly with the row position, so it does not return the pair of items
        // a row shows.
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflation and view lookups happen only for new rows; recycled rows reuse the holder
        // stored in the view's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.layout_item_service, null);

            // 顶部标签
            holder.mTopSign = convertView.findViewById(R.id.item_service_top_sign_layout);

            holder.mTextTitle = (TextView) convertView
                    .findViewById(R.id.item_service_text_title); // 标题
            holder.mTextCommentRate = (TextView) convertView
                    .findViewById(R.id.item_service_text_comment_rate); // 好评/推荐
            holder.mBtnDel = (ImageButton) convertView
                    .findViewById(R.id.item_service_btn_delete_faverite); // 删除收藏
            holder.mImgPic = (MyImageView) convertView
                    .findViewById(R.id.item_service_img_img); // 服务图片
            holder.mTvCategory = convertView.findViewById(R.id.item_service_tv_category_name);

            holder.mTextTitle_1 = (TextView) convertView
                    .findViewById(R.id.item_service_text_title_1); // 标题
            holder.mTextCommentRate_1 = (TextView) convertView
                    .findViewById(R.id.item_service_text_comment_rate_1); // 好评/推荐
            holder.mBtnDel_1 = (ImageButton) convertView
                    .findViewById(R.id.item_service_btn_delete_faverite_1); // 删除收藏
            holder.mImgPic_1 = (MyImageView) convertView
                    .findViewById(R.id.item_service_img_img_1); // 服务图片
            holder.mTvCategory_1 = convertView.findViewById(R.id.item_service_tv_category_name_1);

            holder.itemLeftLayout = convertView.findViewById(R.id.item_service_left_layout);//item左布局
            holder.itemRightLayout = convertView.findViewById(R.id.item_service_right_layout);//item右布局
            holder.itemShade = convertView.findViewById(R.id.item_service_btn_shade);//左布局覆盖灰色
            holder.itemShade_1 = convertView.findViewById(R.id.item_service_btn_shade_1);//右布局覆盖灰色
            holder.mShadeIv = convertView.findViewById(R.id.item_service_shade_iv);//左布局遮盖layout
            holder.mShadeIv_1 = convertView.findViewById(R.id.item_service_shade_iv_1);//右布局遮盖layout
            holder.mShadeTv = convertView.findViewById(R.id.item_service_shade_tv);//左布局遮盖文字
            holder.mShadeTv_1 = convertView.findViewById(R.id.item_service_shade_tv_1);//右布局遮盖文字

            // Both halves share this adapter as listener, and onClick tells them apart by view id.
            holder.itemLeftLayout.setOnClickListener(this);
            holder.itemRightLayout.setOnClickListener(this);

            // The shade heights are fixed here to match the picture height set on every bind, so
            // the grey cover spans the picture.
            ViewGroup.LayoutParams shadeLp = holder.itemShade.getLayoutParams();
            shadeLp.height = mImageWH;
            ViewGroup.LayoutParams shadeLp1 = holder.itemShade_1.getLayoutParams();
            shadeLp1.height = mImageWH;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //第一条数据显示顶部标签
        if (position == 0 && mFrom == ShopPathFrom.SHOP_HOME) {
            holder.mTopSign.setVisibility(View.VISIBLE);
        } else {
            holder.mTopSign.setVisibility(View.GONE);
        }

        // Both collection modes count as the collection screen. There, service state comes from
        // getInService, distance scope is ignored, and delete buttons are shown.
        boolean isMyCollectionActivity = (mFrom == ShopPathFrom.SHOP_COLLECT || mFrom == ShopPathFrom.SHOP_COLLECTION);

        // Both start at 0, which the checks below treat as not in service; only the collection and
        // discount modes overwrite them.
        int leftInService = 0;
        int rightInService = 0;

        //item左数据
        int po = position * 2;
        // The left item of row 2 is list index 4.
        Service1 service = list.get(po);
        // Stores the list index so onClick can find this item again after the view is recycled.
        holder.itemLeftLayout.setTag(po);
        //判断是否在服务
        if (isMyCollectionActivity) {
            leftInService = service.getInService();
        } else if (mFrom == ShopPathFrom.SHOP_DISCOUNT) {
            leftInService = service.getState();
            // Ids beginning with "template" get no category label; every other discount item has
            // its label set or hidden by setCategoryName.
            if (service.getId().startsWith("template")) {
                holder.mTvCategory.setVisibility(View.GONE);
            } else {
                setCategoryName(holder.mTvCategory, service.getCatName(), service.getCategoryId());
            }
        }
        // Only states 1 and 5 count as in service. Any other value, including the default 0, shows
        // the delisted shade with its icon hidden.
        if (leftInService == 1 || leftInService == 5) { //在服务中则进行距离判断
            //不在服务范围内则显示透明灰色
            if (!service.isInDistanceScope() && !isMyCollectionActivity) {
                // Outside the collection screen, an in-service shop beyond the distance scope gets
                // the shade with its icon and the out-of-range text.
                holder.itemShade.setVisibility(View.VISIBLE);
                holder.mShadeIv.setVisibility(View.VISIBLE);
                holder.mShadeTv.setText("地址超出\n服务范围 ");
            } else {
                //在范围内
                holder.itemShade.setVisibility(View.GONE);
            }
        } else {
            //不在服务中则显示灰色遮罩
            holder.itemShade.setVisibility(View.VISIBLE);
            holder.mShadeIv.setVisibility(View.GONE);
            holder.mShadeTv.setText("该店铺已下架");
        }
        // The mode never changes for an adapter, so rows recycled from this mode never need their
        // delete buttons hidden again.
        if (isMyCollectionActivity) {
            // The tag carries the service id that onClick passes to the delete confirmation.
            holder.mBtnDel.setTag(service.getId());
            holder.mBtnDel.setVisibility(View.VISIBLE);
            holder.mBtnDel.setOnClickListener(this);
        }

        String imgUrl = service.getImgUrl();
        // Height is reapplied on each bind so recycled rows keep the square column size.
        ViewGroup.LayoutParams vLp = holder.mImgPic.getLayoutParams();
        vLp.height = mImageWH;
        vLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        holder.mImgPic.setLayoutParams(vLp);
        ImageLoader.getInstance().displayImage(imgUrl, holder.mImgPic, options);

        String title = service.getTitle();
        holder.mTextTitle.setText(title);

        String positiveCommentRate = service.getPositiveCommentRate();
        String str = "暂无评价";
        // An empty rate, "--" or the literal "null" shows the no-rating text; otherwise the rate
        // is appended, so "98%" becomes "好评98%".
        if (TextUtils.isEmpty(positiveCommentRate) || "--".equals(positiveCommentRate)
                || "null".equals(positiveCommentRate)) {
            str = "暂无评价";
        } else {
            str = String.format("好评%s", positiveCommentRate);
        }
        holder.mTextCommentRate.setText(str);

        //item右数据
        po++;
        // A right item exists only if index 2×position+1 is in range; with 5 items, row 2 gives po
        // 5, which fails the check.
        if (list.size() > po) {
            holder.itemRightLayout.setVisibility(View.VISIBLE);

            // The right half follows the same state, shade, delete and rating rules as the left
            // half, using the _1 views.
            service = list.get(po);
            holder.itemRightLayout.setTag(po);
            //判断是否在服务
            if (isMyCollectionActivity) {
                rightInService = service.getInService();
            } else if (mFrom == ShopPathFrom.SHOP_DISCOUNT) {
                rightInService = service.getState();
                if (service.getId().startsWith("template")) {
                    holder.mTvCategory_1.setVisibility(View.GONE);
                } else {
                    setCategoryName(holder.mTvCategory_1, service.getCatName(), service.getCategoryId());
                }
            }
            if (rightInService == 1 || rightInService == 5) {
                if (!service.isInDistanceScope() && !isMyCollectionActivity) {
                    holder.itemShade_1.setVisibility(View.VISIBLE);
                    holder.mShadeIv_1.setVisibility(View.VISIBLE);
                    holder.mShadeTv_1.setText("地址超出\n服务范围 ");
                } else {
                    holder.itemShade_1.setVisibility(View.GONE);
                }
            } else {
                holder.itemShade_1.setVisibility(View.VISIBLE);
                holder.mShadeIv_1.setVisibility(View.GONE);
                holder.mShadeTv_1.setText("该店铺已下架");
            }
            if (isMyCollectionActivity) {
                holder.mBtnDel_1.setTag(service.getId());
                holder.mBtnDel_1.setVisibility(View.VISIBLE);
                holder.mBtnDel_1.setOnClickListener(this);
            }

            imgUrl = service.getImgUrl();
            ViewGroup.LayoutParams vLp_1 = holder.mImgPic_1.getLayoutParams();
            vLp_1.height = mImageWH;
            vLp_1.width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.mImgPic_1.setLayoutParams(vLp_1);
            ImageLoader.getInstance().displayImage(imgUrl, holder.mImgPic_1, options);

            title = service.getTitle();
            holder.mTextTitle_1.setText(title);

            positiveCommentRate = service.getPositiveCommentRate();
            String str_1 = "暂无评价";
            if (TextUtils.isEmpty(positiveCommentRate) || "--".equals(positiveCommentRate)
                    || "null".equals(positiveCommentRate)) {
                str_1 = "暂无评价";
            } else {
                str_1 = String.format("好评%s", positiveCommentRate);
            }
            holder.mTextCommentRate_1.setText(str_1);
        } else {
            // INVISIBLE rather than GONE keeps the empty half's space, so the lone left item keeps
            // its column width.
            holder.itemRightLayout.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Hides the label when the name is empty or the literal "null". Otherwise it shows the name
     * and colours it by category id; a null or non-numeric id fails to parse and stays -1, which
     * gets the default background.
     */
    private void setCategoryName(TextView textView, String catName, String categoryId) {
        if (TextUtils.isEmpty(catName) || "null".equals(catName)) {
            textView.setVisibility(View.GONE);
            return;
        }
        textView.setVisibility(View.VISIBLE);
        textView.setText(catName);
        int id = -1;
        try {
            id = Integer.parseInt(categoryId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        setViewLineColor(textView, id);
    }

    // 按分类id设置分类标签背景
    private void setViewLineColor(View view, int categoryId) {
        // Ids are grouped onto five backgrounds; any id not listed, including -1, falls to shape1.
        switch (categoryId) {
            case 22:
                view.setBackgroundResource(R.drawable.view_category_name_bg_shape2);
                break;
            case 25:
            case 60:
                view.setBackgroundResource(R.drawable.view_category_name_bg_shape5);
                break;
            case 110:
                view.setBackgroundResource(R.drawable.view_category_name_bg_shape4);
                break;
            case 21:
            case 23:
            case 26:
            case 34:
            case 35:
            case 36:
                view.setBackgroundResource(R.drawable.view_category_name_bg_shape3);
                break;
            default:
                view.setBackgroundResource(R.drawable.view_category_name_bg_shape1);
                break;
        }
    }

    /**
     * Built once in the constructor and shared by every image load in this adapter.
     */
    private DisplayImageOptions options;

    @Override
    public void onClick(View v) {
        // A fast repeat tap is dropped before it is logged or acted on.
        if (Util.isFastDoubleClick()) {
            // 防止快速点击
            return;
        }

        // 记录统计点击事件
        CrashHandler.addTouchAction(mContext, getClass().getSimpleName(), v.getId());

        // Each branch relies on the tag type set in getView: a String service id for delete
        // buttons and an Integer list index for the halves.
        switch (v.getId()) {
            case R.id.item_service_btn_delete_faverite://取消收藏
            case R.id.item_service_btn_delete_faverite_1:
                String service_id = (String) v.getTag();
                showDeleteFaveriteDialog(service_id);
                break;
            case R.id.item_service_left_layout://item左布局
            case R.id.item_service_right_layout://itme右布局
                // The bounds check guards against a list that shrank after this row was bound.
                int po = (Integer) v.getTag();
                if (po >= 0 && po < list.size()) {
                    Service1 service = list.get(po);
                    openServiceDetailsActivity(service);
                }
                break;
        }
    }

    /**
     * 取消收藏弹窗
     *
     * @param service_id
     */
    private void showDeleteFaveriteDialog(String service_id) {
        // Dismissing the dialog comes before the delete request; the cancel button has no listener
        // of its own.
        final MyAlertDialog dialog = new MyAlertDialog(mContext);
        dialog.setTitle("确认要取消关注？");
        dialog.setNegativeButton("取消", null);
        dialog.setPositiveButton("确定", v -> {
            dialog.dismiss();
            // 删除收藏
            deleteFaverite(service_id);
        });
    }

    /**
     * 删除收藏
     *
     * @param service_id
     */
    private void deleteFaverite(final String service_id) {
        // On success, the list is refreshed only when the context is MyCollectionActivity; in any
        // other context nothing updates. On failure, the server message is shown as a toast.
        ServiceManager serviceManager = ServiceManager.getInstance(mContext);
        serviceManager.loadDelCollectionServices(service_id, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject obj) {
                if (mContext instanceof MyCollectionActivity) {
                    MyCollectionActivity activity = (MyCollectionActivity) mContext;
                    activity.delFaveriteAndRefresh(service_id);
                }
            }

            @Override
            public void onFail(String message) {
                MyToast.showToast(mContext, message);
            }
        });
    }

    /**
     * 转发到服务店铺详情activity
     *
     * @param service
     */
    private void openServiceDetailsActivity(Service1 service) {
        // A service with H5 enabled (value 1) opens its URL in the web view and returns early, so
        // no order click action is recorded for it.
        if (service.getH5enable() == 1) {
            Intent it = new Intent(mContext, BannerWebviewActivity.class);
            it.putExtra("url", service.getH5url());
            mContext.startActivity(it);
            return;
        }

        Intent intent = new Intent();
        intent.setClass(mContext, ServiceDetailsActivity.class);
        intent.putExtra("service_id", service.getId());
        // The mode is passed on as an enum extra so the details screen knows where the user came
        // from.
        intent.putExtra("shopFromPath", mFrom);
        mContext.startActivity(intent);
        //订单统计
        if (orderClick != null) {
            // Recorded after the details screen has been started.
            DaowayApplication.setOrderClickAction(orderClick);
        }
    }

    /**
     * @ClassName: ViewHolder
     * @Description: 服务列表项布局集合类
     */
    public static class ViewHolder {
        /**
         * Fields with the _1 suffix belong to the right half, and the others belong to the left
         * half.
         */
        private View mTopSign; //顶部标签
        public TextView mTextTitle; //标题
        private TextView mTextCommentRate; //好评率/推荐率
        private TextView mTvCategory;//分类
        private ImageButton mBtnDel; //删除收藏
        public MyImageView mImgPic;//图片

        private TextView mTextTitle_1; //标题
        private TextView mTextCommentRate_1; //好评率/推荐率
        private TextView mTvCategory_1;//分类
        private ImageButton mBtnDel_1; //删除收藏
        private MyImageView mImgPic_1;//图片

        private View itemLeftLayout;//item左布局
        private View itemRightLayout;//item右布局
        private View itemShade;//item左覆盖layout
        private View itemShade_1;//item右覆盖layout
        private View mShadeIv;//左边遮盖iv
        private TextView mShadeTv;//左边遮盖tv
        private View mShadeIv_1;//右边遮盖iv
        private TextView mShadeTv_1;//右边遮盖tv
    }
}
