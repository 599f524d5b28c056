/*
 * Displays one service price item on a two-page scrolling screen. The first page holds the photo,
 * the price or flash-sale countdown, promotions, coupons, the tariff table, the appointment time,
 * technicians, a shop summary, the latest comment and a grid of similar items; the second page
 * holds the detail images. loadPriceInfo fetches the item and parses it into mPrice and mService,
 * then setContentData fills the views and starts follow-up requests for coupons, appointable
 * times, technicians, related and similar items, whose callbacks write back into shared views and
 * lists. Both mPrice and mService must be set before setContentData or any refresh runs. Picking
 * another item from the selection dialog or the grid reloads everything through loadPriceInfo.
 * When the host is ServicePriceDetailsActivity, the fragment forwards data, tab switches and
 * buy-state refreshes to it.
 */
package com.android.activity.fragment.serviceInfoFragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UpdateAppearance;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.activity.BannerWebviewActivity;
import com.android.activity.BaseFragment;
import com.android.activity.InternetVideoActivity;
import com.android.activity.MeWalletActivity;
import com.android.activity.MyUriParseUtil;
import com.android.activity.PriceSimilarActivity;
import com.android.activity.SelectBuyTimeActivity;
import com.android.activity.SelectServicePersonActivity;
import com.android.activity.ServiceDetailsActivity;
import com.android.activity.ServicePriceDetailsActivity;
import com.android.activity.ThirdpartyLoginActivity;
import com.android.adapter.MyCouponsAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.Address;
import com.android.bean.AppointableTimes;
import com.android.bean.AppointableTimes.MyTimes;
import com.android.bean.Comment;
import com.android.bean.Community;
import com.android.bean.Coupon;
import com.android.bean.Guarantee;
import com.android.bean.Img;
import com.android.bean.Price;
import com.android.bean.Promotion;
import com.android.bean.Promotion.TotalReduceEntity;
import com.android.bean.Service1;
import com.android.bean.Technician;
import com.android.bean.User;
import com.android.control.community.CommunityManager;
import com.android.control.service.ServiceManager;
import com.android.control.tool.ArithTool;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.ReservationTimeUtil;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.CommentAdapter;
import com.android.view.LargeImageView;
import com.android.view.MyAlertDialog;
import com.android.view.MyConfirmDialog;
import com.android.view.MyCountDownTimer;
import com.android.view.MyFlexibleListView;
import com.android.view.MyImageView;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.MyVerticalScrollView;
import com.android.view.PullPushLayout;
import com.android.view.SlidingChangeScrollView;
import com.android.view.imageviewtool.CircleBitmapDisplayer;
import com.google.gson.Gson;
import com.hyphenate.util.NetUtils;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于服务项目详情界面，展示服务项目信息
 */
public class ServiceFragment extends BaseFragment implements OnClickListener,OnItemClickListener {

	/**
	 * Id of the price item shown now. Each parsed response replaces it with the id the server
	 * returned, and it is saved and restored across recreation together with referer.
	 */
	private String mPriceId;
	/**
	 * Passed unchanged as the referer argument of loadServicePriceInfo on every load; restored
	 * from the saved state in onCreateView.
	 */
	private String referer;
	/**
	 * Group label that replaces the item name on a first load when it is non-empty and not the
	 * text "null". Opening a grid recommendation sets it to null, so the item name shows again.
	 */
	private String group_id;
	
	private View rootView;
	private Context mContext;
	/**
	 * Service parsed from the response's service object. Its price list gets the current price
	 * appended, and refreshRelatedList merges recommended prices into the same list.
	 */
	private Service1 mService;
	private View noDataLayout;
	
	private TextView tvPrice, tvPriceUnit, tvOriginalPrice, tvPriceServiceTime;
	private TextView tvSales, tvPriceTag, tvRecharge;
	private View priceLayout, seckillLayout, shopLine, descLayout;
	private TextView tvSeckillStartTime, tvSeckillTimeHour, tvSeckillTimeMinute,
					tvSeckillTimeSecond, tvSeckillPrice, tvSeckillPriceUnit,
					tvSeckillOriginalPrice, tvSeckillSales, tvSeckillServiceTime;
	/**
	 * DecimalFormat from Util used for the prices, thresholds, reductions and coupon amounts shown
	 * on this screen.
	 */
	private DecimalFormat df;
	
	//下拉项目控件
	private View serviceNameLayout;
	private TextView tvServiceName, tvServiceStatusText, tvServiceCount;
	private TextView tvServiceNameText;
	private TextView tvServiceTimeTxt, tvServiceTechName;
	
	private ImageView ivFavorite;
	private TextView tvName, tvLink, tvDesc;
	private ImageView ivPic, btnDescCheckIv;
	private View ivDescShade;
	private DisplayImageOptions options, options_other, options_large;
	private TextView pFirstText;
	private ImageView pFirstIv;
	/**
	 * Items offered in the selection dialog: either the technician's prices or the same-category
	 * list from loadServiceData. selectedItem indexes into this list.
	 */
	private ArrayList<Price> similarList;
	/**
	 * Shared by the coupon chips and MyCouponsAdapter. loadCoupons clears and refills this same
	 * object, so notifyDataSetChanged on the open dialog sees the new entries.
	 */
	private ArrayList<Coupon> coupons;
	private int screenWidth;
	private MyCouponsAdapter mCouponsAdapter;
	private Price mPrice;
	/**
	 * Cancelled when a new price response arrives and in onDestroy, so an old countdown that runs
	 * out does not trigger another reload.
	 */
	private MyCountDownTimer mTimer;//秒杀计时器
	private Technician mTechnician;// 当前选择的技师
	/**
	 * When this list is non-empty and a technician is set, the selector lists these prices instead
	 * of same-category items.
	 */
	private ArrayList<Price> techPrices; // 某个技师所有价格
	private ArrayList<Img> imgList;
	
	/**
	 * Working appointment time in the shape yyyy-MM-dd HH:mm:00.000, updated by the time lookups
	 * and setSelectedTime. selectedAppointTime below keeps the constructor's preset and is the
	 * slot that loadAppointTime tries to match.
	 */
	private String appointTime; // 所选择的时间
	private String selectedAppointTime;
	
	private View shopNameLayout, btnDescCheck;
	private TextView tvShopName, tvShopCommentRate, tvShopOrderRate;
	private LinearLayout commentItemView;
	private TextView tvCommentCount;
	private LinearLayout couponTvLayout, tariffsItemLayout, serviceTechLayout, 
							btnGoodsImageInfo, promotionLayout, rechargeLayout;
	private TextView btnPlayVideo;
	private PullPushLayout mScrollView;
	private LinearLayout layoutImgs;
	private View btnTariffsCheck, ivTariffsShade, ivTariffsShade1;
	/**
	 * True when the service category id starts with "4". Such items hide the earliest-time row and
	 * skip the appointable-time and technician lookups.
	 */
	private boolean isFengwu;
	private View appointmentLayout, tariffsLayout, tvEarliestTimeLayout;
	private View otherLayout;
	private GridView mGridView;
	private ImageView ivGuarantee1, ivGuarantee2, ivGuarantee3;
	private TextView tvTs, tvGuarantee1, tvGuarantee2, tvGuarantee3, tvEarliestTime, tvZjkyTime;
	private MyProgressBarDialog mProgressDialog;
	private SlidingChangeScrollView scsv;
	private TextView tvInfo;
	private ImageView ivInfoArrow;
	private View tvBottom;
	private View cp_layout, couponLayout;
	private View commentView;
	
	/** 
	 * 创建带有项目、来源、预约时间和技师信息的页面
	 */
	public ServiceFragment(String priceId, String refererId,String selectedAppointTime,
			Technician technician, ArrayList<Price> techPrices,String group_id) {
		// appointTime starts equal to the preset so refreshAppointTimeView can parse it.
		// selectedAppointTime is never reassigned after this and keeps the original request.
		mPriceId = priceId;
		referer = refererId;
		this.selectedAppointTime = selectedAppointTime;
		this.appointTime = selectedAppointTime;
		mTechnician = technician;
		this.techPrices = techPrices;
		this.group_id=group_id;
	}
	
	/**
	 * No-argument form used when the framework recreates the fragment; mPriceId and referer then
	 * come from the saved state in onCreateView.
	 */
	public ServiceFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		screenWidth = Util.getScreenWidth(mContext);
		
