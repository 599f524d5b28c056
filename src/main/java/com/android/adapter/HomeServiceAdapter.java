/*
 * Feeds a list of service price entries to an Android list view. Each position gets one of two row
 * layouts: a service card bound from a Price, or a row of hot-search tags. The tag row takes the
 * place of the entry at position 10 when at least two tags are set. getView inflates or recycles a
 * row, caches its child views in a ViewHolder stored as the row's tag, then hands off to
 * handlerPrice or handlerHotTag. handlerPrice sets visibility, colours and promotion wording from
 * the Price fields, using getReduceEntity to pick one discount rule per promotion list. onClick
 * opens the price details screen for a card or passes a tag's text and index to the
 * OnTagClickListener.
 */
package com.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.activity.ServiceDetailsActivity;
import com.android.activity.ServicePriceDetailsActivity;
import com.android.application.CrashHandler;
import com.android.bean.Price;
import com.android.bean.Promotion;
import com.android.bean.TextTag;
import com.android.control.tool.ArithTool;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for every card body and hot-tag view, so onClick must tell them apart
 * by view id and read per-row data from the view's tag.
 */
public class HomeServiceAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Shared number formatter from Util, used for every price, discount and hour value the rows
     * show.
     */
    private DecimalFormat df;

    private Context mContext;
    /**
     * Backing data, read by position in getView and by the stored position in onClick; the list
     * view must be told when it changes size.
     */
    private ArrayList<Price> list;
    /**
     * Hot-search tags for the type-1 row; null or fewer than two entries means no tag row appears.
     */
    private ArrayList<TextTag> mHotTaglist;

    /**
     * Image options for the card picture.
     */
    private DisplayImageOptions options;
    private DisplayImageOptions options_icon;

    private int maxWidth;

    /**
     * May be null; tag clicks are then ignored.
     */
    private OnTagClickListener onTagClickListener;

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show up
     * once the list view refreshes.
     */
    public HomeServiceAdapter(Context mContext, ArrayList<Price> list, OnTagClickListener onTagClickListener) {
        this.mContext = mContext;
        this.list = list;
        this.onTagClickListener = onTagClickListener;
        this.maxWidth = Util.getScreenWidth(mContext) - DisplayUtil.dip2px(this.mContext, 150);
        // Card pictures fall back to the default image while loading, on an empty URL and on
        // decode failure. They are cached in memory and on disk, scaled to the view's exact bounds
        // and drawn with corners rounded by 6dp.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default) // 解码过程中出错
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(mContext, 6)))
                .build();
        options_icon = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        df = Util.getDecimalFormat();
    }

    /**
     * Only stores the list; getItemViewType reads it on every call, so the tag row appears or
     * changes when the list view next rebuilds its rows.
     */
    public void setHotTaglist(ArrayList<TextTag> hotTaglist) {
        this.mHotTaglist = hotTaglist;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when no list is set; an index past the end goes straight to ArrayList.get.
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the entry.
        return position;
    }

    @Override
    public int getCount() {
        // Zero rows when no list has been set.
        return list == null ? 0 : list.size();
    }

    @Override
    public int getViewTypeCount() {
        // With two types the list view keeps separate recycle pools, so a convertView handed to
        // getView always has the layout and ViewHolder fields of the type asked for.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The tag row can only appear when the list holds at least eleven entries, because
        // position 10 must exist. It replaces that entry's card rather than adding a row, since
        // getCount stays the list size.
        if (position == 10 && mHotTaglist != null && mHotTaglist.size() >= 2) {
            return 1;
        }
        // BaseAdapter's default gives 0, the service card type.
        return super.getItemViewType(position);
    }

    /**
     * Inflates without a parent; the list view attaches the returned row itself.
     */
    private View createViewByType(int type) {
        if (type == 1) {
            return View.inflate(mContext, R.layout.layout_service_hot_tag, null);
        }
        return View.inflate(mContext, R.layout.layout_item_home_service, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        // Computed before the recycle check so the same type drives both the view lookup and the
        // binding.
        int type = getItemViewType(position);
        // Lookups and listener wiring happen only when a row is first inflated; recycled rows
        // reuse the ViewHolder kept in the view's tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = createViewByType(type);
            switch (type) {
                case 1:
                    viewHolder.mTvHotTag_1_1 = (TextView) view.findViewById(R.id.service_hot_tag_tv_1_1);
                    viewHolder.mTvHotTag_1_2 = (TextView) view.findViewById(R.id.service_hot_tag_tv_1_2);
                    viewHolder.mTvHotTag_1_3 = (TextView) view.findViewById(R.id.service_hot_tag_tv_1_3);
                    viewHolder.mTvHotTag_1_4 = (TextView) view.findViewById(R.id.service_hot_tag_tv_1_4);
                    viewHolder.mTvHotTag_1_5 = (TextView) view.findViewById(R.id.service_hot_tag_tv_1_5);
                    viewHolder.mTvHotTag_2_1 = (TextView) view.findViewById(R.id.service_hot_tag_tv_2_1);
                    viewHolder.mTvHotTag_2_2 = (TextView) view.findViewById(R.id.service_hot_tag_tv_2_2);
                    viewHolder.mTvHotTag_2_3 = (TextView) view.findViewById(R.id.service_hot_tag_tv_2_3);
                    viewHolder.mTvHotTag_2_4 = (TextView) view.findViewById(R.id.service_hot_tag_tv_2_4);
                    viewHolder.mTvHotTag_2_5 = (TextView) view.findViewById(R.id.service_hot_tag_tv_2_5);
                    viewHolder.mHotTagLayout_2 = view.findViewById(R.id.service_hot_tag_layout_2);

                    // All ten tag views share this adapter as listener; onClick recognises them by
                    // id and reads the index that setTextAndTag stored.
                    viewHolder.mTvHotTag_1_1.setOnClickListener(this);
                    viewHolder.mTvHotTag_1_2.setOnClickListener(this);
                    viewHolder.mTvHotTag_1_3.setOnClickListener(this);
                    viewHolder.mTvHotTag_1_4.setOnClickListener(this);
                    viewHolder.mTvHotTag_1_5.setOnClickListener(this);
                    viewHolder.mTvHotTag_2_1.setOnClickListener(this);
                    viewHolder.mTvHotTag_2_2.setOnClickListener(this);
                    viewHolder.mTvHotTag_2_3.setOnClickListener(this);
                    viewHolder.mTvHotTag_2_4.setOnClickListener(this);
                    viewHolder.mTvHotTag_2_5.setOnClickListener(this);
                    break;
                case 0:
                    viewHolder.mIvZY = (ImageView) view.findViewById(R.id.item_service_iv_direct_electeion);
                    viewHolder.mTextTitle = (TextView) view.findViewById(R.id.item_service_text_title);
                    viewHolder.mTextDesc = (TextView) view.findViewById(R.id.item_service_text_desc);
                    viewHolder.mTags = (LinearLayout) view.findViewById(R.id.item_service_sub_item_tags);
                    viewHolder.mIvPricePlay = (ImageView) view.findViewById(R.id.item_service_img_play);
                    viewHolder.mTextPrice = (TextView) view.findViewById(R.id.item_service_text_price);
                    viewHolder.mTextPriceUnit = (TextView) view.findViewById(R.id.item_service_text_price_unit);
                    viewHolder.mTextShopName = (TextView) view.findViewById(R.id.item_service_text_shop_name);
                    viewHolder.mTextSales = (TextView) view.findViewById(R.id.item_service_text_sales);
                    viewHolder.mTextSales2 = (TextView) view.findViewById(R.id.item_service_text_sales2);
                    viewHolder.mImgPic = (MyImageView) view.findViewById(R.id.item_service_img_img);
                    viewHolder.mAHLayout = (LinearLayout) view.findViewById(R.id.item_service_ahead_hours_layout);
                    viewHolder.mTvAH_1 = (TextView) view.findViewById(R.id.item_service_ahead_hours_textview_1);
                    viewHolder.mIvXYHF = view.findViewById(R.id.item_service_iv_xyhf);
                    viewHolder.mTvAH = (TextView) view.findViewById(R.id.item_service_ahead_hours_textview);
                    viewHolder.mTvTR = (TextView) view.findViewById(R.id.item_service_text_total_reduce);
                    viewHolder.mTvFR = (TextView) view.findViewById(R.id.item_service_text_first_reduce);
                    viewHolder.mTvCR = (TextView) view.findViewById(R.id.item_service_text_coupon_reduce);
                    viewHolder.mIvSeckill = (ImageView) view.findViewById(R.id.item_service_iv_seckill);
                    viewHolder.mTvTag = (TextView) view.findViewById(R.id.item_service_tv_tag);
                    viewHolder.mTvTuiguang = (TextView) view.findViewById(R.id.item_service_text_tuiguang);

                    viewHolder.topLine = view.findViewById(R.id.item_service_top_line);
                    viewHolder.priceLayout = view.findViewById(R.id.item_service_price_layout);
                    viewHolder.shopLayout = view.findViewById(R.id.item_service_shop_layout);
                    viewHolder.itemLayout = view.findViewById(R.id.item_service_layout);
                    viewHolder.itemShade = view.findViewById(R.id.item_service_btn_shade);

                    // Registered once per inflated card, so the service id is read from the view's
                    // tag at click time. handlerPrice refreshes that tag on every bind, which
                    // keeps the target in step with the recycled row's current item.
                    viewHolder.mTextShopName.setOnClickListener(v -> {
                        String id = (String) v.getTag();
                        Intent intent = new Intent(mContext, ServiceDetailsActivity.class);
                        intent.putExtra("service_id", id);
                        mContext.startActivity(intent);
                    });
                    break;
            }
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        // Fetched for both types, but only the card binding uses it; at position 10 with a tag
        // row, that entry's data is not shown.
        final Price item = list.get(position);
        switch (type) {
            case 0:
                handlerPrice(position, viewHolder, item);
                break;
            case 1:
                handlerHotTag(viewHolder);
                break;
        }
        return view;
    }

    /**
     * 绑定服务条目数据
     */
    private void handlerPrice(int position, ViewHolder holder, Price item) {
        // Hides the top divider only on the first row, so no line is drawn above the first card.
        holder.topLine.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        // The position is stored as the click target; onClick reads it back as an int and checks
        // it against the list size.
        holder.itemLayout.setTag(position);
        holder.itemLayout.setOnClickListener(this);

        // Items outside the service range get a visible shade over the card. The shade is set in
        // both directions because rows are recycled and may still carry the previous item's state.
        if (item.isInDistanceScope()) {
            //在服务范围内
            holder.itemShade.setVisibility(View.GONE);
        } else {
            //不在服务范围内
            holder.itemShade.setVisibility(View.VISIBLE);
        }

        if (item.isHasVideo()) {
            holder.mIvPricePlay.setVisibility(View.VISIBLE);
        } else {
            holder.mIvPricePlay.setVisibility(View.GONE);
        }

        holder.mTextShopName.setTag(item.getServiceId());

        // Quick items hide the shop row and mTvTuiguang, show mIvZY and the second sales text, and
        // get a taller price area (53dp against 33dp). The price layout's existing params are
        // changed in place.
        if (item.isQuick()) {
            holder.shopLayout.setVisibility(View.GONE);
            holder.mIvZY.setVisibility(View.VISIBLE);
            holder.priceLayout.getLayoutParams().height = DisplayUtil.dip2px(mContext, 53);
            holder.mTextSales2.setVisibility(View.VISIBLE);
            holder.mTvTuiguang.setVisibility(View.GONE);
        } else {
            holder.shopLayout.setVisibility(View.VISIBLE);
            holder.mIvZY.setVisibility(View.GONE);
            holder.priceLayout.getLayoutParams().height = DisplayUtil.dip2px(mContext, 33);
            holder.mTextSales2.setVisibility(View.GONE);
            // For non-quick items, mTvTuiguang shows only when isRecommend is true.
            if (item.isRecommend()) {
                holder.mTvTuiguang.setVisibility(View.VISIBLE);
            } else {
                holder.mTvTuiguang.setVisibility(View.GONE);
            }
        }

        //图片
        String picUrl = item.getPicUrl();
        // Loads asynchronously with the rounded-corner options; the placeholder covers the view
        // until the image arrives.
        ImageLoader.getInstance().displayImage(picUrl, holder.mImgPic, options);

        String notice = item.getNotice();
        if (TextUtils.isEmpty(notice)) {
            holder.mTvTag.setVisibility(View.GONE);
        } else {
            holder.mTvTag.setVisibility(View.VISIBLE);
            holder.mTvTag.setText(notice);
            // The badge background is picked by notice length. Up to 2 characters use shape0, 3
            // use shape1_0, 4 use shape1, and 5 or more use shape2; a 3-character notice therefore
            // gets shape1_0.
            int length = notice.length();
            if (length <= 2) {
                holder.mTvTag.setBackgroundResource(R.drawable.text_cct_shape0);
            } else if (length == 3) {
                holder.mTvTag.setBackgroundResource(R.drawable.text_cct_shape1_0);
            } else if (length == 4) {
                holder.mTvTag.setBackgroundResource(R.drawable.text_cct_shape1);
            } else {
                holder.mTvTag.setBackgroundResource(R.drawable.text_cct_shape2);
            }
        }

        //标题
        String productName = item.getName();
        holder.mTextTitle.setText(productName);
        // Fake bold is set on the paint at every bind and never cleared, so every title draws
        // bold.
        holder.mTextTitle.getPaint().setFakeBoldText(true);

        // Comma-separated custom tags replace the description line; with no tags the description
        // shows instead.
        String customTags = item.getCustomTags();
        if (TextUtils.isEmpty(customTags)) {
            holder.mTags.setVisibility(View.GONE);
            holder.mTextDesc.setVisibility(View.VISIBLE);
            String description = item.getDescription();
            // Both null and the literal text "null" display as empty.
            if (description == null || "null".equals(description)) {
                description = "";
            }
            holder.mTextDesc.setText(description.trim());
        } else {
            holder.mTextDesc.setVisibility(View.GONE);
            holder.mTags.setVisibility(View.VISIBLE);
            // Clears the old tag views first, because a recycled card still holds the previous
            // item's tags. For example, "a,b" yields two inflated tag views and "a" alone yields
            // one.
            holder.mTags.removeAllViews();
            String[] split = customTags.split(",");
            for (String tag : split) {
                View customTag = View.inflate(mContext, R.layout.textview_custom_tag_view, null);
                TextView textView = (TextView) customTag.findViewById(R.id.service_sub_item_tv_service_time);
                textView.setText(tag);
                holder.mTags.addView(customTag);
            }
        }

        // A non-empty fastest-day text takes priority and always uses the red style. Otherwise the
        // ahead-hours value is formatted with the shared formatter and suffixed with 小时.
        String fastestDay = item.getFastestDay();
        if (TextUtils.isEmpty(fastestDay)) {
            double aheadHours = item.getAheadHours();
            holder.mTvAH.setText(String.format("%s小时", df.format(aheadHours)));
            // Red style for 24 hours or less, grey above that: 24 stays red and 24.5 turns grey.
            if (aheadHours <= 24d) {
                holder.mAHLayout.setBackgroundResource(R.drawable.text_ahead_hours_border_shape2);
                holder.mTvAH_1.setBackgroundResource(R.drawable.text_ahead_hours_bg_shape2);
                holder.mTvAH.setTextColor(Color.parseColor("#E94840"));
            } else {
                holder.mAHLayout.setBackgroundResource(R.drawable.text_ahead_hours_border_shape1);
                holder.mTvAH_1.setBackgroundResource(R.drawable.text_ahead_hours_bg_shape1);
                holder.mTvAH.setTextColor(Color.parseColor("#A4A4A4"));
            }
        } else {
            holder.mTvAH.setText(fastestDay);
            holder.mAHLayout.setBackgroundResource(R.drawable.text_ahead_hours_border_shape2);
            holder.mTvAH_1.setBackgroundResource(R.drawable.text_ahead_hours_bg_shape2);
            holder.mTvAH.setTextColor(Color.parseColor("#E94840"));
        }

        boolean isUseRed = false;

        // When supportAppointment is 1 and the price is at least the minimum bill, mIvXYHF shows
        // and all three discount labels are hidden. Example: price 100 with minimum bill 80 gives
        // 20 ≥ 0, so it shows. With minimum bill 120 the result is −20, so it stays hidden and
        // promotions may show.
        double minBill = item.getAppointmentMinBill();
        if (item.getSupportAppointment() == 1 && ArithTool.sub(item.getPrice(), minBill) >= 0d) {
            isUseRed = true;
            holder.mIvXYHF.setVisibility(View.VISIBLE);
        } else {
            isUseRed = false;
            holder.mIvXYHF.setVisibility(View.GONE);
        }

        Promotion promotion = item.getPromotion();
        // Discount labels are considered only when mIvXYHF is hidden and a promotion exists. In
        // every other case all three are set GONE, so a recycled row keeps no old text.
        if (!isUseRed && promotion != null) {

            //已显示的满减与首单立减个数
            int reduceCount = 0;

            //判断满减
            List<Promotion.TotalReduceEntity> total_reduce = promotion.getTotal_reduce();
            // getReduceEntity is only called on a non-empty list, so it always returns an entry
            // here.
            if (total_reduce != null && total_reduce.size() > 0) {
                Promotion.TotalReduceEntity reduceEntity = getReduceEntity(item, total_reduce);
                holder.mTvTR.setVisibility(View.VISIBLE);
                // Shows the chosen threshold and reduction; a rule with total 100 and reduce 20
                // becomes 满100减20.
                holder.mTvTR.setText(String.format("满%s减%s", df.format(reduceEntity.getTotal()), df.format(reduceEntity.getReduce())));
                reduceCount++;
            } else {
                holder.mTvTR.setVisibility(View.GONE);
            }

            //判断首单立减
            List<Promotion.TotalReduceEntity> first_reduction = promotion.getFirst_reduction();
            if (first_reduction != null && first_reduction.size() > 0) {
                Promotion.TotalReduceEntity reduceEntity = getReduceEntity(item, first_reduction);
                holder.mTvFR.setVisibility(View.VISIBLE);
                // The threshold wording is used only when the threshold exceeds both the reduction
                // and the item price. Example at price 100: rule (120, 20) gives 首单满120减20. Rule
                // (80, 20) has a threshold not above the price, so it reads 首单立减20.
                if (ArithTool.sub(reduceEntity.getTotal(), reduceEntity.getReduce()) > 0d && ArithTool.sub(reduceEntity.getTotal(), item.getPrice()) > 0d) {
                    holder.mTvFR.setText(String.format("首单满%s减%s", df.format(reduceEntity.getTotal()), df.format(reduceEntity.getReduce())));
                } else {
                    holder.mTvFR.setText(String.format("首单立减%s", df.format(reduceEntity.getReduce())));
                }
                reduceCount++;
            } else {
                holder.mTvFR.setVisibility(View.GONE);
            }

            //领券减，前两项都显示时不再显示
            List<Promotion.TotalReduceEntity> coupon_reduction = promotion.getCoupon_reduction();
            // Hidden when both earlier labels are shown or there are no coupon rules.
            if (reduceCount >= 2 || coupon_reduction == null || coupon_reduction.size() <= 0) {
                holder.mTvCR.setVisibility(View.GONE);
            } else {
                Promotion.TotalReduceEntity reduceEntity = getReduceEntity(item, coupon_reduction);
                holder.mTvCR.setVisibility(View.VISIBLE);
                // The threshold appears only when it is above the item price. At price 100, rule
                // (150, 30) gives 领券150减30, while rule (100, 30) gives 领券减30.
                if (ArithTool.sub(reduceEntity.getTotal(), item.getPrice()) > 0d) {
                    holder.mTvCR.setText(String.format("领券%s减%s", df.format(reduceEntity.getTotal()), df.format(reduceEntity.getReduce())));
                } else {
                    holder.mTvCR.setText(String.format("领券减%s", df.format(reduceEntity.getReduce())));
                }
            }

        } else {
            holder.mTvTR.setVisibility(View.GONE);
            holder.mTvFR.setVisibility(View.GONE);
            holder.mTvCR.setVisibility(View.GONE);
        }

        // mIvSeckill follows isHasEvent and is reset both ways for recycled rows.
        if (item.isHasEvent()) {
            holder.mIvSeckill.setVisibility(View.VISIBLE);
        } else {
            holder.mIvSeckill.setVisibility(View.GONE);
        }

        double salePrice = item.getPrice();
        // Prices of 0.009 or less count as zero: the price and unit are blanked and mIvXYHF loses
        // its left padding. For example, 0.005 shows nothing and 0.01 shows the formatted price.
        if (salePrice > 0.009d) {
            String price = df.format(salePrice);
            holder.mTextPrice.setText(price);
            holder.mTextPriceUnit.setText(item.getPriceUnit());
            holder.mIvXYHF.setPadding(DisplayUtil.dip2px(mContext, 4), 0, 0, 0);
        } else {
            holder.mIvXYHF.setPadding(0, 0, 0, 0);
            holder.mTextPrice.setText("");
            holder.mTextPriceUnit.setText("");
        }

        //标题
        String serviceTitle = item.getServiceTitle();
        // Empty text and the literal "null" both show an empty shop name.
        if (TextUtils.isEmpty(serviceTitle) || TextUtils.equals(serviceTitle, "null")) {
            serviceTitle = "";
        }
        holder.mTextShopName.setText(serviceTitle);

        int salesNum = item.getSalesNum();
        String positiveCommentRate = item.getPositiveCommentRate();

        String praise = "好评";
        // An empty rate, "--" or the literal "null" shows 暂无评价; any other rate is appended after
        // 好评.
        if (TextUtils.isEmpty(positiveCommentRate) || "--".equals(positiveCommentRate) || "null".equals(positiveCommentRate)) {
            praise = "暂无评价";
        } else {
            praise += positiveCommentRate;
        }
        String sales = "";
        // The sales count appears only above zero and is formatted with the China locale; with
        // zero sales the text starts with two spaces before the praise part. Example: 12 sales and
        // rate "99" give "已售12  好评99".
        if (salesNum > 0) {
            sales = String.format(Locale.CHINA, "已售%d", salesNum);
        }
        sales = String.format("%s  %s", sales, praise);
        holder.mTextSales.setText(sales);
        // The same text goes to both sales views; which one is visible depends on isQuick in the
        // branch above.
        holder.mTextSales2.setText(sales);
    }

    /**
     * Lays out the tag row by count. Two to five tags fill the first row; six, seven and eight
     * tags split three/three, four/three and four/four across two rows. getItemViewType guarantees
     * at least two tags. Sizes above eight match no case, so the row keeps whatever it was
     * inflated with or last bound.
     */
    private void handlerHotTag(ViewHolder holder) {
        switch (mHotTaglist.size()) {
            case 2:
                // 7.5dp on each inner side, so neighbouring tags sit twice that apart while the
                // outer edges stay flush with the row.
                int dp8 = DisplayUtil.dip2px(mContext, 7.5f);
                setTextAndTag(holder.mTvHotTag_1_1, mHotTaglist.get(0));
                setTextAndTag(holder.mTvHotTag_1_2, mHotTaglist.get(1));
                setTextViewMargins(holder.mTvHotTag_1_1, 0, dp8);
                setTextViewMargins(holder.mTvHotTag_1_2, dp8, 0);

                // Unused slots are hidden explicitly because a recycled tag row may have been
                // bound with more tags.
                holder.mTvHotTag_1_3.setVisibility(View.GONE);
                holder.mTvHotTag_1_4.setVisibility(View.GONE);
                holder.mTvHotTag_1_5.setVisibility(View.GONE);
                holder.mHotTagLayout_2.setVisibility(View.GONE);
                break;
            case 3:
                dp8 = DisplayUtil.dip2px(mContext, 7.5f);
                setTextAndTag(holder.mTvHotTag_1_1, mHotTaglist.get(0));
                setTextAndTag(holder.mTvHotTag_1_2, mHotTaglist.get(1));
                setTextAndTag(holder.mTvHotTag_1_3, mHotTaglist.get(2));

                setTextViewMargins(holder.mTvHotTag_1_1, 0, dp8);
                setTextViewMargins(holder.mTvHotTag_1_2, dp8, dp8);
                setTextViewMargins(holder.mTvHotTag_1_3, dp8, 0);

                holder.mTvHotTag_1_3.setVisibility(View.VISIBLE);
                holder.mTvHotTag_1_4.setVisibility(View.GONE);
                holder.mTvHotTag_1_5.setVisibility(View.GONE);
                holder.mHotTagLayout_2.setVisibility(View.GONE);
                break;
            case 4:
                // The second row is hidden for four or five tags, so only 1_x slots are bound.
                holder.mHotTagLayout_2.setVisibility(View.GONE);

                dp8 = DisplayUtil.dip2px(mContext, 7.5f);
                setTextAndTag(holder.mTvHotTag_1_1, mHotTaglist.get(0));
                setTextAndTag(holder.mTvHotTag_1_2, mHotTaglist.get(1));
                setTextAndTag(holder.mTvHotTag_1_3, mHotTaglist.get(2));
                setTextAndTag(holder.mTvHotTag_1_4, mHotTaglist.get(3));

                setTextViewMargins(holder.mTvHotTag_1_1, 0, dp8);
                setTextViewMargins(holder.mTvHotTag_1_2, dp8, dp8);
                setTextViewMargins(holder.mTvHotTag_1_3, dp8, dp8);
                setTextViewMargins(holder.mTvHotTag_1_4, dp8, 0);

                holder.mTvHotTag_1_3.setVisibility(View.VISIBLE);
                holder.mTvHotTag_1_4.setVisibility(View.VISIBLE);
                holder.mTvHotTag_1_5.setVisibility(View.GONE);
                break;
            case 5:
                holder.mHotTagLayout_2.setVisibility(View.GONE);

                // Five tags use a tighter 5dp side margin so all of them fit in one row.
                dp8 = DisplayUtil.dip2px(mContext, 5f);
                setTextAndTag(holder.mTvHotTag_1_1, mHotTaglist.get(0));
                setTextAndTag(holder.mTvHotTag_1_2, mHotTaglist.get(1));
                setTextAndTag(holder.mTvHotTag_1_3, mHotTaglist.get(2));
                setTextAndTag(holder.mTvHotTag_1_4, mHotTaglist.get(3));
                setTextAndTag(holder.mTvHotTag_1_5, mHotTaglist.get(4));

                setTextViewMargins(holder.mTvHotTag_1_1, 0, dp8);
                setTextViewMargins(holder.mTvHotTag_1_2, dp8, dp8);
                setTextViewMargins(holder.mTvHotTag_1_3, dp8, dp8);
                setTextViewMargins(holder.mTvHotTag_1_4, dp8, dp8);
                setTextViewMargins(holder.mTvHotTag_1_5, dp8, 0);

                holder.mTvHotTag_1_3.setVisibility(View.VISIBLE);
                holder.mTvHotTag_1_4.setVisibility(View.VISIBLE);
                holder.mTvHotTag_1_5.setVisibility(View.VISIBLE);
                break;
            case 6:
                // Six tags: three in each row.
                holder.mHotTagLayout_2.setVisibility(View.VISIBLE);

                dp8 = DisplayUtil.dip2px(mContext, 7.5f);
                setTextAndTag(holder.mTvHotTag_1_1, mHotTaglist.get(0));
                setTextAndTag(holder.mTvHotTag_1_2, mHotTaglist.get(1));
                setTextAndTag(holder.mTvHotTag_1_3, mHotTaglist.get(2));
                setTextAndTag(holder.mTvHotTag_2_1, mHotTaglist.get(3));
                setTextAndTag(holder.mTvHotTag_2_2, mHotTaglist.get(4));
                setTextAndTag(holder.mTvHotTag_2_3, mHotTaglist.get(5));

                setTextViewMargins(holder.mTvHotTag_1_1, 0, dp8);
                setTextViewMargins(holder.mTvHotTag_1_2, dp8, dp8);
                setTextViewMargins(holder.mTvHotTag_1_3, dp8, 0);
                setTextViewMargins(holder.mTvHotTag_2_1, 0, dp8);
                setTextViewMargins(holder.mTvHotTag_2_2, dp8, dp8);
                setTextViewMargins(holder.mTvHotTag_2_3, dp8, 0);

                holder.mTvHotTag_1_3.setVisibility(View.VISIBLE);
                holder.mTvHotTag_1_4.setVisibility(View.GONE);
                holder.mTvHotTag_1_5.setVisibility(View.GONE);
                // Hides 2_4, which an eight-tag binding of this recycled row may have made
                // visible.
                holder.mTvHotTag_2_4.setVisibility(View.GONE);
                break;
            case 7:
                holder.mHotTagLayout_2.setVisibility(View.VISIBLE);

                dp8 = DisplayUtil.dip2px(mContext, 7.5f);
                setTextAndTag(holder.mTvHotTag_1_1, mHotTaglist.get(0));
                setTextAndTag(holder.mTvHotTag_1_2, mHotTaglist.get(1));
                setTextAndTag(holder.mTvHotTag_1_3, mHotTaglist.get(2));
                setTextAndTag(holder.mTvHotTag_1_4, mHotTaglist.get(3));
                setTextAndTag(holder.mTvHotTag_2_1, mHotTaglist.get(4));
                setTextAndTag(holder.mTvHotTag_2_2, mHotTaglist.get(5));
                setTextAndTag(holder.mTvHotTag_2_3, mHotTaglist.get(6));

                setTextViewMargins(holder.mTvHotTag_1_1, 0, dp8);
                setTextViewMargins(holder.mTvHotTag_1_2, dp8, dp8);
                setTextViewMargins(holder.mTvHotTag_1_3, dp8, dp8);
                setTextViewMargins(holder.mTvHotTag_1_4, dp8, 0);
                setTextViewMargins(holder.mTvHotTag_2_1, 0, dp8);
                setTextViewMargins(holder.mTvHotTag_2_2, dp8, dp8);
                setTextViewMargins(holder.mTvHotTag_2_3, dp8, 0);

                holder.mTvHotTag_1_3.setVisibility(View.VISIBLE);
                holder.mTvHotTag_1_4.setVisibility(View.VISIBLE);
                holder.mTvHotTag_1_5.setVisibility(View.GONE);
                holder.mTvHotTag_2_4.setVisibility(View.GONE);
                break;
            case 8:
                holder.mHotTagLayout_2.setVisibility(View.VISIBLE);

                dp8 = DisplayUtil.dip2px(mContext, 7.5f);
                setTextAndTag(holder.mTvHotTag_1_1, mHotTaglist.get(0));
                setTextAndTag(holder.mTvHotTag_1_2, mHotTaglist.get(1));
                setTextAndTag(holder.mTvHotTag_1_3, mHotTaglist.get(2));
                setTextAndTag(holder.mTvHotTag_1_4, mHotTaglist.get(3));
                setTextAndTag(holder.mTvHotTag_2_1, mHotTaglist.get(4));
                setTextAndTag(holder.mTvHotTag_2_2, mHotTaglist.get(5));
                setTextAndTag(holder.mTvHotTag_2_3, mHotTaglist.get(6));
                setTextAndTag(holder.mTvHotTag_2_4, mHotTaglist.get(7));

                setTextViewMargins(holder.mTvHotTag_1_1, 0, dp8);
                setTextViewMargins(holder.mTvHotTag_1_2, dp8, dp8);
                setTextViewMargins(holder.mTvHotTag_1_3, dp8, dp8);
                setTextViewMargins(holder.mTvHotTag_1_4, dp8, 0);
                setTextViewMargins(holder.mTvHotTag_2_1, 0, dp8);
                setTextViewMargins(holder.mTvHotTag_2_2, dp8, dp8);
                setTextViewMargins(holder.mTvHotTag_2_3, dp8, dp8);
                setTextViewMargins(holder.mTvHotTag_2_4, dp8, 0);

                holder.mTvHotTag_1_3.setVisibility(View.VISIBLE);
                holder.mTvHotTag_1_4.setVisibility(View.VISIBLE);
                holder.mTvHotTag_1_5.setVisibility(View.GONE);
                holder.mTvHotTag_2_4.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The TextTag index is kept as the view tag; onClick casts it back to int and passes it to the
     * listener with the visible text.
     */
    private void setTextAndTag(TextView textView, TextTag textTag) {
        textView.setText(textTag.getText());
        textView.setTag(textTag.getIndex());
    }

    /**
     * Expects the tag view's parent to be a LinearLayout. Changes the left and right margins on
     * the existing params in place and sets the top and bottom margins to zero.
     */
    private void setTextViewMargins(TextView textView, int start, int end) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
        lp.setMargins(start, 0, end, 0);
    }

    /**
     * Picks one discount rule for the item price. Rules with a threshold at or under the price
     * compete on the largest reduction, with ties going to the lower threshold. If none qualifies,
     * the rule with the lowest threshold above the price wins, with ties going to the larger
     * reduction. Example at price 100 with rules (50,10), (80,15), (120,30): (80,15) is chosen. At
     * price 40 only above-price rules remain, and (50,10) is chosen. Returns null only for an
     * empty list.
     */
    private Promotion.TotalReduceEntity getReduceEntity(Price item, List<Promotion.TotalReduceEntity> total_reduce) {
        //选择价格在价格之下，减免金额最大的满减
        Promotion.TotalReduceEntity smallEntity = null;
        //选择价格在价格之上，满减金额最小的满减
        Promotion.TotalReduceEntity bigEntity = null;

        for (Promotion.TotalReduceEntity entity : total_reduce) {
            if (entity.getTotal() <= item.getPrice()) {//满减之下
                if (smallEntity == null) {
                    smallEntity = entity;
                } else {
                    if (smallEntity.getReduce() < entity.getReduce()) {
                        smallEntity = entity;
                    } else if (smallEntity.getReduce() == entity.getReduce() && smallEntity.getTotal() > entity.getTotal()) {
                        smallEntity = entity;
                    }
                }
            } else {//满减之上
                if (bigEntity == null) {
                    bigEntity = entity;
                } else {
                    if (bigEntity.getTotal() > entity.getTotal()) {
                        bigEntity = entity;
                    } else if (bigEntity.getTotal() == entity.getTotal() && bigEntity.getReduce() < entity.getReduce()) {
                        bigEntity = entity;
                    }
                }
            }
        }
        // A rule the price already reaches always takes priority over one that needs a higher
        // spend.
        if (smallEntity == null) {
            return bigEntity;
        }
        return smallEntity;
    }

    private int getStringWidth(String str, TextView textView) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        Rect bounds = new Rect();
        textView.getPaint().getTextBounds(str, 0, str.length(), bounds);
        return bounds.width();
    }

    private void addTagIcons(ArrayList<String> urls, LinearLayout tagLayout) {
        if (urls != null) {
            for (int i = 0; i < urls.size(); i++) {
                String url = urls.get(i);
                if (i < tagLayout.getChildCount()) {
                    MyImageView icon = (MyImageView) tagLayout.getChildAt(i);
                    ImageLoader.getInstance().displayImage(url, icon, options_icon);
                } else {
                    MyImageView icon = new MyImageView(mContext);
                    icon.setPadding(0, 0, DisplayUtil.dip2px(mContext, 2), 0);
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(mContext, 16), DisplayUtil.dip2px(mContext, 16));
                    ImageLoader.getInstance().displayImage(url, icon, options_icon);
                    icon.setLayoutParams(param);
                    tagLayout.addView(icon);
                }
            }
            int delCount = tagLayout.getChildCount() - urls.size();
            for (int i = delCount; i > 0; i--) {
                tagLayout.removeViewAt(tagLayout.getChildCount() - 1);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Repeated clicks within Util's double-click window are dropped before any logging or
        // navigation.
        if (Util.isFastDoubleClick()) {
            return;
        }
        // Records the click with CrashHandler under this class name and the view id before it is
        // handled.
        CrashHandler.addTouchAction(mContext, getClass().getSimpleName(), view.getId());
        switch (view.getId()) {
            case R.id.item_service_layout:
                // Positions outside the current list are ignored, so no screen is opened.
                int tag = (int) view.getTag();
                if (tag >= 0 && tag < list.size()) {
                    Price price = list.get(tag);
                    String id = price.getId();

                    String groupId = null;
                    // The group id is passed only when isMain equals 1 and the entry's name
                    // matches its group id.
                    if (price.getIsMain() == 1 && TextUtils.equals(price.getName(), price.getGroupId())) {
                        groupId = price.getGroupId();
                    }
                    openServiceDetailsActivity(id, groupId, price.isQuick());
                }
                break;
            case R.id.service_hot_tag_tv_1_1:
            case R.id.service_hot_tag_tv_1_2:
            case R.id.service_hot_tag_tv_1_3:
            case R.id.service_hot_tag_tv_1_4:
            case R.id.service_hot_tag_tv_1_5:
            case R.id.service_hot_tag_tv_2_1:
            case R.id.service_hot_tag_tv_2_2:
            case R.id.service_hot_tag_tv_2_3:
            case R.id.service_hot_tag_tv_2_4:
            case R.id.service_hot_tag_tv_2_5:
                // The text and index are read from the clicked view, so they reflect the latest
                // binding made by setTextAndTag.
                if (onTagClickListener != null) {
                    String text = ((TextView) view).getText().toString();
                    int index = (int) view.getTag();
                    onTagClickListener.onClick(text, index);
                }
                break;
        }
    }

    /**
     * Always sends id and isQuick. The group_id extra is added only when non-empty, so the
     * receiving screen finds it absent rather than empty.
     */
    private void openServiceDetailsActivity(String id, String group_id, boolean isQuick) {
        Intent intent = new Intent(mContext, ServicePriceDetailsActivity.class);
        intent.putExtra("id", id);
        if (!TextUtils.isEmpty(group_id)) {
            intent.putExtra("group_id", group_id);
        }
        intent.putExtra("isQuick", isQuick);
        mContext.startActivity(intent);
    }

    /**
     * Callback for hot-tag clicks, given the tag's visible text and its TextTag index.
     */
    public interface OnTagClickListener {
        void onClick(String text, int index);
    }

    /**
     * 缓存类
     */
    public static class ViewHolder {
        /**
         * Divider above the card, hidden on the first row only.
         */
        private View topLine;
        //图片
        private MyImageView mImgPic;

        private ImageView mIvZY;
        private TextView mTvTuiguang;
        private View priceLayout;
        private View shopLayout;

        /**
         * Notice badge whose background drawable depends on the text length.
         */
        private TextView mTvTag;

        public TextView mTextTitle;
        private TextView mTextDesc;
        /**
         * Container for the custom tag views, cleared and rebuilt on every bind.
         */
        private LinearLayout mTags;
        private ImageView mIvPricePlay;

        private TextView mTextPrice;
        private TextView mTextPriceUnit;
        private TextView mTextShopName;
        private TextView mTextSales;
        /**
         * Alternate sales line, shown for quick items while the shop row is hidden.
         */
        private TextView mTextSales2;

        /**
         * Ahead-hours box; its background and text colour switch between the red and the grey
         * style.
         */
        private LinearLayout mAHLayout;
        private TextView mTvAH;
        private TextView mTvAH_1;
        /**
         * Shown when the appointment check passes; all three discount labels are then hidden.
         */
        private View mIvXYHF;

        /**
         * Full-reduction, first-order and coupon labels; the coupon label yields when the other
         * two are both shown.
         */
        private TextView mTvTR;
        private TextView mTvFR;
        private TextView mTvCR;

        private ImageView mIvSeckill;

        /**
         * itemLayout carries the position tag for clicks; itemShade covers items outside the
         * service range.
         */
        private View itemLayout;
        private View itemShade;

        //热门标签
        private View mHotTagLayout_2;
        /**
         * Hot tag slots named by row and position; bindings that hide mHotTagLayout_2 fill only
         * the 1_x slots.
         */
        private TextView mTvHotTag_1_1;
        private TextView mTvHotTag_1_2;
        private TextView mTvHotTag_1_3;
        private TextView mTvHotTag_1_4;
        private TextView mTvHotTag_1_5;
        private TextView mTvHotTag_2_1;
        private TextView mTvHotTag_2_2;
        private TextView mTvHotTag_2_3;
        private TextView mTvHotTag_2_4;
        private TextView mTvHotTag_2_5;

    }

}
