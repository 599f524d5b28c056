/*
 * Shows a service's price items in a RecyclerView that switches between a one-column list and a
 * two-column grid, with tabs that reorder the items by default order, sales count, or price
 * ascending and descending. setPrices stores the caller's list in prices and a working copy in
 * sortPrices, and every sort and bind step reads that copy. Each tab first restores the copy from
 * prices and then sorts it. The adapter's positions depend on isListMode: list mode has rows then
 * a footer, grid mode has a header spacer, rows and a footer, so item count, view type, span
 * lookup and bind offsets must stay in step. Touch and scroll events are forwarded to an optional
 * listener, and tapping a row opens ServicePriceDetailsActivity with that item's id.
 */
package com.android.activity.fragment.ShopDetailsFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.activity.BaseFragment;
import com.android.activity.ServiceDetailsActivity;
import com.android.activity.ServicePriceDetailsActivity;
import com.android.bean.Price;
import com.android.bean.Promotion;
import com.android.control.tool.ArithTool;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.imageviewtool.FlexibleRoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Fragment hosting the sortable price list; tab and mode-toggle clicks all arrive through onClick.
 */
public class PriceListFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private View rootView;
    private RecyclerView mListView;
    private MyBaseAdapter mAdapter;
    private TextView tvTab1, tvTab3, tvTab4;
    private ImageView tvTabListChange;
    private ImageView ivTab4UpArrow, ivTab4DownArrow;
    private Context mContext;
    /**
     * Working copy shown by the adapter and reordered by the tabs; created by whichever of
     * setPrices or onCreate runs first.
     */
    private ArrayList<Price> sortPrices;
    /**
     * Caller's list in its original order, used to restore sortPrices before each sort; null until
     * setPrices is called.
     */
    private ArrayList<Price> prices;
    /**
     * When this is 1, items priced at or above appointmentMinBill show the appointment badge
     * instead of a price.
     */
    private int supportAppointment;
    private double appointmentMinBill;
    /**
     * True means a single-column linear layout, false a two-column grid; setPrices resets it from
     * the item count and the toggle button flips it.
     */
    private boolean isListMode = true;
    /**
     * Direction for the next price-tab sort; it is flipped after each price-tab click, and the
     * other two tabs set it back to false so the next price click sorts ascending.
     */
    private boolean isDESC;
    private boolean isPreview;
    /**
     * Header and footer view types; content rows use 0 in list mode and 4 in grid mode, which
     * differ from these.
     */
    private static final int LIST_TYPE_HEADER = 1;
    private static final int LIST_TYPE_FOOTER = 2;
    // Display Image Options
    private DisplayImageOptions options;
    /**
     * Grid-mode image options, using FlexibleRoundedBitmapDisplayer instead of the list's
     * RoundedBitmapDisplayer.
     */
    private DisplayImageOptions options2;
    /**
     * Prices and reductions are printed with at most two decimals and no trailing zeros, so 12.50
     * becomes "12.5" and 30.0 becomes "30".
     */
    private DecimalFormat df;
    /**
     * Side length in pixels of the square grid images, computed in onCreate from the screen width.
     */
    private int imgWH;
    /**
     * Receives forwarded touch events and scroll deltas; stays null when the no-argument
     * constructor is used, and every use checks for that.
     */
    private ServiceDetailsActivity.OnListScrollSlideListener mOnScrollSlideListener;

    public PriceListFragment() {

    }

    /**
     * Keeps the listener that gets this list's touch events and vertical scroll amounts.
     */
    public PriceListFragment(ServiceDetailsActivity.OnListScrollSlideListener listener) {
        mOnScrollSlideListener = listener;
    }

    /**
     * Can run before or after the view exists; it replaces the working copy, so any tab ordering
     * is lost and items appear in the caller's order.
     */
    public void setPrices(ArrayList<Price> prices, int supportAppointment, double appointmentMinBill) {
        this.prices = prices;
        this.supportAppointment = supportAppointment;
        this.appointmentMinBill = appointmentMinBill;
        if (sortPrices == null)
            sortPrices = new ArrayList<>();
        else
            sortPrices.clear();
        sortPrices.addAll(prices);
        // Four or fewer items use the list layout, five or more the grid; for example 4 items give
        // list mode and 5 give grid mode.
        isListMode = sortPrices.size() <= 4;
        // tvTabListChange is only set in onCreateView, so a non-null value means the views exist;
        // otherwise onCreateView applies the layout later.
        if (tvTabListChange != null)
            setListViewLayoutManager();
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    public void setPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity serves as the context for colors, resources and sizes, and the
        // footer also casts it to ServiceDetailsActivity.
        mContext = getActivity();
        // List-mode image options: the default picture for loading, empty URL and failure, memory
        // and disk caching, and corners rounded by 6dp.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default).showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(getActivity(), 6)))
                .build();
        //网格模式的图片
        options2 = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default).showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new FlexibleRoundedBitmapDisplayer(DisplayUtil.dip2px(getActivity(), 8), 3))
                .build();
        // Two optional fraction digits, so whole prices print without a decimal point.
        df = new DecimalFormat("####0.##");
        // Guarantees sortPrices exists even if setPrices has not been called yet.
        if (sortPrices == null)
            sortPrices = new ArrayList<>();
        int screenWidth = Util.getScreenWidth(mContext);
        // Two images per row after subtracting 32dp; if dip2px gives 96 px for that on a 1080 px
        // screen, each image is (1080 - 96) / 2 = 492 px.
        imgWH = (screenWidth - DisplayUtil.dip2px(mContext, 32)) / 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused, so views are looked up and listeners attached only
        // the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_listview, container, false);
            mListView = rootView.findViewById(R.id.layout_listview);
            tvTab1 = rootView.findViewById(R.id.pl_btn_tab_1);
            tvTab3 = rootView.findViewById(R.id.pl_btn_tab_3);
            tvTab4 = rootView.findViewById(R.id.pl_tv_tab4);
            tvTabListChange = rootView.findViewById(R.id.pl_btn_tab_listview_change);
            ivTab4UpArrow = rootView.findViewById(R.id.pl_iv_tab4_up_arrow);
            ivTab4DownArrow = rootView.findViewById(R.id.pl_iv_tab4_down_arrow);
            tvTab1.setOnClickListener(this);
            tvTab3.setOnClickListener(this);
            tvTabListChange.setOnClickListener(this);
            rootView.findViewById(R.id.pl_btn_tab_4).setOnClickListener(this);
            // Returning false lets the RecyclerView still handle the touch for its own scrolling
            // after the listener sees it.
            mListView.setOnTouchListener((v, event) -> {
                if (mOnScrollSlideListener != null)
                    mOnScrollSlideListener.onEvent(event);
                return false;
            });
            mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only the vertical delta dy is passed on.
                    if (mOnScrollSlideListener != null)
                        mOnScrollSlideListener.onScrolled(dy);
                }
            });
            // If setPrices already ran, the layout manager and adapter are applied now; otherwise
            // setPrices applies them when it runs.
            if (prices != null)
                setListViewLayoutManager();
        }
        return rootView;
    }


    /**
     * Installs the layout manager for the current mode, updates the toggle icon and padding, and
     * creates the adapter on the first call only.
     */
    private void setListViewLayoutManager() {
        if (isListMode) {
            mListView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            tvTabListChange.setImageResource(R.mipmap.img_shop_list_style_2);
            mListView.setPadding(0, 0, 0, 0);
        } else {
            tvTabListChange.setImageResource(R.mipmap.img_shop_list_style_1);
            GridLayoutManager manager = new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);
            // The header at position 0 and the footer at sortPrices.size() + 1 span both columns,
            // and rows take one each; with 3 items, positions 0 and 4 span 2, positions 1 to 3
            // span 1.
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return (position == 0 || position == sortPrices.size() + 1) ? 2 : 1;
                }
            });
            mListView.setLayoutManager(manager);
            // Grid mode gets 8dp side padding and list mode none.
            int padding = DisplayUtil.dip2px(mContext, 8);
            mListView.setPadding(padding, 0, padding, 0);
        }
        // Later calls only refresh, so view types and item count are computed again under the new
        // isListMode.
        if (mAdapter == null) {
            mAdapter = new MyBaseAdapter();
            mListView.setAdapter(mAdapter);
        } else
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pl_btn_tab_1:
                // Default tab: restores the original order and sets the price direction so the
                // next price click sorts ascending.
                isDESC = false;
                resetTextViewColor();
                tvTab1.setTextColor(ContextCompat.getColor(mContext, R.color.style_red));
                setPrices();
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                try {
                    // Scrolls back to the top after reordering; any exception is printed and
                    // ignored.
                    mListView.smoothScrollToPosition(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.pl_btn_tab_3:
                isDESC = false;
                resetTextViewColor();
                tvTab3.setTextColor(ContextCompat.getColor(mContext, R.color.style_red));
                setPrices();
                // Descending by sales count; Collections.sort is stable, so equal counts keep
                // their original relative order.
                Collections.sort(sortPrices, (o1, o2) -> o2.getSalesNum() - o1.getSalesNum());
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                try {
                    mListView.smoothScrollToPosition(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.pl_btn_tab_4:
                // Price tab: all tabs and arrows are grayed, this tab is highlighted, and the list
                // is rebuilt from the original order before sorting.
                resetTextViewColor();
                tvTab4.setTextColor(ContextCompat.getColor(mContext, R.color.style_red));
                setPrices();
                // First click sorts ascending with the up arrow red, the second sorts descending
                // with the down arrow red, the third ascending again.
                if (isDESC) {
                    Collections.sort(sortPrices, (o1, o2) -> Double.compare(o2.getPrice(), o1.getPrice()));
                    ivTab4UpArrow.setImageResource(R.mipmap.img_service_list_arrow_gray);
                    ivTab4DownArrow.setImageResource(R.mipmap.img_service_list_arrow_red);
                } else {
                    Collections.sort(sortPrices, (o1, o2) -> Double.compare(o1.getPrice(), o2.getPrice()));
                    ivTab4UpArrow.setImageResource(R.mipmap.img_service_list_arrow_red);
                    ivTab4DownArrow.setImageResource(R.mipmap.img_service_list_arrow_gray);
                }
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                // Flipped after sorting so the next click reverses the direction.
                isDESC = !isDESC;
                try {
                    mListView.smoothScrollToPosition(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.pl_btn_tab_listview_change:
                // Manual toggle between list and grid, independent of the item-count rule in
                // setPrices.
                isListMode = !isListMode;
                setListViewLayoutManager();
                break;
        }
    }

    /**
     * Restores sortPrices to the caller's order; does nothing if setPrices was never called,
     * leaving the copy unchanged.
     */
    private void setPrices() {
        if (prices == null)
            return;
        sortPrices.clear();
        sortPrices.addAll(prices);
    }

    /**
     * Grays all three tabs and both price arrows, so that only the tab clicked next is
     * highlighted.
     */
    private void resetTextViewColor() {
        tvTab1.setTextColor(ContextCompat.getColor(mContext, R.color.text_hui));
        tvTab3.setTextColor(ContextCompat.getColor(mContext, R.color.text_hui));
        tvTab4.setTextColor(ContextCompat.getColor(mContext, R.color.text_hui));
        ivTab4UpArrow.setImageResource(R.mipmap.img_service_list_arrow_gray);
        ivTab4DownArrow.setImageResource(R.mipmap.img_service_list_arrow_gray);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Reports this page's name through UserManager before the base class resumes.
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
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Reads sortPrices and isListMode directly from the fragment, so every change to either must
     * be followed by a refresh.
     */
    private class MyBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        /**
         * List mode with 3 items: positions 0 to 2 give type 0 and position 3 the footer. Grid
         * mode: position 0 the header, 1 to 3 give type 4, and 4 the footer.
         */
        @Override
        public int getItemViewType(int position) {
            if (!isListMode) {
                if (position == 0) {
                    return LIST_TYPE_HEADER;
                }
                if (position == sortPrices.size() + 1) {
                    return LIST_TYPE_FOOTER;
                }
                return 4;
            }
            if (position == sortPrices.size()) {
                return LIST_TYPE_FOOTER;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            // One extra slot for the footer in list mode, two in grid mode for the header and the
            // footer.
            return isListMode ? sortPrices.size() + 1 : sortPrices.size() + 2;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

            // Header and footer holders need no binding; in grid mode the header shifts rows by
            // one, so position 1 binds sortPrices index 0.
            if (isListMode) {
                if (position < sortPrices.size()) {
                    mBindCenterViewHolder((CenterViewHolder) holder, position);
                }
            } else {
                if (position != 0 && position < sortPrices.size() + 1) {
                    mBindCenterViewHolder((CenterViewHolder) holder, position - 1);
                }
            }
        }

        /**
         * position is an index into sortPrices, already shifted for the grid header by the caller.
         */
        private void mBindCenterViewHolder(CenterViewHolder holder, int position) {
            Price price = sortPrices.get(position);
            String picUrl = price.getPicUrl();
            if (isListMode) {
                //设置顶部分线
                holder.mTopLine.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                //设置背景
                int background = position == sortPrices.size() - 1 ? R.drawable.view_shape_r6_bottom_white_bg : R.color.style_white;
                holder.subRootView.setBackgroundResource(background);
                ImageLoader.getInstance().displayImage(picUrl, holder.ivIcon, options);
                String customTags = price.getCustomTags();
                // Without custom tags the description is shown; with tags the description is
                // hidden and tag views are shown.
                if (TextUtils.isEmpty(customTags)) {
                    holder.mTags.setVisibility(View.GONE);
                    holder.tvDesc.setVisibility(View.VISIBLE);
                    String description = price.getDescription();
                    // The literal text "null" is treated as no description.
                    if (description == null || "null".equals(description)) {
                        description = "";
                    }
                    holder.tvDesc.setText(description.trim());
                } else {
                    holder.tvDesc.setVisibility(View.GONE);
                    holder.mTags.setVisibility(View.VISIBLE);
                    // Holders are recycled, so old tag views are removed before the current item's
                    // tags are added.
                    holder.mTags.removeAllViews();
                    // Tags are comma-separated, and each becomes its own inflated tag view.
                    String[] tags = customTags.split(",");
                    for (String tag : tags) {
                        View inflate = View.inflate(getActivity(), R.layout.textview_custom_tag_view, null);
                        TextView textView = inflate.findViewById(R.id.service_sub_item_tv_service_time);
                        textView.setText(tag);
                        holder.mTags.addView(inflate);
                    }
                }
            } else {
                // Grid cells show neither tags nor description, only the image, name, sales and
                // price.
                holder.mTags.setVisibility(View.GONE);
                holder.tvDesc.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(picUrl, holder.ivIcon, options2);
            }
            // Stores the sortPrices index that the row click listener uses to pick the item.
            holder.subRootView.setTag(position);
            holder.tvName.setText(price.getName());
            int salesNum = price.getSalesNum();
            // Zero sales leaves the sales text empty instead of showing a count of 0.
            if (salesNum == 0) {
                holder.mTextSales.setText("");
            } else
                holder.mTextSales.setText(String.format(Locale.CHINA, "已售%d", salesNum));
            String temp;
            boolean xyhf = false;
            // With appointments supported and minimum bill 200, a price of 200 shows the badge and
            // hides price, unit and promotion, while 199.5 takes the normal price path.
            if (supportAppointment == 1) {
                if (ArithTool.sub(price.getPrice(), appointmentMinBill) >= 0) {
                    //判断是否支持预约下单，是否达到O2O价格
                    xyhf = true;
                    holder.mIvXYHF.setVisibility(View.VISIBLE);
                    holder.tvPri.setText("");
                    holder.mTextUnit.setText("");
                    holder.mTvFR.setVisibility(View.GONE);
                }
            }
            // Normal path: formatted price, hidden badge, and a unit.
            if (!xyhf) {
                temp = df.format(price.getPrice());
                holder.mIvXYHF.setVisibility(View.GONE);
                holder.tvPri.setText(temp);
                String priceUnit = price.getPriceUnit();
                // A unit of the literal text "null" shows the fixed suffix instead; any other
                // value is shown as it is.
                if ("null".equals(priceUnit)) {
                    holder.mTextUnit.setText("起");
                } else {
                    holder.mTextUnit.setText(priceUnit);
                }
            }
            // First-order promotions take priority over threshold promotions; getReduceEntity
            // picks the entry to show from the chosen list, which is never empty here.
            if (!xyhf) {
                List<Promotion.TotalReduceEntity> totalReduce = price.getTotalPromotions();
                List<Promotion.TotalReduceEntity> firstReduce = price.getFirstPromotions();
                if (firstReduce != null && firstReduce.size() > 0) {
                    Promotion.TotalReduceEntity reduceEntity = getReduceEntity(price, firstReduce);
                    holder.mTvFR.setVisibility(View.VISIBLE);
                    holder.mTvFR.setText(String.format("首减%s", df.format(reduceEntity.getReduce())));
                } else if (totalReduce != null && totalReduce.size() > 0) {
                    Promotion.TotalReduceEntity reduceEntity = getReduceEntity(price, totalReduce);
                    holder.mTvFR.setVisibility(View.VISIBLE);
                    holder.mTvFR.setText(String.format("满减%s", df.format(reduceEntity.getReduce())));
                } else
                    holder.mTvFR.setVisibility(View.GONE);
            }
        }

        /**
         * Header and footer types get their own layouts; content uses the list or grid item layout
         * according to the current mode.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == LIST_TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_div_space, parent, false);
                return new HeaderViewHolder(view);
            }
            if (viewType == LIST_TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_footer, parent, false);
                return new FooterViewHolder(view);
            }
            if (isListMode) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_details_sub_item, parent, false);
                return new CenterViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_details_sub_item2, parent, false);
                return new CenterViewHolder(view);
            }
        }

        /**
         * End-of-list footer: the progress bar is hidden and the end text shown; if the host is
         * not a ServiceDetailsActivity, the failed cast is caught and the text keeps its layout
         * height.
         */
        private class FooterViewHolder extends RecyclerView.ViewHolder {

            private FooterViewHolder(View itemView) {
                super(itemView);
                TextView textView = itemView.findViewById(R.id.listview_footer_textview);
                final View footerView = itemView.findViewById(R.id.listview_footer_progressbar);
                try {
                    if (((ServiceDetailsActivity) mContext).isShowSubCategoryView())
                        textView.setHeight(DisplayUtil.dip2px(getActivity(), 75));
                    else
                        textView.setHeight(DisplayUtil.dip2px(getActivity(), 31));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                footerView.setVisibility(View.GONE);
                textView.setText(getResources().getString(R.string.load_bottom_text));
            }
        }

        /**
         * Holds the views of one price row or grid cell, shared by both item layouts.
         */
        public class CenterViewHolder extends RecyclerView.ViewHolder {
            private View subRootView;
            public ImageView ivIcon;
            public TextView tvName;
            private LinearLayout mTags;
            public TextView tvDesc;
            private TextView tvPri;
            public TextView mTvFR;
            private View mIvXYHF; //预约下单
            private TextView mTextUnit; //价格单位
            private TextView mTextSales; //已售多少

            private View mTopLine;

            private CenterViewHolder(View itemView) {
                super(itemView);
                subRootView = itemView.findViewById(R.id.service_sub_item_rootview);
                ivIcon = itemView.findViewById(R.id.service_sub_item_image);
                tvName = itemView.findViewById(R.id.service_sub_item_name);
                mTags = itemView.findViewById(R.id.service_sub_item_tags);
                tvDesc = itemView.findViewById(R.id.service_sub_item_describe);
                tvPri = itemView.findViewById(R.id.service_sub_item_text_price);
                mTvFR = itemView.findViewById(R.id.service_sub_item_text_first_reduce);
                mIvXYHF = itemView.findViewById(R.id.service_sub_item_service_iv_xyhf);
                mTextUnit = itemView.findViewById(R.id.item_service_text_price_unit_item);
                mTextSales = itemView.findViewById(R.id.service_sub_item_text_sales);
                // Draws the price in fake bold.
                tvPri.getPaint().setFakeBoldText(true);
                // Reads the index stored as the tag during binding, so after a sort and refresh
                // the click opens the item shown in that row.
                subRootView.setOnClickListener(v -> {
                    int position = (int) v.getTag();
                    Intent intent = new Intent(getActivity(), ServicePriceDetailsActivity.class);
                    intent.putExtra("id", sortPrices.get(position).getId());
                    startActivity(intent);
                });

                // Sizing is fixed when the holder is created; list and grid content use different
                // view types (0 and 4), so a holder made for one mode is not reused in the other.
                if (isListMode) {
                    mTopLine = itemView.findViewById(R.id.line_top);
                    subRootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                } else {
                    ivIcon.getLayoutParams().width = imgWH;
                    ivIcon.getLayoutParams().height = imgWH;
                }
            }
        }

        /**
         * Grid-only top spacer whose view is 4dp high.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            private HeaderViewHolder(View itemView) {
                super(itemView);
                int height = DisplayUtil.dip2px(getActivity(), 4);
                itemView.findViewById(R.id.listview_space).setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }
        }
    }

    /**
     * Among promotions whose threshold is at or below the price, picks the largest reduction, with
     * the smaller threshold on ties. If none is reached, it picks the nearest threshold above the
     * price, with the larger reduction on ties. At price 100 with 80/10, 100/15 and 150/30, it
     * returns 100/15; at price 50 it returns 80/10.
     */
    private Promotion.TotalReduceEntity getReduceEntity(Price price, List<Promotion.TotalReduceEntity> providerList) {
        Promotion.TotalReduceEntity lessReduceLessThanPriceTotal = null;
        Promotion.TotalReduceEntity lessTotalMoreThanPrice = null;
        for (Promotion.TotalReduceEntity promotion : providerList) {
            if (promotion.getTotal() <= price.getPrice()) {//价格已达到满减门槛
                if (lessReduceLessThanPriceTotal == null
                        || lessReduceLessThanPriceTotal.getReduce() < promotion.getReduce()
                        || (lessReduceLessThanPriceTotal.getReduce() == promotion.getReduce()
                        && lessReduceLessThanPriceTotal.getTotal() > promotion.getTotal())) {
                    lessReduceLessThanPriceTotal = promotion;
                }
            } else {
                if (lessTotalMoreThanPrice == null || lessTotalMoreThanPrice.getTotal() > promotion.getTotal()
                        || (lessTotalMoreThanPrice.getTotal() == promotion.getTotal()
                        && lessTotalMoreThanPrice.getReduce() < promotion.getReduce())) {
                    lessTotalMoreThanPrice = promotion;
                }
            }
        }
        // A reached promotion always wins over one that is not yet reached; the result is null
        // only for an empty list.
        return lessReduceLessThanPriceTotal == null ? lessTotalMoreThanPrice : lessReduceLessThanPriceTotal;
    }

    @Override
    public String currentPageName() {
        // Used as the page name for the event sent in onResume.
        return PriceListFragment.class.getSimpleName();
    }

    @Override
    public void onDestroyView() {
        // The kept rootView is detached from its parent so that the next onCreateView can return
        // and attach it again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mContext, ServicePriceDetailsActivity.class);
        intent.putExtra("id", sortPrices.get((int) id).getId());
        intent.putExtra("isPreview", isPreview);
        startActivity(intent);
    }
}
