/*
 * Turns a list of Demand objects into a flat row list for a list view and binds each row to one of
 * three layouts. Each Demand row is followed by its first five recommended prices, or all of them
 * when that demand's show-all flag is set, and then a String row used as a toggle label.
 * getItemViewType picks the layout from the class of the row object, and getView inflates it,
 * caches its child views in a ViewHolder and fills them. Every click goes to onClick, which reads
 * row data back from view tags. From there it opens detail or gallery screens, flips a demand's
 * flag and rebuilds the rows, plays the demand's audio through one shared MediaPlayer, or passes a
 * row position to the hosting MyDemandActivity.
 */
package com.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.activity.MyDemandActivity;
import com.android.activity.ServicePriceDetailsActivity;
import com.android.activity.TouchImageActivity;
import com.android.application.CrashHandler;
import com.android.application.DaowayApplication;
import com.android.bean.Demand;
import com.android.bean.DemandPrice;
import com.android.bean.ShareData;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The adapter is the click listener for every clickable child view, so onClick tells views apart
 * by id and gets its data from the tags set while binding.
 */
public class MyDemandAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * The three type values must stay in the range 0 to getViewTypeCount() minus one, because the
	 * list view uses them as indexes into its pools of recycled views.
	 */
	public static final int TYPE_DEMAND = 0;
	private static final int TYPE_PRICE = 1;
	private static final int TYPE_BUTTON = 2;

	private Context mContext;

	/**
	 * mList holds the caller's demands, and mWorkedList holds the flattened rows built from them,
	 * mixing Demand, DemandPrice and String objects; every position this adapter hands out indexes
	 * mWorkedList.
	 */
	private ArrayList<Demand> mList;
	private ArrayList<Object> mWorkedList;

	private LayoutInflater inflater;

	private int imgWH;

	/**
	 * This is the number of prices shown under a demand before the toggle row is offered.
	 */
	private static final int DEFAULT_PRICE_COUNT = 5;

	private DecimalFormat decimalFormat;

	private DisplayImageOptions options_pic;

	public MyDemandAdapter(Context ctx, ArrayList<Demand> list) {
		mContext = ctx;
		mList = list;
		inflater = LayoutInflater.from(ctx);

		// Each thumbnail is a square whose side is a quarter of the screen width left after 95dp.
		// For example, if dip2px returns 285 on a 1080 px screen, the side is (1080-285)/4 = 198
		// px.
		int pl = DisplayUtil.dip2px(mContext, 95);
		imgWH = (Util.getScreenWidth(mContext) - pl) / 4;
		// Thumbnails and price pictures share these options, which give a default image for empty
		// or failed URIs, rounded corners and caching in memory and on disk.
		options_pic = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.default_image)
				.showImageOnFail(R.mipmap.default_image)
				.displayer(
						new RoundedBitmapDisplayer(DisplayUtil.dip2px(
								mContext, 3))).cacheOnDisk(true)
				.cacheInMemory(true).build();

		decimalFormat = Util.getDecimalFormat();

		// The rows must exist before the list view first calls getCount.
		reworkedList();
	}

	/**
	 * The same list object is reused across rebuilds, and a null source leaves it empty. A demand
	 * with 7 prices and its flag off gives Demand, prices 0 to 4 and the show-all label, which is
	 * 7 rows. With the flag on it gives Demand, prices 0 to 6 and the collapse label, which is 9
	 * rows. A demand with 3 prices gives Demand, 3 prices and an empty String. A demand with no
	 * prices adds only its own row.
	 */
	public void reworkedList() {
		if (mWorkedList == null) {
			mWorkedList = new ArrayList<Object>();
		} else {
			mWorkedList.clear();
		}
		if (mList == null)
			return;

		for (Demand demand : mList) {
			mWorkedList.add(demand);
			ArrayList<DemandPrice> prices = demand.getRecommend();
			if (prices != null && prices.size() > 0) {
				DemandPrice p;
				for (int i = 0; i < prices.size(); i++) {
					p = prices.get(i);
					if (demand.isShowAllPrice() || i < DEFAULT_PRICE_COUNT) {
						mWorkedList.add(p);
					} else {
						break;
					}
				}
				if (prices.size() > DEFAULT_PRICE_COUNT) {
					if (demand.isShowAllPrice()) {
						mWorkedList.add(new String("收起"));
					} else
						mWorkedList.add(new String("查看全部"));
				} else {
					// This empty String still adds a toggle row, which getView hides, so every
					// demand with prices ends with a String row.
					mWorkedList.add(new String());
				}

			}
		}
	}

	@Override
	public int getCount() {
		return mWorkedList == null ? 0 : mWorkedList.size();
	}

	@Override
	public Object getItem(int position) {
		return mWorkedList == null ? null : mWorkedList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * Positions past the end, and objects of any other class, fall back to type 0, the demand
	 * layout.
	 */
	@Override
	public int getItemViewType(int position) {
		if (mWorkedList == null || mWorkedList.size() <= position) {
			return TYPE_DEMAND;
		} else {
			Object obj = mWorkedList.get(position);
			if (obj instanceof Demand) {
				return TYPE_DEMAND;
			} else if (obj instanceof DemandPrice) {
				return TYPE_PRICE;
			} else if (obj instanceof String) {
				return TYPE_BUTTON;
			}
		}
		return super.getItemViewType(position);
	}

	/**
	 * The list view passes back only convertViews of the same type, so a recycled view's holder
	 * already has the fields for that type. Binding then runs for new and recycled views alike.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		ViewHolder holder = null;
		View v;
		if (convertView == null) {
			holder = new ViewHolder();
			v = createViewByType(viewType);
			// Only the fields of this row's layout are looked up, and the holder's other fields
			// stay null.
			switch (viewType) {
			case TYPE_PRICE:

				holder.iv_p_pic = (ImageView) v
						.findViewById(R.id.item_demand_iv_pic);

				holder.tv_p_name = (TextView) v
						.findViewById(R.id.item_demand_tv_name);
				holder.tv_p_price = (TextView) v
						.findViewById(R.id.item_demand_tv_price);
				holder.tv_p_price_unit = (TextView) v
						.findViewById(R.id.item_demand_tv_price_unit);
				holder.tv_p_shop_name = (TextView) v
						.findViewById(R.id.item_demand_tv_shop_name);

				holder.tv_p_reduce = (TextView) v
						.findViewById(R.id.item_demand_text_first_reduce_1);

				holder.p_item_layout = v
						.findViewById(R.id.item_demand_price_item_layout);
				holder.p_item_layout.setOnClickListener(this);
				break;
			case TYPE_BUTTON:
				holder.tv_btn_see_all = (TextView) v
						.findViewById(R.id.item_demand_btn_see_all);
				holder.tv_btn_see_all.setOnClickListener(this);
				break;
			case TYPE_DEMAND:
				holder.tv_publish_time = (TextView) v
						.findViewById(R.id.item_demand_tv_public_time);
				holder.tv_service_time = (TextView) v
						.findViewById(R.id.item_demand_tv_service_time);
				holder.tv_validity = (TextView) v
						.findViewById(R.id.item_demand_tv_validity);
				holder.tv_budget = (TextView) v
						.findViewById(R.id.item_demand_tv_budget);

				holder.tv_content = (TextView) v
						.findViewById(R.id.item_demand_tv_desc);

				holder.iv_play_voice = (ImageView) v
						.findViewById(R.id.item_demand_btn_voice);

				holder.tv_shop_num = (TextView) v
						.findViewById(R.id.item_demand_tv_shop_num);

				holder.picLayout = v.findViewById(R.id.item_demand_pic_layout);

				holder.iv_pic1 = (ImageView) v
						.findViewById(R.id.item_demand_iv_pic_1);
				holder.iv_pic2 = (ImageView) v
						.findViewById(R.id.item_demand_iv_pic_2);
				holder.iv_pic3 = (ImageView) v
						.findViewById(R.id.item_demand_iv_pic_3);

				holder.iv_mark = (ImageView) v
						.findViewById(R.id.item_demand_img_mark);
				holder.tv_mark = (TextView) v
						.findViewById(R.id.item_demand_tv_mark);

				holder.bottom_r5_view = v
						.findViewById(R.id.item_demand_bottom_r5_view);

				holder.btn_cancel = (Button) v
						.findViewById(R.id.item_demand_btn_cancel);
				holder.btn_delete = (Button) v
						.findViewById(R.id.item_demand_btn_delete);

				holder.btn_complete = (Button) v
						.findViewById(R.id.item_demand_btn_complete);

				// Both pictures 2 and 3 get the same params object, so all three thumbnails become
				// imgWH squares.
				ViewGroup.LayoutParams lp = holder.iv_pic1.getLayoutParams();
				lp.width = imgWH;
				lp.height = imgWH;
				holder.iv_pic1.setLayoutParams(lp);

				lp = holder.iv_pic2.getLayoutParams();
				lp.width = imgWH;
				lp.height = imgWH;
				holder.iv_pic2.setLayoutParams(lp);
				holder.iv_pic3.setLayoutParams(lp);

				holder.iv_play_voice.setOnClickListener(this);
				holder.iv_pic1.setOnClickListener(this);
				holder.iv_pic2.setOnClickListener(this);
				holder.iv_pic3.setOnClickListener(this);
				holder.btn_cancel.setOnClickListener(this);
				holder.btn_delete.setOnClickListener(this);
				holder.btn_complete.setOnClickListener(this);
				break;
			default:
				break;
			}
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		Object obj = mWorkedList.get(position);
		switch (viewType) {
		case TYPE_PRICE:
			handlePrice(holder, (DemandPrice) obj);
			break;
		case TYPE_BUTTON:
			String text = (String) obj;
			// An empty label hides the toggle, and the position tag that onClick needs is set only
			// when the toggle is shown.
			if (TextUtils.isEmpty(text)) {
				holder.tv_btn_see_all.setVisibility(View.GONE);
			} else {
				holder.tv_btn_see_all.setVisibility(View.VISIBLE);
				holder.tv_btn_see_all.setText(text);
				holder.tv_btn_see_all.setTag(position);
			}
			break;
		case TYPE_DEMAND:
			// These tags are indexes into the flattened row list, not into the demand list, and
			// onClick passes them on unchanged.
			holder.btn_cancel.setTag(position);
			holder.btn_delete.setTag(position);
			holder.btn_complete.setTag(position);
			handleDemand(holder, (Demand) obj);

			break;
		default:
			break;
		}

		return v;
	}

	/**
	 * The status buttons and the marker icon are decided from getStatusId, while the status text
	 * comes from getStatus.
	 */
	private void handleDemand(ViewHolder holder, Demand demand) {
		holder.tv_publish_time.setText(demand.getCreatetime());
		holder.tv_service_time.setText(demand.getAppointTime());
		holder.tv_validity.setText(formatDate(demand.getExpiryDate()));
		// Any bill up to 0.009 counts as no budget, so 0.005 shows the no-limit text, while 12.5
		// is formatted and shown with the currency suffix.
		if (demand.getBill() > 0.009) {
			holder.tv_budget.setText(decimalFormat.format(demand.getBill())
					+ "元");
		} else {
			holder.tv_budget.setText("不限");
		}

		String voiceUrl = demand.getAudio_url();
		// Without audio the button is disabled, so the voice branch of onClick only runs on a
		// button whose tag holds a URL.
		if (TextUtils.isEmpty(voiceUrl)) {
			holder.iv_play_voice.setImageResource(R.mipmap.img_demand_list_play_0);
			holder.iv_play_voice.setEnabled(false);
		} else {
			holder.iv_play_voice.setTag(voiceUrl);
			holder.iv_play_voice
					.setImageResource(R.drawable.my_demand_btn_voice);
			holder.iv_play_voice.setEnabled(true);
		}
		holder.tv_content.setText(demand.getContent());
		ArrayList<DemandPrice> prices = demand.getRecommend();
		// The count of recommended prices is shown with the number in red, and the bottom spacer
		// appears only when there are no prices.
		if (prices != null && prices.size() > 0) {
			holder.tv_shop_num.setText(Html
					.fromHtml("<font color='#E94840'>" + prices.size()
							+ "</font>个商家应邀"));
			holder.bottom_r5_view.setVisibility(View.GONE);
		} else {
			holder.tv_shop_num.setText("");
			holder.bottom_r5_view.setVisibility(View.VISIBLE);
		}
		ArrayList<String> img = demand.getImgs();
		if (img != null && img.size() != 0) {
			holder.picLayout.setVisibility(View.VISIBLE);
			handleImagePic(holder, img);
		} else {
			holder.picLayout.setVisibility(View.GONE);
		}
		holder.tv_mark.setText(demand.getStatus());

		// 按任务状态显示操作按钮
		int status = demand.getStatusId();
		// Status 1 or 2 shows cancel and complete, status 4 shows delete and complete, and any
		// other value shows only delete.
		if (status == 1 || status == 2) {
			holder.btn_cancel.setVisibility(View.VISIBLE);
			holder.btn_delete.setVisibility(View.GONE);
			holder.btn_complete.setVisibility(View.VISIBLE);
		} else if (status == 4) {
			holder.btn_cancel.setVisibility(View.GONE);
			holder.btn_delete.setVisibility(View.VISIBLE);
			holder.btn_complete.setVisibility(View.VISIBLE);
		} else if (status == 5 || status == 6) {
			holder.btn_cancel.setVisibility(View.GONE);
			holder.btn_delete.setVisibility(View.VISIBLE);
			holder.btn_complete.setVisibility(View.GONE);
		} else {
			holder.btn_cancel.setVisibility(View.GONE);
			holder.btn_delete.setVisibility(View.VISIBLE);
			holder.btn_complete.setVisibility(View.GONE);
		}

		// Ids not listed here leave the marker image as it was, which on a recycled view is the
		// previous row's icon.
		switch (demand.getStatusId()) {
		case 1:
		case 2:
		case 7:
			holder.iv_mark.setImageResource(R.mipmap.img_demand_list_status_1);
			break;
		case 3:
		case 4:
		case 5:
		case 9:
			holder.iv_mark.setImageResource(R.mipmap.img_demand_list_status_0);
			break;
		case 6:
		case 8:
			holder.iv_mark.setImageResource(R.mipmap.img_demand_list_status_2);
			break;
		default:
			break;
		}

	}

	private void handleImagePic(ViewHolder holder, ArrayList<String> img) {
		// Hiding slots 2 and 3 first clears images left by a recycled row that had more pictures.
		// Slot 1 is not hidden, because picLayout is shown only when there is at least one image.
		holder.iv_pic2.setVisibility(View.GONE);
		holder.iv_pic3.setVisibility(View.GONE);
		switch (Math.min(img.size(), 3)) {
		// The cases fall through on purpose. Three images fill slots 3, 2 and 1, two fill 2 and 1,
		// and one fills only slot 1. More than three images are shown like three, using the first
		// three images in slots 1 to 3. Each filled slot is tagged with
		// the whole list so a click can open the full gallery.
		case 3:
			ImageLoader.getInstance().displayImage(img.get(2), holder.iv_pic3,
					options_pic);
			holder.iv_pic3.setVisibility(View.VISIBLE);
			holder.iv_pic3.setTag(img);
		case 2:
			ImageLoader.getInstance().displayImage(img.get(1), holder.iv_pic2,
					options_pic);
			holder.iv_pic2.setVisibility(View.VISIBLE);
			holder.iv_pic2.setTag(img);
		case 1:
			ImageLoader.getInstance().displayImage(img.get(0), holder.iv_pic1,
					options_pic);
			holder.iv_pic1.setTag(img);
			break;
		}
	}

	/**
	 * The value is read as hours. Under 24 it shows hours, and otherwise it shows whole days
	 * rounded down, so 23 gives 23 hours and 50 gives 2 days.
	 */
	private String formatDate(int date) {
		if (date < 24) {
			return String.format("%d小时", date);
		} else
			return String.format("%d天", date / 24);
	}

	/**
	 * The first-order reduction takes priority over the total reduction, and the text view is
	 * hidden when both are empty.
	 */
	private void handlePrice(ViewHolder holder, DemandPrice price) {
		ImageLoader.getInstance().displayImage(price.getPicUrl(),
				holder.iv_p_pic, options_pic);

		holder.tv_p_name.setText(price.getPriceName());
		holder.tv_p_price.setText(decimalFormat.format(price.getPrice()));
		holder.tv_p_price_unit.setText(price.getUnit());
		holder.tv_p_shop_name.setText(price.getServiceTitle());
		String first_reduce = price.getFirst_reduce();
		String total_reduce = price.getTotal_reduce();
		if (!TextUtils.isEmpty(first_reduce)) {
			holder.tv_p_reduce.setText(first_reduce);
			holder.tv_p_reduce.setVisibility(View.VISIBLE);
		} else if (!TextUtils.isEmpty(total_reduce)) {
			holder.tv_p_reduce.setText(total_reduce);
			holder.tv_p_reduce.setVisibility(View.VISIBLE);
		} else {
			holder.tv_p_reduce.setVisibility(View.GONE);
		}

		// onClick reads this tag to build the details intent.
		holder.p_item_layout.setTag(price);

	}

	/**
	 * voiceAnimation is the drawable of the last pressed voice button, and mediaPlayer is the
	 * current player; both are shared by every row.
	 */
	private AnimationDrawable voiceAnimation;
	private MediaPlayer mediaPlayer;

	/**
	 * 播放语音
	 * 
	 * @param path
	 *            音频地址
	 */
	private void playVoice(String path) {

		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer = new MediaPlayer();

		audioManager.setMode(AudioManager.MODE_NORMAL);
		/** 设置为外放模式 */
		audioManager.setSpeakerphoneOn(true);

		// Playback goes to the ring stream with the speakerphone on.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);

		try {
			mediaPlayer.setDataSource(path);

			mediaPlayer.prepare();
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						public void onCompletion(MediaPlayer mp) {
							mediaPlayer.release();
							mediaPlayer = null;
							stopPlayVoice();
						}

					});
			mediaPlayer.start();
			showAnimation();
		} catch (Exception e) {
		}

	}

	/**
	 * voiceAnimation must be set before this runs, and onClick assigns it just before calling
	 * playVoice.
	 */
	private void showAnimation() {
		// 播放动画
		voiceAnimation.start();
	}

	/**
	 * stop the voice
	 */
	public void stopPlayVoice() {

		try {
			if (null != voiceAnimation) {
				// 停止动画
				voiceAnimation.stop();
				voiceAnimation.selectDrawable(0);
			}
			// 停止播放
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Views are inflated without a parent, and an unknown type returns null.
	 */
	private View createViewByType(int type) {
		View v = null;
		switch (type) {
		case TYPE_BUTTON:
			v = inflater.inflate(R.layout.item_demand_more_tv_btn, null);
			break;
		case TYPE_PRICE:
			v = inflater.inflate(R.layout.item_demand_price, null);
			break;
		case TYPE_DEMAND:
			v = inflater.inflate(R.layout.layout_item_my_demand, null);
			break;

		}
		return v;
	}

	/**
	 * The rows are rebuilt before the super call, so the list view sees the new count. Any change
	 * to the demand list or to a show-all flag needs this call to show.
	 */
	@Override
	public void notifyDataSetChanged() {
		reworkedList();
		super.notifyDataSetChanged();
	}

	/**
	 * One holder class serves all three layouts, and only the fields of the row's own type are
	 * filled.
	 */
	private static class ViewHolder {
		ImageView iv_p_pic;
		TextView tv_p_name;
		TextView tv_p_price;
		TextView tv_p_price_unit;
		TextView tv_p_shop_name;
		TextView tv_p_reduce;

		View p_item_layout;

		TextView tv_btn_see_all;

		TextView tv_publish_time;// 发布时间
		TextView tv_service_time;// 服务时间
		TextView tv_validity;// 有效期
		TextView tv_budget;// 预算

		TextView tv_content;
		ImageView iv_play_voice;// 播放语音

		TextView tv_shop_num;// 应邀商家数

		View picLayout;// 图片

		ImageView iv_pic1;
		ImageView iv_pic2;
		ImageView iv_pic3;

		ImageView iv_mark;
		TextView tv_mark;

		View bottom_r5_view;//tv_shop_num不为空 将此view设为gone

		Button btn_cancel;
		Button btn_delete;
		Button btn_complete;

	}

	/**
	 * Rapid repeat clicks are dropped, and each accepted click is recorded with CrashHandler under
	 * this class name and the view id.
	 */
	@Override
	public void onClick(View v) {
		if (Util.isFastDoubleClick()) {
			return;
		}
		CrashHandler.addTouchAction(mContext, getClass().getSimpleName(),
				v.getId());
		Intent it;
		switch (v.getId()) {
		case R.id.item_demand_price_item_layout:
			DemandPrice p1 = (DemandPrice) v.getTag();
			// 跟踪点击来源
			DaowayApplication.setOrderClickAction("radar");

			it = new Intent(mContext, ServicePriceDetailsActivity.class);
			it.putExtra("id", String.valueOf(p1.getPriceId()));
			it.putExtra("requirementId", p1.getDirectBookingId());
			mContext.startActivity(it);
			break;
		case R.id.item_demand_btn_see_all:
			// The toggle row follows its demand's prices, so walking back from it reaches its own
			// Demand first. For example, a toggle at row 6 finds the demand at row 0.
			int position = (Integer) v.getTag();
			for (int i = position; i >= 0; i--) {
				Object obj = mWorkedList.get(i);
				if (obj instanceof Demand) {
					Demand demand = (Demand) obj;
					demand.setShowAllPrice(!demand.isShowAllPrice());
					notifyDataSetChanged();
					break;
				}
			}

			break;
		// Any current playback is stopped first. The drawable taken from the button is the one set
		// in handleDemand and is cast to an animation.
		case R.id.item_demand_btn_voice:
			stopPlayVoice();
			String path = (String) v.getTag();
			ImageView iv = (ImageView) v;
			voiceAnimation = (AnimationDrawable) iv.getDrawable();
			playVoice(path);
			break;
		// Each picture opens the gallery at its own index within the whole list stored in its tag.
		case R.id.item_demand_iv_pic_1:
			showPicBig((ArrayList<String>) v.getTag(), 0);
			break;
		case R.id.item_demand_iv_pic_2:
			showPicBig((ArrayList<String>) v.getTag(), 1);
			break;
		case R.id.item_demand_iv_pic_3:
			showPicBig((ArrayList<String>) v.getTag(), 2);
			break;

		// Delete passes 2, cancel passes 1 and complete passes 3, along with the row position. The
		// context must be a MyDemandActivity, or the cast throws.
		case R.id.item_demand_btn_delete:
			int posit = (Integer) v.getTag();
			((MyDemandActivity) mContext).showDeleteDemandDialog(posit, 2);
			break;
		case R.id.item_demand_btn_cancel:
			posit = (Integer) v.getTag();
			((MyDemandActivity) mContext).showDeleteDemandDialog(posit, 1);
			break;
		case R.id.item_demand_btn_complete:
			posit = (Integer) v.getTag();
			((MyDemandActivity) mContext).showDeleteDemandDialog(posit, 3);
			break;
		default:
			break;
		}
	}

	/**
	 * A null list or an index outside the list does nothing. Otherwise each URL becomes a
	 * ShareData of type "0" for the image screen.
	 */
	private void showPicBig(ArrayList<String> imgs, int position) {
		if (imgs == null || position < 0 || imgs.size() <= position)
			return;
		ArrayList<ShareData> sds = new ArrayList<ShareData>();
		for (String s : imgs) {
			ShareData sd = new ShareData();
			sd.setImgUrl(s);
			sd.setType("0");
			sds.add(sd);
		}

		Intent it1 = new Intent(mContext, TouchImageActivity.class);
		it1.putExtra("imageData", sds);
		it1.putExtra("position", position);
		mContext.startActivity(it1);

	}

	/**
	 * This returns null for rows that are prices or toggles, and for positions at or past the end.
	 */
	public Demand getItemDemand(int position) {
		Demand demand = null;
		if (mWorkedList != null && mWorkedList.size() > position) {
			Object object = mWorkedList.get(position);
			if (object instanceof Demand) {
				demand = (Demand) object;
			}
		}
		return demand;
	}

}
