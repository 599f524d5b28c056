/*
 * Binds a list of Price records to search result rows, with one layout for supermarket goods and
 * another for services, chosen per row by isMarket. getView reuses rows through a ViewHolder
 * stored in the row's tag, then fills the image, a width-clamped title, tags or description, price
 * text, promotion labels and the ahead-hours badge. Because rows are reused, most checks set
 * visibility on both arms so an earlier item's views do not linger. The row position is stored as
 * a tag on the left layout and the shade, and onClick reads it back to open a details screen.
 * getReduceEntity picks which promotion tier to show, and getStringWidth measures the title so it
 * fits beside tag images and icons.
 */
package com.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.activity.ServiceDetailsActivity;
import com.android.activity.ServicePriceDetailsActivity;
import com.android.activity.SupermarketDetailsActivity;
import com.android.application.CrashHandler;
import com.android.bean.Price;
import com.android.bean.Promotion;
import com.android.bean.Promotion.TotalReduceEntity;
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

/**
 * 搜索列表子项适配器
 */
public class SearchItemAdapter extends BaseAdapter implements View.OnClickListener{

	/**
	 * Used for inflating, dp conversion, image views and starting activities from both click
	 * handlers.
	 */
	private Context mContext;
	/**
	 * Backing list. It may be null, in which case getCount reports 0 and getItem returns null.
	 */
	private ArrayList<Price> items;
	private LayoutInflater mLayoutInflater;
	/**
	 * Row pictures get 6dp rounded corners, the default picture while loading, for an empty URI
	 * and on failure, and are cached in memory and on disk.
	 */
	private DisplayImageOptions options;
	private DisplayImageOptions options_icon; // 标签icon
	private DecimalFormat df;
	/**
	 * Width budget for the title: screen width minus 150dp. On a 1080px screen at density 3 this
	 * is 1080 - 450 = 630px. Each branch then subtracts room for its badges or icons.
	 */
	private int maxWidth;
	
