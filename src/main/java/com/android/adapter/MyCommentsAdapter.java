/*
 * Lists the user's own comments, each row showing an avatar, nickname, star rating, date,
 * quick-tag chips split off the front of the text, up to four thumbnails, a location and service
 * line, and like and reply counters. Subviews are looked up once per inflated row and cached in a
 * ViewHolder kept as the row's tag. Every getView rebinds all fields and stores ids or positions
 * as view tags, so click handlers know which comment was tapped. A like sends a POST and, on
 * success, flips the like state and count on the shared Comment and redraws the list.
 */
package com.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.activity.CommentInfoActivity;
import com.android.activity.ServiceDetailsActivity;
import com.android.activity.ThirdpartyLoginActivity;
import com.android.application.CrashHandler;
import com.android.application.DaowayApplication;
import com.android.bean.Comment;
import com.android.bean.User;
import com.android.control.ConstantValue;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.imageviewtool.CircleBitmapDisplayer;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MyCommentsAdapter extends BaseAdapter implements View.OnClickListener {

	// UIL配置
	private DisplayImageOptions options_head, options_pic;
	// 评论图片高宽
	private int imgWH;
	/**
	 * Holds the caller's list by reference; like toggles change its Comment objects in place.
	 */
	private List<Comment> objects;
	/**
	 * Gets clicks for modify, delete and the four thumbnails; like, reply and the service title go
	 * to this adapter's onClick.
	 */
	private View.OnClickListener onClickListener;
	private SimpleDateFormat mDateFormat;
	private Context mContext;
	/**
	 * Shown while a like request is running and cancelled in both the success and the failure
	 * callback.
	 */
	private MyProgressBarDialog mProgressDialog;
	
	public MyCommentsAdapter(Context context, List<Comment> objs, View.OnClickListener listener) {
		super();
		this.mContext = context;
		this.objects = objs;
		onClickListener = listener;
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		
		// Side of each square thumbnail: screen width minus 95dp, split four ways with integer
		// division; a 1080px screen at density 3 gives (1080 - 285) / 4 = 198px.
		imgWH = (Util.getScreenWidth(context) - DisplayUtil.dip2px(context, 95)) / 4;
		
		// Avatar options: the default head icon covers loading, an empty URL and failure, with
		// memory and disk caching and a circular displayer.
		options_head = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.icon_head_comment)
				.showImageForEmptyUri(R.mipmap.icon_head_comment)
				.showImageOnFail(R.mipmap.icon_head_comment).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new CircleBitmapDisplayer()).build();
		
		// Thumbnail options have no loading placeholder and cache in memory only, unlike the
		// avatar options.
		options_pic = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.img_pic_default)
				.showImageOnFail(R.mipmap.img_pic_default).cacheInMemory(true)
				.considerExifParams(true).build();
		
		mProgressDialog = new MyProgressBarDialog(context);
	}
	
	/**
	 * 是否为评论快捷标签
	 */
	private boolean hasTag(String tag) {
		// True only for a non-empty string equal to an entry of ConstantValue.COMMENT_TAG_STR; the
		// match is exact, so extra spaces around a tag prevent it.
		boolean result = false;
		if (!TextUtils.isEmpty(tag)) {
			for (String s : ConstantValue.COMMENT_TAG_STR) {
				if (TextUtils.equals(s, tag)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * 按每行5列计算GridView的行数，并据此设置其高度
	 */
	@SuppressWarnings("deprecation")
	public void setGridViewHeightBasedOnChildren(Context context, GridView gridView) {
		// 获取GridView对应的Adapter
		ListAdapter listAdapter = gridView.getAdapter();
		if (null == listAdapter) {
			return;
		}
		// Spacing of 5dp added once per row to the final height.
		int dp10 = DisplayUtil.dip2px(context, 5);
		int rows;
		int columns = 5;
		int count = listAdapter.getCount();
		int totalHeight = 0;
		// Rounds the row count up: 7 chips in 5 columns give 2 rows, 5 give 1, and 0 give 0, which
		// yields a height of 0.
		if (count % columns > 0) {
			rows = count / columns + 1;
		} else {
			rows = count / columns;
		}
		// Measures the views at positions 0 to rows-1, one per row, and adds up their heights; two
		// rows of 30px chips at density 3 give 60 + 2 * 15 = 90px.
		for (int i = 0; i < rows; i++) { 
			// 获取listAdapter中的view
			View listItem = listAdapter.getView(i, null, gridView);
			// measure(0, 0) passes UNSPECIFIED for both axes, so each view reports its natural
			// size.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.height = totalHeight + dp10 * rows;
		gridView.setLayoutParams(params);
	}

	@Override
	public int getCount() {
		return objects == null ? 0: objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects == null ? null : objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Fetched before the recycling check; objects must be non-null when rows are requested.
		Comment comment = objects.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.layout_item_my_comments, null);
			holder.mImageHead = (MyImageView) convertView
					.findViewById(R.id.item_my_comments_img_comment_head);
			holder.mTextNick = (TextView) convertView
					.findViewById(R.id.item_my_comments_text_comment_nick);
			holder.mBtnModify = (TextView) convertView
					.findViewById(R.id.item_my_comments_btn_modify);
			holder.mBtnDel = (TextView) convertView
					.findViewById(R.id.item_my_comments_btn_delete);
			holder.mPicLayout = (LinearLayout) convertView
					.findViewById(R.id.item_my_comments_pic_layout);
			holder.mTagGridView = (GridView) convertView.findViewById(R.id.item_my_comment_tag_gridview);
			holder.mTextComment = (TextView) convertView
					.findViewById(R.id.item_my_comments_text_comment);
			holder.mBtnLike = (TextView) convertView
					.findViewById(R.id.item_my_comments_location_btn_like);
			holder.mBtnReply = (TextView) convertView.findViewById(R.id.item_my_comments_location_btn_reply);
			holder.mTextTime = (TextView) convertView.findViewById(R.id.item_my_comments_text_comment_time);
			holder.ivPic_1 = (ImageView) convertView
					.findViewById(R.id.item_my_comments_iv_pic_1);
			holder.ivPic_2 = (ImageView) convertView
					.findViewById(R.id.item_my_comments_iv_pic_2);
			holder.ivPic_3 = (ImageView) convertView
					.findViewById(R.id.item_my_comments_iv_pic_3);
			holder.ivPic_4 = (ImageView) convertView
					.findViewById(R.id.item_my_comments_iv_pic_4);
			holder.ratingbar = (RatingBar) convertView.findViewById(R.id.item_my_comments_ratingbar);
			holder.mLocationLayout = (LinearLayout) convertView.findViewById(R.id.item_my_comments_location_layout);
			holder.mShopLayout = (LinearLayout) convertView.findViewById(R.id.item_my_comments_title_layout);
			holder.mTvServiceName = (TextView) convertView.findViewById(R.id.item_my_comments_text_title);
			holder.mTvLocName = (TextView) convertView.findViewById(R.id.item_my_comments_location_tv_name);
			
			// Sizes the thumbnails to imgWH squares once at inflation, so recycled rows keep this
			// size.
			ViewGroup.LayoutParams params = holder.ivPic_1.getLayoutParams();
			params.width = imgWH;
			params.height = imgWH;
			holder.ivPic_1.setLayoutParams(params);
			
			params = holder.ivPic_2.getLayoutParams();
			params.width = imgWH;
			params.height = imgWH;
			holder.ivPic_2.setLayoutParams(params);
			holder.ivPic_3.setLayoutParams(params);
			holder.ivPic_4.setLayoutParams(params);
			
			// 设置监听器
			holder.mBtnLike.setOnClickListener(this);
			holder.mBtnReply.setOnClickListener(this);
			holder.mShopLayout.setOnClickListener(this);
			holder.mBtnModify.setOnClickListener(onClickListener);
			holder.mBtnDel.setOnClickListener(onClickListener);
			holder.ivPic_1.setOnClickListener(onClickListener);
			holder.ivPic_2.setOnClickListener(onClickListener);
			holder.ivPic_3.setOnClickListener(onClickListener);
			holder.ivPic_4.setOnClickListener(onClickListener);
			// Listeners are attached only once, at inflation; which comment a click refers to
			// comes from the tags rebound below on every call.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 头像
		ImageLoader.getInstance().displayImage(comment.getIconUrl(),
				holder.mImageHead, options_head);

		// 昵称
		String name = comment.getNick();
		holder.mTextNick.setText(name);
		
		//星级
		holder.ratingbar.setRating(comment.getStar());

		// 评论时间
		long createtime = comment.getCreatetime();
		// Only a positive timestamp is formatted, as yyyy-MM-dd; otherwise the time text is left
		// untouched.
		if (createtime > 0) {
			Date date = new Date(createtime);
			holder.mTextTime.setText(mDateFormat.format(date));
		}
		
		// Number of leading characters of the comment taken up by tags; the body text starts at
		// this offset.
		int tagHasLength = 0;
		// 评论内容
		String commentStr = comment.getComment();
		// Splits on the fullwidth comma "，" and reads pieces from the front: each piece that is a
		// quick tag becomes a chip, and the scan stops at the first piece that is not.
		String[] strTagArr = commentStr.split("，");
		ArrayList<String> strTemp = null;
		for (int i = 0; i < strTagArr.length; i++) {
			String tag = strTagArr[i];
			if (hasTag(tag)) {
				if (strTemp == null) {
					strTemp = new ArrayList<String>();
				}
				if (!strTemp.contains(tag)) {
					strTemp.add(tag);
					// Each new tag moves the cut point five characters forward, and a repeated tag
					// moves it not at all, so two distinct leading tags give an offset of 10.
					tagHasLength += 5;
				}
			} else {
				break;
			}
		}
		// The chip grid is shown only when at least one tag was found, and its height is set from
		// the measured chips.
		if (strTemp != null) {
			holder.mTagGridView.setVisibility(View.VISIBLE);
			holder.mTagGridView.setAdapter(
					new ArrayAdapter<String>(mContext, R.layout.item_comment_tag_textview, strTemp));
			setGridViewHeightBasedOnChildren(mContext, holder.mTagGridView);
		} else {
			holder.mTagGridView.setVisibility(View.GONE);
		}
		
		//真正的评论
		if (commentStr.length() > tagHasLength) {
			holder.mTextComment.setVisibility(View.VISIBLE);
			holder.mTextComment.setText(commentStr.substring(tagHasLength));
		} else {
			holder.mTextComment.setVisibility(View.GONE);
		}
		
		String serviceTitle = comment.getServiceTitle();
		// The literal string "null" is treated like a missing title.
		if (TextUtils.isEmpty(serviceTitle) || "null".equals(serviceTitle)) {
			serviceTitle = "";
		}
		holder.mTvServiceName.setText(serviceTitle);
		// The service id stored here is what the title click reads to open the service details.
		holder.mShopLayout.setTag(comment.getServiceId());
		
		// Tag
		holder.mBtnLike.setTag(Integer.valueOf(position));
		// The reply button carries the comment id, while the like button carries the list position
		// that requestCommentLike uses to index objects.
		holder.mBtnReply.setTag(comment.getId());
		
		int likeNum = comment.getLikeNum();
		if (likeNum > 0) {
			// Counts above 999 show as 999, and zero or negative counts show as "0".
			if (likeNum > 999) {
				likeNum = 999;
			}
			holder.mBtnLike.setText(String.valueOf(likeNum));
		} else {
			holder.mBtnLike.setText("0");
		}
		
		holder.mBtnLike.setSelected(comment.isLike());
		
		int commentNum = comment.getCommentNum();
		// Capped at 999 like the like count, though without the zero floor.
		if (commentNum > 999) {
			commentNum = 999;
		}
		holder.mBtnReply.setText(String.valueOf(commentNum));
		holder.mBtnReply.setSelected(comment.isCommented());
		
		// Modify is tagged with the position and delete with the comment id, for the caller's
		// listener.
		holder.mBtnModify.setTag(Integer.valueOf(position));
		holder.mBtnDel.setTag(comment.getId());
		String imgThumbSmallPath = comment.getImgThumbPath();
		// 评论图片
		if (TextUtils.isEmpty(imgThumbSmallPath)
				|| TextUtils.equals("null", imgThumbSmallPath)) {
			holder.mPicLayout.setVisibility(View.GONE);
		} else {
			holder.mPicLayout.setVisibility(View.VISIBLE);
			String imgPath = comment.getImgPath();
			// A comma-separated thumbnail path yields up to four images: "a,b,c,d,e" shows a to d.
			// Each visible image is tagged with the full imgPath, not its own URL.
			if (imgThumbSmallPath.contains(",")) {
				String[] strArr = imgThumbSmallPath.split(",");
				
				int length = strArr.length;
				if (length > 4) {
					length = 4;
				}
				// Cases 2, 3 and 4 load that many thumbnails and hide the rest.
				switch (length) {
				case 2:
					ImageLoader.getInstance().displayImage(strArr[0],
							holder.ivPic_1, options_pic);
					ImageLoader.getInstance().displayImage(strArr[1],
							holder.ivPic_2, options_pic);
					
					holder.ivPic_1.setVisibility(View.VISIBLE);
					holder.ivPic_2.setVisibility(View.VISIBLE);
					holder.ivPic_3.setVisibility(View.GONE);
					holder.ivPic_4.setVisibility(View.GONE);
					
					holder.ivPic_1.setTag(imgPath);
					holder.ivPic_2.setTag(imgPath);
					break;
				case 3:
					ImageLoader.getInstance().displayImage(strArr[0],
							holder.ivPic_1, options_pic);
					ImageLoader.getInstance().displayImage(strArr[1],
							holder.ivPic_2, options_pic);
					ImageLoader.getInstance().displayImage(strArr[2],
							holder.ivPic_3, options_pic);
					
					holder.ivPic_1.setVisibility(View.VISIBLE);
					holder.ivPic_2.setVisibility(View.VISIBLE);
					holder.ivPic_3.setVisibility(View.VISIBLE);
					holder.ivPic_4.setVisibility(View.GONE);
					
					holder.ivPic_1.setTag(imgPath);
					holder.ivPic_2.setTag(imgPath);
					holder.ivPic_3.setTag(imgPath);
					break;
				case 4:
					ImageLoader.getInstance().displayImage(strArr[0],
							holder.ivPic_1, options_pic);
					ImageLoader.getInstance().displayImage(strArr[1],
							holder.ivPic_2, options_pic);
					ImageLoader.getInstance().displayImage(strArr[2],
							holder.ivPic_3, options_pic);
					ImageLoader.getInstance().displayImage(strArr[3],
							holder.ivPic_4, options_pic);
					
					holder.ivPic_1.setVisibility(View.VISIBLE);
					holder.ivPic_2.setVisibility(View.VISIBLE);
					holder.ivPic_3.setVisibility(View.VISIBLE);
					holder.ivPic_4.setVisibility(View.VISIBLE);
					
					holder.ivPic_1.setTag(imgPath);
					holder.ivPic_2.setTag(imgPath);
					holder.ivPic_3.setTag(imgPath);
					holder.ivPic_4.setTag(imgPath);
					break;
				}
			} else {
				// With no comma the whole string is one thumbnail URL; only the first image view
				// is shown.
				ImageLoader.getInstance().displayImage(imgThumbSmallPath,
						holder.ivPic_1, options_pic);
				
				holder.ivPic_1.setVisibility(View.VISIBLE);
				holder.ivPic_2.setVisibility(View.GONE);
				holder.ivPic_3.setVisibility(View.GONE);
				holder.ivPic_4.setVisibility(View.GONE);
				
				holder.ivPic_1.setTag(imgPath);
			}
		}

		// 城市
		String cityname = comment.getCity();
		String areaname = comment.getArea();
		if (TextUtils.isEmpty(cityname) || TextUtils.equals("null", cityname)) {
			cityname = "";
		}
		
		if (TextUtils.isEmpty(areaname) || TextUtils.equals("null", areaname)) {
			areaname = "";
		}
		
		String seviceTypeName = comment.getFirstPriceName();
		String serviceName = comment.getName();
		
		if (TextUtils.isEmpty(seviceTypeName)
				|| TextUtils.equals("null", seviceTypeName)) {
			seviceTypeName = "";
		}
		
		if (TextUtils.isEmpty(serviceName)
				|| TextUtils.equals("null", serviceName)) {
			serviceName = "";
		}
		
		// The line is shown if any of the four parts is non-empty, formatted as city, area, two
		// spaces, then type and name; missing parts become empty strings and leave their spaces
		// behind.
		if (!TextUtils.isEmpty(cityname) || !TextUtils.isEmpty(areaname)
				|| !TextUtils.isEmpty(seviceTypeName)
				|| !TextUtils.isEmpty(serviceName)) {
			holder.mTvLocName.setText(String.format(
					"%s %s  %s %s", cityname, areaname,
					seviceTypeName, serviceName));
			holder.mTvLocName.setVisibility(View.VISIBLE);
		} else {
			holder.mTvLocName.setVisibility(View.GONE);
		}
		// The location layout is always visible; only its text view is hidden when there is
		// nothing to show.
		holder.mLocationLayout.setVisibility(View.VISIBLE);

		return convertView;
	}

	/**
	 * Caches a row's subviews so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
		private MyImageView mImageHead;
		private TextView mTextNick;
		private TextView mTextTime;
		private TextView mTextComment;
		private TextView mBtnModify, mBtnDel;
		private LinearLayout mPicLayout, mLocationLayout, mShopLayout;
		private ImageView ivPic_1, ivPic_2, ivPic_3, ivPic_4;
		public RatingBar ratingbar;
		private GridView mTagGridView;
		private TextView mBtnLike;
		private TextView mBtnReply;
		private TextView mTvServiceName;
		private TextView mTvLocName, mTvLocCity;
	}

	@Override
	public void onClick(View view) {
		// Ignores rapid repeat taps, then records the tap with CrashHandler.addTouchAction before
		// handling it.
		if (Util.isFastDoubleClick()) {
			return;
		}
		CrashHandler.addTouchAction(mContext, getClass().getSimpleName(), view.getId()); 
		switch (view.getId()) {
		case R.id.item_my_comments_location_btn_like:
			if (checkIsLogin()) {
				// The tag is the Integer position set in getView; a user who is not logged in is
				// sent to the login screen instead.
				requestCommentLike((Integer) view.getTag());
			}
			break;
			
			case R.id.item_my_comments_location_btn_reply:
				// The tag read here is the comment id set in getView; it is sent as "commentId"
				// with request code 22, and mContext must be an Activity for the cast to work.
				String serviceId = (String) view.getTag();
				if (!TextUtils.isEmpty(serviceId)) {
					
					Intent commentIntent = new Intent(mContext, CommentInfoActivity.class);
					commentIntent.putExtra("commentId", serviceId);
					((Activity) mContext).startActivityForResult(commentIntent, 22);
				}
				break;
				
		case R.id.item_my_comments_title_layout:
			// Opens service details for the service id set as the title layout's tag, skipping
			// empty ids.
			String mServiceId = (String) view.getTag();
			if (!TextUtils.isEmpty(mServiceId)) {
				Intent mIntent = new Intent(mContext,ServiceDetailsActivity.class);
				mIntent.putExtra("service_id", mServiceId);
				mContext.startActivity(mIntent);
			} 
			break;

		default:
			break;
		}
	}
	
	private void requestCommentLike(final int index) {
		// Returns silently if the position is no longer in the list or no user is logged in.
		if (objects == null || objects.size() <= index) {
			return;
		}
		Comment comment = objects.get(index);
		User user = UserManager.getInstance(mContext).getUser();
		if (user == null) {
			return;
		}
		
		// Chooses the action from the current state: 1 likes, 0 unlikes. The same value later
		// decides how the success callback updates the comment.
		final int type = comment.isLike() ? 0 : 1;
		final String url = DaowayApplication.BASE_URL + "/daoway/rest/comments/" + comment.getId() + "/like";
		RequestParams params = new RequestParams();
		params.setPost(true);
		params.addBodyParameter("type", String.valueOf(type));
		params.addBodyParameter("userId", user.getUserId());
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.isPost = true;
		task.requestParams = params;
		task.mTag = "requestCommentLike";
		// The request id is the tag plus the type, so "requestCommentLike1" for a like.
		task.mId = task.mTag + type;
		task.cookieStatus = 2;
		task.cookiePath = "linjiacookie";
		// The dialog is shown before the request starts, and each callback cancels it.
		mProgressDialog.show();
		DownloadCenter.getInstance(mContext).start(task, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject object) {
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
				// Checks the index again because the list may have changed while the request was
				// running. An unliked comment with likeNum 3 becomes liked with likeNum 4.
				if (objects != null && objects.size() > index) {
					Comment comment = objects.get(index);
					
					if (type == 0) {
						comment.setLike(false);
						comment.setLikeNum(comment.getLikeNum() - 1);
					} else {
						comment.setLike(true);
						comment.setLikeNum(comment.getLikeNum() + 1);
					}
					
					notifyDataSetChanged();
				}
				
			}
			
			@Override
			public void onFail(String code) {
				// On failure the returned code is shown as a toast and the comment is left
				// unchanged.
				MyToast.showToast(mContext, code);
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
			}
			
		});
	}
	
	/**
	 * Returns false and opens the third-party login screen when no user is stored.
	 */
	private boolean checkIsLogin() {
		boolean result = true;
		if (UserManager.getInstance(mContext).getUser() == null) {
			mContext.startActivity(new Intent(mContext, ThirdpartyLoginActivity.class));
			result = false;
		}
		return result;
	}
	
}
