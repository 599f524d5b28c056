/*
 * Shows a list of prices passed in through the launching intent and lets the user re-order it by
 * original order, sales count or price, and switch between a one-column list and a two-column
 * grid. onCreate copies the intent list into sortPrices, which the tab handlers in myOnClick
 * re-sort before notifying the adapter. setListViewLayoutManager swaps the layout manager whenever
 * isListMode changes, and the adapter reads isListMode to pick row layouts, view types and
 * positions. Each row shows price, unit, sales count and either an appointment badge or one
 * promotion label picked by getReduceEntity; tapping a row opens the detail screen with that
 * price's id.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.bean.Price;
import com.android.bean.Promotion;
import com.android.control.tool.ArithTool;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.android.view.imageviewtool.FlexibleRoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SubCategoryPriceActivity extends MyBaseActivity {
    private RecyclerView mListView;
    private TextView tvTab1, tvTab3, tvTab4;
    private ImageView tvTabListChange, ivTab4UpArrow, ivTab4DownArrow;
    private MyBaseAdapter mAdapter;
    /**
     * isDESC holds the direction the next tap on the price tab will use: false sorts ascending,
     * true descending.
     */
    private boolean isDESC, isListMode = true;
    private double appointmentMinBill;
    /**
     * imgWH is the square side in pixels of each grid image, computed once in onCreate.
     */
    private int supportAppointment, imgWH;
    private DisplayImageOptions options, options2;
    /**
     * prices keeps the order received from the intent and is never sorted, so tab 1 can restore
     * it; sortPrices is the copy the adapter actually displays.
     */
    private ArrayList<Price> sortPrices, prices;
    private DecimalFormat df;
    /**
     * Rows use view type 0 in list mode and 4 in grid mode, distinct from these two, so holders
     * inflated for one mode are not reused in the other.
     */
    private static final int LIST_TYPE_HEADER = 1, LIST_TYPE_FOOTER = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a restored instance the method calls openSplash and returns at once, so no views,
        // lists or adapter are set up on that path.
        if (savedInstanceState != null) {
            openSplash();
            return;
        }
        Intent intent = getIntent();
        supportAppointment = intent.getIntExtra("supportAppointment", 0);
        appointmentMinBill = getIntent().getDoubleExtra("appointmentMinBill", 0);
        prices = (ArrayList<Price>) getIntent().getSerializableExtra("lists");
        String priceName = getIntent().getStringExtra("title");
        setContentView(R.layout.activity_sub_category_price);
        TextView priceTitle = (TextView) findViewById(R.id.sub_category_price_tv_title);
        priceTitle.setText(priceName);
        mListView = (RecyclerView) findViewById(R.id.layout_listview);
        tvTab1 = (TextView) findViewById(R.id.pl_btn_tab_1);
        tvTab3 = (TextView) findViewById(R.id.pl_btn_tab_3);
        tvTab4 = (TextView) findViewById(R.id.pl_tv_tab4);
        tvTabListChange = (ImageView) findViewById(R.id.pl_btn_tab_listview_change);//切换列表形式的按钮
        ivTab4UpArrow = (ImageView) findViewById(R.id.pl_iv_tab4_up_arrow);
        ivTab4DownArrow = (ImageView) findViewById(R.id.pl_iv_tab4_down_arrow);
        tvTab1.setOnClickListener(this);
        tvTab3.setOnClickListener(this);
        tvTabListChange.setOnClickListener(this);
        findViewById(R.id.pl_btn_tab_4).setOnClickListener(this);
        findViewById(R.id.sub_category_price_back).setOnClickListener(this);

        // Copying into a separate list means every sort below reorders only sortPrices and leaves
        // prices in its received order.
        if (sortPrices == null) {
            sortPrices = new ArrayList<Price>();
        } else {
            sortPrices.clear();
        }
        sortPrices.addAll(prices);
        // List rows load images with 6dp rounded corners; options2, built next, is used only for
        // grid cells.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(this, 6)))
                .build();
        options2 = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new FlexibleRoundedBitmapDisplayer(DisplayUtil.dip2px(this, 8), 3))
                .build();

        // The pattern drops trailing zeros and keeps at most two decimals, e.g. 30.0 becomes "30"
        // and 12.5 stays "12.5".
        df = new DecimalFormat("####0.##");
        // Two grid columns share the screen width less 32dp, e.g. a 1080px screen at density 3
        // gives (1080 - 96) / 2 = 492px per image.
        imgWH = (Util.getScreenWidth(this) - DisplayUtil.dip2px(this, 32))/2;
        // Four or fewer items start as a list and five or more as a grid; the toggle button can
        // change this later.
        isListMode = sortPrices.size() <= 4;
        setListViewLayoutManager();
    }

    /**
     * Must run after mListView, tvTabListChange and sortPrices are set, because it reads all of
     * them; it is called from onCreate and on every list/grid toggle.
     */
    private void setListViewLayoutManager() {
        if (isListMode) {// 列表形式
            mListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            tvTabListChange.setImageResource(R.mipmap.img_shop_list_style_2);
            mListView.setPadding(0, 0, 0, 0);
        } else {// 网格形式
            tvTabListChange.setImageResource(R.mipmap.img_shop_list_style_1);
            GridLayoutManager layoutManager = new GridLayoutManager(this, 2, LinearLayoutManager.VERTICAL, false);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Position 0 is the grid header and position size + 1 the footer, so both span
                    // the two columns while every item takes one, e.g. with 3 items positions 0
                    // and 4 are full width.
                    if (position == 0 || position == sortPrices.size() + 1) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            });
            mListView.setLayoutManager(layoutManager);
            int padding = DisplayUtil.dip2px(this, 8);
            mListView.setPadding(padding, 0, padding, 0);
        }

        // The first call creates and attaches the adapter; later calls only notify it, because
        // view types and item count depend on isListMode and must be recomputed for the new
        // layout.
        if (mAdapter == null) {
            mAdapter = new MyBaseAdapter();
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void myOnClick(View view) {
        switch (view.getId()) {
            case R.id.pl_btn_tab_1:
                // Tabs 1 and 3 reset the direction so the next tap on the price tab starts with
                // ascending order again.
                isDESC = false;
                resetTextViewColor();
                tvTab1.setTextColor(ContextCompat.getColor(this, R.color.style_red));
                sortPrices.clear();
                sortPrices.addAll(prices);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                try {
                    mListView.smoothScrollToPosition(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            break;

            case R.id.pl_btn_tab_3:
                isDESC = false;
                resetTextViewColor();
                tvTab3.setTextColor(ContextCompat.getColor(this, R.color.style_red));
                sortPrices.clear();
                sortPrices.addAll(prices);
                // Sorts by sales count, highest first.
                Collections.sort(sortPrices, (o1, o2) -> (o2.getSalesNum() - o1.getSalesNum()));
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                try {
                    mListView.smoothScrollToPosition(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            break;

            case R.id.pl_btn_tab_4:
                // Resetting first turns all tabs and both arrows gray, so only the branch below
                // colors one arrow red.
                resetTextViewColor();
                tvTab4.setTextColor(ContextCompat.getColor(this, R.color.style_red));
                sortPrices.clear();
                sortPrices.addAll(prices);
                // The flag is read before it is flipped: with isDESC false a tap sorts ascending
                // and lights the up arrow, then sets isDESC true so the next tap sorts descending.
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
                isDESC = !isDESC;
                // Any exception from the scroll is printed and ignored, so the new order still
                // shows.
                try {
                    mListView.smoothScrollToPosition(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            break;
            case R.id.pl_btn_tab_listview_change:
                // Flipping the mode and rebuilding the layout manager also changes item count,
                // view types and row layouts in the adapter.
                isListMode = !isListMode;
                setListViewLayoutManager();
            break;
            case R.id.sub_category_price_back:
                finish();
            break;
            default:
                break;
        }
    }

    /**
     * 将所有文字颜色重置灰色，图标恢复灰色
     */
    private void resetTextViewColor() {
        tvTab1.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
        tvTab3.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
        tvTab4.setTextColor(ContextCompat.getColor(this, R.color.text_hui));

        ivTab4UpArrow.setImageResource(R.mipmap.img_service_list_arrow_gray);
        ivTab4DownArrow.setImageResource(R.mipmap.img_service_list_arrow_gray);
    }

    /**
     * 选出要展示的满减：优先取价格已达到门槛的，没有则取未达到门槛中最合适的
     */
    private Promotion.TotalReduceEntity getReduceEntity(Price price, List<Promotion.TotalReduceEntity> reduceEntities) {
        Promotion.TotalReduceEntity reduceResult = null, upReduceResult = null;
        for (Promotion.TotalReduceEntity reduce : reduceEntities) {
            if (reduce.getTotal() <= price.getPrice()) {
                //    1，优惠大的
                //    2，同等优惠中门槛低的
                if (reduceResult == null || reduceResult.getReduce() < reduce.getReduce()
                        || (reduceResult.getReduce() == reduce.getReduce() && reduceResult.getTotal() > reduce.getTotal())) {
                    reduceResult = reduce;
                }
            } else {
                //    1，门槛低的
                //    2，同等门槛中优惠大的
                if (upReduceResult == null || upReduceResult.getTotal() > reduce.getTotal()
                        || (upReduceResult.getTotal() == reduce.getTotal() && upReduceResult.getReduce() < reduce.getReduce())) {
                    upReduceResult = reduce;
                }
            }
        }
        return reduceResult == null ? upReduceResult : reduceResult;
    }

    /**
     * Lays items out as items plus a footer in list mode, and as a header, items and footer in
     * grid mode; all positions here are adapter positions, not indexes into sortPrices.
     */
    private class MyBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == LIST_TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_div_space, parent, false);
                return new HeaderViewHolder(view);
            } else if (viewType == LIST_TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_footer, parent, false);
                return new FooterViewHolder(view);
            } else {
                if (isListMode) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_details_sub_item, parent, false);
                    return new CenterViewHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_details_sub_item2, parent, false);
                    return new CenterViewHolder(view);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (isListMode) {
                // In list mode the footer sits right after the last item, e.g. position 3 when
                // there are 3 items.
                if (position == prices.size()) {
                    return LIST_TYPE_FOOTER;
                } else {
                    return 0;
                }
            } else {
                if (position == 0) {
                    return LIST_TYPE_HEADER;
                } else if (position == prices.size() + 1) {
                    return LIST_TYPE_FOOTER;
                } else {
                    // Any value besides 0 and the two constants would do here; it only has to
                    // differ from the list-mode item type.
                    return 4;
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getItemCount() {
            if (isListMode) {
                // One extra slot for the footer in list mode, two in grid mode for header and
                // footer.
                return sortPrices.size() + 1;
            } else {
                return sortPrices.size() + 2;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (isListMode) {
                // Header and footer holders need no binding, so only item positions are passed on.
                if (position < sortPrices.size()) {
                    mBindCenterViewHolder((CenterViewHolder) holder, position);
                }
            } else {
                if (position != 0 && position < sortPrices.size() + 1) {
                    // In grid mode the header shifts every item down by one, so adapter position 1
                    // binds sortPrices index 0.
                    mBindCenterViewHolder((CenterViewHolder) holder, position - 1);
                }
            }
        }

        /**
         * position here is an index into sortPrices, already corrected for the grid header.
         */
        private void mBindCenterViewHolder(CenterViewHolder holder, int position) {
            Price price = sortPrices.get(position);
            String imageViewUrl = price.getPicUrl();

            if (isListMode) {
                // The first row hides its top divider, and the last row gets a background with
                // rounded bottom corners instead of plain white.
                holder.mTopLine.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                int bgRes = R.color.style_white;
                if (position == sortPrices.size() - 1) {// 最后一条
                    bgRes = R.drawable.view_shape_r6_bottom_white_bg;
                }
                holder.subRootView.setBackgroundResource(bgRes);
                ImageLoader.getInstance().displayImage(imageViewUrl, holder.ivIcon, options);
            } else {
                ImageLoader.getInstance().displayImage(imageViewUrl, holder.ivIcon, options2);
            }

            // The tag stores the sortPrices index for the click listener; since each re-sort
            // rebinds every row, the tag stays in step with the current order.
            holder.subRootView.setTag(position);
            holder.tvName.setText(price.getName());
            int salesNum = price.getSalesNum();
            // A sales count of zero leaves the label empty instead of showing a zero count.
            if (salesNum == 0) {
                holder.mTextSales.setText("");
            } else {
                holder.mTextSales.setText(String.format(Locale.CHINA, "已售%d", salesNum));
            }
            boolean isXyhf = false;
            // When appointments are supported (flag 1) and the price is at or above the minimum
            // bill, the badge replaces the price and unit. The promotion label below is then
            // hidden.
            if ((supportAppointment == 1) && (ArithTool.sub(price.getPrice(), appointmentMinBill) >= 0)) {
                // 显示预约标识，不显示价格
                holder.mIvXYHF.setVisibility(View.VISIBLE);
                holder.tvPri.setText("");
                holder.mTextUnit.setText("");
                isXyhf = true;
            } else {
                holder.mIvXYHF.setVisibility(View.GONE);
                String price_yuan = df.format(price.getPrice());
                holder.tvPri.setText(price_yuan);
                String priUnit = price.getPriceUnit();
                // A unit equal to the literal text "null" is replaced by the "起" suffix; any other
                // value is shown as is.
                if ("null".equals(priUnit)) {
                    holder.mTextUnit.setText("起");
                } else {
                    holder.mTextUnit.setText(priUnit);
                }
            }

            if (!isXyhf) {
                List<Promotion.TotalReduceEntity> entities = price.getTotalPromotions(), firstReduceEntities = price.getFirstPromotions();
                // First-order promotions take precedence over total-amount promotions, and only
                // one label is shown; the size checks guarantee getReduceEntity gets a non-empty
                // list and so returns non-null.
                if (firstReduceEntities != null && firstReduceEntities.size() > 0) {
                    Promotion.TotalReduceEntity reduceEntity = getReduceEntity(price, firstReduceEntities);
                    holder.mTvFR.setVisibility(View.VISIBLE);
                    holder.mTvFR.setText(String.format("首减%s", df.format(reduceEntity.getReduce())));
                } else if (entities != null && entities.size() > 0) {
                    Promotion.TotalReduceEntity reduceEntity = getReduceEntity(price, entities);
                    holder.mTvFR.setVisibility(View.VISIBLE);
                    holder.mTvFR.setText(String.format("满减%s", df.format(reduceEntity.getReduce())));
                } else {
                    holder.mTvFR.setVisibility(View.GONE);
                }
            } else {
                holder.mTvFR.setVisibility(View.GONE);
            }
        }

        private class FooterViewHolder extends RecyclerView.ViewHolder {

            /**
             * Sets the footer to a fixed 31dp height with the progress view hidden and the
             * end-of-list text shown.
             */
            private FooterViewHolder(View itemView) {
                super(itemView);
                TextView mFootTv = (TextView) itemView.findViewById(R.id.listview_footer_textview);
                View mLoadingView = itemView.findViewById(R.id.listview_footer_progressbar);
                mFootTv.setHeight(DisplayUtil.dip2px(SubCategoryPriceActivity.this, 31));
                mLoadingView.setVisibility(View.GONE);
                mFootTv.setText(getResources().getString(R.string.load_bottom_text));
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            /**
             * Header is a 4dp full-width spacer placed above the grid only.
             */
            private HeaderViewHolder(View itemView) {
                super(itemView);
                int height = DisplayUtil.dip2px(SubCategoryPriceActivity.this, 4);
                View mSpaceView = itemView.findViewById(R.id.listview_space);
                mSpaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }
        }

        public class CenterViewHolder extends RecyclerView.ViewHolder {
            private View subRootView, mIvXYHF, mTopLine;
            public ImageView ivIcon;
            public TextView tvName, mTvFR;
            private TextView tvPri, mTextUnit, mTextSales;

            /**
             * isListMode is read when the holder is created, so each holder keeps the layout of
             * the mode it was inflated for; the separate view types keep such holders from being
             * reused in the other mode.
             */
            private CenterViewHolder(View itemView) {
                super(itemView);
                subRootView = itemView.findViewById(R.id.service_sub_item_rootview);
                ivIcon = (MyImageView) itemView.findViewById(R.id.service_sub_item_image);
                tvName = (TextView) itemView.findViewById(R.id.service_sub_item_name);
                tvPri = (TextView) itemView.findViewById(R.id.service_sub_item_text_price);
                mTvFR = (TextView) itemView.findViewById(R.id.service_sub_item_text_first_reduce);
                mIvXYHF = itemView.findViewById(R.id.service_sub_item_service_iv_xyhf);
                mTextUnit = (TextView) itemView.findViewById(R.id.item_service_text_price_unit_item);
                mTextSales = (TextView) itemView.findViewById(R.id.service_sub_item_text_sales);
                tvPri.getPaint().setFakeBoldText(true);
                // The listener reads the tag at click time, so it opens whichever price is bound
                // to this row now, not the one it was first created for.
                subRootView.setOnClickListener((View v) -> {
                    int pos = (int) v.getTag();
                    Intent intent = new Intent(SubCategoryPriceActivity.this, ServicePriceDetailsActivity.class);
                    intent.putExtra("id", sortPrices.get(pos).getId());
                    startActivity(intent);
                });
                // mTopLine is looked up only in list mode and stays null in grid holders, which is
                // consistent with the binder touching it only in list mode.
                if (isListMode) {
                    mTopLine = itemView.findViewById(R.id.line_top);
                    subRootView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    // Grid images are forced square at imgWH so both columns match the width
                    // computed in onCreate.
                    ivIcon.getLayoutParams().width = imgWH;
                    ivIcon.getLayoutParams().height = imgWH;
                }
            }
        }
    }

    @Override
    protected String currentActivityName() {
        return SubCategoryPriceActivity.class.getSimpleName();
    }

}