	public SearchItemAdapter(Context context,ArrayList<Price> list) {
		mContext = context;
		items = list;
		maxWidth = Util.getScreenWidth(mContext)-DisplayUtil.dip2px(mContext,150);
		mLayoutInflater = LayoutInflater.from(context);
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_pic_default)
					.showImageForEmptyUri(R.mipmap.img_pic_default).showImageOnFail(R.mipmap.img_pic_default).cacheInMemory(true)
					.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
					.displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(context, 6))).build();
		// Tag icons get no placeholder, so a slot stays empty until its image loads.
		options_icon = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisk(true).build();
		// Shared formatter for prices, reduction amounts and ahead hours.
		df = Util.getDecimalFormat();
	}

	@Override
	public Object getItem(int position) {
		// Position is not range-checked, so an index outside the list throws from ArrayList.get.
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder viewHolder = null; 
		if(convertView == null) { 
			viewHolder = new ViewHolder(); 
			// With a null parent, the layout_ attributes on the XML root are not applied to the
			// returned view.
			convertView = mLayoutInflater.inflate(R.layout.layout_item_search, null); 
			viewHolder.mIvZY = (ImageView)convertView.findViewById(R.id.item_search_iv_direct_electeion);
			viewHolder.mIvPricePlay =  (ImageView)convertView.findViewById(R.id.item_service_img_play);
			viewHolder.mTextTitle = (TextView)convertView.findViewById(R.id.item_search_text_title);
			viewHolder.mTags = (LinearLayout) convertView.findViewById(R.id.item_service_sub_item_tags);
			viewHolder.mTextDesc = (TextView)convertView.findViewById(R.id.item_search_text_desc);
			viewHolder.mIvPriceSign = (ImageView)convertView.findViewById(R.id.img_yuan_0);
			viewHolder.mIvShopIcon = (ImageView)convertView.findViewById(R.id.item_search_iv_shop_icon);
			viewHolder.mTextPrice = (TextView)convertView.findViewById(R.id.item_search_text_price);
			viewHolder.mTextPriceUnit = (TextView)convertView.findViewById(R.id.item_search_text_price_unit);
			viewHolder.mTextShopName = (TextView)convertView.findViewById(R.id.item_search_text_shop_name);
			viewHolder.mTextSales = (TextView)convertView.findViewById(R.id.item_search_text_sales);
			viewHolder.mTextSales2 = (TextView)convertView.findViewById(R.id.item_search_text_sales2);
			viewHolder.mImgPic = (MyImageView)convertView.findViewById(R.id.item_search_img_img);
			viewHolder.mImgTag = (ImageView)convertView.findViewById(R.id.item_search_img_tag);
			viewHolder.mTagLayout = (LinearLayout)convertView.findViewById(R.id.item_search_img_tag_layout);
			viewHolder.mTagIcons = (LinearLayout) convertView.findViewById(R.id.item_search_tagicons_layout);
			viewHolder.mAHLayout = (LinearLayout) convertView.findViewById(R.id.item_service_ahead_hours_layout);
			viewHolder.mTvAH_1 = (TextView) convertView.findViewById(R.id.item_service_ahead_hours_textview_1);
			viewHolder.mTvAH = (TextView) convertView.findViewById(R.id.item_service_ahead_hours_textview);
			viewHolder.mIvXYHF = convertView.findViewById(R.id.item_service_iv_xyhf);
			viewHolder.mTvTR= (TextView) convertView.findViewById(R.id.item_service_text_total_reduce);
			viewHolder.mTvFR = (TextView) convertView.findViewById(R.id.item_service_text_first_reduce);
			viewHolder.mTvCR = (TextView) convertView.findViewById(R.id.item_service_text_coupon_reduce);
			viewHolder.mIvSeckill = (ImageView)convertView.findViewById(R.id.item_service_iv_seckill);
			viewHolder.mTvTag = (TextView) convertView.findViewById(R.id.item_search_tv_tag);
			viewHolder.mTvTuiguang = (TextView) convertView.findViewById(R.id.item_service_text_tuiguang);
			viewHolder.topLine = convertView.findViewById(R.id.item_search_top_line);
			viewHolder.priceLayout = convertView.findViewById(R.id.item_search_price_layout);
			viewHolder.shopLayout = convertView.findViewById(R.id.item_search_shop_layout);
			viewHolder.itemLeftLayout = convertView.findViewById(R.id.item_search_left_layout);
			viewHolder.itemShade = convertView.findViewById(R.id.item_search_shade_layout);
			// Listeners are attached only when a row is inflated. Each bind refreshes the tags
			// that tell them which item was clicked.
			viewHolder.itemShade.setOnClickListener(this);
			viewHolder.itemLeftLayout.setOnClickListener(this);
			viewHolder.mTextShopName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clickedView) {
					// The tag is the service id that each bind writes onto this view.
					String  serviceId = (String) clickedView.getTag();
					Intent intent = new Intent();
					intent.setClass(mContext, ServiceDetailsActivity.class);
					intent.putExtra("service_id", serviceId);
					mContext.startActivity(intent);
				}
			});
			convertView.setTag(viewHolder);
		}else{ 
			viewHolder = (ViewHolder) convertView.getTag(); 
		} 
		
		// The list is not null-checked here. A list view only asks for positions below getCount,
		// which is 0 for a null list.
		Price price = items.get(position);
		// onClick reads this tag to know which item to open.
		viewHolder.itemLeftLayout.setTag(position);
		if(price.isHasVideo()){
    		viewHolder.mIvPricePlay.setVisibility(View.VISIBLE);
		}else{
			viewHolder.mIvPricePlay.setVisibility(View.GONE);
		}
		viewHolder.mTextShopName.setTag(price.getServiceId());
		String picUrl = price.getPicUrl();
		ImageLoader.getInstance().displayImage(picUrl, viewHolder.mImgPic,options);
		// Quick items hide the shop row, show the badge and the second sales line, and use a 53dp
		// price area. Other items use 33dp and show the promotion text only when recommended.
		if(price.isQuick()){
			viewHolder.shopLayout.setVisibility(View.GONE);
			viewHolder.mIvZY.setVisibility(View.VISIBLE);
			viewHolder.priceLayout.getLayoutParams().height = DisplayUtil.dip2px(mContext, 53);
			viewHolder.mTextSales2.setVisibility(View.VISIBLE);
			viewHolder.mTvTuiguang.setVisibility(View.GONE);
		}else{
			viewHolder.shopLayout.setVisibility(View.VISIBLE);
			viewHolder.mIvZY.setVisibility(View.GONE);
			viewHolder.priceLayout.getLayoutParams().height = DisplayUtil.dip2px(mContext, 33);
			viewHolder.mTextSales2.setVisibility(View.GONE);
			if(price.isRecommend()){
				viewHolder.mTvTuiguang.setVisibility(View.VISIBLE);
			}else{
				viewHolder.mTvTuiguang.setVisibility(View.GONE);
			}
		}
		String  tag= price.getNotice();
		if(TextUtils.isEmpty(tag)){
			viewHolder.mTvTag.setVisibility(View.GONE);
		}else{
			viewHolder.mTvTag.setVisibility(View.VISIBLE);
			viewHolder.mTvTag.setText(tag);
			// The background is chosen by notice length: up to 2 characters uses shape0, 3 uses
			// shape1_0, 4 uses shape1, and 5 or more uses shape2.
			if(tag.length()<=2){
				viewHolder.mTvTag.setBackgroundResource(R.drawable.text_cct_shape0);
			}else if(tag.length()==3){
				viewHolder.mTvTag.setBackgroundResource(R.drawable.text_cct_shape1_0);
				}
			else if(tag.length()==4){
				viewHolder.mTvTag.setBackgroundResource(R.drawable.text_cct_shape1);
			}else{
				viewHolder.mTvTag.setBackgroundResource(R.drawable.text_cct_shape2);
			}
		}
		String name = price.getName();
		viewHolder.mTextTitle.setText(name);
		viewHolder.mTextTitle.getPaint().setFakeBoldText(true);
		String customTags = price.getCustomTags();
		// Custom tags replace the description. A description that is null or the literal text
		// "null" is shown as empty.
		if(TextUtils.isEmpty(customTags)){
			viewHolder.mTags.setVisibility(View.GONE);
			viewHolder.mTextDesc.setVisibility(View.VISIBLE);
			String description=price.getDescription();
			if(description==null||"null".equals(description)){
				description="";
			}
			viewHolder.mTextDesc.setText(description.trim());
		}else{
			viewHolder.mTextDesc.setVisibility(View.GONE);
			viewHolder.mTags.setVisibility(View.VISIBLE);
			// Earlier chips must be cleared because a reused row still holds the previous item's
			// tags.
			viewHolder.mTags.removeAllViews();
			// String.split drops trailing empty pieces, so "a,b," gives two chips. An inner empty
			// piece, as in "a,,b", still gives an empty chip.
			String[] tagArray = customTags.split(",");
			for(String tagStr :tagArray){
				View tagView = View.inflate(mContext, R.layout.textview_custom_tag_view, null);
				TextView textView =  (TextView)tagView.findViewById(R.id.service_sub_item_tv_service_time);
				textView.setText(tagStr);
				viewHolder.mTags.addView(tagView);
			}
		}
		if(price.isMarket()){ // 超市商品
			viewHolder.mAHLayout.setVisibility(View.GONE);
			viewHolder.mTagIcons.setVisibility(View.GONE);
			viewHolder.itemShade.setVisibility(View.GONE);
			// The title is clamped so the status image fits. Sold-out and discount reserve 75dp,
			// limited-time reserves 110dp, and none reserves 40dp. With maxWidth 630px at density
			// 3, a limited item allows 630 - 330 = 300px, so a 400px title becomes 300px and then
			// 330px after the 10dp added below.
			int nameWidth = getStringWidth(name,viewHolder.mTextTitle);
			if(price.isSoldOut()){ // 售罄
				viewHolder.mImgTag.setImageResource(R.mipmap.img_search_shouqing_icon);
				viewHolder.mTagLayout.setVisibility(View.VISIBLE);
				int width = maxWidth-DisplayUtil.dip2px(mContext,75);
				if(nameWidth>width){
					nameWidth = width;
				}
			}else if(price.isLimit()){ // 限时
				viewHolder.mImgTag.setImageResource(R.mipmap.img_search_xian_icon);
				viewHolder.mTagLayout.setVisibility(View.VISIBLE);
				int width = maxWidth-DisplayUtil.dip2px(mContext,110);
				if(nameWidth>width){
					nameWidth = width;
				}
			}else if(price.isDiscount()){ // 特
				viewHolder.mImgTag.setImageResource(R.mipmap.img_search_te_icon);
				viewHolder.mTagLayout.setVisibility(View.VISIBLE);
				int width = maxWidth-DisplayUtil.dip2px(mContext,75);
				if(nameWidth>width){
					nameWidth = width;
				}
			}else{
				// INVISIBLE rather than GONE keeps the space the title clamp reserved.
				viewHolder.mTagLayout.setVisibility(View.INVISIBLE);
				int width = maxWidth-DisplayUtil.dip2px(mContext,40);
				if(nameWidth>width){
					nameWidth = width;
				}
			}
			ViewGroup.LayoutParams params = viewHolder.mTextTitle.getLayoutParams();
			params.width = nameWidth+DisplayUtil.dip2px(mContext, 10);
			viewHolder.mTextTitle.setLayoutParams(params);
			// Prices below 0.01 show the free label instead of a number.
			if(price.getPrice()<0.01){
				viewHolder.mTextPrice.setText("免费");
			}else{
				String priceStr = df.format(price.getPrice());
				viewHolder.mTextPrice.setText(priceStr);
			}
			viewHolder.mIvPriceSign.setVisibility(View.VISIBLE);
			// The unit, shop icon and shop name are cleared because a reused service row may have
			// filled them.
			viewHolder.mTextPriceUnit.setText("");
			viewHolder.mIvShopIcon.setVisibility(View.GONE);
			viewHolder.mTextShopName.setText("");
			// For goods, the sales line shows the stock count.
			viewHolder.mTextSales.setText(String.format("库存%d", price.getStockNum()));
		} else {
			viewHolder.mTagLayout.setVisibility(View.INVISIBLE);
			viewHolder.mAHLayout.setVisibility(View.VISIBLE);
			viewHolder.mTagIcons.setVisibility(View.VISIBLE);
			viewHolder.mTagIcons.removeAllViews();
			// The divider above the row is hidden only for the first row.
			viewHolder.topLine.setVisibility(position==0?View.GONE:View.VISIBLE);
			final ArrayList<String> tagsLogo = price.getTagIcons();
			int nameWidth = getStringWidth(name,viewHolder.mTextTitle);
			// With no icon list the title keeps its measured width. Otherwise each icon reserves
			// 18dp plus 40dp overall. For example, 3 icons at density 3 reserve 162 + 120 = 282px,
			// leaving 630 - 282 = 348px for the title.
			if (tagsLogo != null) {
				addTagIcons(tagsLogo,viewHolder.mTagIcons);
				int logoWidth = DisplayUtil.dip2px(mContext, 18);
				int width=DisplayUtil.dip2px(mContext, 40);
				int mWidth = logoWidth*tagsLogo.size();
				int rightWidth = maxWidth-mWidth-width;
				if(rightWidth<nameWidth){
					nameWidth = rightWidth;
				}
			}
			ViewGroup.LayoutParams params = viewHolder.mTextTitle.getLayoutParams();
			params.width = nameWidth+DisplayUtil.dip2px(mContext, 10);
			viewHolder.mTextTitle.setLayoutParams(params);
			viewHolder.mIvPriceSign.setVisibility(View.GONE);
			// The appointment badge shows when supportAppointment is 1 and the price is at least
			// the minimum bill. When it shows, all promotion labels below are hidden.
			boolean isShowHF = false;
			double hf = price.getAppointmentMinBill();
			if (price.getSupportAppointment() == 1 ) {
				double diff = ArithTool.sub(price.getPrice(), hf);
				if(diff>=0){
					viewHolder.mIvXYHF.setVisibility(View.VISIBLE);
					isShowHF = true;
				}else{
					viewHolder.mIvXYHF.setVisibility(View.GONE);
				}
			} else {
				viewHolder.mIvXYHF.setVisibility(View.GONE);
			}
			// The badge's parent must be a LinearLayout for this cast. It gets 3dp left padding
			// only when a price is printed before it.
			if (price.getPrice()>0.009) {
				String priceStr = df.format(price.getPrice());
				viewHolder.mTextPrice.setText(priceStr);
				viewHolder.mTextPriceUnit.setText(price
						.getPriceUnit());
				((LinearLayout)viewHolder.mIvXYHF
						.getParent()).setPadding(DisplayUtil.dip2px(mContext, 3), 0, 0, 0);
			} else {
				((LinearLayout)viewHolder.mIvXYHF
						.getParent()).setPadding(0, 0, 0, 0);
				viewHolder.mTextPrice.setText("");
				viewHolder.mTextPriceUnit.setText("");
			}
			// Counts how many of the total-reduce and first-order labels are shown. The coupon
			// label appears only when fewer than two are shown, so at most two promotion labels
			// are visible.
			int cnt = 0;
			Promotion promotion = price.getPromotion();
			if(!isShowHF&&promotion!=null){
				List<TotalReduceEntity> totalReduceList = promotion.getTotal_reduce();
				if(totalReduceList!=null&&totalReduceList.size()>0){
					// The list is non-empty here, and every entry lands in one of
					// getReduceEntity's two buckets, so the result is not null.
					TotalReduceEntity reduce = getReduceEntity(price, totalReduceList);
					cnt++;
					viewHolder.mTvTR.setVisibility(View.VISIBLE);
					viewHolder.mTvTR.setText(String.format("满%s减%s", df.format(reduce.getTotal()),df.format(reduce.getReduce())));
				}else{
					viewHolder.mTvTR.setVisibility(View.GONE);
				}
				List<TotalReduceEntity> first_reductionList = promotion.getFirst_reduction();
				if(first_reductionList!=null&&first_reductionList.size()>0){
					TotalReduceEntity reduce = getReduceEntity(price, first_reductionList);
					cnt++;
					viewHolder.mTvFR.setVisibility(View.VISIBLE);
					// The threshold form is used only when the threshold exceeds both the
					// reduction and the price. With tier (100, 20), a price of 80 shows the
					// threshold and amount, while a price of 120 shows only the instant reduction
					// of 20.
					if(ArithTool.sub(reduce.getTotal(), reduce.getReduce())>0&&
							ArithTool.sub(reduce.getTotal(), price.getPrice())>0){
						viewHolder.mTvFR.setText(String.format("首单满%s减%s",df.format(reduce.getTotal()), df.format(reduce.getReduce())));
					}else{
						viewHolder.mTvFR.setText(String.format("首单立减%s", df.format(reduce.getReduce())));
					}
				}else{
					viewHolder.mTvFR.setVisibility(View.GONE);
				}
				List<TotalReduceEntity> couponList = promotion.getCoupon_reduction();
				if(cnt<2&&couponList!=null&&couponList.size()>0){
					TotalReduceEntity reduce = getReduceEntity(price, couponList);
					viewHolder.mTvCR.setVisibility(View.VISIBLE);
					// The coupon threshold is shown only while the price is still below it.
					// Otherwise only the amount is shown.
					double dif = ArithTool.sub(reduce.getTotal(), price.getPrice());
					if(dif>0){
						viewHolder.mTvCR.setText(String.format("领券%s减%s",df.format(reduce.getTotal()), df.format(reduce.getReduce())));
					}else{
						viewHolder.mTvCR.setText(String.format("领券减%s",df.format(reduce.getReduce())));
					}
				}else{
					viewHolder.mTvCR.setVisibility(View.GONE);
				}
			}else{
				viewHolder.mTvTR.setVisibility(View.GONE);
				viewHolder.mTvFR.setVisibility(View.GONE);
				viewHolder.mTvCR.setVisibility(View.GONE);
			}
			if(price.isHasEvent()){ // 秒杀
				viewHolder.mIvSeckill.setVisibility(View.VISIBLE);
			}else{
				viewHolder.mIvSeckill.setVisibility(View.GONE);
			}
			// Out-of-range items get a shade carrying the position tag, so tapping it still opens
			// the details screen. In-range rows hide the shade, so its stale tag is never read.
			if(price.isInDistanceScope()){ // 在服务范围内
				viewHolder.itemShade.setVisibility(View.GONE);
			}else{
				viewHolder.itemShade.setVisibility(View.VISIBLE);
				viewHolder.itemShade.setTag(position);
			}
			String serviceTitle = price.getServiceTitle();
			if(TextUtils.isEmpty(serviceTitle)||TextUtils.equals(serviceTitle, "null")){//判断serviceTitle是否为空
				serviceTitle = "";
			}
			viewHolder.mTextShopName.setText(serviceTitle);
			int count = price.getSalesNum();
			String rate = price.getPositiveCommentRate();
			// Empty, "--" or "null" rates fall back to a fixed placeholder text.
			if(TextUtils.isEmpty(rate)||"--".equals(rate)||"null".equals(rate)){
				rate = "暂无评价";
			}else{
				rate = String.format("好评率%s", rate);
			}
			String goodRate = null;
			// The sold count is omitted at zero, leaving the three spaces before the rate text.
			if(count>0){
				goodRate = String.format("已售%d", count);
			}else{
				goodRate = "";
			}
			goodRate = goodRate+"   "+rate;
			viewHolder.mTextSales.setText(goodRate);
			// Both sales views get the same text. The quick flag decides which one is visible.
			viewHolder.mTextSales2.setText(goodRate);
			
		}
		// This also runs for goods rows, whose hours layout is hidden above. A non-empty
		// fastestDay text always gets the red style. Otherwise hours of 24 or less are red and
		// anything above is grey, so 24 is red and 24.5 is grey.
		final String fastestDay = price.getFastestDay();
		if(TextUtils.isEmpty(fastestDay)){
			// 提前小时数
			double hours = price.getAheadHours();
			viewHolder.mTvAH.setText(df.format(hours)+"小时");
			if(hours<=24){
				viewHolder.mAHLayout.setBackgroundResource(R.drawable.text_ahead_hours_border_shape2);
				viewHolder.mTvAH_1.setBackgroundResource(R.drawable.text_ahead_hours_bg_shape2);
				viewHolder.mTvAH.setTextColor(Color.parseColor("#E94840"));
			}else{
				viewHolder.mAHLayout.setBackgroundResource(R.drawable.text_ahead_hours_border_shape1);
				viewHolder.mTvAH_1.setBackgroundResource(R.drawable.text_ahead_hours_bg_shape1);
				viewHolder.mTvAH.setTextColor(Color.parseColor("#A4A4A4"));
			}
		}else{
			viewHolder.mTvAH.setText(fastestDay);
			viewHolder.mAHLayout.setBackgroundResource(R.drawable.text_ahead_hours_border_shape2);
			viewHolder.mTvAH_1.setBackgroundResource(R.drawable.text_ahead_hours_bg_shape2);
			viewHolder.mTvAH.setTextColor(Color.parseColor("#E94840"));
		}
		return convertView;
	}
	
	// 优先取已满足门槛中减免最多的，否则取门槛最低的
	private TotalReduceEntity getReduceEntity(Price service,List<TotalReduceEntity> totalReduceList){
		// Tiers with total at or below the price are met. Among met tiers, a tie in reduction
		// keeps the lower total; among unmet tiers, a tie in total keeps the larger reduction. For
		// price 80 and tiers (50,5), (60,5), (100,20), the result is (50,5). An empty list returns
		// null.
		TotalReduceEntity bFullReduce = null,sFullReduce = null;
		for(TotalReduceEntity reduce:totalReduceList){
			if(reduce.getTotal()<=service.getPrice()){
				if(bFullReduce==null||bFullReduce.getReduce()<reduce.getReduce()){
					bFullReduce = reduce;
				}else if(bFullReduce.getReduce()==reduce.getReduce()){
					if(bFullReduce.getTotal()>reduce.getTotal()){
						bFullReduce = reduce;
					}
				}
			}else{
				if(sFullReduce == null||sFullReduce.getTotal()>reduce.getTotal()){
					sFullReduce = reduce;
				}else if(sFullReduce.getTotal()==reduce.getTotal()){
					if(sFullReduce.getReduce()<reduce.getReduce()){
						sFullReduce = reduce;
					}
				}
			}
		}
		if(bFullReduce!=null){
			return bFullReduce;
		}else{
			return sFullReduce;
		}
		
	}
	
	/**
	 * getTextBounds gives the glyph bounds, which can be a little narrower than the drawn advance;
	 * callers add 10dp to the result. A null string throws.
	 */
	private int getStringWidth(String str,TextView textView){
		Rect rectF = new Rect();
		TextPaint paint = textView.getPaint();
		paint.getTextBounds(str, 0, str.length(), rectF);
		return rectF.width();
	} 
	
	/**
	 * Only appends icons, one 16dp square per URL with 2dp right padding, so callers clear the
	 * layout first. The title clamp above reserves 18dp per icon.
	 */
	private void addTagIcons(ArrayList<String> tagIcons, LinearLayout tagIconsLayout) {
		if (tagIcons != null) {
			for(int i = 0;i<tagIcons.size();i++){
				String url = tagIcons.get(i);
				MyImageView imageView = new MyImageView(mContext);
				imageView.setPadding(0, 0,  DisplayUtil.dip2px(
						mContext, 2), 0);
				RelativeLayout.LayoutParams liveParams = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(
						mContext, 16), DisplayUtil.dip2px(
						mContext, 16));
				ImageLoader.getInstance().displayImage(url,
						imageView, options_icon);
				imageView.setLayoutParams(liveParams);
				tagIconsLayout.addView(imageView);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Fast repeated taps are dropped before anything is recorded or started.
		if(Util.isFastDoubleClick()){
			return;
		}
		CrashHandler.addTouchAction(mContext, this.getClass().getSimpleName(), view.getId());
		int position;
		Intent intent;
		switch (view.getId()) {
		case R.id.item_search_left_layout:
		case R.id.item_search_shade_layout:
			// The unboxing assumes the tag written during bind. The range check guards against the
			// list shrinking after the row was bound.
			position = (Integer) view.getTag();
			if(position>=0&&position<items.size()){
				intent = new Intent();
				Price price = items.get(position);
				// Goods open the supermarket details screen and services open the price details
				// screen, both with the item id and quick flag as extras.
				if (price.isMarket()) {
					intent.setClass(mContext, SupermarketDetailsActivity.class);
				} else {
					intent.setClass(mContext, ServicePriceDetailsActivity.class);
				}
				intent.putExtra("id", price.getId());
				intent.putExtra("isQuick", price.isQuick());
				mContext.startActivity(intent);
			}
			break;
		default:
			break;
		
	  }
	}

/**
 * Caches a row's child views so findViewById runs once per inflated row. Views used only for
 * visibility, tags or parent lookup are typed as View.
 */
public static class ViewHolder {
		  	public MyImageView mImgPic;
			public ImageView mIvZY;
			public ImageView mIvSeckill;
			public ImageView mIvPricePlay;
			public TextView mTextTitle;
			public LinearLayout mTags;
			public TextView mTextDesc;
			public ImageView mIvShopIcon;
			public ImageView mIvPriceSign;
			public TextView mTextPrice;
			public TextView mTextPriceUnit;
			public TextView mTextShopName;
			public TextView mTextSales;
			public TextView mTextSales2;
			public ImageView mImgTag;
			public LinearLayout mTagLayout;
			public LinearLayout mTagIcons;
			public LinearLayout mAHLayout;
			public TextView mTvAH_1; 
			public TextView mTvAH;
			public TextView mTvTuiguang;
			public View mIvXYHF;
			public TextView mTvTR;
			public TextView mTvFR;
			public TextView mTvCR;
			public TextView mTvTag;
			public View topLine;
			public View shopLayout;
			public View priceLayout;
			public View itemLeftLayout;
			public View itemShade;
		  }
	}
