/*
 * Shows the prices of one Service1 as cells with a square picture, a status tag, a title and a
 * price, and opens SupermarketDetailsActivity when a picture is tapped. getCount, getItem and
 * getView all read service.getPrices(), so a non-null service must return a non-null price list.
 * getView stores each position as the picture's tag, and onClick reads it back to choose the price
 * whose id is sent to the detail screen. checkIsLogin starts ThirdpartyLoginActivity when
 * UserManager has no user, and returns whether a user exists.
 */
package com.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.activity.SupermarketDetailsActivity;
import com.android.activity.ThirdpartyLoginActivity;
import com.android.application.CrashHandler;
import com.android.bean.Price;
import com.android.bean.Service1;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;

public class HomeSupermarketAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    private Service1 service;
    private int mImageWidth;
    private DecimalFormat df;
    private DisplayImageOptions options;

    public HomeSupermarketAdapter(Context mContext, Service1 service) {
        this.mContext = mContext;
        this.service = service;
        // Half of the screen width left after taking 12 dp off, used as both width and height of
        // each picture. If the helpers return 1080 px and 36 px, each side is 522 px.
        mImageWidth = (Util.getScreenWidth(mContext) - DisplayUtil.dip2px(mContext, 12)) / 2;
        // One placeholder covers loading, empty and failed images. Images are cached in memory and
        // on disk, scaled exactly, and given 3 dp rounded corners.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default).showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(mContext, 3)))
                .build();
        df = Util.getDecimalFormat();
    }

    @Override
    public Object getItem(int position) {
        return service == null ? null : service.getPrices().get(position);
    }

    @Override
    public int getCount() {
        return service == null ? 0 : service.getPrices().size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.layout_item_home_supermarket, null);
            holder.layout = convertView.findViewById(R.id.item_supermarket_layout);
            holder.mTextTitle = (TextView) convertView.findViewById(R.id.item_supermarket_text_title);
            holder.mTextPrice = (TextView) convertView.findViewById(R.id.item_supermarket_text_price);
            holder.mTextOriginalPrice = (TextView) convertView.findViewById(R.id.item_supermarket_text_original_price);
            holder.mImgPic = (MyImageView) convertView.findViewById(R.id.item_supermarket_img_img);
            holder.mImgTag = (ImageView) convertView.findViewById(R.id.item_supermarket_img_tag);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The price is read again from the service on every bind, with no local copy of the list.
        Price price = service.getPrices().get(position);
        String picUrl = price.getPicUrl();
        // The cast assumes the picture's parent in the item layout is a FrameLayout; any other
        // parent type would throw here.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.mImgPic.getLayoutParams();
        params.height = mImageWidth;
        params.width = mImageWidth;
        holder.mImgPic.setLayoutParams(params);
        ImageLoader.getInstance().displayImage(picUrl, holder.mImgPic, options);

        // Only the picture carries the position tag and the click listener, so taps elsewhere in
        // the cell do nothing.
        holder.mImgPic.setTag(position);
        holder.mImgPic.setOnClickListener(this);
        // Only one tag image shows, in this priority: sold out, then limit, then discount.
        // Otherwise the tag is hidden, which also clears a tag left on a recycled cell.
        if (price.isSoldOut()) {
            holder.mImgTag.setVisibility(View.VISIBLE);
            holder.mImgTag.setImageResource(R.mipmap.sold_out_tag_small);
        } else if (price.isLimit()) {
            holder.mImgTag.setVisibility(View.VISIBLE);
            holder.mImgTag.setImageResource(R.mipmap.limit_tag_small);
        } else if (price.isDiscount()) {
            holder.mImgTag.setVisibility(View.VISIBLE);
            holder.mImgTag.setImageResource(R.mipmap.special_tag_small);
        } else {
            holder.mImgTag.setVisibility(View.GONE);
        }

        String name = price.getName();
        String description =price.getDescription();
        // An empty description or the literal text "null" becomes an empty string, so the title is
        // the name followed by a space.
        description = TextUtils.isEmpty(description) ? "" : TextUtils.equals(description, "null") ? "" : description;
        holder.mTextTitle.setText(String.format("%s %s", name, description));
        // Prices below 0.01 show a fixed text instead of a number. For example, 0.005 shows that
        // text, and 0.01 goes through df.
        if(price.getPrice() < 0.01){
            holder.mTextPrice.setText("免费");
        }else {
            String priceStr = df.format(price.getPrice());
            holder.mTextPrice.setText(priceStr);
        }
        holder.mTextOriginalPrice.setText("");
        // setFlags replaces all paint flags with strike-through and anti-aliasing, so any text
        // later put in this view is drawn struck out.
        holder.mTextOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        return convertView;
    }

    public static class ViewHolder {
        public View layout;
        public TextView mTextTitle;
        public TextView mTextPrice;
        private TextView mTextOriginalPrice;
        public MyImageView mImgPic;
        private ImageView mImgTag;
    }

    public boolean checkIsLogin() {
        if (UserManager.getInstance(mContext).getUser() == null) {
            // With no logged-in user, this opens the login screen and returns false; callers must
            // check the result before going on.
            mContext.startActivity(new Intent(mContext, ThirdpartyLoginActivity.class));
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
		if (Util.isFastDoubleClick()) {
			return;
		}
		CrashHandler.addTouchAction(mContext, getClass().getSimpleName(), v.getId());
        switch (v.getId()) {
            case R.id.item_supermarket_img_img:
                // The tag holds the bound position, which is checked against the current price
                // count because the list may have changed since binding.
                int position = (Integer) v.getTag();
                if (position < 0 || position >= service.getPrices().size()) return;
                Intent intent = new Intent(mContext, SupermarketDetailsActivity.class);
                intent.putExtra("id", service.getPrices().get(position).getId());
                mContext.startActivity(intent);
                break;
        }
    }
}
