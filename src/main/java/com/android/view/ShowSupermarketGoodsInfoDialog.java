/*
 * Shows a dialog for one Price of a Service1: its picture, name, price, spec, stock and a quantity
 * stepper. The minus and plus listeners change the quantity on that same Price object, update the
 * count text, push the Price to CartManager under its service id, and refresh MainActivity's cart
 * badge when the context is MainActivity. Adding needs a logged-in user; checkIsLogin opens the
 * login screen otherwise. The minimum order, purchase limit and stock rules are applied in the
 * listeners.
 */
package com.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.activity.MainActivity;
import com.android.activity.ThirdpartyLoginActivity;
import com.android.bean.Price;
import com.android.bean.Service1;
import com.android.control.CartManager;
import com.android.control.tool.MyAnimationUtils;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;

/**
 * 弹出商品详情Dialog
 */
public class ShowSupermarketGoodsInfoDialog {

    private Context mContext;
    private DecimalFormat df;
    private DisplayImageOptions options;

    public ShowSupermarketGoodsInfoDialog(Context context) {
        mContext = context;
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY).build();
        // One shared formatter from Util is used for the displayed price.
        df = Util.getDecimalFormat();
    }

    /**
     * 弹出商品详情Dialog
     *
     * @param service
     * @param position
     * @param onDismissListener
     */
    public void openGoodsInfoDialog(Service1 service, int position, DialogInterface.OnDismissListener onDismissListener) {
        // The position indexes the service's price list. Setting the service id on the Price is
        // what lets both listeners later update the cart with gsInfo.getServiceId().
        final Price price = service.getPrices().get(position);
        price.setServiceId(service.getId());
        final Dialog dialog = new Dialog(mContext, R.style.dialog_no_title);
        dialog.setContentView(R.layout.supermarket_goods_details);
        TextView name_textview = (TextView) dialog.findViewById(R.id.goods_details_name_textview);
        TextView price_textview = (TextView) dialog.findViewById(R.id.goods_details_price_textview);
        TextView original_price_textview = (TextView) dialog.findViewById(R.id.goods_details_original_price_textview);
        TextView specification_textview = (TextView) dialog.findViewById(R.id.goods_details_spec_textview);
        TextView stock_textview = (TextView) dialog.findViewById(R.id.goods_details_stock_textview);
        TextView count_textview = (TextView) dialog.findViewById(R.id.goods_details_count);
        ImageView pic_imageview = (ImageView) dialog.findViewById(R.id.goods_details_pic_imageview);

        //关闭按钮
        dialog.findViewById(R.id.goods_details_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The picture is a square 80% of screen width, divided first: 1080px gives 108 × 8 = 864,
        // and 1079px gives 107 × 8 = 856.
        int itemWidth = Util.getScreenWidth(mContext) / 10 * 8;
        ViewGroup.LayoutParams lp = pic_imageview.getLayoutParams();
        lp.width = itemWidth;
        lp.height = itemWidth;
        pic_imageview.setLayoutParams(lp);

        String url = price.getOriginalPicUrl();
        ImageLoader.getInstance().displayImage(url, pic_imageview, options);
        // The count starts from the quantity already stored on the Price, so it reflects what the
        // cart holds.
        count_textview.setText(String.valueOf(price.getQuantity()));

        //特价 售罄标识
        ImageView discount_image = (ImageView) dialog.findViewById(R.id.goods_details_special_tag);
        ImageView soloout_image = (ImageView) dialog.findViewById(R.id.goods_details_sold_out_tag);
        // Sold out takes priority over discount; when neither applies, both tags keep whatever
        // visibility the layout sets.
        if (price.isSoldOut()) {
            soloout_image.setVisibility(View.VISIBLE);
            discount_image.setVisibility(View.GONE);
        } else if (price.isDiscount()) {
            soloout_image.setVisibility(View.GONE);
            discount_image.setVisibility(View.VISIBLE);
        }

        name_textview.setText(price.getName());
        price_textview.setText(df.format(price.getPrice()));
        // The original price is left blank, but its paint still gets a strike-through so any later
        // text appears crossed out.
        original_price_textview.setText("");

        // 添加中划线
        original_price_textview.getPaint().setFlags(
                Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        specification_textview.setText(price.getDescription());
        stock_textview.setText(String.valueOf(price.getStockNum()));

        ImageView sub_image = (ImageView) dialog.findViewById(R.id.goods_details_count_minus);
        ImageView add_image = (ImageView) dialog.findViewById(R.id.goods_details_count_plus);
        sub_image.setOnClickListener(new MySubItemReduceClickListener(
                count_textview, price));
        add_image.setOnClickListener(new MySubItemAppendClickListener(
                sub_image, count_textview, price));

        // The dismiss listener is optional and is attached only when given.
        if (onDismissListener != null) {
            dialog.setOnDismissListener(onDismissListener);
        }

        dialog.show();
    }

    // 购物车数量减少事件
    private class MySubItemReduceClickListener implements
            View.OnClickListener {

        private TextView tvItemNum;
        private Price gsInfo;

        public MySubItemReduceClickListener(TextView tvItemNum,
                                            Price gsInfo) {
            this.gsInfo = gsInfo;
            this.tvItemNum = tvItemNum;
        }

        @Override
        public void onClick(View v) {
            int num = gsInfo.getQuantity();// 当前显示数量
            // At 0, the tap does nothing, so the quantity never goes negative.
            if (num == 0) {
                return;
            }

            // 获取最小起订数量
            int minNum = 1;
            // A missing or non-numeric minimum order keeps the default of 1.
            try {
                minNum = Integer.parseInt(gsInfo.getMinBuyNum());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // At the minimum order, the quantity drops straight to 0 instead of below the minimum:
            // with a minimum of 3, a quantity of 3 becomes 0 and a quantity of 5 becomes 4.
            if (minNum > 1) {// 最小起订数量不为1时
                if (num == minNum) {// 等于最小起订数量时
                    num = 0;
                } else {
                    num--;
                }
            } else {// 最小起订数量为1时
                num--;
            }

            // The Price is changed before the cart update so CartManager receives the new
            // quantity.
            gsInfo.setQuantity(num);
            tvItemNum.setText(String.valueOf(num));

            //更新购物车
            CartManager.getInstance(mContext).refreshServicePriceCount(gsInfo.getServiceId(), gsInfo);

            // Only MainActivity has its cart count refreshed; other contexts are not notified.
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).refreshCartGoodsCount();
            }
        }

    }

    // 购物车数量添加商品数量事件
    private class MySubItemAppendClickListener implements
            View.OnClickListener {

        private TextView tvNum;
        private ImageView ivReduce;
        private Price gsInfo;

        public MySubItemAppendClickListener(ImageView ivReduce,
                                            TextView tvNum, Price gsInfo) {
            this.tvNum = tvNum;
            this.ivReduce = ivReduce;
            this.gsInfo = gsInfo;
        }

        @Override
        public void onClick(View v) {
            // A logged-out user is sent to login and the quantity stays unchanged.
            if (!checkIsLogin()) {
                return;
            }
            int num = gsInfo.getQuantity();
            int minNum = 1;// 最小起订数量
            try {
                minNum = Integer.parseInt(gsInfo.getMinBuyNum());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // 最小起订数量不为1时，从0直接添加到最小起订数量
            if (num == 0 && minNum > 1 && num < minNum) {
                // From 0, a minimum order above 1 jumps straight to the minimum (0 to 3 for a
                // minimum of 3); otherwise the quantity goes up by one.
                num = minNum;
            } else {
                num = num + 1;
            }

            // 最大限购
            if (gsInfo.getLimitNum() != 0 && num > gsInfo.getLimitNum()) {
                // A limit of 0 means no limit. With a limit of 2, a quantity of 2 would become 3
                // and is rejected with a toast, leaving the stored quantity as it was.
                String s = String.format("此商品仅限购%d件，看看其他商品吧~", gsInfo.getLimitNum());
                MyToast.showToast(mContext, s);
                return;
            }
            // 库存不足
            if (gsInfo.getStockNum() == 0) {
                // No stock blocks any addition, even one within the limit.
                MyToast.showToast(mContext, "库存不够，去看看其他商品吧");
                return;
            }
            // 大于库存数
            if (num > gsInfo.getStockNum()) {
                // For example, a minimum of 5 from 0 against a stock of 4 is rejected, because 5
                // is greater than 4.
                MyToast.showToast(mContext, "库存只有这么多了~");
                return;
            }

            // The text and quantity change only after all the checks have passed.
            tvNum.setText(String.valueOf(num));

            gsInfo.setQuantity(num);

            MyAnimationUtils.startScaleAnimation(tvNum);

            //更新购物车
            CartManager.getInstance(mContext).refreshServicePriceCount(gsInfo.getServiceId(), gsInfo);

            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).refreshCartGoodsCount();
            }
        }
    }

    /**
     * Returns false after starting the third-party login screen when no user is stored, and true
     * otherwise; it is public, so other callers can use the same gate.
     */
    public boolean checkIsLogin() {
        /** 判断用户是否登陆了 */
        if (UserManager.getInstance(mContext).getUser() == null) {
            // 未登录跳转到第三方登陆界面
            Intent loginIntent = new Intent(mContext,
                    ThirdpartyLoginActivity.class);
            mContext.startActivity(loginIntent);
            return false;
        }
        return true;
    }
}
