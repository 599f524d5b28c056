/*
 * Shows recommended service prices as rows of square images with title, price, service title and
 * at most one promotion label, and opens a detail screen for the tapped row. getView binds each
 * Price through a reused ViewHolder and stores the row position as the tag of the item layout.
 * onClick reads that tag back, and openServiceDetailsActivity starts ServicePriceDetailsActivity
 * with the price id and the shopFromPath given to the constructor. getReduceEntity chooses which
 * reduction rule of a promotion list is shown.
 */
package com.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.activity.ServicePriceDetailsActivity;
import com.android.application.CrashHandler;
import com.android.application.DaowayApplication;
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
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class HomeRecommendsAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    private ArrayList<Price> list;
    /**
     * Side length in pixels of the square picture and of the shade, computed once in the
     * constructor and reused for every row.
     */
    private int mImageWH ;
    private DecimalFormat df;
    private DisplayImageOptions options;
	/**
	 * Passed unchanged as the "shopFromPath" extra of each detail screen this adapter opens.
	 */
	private String shopFromPath;

    public HomeRecommendsAdapter(Context mContext, ArrayList<Price> list, String shopFromPath) {
        this.mContext = mContext;
        this.list = list;
        this.shopFromPath = shopFromPath;
        // Half of the screen width left after taking 34 dp off. If the helpers return 1080 px and
        // 102 px, each side is (1080 - 102) / 2 = 489 px.
        mImageWH = (Util.getScreenWidth(mContext)- DisplayUtil.dip2px(mContext,34))/2;
        // Loading, empty-URI and failed images all use the same placeholder. Images are cached in
        // memory and on disk, scaled to exactly fill the view, and drawn with a 6 dp
        // rounded-corner displayer.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default).showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FlexibleRoundedBitmapDisplayer(DisplayUtil.dip2px(mContext, 6),3))
                .build();
        df = Util.getDecimalFormat();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Price getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // Views are looked up only when a row is first inflated; recycled rows reuse the holder
        // stored in the view tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.layout_item_home_recommend, null);
            holder.itemLayout = convertView.findViewById(R.id.item_recommend_price_layout);
            holder.mTextTitle = (TextView) convertView.findViewById(R.id.item_recommend_price_text_title);
            holder.mIvShopIcon = (ImageView) convertView.findViewById(R.id.item_recommend_price_iv_shop_icon);
            holder.mTextPrice = (TextView) convertView.findViewById(R.id.item_recommend_price_text_price);
            holder.mTextPriceUnit = (TextView) convertView.findViewById(R.id.item_recommend_price_text_price_unit);
            holder.mTextShopName = (TextView) convertView.findViewById(R.id.item_recommend_price_text_shop_name);
            holder.mTvCategoryName = (TextView) convertView.findViewById(R.id.item_recommend_price_tv_category_name);
            holder.mImgPic = (MyImageView) convertView.findViewById(R.id.item_recommend_price_img_img);
            holder.mTvTR = (TextView) convertView.findViewById(R.id.item_recommend_price_text_total_reduce);
            holder.mTvFR = (TextView) convertView.findViewById(R.id.item_recommend_price_text_first_reduce);
			holder.mBtnShade = convertView.findViewById(R.id.item_recommend_price_btn_shade);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Price price = list.get(position);

        // The position tag is rewritten on every bind, so a recycled row always reports its
        // current position to onClick.
        holder.itemLayout.setTag(position);
        holder.itemLayout.setOnClickListener(this);
        
		// Items outside the distance scope get a shade sized to the picture square so that it
		// covers the picture. In-scope rows hide it, which also clears a shade left visible on a
		// recycled row.
		if(price.isInDistanceScope()) {
			holder.mBtnShade.setVisibility(View.GONE);
		} else {
			holder.mBtnShade.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = holder.mBtnShade.getLayoutParams();
	        params.height = mImageWH;
	        params.width = mImageWH;
	        holder.mBtnShade.setLayoutParams(params);
			
		}
        
        String picUrl = price.getPic_url();
        // The picture is forced to the same square size on every bind before the image load
        // starts.
        ViewGroup.LayoutParams params = holder.mImgPic.getLayoutParams();
        params.height = mImageWH;
        params.width = mImageWH;
        holder.mImgPic.setLayoutParams(params);
        ImageLoader.getInstance().displayImage(picUrl, holder.mImgPic, options);

        String title = price.getName();
        holder.mTextTitle.setText(title);
        // Prices at or below 0.009 count as having no price, so both price and unit are blanked.
        // For example, 0.005 shows nothing, while 0.01 is formatted.
        if (price.getPrice() > 0.009) {
            String priceStr = df.format(price.getPrice());
            holder.mTextPrice.setText(priceStr);
            holder.mTextPriceUnit.setText(price.getPriceUnit());
        } else {
            holder.mTextPrice.setText("");
            holder.mTextPriceUnit.setText("");
        }
        String serviceTitle = price.getServiceTitle();
        // Empty values and the literal text "null" both render as an empty string.
        serviceTitle = TextUtils.isEmpty(serviceTitle) ? "" : TextUtils.equals(serviceTitle, "null") ? "" : serviceTitle;
        holder.mTextShopName.setText(serviceTitle);

		Promotion promotion = price.getPromotion();
		if (promotion != null){
			List<Promotion.TotalReduceEntity> firstReduceList = promotion.getFirst_reduction();
			if (firstReduceList != null && firstReduceList.size() > 0) {
				// getReduceEntity returns a non-null entry here, because the list is non-empty and
				// every entry falls into one of its two candidates.
				Promotion.TotalReduceEntity entity = getReduceEntity(price, firstReduceList);
				holder.mTvFR.setVisibility(View.VISIBLE);
				// The threshold form is used only when the threshold is above both the reduction
				// and the item price; otherwise the flat form is used. With total 100 and reduce
				// 20, a price of 80 gives the threshold form, and a price of 120 gives the flat
				// form.
				if (ArithTool.sub(entity.getTotal(), entity.getReduce()) > 0 && ArithTool.sub(entity.getTotal(), price.getPrice()) > 0) {
					holder.mTvFR.setText(String.format("首单满%s减%s", df.format(entity.getTotal()), df.format(entity.getReduce())));
				} else {
					holder.mTvFR.setText(String.format("首单立减%s", df.format(entity.getReduce())));
				}
			} else {
				holder.mTvFR.setVisibility(View.GONE);
			}
			// The first-order label takes priority: the total-reduce label is filled only when the
			// first-order label ended up hidden, so at most one of the two is visible.
			if (holder.mTvFR.getVisibility() != View.VISIBLE) {
				List<Promotion.TotalReduceEntity> totalReduceList = promotion.getTotal_reduce();
				if (totalReduceList != null && totalReduceList.size() > 0) {
					Promotion.TotalReduceEntity entity = getReduceEntity(price, totalReduceList);
					holder.mTvTR.setVisibility(View.VISIBLE);
					holder.mTvTR.setText(String.format("满%s减%s", df.format(entity.getTotal()), df.format(entity.getReduce())));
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
        return convertView;
    }


	/**
	 * 获取优惠数据
	 * 已满足门槛的优惠中取减免最多的，都不满足时取门槛最低的
	 */
	private Promotion.TotalReduceEntity getReduceEntity(Price price, List<Promotion.TotalReduceEntity> list) {
		// entity1 tracks the best rule whose threshold the price already meets; entity2 tracks the
		// best rule whose threshold it does not meet.
		Promotion.TotalReduceEntity entity1 = null, entity2 = null;
		for (Promotion.TotalReduceEntity e : list) {
			// Among met thresholds the larger reduction wins, and on an equal reduction the lower
			// threshold wins. For price 50 with rules (30,5), (40,8), (60,15), (40 is met with
			// reduction 8), so (40,8) is chosen.
			if (e.getTotal() <= price.getPrice()) {
				if (entity1 == null || entity1.getReduce() < e.getReduce() ||
						(entity1.getReduce() == e.getReduce() && entity1.getTotal() > e.getTotal())) {
					entity1 = e;
				}
			} else {
				// Among unmet thresholds the lowest threshold wins, and on an equal threshold the
				// larger reduction wins. For price 20 with the same rules, (30,5) is chosen.
				if (entity2 == null || entity2.getTotal() > e.getTotal() ||
						(entity2.getTotal() == e.getTotal() && entity2.getReduce() < e.getReduce())) {
					entity2 = e;
				}
			}
		}
		// A met rule always takes precedence; an unmet one is returned only when no threshold is
		// met.
		return entity1 == null ? entity2 : entity1;
	}

    @Override
    public void onClick(View v) {
		// Rapid repeated taps are ignored before anything is recorded or opened.
		if (Util.isFastDoubleClick()) {
			return;
		}
		// The touch is recorded with the adapter's class name and the tapped view id before the
		// click is handled.
		CrashHandler.addTouchAction(mContext, getClass().getSimpleName(), v.getId());
        int id = 0;
        switch (v.getId()) {
            case R.id.item_recommend_price_layout:
            	id = (Integer) v.getTag();
                // The position tag was set at bind time, so it is checked against the current list
                // size before indexing.
                if(id >= 0 && id < list.size()){
                	openServiceDetailsActivity(list.get(id).getId());
				}
                break;

        }
    }

    private void openServiceDetailsActivity(String id) {
		// An order click action is set before the detail screen starts.
		DaowayApplication.setOrderClickAction("topprovider");
        Intent intent = new Intent();
        intent.setClass(mContext, ServicePriceDetailsActivity.class);
        intent.putExtra("id", id);
		intent.putExtra("shopFromPath", shopFromPath);
        mContext.startActivity(intent);
    }

    /**
     * Holds the looked-up child views of one row so that recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public View itemLayout;
        public TextView mTextTitle;
        public ImageView mIvShopIcon;
        public TextView mTextPrice;
        public TextView mTextPriceUnit;
        public TextView mTextShopName;
        public TextView mTvCategoryName;
        public MyImageView mImgPic;
        public TextView mTvTR;
        public TextView mTvFR;
		public View mBtnShade;
    }
}
