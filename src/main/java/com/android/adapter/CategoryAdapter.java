/*
 * Binds a list of Price entries to service rows, filling the picture, title, description,
 * lead-time badge, promotion labels, tag icons, price, shop name and sales count, and opens a
 * details screen when a row is tapped. getView inflates each row once and keeps its child views in
 * a ViewHolder stored as the view's tag. On reuse it rebinds every field, and each branch sets
 * visibility both ways because a recycled row still shows the previous entry's state. The row
 * position is put on the row layout's tag and read back in onClick. getReduceEntity chooses which
 * reduction tier a label shows, and getStringWidth with addTagIcons caps the title width so the
 * icons fit.
 */
package com.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.activity.ServicePriceDetailsActivity;
import com.android.application.CrashHandler;
import com.android.bean.Price;
import com.android.bean.Promotion;
import com.android.control.tool.ArithTool;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * May be null: getCount and getItem then act as if the list were empty, but getView and
	 * onClick index it directly.
	 */
	private ArrayList<Price> 		items;
	private Context 				mContext;
	private LayoutInflater 			mLayoutInflater;

	/**
	 * options is for the main picture, with a default image while loading, for an empty URL and on
	 * failure. options_icon is for tag icons and has no placeholder.
	 */
	private DisplayImageOptions 	options, options_icon;

    private DecimalFormat df;

    private int maxWidth;
	public CategoryAdapter(Context context, ArrayList<Price> items) {
		this.mContext = context;
		this.items = items;
		// Width budget shared by the title and its tag icons, computed once. Example: if 195 dp
		// converts to 585 px, a 1080 px screen leaves 495 px.
		this.maxWidth = Util.getScreenWidth(context) - DisplayUtil.dip2px(context,195);
		mLayoutInflater = LayoutInflater.from(context);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.img_pic_default)
				.showImageForEmptyUri(R.mipmap.img_pic_default)
				.showImageOnFail(R.mipmap.img_pic_default).cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
                .build();
		options_icon = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
                .build();
        // One formatter for prices, hours and promotion amounts, so they all share its rounding.
        df = Util.getDecimalFormat();
	}
	
	@Override
	public Object getItem(int postion) {
		// Returns null when there is no list. An out-of-range position throws from the list.
		return items == null ? null : items.get(postion);
	}

	@Override
	public long getItemId(int postion) {
		// The position doubles as the id, so ids follow list order rather than the entry.
		return postion;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}
	
	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		ViewHolder holder = null;
		View view = arg1;
		if(view == null){
			holder = new ViewHolder();
			// Inflated with no parent, so the XML root's layout params are not applied.
			view = mLayoutInflater.inflate(R.layout.layout_item_service2, null);
			holder.mTextTitle = (TextView) view.findViewById(R.id.item_service_text_title);
			holder.mTextDesc = (TextView) view.findViewById(R.id.item_service_text_desc);
			holder.mIvShopIcon = (ImageView) view.findViewById(R.id.item_service_iv_shop_icon);
			holder.mTextPrice = (TextView) view.findViewById(R.id.item_service_text_price);
			holder.mTextPriceUnit = (TextView) view.findViewById(R.id.item_service_text_price_unit);
			holder.mTextOriginalPrice = (TextView) view.findViewById(R.id.item_service_text_original_price);
			holder.mTextShopName = (TextView) view.findViewById(R.id.item_service_text_shop_name);
			holder.mTextSales = (TextView) view.findViewById(R.id.item_service_text_sales);
			holder.mImgPic = (MyImageView) view.findViewById(R.id.item_service_img_img);
			holder.mTagIcons = (LinearLayout) view.findViewById(R.id.item_service_tagicons_layout);
			holder.mAHLayout = (LinearLayout) view.findViewById(R.id.item_service_ahead_hours_layout);
			holder.mTvAH_1 = (TextView) view.findViewById(R.id.item_service_ahead_hours_textview_1);
			holder.mTvAH = (TextView) view.findViewById(R.id.item_service_ahead_hours_textview);
			holder.mIvXYHF = view.findViewById(R.id.item_service_iv_xyhf);
			holder.mTvTR = (TextView) view.findViewById(R.id.item_service_text_total_reduce);
			holder.mTvFR = (TextView) view.findViewById(R.id.item_service_text_first_reduce);
			holder.itemLayout = view.findViewById(R.id.item_service_layout);
			holder.itemShade = view.findViewById(R.id.item_service_btn_shade);
			
			// The strike-through flag is set only once per inflated row, because the paint stays
			// with the view when the row is reused.
			holder.mTextOriginalPrice.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG|Paint.STRIKE_THRU_TEXT_FLAG);
			
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		
		Price price = items.get(arg0);
		
		// onClick reads this position back to find the entry.
		holder.itemLayout.setTag(arg0);
		holder.itemLayout.setOnClickListener(this);
		
		// The shade covers the row when the entry is outside the distance scope.
		if(price.isInDistanceScope()){
			holder.itemShade.setVisibility(View.GONE);
		}else{
			holder.itemShade.setVisibility(View.VISIBLE);
		}
		
		String picUrl = price.getPicUrl();
		
		ImageLoader.getInstance().displayImage(picUrl, holder.mImgPic, options);
		
		String title = price.getName();
		holder.mTextTitle.setText(title);
		
		String desc = price.getDescription();
		if (desc == null || "null".equals(desc)) {
			desc = "";
		}
		holder.mTextDesc.setText(desc);
		
		// A non-empty fastestDay is shown as-is with the red style. Otherwise the ahead hours are
		// formatted, and 24 or less gets the same red style while more gets grey. Example: 24 is
		// red, 24.5 is grey.
		String fastestDay = price.getFastestDay();
		if(TextUtils.isEmpty(fastestDay)){
			double ah = price.getAheadHours();
			holder.mTvAH.setText(df.format(ah)+"小时");
			if(ah <= 24){
				holder.mAHLayout.setBackgroundResource(R.drawable.text_ahead_hours_border_shape2);
				holder.mTvAH_1.setBackgroundResource(R.drawable.text_ahead_hours_bg_shape2);
				holder.mTvAH.setTextColor(Color.parseColor("#E94840"));
			}else{
				holder.mAHLayout.setBackgroundResource(R.drawable.text_ahead_hours_border_shape1);
				holder.mTvAH_1.setBackgroundResource(R.drawable.text_ahead_hours_bg_shape1);
				holder.mTvAH.setTextColor(Color.parseColor("#A4A4A4"));
			}
		}else{
			holder.mTvAH.setText(fastestDay);
			holder.mAHLayout.setBackgroundResource(R.drawable.text_ahead_hours_border_shape2);
			holder.mTvAH_1.setBackgroundResource(R.drawable.text_ahead_hours_bg_shape2);
			holder.mTvAH.setTextColor(Color.parseColor("#E94840"));
		}
		
		
		// isPrice is true when appointments are supported and the price is at least
		// appointmentMinBill. Example: a price of 100 with a minimum bill of 100 gives a
		// difference of 0, so the badge shows.
		boolean isPrice = false;
		
		double appointmentMinBill = price.getAppointmentMinBill();
		if(price.getSupportAppointment() == 1 && ArithTool.sub(price.getPrice(), appointmentMinBill) >= 0){
			isPrice = true;
			holder.mIvXYHF.setVisibility(View.VISIBLE);
		}else{
			holder.mIvXYHF.setVisibility(View.GONE);
		}
		
		Promotion promotion = price.getPromotion();
		// Promotion labels appear only when the appointment badge is hidden.
		if(!isPrice && promotion != null){
			holder.mTextOriginalPrice.setText("");
			List<Promotion.TotalReduceEntity> total_reduce = promotion.getTotal_reduce();
			if(total_reduce != null && total_reduce.size() > 0){
				// getReduceEntity cannot return null here, because every entity of a non-empty
				// list lands in one of its two branches.
				Promotion.TotalReduceEntity trEntity = getReduceEntity(price, total_reduce);
				holder.mTvTR.setVisibility(View.VISIBLE);
				holder.mTvTR.setText(String.format("满%s减%s", df.format(trEntity.getTotal()), df.format(trEntity.getReduce())));
			}else{
				holder.mTvTR.setVisibility(View.GONE);
			}
			List<Promotion.TotalReduceEntity> first_reduction = promotion.getFirst_reduction();
			if(first_reduction != null && first_reduction.size() > 0){
				Promotion.TotalReduceEntity frEntity = getReduceEntity(price, first_reduction);
				holder.mTvFR.setVisibility(View.VISIBLE);
				// The threshold wording is used only when total exceeds both reduce and the price.
				// Example: total 50, reduce 10 and price 30 gives the threshold form, while price
				// 60 gives the plain reduction form.
				if(ArithTool.sub(frEntity.getTotal(), frEntity.getReduce()) > 0 && ArithTool.sub(frEntity.getTotal(), price.getPrice()) > 0 ){
					holder.mTvFR.setText(String.format("首单满%s减%s", df.format(frEntity.getTotal()), df.format(frEntity.getReduce())));
				}else{
					holder.mTvFR.setText(String.format("首单立减%s", df.format(frEntity.getReduce())));
				}
			}else{
				holder.mTvFR.setVisibility(View.GONE);
			}
		}else{
			holder.mTvTR.setVisibility(View.GONE);
			holder.mTvFR.setVisibility(View.GONE);
		}
		// The original-price text is cleared for every row, whichever branch ran.
		holder.mTextOriginalPrice.setText("");
		
		holder.mTagIcons.setVisibility(View.VISIBLE);
		// Icons from the entry this recycled row showed before must be removed before adding the
		// current ones.
		holder.mTagIcons.removeAllViews();
		ArrayList<String> tagIcons = price.getTagIcons();
        // The title is measured at its text width and, when icons exist, capped at maxWidth less
        // 18 dp per icon less 40 dp. Example: maxWidth 495 px, two icons of 54 px and a 120 px
        // unit give a cap of 267. With no icons there is no cap.
        int titleWidth = getStringWidth(title,holder.mTextTitle);
        if(tagIcons != null){
            addTagIcons(tagIcons, holder.mTagIcons);
            int tagIconWidth = DisplayUtil.dip2px(mContext,18)*tagIcons.size();
            int unit = DisplayUtil.dip2px(mContext,40);
            if (titleWidth > maxWidth - tagIconWidth - unit) {
                titleWidth = maxWidth - tagIconWidth - unit;
            }
        }
        ViewGroup.LayoutParams lp = holder.mTextTitle.getLayoutParams();
        // 10 dp is added on top of the measured or capped width.
        lp.width = titleWidth + DisplayUtil.dip2px(mContext,10);
        holder.mTextTitle.setLayoutParams(lp);

		// Prices below 0.01 show the free label with an empty unit.
		if(price.getPrice() < 0.01d){
			holder.mTextPrice.setText("免费");
			holder.mTextPriceUnit.setText("");
		}else{
			String priceStr = df.format(price.getPrice());
			holder.mTextPrice.setText(priceStr);
			holder.mTextPriceUnit.setText(price.getPriceUnit());
		}
		String shopName = price.getServiceTitle();
		// Both an empty name and the literal text "null" show as blank.
		if (TextUtils.isEmpty(shopName) || TextUtils.equals(shopName, "null")) {
			shopName = "";
		}
		holder.mTextShopName.setText(shopName);
		holder.mIvShopIcon.setVisibility(View.VISIBLE);
		
		int sales = price.getSalesNum();
		// A sales count of zero leaves the text empty rather than showing a zero count.
		if(sales == 0){
			holder.mTextSales.setText("");
		}else{
			holder.mTextSales.setText(String.format("已售%d", sales));
		}
		
		return view;
	}
	
	
	/**
	 * Among tiers whose total is at most the price, ties on reduce go to the lower total. Among
	 * unreached tiers, ties on total go to the larger reduce. Example with tiers (50,5), (80,10),
	 * (100,20): a price of 80 gives (80,10), and a price of 40 gives (50,5). Returns null only for
	 * an empty list.
	 */
	private Promotion.TotalReduceEntity getReduceEntity(Price price, List<Promotion.TotalReduceEntity> reduceList){
		// 优先取已达到门槛中减额最大的，否则取门槛最低的未达到项
		
		Promotion.TotalReduceEntity highTR = null;
		Promotion.TotalReduceEntity nextTR = null;
		for(Promotion.TotalReduceEntity entity : reduceList){
			if(entity.getTotal() <= price.getPrice()){
				if(highTR == null || highTR.getReduce() < entity.getReduce() || 
						( highTR.getReduce() == entity.getReduce() && highTR.getTotal() > entity.getTotal() )
						){
					highTR = entity;
				}
			}else{
				if(nextTR == null || nextTR.getTotal() > entity.getTotal() || 
						( nextTR.getTotal() == entity.getTotal() && nextTR.getReduce() < entity.getReduce() )
						){
					nextTR = entity;
				}
			}
		}
		if(highTR == null){
			return nextTR;
		}else{
			return highTR;
		}
	}
	
	/**
	 * 根据字符串与指定控件的画笔返回字符串宽度( 可用来在代码里设置宽度 )
	 */
	private int getStringWidth(String str, TextView tv){
		Rect bounds = new Rect();
		// Measures the ink bounds of the whole string with the view's own paint, so the text size
		// and typeface match. str must be non-null.
		tv.getPaint().getTextBounds(str, 0, str.length(), bounds);  
		int width=bounds.width();
		return width;
	}
    /**
     * Adds one 16 dp square image per URL with 2 dp right padding, which matches the 18 dp per
     * icon that getView reserves. Images load asynchronously into views already added.
     */
    private void addTagIcons(ArrayList<String> iconUrls, LinearLayout viewGroup) {
    	if(iconUrls != null){
	    	for (int j = 0; j < iconUrls.size(); j++) {
	    		String url = iconUrls.get(j);
	    		MyImageView imageView = new MyImageView(mContext);
	    		imageView.setPadding(0, 0, DisplayUtil.dip2px(mContext,2), 0);
	    		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(DisplayUtil.dip2px(mContext,16), DisplayUtil.dip2px(mContext,16));
	    		ImageLoader.getInstance().displayImage(url, imageView, options_icon);
	    		imageView.setLayoutParams(layoutParams);
	    		viewGroup.addView(imageView);
    		}
    	}
    }
    
	/**
	 * Caches a row's child views so rebinding skips findViewById.
	 */
	public static class ViewHolder {
		public TextView mTextTitle;
		public TextView mTextDesc;
		public ImageView mIvShopIcon;
		public TextView mTextPrice;
		public TextView mTextPriceUnit;
		public TextView mTextOriginalPrice;
		public TextView mTextShopName;
		public TextView mTextSales;
		public MyImageView mImgPic;
		public LinearLayout mTagIcons;
		public LinearLayout mAHLayout;
		public TextView mTvAH_1;
		public TextView mTvAH;
		public View mIvXYHF;
		public TextView mTvTR;
		public TextView mTvFR;
		public View itemLayout, itemShade;
	}

	@Override
	public void onClick(View view) {
	    // Rapid repeated taps are dropped before anything is recorded.
	    if (Util.isFastDoubleClick()) {
	        return;
        }
		// The touch is recorded with the adapter's class name and view id before it is handled.
		CrashHandler.addTouchAction(mContext, getClass().getSimpleName(), view.getId());
		switch (view.getId()) {
		case R.id.item_service_layout:
			int postion = (Integer) view.getTag();
			// The tag holds the position from the last bind, so it is checked against the current
			// list size.
			if (postion >= 0 && postion < items.size()) {
				Price info = items.get(postion);
				openServiceDetailsActivity(info.getId());
			}
			break;

		default:
			break;
		}
	}
	
	/**去价格详情页*/
	private void openServiceDetailsActivity(String id){
		// The details screen receives the entry id under the "id" extra.
		Intent intent = new Intent(mContext, ServicePriceDetailsActivity.class);
		intent.putExtra("id", id);
		mContext.startActivity(intent);
	}
}
