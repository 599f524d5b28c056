/*
 * Shows a service's price options in a vertical list, with a header above them for shop
 * promotions, claimable coupons, recommended technicians and the next bookable time. The hosting
 * screen passes in a Service1, which setPrices turns into the prices list, and it later pushes
 * coupons and technicians through refreshCouponView and refreshTechView. Each data change calls
 * notifyDataSetChanged on the outer adapter, and that adapter rebuilds the header and the rows
 * from the shared fields. Tapping a coupon that is not yet claimed posts a claim request through
 * manualCoupons, which first logs in if needed and then marks the coupon locally. Touch and scroll
 * events on the list are forwarded to the hosting screen's listener.
 */
package com.android.activity.fragment.ShopDetailsFragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.activity.BaseFragment;
import com.android.activity.ServiceDetailsActivity;
import com.android.activity.ServicePriceDetailsActivity;
import com.android.activity.TechnicianInfoActivity;
import com.android.activity.ThirdpartyLoginActivity;
import com.android.application.DaowayApplication;
import com.android.bean.Coupon;
import com.android.bean.Price;
import com.android.bean.Promotion;
import com.android.bean.Service1;
import com.android.bean.SubCategories;
import com.android.bean.Technician;
import com.android.bean.User;
import com.android.control.tool.ArithTool;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.ReservationTimeUtil;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.imageviewtool.CircleBitmapDisplayer;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class PromotionListFragment extends BaseFragment {
    private Context mContext;
    private MyProgressBarDialog mProgressBarDialog;
    private RecyclerView mListView;
    private MyBaseAdapter mAdapter;

    /**
     * The no-arg constructor leaves mServiceInfo, prices and the scroll listener unset, so the
     * service data has to arrive through setServiceInfo before the list binds.
     */
    public PromotionListFragment() {
        super();
    }
    @SuppressLint("ValidFragment")
    public PromotionListFragment(Service1 serviceInfo, ServiceDetailsActivity.OnListScrollSlideListener OnScrollSlideListener) {
        // Copies the appointment fields out of the service because every price row compares its
        // price against appointmentMinBill when supportAppointment is 1.
        this.mServiceInfo = serviceInfo;
        this.supportAppointment = serviceInfo.getSupportAppointment();
        this.appointmentMinBill = serviceInfo.getAppointmentMinBill();
        mOnScrollSlideListener = OnScrollSlideListener;
        setPrices();
    }
    /**
     * Replaces the service, rebuilds prices from it and redraws the list if the view already
     * exists; before onCreateView the adapter is null, so the new data is only stored.
     */
    public void setServiceInfo(Service1 serviceInfo) {
        this.mServiceInfo = serviceInfo;
        this.supportAppointment = serviceInfo.getSupportAppointment();
        this.appointmentMinBill = serviceInfo.getAppointmentMinBill();
        setPrices();
        if (null!=mAdapter) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reuses the same prices list instance, clearing it rather than replacing it, so the adapter
     * keeps reading the object it already holds. With ten or fewer prices every one is shown by
     * its own name; with eleven or more only prices whose isMain is 1 are kept, and isShowGroupId
     * switches the rows to show the group id instead. For example, 12 prices with 3 marked main
     * give 3 rows.
     */
    private void setPrices() {
        if (mServiceInfo == null) return;
        if (prices == null) {
            prices = new ArrayList<>();
        } else {
            prices.clear();
        }
        ArrayList<Price> priceList = mServiceInfo.getPrices();
        // A service with no price list leaves prices empty but not null, so the adapter still
        // shows the header and footer.
        if (priceList == null) return;
        if (priceList.size() <= 10) {
            isShowGroupId = false;
            prices.addAll(priceList);
        } else {
            isShowGroupId = true;
            for (Price price : priceList) {
                if (price.getIsMain() == 1) {
                    prices.add(price);
                }
            }
        }
    }

    /**
     * Forwarded to the price details screen as the isPreview extra when a row is tapped.
     */
    public void setPreview(boolean preview) {
        this.isPreview = preview;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Price images get 6dp rounded corners, while technician avatars below use a circle
        // displayer; both share the same placeholder for loading, empty and failed URLs.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_pic_default).showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default).cacheInMemory(true).cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(getActivity(), 6))).build();
        optionsHead = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.icon_head_comment).showImageOnFail(R.mipmap.icon_head_comment).cacheInMemory(true).cacheOnDisk(true).displayer(new CircleBitmapDisplayer()).build();
        // Prints at most two decimals and drops trailing zeros, so 30.0 shows as "30" and 12.50 as
        // "12.5".
        df = new DecimalFormat("####0.##");
        mProgressBarDialog = new MyProgressBarDialog(mContext);
    }

    // fragment唯一创建View的地方
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root view is kept across view re-creation and returned again, so the list
        // and its adapter are built only once per fragment instance.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.layout_shop_prices_listview, container, false);
            mListView = rootView.findViewById(R.id.shop_prices_listview);
            mListView.setLayoutManager(new LinearLayoutManager(getActivity(),RecyclerView.VERTICAL,false));
            mAdapter = new MyBaseAdapter();
            mListView.setAdapter(mAdapter);
            // Returns false so the RecyclerView still handles the touch itself after the hosting
            // screen has seen it.
            mListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mOnScrollSlideListener != null) {
                        mOnScrollSlideListener.onEvent(event);
                    }
                    return false;
                }
            });
            // Passes the vertical scroll delta on so the hosting screen can react to list
            // scrolling.
            mListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (mOnScrollSlideListener != null) {
                        mOnScrollSlideListener.onScrolled(dy);
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Reports this page's name to the user manager each time the fragment comes to the
        // foreground.
        UserManager.getInstance(getActivity()).uploadPostEvent(currentPageName());
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public String currentPageName() {
        return PromotionListFragment.class.getSimpleName();
    }

    /**
     * Rotates the view around its own centre over 200 ms, and fillAfter keeps the final angle once
     * the animation ends.
     */
    @SuppressLint("NewApi")
    protected void rotateView(View v, float start, float end) {
        RotateAnimation anima = new RotateAnimation(start, end,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anima.setDuration(200);
        anima.setFillAfter(true);
        v.startAnimation(anima);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        // The cached rootView must be detached from its old parent, because onCreateView returns
        // the same view again and a view cannot be added to two parents.
        if (null != rootView) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        super.onDestroyView();
    }

    //适配器
    private class MyBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Created the first time the header binds with coupons and then reused, so later header
         * binds only refresh it.
         */
        private MyCouponAdapter couponAdapter;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == LIST_TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_details_sub_header_item, parent, false);
                return new HeaderViewHolder(view);
            } else if (viewType == LIST_TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_footer, parent, false);
                return new FooterViewHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_details_sub_item, parent, false);
            return new CenterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The footer position falls through both branches because its text and height are
            // fixed when its holder is created.
            if (position == 0) {
                mBindHeaderViewHolder((HeaderViewHolder) holder);
            } else if (position < prices.size() + 1) {
                mBindCenterViewHolder((CenterViewHolder) holder, position - 1);
            }
        }

        /**
         * Builds the header from scratch on every bind, because refreshCouponView, refreshTechView
         * and setServiceInfo all redraw the whole adapter. The outer promotion block is shown only
         * when there is promotion text or at least one coupon.
         */
        private void mBindHeaderViewHolder(HeaderViewHolder holder) {
            boolean isNeedPromotionLayout = false;

            Promotion promotion = mServiceInfo.getPromotion();
            if (promotion != null) {

                StringBuilder promotionStr = new StringBuilder();

                List<Promotion.TotalReduceEntity> total_reduce = promotion.getTotal_reduce();
                if (total_reduce != null && total_reduce.size() > 0) {

                    for (Promotion.TotalReduceEntity totalReduceEntity : total_reduce) {
                        // Each total-reduce rule becomes a spend-and-reduce label followed by ",
                        // ". For example, rules (100, 10) and (200, 30) produce two labels joined
                        // by a comma once the trailing separator is removed below.
                        promotionStr.append(String.format("满%s减%s", df.format(totalReduceEntity.getTotal()), df.format(totalReduceEntity.getReduce())));
                        promotionStr.append(", ");
                    }
                }

                List<Promotion.TotalReduceEntity> first_reduction = promotion.getFirst_reduction();
                if (first_reduction != null && first_reduction.size() > 0) {

                    for (Promotion.TotalReduceEntity reduceEntity : first_reduction) {

                        // The threshold form is used only when the threshold exceeds both the
                        // reduction and the service's own price; otherwise, for example threshold
                        // 50 on a service priced 80, any order qualifies and only the reduction
                        // amount is shown.
                        if (ArithTool.sub(reduceEntity.getTotal(), reduceEntity.getReduce()) > 0
                                && ArithTool.sub(reduceEntity.getTotal(), mServiceInfo.getPrice()) > 0) {
                            promotionStr.append(String.format("新用户满%s减%s",
                                    df.format(reduceEntity.getTotal()),
                                    df.format(reduceEntity.getReduce())));
                        } else {
                            promotionStr.append(String.format("新用户下单立减%s",
                                    df.format(reduceEntity.getReduce())));
                        }

                        promotionStr.append(", ");
                    }
                }

                String shopMZstr = promotionStr.toString();

                if (!TextUtils.isEmpty(shopMZstr)) {
                    // Removes the final ", " that each loop appends after every label.
                    shopMZstr = shopMZstr.substring(0, shopMZstr.length() - 2);

                    holder.tvMZ.setText(shopMZstr);
                    holder.shopMZLayout.setVisibility(View.VISIBLE);
                    isNeedPromotionLayout = true;
                } else {
                    holder.shopMZLayout.setVisibility(View.GONE);
                }
            }

            // A null coupon list hides the coupon row; the coupon adapter reads couponList
            // directly, so it only exists once there is at least one coupon.
            if (couponList != null && couponList.size() > 0) {
                holder.couponListView.setVisibility(View.VISIBLE);

                if (couponAdapter == null) {
                    couponAdapter = new MyCouponAdapter();
                    holder.couponListView.setAdapter(couponAdapter);
                } else {
                    couponAdapter.notifyDataSetChanged();
                }

                isNeedPromotionLayout = true;
            } else {
                holder.couponListView.setVisibility(View.GONE);
            }

            if (!isNeedPromotionLayout) {
                holder.promotionAllLayout.setVisibility(View.GONE);
            } else {
                holder.promotionAllLayout.setVisibility(View.VISIBLE);
            }

            // The technician strip appears only with two or more technicians, and at most five
            // avatars are drawn. The count text uses techNum from refreshTechView rather than the
            // list size, so it can be larger than the number of avatars.
            if (techList != null && techList.size() > 1) {
                holder.techLayout.setVisibility(View.VISIBLE);

                // Avatars are rebuilt on every bind instead of being recycled, so a reused header
                // never shows a stale image.
                holder.techIconLayout.removeAllViews();

                holder.tvTechNum.setText(String.format("共%d位技师", techNum));

                // 加载技师 避免图片重用
                int viewWidth = (Util.getScreenWidth(getActivity()) - DisplayUtil.dip2px(getActivity(), 96)) / 5;
                for (int i = 0; i < techList.size() && i < 5; i++) {
                    Technician tech = techList.get(i);
                    // Each technician object is updated with this service's title before it is
                    // handed on to the technician screen.
                    tech.setServiceTitle(mServiceInfo.getTitle());
                    View techView = createTechView(tech, viewWidth, i);
                    holder.techIconLayout.addView(techView);
                }
            } else {
                holder.techLayout.setVisibility(View.GONE);
            }

            // The fixed label is wrapped in an HTML font tag so Html.fromHtml colours it
            // separately from the time text that follows.
            String nextAppointTimeText = String.format("<font color=\"#4C4C4C\">最近可约</font> %s",
                    new ReservationTimeUtil().getNextTime(mServiceInfo.getNextAppointTime()));
            holder.tvAppointTime.setText(Html.fromHtml(nextAppointTimeText));
        }

        /**
         * 创建推荐技师
         */
        private View createTechView(Technician tech, int mWidth, final int position) {
            View mItemView = View.inflate(getActivity(), R.layout.view_shop_details_recommend_tech_item, null);
            ImageView mIvAvar = mItemView.findViewById(R.id.view_shop_recomment_tech_iv_icon);
            TextView techName = (TextView) mItemView.findViewById(R.id.view_shop_recomment_tech_tv_name);

            mIvAvar.getLayoutParams().width = mWidth;
            mIvAvar.getLayoutParams().height = mWidth;

            techName.setText(tech.getName());

            ImageLoader.getInstance().displayImage(tech.getHeadPhoto(), mIvAvar, optionsHead);
            mIvAvar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((DaowayApplication) getActivity().getApplication()).setTechnicianList(techList);
                    Intent intent = new Intent(getActivity(), TechnicianInfoActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("isDirectToCard", true);
                    intent.putExtra("technicianId", techList.get(position).getDwid());
                    intent.putExtra("serviceId", techList.get(position).getServiceId());
                    startActivity(intent);
                }
            });
            return mItemView;
        }

        private void mBindCenterViewHolder(CenterViewHolder holder, final int position) {
            // The divider above a row is hidden for the first price, and only the last price gets
            // the background with rounded bottom corners.
            holder.mTopLine.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            int drawable = position == prices.size() - 1 ? R.drawable.view_shape_r6_bottom_white_bg : R.color.style_white;
            holder.subRootView.setBackgroundResource(drawable);
            // 拿到这个ViewHolder的布局对应的数据Entity
            holder.subRootView.setTag(position);
            Price price = prices.get(position);
            // 填充
            String groupId = price.getGroupId();
            String unit = price.getPriceUnit();
            // In group mode the row shows the group id instead of the price name, and a unit
            // starting with "元" gets "起" inserted after that first character. A blank group id or
            // the literal text "null" falls back to the price name.
            if (isShowGroupId && !TextUtils.isEmpty(groupId) && !"null".equalsIgnoreCase(groupId)) {
                holder.tvName.setText(groupId);
                if (!TextUtils.isEmpty(unit) && unit.startsWith("元")) {
                    unit = unit.replaceFirst("元", "元起");
                }
            } else {
                holder.tvName.setText(price.getName());
            }
            int sales_num = price.getSalesNum();
            // A zero sales count leaves the sales label empty instead of showing 0.
            if (sales_num == 0) {
                holder.mTextSales.setText("");
            } else {
                holder.mTextSales.setText(String.format("已售%d", sales_num));
            }
            // Comma-separated custom tags replace the description; each tag is inflated as its own
            // view after the old tags are cleared, so recycled rows don't keep earlier tags.
            String tags = price.getCustomTags();
            if (TextUtils.isEmpty(tags)) {
                holder.mTags.setVisibility(View.GONE);
                String desc = price.getDescription();
                // The literal text "null" is treated like a missing description.
                if (desc == null || "null".equals(desc)) {
                    desc = "";
                }
                holder.tvDesc.setText(desc.trim());
                holder.tvDesc.setVisibility(View.VISIBLE);
            } else {
                holder.tvDesc.setVisibility(View.GONE);
                holder.mTags.setVisibility(View.VISIBLE);
                holder.mTags.removeAllViews();
                String[] tagArray = tags.split(",");
                for (String subs : tagArray) {
                    View tagView = View.inflate(getActivity(), R.layout.textview_custom_tag_view, null);
                    TextView tv = (TextView) tagView.findViewById(R.id.service_sub_item_tv_service_time);
                    tv.setText(subs);
                    holder.mTags.addView(tagView);
                }
            }
            boolean hasXyhf = false;
            // When appointments are supported and the price is at least appointmentMinBill, the
            // price and unit are blanked, mIvXYHF is shown and both promotion labels are hidden.
            // For example, with a minimum of 100, a price of 120 takes this branch and a price of
            // 80 does not.
            if (supportAppointment == 1 && ArithTool.sub(price.getPrice(), appointmentMinBill) >= 0) {
                holder.mIvXYHF.setVisibility(View.VISIBLE);
                holder.tvPri.setText("");
                holder.mTextUnit.setText("");
                holder.mTvTR.setVisibility(View.GONE);
                holder.mTvFR.setVisibility(View.GONE);
                hasXyhf = true;
            } else {
                holder.mIvXYHF.setVisibility(View.GONE);
                String temp = df.format(price.getPrice());
                holder.tvPri.setText(temp);
                // The literal unit text "null" is replaced by "起" alone.
                if ("null".equals(unit)) {
                    holder.mTextUnit.setText("起");
                } else {
                    holder.mTextUnit.setText(unit);
                }
            }
            // Promotion labels are only worked out for rows that show a price.
            if (!hasXyhf) {
                List<Promotion.TotalReduceEntity> t = price.getTotalPromotions();
                if (t != null && t.size() > 0) {
                    // getReduceEntity picks the one rule to display; the size check above means it
                    // always has at least one entry to choose from.
                    Promotion.TotalReduceEntity temp = getReduceEntity(price, t);
                    holder.mTvTR.setVisibility(View.VISIBLE);
                    holder.mTvTR.setText(String.format("满%s减%s",
                            df.format(temp.getTotal()),
                            df.format(temp.getReduce())
                    ));
                } else {
                    holder.mTvTR.setVisibility(View.GONE);
                }
                List<Promotion.TotalReduceEntity> d = price.getFirstPromotions();
                if (d != null && d.size() > 0) {
                    holder.mTvFR.setVisibility(View.VISIBLE);
                    Promotion.TotalReduceEntity temp = getReduceEntity(price, d);
                    // Uses the same rule as the header: a threshold is shown only when it exceeds
                    // both the reduction and this price, otherwise only the first-order reduction
                    // amount is shown.
                    if (ArithTool.sub(temp.getTotal(), temp.getReduce()) > 0 && ArithTool.sub(temp.getTotal(), price.getPrice()) > 0) {
                        holder.mTvFR.setText(String.format("首单满%s减%s",
                                df.format(temp.getTotal()),
                                df.format(temp.getReduce())
                        ));
                    } else {
                        holder.mTvFR.setText(String.format("首单立减%s", df.format(temp.getReduce())
                        ));
                    }
                } else {
                    holder.mTvFR.setVisibility(View.GONE);
                }
            }
            String url = price.getPicUrl();
            ImageLoader.getInstance().displayImage(url, holder.ivIcon, options);
        }

        /**
         * Splits the rules into those this price already reaches (total <= price) and those it
         * does not. Among reached rules it keeps the largest reduction, preferring the lower
         * threshold on a tie; among unreached ones it keeps the lowest threshold, preferring the
         * larger reduction on a tie. A reached rule always wins. For example, at price 150 with
         * (100, 10), (120, 10) and (200, 30), the result is (100, 10); at price 80 it is also
         * (100, 10), as the nearest unreached rule.
         */
        private Promotion.TotalReduceEntity getReduceEntity(Price price, List<Promotion.TotalReduceEntity> t) {
            Promotion.TotalReduceEntity temp1 = null, temp2 = null;
            for (Promotion.TotalReduceEntity totalReduceEntity : t) {
                if (totalReduceEntity.getTotal() <= price.getPrice()) {
                    if (temp1 == null) {
                        temp1 = totalReduceEntity;
                    } else {
                        if ((temp1.getReduce() < totalReduceEntity.getReduce())
                                || (temp1.getReduce() == totalReduceEntity.getReduce() && temp1.getTotal() > totalReduceEntity.getTotal())) {
                            temp1 = totalReduceEntity;
                        }
                    }
                } else {
                    if (temp2 == null) {
                        temp2 = totalReduceEntity;
                    } else {
                        if ((temp2.getTotal() > totalReduceEntity.getTotal())
                                || (temp2.getTotal() == totalReduceEntity.getTotal() && temp2.getReduce() < totalReduceEntity.getReduce())) {
                            temp2 = totalReduceEntity;
                        }
                    }
                }
            }
            // Returns null only for an empty list.
            return temp1 == null ? temp2 : temp1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return LIST_TYPE_HEADER;
            } else if (position == prices.size() + 1) {
                return LIST_TYPE_FOOTER;
            } else {
                return super.getItemViewType(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getItemCount() {
            // The 2 accounts for the header and footer rows around the prices.
            return prices.size() + 2;
        }

        /**
         * Sets the footer up once, when its holder is created: the progress bar is hidden and the
         * text is shown, 31dp tall when the service has no subcategories and 75dp tall otherwise.
         */
        private class FooterViewHolder extends RecyclerView.ViewHolder {

            private FooterViewHolder(View itemView) {
                super(itemView);
                TextView footerTextview = (TextView) itemView.findViewById(R.id.listview_footer_textview);
                View loadBottomView = itemView.findViewById(R.id.listview_footer_progressbar);

                ArrayList<SubCategories> subCategories = mServiceInfo.getSubCategories();
                if (subCategories == null || subCategories.size() == 0) {
                    footerTextview.setHeight(DisplayUtil.dip2px(getActivity(), 31));
                } else {
                    footerTextview.setHeight(DisplayUtil.dip2px(getActivity(), 75));
                }

                loadBottomView.setVisibility(View.GONE);
                footerTextview.setText(getResources().getString(R.string.load_bottom_text));
            }
        }

        /**
         * Looks up the header's views once; which sections are visible is decided on each bind by
         * mBindHeaderViewHolder.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            private View promotionAllLayout;
            private View shopMZLayout;
            private TextView tvMZ;
            private RecyclerView couponListView;

            private TextView tvAppointTime;

            private View techLayout;
            private TextView tvTechNum;
            private LinearLayout techIconLayout;

            private HeaderViewHolder(View itemView) {
                super(itemView);
                promotionAllLayout = itemView.findViewById(R.id.service_sub_header_promotion_layout);

                shopMZLayout = itemView.findViewById(R.id.service_sub_header_promotion_total_layout);
                tvMZ = (TextView) itemView.findViewById(R.id.service_sub_header_promotion_total_text);

                couponListView = (RecyclerView) itemView.findViewById(R.id.service_sub_header_coupon_listview);

                techLayout = itemView.findViewById(R.id.service_sub_header_tech_layout);
                tvTechNum = (TextView) itemView.findViewById(R.id.service_sub_header_tech_tv_num);
                techIconLayout = (LinearLayout) itemView.findViewById(R.id.service_sub_header_tech_icon_layout);

                tvAppointTime = (TextView) itemView.findViewById(R.id.service_sub_header_tv_appoint_time);

                TextView tvItemTitle = (TextView) itemView.findViewById(R.id.service_sub_header_tv_item_title);
                tvItemTitle.getPaint().setFakeBoldText(true);

                // Tapping the technician count casts the host to ServiceDetailsActivity and
                // switches its pager to page 2; the null check skips the tap if the fragment is no
                // longer attached.
                tvTechNum.setOnClickListener(v -> {
                    if (getActivity() != null) {
                        ((ServiceDetailsActivity) getActivity()).setPagerCurrentItem(2);
                    }
                });

                // Coupons scroll horizontally inside the vertical price list.
                couponListView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
            }
        }

        /**
         * Holds one price row's views. Its click listener reads the position from the tag set in
         * mBindCenterViewHolder, so a recycled holder always opens the price it currently shows.
         */
        public class CenterViewHolder extends RecyclerView.ViewHolder {
            private TextView tvPri;
            private TextView mTvTR;
            public TextView mTvFR;
            public TextView tvName;
            public TextView tvDesc;
            private LinearLayout mTags;
            public ImageView ivIcon;
            private View subRootView;
            private View mTopLine;
            private View mIvXYHF;
            private TextView mTextUnit;
            private TextView mTextSales;

            private CenterViewHolder(View itemView) {
                super(itemView);
                subRootView = itemView.findViewById(R.id.service_sub_item_rootview);
                mTopLine = itemView.findViewById(R.id.line_top);
                ivIcon = (MyImageView) itemView.findViewById(R.id.service_sub_item_image);
                tvName = (TextView) itemView.findViewById(R.id.service_sub_item_name);
                tvDesc = (TextView) itemView.findViewById(R.id.service_sub_item_describe);
                mTags = (LinearLayout) itemView.findViewById(R.id.service_sub_item_tags);
                tvPri = (TextView) itemView.findViewById(R.id.service_sub_item_text_price);
                mTvFR = (TextView) itemView.findViewById(R.id.service_sub_item_text_first_reduce);
                mTvTR = (TextView) itemView.findViewById(R.id.service_sub_item_text_total_reduce);
                mIvXYHF = itemView.findViewById(R.id.service_sub_item_service_iv_xyhf);
                mTextUnit = (TextView) itemView.findViewById(R.id.item_service_text_price_unit_item);
                mTextSales = (TextView) itemView.findViewById(R.id.service_sub_item_text_sales);
                tvPri.getPaint().setFakeBoldText(true);

                subRootView.setOnClickListener(v -> {
                    int position = (Integer) v.getTag();
                    Intent intent = new Intent(mContext, ServicePriceDetailsActivity.class);
                    Price price = prices.get(position);
                    String groupId = price.getGroupId();
                    // The group id is sent only in the same cases where the row displayed it, so
                    // the details screen receives it only in group mode.
                    if (isShowGroupId && !TextUtils.isEmpty(groupId) && !"null".equalsIgnoreCase(groupId)) {
                        intent.putExtra("group_id", price.getGroupId());
                    }
                    intent.putExtra("id", price.getId());
                    intent.putExtra("isPreview", isPreview);
                    startActivity(intent);
                });
            }
        }

        /**
         * Lists couponList horizontally in the header and reads that list directly, so it assumes
         * the list is non-null; the header creates this adapter only after checking that.
         */
        private class MyCouponAdapter extends RecyclerView.Adapter<MyCouponAdapter.ViewHolder> {

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_shop_details_cupon_view, parent, false);

                ViewHolder holder = new ViewHolder(view);

                return holder;
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                Coupon coupon = couponList.get(position);

                holder.couponMoney.setText(df.format(coupon.getBill()));
                holder.couponDesc.setText(coupon.getNote());

                holder.couponBtn.setTag(position);

                // The button background shows whether the coupon is already claimed; manualCoupons
                // sets that flag once a claim succeeds.
                if (coupon.isLinqu()) {
                    holder.couponBtn.setBackgroundResource(R.mipmap.img_shop_coupon_bg_0);
                } else {
                    holder.couponBtn.setBackgroundResource(R.mipmap.img_shop_coupon_bg_1);
                }
            }

            @Override
            public int getItemViewType(int position) {
                return super.getItemViewType(position);
            }

            @Override
            public long getItemId(int position) {
                return super.getItemId(position);
            }

            @Override
            public int getItemCount() {
                // Item count follows couponList, which refreshCouponView can replace; the header
                // bind then notifies this adapter.
                return couponList.size();
            }

            private class ViewHolder extends RecyclerView.ViewHolder {
                private View couponBtn;
                private TextView couponCode;
                private TextView couponMoney;
                private TextView couponDesc;

                private ViewHolder(View itemView) {
                    super(itemView);
                    couponBtn = itemView.findViewById(R.id.service_sub_header_coupon_btn_layout);
                    couponCode = (TextView) itemView.findViewById(R.id.service_sub_header_coupon_code);
                    couponMoney = (TextView) itemView.findViewById(R.id.service_sub_header_coupon_tv_price);
                    couponDesc = (TextView) itemView.findViewById(R.id.service_sub_header_coupon_tv_desc);

                    couponMoney.getPaint().setFakeBoldText(true);

                    // Sizes each coupon button to half of the screen width after 54dp of margins
                    // are taken off, so two coupons fit across.
                    couponBtn.getLayoutParams().width = (Util.getScreenWidth(getActivity()) - DisplayUtil.dip2px(getActivity(), 54)) / 2;
                    couponBtn.setOnClickListener(v -> {
                        // The tag is the coupon index set on couponBtn during binding.
                        int position = (Integer) v.getTag();
                        Coupon coupon = couponList.get(position);

                        // Already claimed coupons ignore taps.
                        if (!coupon.isLinqu()) {
                            manualCoupons(coupon.getId());
                        }
                    });
                }
            }
        }
    }

    /**
     * Claims coupon id for the current user. Without a signed-in user it first tries a local
     * login: on success it calls itself again with the same id, and on failure it opens the login
     * screen instead. The progress dialog is shown only once a user exists and is cancelled in
     * both request callbacks.
     */
    private void manualCoupons(final String id) {
        User user = UserManager.getInstance(mContext).getUser();
        if (user == null) {
            UserManager.getInstance(mContext).loginFromLocal(new UserManager.LoginListener() {
                @Override
                public void onSuccess(User user) {
                    manualCoupons(id);
                }

                @Override
                public void onFail(String msg) {
                    if (mContext != null) {
                        startActivity(new Intent(mContext, ThirdpartyLoginActivity.class));
                    }
                }
            });
            return;
        }

        RequestParams mRequestParams = new RequestParams();
        mRequestParams.setPost(true);
        // The claim is sent as a POST whose body carries the user id, while the coupon id goes in
        // the URL path.
        mRequestParams.addBodyParameter("userId", user.getUserId());

        mProgressBarDialog.show();

        String mUrl = DaowayApplication.BASE_URL + "/daoway/rest/promotion/manual_coupons/" + id;

        DownloadTask mDownloadTask = new DownloadTask();
        mDownloadTask.mUrl = mUrl;
        mDownloadTask.mIsSimple = true;
        mDownloadTask.isPost = true;
        mDownloadTask.requestParams = mRequestParams;
        mDownloadTask.mTag = "manualCoupons";
        // The task id combines the tag with the coupon id, so claims for different coupons get
        // different ids.
        mDownloadTask.mId = mDownloadTask.mTag + id;
        mDownloadTask.cookieStatus = 2;

        DownloadCenter.getInstance(mContext).start(mDownloadTask, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject mJSONObject) {
                MyToast.showToast(mContext, "领取成功");
                if (mProgressBarDialog != null) {
                    mProgressBarDialog.cancel();
                }
                // Marks every coupon with the claimed id, then redraws the outer adapter;
                // rebinding the header calls notifyDataSetChanged on the coupon adapter so the
                // button background changes.
                for (Coupon c : couponList) {
                    if (TextUtils.equals(c.getId(), id)) {
                        c.setLinqu(true);
                    }
                }
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFail(String message) {
                MyToast.showToast(mContext, message);
                if (mProgressBarDialog != null) {
                    mProgressBarDialog.cancel();
                }
            }
        });
    }

    /**
     * Replaces the coupon list instead of copying it, so later changes made by manualCoupons
     * affect the caller's list too. If the view isn't created yet, the list is simply used at the
     * first bind.
     */
    public void refreshCouponView(ArrayList<Coupon> couponList) {
        this.couponList = couponList;

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * techCount is shown as the total in the header, independent of how many technicians the list
     * holds.
     */
    public void refreshTechView(ArrayList<Technician> technicianList, int techCount) {
        this.techList = technicianList;
        this.techNum = techCount;

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * View type ids for the header and footer rows; price rows use the adapter's default type.
     */
    private static final int LIST_TYPE_HEADER = 1;
    private static final int LIST_TYPE_FOOTER = 2;

    /**
     * Built in onCreate, so they exist before the view and the adapter are created.
     */
    private DisplayImageOptions options, optionsHead;
    private DecimalFormat df;
    private Service1 mServiceInfo;
    /**
     * Filled by setPrices; the adapter binds its rows from this list and its size sets the item
     * count.
     */
    private ArrayList<Price> prices;
    private ArrayList<Coupon> couponList;
    private ArrayList<Technician> techList;
    private int techNum;

    private View rootView;

    /**
     * True when the service has more than ten prices; rows then show group ids and send group_id
     * on click.
     */
    private boolean isShowGroupId;
    private boolean isPreview;

    /**
     * Both copied from the service; together they decide per row whether the price or mIvXYHF is
     * shown.
     */
    private int supportAppointment;
    private double appointmentMinBill;

    /**
     * Set only by the two-argument constructor; every call on it is null-checked.
     */
    private ServiceDetailsActivity.OnListScrollSlideListener mOnScrollSlideListener;
}
