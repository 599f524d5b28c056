/*
 * Shows a list of favorited price items two to a row: getCount halves the list size, and getView
 * fills row pos with item pos*2 on the left and item pos*2+1 on the right. Each cell shows the
 * name, a price, "免费" or an appointment marker, at most one reduction label picked by
 * getReduceEntity, the service title and a picture. The adapter is the click listener for every
 * cell, shade and delete button, and it tells them apart by view id and view tag. A cell or shade
 * tag holds a list index that opens the details screen. A delete tag holds a price id that goes
 * through a confirm dialog and then a server delete; on success the host MyCollectionActivity is
 * told to drop the item.
 */
package com.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.activity.MyCollectionActivity;
import com.android.activity.ServicePriceDetailsActivity;
import com.android.application.CrashHandler;
import com.android.application.DaowayApplication;
import com.android.bean.Price;
import com.android.bean.Promotion;
import com.android.control.service.ServiceManager;
import com.android.control.tool.ArithTool;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;
import com.android.view.MyImageView;
import com.android.view.MyToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One listener instance is shared by all rows, so onClick relies only on the clicked view's id and
 * tag, never on a row captured at bind time.
 */
public class PriceFavoriteAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Kept by reference, not copied, so the host's changes to this list are what later getCount
     * and getView calls read.
     */
    private ArrayList<Price> list;
    private Context mContext;

    private LayoutInflater mLayoutInflater;
    private int mImageWidth;
    private DisplayImageOptions options;
    private DecimalFormat df;
    /**
     * When non-null, passed to DaowayApplication.setOrderClickAction each time a details screen is
     * opened from this list.
     */
    private String orderClick;

    public PriceFavoriteAdapter(Context context, ArrayList<Price> list, String orderClick) {
        mContext = context;
        this.list = list;
        this.orderClick = orderClick;
        // Half the screen width minus 6dp, used as the height of every picture and shade so each
        // cell's image matches the cell width; e.g. a 1080px screen at density 3 gives 540 - 18 =
        // 522px.
        mImageWidth = Util.getScreenWidth(mContext) / 2 - DisplayUtil.dip2px(mContext, 6);
        mLayoutInflater = LayoutInflater.from(context);
        // Loading, empty-URI and failed images all fall back to the default picture, and decoded
        // images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)//设置图片以如何的编码方式显示
                .build();
        this.df = Util.getDecimalFormat();
    }

    @Override
    public int getCount() {
        if (list == null) {
            return 0;
        } else {
            // Rounds up so an odd count gets a final half-filled row; e.g. 5 items give 5/2 + 1 =
            // 3 rows, while 4 items give 2.
            int count = list.size();
            // 每行显示两项
            return count % 2 == 0 ? count / 2 : count / 2 + 1;
        }

    }

    @Override
    public Price getItem(int pos) {
        if (list == null) {
            return null;
        } else {
            // Here pos is used directly as a list index, whereas getView treats its pos as a row
            // index covering two items.
            return list.get(pos);
        }

    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup arg2) {
        ViewHolder holder;
        // Views are looked up and listeners attached only when a row is first inflated; recycled
        // rows reuse the cached ViewHolder from the tag and only have their content and tags
        // rebound below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.layout_item_price_favorite, null);
            holder.mTextName = (TextView) convertView.findViewById(R.id.item_price_favorite_text_name);
            holder.mIvXYHF = convertView
                    .findViewById(R.id.item_price_favorite_iv_xyhf);
            holder.mTextPrice = (TextView) convertView
                    .findViewById(R.id.item_price_favorite_text_price);
            holder.mTextPriceUnit = (TextView) convertView
                    .findViewById(R.id.item_price_favorite_text_price_unit);
            holder.mTextOriginalPrice = (TextView) convertView
                    .findViewById(R.id.item_price_favorite_text_original_price);
            holder.mTextShopName = (TextView) convertView
                    .findViewById(R.id.item_price_favorite_text_title);
            holder.mBtnDel = (ImageButton) convertView
                    .findViewById(R.id.item_price_favorite_btn_delete);
            holder.mImgPic = (MyImageView) convertView
                    .findViewById(R.id.item_price_favorite_pic);
            holder.mTvFR = (TextView) convertView
                    .findViewById(R.id.item_price_favorite_text_first_reduce);
            holder.mTvTR = (TextView) convertView
                    .findViewById(R.id.item_price_favorite_text_total_reduce);
            holder.mTextName_1 = (TextView) convertView.findViewById(R.id.item_price_favorite_text_name_1);
            holder.mTextPrice_1 = (TextView) convertView
                    .findViewById(R.id.item_price_favorite_text_price_1);
            holder.mTextPriceUnit_1 = (TextView) convertView
                    .findViewById(R.id.item_price_favorite_text_price_unit_1);
            holder.mTextOriginalPrice_1 = (TextView) convertView
                    .findViewById(R.id.item_price_favorite_text_original_price_1);
            holder.mTextShopName_1 = (TextView) convertView
                    .findViewById(R.id.item_price_favorite_text_title_1);
            holder.mBtnDel_1 = (ImageButton) convertView
                    .findViewById(R.id.item_price_favorite_btn_delete_1);
            holder.mImgPic_1 = (MyImageView) convertView
                    .findViewById(R.id.item_price_favorite_pic_1);
            holder.mIvXYHF_1 = convertView
                    .findViewById(R.id.item_price_favorite_iv_xyhf_1);
            holder.mTvFR_1 = (TextView) convertView
                    .findViewById(R.id.item_price_favorite_text_first_reduce_1);
            holder.mTvTR_1 = (TextView) convertView
                    .findViewById(R.id.item_price_favorite_text_total_reduce_1);
            holder.itemLeftLayout = convertView.findViewById(R.id.item_price_favorite_left_layout);
            holder.itemRightLayout = convertView.findViewById(R.id.item_price_favorite_right_layout);
            holder.itemShade = convertView
                    .findViewById(R.id.item_price_favorite_btn_shade);
            holder.itemShade_1 = convertView.findViewById(
                    R.id.item_price_favorite_btn_shade_1);

            holder.mShadeIv = convertView.findViewById(R.id.item_price_favorite_shade_iv);
            holder.mShadeIv_1 = convertView.findViewById(R.id.item_price_favorite_shade_iv_1);
            holder.mShadeTv = (TextView) convertView.findViewById(R.id.item_price_favorite_shade_tv);
            holder.mShadeTv_1 = (TextView) convertView.findViewById(R.id.item_price_favorite_shade_tv_1);

            holder.itemLeftLayout.setOnClickListener(this);
            holder.itemRightLayout.setOnClickListener(this);
            holder.itemShade.setOnClickListener(this);
            holder.itemShade_1.setOnClickListener(this);

            // Layout params are changed before the view is first laid out, so pictures and their
            // shades get the computed square-ish height without an extra requestLayout.
            holder.mImgPic.getLayoutParams().height = mImageWidth;
            holder.mImgPic_1.getLayoutParams().height = mImageWidth;
            holder.itemShade.getLayoutParams().height = mImageWidth;
            holder.itemShade_1.getLayoutParams().height = mImageWidth;

            holder.mBtnDel.setOnClickListener(this);
            holder.mBtnDel_1.setOnClickListener(this);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Row pos always has a left item at index pos*2, since getCount never reports a row past
        // the last item.
        Price price = list.get(pos * 2);

        // The list index stored here is what onClick reads back to choose which item to open.
        holder.itemLeftLayout.setTag(pos * 2);
        //判断是否是服务列表
        if (price.getInService() == 1) {
            //隐藏遮罩
            holder.itemShade.setVisibility(View.GONE);
        } else {
            // A tag of -1 fails the range check in onClick, so tapping the shade of a delisted
            // item opens nothing.
            holder.itemShade.setTag(-1);
            holder.itemShade.setVisibility(View.VISIBLE);
            // 显示该项目已下架(服务列表显示遮罩层)
            holder.mShadeIv.setVisibility(View.GONE);
            holder.mShadeTv.setText("该项目已下架");
        }

        String name1 = price.getName();
        holder.mTextName.setText(name1);
        boolean isXYHF1 = false;
        // An item counts as appointment-based when it supports appointments and its price is at
        // least the appointment minimum bill. In that case the price text is cleared and isXYHF1
        // later suppresses all reduction labels.
        if (price.getSupportAppointment() == 1 && ArithTool
                .sub(price.getPrice(), price.getAppointmentMinBill()) >= 0) {// 邀约后付
            holder.mIvXYHF.setVisibility(View.VISIBLE);
            holder.mTextPrice.setText("");
            holder.mTextPriceUnit.setText("");
            isXYHF1 = true;
        } else {
            holder.mIvXYHF.setVisibility(View.GONE);
            // Any price below 0.01 is shown as free rather than formatted, with no unit.
            if (price.getPrice() < 0.01) {
                holder.mTextPrice.setText("免费");
                holder.mTextPriceUnit.setText("");
            } else {
                String price1 = df.format(price.getPrice());
                holder.mTextPrice.setText(price1);
                holder.mTextPriceUnit.setText(price.getPriceUnit());
            }
        }
        // The original-price view is hidden for every item and never filled.
        holder.mTextOriginalPrice.setVisibility(View.GONE);
        Promotion promotion1 = price.getPromotion();
        // At most one reduction label is shown: the first-order reduction when present, otherwise
        // the total reduction; appointment items and items without a promotion show neither.
        if (!isXYHF1 && promotion1 != null) {
            List<Promotion.TotalReduceEntity> fRList = promotion1.getFirst_reduction();
            if (fRList != null && fRList.size() > 0) {
                // The list is non-empty here, so getReduceEntity returns a tier and fr is never
                // null.
                Promotion.TotalReduceEntity fr = getReduceEntity(price, fRList);
                holder.mTvFR.setVisibility(View.VISIBLE);
                // Shows the threshold form only when the threshold exceeds both the reduction and
                // the item's price. E.g. tier 15/5 on a price of 10 gives "首单满15减5", while on a
                // price of 20 the threshold is already met and it becomes "首单立减5".
                if (ArithTool.sub(fr.getTotal(), fr.getReduce()) > 0 && ArithTool.sub(fr.getTotal(),
                        price.getPrice()) > 0) {
                    holder.mTvFR.setText(String.format("首单满%s减%s", df.format(fr.getTotal()), df.format(fr.getReduce())));//首单满15减5
                } else {
                    holder.mTvFR.setText(String.format("首单立减%s", df.format(fr.getReduce())));//首单立减5
                }

            } else {
                holder.mTvFR.setVisibility(View.GONE);
            }
            // Reads back the visibility just set above, so a total-reduce label appears only when
            // no first-order label was shown.
            if (holder.mTvFR.getVisibility() != View.VISIBLE) {
                List<Promotion.TotalReduceEntity> trList = promotion1.getTotal_reduce();
                if (trList != null && trList.size() > 0) {
                    Promotion.TotalReduceEntity tr = getReduceEntity(price, trList);

                    holder.mTvTR.setVisibility(View.VISIBLE);
                    // Unlike the first-order label, this one always shows the threshold form, even
                    // when the price already meets it.
                    holder.mTvTR.setText(String.format("满%s减%s", df.format(tr.getTotal()), df.format(tr.getReduce())));//满29减5
                } else {
                    holder.mTvTR.setVisibility(View.GONE);
                }
            } else {
                holder.mTvTR.setVisibility(View.GONE);
            }
        } else {
            holder.mTvTR.setVisibility(View.GONE);
            holder.mTvFR.setVisibility(View.GONE);
        }

        holder.mTextShopName.setText(price.getServiceTitle());
        // The delete button carries the price id as a String, which onClick casts back before
        // showing the confirm dialog.
        holder.mBtnDel.setTag(price.getId());
        String picUrl = price.getPicUrl();
        ImageLoader.getInstance().displayImage(picUrl, holder.mImgPic, options);

        // The right cell is filled only when the list has an item at pos*2+1. Otherwise it is made
        // INVISIBLE rather than GONE, so it keeps its space and the left cell stays half-width.
        if (list.size() > pos * 2 + 1) {
            holder.itemRightLayout.setVisibility(View.VISIBLE);
            Price price2 = list.get(pos * 2 + 1);
            // The right cell follows the same rules as the left one, writing to the "_1" views and
            // tagging its layout with index pos*2+1.
            holder.itemRightLayout.setTag(pos * 2 + 1);
            //判断是否是服务列表
            if (price2.getInService() == 1) {
                //隐藏遮罩
                holder.itemShade_1.setVisibility(View.GONE);
            } else {
                // As on the left, a -1 tag makes onClick ignore taps on this delisted item's
                // shade.
                holder.itemShade_1.setTag(-1);
                holder.itemShade_1.setVisibility(View.VISIBLE);
                // 显示该项目已下架(服务列表显示遮罩层)
                holder.mShadeIv_1.setVisibility(View.GONE);
                holder.mShadeTv_1.setText("该项目已下架");
            }

            holder.mTextName_1.setText(price2.getName());
            boolean isXYHF2 = false;
            // Same appointment test as the left cell: support flag set and price at least the
            // appointment minimum bill.
            if (price2.getSupportAppointment() == 1 && ArithTool
                    .sub(price2.getPrice(), price2.getAppointmentMinBill()) >= 0) {// 邀约后付
                holder.mIvXYHF_1.setVisibility(View.VISIBLE);
                holder.mTextPrice_1.setText("");
                holder.mTextPriceUnit_1.setText("");
                isXYHF2 = true;
            } else {
                holder.mIvXYHF_1.setVisibility(View.GONE);
                if (price2.getPrice() < 0.01) {
                    holder.mTextPrice_1.setText("免费");
                    holder.mTextPriceUnit_1.setText("");
                } else {
                    String price21 = df.format(price2.getPrice());
                    holder.mTextPrice_1.setText(price21);
                    holder.mTextPriceUnit_1.setText(price2.getPriceUnit());
                }
            }

            holder.mTextOriginalPrice_1.setVisibility(View.GONE);
            Promotion promotion2 = price2.getPromotion();
            if (!isXYHF2 && promotion2 != null) {
                List<Promotion.TotalReduceEntity> fRList = promotion2.getFirst_reduction();
                if (fRList != null && fRList.size() > 0) {
                    Promotion.TotalReduceEntity fr = getReduceEntity(price2, fRList);

                    holder.mTvFR_1.setVisibility(View.VISIBLE);
                    // Same threshold-versus-instant wording choice as the left cell's first-order
                    // label.
                    if (ArithTool.sub(fr.getTotal(), fr.getReduce()) > 0 && ArithTool.sub(fr.getTotal(), price2.getPrice()) > 0) {
                        holder.mTvFR_1.setText(String.format("首单满%s减%s", df.format(fr.getTotal()), df.format(fr.getReduce())));
                    } else {
                        holder.mTvFR_1.setText(String.format("首单立减%s", df.format(fr.getReduce())));
                    }

                } else {
                    holder.mTvFR_1.setVisibility(View.GONE);
                }
                if (holder.mTvFR_1.getVisibility() != View.VISIBLE) {
                    List<Promotion.TotalReduceEntity> trList = promotion2.getTotal_reduce();
                    if (trList != null && trList.size() > 0) {
                        Promotion.TotalReduceEntity tr = getReduceEntity(price2, trList);

                        holder.mTvTR_1.setVisibility(View.VISIBLE);
                        holder.mTvTR_1.setText(String.format("满%s减%s", df.format(tr.getTotal()), df.format(tr.getReduce())));
                    } else {
                        holder.mTvTR_1.setVisibility(View.GONE);
                    }
                } else {
                    holder.mTvTR_1.setVisibility(View.GONE);
                }
            } else {
                holder.mTvTR_1.setVisibility(View.GONE);
                holder.mTvFR_1.setVisibility(View.GONE);
            }

            holder.mTextShopName_1.setText(price2.getServiceTitle());
            // Tags the right delete button with the right item's id, so each button deletes its
            // own cell's item.
            holder.mBtnDel_1.setTag(price2.getId());

            String picUrl2 = price2.getPicUrl();
            ImageLoader.getInstance().displayImage(picUrl2, holder.mImgPic_1, options);
        } else {
            holder.itemRightLayout.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    // 优先取价格已满足的最大优惠，否则取门槛最低的优惠
    private Promotion.TotalReduceEntity getReduceEntity(Price price, List<Promotion.TotalReduceEntity> list) {
        // Sorts each tier by whether its threshold is met by the item's price. Among met tiers it
        // keeps the largest reduction, breaking ties by the lower threshold; among unmet tiers it
        // keeps the lowest threshold, breaking ties by the larger reduction. E.g. price 20 with
        // tiers 15/5, 10/5 and 30/10: both 15/5 and 10/5 are met with equal reductions, so 10/5
        // wins.
        Promotion.TotalReduceEntity rriceSmaller = null;
        Promotion.TotalReduceEntity rriceLarger = null;
        for (Promotion.TotalReduceEntity fr : list) {
            if (fr.getTotal() <= price.getPrice()) {
                if (rriceSmaller == null || rriceSmaller.getReduce() < fr.getReduce() || (rriceSmaller.getReduce() == fr.getReduce() && rriceSmaller.getTotal() > fr.getTotal())) {
                    rriceSmaller = fr;
                }
            } else {
                if (rriceLarger == null || rriceLarger.getTotal() > fr.getTotal() || (rriceLarger.getTotal() == fr.getTotal() && rriceLarger.getReduce() < fr.getReduce())) {
                    rriceLarger = fr;
                }
            }
        }
        // A met tier always wins over an unmet one; null comes back only for an empty list, since
        // every tier sets one of the two candidates.
        return rriceSmaller == null ? rriceLarger : rriceSmaller;
    }

    @Override
    public void onClick(View v) {
        // Taps in quick succession are dropped before any tracking or navigation happens.
        if (Util.isFastDoubleClick()) {
            return;
        }
        // Records the tapped view id under this adapter's class name before handling the click.
        CrashHandler.addTouchAction(mContext, this.getClass().getSimpleName(), v.getId());
        switch (v.getId()) {
            case R.id.item_price_favorite_left_layout:
            case R.id.item_price_favorite_right_layout:
            case R.id.item_price_favorite_btn_shade:
            case R.id.item_price_favorite_btn_shade_1:
                // The tag is the list index set in getView. The range check rejects the -1 of a
                // delisted item's shade and any index left stale after the list shrank.
                int pos = (Integer) v.getTag();
                if (pos >= 0 && pos < list.size()) {
                    openServiceDetailsActivity(list.get(pos));
                }
                break;
            case R.id.item_price_favorite_btn_delete:
            case R.id.item_price_favorite_btn_delete_1:
                // The delete buttons' tags are price id Strings, not indexes, so deletion does not
                // depend on the item's current position.
                String priceId = (String) v.getTag();
                showDeleteFaveriteDialog(priceId);

                break;
        }
    }

    private void showDeleteFaveriteDialog(final String priceId) {
        // The cancel button has no listener, and the confirm button first dismisses the dialog and
        // then starts the delete for the captured priceId.
        final MyAlertDialog mDialog = new MyAlertDialog(mContext);
        mDialog.setTitle("确认要取消关注？");
        mDialog.setNegativeButton("取消", null);
        mDialog.setPositiveButton("确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        deleteFaverite(priceId);
                    }
                });
    }

    private void deleteFaverite(final String priceId) {
        // The adapter does not remove the item itself. On success it hands the id to the host only
        // when the context is a MyCollectionActivity, so in any other context the list stays
        // unchanged.
        ServiceManager.getInstance(mContext).loadDelCollectionPrices(priceId,
                new MyDownloadListener() {

                    @Override
                    public void onSuccess(JSONObject arg0) {
                        if (mContext instanceof MyCollectionActivity) {
                            ((MyCollectionActivity) mContext).delPriceFaveriteAndRefresh(priceId);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        if (mContext instanceof MyCollectionActivity) {
                            // Errors appear as a dialog inside MyCollectionActivity and as a toast
                            // in any other context.
                            MyToast.showDialog((MyCollectionActivity) mContext, error);
                        } else {
                            MyToast.showToast(mContext, error);
                        }
                    }
                });
    }

    private void openServiceDetailsActivity(Price price) {
        // The details screen receives only the price id, under the extra key "id".
        Intent intent = new Intent();
        intent.setClass(mContext, ServicePriceDetailsActivity.class);
        intent.putExtra("id", price.getId());
        mContext.startActivity(intent);
        if (orderClick != null) {
            DaowayApplication.setOrderClickAction(orderClick);
        }
    }

    /**
     * Fields without a suffix belong to the left cell and those ending in "_1" to the right cell.
     * The outer adapter reads even the private ones, as Java allows for a nested class.
     */
    public static class ViewHolder {
        private TextView mTextName;
        private TextView mTextPrice;
        private TextView mTextPriceUnit;
        private TextView mTextOriginalPrice;
        private TextView mTvFR;
        private TextView mTvTR;
        private TextView mTextShopName;
        private ImageButton mBtnDel;
        public MyImageView mImgPic;
        private TextView mTextName_1;
        private TextView mTextPrice_1;
        private TextView mTextPriceUnit_1;
        private TextView mTextOriginalPrice_1;
        private TextView mTvTR_1;
        private TextView mTvFR_1;
        private TextView mTextShopName_1;
        private ImageButton mBtnDel_1;
        private MyImageView mImgPic_1;
        private View mIvXYHF;
        private View mIvXYHF_1;
        private View itemLeftLayout;
        private View itemRightLayout;
        private View itemShade;
        private View itemShade_1;

        private View mShadeIv;
        private View mShadeIv_1;
        private TextView mShadeTv;
        private TextView mShadeTv_1;

    }
}
