/*
 * Shows each cart entry (a Service1 with its Price lines) as a list row. Each row lists its line
 * items and a total after promotion reductions, along with notes on the minimum purchase and the
 * home-visit fee, and buttons to enter the shop, delete it or settle. getView rebuilds every row's
 * sub-item views from the model on each bind. Click handlers change the Price or Service1 objects,
 * copy the change into the CartManager singleton, and call notifyDataSetChanged so getView
 * recomputes totals and checkbox states. Rows and sub-rows carry Bundles or id strings as view
 * tags, which the shared onClick reads to pick a destination; removals also edit the constructor's
 * list and go through refreshData.
 */
package com.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.activity.BuyActivity;
import com.android.activity.MainActivity;
import com.android.activity.MyCartActivity;
import com.android.activity.ServiceDetailsActivity;
import com.android.activity.ServicePriceDetailsActivity;
import com.android.activity.SupermarketDetailsActivity;
import com.android.activity.SupermarketGoodsActivity;
import com.android.activity.ThirdpartyLoginActivity;
import com.android.activity.fragment.CartFragment;
import com.android.application.CrashHandler;
import com.android.bean.Price;
import com.android.bean.Promotion;
import com.android.bean.Service1;
import com.android.bean.ShopPathFrom;
import com.android.control.CartManager;
import com.android.control.community.CommunityManager;
import com.android.control.tool.ArithTool;
import com.android.control.tool.MyAnimationUtils;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;
import com.android.view.MyConfirmDialog;
import com.android.view.MyMultiButtonDialog;
import com.android.view.MyToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 我的购物车服务适配器
 */
public class CartGoodsAdapter extends BaseAdapter implements View.OnClickListener{
    /**
     * Formatter from Util used for every price string in rows, sub-rows and toasts.
     */
    private DecimalFormat df;
    /**
     * Holds the caller's own list reference, so removing a shop or its last line here also changes
     * what the caller holds.
     */
    ArrayList<Service1> list;

    Context mContext;
    /**
     * Notified through refreshData whenever entries are removed, just before the list view is
     * redrawn.
     */
    private CartFragment.OnCartInteractionListener mListener;
    /**
     * Shared by all sub-item pictures: the default picture appears while loading, for an empty URI
     * and on failure, and loaded images are cached in memory and on disk.
     */
    private DisplayImageOptions options;

    public CartGoodsAdapter(Context con, CartFragment.OnCartInteractionListener listener, ArrayList<Service1> list){
        this.mContext = con;
        this.mListener = listener;
        this.list = list;
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        this.df = Util.getDecimalFormat();
    }

    @Override
    public int getCount() {
        // A null list is reported as empty, so the list view shows no rows instead of failing.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        // The position is not range-checked here; an out-of-range position fails in list.get.
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when a shop is removed.
        return position;
    }

    /**
     * Notifies the listener first and then redraws; both shop-removal paths and the line-removal
     * dialog call this after editing list.
     */
    public void refreshData() {
        mListener.onEnterSupermarket();
        notifyDataSetChanged();
    }