		// Circle-cropped options used by createTechImageView for technician photos, with the
		// default head icon for empty or failed URLs.
		options_circle = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.icon_head_comment)
				.showImageOnFail(R.mipmap.icon_head_comment)
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new CircleBitmapDisplayer()).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Only the id and referer survive recreation; everything else is fetched again by
		// loadPriceInfo.
		if (savedInstanceState != null) {
			mPriceId = savedInstanceState.getString("mPriceId");
			referer = savedInstanceState.getString("referer");
		}
		
		// The inflated hierarchy is kept in rootView and returned again on later calls. Binding,
		// listeners and the first load therefore run once per fragment instance, and onDestroyView
		// detaches the view from its old parent so it can be reused.
		if (rootView == null) {
			rootView = View.inflate(mContext, R.layout.fragment_service, null);
			
			ivPic = (ImageView)rootView.findViewById(R.id.f_sp_details_iv_pic);
			btnPlayVideo = (TextView)rootView.findViewById(R.id.f_sp_details_btn_play_video);
			tvName = (TextView)rootView.findViewById(R.id.f_sp_details_tv_name);
			tvLink = (TextView)rootView.findViewById(R.id.f_sp_details_tv_link);
			tvSales = (TextView)rootView.findViewById(R.id.f_sp_details_tv_sales);
			tvPrice = (TextView)rootView.findViewById(R.id.f_sp_details_price_textview);
			tvPriceUnit = (TextView)rootView.findViewById(R.id.f_sp_details_tv_price_unit);
			tvOriginalPrice = (TextView)rootView.findViewById(R.id.f_sp_details_text_original_price);
			tvPriceTag = (TextView)rootView.findViewById(R.id.f_sp_details_text_price_tag);
			tvPriceServiceTime = (TextView)rootView.findViewById(R.id.f_sp_details_text_price_service_time);
			priceLayout = rootView.findViewById(R.id.f_sp_details_price_layout);
			
			//秒杀
			seckillLayout = rootView.findViewById(R.id.f_sp_details_seckill_layout);
			tvSeckillStartTime = (TextView)rootView.findViewById(R.id.f_sp_details_tv_seckill);
			tvSeckillTimeHour = (TextView)rootView.findViewById(R.id.f_sp_details_tv_seckill_time_hour);
			tvSeckillTimeMinute = (TextView)rootView.findViewById(R.id.f_sp_details_tv_seckill_time_minute);
			tvSeckillTimeSecond= (TextView)rootView.findViewById(R.id.f_sp_details_tv_seckill_time_second);
			tvSeckillPrice = (TextView)rootView.findViewById(R.id.f_sp_details_tv_seckill_price);
			tvSeckillPriceUnit = (TextView)rootView.findViewById(R.id.f_sp_details_tv_seckill_price_unit);
			tvSeckillOriginalPrice = (TextView)rootView.findViewById(R.id.f_sp_details_tv_seckill_original_price);
			tvSeckillSales = (TextView)rootView.findViewById(R.id.f_sp_details_tv_seckill_sales);
			tvSeckillServiceTime = (TextView)rootView.findViewById(R.id.f_sp_details_tv_service_time);
			
			//商家优惠券和促销
			couponTvLayout = (LinearLayout)rootView.findViewById(R.id.f_sp_details_coupon_tv_view);
			promotionLayout = (LinearLayout)rootView.findViewById(R.id.f_sp_details_promotion_layout);
			rechargeLayout = (LinearLayout)rootView.findViewById(R.id.f_sp_details_recharge_layout);
			rootView.findViewById(R.id.f_sp_details_promotion_first_btn_more).setOnClickListener(this);
			pFirstIv = (ImageView)rootView.findViewById(R.id.f_sp_details_promotion_first_iv);
			pFirstText = (TextView)rootView.findViewById(R.id.f_sp_details_promotion_first_text);
			tvRecharge = (TextView)rootView.findViewById(R.id.f_sp_details_recharge_text);
			
			//服务描述
			tvDesc = (TextView)rootView.findViewById(R.id.f_sp_details_tv_desc);
			ivDescShade = rootView.findViewById(R.id.f_sp_details_desc_shade);
			btnDescCheck = rootView.findViewById(R.id.f_sp_details_desc_check_btn);
			btnDescCheckTv = (TextView)rootView.findViewById(R.id.f_sp_details_desc_check_tv);
			btnDescCheckIv = (ImageView)rootView.findViewById(R.id.f_sp_details_desc_check_iv);
			btnDescCheck.setOnClickListener(this);
			
			//规格价格表
			tariffsLayout = rootView.findViewById(R.id.f_sp_details_tariffs_layout);
			tariffsItemLayout = (LinearLayout)rootView.findViewById(R.id.f_sp_details_tariffs_item_layout);
			ivTariffsShade = rootView.findViewById(R.id.f_sp_details_tariffs_shade);
			ivTariffsShade1 = rootView.findViewById(R.id.f_sp_details_tariffs_shade_1);
			btnTariffsCheck = rootView.findViewById(R.id.f_sp_details_tariffs_check_btn);
			btnTariffsCheck.setOnClickListener(this);
			
			//预约时间、保证
			appointmentLayout = rootView.findViewById(R.id.f_sp_details_appointment_layout);
			cp_layout = rootView.findViewById(R.id.f_sp_details_coupon_promotion_layout);
			couponLayout = rootView.findViewById(R.id.f_sp_details_coupon_layout);
			couponLayout.setOnClickListener(this);
			
			btnPlayVideo.setOnClickListener(this);
			
			// Square hero image whose side equals the screen width.
			ViewGroup.LayoutParams params = ivPic.getLayoutParams();
			params.width = screenWidth;
			params.height = screenWidth;
			ivPic.setLayoutParams(params);
			
			tvEarliestTimeLayout = rootView.findViewById(R.id.f_sp_details_text_time_layout);
			tvEarliestTime = (TextView)rootView.findViewById(R.id.f_sp_details_text_earliest_time);
			tvZjkyTime = (TextView)rootView.findViewById(R.id.f_sp_details_text_zjky);
			tvEarliestTimeLayout.setOnClickListener(this);
			
			//下拉服务项目区
			serviceNameLayout = rootView.findViewById(R.id.f_sp_details_service_name_layout);
			tvServiceStatusText = (TextView)rootView.findViewById(R.id.f_sp_details_service_similar_status_text);
			tvServiceName = (TextView)rootView.findViewById(R.id.f_sp_details_service_similar_name);
			// Leaves 160dp of the row for the labels, count and technician icons beside the name.
			tvServiceName.setMaxWidth(Util.getScreenWidth(mContext) - DisplayUtil.dip2px(mContext, 160));
			tvServiceCount = (TextView)rootView.findViewById(R.id.f_sp_details_service_similar_count);
			tvServiceNameText = (TextView)rootView.findViewById(R.id.f_sp_details_service_similar_name_text);
			tvServiceTimeTxt = (TextView)rootView.findViewById(R.id.f_sp_details_service_time_tech_tv);
			tvServiceTechName = (TextView)rootView.findViewById(R.id.f_sp_details_service_similar_tech_name);
			serviceTechLayout = (LinearLayout)rootView.findViewById(R.id.f_sp_details_service_tech_icon_layout);
			
			noDataLayout = rootView.findViewById(R.id.f_sp_details_nodata_layout);
			View reloadDataBtn = rootView.findViewById(R.id.f_sp_details_btn_reload);
			reloadDataBtn.setOnClickListener(this);
			
			//底部评论
			commentView = rootView.findViewById(R.id.f_sp_details_comment_layout);
			tvCommentCount = (TextView)rootView.findViewById(R.id.f_sp_details_comment_tv_count);
			commentItemView = (LinearLayout)rootView.findViewById(R.id.f_sp_details_comment_item_layout);
			View commentBtn = rootView.findViewById(R.id.f_sp_details_comment_btn_layout);
			commentBtn.setOnClickListener(this);
			
			btnGoodsImageInfo = (LinearLayout)rootView.findViewById(R.id.f_sp_details_btn_to_info);
			ivInfoArrow = (ImageView)rootView.findViewById(R.id.f_sp_details_btn_to_info_iv_arrow);
			tvInfo = (TextView)rootView.findViewById(R.id.f_sp_details_btn_to_info_tv);
			
			tvShopName = (TextView)rootView.findViewById(R.id.f_sp_details_tv_shop_name);
			tvShopCommentRate = (TextView)rootView.findViewById(R.id.f_sp_details_tv_shop_comment_rate);
			tvShopOrderRate = (TextView)rootView.findViewById(R.id.f_sp_details_tv_shop_order_rate);
			
			ivFavorite = (ImageView)rootView.findViewById(R.id.f_sp_details_btn_favorite);
			ivFavorite.setOnClickListener(this);
		
			
			tvName.getPaint().setFakeBoldText(true);
			tvShopName.getPaint().setFakeBoldText(true);
			
			scsv = (SlidingChangeScrollView)rootView.findViewById(R.id.f_sp_details_parent_scrollview);
			// A false flag means the image-detail page is now shown: its images are built lazily
			// by refreshPriceInfoData, and the arrow and hint flip to "pull down to return". A
			// true flag restores the slide-up hint. The host title follows the flag in both cases.
			scsv.setOnPageChangeListener(isScrollViewPage -> {
				if (getActivity() instanceof ServicePriceDetailsActivity) {
					((ServicePriceDetailsActivity)getActivity()).showTitle(isScrollViewPage);
				}
				
				if (!isScrollViewPage) {
					refreshPriceInfoData();
					
					ivInfoArrow.setRotation(180);
					tvInfo.setText("下拉回到“服务详情”");
				}else{
					ivInfoArrow.setRotation(0);
					tvInfo.setText("向上滑动，查看图文详情");
				}
			});
	        
			mScrollView = (PullPushLayout)rootView.findViewById(R.id.f_sp_details_scrollview);
			
			mScrollView.setOnTouchEventMoveListenre(new PullPushLayout.OnTouchEventMoveListenre() {

				@Override
				public void onSlideUp(int distance, int pHeight) {
					// Places the play button: k is 40% of the screen width, the same offset
					// scroll2Top uses, and m is half of the remaining height. With screenWidth
					// 1080 and pHeight 1080, k is 432, m is 324 and the top margin is 756px minus
					// 15dp.
					double d = screenWidth * 0.4;
					int k = (int)d;
					int m = (pHeight - k) / 2;
					LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) btnPlayVideo.getLayoutParams();
					linearParams1.setMargins(0, k + m - DisplayUtil.dip2px(getActivity(), 15), 0, 0);
					btnPlayVideo.setLayoutParams(linearParams1);
				}

				@Override
				public void onSlideDwon(int distance, int pHeight) {
					// Same placement as onSlideUp, so the button lands at the same spot whichever
					// way the header was dragged.
					double d = screenWidth * 0.4;
					int k = (int)d;
					int m = (pHeight - k) / 2;
					LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) btnPlayVideo.getLayoutParams();
					linearParams1.setMargins(0, k + m - DisplayUtil.dip2px(getActivity(), 15), 0, 0);
					btnPlayVideo.setLayoutParams(linearParams1);
				}

				@Override
				public void onSlide(int scrollToY) {
					
				}
			});
			
			MyVerticalScrollView myScroll = (MyVerticalScrollView)rootView.findViewById(R.id.sf_price_info_layout_scrollview);
			myScroll.setAllowChangePage(true);
			
			layoutImgs = (LinearLayout)rootView.findViewById(R.id.sf_price_info_layout_imgs);

			tvBottom = rootView.findViewById(R.id.sf_price_info_tv_bottom);
			
			otherLayout = rootView.findViewById(R.id.f_sp_details_other_linearlayout);
			mGridView = (GridView)rootView.findViewById(R.id.f_sp_details_other_gridview);
			// Grid clicks come from listeners attached to each cell in MyBaseAdapter.getView, not
			// from the GridView itself.
			mGridView.setEnabled(false);
			View btnMore = rootView.findViewById(R.id.f_sp_details_other_btn_more);
			btnMore.setOnClickListener(this);
			
			appointmentLayout.setOnClickListener(this);
			tvTs = (TextView)rootView.findViewById(R.id.f_sp_details_appointment_tv_ts);
			tvGuarantee1 = (TextView)rootView.findViewById(R.id.f_sp_details_guarantee_tv_1);
			tvGuarantee2 = (TextView)rootView.findViewById(R.id.f_sp_details_guarantee_tv_2);
			tvGuarantee3 = (TextView)rootView.findViewById(R.id.f_sp_details_guarantee_tv_3);
			ivGuarantee1 = (ImageView)rootView.findViewById(R.id.f_sp_details_guarantee_iv_1);
			ivGuarantee2 = (ImageView)rootView.findViewById(R.id.f_sp_details_guarantee_iv_2);
			ivGuarantee3 = (ImageView)rootView.findViewById(R.id.f_sp_details_guarantee_iv_3);
			
			// Shared progress dialog shown by reloads, recommendation loads and coupon claims;
			// their callbacks cancel it.
			mProgressDialog = new MyProgressBarDialog(getActivity());
			mProgressDialog.setCancelable(true);
		
			// The hero image uses RGB_565, which takes half the bytes per pixel of ARGB_8888, plus
			// in-sample scaling. options_other rounds grid thumbnails by 3dp and shows the default
			// picture while loading, for empty URIs and on failure.
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.build();
			
			options_other = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.img_pic_default)
			.showImageForEmptyUri(R.mipmap.img_pic_default) // 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.mipmap.img_pic_default) // 设置图片加载或解码过程中发生错误显示的图片	
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(getActivity(), 3)))
			.build();//创建配置过得DisplayImageOption对象
		
			shopNameLayout = rootView.findViewById(R.id.f_sp_details_btn_shop);
			shopNameLayout.setOnClickListener(this);
			textServiceShopDesc = (TextView)rootView.findViewById(R.id.f_sp_details_text_description); 
			descLayout = rootView.findViewById(R.id.f_sp_details_description_layout);
			shopLine = rootView.findViewById(R.id.f_sp_details_btn_shop_line);
			View infoMoreBtn = rootView.findViewById(R.id.f_sp_details_description_btn_sm);
			infoMoreBtn.setOnClickListener(this);
			btnGoodsImageInfo.setOnClickListener(this);
			serviceNameLayout.setOnClickListener(this);
			rechargeLayout.setOnClickListener(this);
			df = Util.getDecimalFormat();
			
			// Moves the scroll position past the top 40% of the header on first display.
			scroll2Top();

			// A reused fragment that already parsed its data fills the views directly; otherwise
			// the first request starts here.
			if (mService != null) {
				setContentData();
			} else {
				loadPriceInfo(mPriceId);
			}
			
			// Called with null so a preset technician's photo shows before any technician list
			// arrives.
			setTechIconView(null);
			
		}

		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the page event each time the page resumes, and re-syncs the host's buy state
		// once a price has been parsed.
		UserManager.getInstance(getActivity()).uploadPostEvent(currentPageName());
		if (mPrice != null) {
			refreshBuyState();
		}
	}
	
	@Override
	public String currentPageName() {
		return ServiceFragment.class.getSimpleName();
	}

	private TextView textServiceShopDesc;
	private TextView btnDescCheckTv;
	
	/**
	 * Builds the promotion line from the message (the url parameter), the link title and the link
	 * target. If the title occurs in the message, that occurrence becomes the clickable span;
	 * otherwise the title is appended and only the appended tail is clickable. Example: message
	 * "Sale today" with title "Details" gives "Sale todayDetails" with the span from 10 to 17. An
	 * empty message shows just the title, clickable from 0. When both message and title are empty,
	 * the line is hidden.
	 */
	private void setPromotionLink(String url, String title, final String linkUrl) {
		if (TextUtils.isEmpty(url) && TextUtils.isEmpty(title)) {
			tvLink.setVisibility(View.GONE);
			return;
		}
		
		tvLink.setVisibility(View.VISIBLE);
		
		if (title == null) {
			title = "";
		}
		
		SpannableString spannableString = null;
		int start = 0;
		if (TextUtils.isEmpty(url)) {
			spannableString = new SpannableString(title);
		} else {
			if (!TextUtils.isEmpty(title)) {
				start = url.indexOf(title);
			} else {
				start = -1;
			}
			if (start == -1) {
				start = url.length();
				spannableString = new SpannableString(url + title);
			} else {
				spannableString = new SpannableString(url);
			}
		}
		// With a non-empty url and an empty title the span has zero length; a null title is
		// treated as empty.
		int end = start + title.length();
		// If setSpan rejects the range, the exception is only logged and tvLink keeps its previous
		// text and movement method.
		try {
			spannableString.setSpan(new MyURLSpan(linkUrl),
					start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvLink.setMovementMethod(LinkMovementMethod.getInstance());
			tvLink.setText(spannableString, TextView.BufferType.SPANNABLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public class MyURLSpan extends ClickableSpan implements UpdateAppearance {
		  private final String mURL;
		  
		  private MyURLSpan(String url) {
			  mURL = url;
		  }

		  @Override
		  public void onClick(View widget) {
			  
			if (TextUtils.isEmpty(mURL)) {
				return;
			}
			
			if (mURL.startsWith("http://") || mURL.startsWith("https://")) {
				// Placeholders are filled from the current community, the shown price and the
				// logged-in user. Each replacement runs only when its token is present. {city},
				// {address} and {item_name} are URL-encoded as UTF-8, while coordinates, {item_id}
				// and {third_id} are inserted as they are.
				Community community = CommunityManager.getInstance(getActivity()).getSupermarketInfo().getCommunity();
				
				String url = mURL;
				
				try {
					if (url.contains("{city}")) {
						String city = community.getCity();
						url = url.replace("{city}", URLEncoder.encode(city, "UTF-8"));
					}
					
					if (url.contains("{address}")) {
						// The address joins city, area and street address with no separator before
						// encoding.
						String address = community.getCity() + community.getArea() + community.getAddr();
						url = url.replace("{address}", URLEncoder.encode(address, "UTF-8"));
					}
					
					if (url.contains("{lat}")) {
						url = url.replace("{lat}", String.valueOf(community.getLat()));
					}
					
					if (url.contains("{lng}")) {
						url = url.replace("{lng}", String.valueOf(community.getLot()));
					}
					
					if (url.contains("{item_id}")) {
						url = url.replace("{item_id}", mPrice.getId());
					}
					if (url.contains("{item_name}")) {
						url = url.replace("{item_name}", URLEncoder.encode(mPrice.getName(),"UTF-8"));
					}
					if (url.contains("{third_id}")) {
						url = url.replace("{third_id}", mPrice.getThirdId());
					}
					
					// The stored user is refreshed through getUserInfo, so the phone number comes
					// from the full user record.
					User user = UserManager.getInstance(getActivity()).getUser();
					if (user != null) {
						user = UserManager.getInstance(getActivity()).getUserInfo(user.getUserId());
					}
					
					// {phone} stays in the URL when there is no user or no phone number.
					if (user != null && user.getPhone() != null && url.contains("{phone}")) {
						String address = user.getPhone();
						url = url.replace("{phone}", address);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Intent intent = new Intent(getActivity(), BannerWebviewActivity.class);
				intent.putExtra("url", url);
				mContext.startActivity(intent);
				
			} else if (mURL.startsWith("app://")) {
				// App links are parsed by MyUriParseUtil; any exception it throws is only logged.
				try {
					MyUriParseUtil tool = new MyUriParseUtil(getActivity());
					tool.parserUri(mURL);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		  }

		  @Override
		  public void updateDrawState(TextPaint ds) {
			  super.updateDrawState(ds);
			  ds.setColor(ContextCompat.getColor(mContext, R.color.text_5));
		  }
	}
	
	public void loadPriceInfo(String priceId) {
		// Loads the given id with the first-load flag set, so the group name may replace the item
		// name.
		loadPriceInfo(priceId, true);
	}
	
	/**
	 * 获取服务项目详情数据
	 */
	public void loadPriceInfo(String priceId,boolean isFirstLoadSlavePrice) {

		// The flag is stored before the request, so setContentData and refreshPriceLaout read the
		// value that belongs to this load.
		this.isFirstLoadSlavePrice = isFirstLoadSlavePrice;
		
		String referer1 = referer;
		ServiceManager.getInstance(getActivity()).loadServicePriceInfo(priceId, referer1, new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				// Responses that arrive after the fragment is detached are dropped.
				if (getActivity() == null) {
					return;
				}
				
				// Stops the previous item's flash-sale countdown before setContentData may start a
				// new one.
				if (mTimer != null) {
					mTimer.cancel();
				}
				
				JSONObject dataObject = obj.optJSONObject("data");
				if (dataObject != null) {
					// Clears the image-detail views, so setImgsView rebuilds them for the new
					// list; its early return only applies while children remain.
					layoutImgs.removeAllViews();
					
					// Main images enable the page change to the image details and show the button
					// that leads there. With no main images, the second page is disabled and the
					// button is hidden.
					JSONArray imgsArray = dataObject.optJSONArray("imgs");
					if (imgsArray != null && imgsArray.length() > 0) {
						Gson gson = new Gson();
						imgList = new ArrayList<Img>();
						for (int i = 0; i < imgsArray.length(); i++) {
							Object json = imgsArray.opt(i);
							Img img = gson.fromJson(json.toString(), Img.class);
							imgList.add(img);
						}
						
						if (getActivity() instanceof ServicePriceDetailsActivity) {
							((ServicePriceDetailsActivity) getActivity()).setImgList(imgList);
							((ServicePriceDetailsActivity) getActivity()).setShowText(false);
						}
						
						btnGoodsImageInfo.setVisibility(View.VISIBLE);
						mScrollView.setAllowPageChange(true);
					} else {
						mScrollView.setAllowPageChange(false);
						btnGoodsImageInfo.setVisibility(View.GONE);
					}
					
					
					// Extra images are appended after the main ones and passed to the host. When
					// there are no main images, the list is created here, but the extra images
					// alone do not enable the second page.
					JSONArray imgsExArray = dataObject.optJSONArray("imgExt");
					if (imgsExArray != null && imgsExArray.length() > 0) {
						Gson gson = new Gson();
						if (imgList == null) {
							imgList = new ArrayList<Img>();
						}
						
						for (int i = 0; i < imgsExArray.length(); i++) {
							Object json = imgsExArray.opt(i);
							Img img = gson.fromJson(json.toString(), Img.class);
							imgList.add(img);
						}
						
						if (getActivity() instanceof ServicePriceDetailsActivity) {
							((ServicePriceDetailsActivity) getActivity()).setImgList(imgList);
						}
					}
					
					// A positive similarItems count reveals the item selector row; loadServiceData
					// may hide it again when fewer than two similar items come back.
					int similarItems = dataObject.optInt("similarItems");
					JSONObject priceObj = dataObject.optJSONObject("sericePrice");
					JSONObject serviceObj = dataObject.optJSONObject("service");
					JSONObject promotionObject = dataObject.optJSONObject("promotion");
					
					// The price is parsed before the service, so the new mPrice is the one
					// appended to the service's price list, and mPriceId follows the id the server
					// returned.
					if (priceObj != null) {
						mPrice = new Gson().fromJson(priceObj.toString(), Price.class);
						mPriceId = mPrice.getId();
					}
					
					if (serviceObj != null) {
						mService = new Gson().fromJson(serviceObj.toString(), Service1.class);
						mService.getPrices().add(mPrice);
					}
					
					// The coupon and promotion block starts hidden; setPromotionData reveals it
					// when it has something to show, and setCouponData does the same when coupons
					// arrive.
					cp_layout.setVisibility(View.GONE);
					
					// setPromotionData reads mService and mPrice from this response, so it must
					// run after both are parsed.
					setPromotionData(promotionObject);
					
					// false selects first-render mode: the chips are rebuilt instead of refreshing
					// the dialog adapter.
					loadCoupons(false);
					
					if (similarItems > 0) {
						serviceNameLayout.setVisibility(View.VISIBLE);
					} else {
						serviceNameLayout.setVisibility(View.GONE);
					}
					
				}
				
				setContentData();
				
				// Reports success to the host after the views are filled.
				if (getActivity() instanceof ServicePriceDetailsActivity) {
					
					((ServicePriceDetailsActivity) getActivity()).setLoadSuccess(true);
				}
			}
			
			@Override
			public void onFail(String msg) {
				
				// Shows the message, stops the progress dialog and reveals the reload layout,
				// whose button calls loadPriceInfo again with the current id.
				MyToast.showToast(getActivity(), msg);
				try {
					mProgressDialog.cancel();
					noDataLayout.setVisibility(View.VISIBLE);
					
					if (getActivity() instanceof ServicePriceDetailsActivity) {
						
						((ServicePriceDetailsActivity) getActivity()).setLoadSuccess(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
	}

	
	/**
	 * Fetches coupons that can be claimed by hand, keyed by city, price, user and service.
	 * isRefreshAdapter picks the consumer: true updates the open coupon dialog through
	 * mCouponsAdapter and toasts failures; false redraws the chip row, or hides it on failure.
	 */
	private void loadCoupons(final boolean isRefreshAdapter) {
		Community community = CommunityManager.getInstance(getActivity()).getSupermarketInfo().getCommunity();
		User user = UserManager.getInstance(getActivity()).getUser();
		
		String url = DaowayApplication.BASE_URL +
				"/daoway/rest/promotion/manual_coupons";
		
		StringBuilder builder = new StringBuilder();
		builder.append(url);
		
		// An exception while appending leaves the query as built so far, and the request is still
		// sent with it.
		try {
			builder.append("?manualCity=");
			String city = community.getCity();
			builder.append(URLEncoder.encode(city, "UTF-8"));

			builder.append("&priceId=").append(mPriceId);
			
			if (user != null) {
				builder.append("&userId=").append(user.getUserId());
			}
			
			if (mService != null) {
				builder.append("&serviceId=").append(mService.getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		DownloadTask task = new DownloadTask();
		task.mUrl = builder.toString();
		task.mIsSimple = true;
		task.mTag = "getCoupons";
		task.mId = "getCoupons";
		task.cookieStatus = 2;
		
		DownloadCenter.getInstance(getActivity()).start(task, new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject obj) {

				// A missing data array keeps the previous coupons; otherwise the same list is
				// emptied and refilled in place.
				JSONArray dataArray = obj.optJSONArray("data");
				if (dataArray != null) {
					if (coupons != null) {
						coupons.clear();
					} else {
						coupons = new ArrayList<Coupon>();
					}
					Gson gson = new Gson();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject couponJson = dataArray.optJSONObject(i);
						Coupon coupon = gson.fromJson(couponJson.toString(), Coupon.class);
						coupons.add(coupon);
					}
				}
				
				if (isRefreshAdapter) {
					if (mCouponsAdapter != null) {
						mCouponsAdapter.notifyDataSetChanged();
					}
				} else {
					setCouponData(coupons);
				}
				
			}
			
			@Override
			public void onFail(String msg) {
				if (isRefreshAdapter) {
					MyToast.showToast(getActivity(), msg);
				} else {
					setCouponData(null);
				}
			}
		});
		
	}
	
	/**
	 * Lays out coupon chips in one row until the next chip would overflow. Each chip adds its text
	 * width plus 20dp, and the limit is the screen width minus 80dp; the chip that crosses the
	 * limit is not added. Example: with a 900px limit, a 60px margin and chips 300px wide, the
	 * running total goes 360, 720, then 1080, so two chips are added.
	 */
	private void setCouponData(ArrayList<Coupon> list) {
		if (mContext == null) {
			return;
		}
		if (list != null && list.size() > 0) {
			cp_layout.setVisibility(View.VISIBLE);
			couponLayout.setVisibility(View.VISIBLE);
			couponTvLayout.removeAllViews();
			
			int margin = DisplayUtil.dip2px(mContext, 20);
			int maxW = Util.getScreenWidth(mContext) - DisplayUtil.dip2px(getActivity(), 80);
			
			int n = 0;
			for (Coupon c : list) {
				View couponView = View.inflate(mContext, R.layout.textview_bg_service_coupon, null);
				TextView couponTv = (TextView)couponView.findViewById(R.id.tv_service_coupon);
				
				// Chip text is built from the coupon's minimum bill and its amount, each formatted
				// with df.
				String text = String.format("满%s减%s", df.format(c.getMinBill()), df.format(c.getBill()));
				couponTv.setText(text);
				n += getStringWidth(text, couponTv) + margin;
				if (n > maxW) {
					break;
				}
				couponTvLayout.addView(couponView);
			}
		} else {
			// An empty or null list hides only the coupon row; cp_layout stays as setPromotionData
			// left it.
			couponLayout.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Summarises the store promotion on one line and shows the recharge tip. Tiers without a
	 * priceId go into sb1 and tiers with one go into sb. flag records whether anything was shown,
	 * and only then is cp_layout made visible; this method never hides cp_layout.
	 */
	private void setPromotionData(JSONObject promotionObject) {
		boolean flag = false;
		promotionLayout.setVisibility(View.GONE);
		rechargeLayout.setVisibility(View.GONE);
      
      if (promotionObject != null) {
          Promotion promotion = new Gson().fromJson(promotionObject.toString(), Promotion.class);
          if (promotion != null) {
	          	// Stores the parsed promotion on mService, where showPromotionMoreDialog reads it
	          	// later; mService must already be set.
	          	mService.setPromotion(promotion);
	          	StringBuilder sb = new StringBuilder();
	          	StringBuilder sb1 = new StringBuilder();
	          	
	          	List<TotalReduceEntity> totalReduceEntities = promotion.getTotal_reduce();
	          	if (totalReduceEntities != null && totalReduceEntities.size() > 0) {
	          		for (TotalReduceEntity trt : totalReduceEntities) {
	          			if (TextUtils.isEmpty(trt.getPriceId())) {
	          				sb1.append(String.format("满%s减%s", 
		          					df.format(trt.getTotal()),
		          					df.format(trt.getReduce())));
	          				sb1.append(", ");
						} else {
							sb.append(String.format("满%s减%s", 
		          					df.format(trt.getTotal()),
		          					df.format(trt.getReduce())));
		          			sb.append(", ");
						}
	          		}
	          	}
	          	
	          	totalReduceEntities = promotion.getFirst_reduction();
	          	if (totalReduceEntities != null && totalReduceEntities.size() > 0) {
	          		for (TotalReduceEntity trt : totalReduceEntities) {
	          			// A first-order tier is shown in threshold form only when its threshold
	          			// exceeds both its own reduction and the current price; otherwise it is
	          			// shown as an immediate reduction. Example: at price 50, tier 100/20 gets
	          			// the threshold form and tier 30/10 gets the immediate form.
	          			if (ArithTool.sub(trt.getTotal(), trt.getReduce()) > 0 
	          					&& ArithTool.sub(trt.getTotal(), mPrice.getPrice()) > 0) {
	          				if (TextUtils.isEmpty(trt.getPriceId())) {
	          					sb1.append(String.format("新用户满%s减%s", 
	          							df.format(trt.getTotal()),
	          							df.format(trt.getReduce())));
	          					sb1.append(", ");
							} else {
								sb.append(String.format("新用户满%s减%s", 
		          						df.format(trt.getTotal()),
		          						df.format(trt.getReduce())));
	          					sb.append(", ");
							}
	          			} else {
	          				if (TextUtils.isEmpty(trt.getPriceId())) {
	          					sb1.append(String.format("新用户立减%s", 
	          							df.format(trt.getReduce())));
	          					sb1.append(", ");
							} else {
								sb.append(String.format("新用户立减%s", 
		          						df.format(trt.getReduce())));
	          					sb.append(", ");
							}
	          			}
	          		}
	          	}
	          	
	          	// sb is read only when sb1 produced nothing, so this line never mixes both kinds.
	          	// The group icon marks the sb1 text and the single icon marks the sb text;
	          	// showPromotionMoreDialog lists both kinds.
	          	String promotionStr = sb1.toString();
	          	if (!TextUtils.isEmpty(promotionStr)) {
	          		flag = true;
	          		promotionStr = promotionStr.substring(0, promotionStr.length() - 2);//去掉最后的逗号和空格
	          		pFirstText.setText(promotionStr);
	          		pFirstIv.setImageResource(R.mipmap.img_service_group_icon);
				} else if ( !TextUtils.isEmpty( promotionStr = sb.toString())) {
					flag = true;
	          		promotionStr = promotionStr.substring(0, promotionStr.length() - 2);//去掉最后的逗号和空格
	          		pFirstText.setText(promotionStr);
	          		pFirstIv.setImageResource(R.mipmap.img_service_single_icon);
				}
	          	
	          	promotionLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
	          	
	          	// The recharge tip ignores empty values and the literal text "null".
	          	String tips = promotion.getRecharge();
	          	if (!TextUtils.isEmpty(tips) && !"null".equals(tips)) {
	          		flag = true;
	          		rechargeLayout.setVisibility(View.VISIBLE);
	          		tvRecharge.setText(tips);
				} else {
					rechargeLayout.setVisibility(View.GONE);
				}
	      	}
	      } 
		
		if (flag) {
			cp_layout.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * 关联推荐数据
	 * @param itemId
	 */
	private void loadRecommendData(String itemId) {
		// The progress dialog opened here is closed by refreshRelatedList when the activity is
		// still attached, or by onFail.
		mProgressDialog.show();
		ServiceManager.getInstance(getActivity()).loadRelatedRecommendList(itemId, new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				if (getActivity() == null) {
					return;
				}
				
				JSONArray dataArray = obj.optJSONArray("data");
				// Parsed prices are merged into the service's price list by refreshRelatedList
				// rather than displayed directly.
				ArrayList<Price> relatePrices = new ArrayList<Price>();
				if (dataArray != null) {
					Gson gson = new Gson();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject priceObject = dataArray.optJSONObject(i);
						Price price = gson.fromJson(priceObject.toString(), Price.class);
						relatePrices.add(price);
					}
				}
				
				refreshRelatedList(relatePrices);
			}
			
			@Override
			public void onFail(String msg) {
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
				
				MyToast.showToast(getActivity(), msg);
			}
		});
	}
	
	/**
	 * Fills the first page from mPrice and mService, which must both be non-null. It branches
	 * between the flash-sale layout, used when both the event start and the remaining time are
	 * set, and the normal price layout with its tag line. It then sets the ordering notice,
	 * appointment time, favourite state, shop summary and latest comment, starts the
	 * recommendation, similar and time lookups, and schedules the out-of-range warning.
	 */
	private void setContentData() {
		
		noDataLayout.setVisibility(View.GONE);
		
		LoadVideoInfo(mPrice.getVdUrl(),mPrice.getVdLen());
		
		String categoryId = mService.getCategoryId();
		// Category ids starting with "4" hide the earliest-time row further down.
		isFengwu = categoryId != null && categoryId.startsWith("4");
		
		ImageLoader.getInstance().displayImage(mPrice.getPicUrl(), ivPic, options);
		tvName.setText(mPrice.getName());
		
		String desc = mPrice.getDescription();
		if (TextUtils.isEmpty(desc) || TextUtils.equals("null", desc)) {
			desc = "";
		}
		
		tvDesc.setText(desc);
		
		// The line count is known only after layout, so the check runs in a posted runnable. More
		// than 15 lines collapses the text to 15 lines with the shade and the expand button. The
		// text is then reset to the raw description, cut short when a line break sits where the
		// fifteenth line starts.
		tvDesc.post(new Runnable() {
			
			@Override
			public void run() {
				int lineCount = tvDesc.getLineCount();
				if (lineCount > 15) {
					tvDesc.setMaxLines(15);
					btnDescCheck.setVisibility(View.VISIBLE);
					ivDescShade.setVisibility(View.VISIBLE);
					btnDescCheckTv.setText("点击展开全部");
					btnDescCheckIv.setRotation(0);
					
					String description = mPrice.getDescription();
					int index = tvDesc.getLayout().getLineStart(14);
					String textStr = String.valueOf(description.charAt(index));
					if (TextUtils.equals("\n", textStr)) {
						description = description.substring(0, index - 1);
					}
					tvDesc.setText(description);
				} else {
					ivDescShade.setVisibility(View.GONE);
					btnDescCheck.setVisibility(View.GONE);
				}
			}
		});
		
		// The table is a bold, gray-topped header row followed by one row per tariff with its name
		// and its formatted price plus unit.
		ArrayList<Price> tariffs = mPrice.getTariffs();
		if (tariffs != null && tariffs.size() > 0) {
			tariffsLayout.setVisibility(View.VISIBLE);
			tariffsItemLayout.removeAllViews();
			
			View view = View.inflate(getActivity(), R.layout.item_price_info_tariffs_item, null);
			LinearLayout itemLayout = (LinearLayout)view.findViewById(R.id.item_tariffs_layout);
			TextView nameTv = (TextView)view.findViewById(R.id.item_tariffs_tv_name);
			TextView priceTv = (TextView)view.findViewById(R.id.item_tariffs_tv_price);
			nameTv.setPadding(0, 0, 0, 0);
			priceTv.setPadding(0, 0, 0, 0);
			
			nameTv.setText("收费项目");
			priceTv.setText("价格");
			nameTv.getPaint().setFakeBoldText(true);
			priceTv.getPaint().setFakeBoldText(true);
			
			itemLayout.getLayoutParams().height = DisplayUtil.dip2px(getActivity(), 35);
			itemLayout.setBackgroundResource(R.drawable.view_shape_r3_top_gray_bg);
			
			tariffsItemLayout.addView(view);
			
			for (Price item : tariffs) {
				view = View.inflate(getActivity(), R.layout.item_price_info_tariffs_item, null);
				nameTv = (TextView)view.findViewById(R.id.item_tariffs_tv_name);
				priceTv = (TextView)view.findViewById(R.id.item_tariffs_tv_price);
				nameTv.setText(item.getName());
				priceTv.setText(String.format("%s%s", 
						df.format(item.getPrice()),
						item.getUnit()));
				
				tariffsItemLayout.addView(view);
			}
			
			// More than 8 tariffs gives at least 10 rows including the header. The table is
			// collapsed to the header plus the first 8 tariffs plus 30dp of room for the shade and
			// button, and the full height is kept in the tag for the expand button. Example: nine
			// 40px rows collapse to 360px plus 30dp.
			if (tariffs.size() > 8) {
				ivTariffsShade.setVisibility(View.VISIBLE);
				ivTariffsShade1.setVisibility(View.VISIBLE);
				btnTariffsCheck.setVisibility(View.VISIBLE);
				tariffsItemLayout.post(new Runnable() {

					@Override
					public void run() {
						// 记录完整高度，折叠后只显示前9行
						tariffsItemLayout.setTag(tariffsItemLayout.getMeasuredHeight());
						int h = 0;
						for (int i = 0; i < tariffsItemLayout.getChildCount(); i++) {
							if (i > 8) {
								break;
							}
							View chileView = tariffsItemLayout.getChildAt(i);
							int height = chileView.getMeasuredHeight();
							h += height;
						}
						
						FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tariffsItemLayout.getLayoutParams();
						layoutParams.height = h + DisplayUtil.dip2px(getActivity(), 30);
						tariffsItemLayout.setLayoutParams(layoutParams);
					}
				});
			} else {
				ivTariffsShade.setVisibility(View.GONE);
				ivTariffsShade1.setVisibility(View.GONE);
				btnTariffsCheck.setVisibility(View.GONE);
			}
			
		} else {
			tariffsLayout.setVisibility(View.GONE);
		}
		
		// The price's promotion message, link title and link URL feed the clickable promotion
		// line.
		setPromotionLink(mPrice.getPromotionMsg(), mPrice.getPromotionLinkTitle(), mPrice.getPromotionLinkUrl());
		
		String eventStartTime = mPrice.getEventStartTime();
		String remainingTime = mPrice.getRemainingTime();
		if (!TextUtils.isEmpty(eventStartTime) && !TextUtils.isEmpty(remainingTime)) {//秒杀
			// Flash sale active: the regular price block and tag are hidden, and the sale price,
			// struck-through original price, sales count and service minutes fill the sale block.
			priceLayout.setVisibility(View.GONE);
			tvPriceTag.setVisibility(View.GONE);
			
			seckillLayout.setVisibility(View.VISIBLE);
			tvSeckillStartTime.setVisibility(View.GONE);
			tvSeckillPrice.setText(df.format(mPrice.getPromotionPrice()));
			tvSeckillPriceUnit.setText(mPrice.getPriceUnit());
			
			// The original price appears only when it exceeds the sale price by more than 0.01;
			// otherwise the field is emptied.
			if (mPrice.getOriginalPrice() - mPrice.getPromotionPrice() > 0.01) {
				String originPStr = String.format("原价%s元", df.format(mPrice.getOriginalPrice()));
				SpannableStringBuilder builder = new SpannableStringBuilder(originPStr);
				StrikethroughSpan strikethrough = new StrikethroughSpan();
				builder.setSpan(strikethrough, 0, originPStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				tvSeckillOriginalPrice.setText(builder);
			} else {
				tvSeckillOriginalPrice.setText("");
			}
			
			int salesNum = mPrice.getSalesNum();
			if (salesNum == 0) {
				tvSeckillSales.setText("");
			} else {
				tvSeckillSales.setText(String.format(Locale.CHINA, "已售%d单", salesNum));
			}
			
			String serviceTime = mPrice.getServiceTime();
			if (!TextUtils.isEmpty(serviceTime) && !"null".equals(serviceTime)) {
				tvSeckillServiceTime.setVisibility(View.VISIBLE);
				tvSeckillServiceTime.setText(String.format("%s分钟", serviceTime));
			} else {
				tvSeckillServiceTime.setVisibility(View.GONE);
			}
			

			// remainingTime is read as H:M:S. Example: "01:02:03" gives 3600 + 120 + 3 = 3723
			// seconds and a countdown of 3,723,500ms with a 1000ms interval.
			String[] timeArr = remainingTime.split(":");
			int timeS = Integer.parseInt(timeArr[0]) * 60 * 60 + Integer.parseInt(timeArr[1])* 60 + Integer.parseInt(timeArr[2]);
			
			mTimer = new MyCountDownTimer((timeS * 1000) + 500, 1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {
					// Example: 3,723,400ms left gives 3723s, so h = 1, m = 123 / 60 = 2 and s = 3,
					// shown as 01, 02 and 03; single digits get a leading zero.
					long time = millisUntilFinished / 1000;
					long h = time / 60 / 60;
					long m = time % (60 * 60) / 60;
					long s = time % 60;
					tvSeckillTimeHour.setText(h > 9 ? String.valueOf(h) : String.format(Locale.CHINA, "0%d", h));
					tvSeckillTimeMinute.setText(m > 9 ? String.valueOf(m) : String.format(Locale.CHINA, "0%d", m));
					tvSeckillTimeSecond.setText(s > 9 ? String.valueOf(s) : String.format(Locale.CHINA, "0%d", s));
				}
				
				@Override
				public void onFinish() {
					// When the sale countdown ends, the item is fetched again so the page shows
					// the state after the sale.
					loadPriceInfo(mPriceId);
				}
			};
			
			mTimer.start();
			
		} else {
			// A start time without a remaining time shows the "starts at" text with the start
			// time, while the sale block stays hidden.
			if (!TextUtils.isEmpty(eventStartTime) && TextUtils.isEmpty(remainingTime)) {
				tvSeckillStartTime.setVisibility(View.VISIBLE);
				tvSeckillStartTime.setText(String.format("将于%s开始", eventStartTime));
			} else {
				tvSeckillStartTime.setVisibility(View.GONE);
			}
			
			seckillLayout.setVisibility(View.GONE);
			
			refreshPriceLaout();
			
			// Services that allow direct calls show no sales count; otherwise a zero count shows
			// nothing.
			if (mService.isAllowDirectCall()) {
				tvSales.setText("");
			} else {
				int salesNum = mPrice.getSalesNum();
				if (salesNum == 0) {
					tvSales.setText("");
				} else {
					tvSales.setText(String.format(Locale.CHINA, "已售%d单", salesNum));
				}
			}
			
			//满减免费
			double fullMoney = ArithTool.round(mService.getNoFixFeePrice());
			double fr = ArithTool.round(mService.getFixFee());
			double maxMoney = ArithTool.round(mService.getMinBuyPrice());
			// The tag line takes the first matching rule: minimum quantity, free visit fee above a
			// threshold, a flat visit fee, then a shop minimum purchase. Example: minBuyNum "3"
			// with unit 元/小时 gives a three-hours minimum text; minBuyNum 1, threshold 100, fee 20
			// and price 60 give the fee-waived-above-100 text. An unparsable minBuyNum stays 1.
			int minBuyNum = 1;
			try {
				minBuyNum = Integer.parseInt(mPrice.getMinBuyNum());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if (minBuyNum > 1) {
				String priceUnitStr = mPrice.getPriceUnit();
				String unitStr = "";
				// The part after "/" names the counted unit; without a slash, the count is shown
				// with no unit.
				if (!TextUtils.isEmpty(priceUnitStr) && priceUnitStr.contains("/")) {
					unitStr = priceUnitStr.split("/")[1];
				}
				tvPriceTag.setText(String.format(Locale.CHINA, "%d%s起订", minBuyNum, unitStr));
				tvPriceTag.setVisibility(View.VISIBLE);
			} else if (fullMoney > ArithTool.mul(mPrice.getPrice(),minBuyNum) && fr > 0.009) {
				tvPriceTag.setText(String.format(Locale.CHINA, "满%s免%s元上门费", df.format(fullMoney), df.format(fr)));
				tvPriceTag.setVisibility(View.VISIBLE);
			} else if (fr > 0.009 && fullMoney == 0) {
				tvPriceTag.setText(String.format(Locale.CHINA, "另需%s元上门费", df.format(fr)));
				tvPriceTag.setVisibility(View.VISIBLE);
			} else if (maxMoney > 0 && ArithTool.sub(maxMoney, mPrice.getPrice()) > 0) {
				tvPriceTag.setText(String.format(Locale.CHINA, "店铺满%s元起购", df.format(maxMoney)));
				tvPriceTag.setVisibility(View.VISIBLE);
			} else {
				tvPriceTag.setVisibility(View.GONE);
			}
		}
		
		// The ordering notice shows only when it has non-blank text other than "null"; the shop
		// separator line is hidden while it shows.
		String orderingNotice = mService.getOrderingNotice();
		if (!TextUtils.isEmpty(orderingNotice) && !TextUtils.isEmpty(orderingNotice.trim())
				&& !"null".equals(orderingNotice)) {
			descLayout.setVisibility(View.VISIBLE);
			textServiceShopDesc.setText(orderingNotice);
			textServiceShopDesc.setMaxLines(500);
			textServiceShopDesc.invalidate();//刷新预定须知
			shopLine.setVisibility(View.GONE);
		} else {
			shopLine.setVisibility(View.VISIBLE);
			descLayout.setVisibility(View.GONE);
		}
		
		// The host receives the service, the price and the first-load flag after the page is
		// filled.
		if (getActivity() instanceof ServicePriceDetailsActivity) {
			ServicePriceDetailsActivity activity = (ServicePriceDetailsActivity)getActivity();
			activity.setData(mService, mPrice, isFirstLoadSlavePrice);
		}

		if (isFengwu) {
			tvEarliestTimeLayout.setVisibility(View.GONE);
			tvEarliestTime.setText("");
		} else {
			tvEarliestTimeLayout.setVisibility(View.VISIBLE);
			refreshAppointTimeView();
		}
		
		refreshFavoriteStatus();//刷新收藏状态
		refreshBuyState();
		// Recommendations are fetched for every loaded item, and the result is merged into the
		// service's price list.
		loadRecommendData(mPrice.getId());
		
		// Quick items hide the shop line and the shop row, and skip the comment and similar-item
		// sections.
		if (mPrice.isQuick()) {
			shopLine.setVisibility(View.GONE);
			shopNameLayout.setVisibility(View.GONE);
		} else {
		
			String serviceTitle = mService.getTitle();
			// The service title is placed inside a red font tag and rendered through
			// Html.fromHtml.
			tvShopName.setText(Html.fromHtml("此服务由<font color=\"#E63020\">" + serviceTitle + "</font>提供"));
			String positive = mPrice.getPositiveCommentRate();
			// Missing, "--" or "null" ratings show the no-rating text; a missing order-taking rate
			// shows 0%.
			if (TextUtils.isEmpty(positive) || "--".equals(positive) || "null".equals(positive)) {
				tvShopCommentRate.setText("暂无评价");
			} else {
				String tips = String.format("好评%s", positive);
				tvShopCommentRate.setText(tips);
			}
			
			String orderTakingRatio = mPrice.getOrderTakingRate();
			if (TextUtils.isEmpty(orderTakingRatio) || "--".equals(orderTakingRatio) || "null".equals(orderTakingRatio)) {
				tvShopOrderRate.setText("接单率0%");
			} else {
				String oTips = String.format("接单率%s", orderTakingRatio);
				tvShopOrderRate.setText(oTips);
			}
			
			// Only the last comment is rendered, using CommentAdapter's row view. Tapping it, like
			// the all-comments button, switches the host to tab 2.
			Comment comment = mService.getLastComment();
			commentItemView.removeAllViews();
			if (comment != null) {
				tvCommentCount.setText(String.format(Locale.CHINA, "%d条评论", mService.getCommentCount()));
				
				ArrayList<Comment> comments = new ArrayList<Comment>();
				comments.add(comment);
				CommentAdapter adapter = new CommentAdapter(getActivity(), comments, 2, null);
				View chileView = adapter.getView(0, null, null);
				commentItemView.addView(chileView);
				
				chileView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (getActivity() instanceof ServicePriceDetailsActivity) {
							((ServicePriceDetailsActivity)getActivity()).changeTab(2);
						}
					}
				});
				
				commentView.setVisibility(View.VISIBLE);
			} else {
				commentView.setVisibility(View.GONE);
			}
			loadSimilar(mPrice.getId());
		}
		
		tvServiceName.setText(mPrice.getName());
		
		// After 500ms, warns with the community name when the service is outside its distance
		// scope.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!mService.isInDistanceScope()) {
					CommunityManager communityManager = CommunityManager.getInstance(getActivity());
					Community community = communityManager.getSupermarketInfo().getCommunity();
					if (community != null) {
						String message = String.format("抱歉！您的地址“%s”已超出该商家设定的服务范围。该商家可能暂时无法为您提供服务。",
									community.getName());
						MyToast.showToast(getActivity(), message, Toast.LENGTH_LONG);
					}
				}
			}
		}, 500);
		
	}
	
	/**
	 * Chooses the appointment time to show, then asks loadAppointTime for real slots. Without a
	 * preset it uses the technician's next time, else the service's, else two hours from now. With
	 * a preset, appointTime is parsed and shown with a relative day label; a parse failure falls
	 * back to the service's next time.
	 */
	private void refreshAppointTimeView() {
		// Seconds and milliseconds are literal text in this pattern, so formatted times always end
		// in :00.000 and parsed strings must end the same way.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:00.000", Locale.CHINA);
		if (TextUtils.isEmpty(selectedAppointTime)) {
			long appointmentTime = 0;
			if (mTechnician != null) { //指定技师和时间
				appointmentTime = mTechnician.getNextAppointTime();
			} 
			
			if (appointmentTime <= 0) {
				appointmentTime = mService.getNextAppointTime();
			}
			
			if (appointmentTime <= 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.HOUR_OF_DAY, 2);
				appointmentTime = calendar.getTimeInMillis();
			}
			appointTime = format.format(new Date(appointmentTime));
			ReservationTimeUtil util = new ReservationTimeUtil();
			String nextTime = util.getNextTime(appointmentTime);
			tvEarliestTime.setText(nextTime);
			tvZjkyTime.setVisibility(View.VISIBLE);
			
			loadAppointTime();
			
		} else { //已指定预约时间时格式化预约时间
			try {
				Date date = format.parse(appointTime);
				if (date != null) {
					String dayStr = getRelativeDayName(date);
					// getRelativeDayName returns 今天, 明天 or the letter E. Inside this pattern, E
					// becomes the weekday name, while the Chinese words are copied as literal
					// text.
					format = new SimpleDateFormat("M月d日(" + dayStr + ") HH:mm", Locale.CHINA);
					setSelectedTime(format.format(date), appointTime, null);
				}
			} catch (Exception e) {
				appointTime = format.format(new Date(mService.getNextAppointTime()));
				ReservationTimeUtil util = new ReservationTimeUtil();
				String nextTime = util.getNextTime(mService.getNextAppointTime());
				tvEarliestTime.setText(nextTime);
			}	
			loadAppointTime();
		}
	}
	
	private void refreshPriceLaout() {
		
		// Group names count only when they are non-null, not the text "null" and not empty; they
		// show only on a first load.
		boolean hasTag = group_id != null && !"null".equals(group_id) && !TextUtils.isEmpty(group_id);
		boolean isShowGroupName = isFirstLoadSlavePrice && hasTag;
		String groupName = group_id;
		if (isShowGroupName) {
			tvName.setText(groupName);
		} else {
			tvName.setText(mPrice.getName());
		}
		
		boolean showAppointmentLayout = false; //能否显示预约组件
		// Appointment-only display needs appointment support and a price that reaches the
		// appointment minimum bill. In that case the appointment layout with its three guarantees
		// replaces the price, and tvTs shows only for prices above 0.009.
		if (mService.getSupportAppointment() == 1) {
			showAppointmentLayout = getPriceMinBill();
			if (showAppointmentLayout) {
				appointmentLayout.setVisibility(View.VISIBLE);
				if (mPrice.getPrice() > 0.009) {
					tvTs.setVisibility(View.VISIBLE);
				}
				tvGuarantee1.setVisibility(View.VISIBLE);
				ivGuarantee1.setVisibility(View.VISIBLE);
				tvGuarantee2.setVisibility(View.VISIBLE);
				ivGuarantee2.setVisibility(View.VISIBLE);
				tvGuarantee3.setVisibility(View.VISIBLE);
				ivGuarantee3.setVisibility(View.VISIBLE);
			} else {
				appointmentLayout.setVisibility(View.GONE);
			}
		} else {
			// Items without appointment support show the service's guarantee items instead.
			setGuarantee(mService);
		}
		String eventStartTime = mPrice.getEventStartTime();
		String remainingTime = mPrice.getRemainingTime();
		//可预约或秒杀时不显示价格
		if (!showAppointmentLayout 
				&& (TextUtils.isEmpty(eventStartTime) || TextUtils.isEmpty(remainingTime))) {
			
			// Prices at or below 0.009 count as zero, and the price block is hidden.
			if (mPrice.getPrice() > 0.009) {
				//显示组合名称时不显示原价和预计服务时间；显示服务时间时不显示原价
				boolean isShowOldPrice = !isShowGroupName;
				
				String serviceTime = mPrice.getServiceTime();
				if (!isShowGroupName && !TextUtils.isEmpty(serviceTime) && !"null".equals(serviceTime)) {
					tvPriceServiceTime.setVisibility(View.VISIBLE);
					tvPriceServiceTime.setText(String.format("%s分钟", serviceTime));
					isShowOldPrice = false;
				} else {
					tvPriceServiceTime.setVisibility(View.GONE);
				}
				
				priceLayout.setVisibility(View.VISIBLE);
				
				// A tariff chosen in refreshSlavePriceView sets skuPrice, which then replaces the
				// base price here.
				if (mPrice.getSkuPrice() > 0.009) {
					tvPrice.setText(df.format(mPrice.getSkuPrice()));
				} else {
					tvPrice.setText(df.format(mPrice.getPrice()));
				}
				
				String unit = mPrice.getSkuUnit();
				// With the group name shown, the unit reads as a starting price: 元/次 becomes 元起/次.
				if (isShowGroupName && !TextUtils.isEmpty(unit)
						&& unit.startsWith("元")) {
					unit = unit.replaceFirst("元", "元起");
				}
				tvPriceUnit.setText(unit);
				// The original price is struck through only when neither the group name nor the
				// service minutes are shown and it exceeds the price by more than 0.01.
				if (isShowOldPrice 
						&& (mPrice.getOriginalPrice() - mPrice.getPrice()) > 0.01) {
					tvOriginalPrice.setText(String.format("原价%s元", df.format(mPrice.getOriginalPrice())));
					tvOriginalPrice.setVisibility(View.VISIBLE);
					tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); 
				} else {
					tvOriginalPrice.setVisibility(View.GONE);
				}
			} else {
				//如果当前价格为0，不显示价格即可
				priceLayout.setVisibility(View.GONE);
			}
		} else {
			priceLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 刷新选择的子项（规格）价格
	 * @param quantity 数量
	 * @param tariffName 规格名称
	 */
	public void refreshSlavePriceView(int quantity, String tariffName) {
		if (mTechnician != null && techPrices != null && techPrices.size() > 0) {
			
			tvServiceName.setText(mPrice.getName());
			tvServiceCount.setText("");
			
			if (similarList == null) {
				similarList = new ArrayList<Price>();
			} else {
				similarList.clear();
			}
			
			similarList.addAll(techPrices);
			serviceNameLayout.setVisibility(View.VISIBLE);
			tvServiceTechName.setText(mTechnician.getName());
			tvServiceNameText.setText("更多项目");
		} else {
			boolean hasShowAddCartView = false;	
			if (getActivity() instanceof ServicePriceDetailsActivity) {
				ServicePriceDetailsActivity activity = (ServicePriceDetailsActivity)getActivity();
				// The selected flag passed to the host is the inverse of the first-load flag.
				hasShowAddCartView = activity.hasShowAddCartView(false);
				activity.setSelectedItem(!isFirstLoadSlavePrice);
			}
			
			String serviceName = mPrice.getName();
			String serviceCount = "";
			
			if (hasShowAddCartView) {
				serviceNameLayout.setVisibility(View.VISIBLE);
				if (isFirstLoadSlavePrice) {
					tvServiceNameText.setText("请选择项目");
					tvServiceStatusText.setText("选择");
				} else {
					// Example: quantity 1 with minBuyNum "3" displays as ×3.
					int priceCount = getPriceCount(mPrice, quantity);
					if (!TextUtils.isEmpty(tariffName)) {
						//设置规格对应的价格
						ArrayList<Price> tariffs = mPrice.getTariffs();
						// The first tariff whose name matches sets the sku price; no match leaves
						// the previous skuPrice in place.
						for (Price p : tariffs) {
							if (TextUtils.equals(p.getName(), tariffName)) {
								mPrice.setSkuPrice(p.getPrice());
								break;
							}
						}
						serviceName = String.format(Locale.CHINA, "%s,%s", serviceName, tariffName);
					}
					
					serviceCount = String.format(Locale.CHINA, "×%d", priceCount);
					tvServiceNameText.setText("选择项目");
					tvServiceStatusText.setText("已选");
				}
			} else {
				tvServiceNameText.setText("同类项目");
				
				loadServiceData(mPriceId);
			}
			
			tvServiceName.setText(serviceName);
			tvServiceCount.setText(serviceCount);
			
			refreshPriceLaout();
		}
	}
	
	private int getPriceCount(Price price) {
		return getPriceCount(price, price.getQuantity());
	}
	
	/**
	 * Returns the larger of quantity and the parsed minimum buy number, which defaults to 1 when
	 * it cannot be parsed. Example: quantity 1 with minimum "3" gives 3, quantity 5 gives 5, and
	 * quantity 0 with minimum "abc" gives 1.
	 */
	private int getPriceCount(Price price, int quantity) {
		int priceCount = 1;
		try {
			priceCount = Integer.parseInt(price.getMinBuyNum());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return quantity < priceCount ? priceCount : quantity;
	}
	
	/**
	 * Compares month and day only: today's MM-dd gives 今天, tomorrow's gives 明天, and anything else
	 * returns the pattern letter E for the caller's SimpleDateFormat. Because the year is ignored,
	 * the same month and day in another year also match.
	 */
	private String getRelativeDayName(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.CHINA);
		Calendar calendar = Calendar.getInstance();
		String current = sdf.format(calendar.getTime());
		String target = sdf.format(date);
		
		if (TextUtils.equals(current, target)) {
			return "今天";
		}
		
		calendar.add(Calendar.DATE, 1);
		String next = sdf.format(calendar.getTime());
		if (TextUtils.equals(next, target)) {
			return "明天";
		}
		
		return "E";
	}
	
	private void LoadVideoInfo(String url,int len) {
		// Only URLs starting with "http" show the play button, which covers https as well; the
		// button is labelled with the video length.
		if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
			btnPlayVideo.setVisibility(View.GONE);
		} else {
			btnPlayVideo.setVisibility(View.VISIBLE);
			btnPlayVideo.setText(getTime(len));
		}
	}
	
	/**
	 * 
	 * @param second 传进来的数据是秒
	 * @return minute:second
	 */
	private String getTime(int second) {

		// Example: 125 seconds gives minute 2 and second 5, printed as 02'05" with getType padding
		// each part to two digits.
		int minute = second/60;
		second = second%60;

		return String.format("%s'%s\"", getType(minute), getType(second));
	}
	
	private String getType(int time) {
		return time < 10 ? "0" + time : String.valueOf(time);
	}
	
	
	private boolean getPriceMinBill() {
		// True when the price reaches the service's appointment minimum bill; equal values, such
		// as 80 and 80, count as reaching it.
		double mbp = ArithTool.sub(mPrice.getPrice(), mService.getAppointmentMinBill());
		
		return mbp >= 0;
	}
	
	/**
	 * -1 means no choice yet. The similar dialog then preselects the row matching mPriceId, and
	 * its dismiss listener resets this back to -1.
	 */
	private int selectedItem = -1;
	/**
	 * Controls the group-name title, the "please choose" selector text and the selected flag sent
	 * to the host.
	 */
	private boolean isFirstLoadSlavePrice = true; //是否是第一次加载主项
	
	/**
	 * 刷新同类项目
	 * @param pid
	 */
	private void loadServiceData(String pid) {
		ServiceManager.getInstance(getActivity()).loadServiceSimilar(pid, new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				JSONArray array = obj.optJSONArray("data");
				// At least two entries are needed to show the selector; one or none hides the row
				// and leaves similarList as it was.
				if (array != null && array.length() > 1) {
					if (similarList == null) {
						similarList = new ArrayList<Price>();
					} else {
						similarList.clear();
					}
					
					Gson gson = new Gson();
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.optJSONObject(i);
						Price price = gson.fromJson(jsonObject.toString(), Price.class);
						similarList.add(price);
					}
					serviceNameLayout.setVisibility(View.VISIBLE);
				} else {
					serviceNameLayout.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onFail(String msg) {
				MyToast.showToast(getActivity(), msg);
			}
		});
	}
	
	/**
	 * 刷新相似推荐项目
	 * @param priceId
	 */
	private void loadSimilar(String priceId) {
		// Requests similar prices with a count argument of 6. A non-empty result fills the
		// three-column grid, sized to its content; an empty one hides the section.
		ServiceManager.getInstance(getActivity()).loadPriceSimilar(priceId, 6, new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				JSONArray priceArray = obj.optJSONArray("data");
				if (priceArray != null && priceArray.length() > 0) {
					ArrayList<Price> prices = new ArrayList<Price>();
					Gson gson = new Gson();
					for (int i = 0; i < priceArray.length(); i++) {
						JSONObject priceObject = priceArray.optJSONObject(i);
						Price price = gson.fromJson(priceObject.toString(), Price.class);
						prices.add(price);
					}
					
					
					otherLayout.setVisibility(View.VISIBLE);
					mGridView.setAdapter(new MyBaseAdapter(prices));
					setGridViewHeightBasedOnChildren(getActivity(), mGridView);
				} else {
					otherLayout.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onFail(String msg) {
				MyToast.showToast(getActivity(), msg);
			}
		});
	}
	
	
	/**
	 * Asks for appointable slots for the service, default address, price and quantity, then picks
	 * the time to show and loads technicians for that time.
	 */
	private void loadAppointTime() {
		Address address = CommunityManager.getInstance(getActivity()).getDefaultAddress();
		int minBuyNum = 1;
		try {
			minBuyNum = Integer.parseInt(mPrice.getMinBuyNum());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// A parsed minimum of 0 or below is raised to 1.
		minBuyNum = 1 > minBuyNum ? 1 : minBuyNum;
		
		String serviceId = mService.getId();
		String priceId = mPrice.getPriceId();
		ServiceManager.getInstance(getActivity()).loadAppointableTimes(
				serviceId, address, priceId, minBuyNum, null, new MyDownloadListener() {

					@Override
					public void onSuccess(JSONObject obj) {
						
						JSONArray datesArray = obj.optJSONArray("data");
						
						// 取第一个可约时间；若已指定时间且可约，则取指定时间
						String selectedTime = null;
						if (datesArray != null) {
							Gson gson = new Gson();
							// The scan skips busy days and busy slots. Each slot string is built
							// in the same yyyy-MM-dd HH:mm:00.000 shape as the preset, so plain
							// string equality decides the match; without a match, the first free
							// slot stays selected.
							dateLoop:
							for (int i = 0; i < datesArray.length(); i++) {
								JSONObject dateObject = datesArray.optJSONObject(i);
								AppointableTimes aTimes = gson.fromJson(dateObject.toString(), AppointableTimes.class);

								if (!aTimes.isBusy()) {
									SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
									for (MyTimes mTimes : aTimes.getTimes()) {
										if (!mTimes.isBusy()) {
											String atime = String.format("%s %s:00.000", 
													format.format(new Date(aTimes.getDate())), 
													mTimes.getTime());
											if (selectedTime == null) {
												selectedTime = atime;
											}
											
											if (TextUtils.isEmpty(selectedAppointTime)) {
												break dateLoop;
											} else {
												if (TextUtils.equals(atime, selectedAppointTime)) {
													selectedTime = atime;
													break dateLoop;
												}
											}
										}
									}
								}
							}
						}
						
						// The chosen slot becomes appointTime, is shown through
						// ReservationTimeUtil, and drives the technician lookup.
						if (selectedTime != null) {
							appointTime = selectedTime;
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:00.000", Locale.CHINA);
							String atime = selectedTime;
							try {
								Date date = format.parse(atime);
								if (date != null) {
									long time = date.getTime();
									ReservationTimeUtil util = new ReservationTimeUtil();
									String nextTime = util.getNextTime(time);
									tvEarliestTime.setText(nextTime);
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
							loadTechnicianList(selectedTime);
							
						} else {
							//无可约时间
							setSelectedTime("暂不可约", null, null);
							setTechIconView(null);
							MyToast.showToast(getActivity(), 
									"抱歉，该项目在当前位置暂无可约技师", 
									Toast.LENGTH_LONG);
						}
					}

					@Override
					public void onFail(String msg) {
						// On failure, technicians are still loaded for the current appointTime.
						loadTechnicianList(appointTime);
					}
				});
	}
	
	/**
	 * Only services that allow choosing a technician query the available technicians for the given
	 * time; other services clear the icons. The result always reaches setTechIconView: a possibly
	 * empty list on success and null on failure.
	 */
	private void loadTechnicianList(String appointTime) {
		if (getActivity() == null) {
			return;
		}
		
		boolean isCanChooseTechnician = mService.isCanChooseTechnician();
		if (!isCanChooseTechnician) {
			setTechIconView(null);
			return;
		}
		
		Address address = CommunityManager.getInstance(getActivity()).getDefaultAddress();
		
		String techId = null;
		if (mTechnician != null) {
			techId = mTechnician.getDwid();
		}
		int minBuyNum = 1;
		try {
			minBuyNum = Integer.parseInt(mPrice.getMinBuyNum());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// A parsed minimum of 0 or below is raised to 1, as in loadAppointTime.
		minBuyNum = 1 > minBuyNum ? 1 : minBuyNum;
		
		ServiceManager.getInstance(getActivity()).loadAvalibleTechnician(mService.getId(),
				appointTime, address,
				mPriceId, minBuyNum, techId, new MyDownloadListener() {
					
					@Override
					public void onSuccess(JSONObject obj) {
						JSONObject dataJson = obj.optJSONObject("data");
						ArrayList<Technician> technicianList = new ArrayList<Technician>();
						if (dataJson != null) {
							JSONArray techArray = dataJson.optJSONArray("technicianList");

							if (techArray != null) {
								ArrayList<Technician> technicians = new ArrayList<Technician>();
								Gson gson = new Gson();
								for(int i = 0; i < techArray.length(); i++) {
									JSONObject tecObj = techArray.optJSONObject(i);
									Technician tec = gson.fromJson(tecObj.toString(), Technician.class);
									technicians.add(tec);
								}
								technicianList.addAll(technicians);
							}
						}
						
						setTechIconView(technicianList);
					}
					
					@Override
					public void onFail(String msg) {
						setTechIconView(null);
					}
				});
	}
	
	/**
	 * Redraws the technician icons and the row label. A preset technician found in the list shows
	 * alone with its name. A preset technician missing from a non-null list triggers a warning, up
	 * to five other icons and clearTech. A preset technician with a null list shows its own photo.
	 * Without a preset technician, up to five listed icons are shown.
	 */
	private void setTechIconView(ArrayList<Technician> technicianList) {
		if (getActivity() == null) {
			return;
		}
		
		if (serviceTechLayout == null) {
			return;
		}
		
		serviceTechLayout.removeAllViews();
		if (mTechnician != null) {
			boolean isFind = false;
			if (technicianList != null) {
				for (int i = 0; i < technicianList.size(); i++) {
					Technician tech = technicianList.get(i);
					// Technicians are matched by their name and sex joined as text, not by id.
					if (TextUtils.equals(String.format("%s%s", tech.getName(), tech.getSex()), 
							String.format("%s%s", mTechnician.getName(), mTechnician.getSex()))) {
						ImageView techIcon = createTechImageView(tech.getPhotoURL());
						serviceTechLayout.addView(techIcon);
						tvServiceTechName.setText(tech.getName());
						isFind = true;
						break;
					}
				}
				
				if (!isFind) {
					String message = String.format("技师\"%s\"正忙或此时距您较远，已为您重新推荐技师", mTechnician.getName());
					MyToast.showToast(getActivity(), message);
					
					if (technicianList.size() > 0) {
						for (int i = 0; i < technicianList.size(); i++) {
							// The index check stops after five icons, at indices 0 to 4.
							if (i > 4) {
								break;
							}
							ImageView techIcon = createTechImageView(technicianList.get(i).getPhotoURL());
							serviceTechLayout.addView(techIcon);
						}
						
						// A name appears only when exactly one technician is listed.
						if (technicianList.size() == 1) {
							tvServiceTechName.setText(technicianList.get(0).getName());
						}else{
							tvServiceTechName.setText("");
						}
						
					} else {
						tvServiceTechName.setText("");
					}
					
					// The preset technician is dropped here and in the host, so later lookups run
					// without it.
					clearTech();
				}
				
			} else {
				ImageView techIcon = createTechImageView(mTechnician.getPhotoURL());
				serviceTechLayout.addView(techIcon);
				tvServiceTechName.setText(mTechnician.getName());
			}
		} else {
			if (technicianList != null) {
				for (int i = 0; i < technicianList.size(); i++) {
					if (i > 4) {
						break;
					}
					ImageView techIcon = createTechImageView(technicianList.get(i).getPhotoURL());
					serviceTechLayout.addView(techIcon);
				}
				if (technicianList.size() == 1) {
					tvServiceTechName.setText(technicianList.get(0).getName());
				}else{
					tvServiceTechName.setText("");
				}
			} else {
				tvServiceTechName.setText("");
			}
		}
		
		// With icons present the label reads "技师" in smaller gray text; without icons it reads
		// "服务时间" in the larger default colour.
		if (serviceTechLayout.getChildCount() > 0) {
			tvServiceTimeTxt.setText("技师");
			tvServiceTimeTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			tvServiceTimeTxt.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_hui));
		} else {
			tvServiceTimeTxt.setText("服务时间");
			tvServiceTimeTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tvServiceTimeTxt.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
		}
		
	}
	
	/**
	 * mContext is cast to ServicePriceDetailsActivity, so this needs that host.
	 */
	private void clearTech() {
		mTechnician = null;
		((ServicePriceDetailsActivity)mContext).clearTech();
	}
	
	private ImageView createTechImageView(String url) {
		// Builds a 29dp square with 1.5dp padding on every side, loaded circle-cropped through
		// options_circle.
		ImageView ImageView = new ImageView(getActivity());
		int width = DisplayUtil.dip2px(getActivity(), 29);
		int p = DisplayUtil.dip2px(getActivity(), 1.5f);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, width);
		ImageView.setLayoutParams(layoutParams);
		ImageView.setPadding(p, p, p, p);
		ImageLoader.getInstance().displayImage(url, ImageView, options_circle);
		return ImageView;
	}
	
	/**
	 * Fills up to three guarantee slots from the guarantee items. Item 0 goes to slot 1, item 1 to
	 * slot 2, and every later item to slot 3, so with four items slot 3 ends up showing the
	 * fourth. No guarantee or no items hides the whole appointment block.
	 */
	private void setGuarantee(Service1 service) {
		Guarantee guarantee = service.getGuarantee();
		if (guarantee != null) {
			List<Guarantee.ItemsEntity> items = guarantee.getItems();
			if (items != null && items.size() > 0) {
				appointmentLayout.setVisibility(View.VISIBLE);
				for (int i = 0; i < items.size(); i++) {
					Guarantee.ItemsEntity item = items.get(i);
					if (i == 0) {
						ImageLoader.getInstance().displayImage(item.getIconUrl(), ivGuarantee1);
						tvGuarantee1.setText(item.getLabel());
						tvGuarantee1.setVisibility(View.VISIBLE);
						ivGuarantee1.setVisibility(View.VISIBLE);
					} else if (i == 1) {
						ImageLoader.getInstance().displayImage(item.getIconUrl(), ivGuarantee2);
						tvGuarantee2.setText(item.getLabel());
						tvGuarantee2.setVisibility(View.VISIBLE);
						ivGuarantee2.setVisibility(View.VISIBLE);
					} else {
						ImageLoader.getInstance().displayImage(item.getIconUrl(), ivGuarantee3);
						tvGuarantee3.setText(item.getLabel());
						tvGuarantee3.setVisibility(View.VISIBLE);
						ivGuarantee3.setVisibility(View.VISIBLE);
					}
				}
			} else {
				appointmentLayout.setVisibility(View.GONE);
			}
		} else {
			appointmentLayout.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Adapter for the similar-item grid: square thumbnails, a price or free label, the shop title
	 * and a reduction badge. Tapping a cell reloads this fragment with that item.
	 */
	private class MyBaseAdapter extends BaseAdapter {

		private ArrayList<Price> prices;
		private int WH;
		
		private MyBaseAdapter(ArrayList<Price> obb) {
			prices = obb;
			// Side length of each thumbnail. Example: a 1080px screen with 20dp as 60px gives
			// (1080 - 60) / 3 = 340px.
			WH = (Util.getScreenWidth(getActivity()) - DisplayUtil.dip2px(getActivity(), 20)) / 3;
		}
		
		@Override
		public int getCount() {
			return prices.size();
		}

		@Override
		public Object getItem(int position) {
			return prices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call, and the passed convertView is replaced.
			convertView = View.inflate(mContext, R.layout.layout_item_goods_details_recomment, null);
			
			View ivXYHF = convertView.findViewById(R.id.item_service_iv_xyhf);
			MyImageView ivPic = (MyImageView)convertView.findViewById(R.id.item_service_recomment_pic);
			TextView tvName = (TextView)convertView.findViewById(R.id.item_service_recomment_text_title);
			TextView tvPrice = (TextView)convertView.findViewById(R.id.item_service_recomment_text_price);
			TextView tvPriceUnit = (TextView)convertView.findViewById(R.id.item_service_recomment_text_price_unit);
			
			TextView tvShopName = (TextView)convertView.findViewById(R.id.item_service_recomment_text_shop_name);
			TextView pFirstText = (TextView)convertView.findViewById(R.id.item_service_text_first_reduce);

			Price price = prices.get(position);
			
			// The price id is kept in the tag and read back by the click listener below.
			convertView.setTag(price.getId());
			
			ViewGroup.LayoutParams layoutParams = ivPic.getLayoutParams();
			layoutParams.height = WH;
			layoutParams.width = WH;
			ivPic.setLayoutParams(layoutParams);
			ImageLoader.getInstance().displayImage(price.getPicUrl(), ivPic, options_other);
			
			boolean hasPrice = true;
			// Items that are booked by appointment and reach the appointment minimum bill show the
			// ivXYHF marker and no price.
			if (price.getSupportAppointment() == 1 
					&& ArithTool.sub(price.getPrice(), price.getAppointmentMinBill()) >= 0) {
				hasPrice = false;
				
				ivXYHF.setVisibility(View.VISIBLE);
				tvPrice.setText("");
				tvPriceUnit.setText("");
			} else {
				ivXYHF.setVisibility(View.GONE);
				// Prices below 0.01 are shown as free.
				if (price.getPrice() < 0.01) {
					tvPrice.setText("免费");
					tvPriceUnit.setText("");
				} else {
					String priceStr = df.format(price.getPrice());
					tvPrice.setText(priceStr);
					
					String unit = price.getPriceUnit();
					if (TextUtils.isEmpty(unit)) {
						unit = "";
					}
					tvPriceUnit.setText(unit);
				}
			}
			
			tvName.setText(price.getName());
			tvShopName.setText(price.getServiceTitle());
			
			Promotion promotion = price.getPromotion();
			// Only priced items get a badge. A first-order reduction wins over a total reduction,
			// and getReduceEntity picks the tier to show.
			if (hasPrice && promotion != null) {
				
				List<TotalReduceEntity> totalRes = promotion.getTotal_reduce();
				List<TotalReduceEntity> firstRes = promotion.getFirst_reduction();
				
				if (firstRes != null && firstRes.size() > 0) {
					TotalReduceEntity temp = getReduceEntity(price, firstRes);
					pFirstText.setVisibility(View.VISIBLE);
					pFirstText.setText(String.format("首减%s", df.format(temp.getReduce())));
				} else if (totalRes != null && totalRes.size() > 0) {
					TotalReduceEntity temp = getReduceEntity(price, totalRes);
					pFirstText.setVisibility(View.VISIBLE);
					pFirstText.setText(String.format("满减%s", df.format(temp.getReduce())));
				} else {
					pFirstText.setVisibility(View.GONE);
				}	
			} else {
				pFirstText.setVisibility(View.GONE);
			}
			
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Opening another item resets the group label, the technician, the technician
					// prices and the appointment time, and the host drops its requirement id, so
					// nothing from the previous item carries over.
					saveClickAction("ServiceFragment", v.getId());
					DaowayApplication.setOrderClickAction("similar");
					mProgressDialog.show();
					group_id=null;
					String priceId = (String)v.getTag();
					
					loadPriceInfo(priceId);
					
					if (getActivity() instanceof ServicePriceDetailsActivity) {
						((ServicePriceDetailsActivity)getActivity()).clearRequirementId();
					}
					
					clearTech();
					techPrices = null;
					appointTime = null;
				}
			});
			return convertView;
		}
		
	}
	
	/**
	 * Merges recommended prices into mService's price list. An entry whose id is already known is
	 * replaced in the incoming list by the stored object; an unknown entry is appended to the
	 * service list. The hero offset is then restored and the progress dialog closed.
	 */
	private void refreshRelatedList(ArrayList<Price> prices) {
		if (prices != null && prices.size() > 0) {
			for (int i = 0; i < prices.size(); i++) {
				Price price = prices.get(i);
				ArrayList<Price> mprices = mService.getPrices();
				boolean isFind = false;
				for (int j = 0; j < mprices.size(); j++) {
					Price mprice = mprices.get(j);
					if (TextUtils.equals(mprice.getId(), price.getId())) {
						prices.set(i, mprice);
						isFind = true;
						break;
					}
				}
				
				if (!isFind) {
					mprices.add(price);
				}
			}
			
			if (getActivity() == null) {
				return;
			}
			
			scroll2Top();
		}
		
		mProgressDialog.cancel();
	}
	
	private void scroll2Top() {
		// Posting defers the scroll to a later main-thread turn, after pending layout. The offset
		// is 40% of the screen width, e.g. 432px on a 1080px screen, the same k used by the slide
		// callbacks.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				double d = Util.getScreenWidth(getActivity()) * 0.4;
				int k = (int)d;
				mScrollView.scrollTo(0, k);
			}
		});
	}
	
	public void closePage2() {
		// Closes the sliding second page when it exists, then restores the hero offset.
		if (scsv != null) {
			scsv.closeMenu();
		}
		scroll2Top();
	}
	
	private int getStringWidth(String str, TextView tv) {
		// Pixel width of the text's drawn bounds with the view's paint, so it follows the view's
		// current text size.
		Rect bounds = new Rect();
		tv.getPaint().getTextBounds(str, 0, str.length(), bounds);
		return bounds.width();
	}
	
	private void refreshBuyState() {
		// Passes the refresh to the host only when it is ServicePriceDetailsActivity.
		if (getActivity() instanceof ServicePriceDetailsActivity) {
			ServicePriceDetailsActivity activity = (ServicePriceDetailsActivity)getActivity();
			activity.refreshBuyState();
		}
	}
	
	public boolean isFirstLoadSlavePrice() {
		return isFirstLoadSlavePrice;
	}

	public void setFirstLoadSlavePrice(boolean isFirstLoadSlavePrice) {
		this.isFirstLoadSlavePrice = isFirstLoadSlavePrice;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 101 is the login started from a coupon tap. A successful login reloads coupons
		// in refresh mode, so the open dialog updates.
		if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
			loadCoupons(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the id and referer are saved; onCreateView reads them back.
		outState.putString("mPriceId", mPriceId);
		outState.putString("referer", referer);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroyView() {
		// Detaches the cached root, so the next onCreateView can hand the same view to a new
		// container.
		if (rootView != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}

		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stops the flash-sale countdown so it cannot fire onFinish after the fragment is gone.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}
	
	/**
	 * Picks the tier to advertise. Among tiers whose total is at or below the price, it takes the
	 * largest reduction, preferring the smaller total on ties. If none qualifies, it takes the
	 * tier with the smallest total, preferring the larger reduction on ties. Example: price 100
	 * with tiers 50/5, 80/10 and 150/30 gives 80/10; price 40 gives 50/5. An empty list returns
	 * null.
	 */
	private TotalReduceEntity getReduceEntity(Price price, List<TotalReduceEntity> reduceEntities) {
		TotalReduceEntity temp = null;
		TotalReduceEntity temp1 = null;
		for (TotalReduceEntity t : reduceEntities) {
			if (t.getTotal() <= price.getPrice()) {
				if (temp == null || temp.getReduce() < t.getReduce()
						|| (temp.getReduce() == t.getReduce() && temp.getTotal() > t.getTotal())) {
					temp = t;
				}
			} else {
				if (temp1 == null || temp1.getTotal() > t.getTotal() 
						|| (temp1.getTotal() == t.getTotal() && temp1.getReduce() < t.getReduce())) {
					temp1 = t;
				}
			}
		}
		
		if (temp == null) {
			return temp1;
		}
		
		return temp;
	}
	
	/** 手动计算gridview的高度 */
	public void setGridViewHeightBasedOnChildren(Context mContext, GridView gridView) {
		// rowCount is the ceiling of count / 3, so 7 items give 3 rows. The heights of adapter
		// positions 0 to rowCount - 1 are summed, and 10dp per row is added. With 7 items of 200px
		// and 10dp as 30px, the height becomes 600 + 90 = 690px.
		ListAdapter listAdapter = gridView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int horizontalSpacing = DisplayUtil.dip2px(mContext, 10);

		int totalHeight = 0;
		int len = 0;
		int rowCount = 0; // 绘制的是几行数据
		if (listAdapter.getCount() % 3 > 0) {
			rowCount = listAdapter.getCount() / 3 + 1;
		} else {
			rowCount = listAdapter.getCount() / 3;
		}
		for (len = 0; len < rowCount; len++) {
			View listItem = listAdapter.getView(len, null, gridView);
			if (listItem != null) {
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
		}
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		totalHeight += horizontalSpacing * rowCount;
		params.height = totalHeight;
	}
	
	@Override
	public void onClick(View v) {
		// Rapid repeat taps are dropped before the click is recorded.
		if (Util.isFastDoubleClick()) {
			return;
		}
		
		saveClickAction("ServiceFragment", v.getId());
		switch (v.getId()) {
		
		case R.id.f_sp_details_btn_favorite:
			//收藏
			if (checkIsLogin()) {
				favoriteGoods();
			}
			break;
		case R.id.f_sp_details_description_btn_sm:
			Intent friendIntent = new Intent(getActivity(), BannerWebviewActivity.class);
			friendIntent.putExtra("url", "http://www.homeservice.example/h5/xuzhi.html");
			startActivity(friendIntent);
			break;
		case R.id.f_sp_details_desc_check_btn:
			
			if (tvDesc == null) {
				return;
			}
			
			// maxLines of 15 means collapsed. Expanding restores the raw description, which the
			// layout check may have shortened; otherwise the text collapses back to 15 lines with
			// the shade.
			if (tvDesc.getMaxLines() == 15) {
				tvDesc.setMaxLines(500);
				ivDescShade.setVisibility(View.GONE);
				btnDescCheck.setVisibility(View.GONE);
				String desc = mPrice.getDescription();
				if (TextUtils.isEmpty(desc) || TextUtils.equals("null", desc)) {
					desc = "";
				}
				tvDesc.setText(desc);
			} else {
				tvDesc.setMaxLines(15);
				btnDescCheckTv.setText("点击展开全部");
				btnDescCheckIv.setRotation(0);
				ivDescShade.setVisibility(View.VISIBLE);
			}
			
			break;
			
		case R.id.f_sp_details_tariffs_check_btn: //显示全部规格
			
			// The tag holds the full height only while collapsed; clearing it means a second tap
			// does nothing.
			if (tariffsItemLayout != null && tariffsItemLayout.getTag() != null) {
				int tag = (Integer)tariffsItemLayout.getTag();
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tariffsItemLayout.getLayoutParams();
				layoutParams.height = tag;
				tariffsItemLayout.setLayoutParams(layoutParams);
				tariffsItemLayout.setTag(null);
				
				ivTariffsShade.setVisibility(View.GONE);
				ivTariffsShade1.setVisibility(View.GONE);
				btnTariffsCheck.setVisibility(View.GONE);
			}
			break;
			
		case R.id.f_sp_details_text_time_layout: //选择时间
			
			if (mService == null) {
				return;
			}
			
			// Services that allow choosing a technician open the technician picker; others open
			// the time picker.
			if (mService.isCanChooseTechnician()) {
				loadAvalibleTechnician();
			} else {
				loadServiceTime();
			}
			
			break;
			
		case R.id.f_sp_details_appointment_layout: //点击预约
			
			// Opens the guarantee page only when the service has a guarantee with a non-empty URL.
			if (mService == null || mService.getGuarantee() == null) {
				return;
			}
			
			String urlStr = mService.getGuarantee().getUrl();
			if (TextUtils.isEmpty(urlStr)) {
				return;
			}
			
			Intent intent1 = new Intent(getActivity(), BannerWebviewActivity.class);
			intent1.putExtra("url", urlStr);
			startActivity(intent1);
			break;
			
		case R.id.f_sp_details_btn_play_video:
			
			if (mPrice == null) {
				return;
			}
			// Without a network connection, a confirm dialog is created with a message and the tap
			// ends.
			if (!NetUtils.hasNetwork(getActivity())) {
				MyConfirmDialog confirmDialog = new MyConfirmDialog(getActivity());
	            confirmDialog.setMessage("请检查网络连接");
	            confirmDialog.setPositiveButton(null);

	            return;
			}
			
			// On a non-Wi-Fi connection the user is asked first. Choosing play sets the
			// application-level allow flag checked here, then starts the video.
			if (!DaowayApplication.isAllowPlayVideo() && !NetUtils.isWifiConnected(getActivity())) {
				final MyAlertDialog confirmDialog = new MyAlertDialog(getActivity());
				confirmDialog.setMessage("当前为非WIFI网络，确认要播放吗？");
				confirmDialog.setNegativeButton("取消", null);
				confirmDialog.setPositiveButton("播放", view -> {
					DaowayApplication.setAllowPlayVideo(true);
					playVideo();
					confirmDialog.dismiss();
				});


				return;
			}
			
			playVideo();
			
			break;
			
		case R.id.f_sp_details_btn_shop://点击服务导航
			if (mService == null) {
				return;
			}
			Intent shopIntent = new Intent();
			shopIntent.setClass(mContext, ServiceDetailsActivity.class);
			shopIntent.putExtra("service_id", mService.getId());
			startActivity(shopIntent);
			break;
			
		case R.id.f_sp_details_btn_to_info: // 跳转到图文详情
			// Switches the host to tab 1; mContext is cast to ServicePriceDetailsActivity.
			ServicePriceDetailsActivity fragment = (ServicePriceDetailsActivity)mContext;
			fragment.changeTab(1);
			break;
			
		case R.id.f_sp_details_comment_btn_layout: //点击全部评论
			if (getActivity() instanceof ServicePriceDetailsActivity) {
				((ServicePriceDetailsActivity)getActivity()).changeTab(2);
			}
			break;
			
		case R.id.f_sp_details_coupon_layout: //显示优惠券
			showGetCouponDialog();
			break;
		case R.id.f_sp_details_promotion_team_layout:
			// The view's tag carries a TotalReduceEntity, whose price and promotion ids are put
			// into the group detail page URL.
			if (v.getTag() != null) {
				try {
					TotalReduceEntity trEntity = (TotalReduceEntity)v.getTag();
					String url = "http://www.homeservice.example/group/detail.html?priceId=" + trEntity.getPriceId() 
							+ "&promotionId=" + trEntity.getPromotionId();
					Intent intent = new Intent(getActivity(), BannerWebviewActivity.class);
					intent.putExtra("url", url);
					mContext.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.f_sp_details_promotion_first_btn_more:
			showPromotionMoreDialog();
			break;
			
		case R.id.f_sp_details_recharge_layout:
			if (isLogin()) {
				Intent i = new Intent(getActivity(), MeWalletActivity.class);
				startActivity(i);
			}
			break;
			
		case R.id.f_sp_details_other_btn_more: //更多推荐
			if (mPrice == null) {
				return;
			}
			DaowayApplication.setOrderClickAction("similar");
			Intent intent = new Intent(getActivity(), PriceSimilarActivity.class);
			intent.putExtra("priceId", mPrice.getPriceId());
			startActivity(intent);
			break;
			
		case R.id.f_sp_details_service_name_layout: //点击选择项目
			// The selector dialog opens only when the host is not showing its add-cart view and
			// similar items exist.
			boolean canShowSimilar = true;
			if (getActivity() instanceof ServicePriceDetailsActivity) {
				ServicePriceDetailsActivity activity = (ServicePriceDetailsActivity)getActivity();
				canShowSimilar = !activity.hasShowAddCartView(true);
			}
			
			if (canShowSimilar) {
				if (similarList != null && similarList.size() > 0) {
					showServiceSimilarDialog();
				}
			}
			break;
			
		case R.id.dialog_service_similar_btn_ok:
			
			// Confirming reloads only when the chosen row differs from the current item; the
			// dialog closes either way.
			if (selectedItem >= 0) {
				Price price = similarList.get(selectedItem);
				if (!TextUtils.equals(price.getId(), mPriceId)) {
					mProgressDialog.show();
					DaowayApplication.setOrderClickAction("sameclass");
					loadPriceInfo(price.getId());
				}
			}
			
			if (mServiceSimilarDialog != null) {
				mServiceSimilarDialog.dismiss();
			}
			
			break;
			
		case R.id.dialog_service_similar_btn_close:
			if (mServiceSimilarDialog != null) {
				mServiceSimilarDialog.dismiss();
			}
			break;
			
		case R.id.dialog_get_coupon_btn_close:
			mCouponDialog.dismiss();
			break;
			
		case R.id.f_sp_details_btn_reload: //重新加载
			mProgressDialog.show();
			loadPriceInfo(mPriceId);
			break;
		}
	}
	
	private boolean checkIsLogin() {
		// Opens the login screen and returns false when no user is stored.
		User user = UserManager.getInstance(getActivity()).getUser();
		if (user == null) {
			Intent intent = new Intent(getActivity(), ThirdpartyLoginActivity.class);
			startActivity(intent);
			return false;
		}
		return true;
	}
	
	private void playVideo() {
		
		Intent intent = new Intent(getActivity(), InternetVideoActivity.class);
		// mPrice must be set; the video URL is passed as the "url" extra.
		intent.putExtra("url", mPrice.getVdUrl());
		startActivity(intent);
	}
	
	/**
	 * 指定服务时间 
	 */
	private void loadServiceTime(){
		if (getActivity() == null) {
			return;
		}
        // Started from the host activity with request code 1, so the result is delivered to the
        // activity's onActivityResult, not to this fragment's.
        Intent intent = new Intent(getActivity(), SelectBuyTimeActivity.class);
        String requirement = getTechnicianRequestData(true);
        if (!TextUtils.isEmpty(requirement)) {
            intent.putExtra("technician_request_data", requirement);
        }
        
        if(mTechnician!=null)
        	intent.putExtra("technician_id", mTechnician.getDwid());
        intent.putExtra("isCanChooseTechnician", mService.isCanChooseTechnician());
        intent.putExtra("service_id", mService.getId());
        intent.putExtra("appointTime", appointTime);
        intent.putExtra("serviceName", mService.getTitle());
        intent.putExtra("appointmentTips", mService.getAppointmentTips());
        getActivity().startActivityForResult(intent,1);
        
	}
	
	/**
	 * 指定技师
	 */
	private void loadAvalibleTechnician() {
		if (getActivity() == null) {
			return;
		}
		
		// A null result, from any exception while building, or an empty string ends the tap
		// without opening the picker.
		String requirementId = getTechnicianRequestData(false);
		if (TextUtils.isEmpty(requirementId)) {
			return;
		}
		
		Intent intent = new Intent(mContext, SelectServicePersonActivity.class);
        intent.putExtra("technician_request_data", requirementId);
        if(mTechnician!=null){
        	intent.putExtra("techId", mTechnician.getDwid());
        	intent.putExtra("selectedTech", String.format("%s  %s", mTechnician.getName(), mTechnician.getSex()));
        }
        intent.putExtra("isCanChooseTechnician", mService.isCanChooseTechnician());
        intent.putExtra("service_id", mService.getId());
        intent.putExtra("appointTime", appointTime);
        intent.putExtra("serviceName", mService.getTitle());
        // Request code 2 from the host activity, delivered to the activity like the time picker's
        // result.
        getActivity().startActivityForResult(intent,2);
	}
	
	/**
	 * Builds a query fragment starting with & from the default address, price id and quantity.
	 * Address fields are added only when the city is set; street and door number are added only
	 * when non-empty, and are URL-encoded. A quantity of 0 is sent as 1. Any exception, such as a
	 * missing default address, returns null.
	 */
	private String getTechnicianRequestData(boolean isLoadTime) {
		try {
			String priceId = mPrice.getId();
			int quantity = mPrice.getQuantity();
		
			StringBuilder sBuilder = new StringBuilder();
            Address mAddress = CommunityManager.getInstance(getActivity()).getDefaultAddress();
            if (!TextUtils.isEmpty(mAddress.getCity())) {
                sBuilder.append("&manualCity=").append(URLEncoder.encode(mAddress.getCity(), "UTF-8"));
                sBuilder.append("&lot=").append(mAddress.getLot());
                sBuilder.append("&lat=").append(mAddress.getLat());
                sBuilder.append("&communityId=").append(mAddress.getCommunityId());
				if (!TextUtils.isEmpty(mAddress.getName())){
					sBuilder.append("&street=").append(URLEncoder.encode(mAddress.getName(), "UTF-8"));
				}

				if (!TextUtils.isEmpty(mAddress.getDoorNum())){
					sBuilder.append("&house=").append(URLEncoder.encode(mAddress.getDoorNum(), "UTF-8"));
				}

            }
	        
	        if (priceId != null)
			sBuilder.append("&priceId=").append(priceId);
	        
	        sBuilder.append("&quantity=").append(quantity == 0 ? 1 : quantity);
	        return sBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Bottom sheet listing the promotion from mService in two groups, with the same text rules as
	 * setPromotionData. Tiers with a priceId fill the first-layout views and tiers without one
	 * fill the total-layout views; each group is hidden when empty. Unlike the single summary
	 * line, both groups can show at once.
	 */
	private void showPromotionMoreDialog() {
		final Dialog dialog = new Dialog(mContext, R.style.dialog_no_title);
		dialog.setContentView(R.layout.dialog_promotion_more);
		dialog.findViewById(R.id.dialog_promotion_btn_close).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		TextView textView = (TextView)dialog.findViewById(R.id.dialog_promotion_tv_title);
		textView.getPaint().setFakeBoldText(true);
		
		View firstLayout = dialog.findViewById(R.id.dialog_promotion_total_layout);
		TextView firstText = (TextView)dialog.findViewById(R.id.dialog_promotion_total_text);
		
		View firstLayout1 = dialog.findViewById(R.id.dialog_promotion_first_layout);
		TextView firstText1 = (TextView)dialog.findViewById(R.id.dialog_promotion_first_text);
		
		Promotion promotion = mService.getPromotion();
      	StringBuilder sb = new StringBuilder();
      	StringBuilder sb1 = new StringBuilder();
      	
      	List<TotalReduceEntity> totalReduceEntities = promotion.getTotal_reduce();
      	if (totalReduceEntities != null && totalReduceEntities.size() > 0) {
      		for (TotalReduceEntity trt : totalReduceEntities) {
      			if (TextUtils.isEmpty(trt.getPriceId())) {
      				sb1.append(String.format("满%s减%s", 
          					df.format(trt.getTotal()),
          					df.format(trt.getReduce())));
      				sb1.append(", ");
				} else {
					sb.append(String.format("满%s减%s", 
          					df.format(trt.getTotal()),
          					df.format(trt.getReduce())));
          			sb.append(", ");
				}
      		}
      	}
      	
      	totalReduceEntities = promotion.getFirst_reduction();
      	if (totalReduceEntities != null && totalReduceEntities.size() > 0) {
      		for (TotalReduceEntity trt : totalReduceEntities) {
      			if (ArithTool.sub(trt.getTotal(), trt.getReduce()) > 0 && ArithTool.sub(trt.getTotal(), mPrice.getPrice()) > 0) {
      				if (TextUtils.isEmpty(trt.getPriceId())) {
      					sb1.append(String.format("新用户满%s减%s", 
          							df.format(trt.getTotal()),
          							df.format(trt.getReduce())));
          					sb1.append(", ");
					} else {
						sb.append(String.format("新用户满%s减%s", 
          						df.format(trt.getTotal()),
          						df.format(trt.getReduce())));
      					sb.append(", ");
					}
      			} else {
      				if (TextUtils.isEmpty(trt.getPriceId())) {
      					sb1.append(String.format("新用户立减%s", 
          							df.format(trt.getReduce())));
          					sb1.append(", ");
					} else {
						sb.append(String.format("新用户立减%s", 
          						df.format(trt.getReduce())));
      					sb.append(", ");
					}
      			}
      		}
      	}
      	
      	String st = sb.toString();
		if (!TextUtils.isEmpty(st)) {
			// Cutting two characters removes the ", " left after the last entry.
			firstText1.setText(st.substring(0, st.length() - 2));
			firstLayout1.setVisibility(View.VISIBLE);
		} else {
			firstLayout1.setVisibility(View.GONE);
		}
		
		st = sb1.toString();
		if (!TextUtils.isEmpty(st)) {
			firstText.setText(st.substring(0, st.length() - 2));
			firstLayout.setVisibility(View.VISIBLE);
		} else {
			firstLayout.setVisibility(View.GONE);
		}
		
		// Docks the dialog at the bottom, full width, with the share dialog animation.
		Window window = dialog.getWindow();
		if (window != null) {
	        WindowManager.LayoutParams lp = window.getAttributes();
	        lp.gravity = Gravity.BOTTOM;
	        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	        window.setAttributes(lp);
	        window.setWindowAnimations(R.style.shareDialogWindowAnim);
	    }
		
		dialog.show();
	}
	
	private Dialog mCouponDialog;
	
	private void showGetCouponDialog() {
		mCouponDialog = new Dialog(mContext, R.style.dialog_no_title);
		mCouponDialog.setContentView(R.layout.dialog_get_coupons);
		mCouponDialog.findViewById(R.id.dialog_get_coupon_btn_close).setOnClickListener(this);
		
		MyFlexibleListView listView = (MyFlexibleListView)mCouponDialog.findViewById(R.id.dialog_get_coupons_listview);
		// The adapter receives the shared coupons list, which loadCoupons refills in place before
		// notifying it.
		mCouponsAdapter = new MyCouponsAdapter(mContext, coupons);
		listView.setAdapter(mCouponsAdapter);
		listView.setOnItemClickListener(this);
		
		ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
		// The height is three quarters of the screen width less 20dp, plus 30dp. Example: 1080px
		// wide with 20dp as 60px gives 1020 / 4 * 3 = 765px, plus 30dp.
		layoutParams.height = (Util.getScreenWidth(getActivity()) 
				- DisplayUtil.dip2px(getActivity(), 20))/4 * 3 + DisplayUtil.dip2px(getActivity(), 30);
		listView.setLayoutParams(layoutParams);
		
		Window window = mCouponDialog.getWindow();
		if (window != null) {
	        WindowManager.LayoutParams lp = window.getAttributes();
	        lp.gravity = Gravity.BOTTOM;
	        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	        window.setAttributes(lp);
	        window.setWindowAnimations(R.style.shareDialogWindowAnim);
	    }
		
		mCouponDialog.show();
	}
	
	private Dialog mServiceSimilarDialog;
	
	private void showServiceSimilarDialog() {
		mServiceSimilarDialog = new Dialog(mContext, R.style.dialog_no_title);
		mServiceSimilarDialog.setContentView(R.layout.dialog_service_similar);
		mServiceSimilarDialog.findViewById(R.id.dialog_service_similar_btn_close).setOnClickListener(this);
		mServiceSimilarDialog.findViewById(R.id.dialog_service_similar_btn_ok).setOnClickListener(this);
		
		TextView descTv = (TextView)mServiceSimilarDialog.findViewById(R.id.dialog_service_similar_title_desc);
		// The header names the service with either the category, for same-category items, or the
		// technician, for all of that technician's items.
		if (mTechnician == null || techPrices == null || techPrices.size() <= 0) {
			String category = mPrice.getCatName();
			if (category == null || "null".equals(category)) {
				category = "";
			}
			String descStr = String.format("%s %s 同类服务项目", mService.getTitle(), category);
			descTv.setText(descStr);
		} else {
			String descStr = String.format("%s %s 所有服务项目", mService.getTitle(), mTechnician.getName());
			descTv.setText(descStr);
		}
		
		MyFlexibleListView listView = (MyFlexibleListView) mServiceSimilarDialog.findViewById(R.id.dialog_service_similar_listview);
		
		listView.setAdapter(new BaseAdapter() {
			
			@Override
			public int getCount() {
				return similarList == null ? 0 : similarList.size();
			}
			
			@Override
			public Object getItem(int position) {
				return similarList == null ? null : similarList.get(position);
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View itemView = View.inflate(getActivity(), R.layout.item_service_similar, null);
				View linearLayout = itemView.findViewById(R.id.item_service_similar_layout);
				TextView serviceNameTv = (TextView)itemView.findViewById(R.id.item_service_similar_name);
				TextView pFirstText = (TextView)itemView.findViewById(R.id.item_service_text_first_reduce);
				TextView priceTv = (TextView)itemView.findViewById(R.id.item_service_similar_price);
				TextView priceUnitTv = (TextView)itemView.findViewById(R.id.item_service_similar_price_unit);
				TextView serviceTimeTv = (TextView)itemView.findViewById(R.id.item_service_similar_price_service_time);
				View tagIv = itemView.findViewById(R.id.item_service_similar_price_iv_tag);

				Price similarPrice = similarList.get(position);
				
				// With no choice yet, the row matching the current item is highlighted and becomes
				// selectedItem, so confirming without a tap keeps the current item.
				if (selectedItem == position
						|| (selectedItem == -1 && TextUtils.equals(similarPrice.getId(), mPriceId))) {
					selectedItem = position;
					tagIv.setVisibility(View.VISIBLE);
					linearLayout.setBackgroundResource(R.drawable.view_stroke_1);
					serviceNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
				} else {
					tagIv.setVisibility(View.GONE);
					linearLayout.setBackgroundResource(R.drawable.view_stroke_2);
					serviceNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
				}
				
				serviceNameTv.setText(similarPrice.getName());
				List<TotalReduceEntity> firstRes = similarPrice.getFirstPromotions();
				if (firstRes != null && firstRes.size() > 0) {
					pFirstText.setVisibility(View.VISIBLE);
					TotalReduceEntity temp = getReduceEntity(similarPrice, firstRes);
					// Threshold form only when the tier's total exceeds both its reduction and the
					// item's price; otherwise the immediate first-order text.
					if (ArithTool.sub(temp.getTotal(), temp.getReduce()) > 0 && ArithTool.sub(temp.getTotal(), similarPrice.getPrice()) > 0) {
						pFirstText.setText(String.format("首单满%s减%s", 
								df.format(temp.getTotal()),
								df.format(temp.getReduce())));
					} else {
						pFirstText.setText(String.format("首单立减%s", 
								df.format(temp.getReduce())));
					}
				} else {
					List<TotalReduceEntity> totalRes = similarPrice.getTotalPromotions();
					if (totalRes != null && totalRes.size() > 0) {
						TotalReduceEntity temp = getReduceEntity(similarPrice, totalRes);
						pFirstText.setVisibility(View.VISIBLE);
						pFirstText.setText(String.format("满%s减%s", 
								df.format(temp.getTotal()),
								df.format(temp.getReduce())));
					} else {
						pFirstText.setVisibility(View.GONE);
					}
				}
				
				String price = df.format(similarPrice.getPrice());
				priceTv.setText(price);
				String unit = similarPrice.getPriceUnit();
				if (TextUtils.isEmpty(unit) || "null".equals(unit)) {
					unit = "";
				}
				priceUnitTv.setText(unit);
				linearLayout.setTag(position);
				linearLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						selectedItem = (Integer)v.getTag();
						notifyDataSetChanged();
					}
				});
				
				// The name gets the width left after the service-time column, or after the price
				// and unit text when there is no service time, and after the badge when it is
				// visible.
				int serviceTimeTvW = 0;
				String serviceTime = similarPrice.getServiceTime();
				if (!TextUtils.isEmpty(serviceTime) && !"null".equals(serviceTime)) {
					serviceTimeTv.setVisibility(View.VISIBLE);
					serviceTimeTv.setText(String.format("%s分钟", serviceTime));
					// Example: a 1080px screen gives a 402px service-time column.
					serviceTimeTvW = (int)(screenWidth / 2.68);
					serviceTimeTv.getLayoutParams().width = serviceTimeTvW;
				} else {
					serviceTimeTv.setVisibility(View.GONE);
				}
				
				int maxW = screenWidth - DisplayUtil.dip2px(getActivity(), 52);
				if (serviceTimeTvW > 0) {
					maxW -= serviceTimeTvW;
				} else {
					maxW = maxW - getStringWidth(price, priceTv) - getStringWidth(unit, priceUnitTv);
				}
				if (pFirstText.getVisibility() == View.VISIBLE) {
					maxW -= getStringWidth(pFirstText.getText().toString(), pFirstText);
				}
				serviceNameTv.setMaxWidth(maxW);
				return itemView;
			}
		});
		
		mServiceSimilarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Resets the choice so the next opening preselects the current item again.
				selectedItem = -1;
			}
		});
		
		if (similarList != null) {
			ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
			// Each row beyond three adds 45dp: 145dp for up to 3 items, 190dp for 4, and a cap of
			// 370dp for 8 or more.
			if (similarList.size() <= 3) {
				layoutParams.height = DisplayUtil.dip2px(getActivity(), 145);
			} else if (similarList.size() == 4) {
				layoutParams.height = DisplayUtil.dip2px(getActivity(), 190);
			} else if (similarList.size() == 5) {
				layoutParams.height = DisplayUtil.dip2px(getActivity(), 235);
			} else if (similarList.size() == 6) {
				layoutParams.height = DisplayUtil.dip2px(getActivity(), 280);
			} else if (similarList.size() == 7) {
				layoutParams.height = DisplayUtil.dip2px(getActivity(), 325);
			} else {
				layoutParams.height = DisplayUtil.dip2px(getActivity(), 370);
			}
			listView.setLayoutParams(layoutParams);
		}
		
		Window window = mServiceSimilarDialog.getWindow();
		if (window != null) {
	        WindowManager.LayoutParams lp = window.getAttributes();
	        lp.gravity = Gravity.BOTTOM;
	        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	        window.setAttributes(lp);
	        window.setWindowAnimations(R.style.shareDialogWindowAnim);
	    }
		
		mServiceSimilarDialog.show();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row id is used as the index into coupons, and only ids inside the list are handled.
		if (coupons != null && coupons.size() > id) {
			Coupon c = coupons.get((int)id);
			// Coupons already claimed, or with a claim ratio of 1, just close the dialog.
			if (c.isLinqu() || c.getLinquRatio() == 1) {
				mCouponDialog.dismiss();
			} else {
				User user = UserManager.getInstance(getActivity()).getUser();
				if (user == null) {
					Intent i = new Intent(getActivity(), ThirdpartyLoginActivity.class);
					// Without a user, login is started with request 101, and onActivityResult then
					// refreshes the coupons.
					startActivityForResult(i, 101);
				} else {
					manualCoupons(c.getId());
				}
			}
		}
	}
	
	/**
	 * Claims one coupon with a POST carrying the user id, then reloads coupons in refresh mode so
	 * the dialog shows the new state. The user must be logged in; a failure to read the user id is
	 * only logged.
	 */
	private void manualCoupons(String id) {
		User user = UserManager.getInstance(getActivity()).getUser();
		RequestParams requestParams = new RequestParams();
		requestParams.setPost(true);
        try {
            requestParams.addBodyParameter("userId", user.getUserId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		mProgressDialog.show();
		String urlStr = DaowayApplication.BASE_URL + "/daoway/rest/promotion/manual_coupons/" + id;
		DownloadTask task = new DownloadTask();
		task.mUrl = urlStr;
		task.mIsSimple = true;
		task.isPost = true;
		task.requestParams = requestParams;
		task.mTag = "manualCoupons";
		// The task id includes the coupon id, so claims for different coupons get different ids.
		task.mId = "manualCoupons" + id;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(getActivity()).start(task , new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				MyToast.showToast(getActivity(), "领取成功");
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
				
				loadCoupons(true);
			}
			
			@Override
			public void onFail(String msg) {
				MyToast.showToast(getActivity(), msg);
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
			}
		});
	}

	
	/**
	 * Toggles the favourite state of the shown price. Removal goes through ServiceManager; adding
	 * POSTs the user, service and price ids. The flag and the icon change only after the server
	 * reports success.
	 */
	private void favoriteGoods() {
		if (mPrice == null) {
			return;
		}
		if (mPrice.isFavorite()) {//已经被收藏则取消收藏
			ServiceManager.getInstance(getActivity()).loadDelCollectionPrices(this.mPrice.getId(),
					
					new MyDownloadListener() {
						@Override
						public void onSuccess(JSONObject rsp) {
							MyToast.showToast(getActivity(), "已取消关注");
							mPrice.setFavorite(false);
							ivFavorite.setImageResource(R.mipmap.img_goods_favorite_0);
						}

						@Override
						public void onFail(String msg) {
							MyToast.showDialog(getActivity(), msg);
						}
					});
			
		}else {//未被收藏则收藏
			
			User user = UserManager.getInstance(getActivity()).getUser();
			RequestParams requestParams = new RequestParams();
			requestParams.setPost(true);
        	if (user != null) {
        		requestParams.addBodyParameter("userId", user.getUserId());
			}
        	
        	requestParams.addBodyParameter("serviceId", mPrice.getServiceId());
        	requestParams.addBodyParameter("priceId", mPrice.getId());
			
	        DownloadTask task = new DownloadTask();
			task.mUrl = DaowayApplication.BASE_URL + "/daoway/rest/favorites";
			task.mIsSimple = true;
			task.requestParams = requestParams;
			task.mTag = "addfavoriteGoods";
			task.mId = "addfavoriteGoods";
			task.isPost = true;
			task.cookieStatus = 2;
			task.cookiePath = "linjiacookie";
			

			DownloadCenter.getInstance(getActivity()).start(task,
					new MyDownloadListener() {

						@Override
						public void onSuccess(JSONObject rsp) {
							MyToast.showToast(getActivity(), "已关注");
							mPrice.setFavorite(true);
							ivFavorite.setImageResource(R.mipmap.img_goods_favorite_1);
						}

						@Override
						public void onFail(String msg) {
							MyToast.showDialog(getActivity(), msg);
						}
					});
		}
	}
	
	
	private void refreshFavoriteStatus() {//刷新收藏状态
		// Shows the filled or empty favourite icon from the price's flag, and makes the icon
		// visible once a price exists.
		if (mPrice != null) {
			if (mPrice.isFavorite()) {
				ivFavorite.setImageResource(R.mipmap.img_goods_favorite_1);
			} else {
				ivFavorite.setImageResource(R.mipmap.img_goods_favorite_0);
			}
			ivFavorite.setVisibility(View.VISIBLE);
		}
	}
	
	public void refreshPriceInfoData() {
		
		if (mService == null) {
			return;
		}
		
		if (imgList != null && imgList.size() > 0) {
			layoutImgs.setVisibility(View.VISIBLE);
			setImgsView();
		}
		
		tvBottom.setVisibility(View.VISIBLE);
	}
	
	private DisplayImageOptions options_circle;
	
	private void setImgsView() {
		
		// Image views are built once per loaded item; later calls keep the existing children.
		if (layoutImgs.getChildCount() > 0) {
			return;
		}
		
		if (options_large == null) {
			options_large = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.NONE)
			.build();
		}
		
		layoutImgs.removeAllViews();
		for (Img img : imgList) {
			
			// Each image is scaled to the screen width. Example: screen 1080 with a 540 x 1600
			// image gives percent 2.0 and realHeight 3200; setWH receives the height capped at
			// 1080, while the layout height stays 3200.
			float percent = ((float)screenWidth) / img.getWidth();
			
			int realHeight = (int)(img.getHeight() * percent);
			
			LargeImageView view = new LargeImageView(getActivity());
			view.setWH(screenWidth, realHeight > screenWidth ? screenWidth : realHeight);
			view.setBackgroundResource(R.color.view_bg_6);
			view.setMinScale(percent);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, realHeight));
			ImageLoader.getInstance().displayImage(img.getImg(), view, options_large);
			
			layoutImgs.addView(view);
		}
	}

	/**
	 * Shows the given text as the chosen time, hides tvZjkyTime, and stores atime as the working
	 * appointment time. A non-null technician replaces the current one, and its photo is shown
	 * through setTechIconView with no list.
	 */
	public void setSelectedTime(String text, String atime,
			Technician technician) {
		tvEarliestTime.setText(text);
		tvZjkyTime.setVisibility(View.GONE);
		appointTime = atime;
		if (technician != null) {
			mTechnician = technician;
			setTechIconView(null);
		}
	}
	
	/**
	 * Forwards the height to the sliding scroll view once the view exists.
	 */
	public void setScrollViewHeight(int height) {
		if (scsv != null) {
			scsv.setChildHeight(height);
		}
	}
	
	public void refreshSCSV(boolean isTop) {
		// Only a true flag scrolls back to the top; false leaves the position unchanged.
		if (isTop) {
			scsv.smoothScrollTo(0, 0);
		}
	}
}
