/*
 * Shows a category's goods as a two-column grid built on a single-column list: row n holds the
 * prices at indexes 2n and 2n+1 of the service's price list. Plus and minus buttons change a
 * Price's cart quantity in place, applying the minimum buy count, the purchase limit and the stock
 * before reporting the new count to CartManager. A successful add also plays a curved fly-to-cart
 * animation. Tapping a cell opens the details screen for that item, and pressing plus while logged
 * out opens the login screen instead.
 */
package com.android.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.activity.SupermarketDetailsActivity;
import com.android.activity.SupermarketGoodsActivity;
import com.android.activity.ThirdpartyLoginActivity;
import com.android.application.CrashHandler;
import com.android.bean.Price;
import com.android.bean.Service1;
import com.android.control.CartManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyAnimationUtils;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.android.view.MyToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class GoodsSubCategoryAdapter extends BaseAdapter implements View.OnClickListener {

    private Activity mContext;
    private Service1 service;
    private DecimalFormat df;
    /**
     * Screen size in pixels, read once; it sets the image size and the animation's end point.
     */
    private int displayWidth;
    private int displayHeight;
    private int mImageWH; // 商品图片宽高
    private DisplayImageOptions options;

    public GoodsSubCategoryAdapter(Activity context, Service1 service) {
        this.mContext = context;
        this.service = service;
        displayWidth = Util.getScreenWidth(context);
        displayHeight = Util.getScreenHeight(context);
        // Two images share the screen width less 86 dp; e.g. if dip2px gives 258 on a
        // 1080-pixel-wide screen, each image is (1080 - 258) / 2 = 411 px square.
        mImageWH = (displayWidth - DisplayUtil.dip2px(mContext, 86)) / 2;
        // ImageScaleType.EXACTLY decodes each image down to the size of its target view.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_pic_default) //设置图片在加载期间显示的图片
                .showImageForEmptyUri(R.mipmap.img_pic_default) //设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.img_pic_default) //设置图片加载失败时显示的图片
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        // One price formatter serves both columns of every row.
        df = Util.getDecimalFormat();
    }

    /**
     * Caches the views of both cells of a row: fields without the _1 suffix belong to the left
     * cell, those with it to the right cell.
     */
    public static class ViewHolder {
        public MyImageView mImgPic; // 商品图片
        private ImageView mImgTag; // 标签图片
        public TextView mTextTitle; //商品名称
        private ImageView mIvReduce; // 更改商品数量（减少）
        private TextView mTvBuyNum; // 购物车中对应的商品数量
        private ImageView mIvPlus; // 更改商品数量（添加）
        public TextView mTextPrice; // 商品标准价格
        private TextView mTextOriginalPrice;

        // 两列布局
        private MyImageView mImgPic_1; // 商品图片
        private ImageView mImgTag_1; // 标签图片
        private TextView mTextTitle_1; //商品名称
        private ImageView mIvReduce_1; // 更改商品数量（减少）
        private TextView mTvBuyNum_1; // 购物车中对应的商品数量
        private ImageView mIvPlus_1; // 更改商品数量（添加）
        private TextView mTextPrice_1; // 商品标准价格
        private TextView mTextOriginalPrice_1;

        /**
         * The clickable containers of the two cells; their tags hold the price index that onClick
         * reads.
         */
        private View itemLeftLayout;
        private View itemRightLayout;

    }

    @Override
    public int getCount() {
        // Rows are half the price count rounded up: 4 prices give 2 rows, 5 prices give 5 / 2 + 1
        // = 3 rows, the last with only a left cell.
        if (service.getPrices() == null) {
            return 0;
        } else if (service.getPrices().size() % 2 == 0) {
            return service.getPrices().size() / 2;
        } else {
            return service.getPrices().size() / 2 + 1;
        }
    }

    @Override
    public Object getItem(int position) {
        return service.getPrices() == null ? null : service.getPrices().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        // Views are looked up only when a row is first inflated; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(mContext, R.layout.layout_item_category_goods, null);
            viewHolder.mTextTitle = (TextView) view.findViewById(R.id.item_category_goods_text_title);
            viewHolder.mTextPrice = (TextView) view.findViewById(R.id.item_category_goods_text_price);
            viewHolder.mTextOriginalPrice = (TextView) view.findViewById(R.id.item_category_goods_text_original_price);
            viewHolder.mImgPic = (MyImageView) view.findViewById(R.id.item_category_goods_img_img);
            viewHolder.mImgTag = (ImageView) view.findViewById(R.id.item_category_goods_img_tag);
            viewHolder.mIvReduce = (ImageView) view.findViewById(R.id.category_goods_item_buy_reduce);
            viewHolder.mTvBuyNum = (TextView) view.findViewById(R.id.category_goods_item_tv_buy_num);
            viewHolder.mIvPlus = (ImageView) view.findViewById(R.id.category_goods_item_buy_append);

            // 两列
            viewHolder.mTextTitle_1 = (TextView) view.findViewById(R.id.item_category_goods_text_title_1);
            viewHolder.mTextPrice_1 = (TextView) view.findViewById(R.id.item_category_goods_text_price_1);
            viewHolder.mTextOriginalPrice_1 = (TextView) view.findViewById(R.id.item_category_goods_text_original_price_1);
            viewHolder.mImgPic_1 = (MyImageView) view.findViewById(R.id.item_category_goods_img_img_1);
            viewHolder.mImgTag_1 = (ImageView) view.findViewById(R.id.item_category_goods_img_tag_1);
            viewHolder.mIvReduce_1 = (ImageView) view.findViewById(R.id.category_goods_item_buy_reduce_1);
            viewHolder.mTvBuyNum_1 = (TextView) view.findViewById(R.id.category_goods_item_tv_buy_num_1);
            viewHolder.mIvPlus_1 = (ImageView) view.findViewById(R.id.category_goods_item_buy_append_1);

            viewHolder.itemLeftLayout = view.findViewById(R.id.item_category_goods_left_layout);
            viewHolder.itemRightLayout = view.findViewById(R.id.item_category_goods_right_layout);

            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // 设置值
        ArrayList<Price> prices = service.getPrices();

        // Row n shows prices 2n and 2n+1, and getCount keeps 2n in range; e.g. row 2 maps to
        // indexes 4 and 5.
        int index_0 = position * 2;
        Price price = prices.get(index_0);

        // 左侧商品
        viewHolder.itemLeftLayout.setTag(index_0);
        viewHolder.itemLeftLayout.setOnClickListener(this);
        String pic = price.getPicUrl();
        // The size is set on every bind so the image stays an mImageWH square; the cast needs the
        // image's parent to be a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewHolder.mImgPic.getLayoutParams();
        params.height = mImageWH;
        params.width = mImageWH;
        viewHolder.mImgPic.setLayoutParams(params);
        ImageLoader.getInstance().displayImage(pic, viewHolder.mImgPic, options);
        int numInCart = price.getQuantity(); // 购物车中的数量
        // The count and the minus button show only when the item is already in the cart.
        if (numInCart > 0) {
            viewHolder.mTvBuyNum.setText(String.valueOf(numInCart));
            viewHolder.mTvBuyNum.setVisibility(View.VISIBLE);
            viewHolder.mIvReduce.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mTvBuyNum.setVisibility(View.GONE);
            viewHolder.mIvReduce.setVisibility(View.GONE);
        }

        // Only one tag image shows, chosen in the order sold out, then limited, then discount.
        if (price.isSoldOut()) {
            viewHolder.mImgTag.setVisibility(View.VISIBLE);
            viewHolder.mImgTag.setImageResource(R.mipmap.sold_out_tag_small);
        } else if (price.isLimit()) {
            viewHolder.mImgTag.setVisibility(View.VISIBLE);
            viewHolder.mImgTag.setImageResource(R.mipmap.limit_tag_small);
        } else if (price.isDiscount()) {
            viewHolder.mImgTag.setVisibility(View.VISIBLE);
            viewHolder.mImgTag.setImageResource(R.mipmap.special_tag_small);
        } else {
            viewHolder.mImgTag.setVisibility(View.GONE);
        }

        String name = price.getName();
        String desc = price.getDescription();
        // A missing description, or the literal text "null", becomes empty, so the title is the
        // name followed by a space.
        if (TextUtils.isEmpty(desc) || TextUtils.equals(desc, "null")) {
            desc = "";
        }
        String formatTitle = String.format("%s %s", name, desc);
        viewHolder.mTextTitle.setText(formatTitle); // 商品名称
        // Prices below 0.01 are shown as free (免费) instead of being formatted.
        if (price.getPrice() < 0.01) {
            viewHolder.mTextPrice.setText("免费");
        } else {
            String formatPrice = df.format(price.getPrice());
            viewHolder.mTextPrice.setText(formatPrice); // 商品价格（标准）
        }
        viewHolder.mTextOriginalPrice.setText("");
        // The original price is cleared but keeps a strike-through; setFlags replaces all paint
        // flags with these two.
        viewHolder.mTextOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        // New listeners are made on every bind, so a recycled row acts on its current indexes, not
        // the ones it was first built with.
        viewHolder.mIvReduce.setOnClickListener(new MySubItemReduceClickListener(viewHolder.mTvBuyNum, index_0));
        viewHolder.mIvPlus.setOnClickListener(new MySubItemAppendClickListener(viewHolder.mIvReduce, viewHolder.mTvBuyNum, index_0));

        // 两列
        int index_1 = index_0 + 1;
        // The right cell is filled only when index 2n+1 exists; otherwise INVISIBLE hides it but
        // keeps its space in the layout.
        if (service.getPrices().size() > index_1) {
            viewHolder.itemRightLayout.setVisibility(View.VISIBLE);
            viewHolder.itemRightLayout.setTag(index_1);
            viewHolder.itemRightLayout.setOnClickListener(this);

            Price price_1 = service.getPrices().get(index_1);
            String pic1 = price_1.getPicUrl();
            FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) viewHolder.mImgPic_1.getLayoutParams();
            params1.height = mImageWH;
            params1.width = mImageWH;
            viewHolder.mImgPic_1.setLayoutParams(params1);
            ImageLoader.getInstance().displayImage(pic1, viewHolder.mImgPic_1, options);

            String name1 = price_1.getName();
            String desc1 = price_1.getDescription();
            if (TextUtils.isEmpty(desc1) || TextUtils.equals(desc1, "null")) {
                desc1 = "";
            }
            String formatTitle1 = String.format("%s %s", name1, desc1);
            viewHolder.mTextTitle_1.setText(formatTitle1); // 商品名称
            int numInCart1 = price_1.getQuantity(); // 购物车中的数量
            if (numInCart1 > 0) {
                viewHolder.mTvBuyNum_1.setText(String.valueOf(numInCart1));
                viewHolder.mTvBuyNum_1.setVisibility(View.VISIBLE);
                viewHolder.mIvReduce_1.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mTvBuyNum_1.setVisibility(View.GONE);
                viewHolder.mIvReduce_1.setVisibility(View.GONE);
            }

            if (price_1.isSoldOut()) {
                viewHolder.mImgTag_1.setVisibility(View.VISIBLE);
                viewHolder.mImgTag_1.setImageResource(R.mipmap.sold_out_tag_small);
            } else if (price_1.isLimit()) {
                viewHolder.mImgTag_1.setVisibility(View.VISIBLE);
                viewHolder.mImgTag_1.setImageResource(R.mipmap.limit_tag_small);
            } else if (price_1.isDiscount()) {
                viewHolder.mImgTag_1.setVisibility(View.VISIBLE);
                viewHolder.mImgTag_1.setImageResource(R.mipmap.special_tag_small);
            } else {
                viewHolder.mImgTag_1.setVisibility(View.GONE);
            }

            if (price_1.getPrice() < 0.01) {
                viewHolder.mTextPrice_1.setText("免费");
            } else {
                String formatPrice_1 = df.format(price_1.getPrice());
                viewHolder.mTextPrice_1.setText(formatPrice_1); // 商品价格（标准）
            }
            viewHolder.mTextOriginalPrice_1.setText("");
            viewHolder.mTextOriginalPrice_1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            viewHolder.mIvReduce_1.setOnClickListener(new MySubItemReduceClickListener(viewHolder.mTvBuyNum_1, index_1));
            viewHolder.mIvPlus_1.setOnClickListener(new MySubItemAppendClickListener(viewHolder.mIvReduce_1, viewHolder.mTvBuyNum_1, index_1));
        } else {
            viewHolder.itemRightLayout.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    // 设置购物车动画
    private void setAnim(final View v, int[] startLocation) {
        // The flying view is placed through MyAnimationUtils at the window position where the
        // count text sits.
        ViewGroup anim_mask_layout = MyAnimationUtils.createAnimLayout(mContext);
        anim_mask_layout.addView(v);
        final View view = MyAnimationUtils.addViewToAnimLayout(anim_mask_layout, v, startLocation);
        int[] endLocation = new int[2]; // 购物车
        // The target is a point 60 dp in from the right and bottom screen edges.
        endLocation[0] = displayWidth - DisplayUtil.dip2px(mContext, 60);
        endLocation[1] = displayHeight - DisplayUtil.dip2px(mContext, 60);

        // Translations are relative to the start, so the move is end minus start; e.g. start (500,
        // 800) and end (900, 1700) give a move of (400, 900).
        int endX = 0 - startLocation[0] + endLocation[0];// 动画位移的X坐标
        int endY = 0 - startLocation[1] + endLocation[1];// 动画位移的y坐标

        // X moves at a steady rate while Y speeds up, so together they trace a curve that drops
        // faster as it nears the target.
        TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
        translateAnimationX.setInterpolator(new LinearInterpolator());
        translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
        translateAnimationX.setFillAfter(true);

        TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
        translateAnimationY.setInterpolator(new AccelerateInterpolator());
        translateAnimationY.setRepeatCount(0);// 动画重复执行的次数
        translateAnimationY.setFillAfter(true);

        // The view shrinks from 1.5 times to its normal size as it flies.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());
        scaleAnimation.setFillAfter(true);

        // false keeps each child's own interpolator, so the X and Y moves keep their different
        // speeds; the 600 ms duration applies to all three.
        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(false);
        set.addAnimation(translateAnimationY);
        set.addAnimation(translateAnimationX);
        set.addAnimation(scaleAnimation);
        set.setDuration(600);// 动画的执行时间
        view.startAnimation(set);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the view lands it is hidden, and the goods screen, if it hosts this
                // adapter, refreshes its cart count, so the count changes only after the flight.
                v.setVisibility(View.GONE);
                if (mContext instanceof SupermarketGoodsActivity) {
                    ((SupermarketGoodsActivity) mContext).refreshCartGoodsCount();
                }
            }
        });
    }

    // 添加商品
    private class MySubItemAppendClickListener implements View.OnClickListener {

        /**
         * The price index and the minus button and count text of the cell that owns this plus
         * button.
         */
        private int position;
        private ImageView ivReduce;
        private TextView tvNum;

        private MySubItemAppendClickListener(ImageView ivReduce, TextView tvNum, int position) {
            this.tvNum = tvNum;
            this.ivReduce = ivReduce;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // 登陆
            if (!checkIsLogin()) {
                // checkIsLogin has already opened the login screen, so nothing is added.
                return;
            }
            Price price = service.getPrices().get(position);
            int num = price.getQuantity(); // 默认为0
            int minNum = 1; // 默认起卖量为1
            try {
                // A missing or non-numeric minimum buy count throws NumberFormatException and
                // leaves the default of 1.
                minNum = Integer.parseInt(price.getMinBuyNum()); // 起卖量
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // From zero the quantity jumps straight to the minimum, e.g. minimum 3 turns 0 into 3;
            // otherwise it rises by one. A minimum of 0 or less makes the first tap give 1.
            if (num == 0 && num < minNum) { // 起卖量数量
                num = minNum;
            } else {
                num = num + 1;
            }
            // A limit of 0 means no limit; e.g. a limit of 2 with 2 in the cart makes num 3 and
            // stops here with a toast.
            if (price.getLimitNum() != 0 && num > price.getLimitNum()) {// 限购
                MyToast.showToast(mContext, String.format(Locale.CHINA, "此商品仅限购%d件，看看其他商品吧~", price.getLimitNum()));
                return;
            }
            // Zero stock blocks adding, and otherwise the new quantity may not exceed the stock.
            if (price.getStockNum() == 0) {
                MyToast.showToast(mContext, "库存不够，去看看其他商品吧");
                return;
            } else if (num > price.getStockNum()) {
                MyToast.showToast(mContext, "库存只有这么多了~");
                return;
            }
            // Only after every check passes is the quantity shown, written into the Price and
            // reported to CartManager under the service id.
            tvNum.setText(String.valueOf(num));
            price.setQuantity(num);
            CartManager.getInstance(mContext).refreshServicePriceCount(service.getId(), price);

            tvNum.setVisibility(View.VISIBLE);
            ivReduce.setVisibility(View.VISIBLE);
            MyAnimationUtils.startScaleAnimation(tvNum); // 动画效果

            // 抛物线动画效果
            int[] startLocation = new int[2];// 一个整型数组，用来存储数量文本在窗口中的X、Y坐标
            tvNum.getLocationInWindow(startLocation);// 获取数量文本在窗口中的X、Y坐标（这也是动画开始的坐标）
            ImageView buyImg = new ImageView(mContext);// buyImg是动画的图片
            buyImg.setImageResource(R.mipmap.unread_count_bg);// 设置buyImg的图片
            buyImg.setTag(position);
            setAnim(buyImg, startLocation);// 开始执行动画
        }
    }

    // 检测登陆状态
    public boolean checkIsLogin() {
        // No current user means not logged in: the login screen is started and false tells the
        // caller to stop.
        if (UserManager.getInstance(mContext).getUser() == null) { // 未登陆
            mContext.startActivity(new Intent(mContext, ThirdpartyLoginActivity.class));
            return false;
        }
        return true;
    }

    // 删除商品
    private class MySubItemReduceClickListener implements View.OnClickListener {

        private TextView tvItemNum;
        private int position;

        private MySubItemReduceClickListener(TextView tvItemNum, int position) {
            this.position = position;
            this.tvItemNum = tvItemNum;
        }

        @Override
        public void onClick(View v) {
            // The index was taken at bind time and is read against the current price list.
            Price price = service.getPrices().get(position);
            int num = price.getQuantity(); // 默认为0
            if (num == 0) {
                // Nothing is in the cart, so there is nothing to remove.
                return;
            }
            int minNum = 1; // 默认起卖量为1
            try {
                minNum = Integer.parseInt(price.getMinBuyNum());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // With a minimum above 1 the quantity cannot sit below it, so it drops straight to 0;
            // e.g. with minimum 3, 4 goes to 3, then 3 goes to 0.
            if (minNum > 1 && num == minNum) { // 起卖量数量
                num = 0;
            } else {
                num = num - 1;
            }
            price.setQuantity(num);
            CartManager.getInstance(mContext).refreshServicePriceCount(service.getId(), price);
            tvItemNum.setText(String.valueOf(num));
            if (num == 0) {
                // At zero the tapped minus button and the count are hidden.
                v.setVisibility(View.INVISIBLE);
                tvItemNum.setVisibility(View.INVISIBLE);
            }
            // Removing plays no animation, so the cart count is refreshed at once.
            if (mContext instanceof SupermarketGoodsActivity) {
                ((SupermarketGoodsActivity) mContext).refreshCartGoodsCount();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Taps that Util.isFastDoubleClick reports as a quick repeat are ignored, so the details
        // screen does not open twice.
        if (Util.isFastDoubleClick()) {
            return;
        }
        // The adapter's class name and the tapped view's id are passed to
        // CrashHandler.addTouchAction.
        CrashHandler.addTouchAction(mContext, getClass().getSimpleName(), view.getId());
        switch (view.getId()) {
            case R.id.item_category_goods_left_layout:
            case R.id.item_category_goods_right_layout:
                // The tag is the price index set in getView; it is checked against the current
                // list before that price's id goes out as the "id" extra.
                int position = (int) view.getTag();
                if (position >= 0 && position < service.getPrices().size()) {
                    Intent intent = new Intent(mContext, SupermarketDetailsActivity.class);
                    intent.putExtra("id", service.getPrices().get(position).getId());
                    mContext.startActivity(intent);
                }
                break;
        }
    }
}