    /**
     * The checked subtotal is summed from lines with a quantity above zero and compared with the
     * shop minimum. Once the minimum is met, the subtotal is reduced by the best reached
     * whole-order tier or a qualifying single-item promotion. Only the largest one reduction
     * applies; reductions are never added together.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up and the shared click listener attached only once per inflated row;
        // per-position data reaches the listener through the tags set below, because recycled rows
        // serve other positions.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.layout_cart_item, null);
            holder.cbAll = (ImageView) convertView.findViewById(R.id.cart_item_checkbox_all);
            holder.mzLayout =  convertView.findViewById(R.id.cart_item_mz_layout);
            holder.btnInshop = convertView.findViewById(R.id.cart_item_btn_inshop);
            holder.tv_mzDesc = (TextView) convertView.findViewById(R.id.cart_item_tv_mz_desc);
            holder.tv_inshop = (TextView) convertView.findViewById(R.id.cart_item_tv_inshop);
            holder.tvCategory = (TextView) convertView.findViewById(R.id.cart_item_tv_category);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.cart_item_tv_title);
            holder.subItemLayout = (LinearLayout) convertView.findViewById(R.id.cart_item_goods_list_layout);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.cart_item_tv_price);
            holder.tvOriginalPrice = (TextView) convertView.findViewById(R.id.cart_item_tv_original_price);
            holder.tvDesc = (TextView) convertView.findViewById(R.id.cart_item_tv_desc);
            holder.btnSettle = (Button) convertView.findViewById(R.id.cart_item_btn_settle);
            holder.btnDetele = (Button) convertView.findViewById(R.id.cart_item_btn_detele);
            holder.tvTitle.setOnClickListener(this);
            holder.btnInshop.setOnClickListener(this);
            holder.btnDetele.setOnClickListener(this);

            holder.tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); // 中划线
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Service1 service = list.get(position);
        // The delete button carries the bare service id string, which onClick casts back to
        // String.
        holder.btnDetele.setTag(service.getId());
        // The title and the enter-shop button share one Bundle holding the service id and the
        // market flag; onClick reads it to choose the target screen.
        Bundle bundle = new Bundle();

        bundle.putString("id", service.getId());
        bundle.putBoolean("isMarket", service.isMarket());
        holder.tvTitle.setTag(bundle);
        holder.btnInshop.setTag(bundle);
        holder.tvTitle.setText(service.getTitle());
        // A new settle listener is bound on each bind because it holds this position's Service1.
        holder.btnSettle.setOnClickListener(new MySettleOnClickListener(service));

        // The header checkbox starts selected and is cleared if any listed line is unchecked, so
        // it means "all checked"; a shop with no listed lines keeps it selected.
        holder.cbAll.setSelected(true);
        // Sub-rows are rebuilt from scratch on every bind, so a recycled row never keeps another
        // shop's items.
        holder.subItemLayout.removeAllViews();
        ArrayList<Price> prices = service.getPrices();
        boolean isMarketFrom = service.isMarket();
        double planPrice = 0.0;
        for (Price info : prices){
            // A line with quantity zero gets no sub-row and affects neither the subtotal nor the
            // header box. Example: 2×10 checked plus 1×5 unchecked gives planPrice 20 and an
            // unselected header.
            if(info.getQuantity() > 0){
                View v = createSubItem(isMarketFrom, info);
                holder.subItemLayout.addView(v);
                if(info.isChecked()) {
                    planPrice += info.getPrice() * info.getQuantity();
                } else {
                    holder.cbAll.setSelected(false);
                }
            }
        }
        double minBuyPrice = service.getMinBuyPrice();
        // A positive result is the shortfall to the shop minimum; for example, a minimum of 30 and
        // a subtotal of 20 give 10.
        double deltaPrice = ArithTool.sub(minBuyPrice, planPrice);
        StringBuilder sbDesc = new StringBuilder();
        double maxReduce = 0;
        boolean isShowMz = false;
        Promotion promotion = null;
        // Below the minimum, only the shortfall note is shown and promotions are skipped, so
        // maxReduce stays 0 and the shown total equals the subtotal.
        if(deltaPrice > 0D){
            holder.tv_inshop.setText("去凑单");
            String desc = String.format("满%s元起购，还差%s元",
                    df.format(minBuyPrice), df.format(deltaPrice));
            holder.tv_mzDesc.setText(desc);
            isShowMz = true;
        } else {
            // Once the minimum is met, promotion entries are sorted into three groups: whole-order
            // TOTAL_REDUCE tiers, other whole-order entries, and single-item tiers that already
            // apply.
            promotion = service.getPromotion();
            if(promotion != null){
                List<Promotion.TotalReduceEntity> total_reduce = promotion.getTotal_reduce();
                List<Promotion.TotalReduceEntity> all_reudces = new ArrayList<Promotion.TotalReduceEntity>();
                List<Promotion.TotalReduceEntity> first_reduces = new ArrayList<Promotion.TotalReduceEntity>();
                List<Promotion.TotalReduceEntity> single_reudces = new ArrayList<Promotion.TotalReduceEntity>();
                if(total_reduce != null){
                    for(Promotion.TotalReduceEntity entity : total_reduce){
                        String tempId = entity.getPriceId();
                        if(TextUtils.isEmpty(tempId)){ // 整单满减
                            if(TextUtils.equals(entity.getType(), "TOTAL_REDUCE")){
                                all_reudces.add(entity);
                            } else {
                                first_reduces.add(entity);
                            }
                        } else { // 单品活动
                            // A single-item TOTAL_REDUCE entry counts only if its line is listed
                            // and checked and the line subtotal is strictly above the threshold;
                            // 3×20=60 against 50 qualifies, and exactly 50 does not.
                            for(Price info : prices){
                                if(TextUtils.equals(info.getId(), tempId)){
                                    if(TextUtils.equals(entity.getType(), "TOTAL_REDUCE")){
                                        if(info.getQuantity() > 0 && info.isChecked()){
                                            double tempPrice = info.getPrice() * info.getQuantity();
                                            if(ArithTool.sub(tempPrice, entity.getTotal()) > 0){
                                                single_reudces.add(entity);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if(all_reudces.size() > 0 || first_reduces.size() > 0){
                    isShowMz = true;
                    // Whole-order tiers are sorted by ascending threshold, and the other
                    // whole-order entries are appended after them, so the scan below meets every
                    // regular tier first.
                    Collections.sort(all_reudces, new MyComparator());
                    if(first_reduces.size() > 0){
                        Collections.sort(first_reduces, new MyComparator());
                        all_reudces.addAll(first_reduces);
                    }
                    // index ends on the last tier in the run whose threshold the subtotal reaches.
                    // The scan stops at the first miss or the first FIRST_REDUCE entry, and index
                    // stays 0 if nothing is reached. Example: with tiers 50/-5 and 100/-15, a
                    // subtotal of 80 gives index 0 and 120 gives index 1.
                    int index = 0;
                    for(int i=0;i<all_reudces.size();i++){
                        Promotion.TotalReduceEntity entity = all_reudces.get(i);
                        if(entity.getTotal() <= planPrice && !TextUtils.equals(entity.getType(), "FIRST_REDUCE")) {
                            index = i;
                        } else {
                            break;
                        }
                    }
                    Promotion.TotalReduceEntity temp0 = all_reudces.get(index);
                    if(temp0.getTotal() <= planPrice){ // 已达满减门槛
                        // The reached tier's reduction becomes maxReduce, and every later entry is
                        // appended as a next goal. With the 80 example, 5 is deducted, 100/-15 is
                        // listed as the next goal, and the row shows 75.
                        sbDesc.append(String.format("已购满%s元，已减%s元", df.format(temp0.getTotal()), df.format(temp0.getReduce())));
                        maxReduce = temp0.getReduce();
                        holder.tv_inshop.setText("再逛逛");
                        for (int i = index + 1; i < all_reudces.size(); i++) {
                            Promotion.TotalReduceEntity temp1 = all_reudces.get(i);
                            if (TextUtils.equals(temp1.getType(), "FIRST_REDUCE")) {
                                sbDesc.append(String.format("；首单立减%s", df.format(temp1.getReduce())));
                            } else {
                                sbDesc.append(String.format("；购满%s元可减%s元", df.format(temp1.getTotal()), df.format(temp1.getReduce())));
                            }
                        }
                    } else {
                        // No tier is reached: the first entry is shown as the goal, the remaining
                        // entries follow it, and nothing is deducted from the whole order.
                        holder.tv_inshop.setText("去凑单");
                        if(TextUtils.equals(temp0.getType(), "FIRST_REDUCE")) {
                            sbDesc.append(String.format("首单立减%s", df.format(temp0.getReduce())));
                        } else {
                            sbDesc.append(String.format("购满%s元可减%s元", df.format(temp0.getTotal()), df.format(temp0.getReduce())));
                        }
                        for (int i = index + 1; i < all_reudces.size(); i++) {
                            Promotion.TotalReduceEntity temp1 = all_reudces.get(i);
                            if (TextUtils.equals(temp1.getType(), "FIRST_REDUCE")) {
                                sbDesc.append(String.format("首单立减%s", df.format(temp1.getReduce())));
                            } else {
                                sbDesc.append(String.format("；购满%s元可减%s元", df.format(temp1.getTotal()), df.format(temp1.getReduce())));
                            }
                        }
                    }
                }
                // Single-item reductions compete with the whole-order one and are never added to
                // it; for example, whole-order 5 and single-item 8 give maxReduce 8.
                for (Promotion.TotalReduceEntity temp : single_reudces){
                    double tempMz = temp.getReduce();
                    double temp1 = ArithTool.sub(tempMz, maxReduce);
                    if(temp1 > 0){
                        maxReduce = tempMz;
                    }
                }
            }
            // Empty when the shop has no promotion or no whole-order entries; in that case
            // isShowMz stays false and the note layout is hidden.
            holder.tv_mzDesc.setText(sbDesc.toString());
        }
        // The payable total is clamped at zero, so a reduction larger than the subtotal never
        // shows a negative price.
        double price = ArithTool.sub(planPrice, maxReduce);
        if(price < 0) {
            price = 0;
        }
        holder.tvPrice.setText(df.format(price));
        // 有减免时显示划线原价
        if(maxReduce > 0.009D){
            holder.tvOriginalPrice.setText(String.format("%s元", df.format(planPrice)));
            holder.tvOriginalPrice.setVisibility(View.VISIBLE);
        } else {
            holder.tvOriginalPrice.setVisibility(View.GONE);
        }
        // The note strip is shown for a shortfall or for any whole-order entry; single-item
        // promotions alone do not show it.
        holder.mzLayout.setVisibility(isShowMz ? View.VISIBLE : View.GONE);
        // The header checkbox is bound to this shop's own Price list, so toggling it changes the
        // same objects summed above.
        holder.cbAll.setOnClickListener(new MySupermarketAllOnClickListener(prices));
        Double minBuyPrice1 = service.getMinBuyPrice();
        Double noFixFeePrice = service.getNoFixFeePrice();
        Double fixFee = service.getFixFee();
        // The fee note is based on the checked subtotal before any promotion reduction.
        refreshBuyState(holder, planPrice, minBuyPrice1, noFixFeePrice, fixFee);
        return convertView;
    }

    /**
     * Asks before removing a whole shop. Confirming removes it from CartManager and from list,
     * redraws, then persists with saveGoodsMap. Moving to favorites asks MyCartActivity to make
     * the request and does the same removal only on success, showing the response's data text.
     */
    private void showDeteleDialog(final String id) {
        final MyMultiButtonDialog dialog = new MyMultiButtonDialog(mContext);
        dialog.setTitle("确认将该店所有项目移除吗？");
        dialog.setMessage("您也可以将这些项目移入到“我的-关注服务”内，以便再次选择订购");
        dialog.setCancelButton("取消", null);
        dialog.setButton1("确认删除", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CartManager.getInstance(mContext).removeGoods(id);
                // Only the first shop with this id is removed, and the break stops iteration right
                // after the list is changed.
                for(Service1 info : list){
                    if(TextUtils.equals(id, info.getId())){
                        list.remove(info);
                        break;
                    }
                }
                refreshData();
                CartManager.getInstance(mContext).saveGoodsMap();
                dialog.dismiss();
            }
        });

        dialog.setButton2("移入关注", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving to favorites works only when the host is MyCartActivity; with any other
                // host the button just closes the dialog.
                if(mContext instanceof MyCartActivity){
                    MyCartActivity context = (MyCartActivity) mContext;
                    context.requestMove2Favorite(id, new MyDownloadListener(){
                        @Override
                        public void onSuccess(JSONObject result) {
                            CartManager.getInstance(mContext).removeGoods(id);
                            for(Service1 info : list){
                                if(TextUtils.equals(id, info.getId())){
                                    list.remove(info);
                                    break;
                                }
                            }
                            refreshData();
                            CartManager.getInstance(mContext).saveGoodsMap();
                            dialog.dismiss();
                            ((MyCartActivity) mContext).cancelProgressBarDialog();
                            String msg = result.optString("data");
                            MyToast.showToast(mContext, msg);
                        }

                        @Override
                        public void onFail(String error) {
                            // On failure the cart is unchanged and the dialog stays open for
                            // another choice.
                            MyToast.showDialog((MyCartActivity) mContext, error);
                            ((MyCartActivity) mContext).cancelProgressBarDialog();
                        }
                    });
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Builds one line-item view for a Price: name, unit price with its unit, count, picture, an
     * optional SKU name and promotion labels. The minus, plus and checkbox listeners hold this
     * Price. The labels come only from promotion entries whose priceId matches price.getPriceId().
     */
    private View createSubItem(boolean isMarketFrom, final Price price){
        View subItem = View.inflate(mContext, R.layout.layout_cart_sub_item, null);
        TextView name = (TextView) subItem.findViewById(R.id.cart_sub_item_tv_name);
        TextView tvPrice = (TextView) subItem.findViewById(R.id.cart_sub_item_tv_price);
        View reduceLayout = subItem.findViewById(R.id.cart_sub_item_reduce_layout);

        TextView tv_first = (TextView) subItem.findViewById(R.id.cart_sub_item_tv_first_reduce);
        TextView tv_full_reduce = (TextView) subItem.findViewById(R.id.cart_sub_item_tv_total_reduce);
        TextView tvCount = (TextView) subItem.findViewById(R.id.cart_sub_item_tv_count);
        TextView skuNameTv = (TextView) subItem.findViewById(R.id.cart_sub_item_tv_sku_name);
        ImageView ivPic = (ImageView) subItem.findViewById(R.id.cart_sub_item_iv_pic);
        ImageView ivMinus = (ImageView) subItem.findViewById(R.id.cart_sub_item_count_minus);
        ImageView ivPlus = (ImageView) subItem.findViewById(R.id.cart_sub_item_count_plus);
        ImageView ivCb = (ImageView) subItem.findViewById(R.id.cart_sub_item_checkbox);
        View rvItem = subItem.findViewById(R.id.cart_sub_item_layout);
        String skuName = price.getSkuName();
        // The SKU label is made visible only when a name exists; otherwise it keeps the layout's
        // default visibility.
        if(!TextUtils.isEmpty(skuName)) {
            skuNameTv.setVisibility(View.VISIBLE);
            skuNameTv.setText(skuName);
        }
        // Tapping the row opens a detail page through the shared onClick, which reads this price
        // id and market flag.
        Bundle bundle = new Bundle();
        bundle.putString("id", price.getId());
        bundle.putBoolean("isMarket", isMarketFrom);
        rvItem.setTag(bundle);

        ivCb.setSelected(price.isChecked());
        name.setText(price.getName());
        tvPrice.setText(String.format("%s%s", df.format(price.getPrice()), price.getSkuUnit()));
        tvCount.setText(String.valueOf(price.getQuantity()));
        boolean showFull_reduce = false;
        boolean showFirst_reduce = false;
        Promotion promotion = price.getPromotion();
        if(promotion != null){
            List<Promotion.TotalReduceEntity> total_reduce = promotion.getTotal_reduce();
            if(total_reduce != null && total_reduce.size() > 0){
                List<Promotion.TotalReduceEntity> lreduces = new ArrayList<Promotion.TotalReduceEntity>();
                List<Promotion.TotalReduceEntity> lreudces_first = new ArrayList<Promotion.TotalReduceEntity>();
                String priceId = price.getPriceId();
                for (Promotion.TotalReduceEntity info : total_reduce){
                    // Entries for other price ids are skipped, and types other than TOTAL_REDUCE
                    // and FIRST_REDUCE are dropped.
                    if(TextUtils.equals(info.getPriceId(), priceId)){
                        if(TextUtils.equals(info.getType(), "TOTAL_REDUCE")){
                            lreduces.add(info);
                        } else if(TextUtils.equals(info.getType(), "FIRST_REDUCE")) {
                            lreudces_first.add(info);
                        }
                    }
                }
                if(lreduces.size() > 0){
                    showFull_reduce = true;
                    // The label shows the single tier picked by getReduceEntity, never the whole
                    // list.
                    Promotion.TotalReduceEntity reduceBean = getReduceEntity(price, lreduces);
                    tv_full_reduce.setVisibility(View.VISIBLE);
                    tv_full_reduce.setText(String.format("单项满%s减%s",
                            df.format(reduceBean.getTotal()), df.format(reduceBean.getReduce())));
                } else {
                    tv_full_reduce.setVisibility(View.GONE);
                }
                if(lreudces_first.size() > 0){
                    showFirst_reduce = true;
                    Promotion.TotalReduceEntity reduceBean = getReduceEntity(price, lreudces_first);
                    tv_first.setVisibility(View.VISIBLE);
                    // Example: a first-order entry with threshold 50 and reduction 10 at unit
                    // price 30 gives 首单满50减10. At unit price 60, or when the reduction is not
                    // below the threshold, it gives 首单立减10.
                    double temp = ArithTool.sub(reduceBean.getTotal(), reduceBean.getReduce());
                    if(temp > 0){
                        double temp1 = ArithTool.sub(reduceBean.getTotal(), price.getPrice());
                        if(temp1 > 0){
                            tv_first.setText(String.format("首单满%s减%s",
                                    df.format(reduceBean.getTotal()), df.format(reduceBean.getReduce())));
                        } else {
                            tv_first.setText(String.format("首单立减%s", df.format(reduceBean.getReduce())));
                        }
                    } else {
                        tv_first.setText(String.format("首单立减%s", df.format(reduceBean.getReduce())));
                    }
                } else {
                    tv_first.setVisibility(View.GONE);
                }
            }
        }

        // The strip is shown when either label is shown; without a matching promotion both labels
        // keep their layout defaults and the strip is hidden.
        boolean isShowMz = showFull_reduce || showFirst_reduce;
        reduceLayout.setVisibility(isShowMz ? View.VISIBLE : View.GONE);
        ImageLoader.getInstance().displayImage(price.getPicUrl(), ivPic, options);
        // Each listener keeps this sub-row's count view and Price. Sub-rows are recreated on every
        // bind, so a listener never points at another item.
        ivMinus.setOnClickListener(new MySubItemReduceClickListener(tvCount, price));
        ivPlus.setOnClickListener(new MySubItemAppendClickListener(tvCount, price, isMarketFrom));
        ivCb.setOnClickListener(new MySupermarketItemOnClickListener(price));
        rvItem.setOnClickListener(this);
        return subItem;
    }

    /**
     * Picks which tier to label for one unit price. Among entries with a threshold at or below the
     * price, it takes the largest reduction, and a tie goes to the lower threshold. If none is
     * reachable, it takes the lowest threshold, and a tie goes to the larger reduction. Example at
     * price 30 with (20,-3), (25,-3), (40,-8): the result is (20,-3). At price 10, (20,-3) wins as
     * the nearest goal. An empty list returns null.
     */
    private Promotion.TotalReduceEntity getReduceEntity(Price price, List<Promotion.TotalReduceEntity> entityList) {
        Promotion.TotalReduceEntity reduceBean = null;
        Promotion.TotalReduceEntity reduceBean1 = null;
        for(Promotion.TotalReduceEntity entity : entityList){
            if(entity.getTotal() <= price.getPrice()){
                if(reduceBean == null){
                    reduceBean = entity;
                } else if(reduceBean.getReduce() < entity.getReduce()){
                    reduceBean = entity;
                } else if(reduceBean.getReduce() == entity.getReduce() && reduceBean.getTotal() > entity.getTotal()){
                    reduceBean = entity;
                }
            } else {
                if(reduceBean1 == null){
                    reduceBean1 = entity;
                } else if(reduceBean1.getTotal() > entity.getTotal()){
                    reduceBean1 = entity;
                } else if(reduceBean1.getTotal() == entity.getTotal() && reduceBean1.getReduce() < entity.getReduce()){
                    reduceBean1 = entity;
                }
            }
        }
        return reduceBean == null ? reduceBean1 : reduceBean;
    }

    /**
     * Both amounts are first rounded to two decimals. With a fee, a free-fee threshold above the
     * subtotal shows that threshold and the fee, and a threshold of zero shows only the fee.
     * Otherwise, or with no fee, the text is cleared. This method only ever makes the note
     * visible; it never hides it.
     */
    private void refreshBuyState(ViewHolder viewHolder, Double planPrice, Double minBuyPrice, Double noFixFeePrice, Double fixFee) {
        noFixFeePrice = ArithTool.round(noFixFeePrice, 2);
        fixFee = ArithTool.round(fixFee, 2);
        if(fixFee > 0D){ // 有上门费
            if(noFixFeePrice > planPrice){
                String temp0 = Util.priceFormat(noFixFeePrice);
                String temp1 = Util.priceFormat(fixFee);
                viewHolder.tvDesc.setVisibility(View.VISIBLE);
                viewHolder.tvDesc.setText(String.format("满%s免%s上门费", temp0, temp1));
            } else {
                if(noFixFeePrice == 0D){
                    String temp1 = Util.priceFormat(fixFee);
                    viewHolder.tvDesc.setVisibility(View.VISIBLE);
                    viewHolder.tvDesc.setText(String.format("另需上门费%s", temp1));
                } else {
                    viewHolder.tvDesc.setText("");
                }
            }
        } else {
            viewHolder.tvDesc.setText("");
        }
    }

    /**
     * 判断是否已经登录
     */
    private boolean checkIsLogin() {
        // No user in UserManager counts as logged out: the login screen starts and false stops the
        // caller.
        if (UserManager.getInstance(mContext).getUser() == null) { // 跳转到第三方登录页面
            Intent intent = new Intent(mContext, ThirdpartyLoginActivity.class);
            mContext.startActivity(intent);
            return false;
        } else {
            return true;
        }
    }

    /**
     * One handler serves title, enter-shop, delete and sub-row taps, and each branch reads the tag
     * set in getView or createSubItem. Fast repeated taps are dropped before anything else, and
     * each accepted tap is recorded with CrashHandler under this class name and the view id.
     */
    @Override
    public void onClick(View v) {
        if(Util.isFastDoubleClick()){
            return;
        }
        CrashHandler.addTouchAction(mContext, getClass().getSimpleName(), v.getId());
        switch (v.getId()) {
            case R.id.cart_item_tv_title: // 进入店铺
            case R.id.cart_item_btn_inshop: // 进店
                Bundle bundle = (Bundle) v.getTag();
                if(bundle != null){
                    boolean isMarketFrom = bundle.getBoolean("isMarket");
                    if(isMarketFrom){
                        CommunityManager cm = CommunityManager.getInstance(mContext);
                        if(cm.getSupermarketInfo().getId() == null){ // 未知商超
                            // With no supermarket chosen, a MainActivity host switches to fragment
                            // 1; with any other host nothing happens.
                            if(mContext instanceof MainActivity){
                                ((MainActivity) mContext).change2Fragment(1);
                            }
                            return;
                        }

                        // Market shops open the supermarket goods screen with no extras, which
                        // relies on CommunityManager's current supermarket.
                        mContext.startActivity(new Intent(mContext, SupermarketGoodsActivity.class));
                    } else {
                        // Service shops open their detail page with the service id and SHOP_CART
                        // as the origin.
                        Intent intent = new Intent(mContext, ServiceDetailsActivity.class);
                        intent.putExtra("service_id", bundle.getString("id"));
                        intent.putExtra("shopFromPath", ShopPathFrom.SHOP_CART);
                        mContext.startActivity(intent);
                    }
                }
                break;
            case R.id.cart_item_btn_detele: // 删除
                // The tag is the bare id string set in getView; null means no shop was bound, so
                // nothing opens.
                String id = (String) v.getTag();
                if(id != null){
                    showDeteleDialog(id);
                }
                break;
            case R.id.cart_sub_item_layout: // 进入项目详情
                Bundle bundle1 = (Bundle) v.getTag();
                if(bundle1 != null){
                    Intent intent = new Intent();
                    // Market lines open the supermarket item page and other lines the service
                    // price page; both receive the price id.
                    boolean bool = bundle1.getBoolean("isMarket");
                    if(bool){
                        intent.setClass(mContext, SupermarketDetailsActivity.class);
                    } else {
                        intent.setClass(mContext, ServicePriceDetailsActivity.class);
                    }
                    intent.putExtra("id", bundle1.getString("id"));
                    mContext.startActivity(intent);
                }
                break;
        }
    }

    /**
     * Orders entries by ascending threshold (getTotal); getView sorts whole-order tiers with it
     * before scanning them.
     */
    public class MyComparator implements Comparator<Promotion.TotalReduceEntity> {
        @Override
        public int compare(Promotion.TotalReduceEntity o1, Promotion.TotalReduceEntity o2) {
            return Double.compare(o1.getTotal(), o2.getTotal());
        }
    }
    /**
     * 去结算
     */
    private class MySettleOnClickListener implements View.OnClickListener {
        private Service1 service;
        private MySettleOnClickListener(Service1 g){
            this.service = g;
        }

        /**
         * Checks run in order, and the first failure shows a toast and stops. Each checked line
         * with a quantity must meet its own minimum count, and at least one checked line must have
         * a quantity. The checked subtotal must reach the shop minimum after both are rounded to
         * cents. A shop with getIsManyItems 0 allows only one such line. The user must also be
         * logged in. Only then does the booking screen open with the service id.
         */
        @Override
        public void onClick(View v) {
            double minBuyPrice = service.getMinBuyPrice();
            int flag = 0;
            double planPrice = 0d;
            for (Price info : service.getPrices()){
                if(info.isChecked()){
                    // An unparsable min-buy value keeps the default of 1, as in the plus and
                    // minus listeners.
                    int price_min = 1;
                    try {
                        price_min = Integer.parseInt(info.getMinBuyNum());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    int price_count = info.getQuantity();
                    // Every checked line adds to the subtotal, even one with quantity zero, which
                    // adds nothing.
                    planPrice += info.getPrice() * info.getQuantity();
                    if(price_count <= 0){
                        continue;
                    } else if(price_min > price_count){
                        int temp = price_min - price_count;
                        MyToast.showToast(mContext, info.getName() + "项目" + price_min + "个起购，还需增加" + temp + "个即可下单", Toast.LENGTH_LONG);
                        return;
                    } else {
                        if(info.isChecked() && info.getQuantity() > 0) {
                            // flag counts checked lines with a quantity above zero; it drives both
                            // the at-least-one check and the one-item rule.
                            flag++;
                        }
                    }
                }
            }
            if(flag == 0){ // 服务都是0份，则提示用户至少选择一个服务
                MyToast.showToast(mContext, "请至少选择一个项目");
                return;
            }

            // Both sides are rounded half-up to cents before comparing, so tiny double errors
            // don't block an order. For example, a minimum of 30 and a subtotal of 25.5 ask for
            // 4.5 more.
            double round0 = new BigDecimal(minBuyPrice).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            double round1 = new BigDecimal(planPrice).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            if(round0 > round1){
                double temp = new BigDecimal(round0  - round1).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                MyToast.showToast(mContext, "该店铺" + round0 + "元起购，请添加" + temp + "元服务即可下单", Toast.LENGTH_LONG);
                return;
            }

            // 总金额检查
            double price = new BigDecimal(round1 - service.getMinBuyPrice()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            if(price < 0) {
                String temp = df.format(-price);
                MyToast.showToast(mContext , String.format("差%s元起购", temp));
                return;
            }

            // 每单项目数量检查
            if(service.getIsManyItems() == 0 && flag > 1){
                // With getIsManyItems 0 and more than one counted line, settlement stops here
                // instead of opening the booking screen.
                showManyItemsDialog();
                return;
            }

            // When this check fails, checkIsLogin has already started the login screen.
            if(checkIsLogin()) {
                // The analytics "buy" event is sent only when the booking screen actually opens.
                MobclickAgent.onEvent(mContext, "buy");
                Intent intent = new Intent(mContext, BuyActivity.class);
                intent.putExtra("service_id", service.getId());
                mContext.startActivity(intent);// 进入预约页面
            }
        }

        /**
         *  弹出该店每单只能预约一项服务的提示
         */
        private void showManyItemsDialog() {
            // Builds a confirmation dialog whose OK button has no action of its own.
            MyConfirmDialog dialog = new MyConfirmDialog(mContext);
            dialog.setMessage("抱歉！该店每单只能预约一项服务，如需预约多项服务请分成多个订单");
            dialog.setPositiveButton("确定", null);
        }
    }

    /**
     * 项目减
     */
    private class MySubItemReduceClickListener implements View.OnClickListener {
        private TextView tvItemNum;
        private Price gsInfo;
        private MySubItemReduceClickListener(TextView tv, Price g){
            gsInfo = g;
            tvItemNum = tv;
        }

        /**
         * At a quantity of 1 or less, or at a minimum above 1, this asks to delete the line
         * instead of going lower. Otherwise it decrements by one, updates the count text, stores
         * the count in CartManager, refreshes the MainActivity badge, and redraws. Example with
         * minimum 3: 4 becomes 3, and the next tap asks to delete.
         */
        @Override
        public void onClick(View v) {
            int priceCount = gsInfo.getQuantity();
            if(priceCount <= 1){ // 数量不大于1时弹出删除提示
                showRemoveAlertDialog();
            } else {
                int minBuyNum = 1;
                try {
                    minBuyNum = Integer.parseInt(gsInfo.getMinBuyNum());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if(minBuyNum > 1 && priceCount == minBuyNum){
                    showRemoveAlertDialog();
                    return;
                }
                int count = --priceCount;
                gsInfo.setQuantity(count);
                tvItemNum.setText(String.valueOf(count));
                CartManager cm = CartManager.getInstance(mContext);
                cm.refreshServicePriceCount(gsInfo.getServiceId(), gsInfo);
                if (mContext instanceof MainActivity){ //首页底部购物车数量更新
                    ((MainActivity)mContext).refreshCartGoodsCount();
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Confirming sets the quantity to 0, removes the price from CartManager, and takes the
         * Price out of its shop's list. A shop left with no lines is removed from list, then
         * refreshData redraws. Cancelling changes nothing.
         */
        private void showRemoveAlertDialog() {
            final MyAlertDialog dialog =new MyAlertDialog(mContext);
            dialog.setTitle("是否删除该商品");
            dialog.setCancelable(false);
            dialog.setNegativeButton("取消", null);
            dialog.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) { //删除方法
                    gsInfo.setQuantity(0);
                    String id = gsInfo.getId();
                    CartManager.getInstance(mContext).removeServicePriceItem(id);
                    if (mContext instanceof MainActivity){
                        //首页底部购物车数量更新
                        ((MainActivity)mContext).refreshCartGoodsCount();
                    }
                    dialog.dismiss();

                    Service1 removeService = null;
                    // The search stops at the first shop holding this price id, and the break
                    // after remove keeps iteration off the changed list.
                    for(Service1 service : list){
                        ArrayList<Price> prices = service.getPrices();
                        boolean flag = false;
                        for(Price price : prices){
                            if(TextUtils.equals(gsInfo.getId(), price.getId())){
                                flag = true;
                                prices.remove(price);
                                break;
                            }
                        }
                        if(flag){
                            if(prices.size() == 0){
                                removeService = service;
                            }
                            break;
                        }
                    }
                    if(removeService != null){
                        list.remove(removeService);
                    }

                    refreshData();
                }
            });
        }
    }

    /**
     * 项目加
     */
    private class MySubItemAppendClickListener implements View.OnClickListener {
        private TextView tvNum;
        private Price gsInfo;
        private boolean isMarket;
        private MySubItemAppendClickListener(TextView tv, Price g, boolean isMarket){
            tvNum = tv;
            gsInfo = g;
            this.isMarket = isMarket;
        }

        /**
         * The new count is computed first and checked before anything is written. The count is
         * rejected with a toast when it exceeds a nonzero purchase limit. For market items it is
         * also rejected when stock is 0 or smaller than the new count. Only an accepted count
         * reaches the Price, CartManager and the MainActivity badge.
         */
        @Override
        public void onClick(View v) {
            int priceCount = gsInfo.getQuantity();
            int minBuyNum = 1;
            try {
                minBuyNum = Integer.parseInt(gsInfo.getMinBuyNum());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // From zero, the count jumps straight to the minimum when that minimum is above zero;
            // otherwise it rises by one. With minimum 3, 0 goes to 3 and 3 goes to 4; with minimum
            // 1, 0 goes to 1.
            if(priceCount == 0 && priceCount < minBuyNum){
                priceCount = minBuyNum;
            } else {
                priceCount++;
            }

            //限购
            int limitNum = gsInfo.getLimitNum();
            // A limit of 0 means unlimited.
            if(limitNum != 0 && priceCount > limitNum){
                MyToast.showToast(mContext, String.format(Locale.CHINA, "此商品仅限购%d件，看看其他商品吧~", limitNum) );
                return;
            }
            if(isMarket && gsInfo.getStockNum() == 0){ // 库存为0
                MyToast.showToast(mContext, "库存不够，去看看其他商品吧");
                return;
            }
            if(isMarket && priceCount > gsInfo.getStockNum()){
                MyToast.showToast(mContext, "库存只有这么多了~");
                return;
            }

            // The count text is set right away so the scale animation runs on the new value,
            // although the redraw below rebuilds the sub-row anyway.
            tvNum.setText(String.valueOf(priceCount));
            gsInfo.setQuantity(priceCount);
            // 数量变化动画
            MyAnimationUtils.startScaleAnimation(tvNum);

            CartManager.getInstance(mContext).refreshServicePriceCount(gsInfo.getServiceId(), gsInfo);
            // 首页底部购物车数量更新
            if (mContext instanceof MainActivity){
                ((MainActivity)mContext).refreshCartGoodsCount();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 勾选单个项目
     */
    private class MySupermarketItemOnClickListener implements View.OnClickListener {
        private Price gsInfo;
        private MySupermarketItemOnClickListener(Price info){
            gsInfo = info;
        }

        /**
         * The new checked state is the inverse of the box's current selection, which createSubItem
         * set from the model. It is stored in CartManager, and the redraw recomputes totals and
         * the header box.
         */
        @Override
        public void onClick(View v) {
            ImageView iv = (ImageView) v;
            boolean flag = !iv.isSelected();
            gsInfo.setChecked(flag);
            CartManager.getInstance(mContext).setPriceChecked(gsInfo);
            notifyDataSetChanged();
        }
    }

    private class MySupermarketAllOnClickListener implements View.OnClickListener {
        private ArrayList<Price> goods;
        private MySupermarketAllOnClickListener(ArrayList<Price> goods2){
            goods = goods2;
        }

        /**
         * Every line with a quantity above zero gets the inverse of the header's current state. So
         * one tap checks all lines when any was unchecked, and otherwise unchecks them all. Lines
         * at quantity zero keep their state.
         */
        @Override
        public void onClick(View v) {
            ImageView iv = (ImageView) v;
            for(Price info : goods){
                if(info.getQuantity() > 0){
                    boolean flag = !iv.isSelected();
                    info.setChecked(flag);
                    CartManager.getInstance(mContext).setPriceChecked(info);
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Caches one row's view references, stored with setTag so recycled rows skip the lookups.
     */
    private class ViewHolder {
        ImageView cbAll;
        TextView tvCategory;
        TextView tvTitle;
        LinearLayout subItemLayout;
        TextView tvPrice;
        TextView tvOriginalPrice;
        TextView tvDesc;
        Button btnSettle;
        Button btnDetele;
        View mzLayout;
        TextView tv_mzDesc;
        View btnInshop;
        TextView tv_inshop;
    }


}
