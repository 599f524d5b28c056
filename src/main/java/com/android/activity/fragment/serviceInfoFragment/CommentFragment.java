/*
 * Shows a paged, filterable list of comments for one service, with a count for each rating tab and
 * a positive-rate label. onCreateView builds the views once and starts loadComment(true).
 * loadComment sends the current offset, page size, filter and "current service" toggle state to
 * Comment2Manager. Its success callback merges results into the shared comments list, and
 * refreshCommentData then updates the adapter, footer, empty view and rate label. Tab clicks and
 * the toggle reset the offset and reload, while deleting a comment posts a request, reloads, and
 * lowers the active tab's count.
 */
package com.android.activity.fragment.serviceInfoFragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.activity.BaseFragment;
import com.android.activity.TouchImageActivity;
import com.android.application.DaowayApplication;
import com.android.bean.Comment;
import com.android.bean.ShareData;
import com.android.bean.User;
import com.android.control.comment.Comment2Manager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.CommentAdapter;
import com.android.view.MyAlertDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Inflated once and kept, so later onCreateView calls reuse the same views and listeners
	 * instead of rebuilding them.
	 */
	private View rootView;
	private RefreshListView mListComment;
	private TextView tvSeeCurrService,tvTopCommentRate; 
	private CommentAdapter mCommentAdapter;
	/**
	 * The _1 views show the counts and the _2 views the titles of the five tabs, in order: all,
	 * good, average, bad and hasImg.
	 */
	private TextView tv1_1,tv1_2,tv2_1,tv2_2,tv3_1,tv3_2,tv4_1,tv4_2,tv5_1,tv5_2;
	/**
	 * The same list instance is handed to the adapter, so it is only changed in place
	 * (clear/addAll) and never replaced.
	 */
	private ArrayList<Comment> comments;
	private MyProgressBarDialog mProgressDialog;
	private Context mContext;
	// 服务商id
	private String mServiceId;
	private String mPriceId;
	/**
	 * Offset for the next request: 0 on a fresh load, the list size when appending;
	 * refreshCommentData sets it to the new size after each result.
	 */
	private int currCount;
	// 无评论时的提示界面
	private View mLayoutNoComment;
	// 当前选中的筛选类型(all,good,average,bad,hasImg)
	private String mCurFilter;
	// 用于服务商基本信息的好评率显示
	private String mCommentRate;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created here because onCreateView calls loadComment, which shows this dialog at once.
		mProgressDialog = new MyProgressBarDialog(getActivity());
		mContext=this.getActivity();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (rootView == null)
		{
			rootView = inflater.inflate(R.layout.fragment_sf_comment, container,false);
			rootView.findViewById(R.id.cf_comment_tab_btn_1).setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_tab_btn_2).setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_tab_btn_3).setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_tab_btn_4).setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_tab_btn_5).setOnClickListener(this);
			tvSeeCurrService = (TextView) rootView.findViewById(R.id.cf_comment_top_tv_see_curr_service);
			tvTopCommentRate = (TextView) rootView.findViewById(R.id.cf_comment_top_tv_comment_rate);
			tvSeeCurrService.setOnClickListener(this);
			tv1_1 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_1_1);
			tv1_2 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_1_2);
			tv2_1 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_2_1);
			tv2_2 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_2_2);
			tv3_1 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_3_1);
			tv3_2 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_3_2);
			tv4_1 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_4_1);
			tv4_2 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_4_2);
			tv5_1 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_5_1);
			tv5_2 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_5_2);
			mListComment = (RefreshListView) rootView.findViewById(R.id.cf_comment_list_comment);
			mListComment.initFooterView();
			mLayoutNoComment = rootView.findViewById(R.id.cf_comment_layout_no_comment);
			// Starts on the "all" tab, matching the filter set just below.
			changeTxtColor(tv1_1,tv1_2);
			mCurFilter = "all";
			comments = new ArrayList<Comment>();
			// Pull-down restarts from offset 0, while load-more appends after the rows already
			// held.
			mListComment.setOnRefreshListener(new RefreshListView.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					loadComment(true);
				}
				@Override
				public void onLoadMoreData()
				{
					loadComment(false);
				}
			});
		}
		// Only mServiceId is restored; mPriceId is not saved in onSaveInstanceState.
		if(savedInstanceState!=null){
			mServiceId=savedInstanceState.getString("mServiceId");
		}
		// Runs on every onCreateView, including when rootView is reused, so returning to the
		// fragment reloads the first page.
		loadComment(true);
		return rootView;
	}
	@Override
	public void onStart()
	{
		super.onStart();
	}
	public void setSerivceId(String serivceId,String priceId){
		mServiceId=serivceId;
		mPriceId=priceId;
	}
	/**
	 * Stored so refreshCommentData can show it later; the label is set at once only if the view
	 * already exists.
	 */
	public void setPositiveCommentRate(String rate) {
		mCommentRate=rate;
		if(tvTopCommentRate!=null){
			tvTopCommentRate.setText(rate);
		}
	}
	public void loadComment(boolean init){
		loadComment(false, init);
	}
	/**
	 * Page size is 20, unless isRead is set and more than 20 rows are held: with 35 loaded, count
	 * becomes 35, so one request covers every shown row. The one-argument overload always passes
	 * false.
	 */
	public void loadComment(boolean isRead, final boolean init) {
		int realSize = comments.size();
		int count = 20;
		if (isRead && realSize > count) {
			count = realSize;
		}
		if (init) {
			currCount = 0;
		} else {
			currCount = comments.size();
		}
		// Closed by refreshCommentData on success or directly in onFail.
		mProgressDialog.show();
		Comment2Manager.getInstance(getActivity()).loadServiceComment(mServiceId, mPriceId, tvSeeCurrService.isSelected(), currCount, count, mCurFilter, new MyDownloadListener(){
			@Override
			public void onSuccess(JSONObject obj) {
				obj = obj.optJSONObject("data");
				ArrayList<Comment> newComments = new ArrayList<>();
				if (null != obj) {
					// Tab counts and the rate are taken only from an "all" response, so the other
					// filters leave the counts as last shown.
					if("all".equals(mCurFilter)) {
						// 好评率赋值
						int totalCount = obj.optInt("totalCount");
						int goodCount = obj.optInt("goodCount");
						if (totalCount > 0) {
							// Example: goodCount 37, totalCount 40 gives 0.925 * 100 = 92.5,
							// truncated to 92, shown as 好评率92%. A result of 0 keeps the previous
							// mCommentRate.
							int per = (int)((goodCount / (float)totalCount) * 100);
							if (per > 0 && per <=100) {
								mCommentRate = String.format(Locale.CHINA,"好评率%d%%", per);
							}
						}
						tv1_1.setText(String.valueOf(totalCount));
						tv2_1.setText(String.valueOf(goodCount));
						tv3_1.setText(String.valueOf(obj.optInt("averageCount")));
						tv4_1.setText(String.valueOf(obj.optInt("badCount")));
						tv5_1.setText(String.valueOf(obj.optInt("hasImgCount")));
					}
					JSONArray array = obj.optJSONArray("comments");
					if (null != array) {
						Gson gson = new Gson();
						for (int i = 0; i < array.length(); i++) {
							newComments.add(gson.fromJson(array.optJSONObject(i).toString(), Comment.class));
						}
					}
				}
				// Cleared only after the response arrives, so the old rows stay visible while
				// loading; an empty or missing payload then leads to the empty view.
				if (init) {
					comments.clear();
				}
				comments.addAll(newComments);
				refreshCommentData(init);
			}
			@Override
			public void onFail(String msg) {
				MyToast.showToast(getActivity(), msg);
				if (null != mProgressDialog) {
					mProgressDialog.cancel();
				}
				// Both the refresh and load-more indicators are finished, since the failure may
				// come from either.
				mListComment.onRefreshFinish();
				mListComment.onLoadFinish(true);
			}
		});
	}
	@Override
	public void onResume()
	{
		super.onResume();
		UserManager.getInstance(getActivity()).uploadPostEvent(currentPageName());
	}
	/**
	 * Resets all ten labels to text_1 and then marks the chosen pair with text_5; the views must
	 * already be inflated.
	 */
	private void changeTxtColor(TextView tvNumber,TextView tvTitle)
	{
		tv1_1.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
		tv1_2.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
		tv2_1.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
		tv2_2.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
		tv3_1.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
		tv3_2.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
		tv4_1.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
		tv4_2.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
		tv5_1.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
		tv5_2.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
		tvNumber.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
		tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
	}
	@Override
	public void onClick(View v)
	{
		// Ignores a second tap that comes too quickly after the first.
		if (Util.isFastDoubleClick())
		{
			return;
		}
		saveClickAction("CommentFragment",v.getId());
		switch (v.getId())
		{
			// These picture views are handled through this listener, which is passed to
			// CommentAdapter; the tag holds comma-separated image URLs, and each case passes its
			// image's index.
			case R.id.item_comment_iv_pic_1:
				showPicBig((String) v.getTag(), 0);
				break;
			case R.id.item_comment_iv_pic_2:
				showPicBig((String) v.getTag(), 1);
				break;
			case R.id.item_comment_iv_pic_3:
				showPicBig((String) v.getTag(), 2);
				break;
			case R.id.item_comment_iv_pic_4:
				showPicBig((String) v.getTag(), 3);
				break;
			case R.id.cf_comment_top_tv_see_curr_service:
				// 查看当前服务
				Drawable drawable;
				// Flips the selected state and icon; the selected state is then sent with each
				// load request.
				if(tvSeeCurrService.isSelected()){
					drawable = ContextCompat.getDrawable(mContext,R.mipmap.btn_service_scope_unselected);
					tvSeeCurrService.setSelected(false);
				}else{
					drawable = ContextCompat.getDrawable(mContext,R.mipmap.btn_service_scope_selected);
					tvSeeCurrService.setSelected(true);
				}
				if(drawable!=null){
					// setCompoundDrawables draws using the drawable's bounds, so they are set from
					// its minimum size first.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				}
				tvSeeCurrService.setCompoundDrawables(drawable, null, null, null);
				// Changing the toggle also brings the view back to the "all" tab before reloading.
				changeTxtColor(tv1_1,tv1_2);
				// 全部
				mCurFilter = "all";
				loadComment(true);
				break;
			case R.id.cf_comment_tab_btn_1:
				// 全部
				changeTxtColor(tv1_1,tv1_2);
				mCurFilter = "all";
				loadComment(true);
				break;
			case R.id.cf_comment_tab_btn_2:
				// 好评
				changeTxtColor(tv2_1,tv2_2);
				mCurFilter = "good";
				loadComment(true);
				break;
			case R.id.cf_comment_tab_btn_3:
				// 中评
				changeTxtColor(tv3_1,tv3_2);
				mCurFilter = "average";
				loadComment(true);
				break;
			case R.id.cf_comment_tab_btn_4:
				// 差评
				changeTxtColor(tv4_1,tv4_2);
				mCurFilter = "bad";
				loadComment(true);
				break;
			case R.id.cf_comment_tab_btn_5:
				// 晒图
				changeTxtColor(tv5_1,tv5_2);
				mCurFilter = "hasImg";
				loadComment(true);
				break;
			case R.id.item_comment_btn_delete:
				// 删除评论
				final String commentId = (String) v.getTag();
				final MyAlertDialog mAlertDialog = new MyAlertDialog(getActivity());
				mAlertDialog.setTitle("您确定要删除评论？");
				mAlertDialog.setNegativeButton("取消", null);
				// The delete request is sent only from the confirm button.
				mAlertDialog.setPositiveButton("确定", arg0 -> {
					mAlertDialog.dismiss();
					deleteComment(commentId);
				});
				break;
		}
	}
	/**
	 * 显示评论图片
	 * */
	private void showPicBig(String ids, int position) {
		// No tag, or an empty one, means no images, so nothing opens.
		if (TextUtils.isEmpty(ids)) {
			return;
		}
		ArrayList<ShareData> urlList = new ArrayList<ShareData>();
		// Example: "a,b,c" gives three entries, each with type "0". With tag "a,b" and position 2,
		// the size check below fails and no activity starts.
		if (ids.contains(",")) {
			String[] splits = ids.split(",");
			ShareData data;
			for (String str : splits) {
				data = new ShareData();
				data.setImgUrl(str);
				data.setType("0");
				urlList.add(data);
			}
		} else {
			ShareData data = new ShareData();
			data.setImgUrl(ids);
			data.setType("0");
			urlList.add(data);
		}
		if (urlList.size() > position) {
			Intent intent = new Intent(getActivity(),TouchImageActivity.class);
			intent.putExtra("imageData", urlList);
			intent.putExtra("position", position);
			startActivity(intent);
		}
	}
	private void deleteComment(String commentId)
	{
		// The comment id goes both into the URL path and into the POST body.
		String url = DaowayApplication.BASE_URL + "/daoway/rest/order/" + commentId + "/buyer_delete_comment";
		RequestParams params = new RequestParams();
		params.setPost(true);
		params.addBodyParameter("commentId", commentId);
		User user = UserManager.getInstance(getActivity()).getUser();
		// userId is added only when a user is logged in.
		if(user!=null){
			params.addBodyParameter("userId", user.getUserId());
		}
		DownloadTask downloadTask = new DownloadTask();
		downloadTask.mUrl = url;
		downloadTask.mIsSimple = true;
		downloadTask.isPost = true;
		downloadTask.mTag = "loadUserDeleteComment";
		// Each task id includes the comment id, so deletes of different comments get different
		// ids.
		downloadTask.mId = "loadUserDeleteComment" + commentId;
		downloadTask.requestParams = params;
		downloadTask.cookieStatus = 2;
		downloadTask.cookiePath = "linjiacookie";
		mProgressDialog.show();
		DownloadCenter.getInstance(getActivity()).start(downloadTask,new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject json) {
				MyToast.showToast(getActivity(), "已删除");
				// Reloads the first page, then adjusts the active tab's count locally, since only
				// "all" responses refresh the counts.
				loadComment(true);
				try {
					// Only the current filter's tab is lowered, never below 0; the total and other
					// tabs stay unchanged. A label that is not a number is caught below.
					if ("good".equals(mCurFilter)) {
						int count = Integer.parseInt(tv2_1.getText().toString());
						if (count > 0) {
							tv2_1.setText(String.valueOf(count - 1));
						}
					} else if ("average".equals(mCurFilter)) {
						int count = Integer.parseInt(tv3_1.getText().toString());
						if (count > 0) {
							tv3_1.setText(String.valueOf(count - 1));
						}
					} else if ("bad".equals(mCurFilter)) {
						int count = Integer.parseInt(tv4_1.getText().toString());
						if (count > 0) {
							tv4_1.setText(String.valueOf(count - 1));
						}
					} else if ("hasImg".equals(mCurFilter)) {
						int count = Integer.parseInt(tv5_1.getText().toString());
						if (count > 0) {
							tv5_1.setText(String.valueOf(count - 1));
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (null != mProgressDialog) {
					mProgressDialog.cancel();
				}
			}
			@Override
			public void onFail(String msg) {
				MyToast.showToast(getActivity(), msg);
				if (null != mProgressDialog) {
					mProgressDialog.cancel();
				}
			}
		});
	}
	/**
	 * 刷新显示评论列表
	 * 
	 * @param init
	 *            是否第一次刷新评论
	 * */
	private void refreshCommentData(boolean init) {
		// Ends the dialog shown by loadComment.
		mProgressDialog.cancel();
		// The adapter is created on the first result, using the shared list and this fragment as
		// its click listener; after that only a notify is needed.
		if (mCommentAdapter != null) {
			mCommentAdapter.notifyDataSetChanged();
		} else {
			mCommentAdapter = new CommentAdapter(getActivity(), comments, 0, this);
			mListComment.setAdapter(mCommentAdapter);
		}
		if (init) {
			try {
				// Jumping to row 2 first keeps the smooth scroll to the top short when the list is
				// far down.
				if (mListComment.getFirstVisiblePosition() > 2) {
					mListComment.setSelection(2);
				}
				mListComment.smoothScrollToPosition(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mListComment.onRefreshFinish();
		int size = comments.size();
		// More pages exist if the list grew: an offset of 20 rising to 40 gives true, and an empty
		// page leaves 20 and gives false. A fresh load with no rows gives false.
		mListComment.onLoadFinish(currCount < size);
		currCount = size;
		// The list and the no-comment view swap visibility, so exactly one of them shows.
		if (comments.size() == 0) {
			mListComment.setVisibility(View.INVISIBLE);
			mLayoutNoComment.setVisibility(View.VISIBLE);
		} else {
			mListComment.setVisibility(View.VISIBLE);
			mLayoutNoComment.setVisibility(View.INVISIBLE);
		}
		// Shows an empty label when no rate has been set or computed.
		tvTopCommentRate.setText(TextUtils.isEmpty(mCommentRate) ? "" : mCommentRate);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("mServiceId", mServiceId);
		super.onSaveInstanceState(outState);
	}
	@Override
	public String currentPageName()
	{
		return CommentFragment.class.getSimpleName();
	}
	/**
	 * Raises the comment count of the first comment with a matching id, but never lowers it. The
	 * adapter is notified even when no id matches.
	 */
	public void refreshAdapter(String id,int commentNum){
		if (null != comments) {
			for (Comment c : comments) {
				if (TextUtils.equals(c.getId(), id)) {
					if (c.getCommentNum()<commentNum) {
						c.setCommentNum(commentNum);
					}
					break;
				}
			}
			if (null != mCommentAdapter) {
				mCommentAdapter.notifyDataSetChanged();
			}
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
