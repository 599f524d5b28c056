/*
 * Shows a paged list of comments for one service, with five filter tabs (all, good, average, bad,
 * with images), each showing a count and reloading the list from the start when tapped.
 * loadComment asks Comment2Manager for a page, and its listener parses the reply into the shared
 * comments list, which refreshCommentData binds to the adapter before deciding whether more pages
 * can be loaded. The fragment is passed as the last argument to CommentAdapter, and onClick also
 * handles row ids for deleting a comment and enlarging its pictures. Touch and scroll events on
 * the list are forwarded to the host activity's listener, and a successful delete lowers the shown
 * counts and reloads the list.
 */
package com.android.activity.fragment.ShopDetailsFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.activity.BaseFragment;
import com.android.activity.ServiceDetailsActivity;
import com.android.activity.TouchImageActivity;
import com.android.application.DaowayApplication;
import com.android.bean.Comment;
import com.android.bean.ShareData;
import com.android.bean.User;
import com.android.control.comment.Comment2Manager;
import com.android.control.tool.DisplayUtil;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopCommentFragment extends BaseFragment implements View.OnClickListener {
	private View rootView;
	/**
	 * Each tab has a pair of views: the _1 view gets its count from the server, and changeTxtColor
	 * recolors both views of the selected tab.
	 */
	private TextView tv1_1, tv1_2, tv2_1, tv2_2, tv3_1, tv3_2, tv4_1, tv4_2,
			tv5_1, tv5_2;
	private CommentAdapter mCommentAdapter;
	private MyProgressBarDialog mProgressDialog;
	private String mServiceId;
	private View mLayoutNoComment;
	private RefreshListView mListComment;
	/**
	 * Offset sent with the next request: 0 on a refresh, otherwise the current list size. It is
	 * set to the list size again after each successful load.
	 */
	private int currCount;
	private String mCurFilter;// all、good、average、bad、hasImg
	private Context mContext;
	/**
	 * Stays null when the no-argument constructor is used, so each use is null-checked.
	 */
	private ServiceDetailsActivity.OnListScrollSlideListener mOnScrollSlideListener;
	/**
	 * Shared list behind the adapter, created in onCreateView. loadComment reads its size, so the
	 * view must be created before any load.
	 */
	private ArrayList<Comment> comments;

	/**
	 * Leaves mServiceId and the scroll listener null; setSerivceId can supply the id afterwards.
	 */
	public ShopCommentFragment() {
	}

	public ShopCommentFragment(String serviceId,
							   ServiceDetailsActivity.OnListScrollSlideListener l) {
		this.mServiceId = serviceId;
		this.mOnScrollSlideListener = l;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is kept as mContext, and refreshListFooterViewHeight casts it to
		// ServiceDetailsActivity.
		mContext = getActivity();
		mProgressDialog = new MyProgressBarDialog(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The inflated view is cached, so a later onCreateView returns the same tree, list and
		// listeners without inflating again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_sf_comment,
					container, false);
			rootView.findViewById(R.id.cf_comment_tab_btn_1)
					.setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_tab_btn_2)
					.setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_tab_btn_3)
					.setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_tab_btn_4)
					.setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_tab_btn_5)
					.setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_top_see_curr_layout)
					.setVisibility(View.GONE);
			rootView.findViewById(R.id.cf_comment_layout_tab)
					.setBackgroundResource(
							R.drawable.view_shop_details_shape_r12_white_bg);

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
			mListComment = (RefreshListView) rootView
					.findViewById(R.id.cf_comment_list_comment);
			// Sets the initial footer at 82dp, which onResume resizes to match the host's layout.
			mListComment.initFooterView();
			mListComment.setOverShowMoreView(true);
			mListComment.setFooterViewHeight(DisplayUtil.dip2px(getActivity(),
					82));
			mLayoutNoComment = rootView
					.findViewById(R.id.cf_comment_layout_no_comment);

			// Starts on the "all" tab, which is also the only filter whose reply updates the tab
			// counts.
			changeTxtColor(tv1_1, tv1_2);
			mCurFilter = "all";
			comments = new ArrayList<>();

			// onRefresh is empty because pull-to-refresh is turned off below; only load-more is
			// used, and it appends a page.
			mListComment.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

				@Override
				public void onRefresh() {
				}

				@Override
				public void onLoadMoreData() {
					loadComment(false);
				}
			});

			mListComment
					.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v,
											   MotionEvent event) {
							if (mOnScrollSlideListener != null) {
								mOnScrollSlideListener.onEvent(event);
							}
							// Returning false lets the list still handle the touch and scroll
							// normally; the host only observes it.
							return false;
						}
					});
			mListComment
					.setOnScrollYListener(new RefreshListView.OnScrollYListener() {

						@Override
						public void onScroll(int scrollY) {
							if (mOnScrollSlideListener != null) {
								mOnScrollSlideListener.onScrolled(scrollY);
							}
						}
					});
			mListComment.setAllowRefresh(false);
		}

		return rootView;
	}

	/**
	 * Each start schedules an automatic reload after 100 ms. Because isAutoRefresh is true, a list
	 * already longer than 20 is fetched again in full rather than cut back to one page.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// 加载评论
		new Handler().postDelayed(
				(Runnable) () -> loadComment(true, true), 100);
	}

	public void setSerivceId(String serviceId) {
		this.mServiceId = serviceId;
	}

	/**
	 * User-triggered form: isAutoRefresh is false, so the page size stays 20 and a refresh scrolls
	 * the list to the top.
	 */
	public void loadComment(boolean isRefresh) {
		loadComment(false, isRefresh);
	}

	/**
	 * @param isAutoRefresh
	 *            是否由系统自动调用
	 */
	public void loadComment(boolean isAutoRefresh, boolean isRefresh) {

		// Example: 45 comments loaded and an automatic refresh gives pageSize 45 and offset 0, so
		// all 45 are requested at once. A list of 20 or fewer still asks for 20.
		int commentSize = comments.size();
		int pageSize = 20;
		if (isAutoRefresh && commentSize > 20) {
			pageSize = commentSize;
		}

		if (isRefresh) {
			currCount = 0;
		} else {
			currCount = comments.size();
		}

		// Cancelled in refreshCommentData on success or in onFail.
		mProgressDialog.show();

		Comment2Manager.getInstance(getActivity())
				.loadServiceComment(mServiceId,
                        currCount, pageSize, mCurFilter,
						new MyDownloadListener() {

							@Override
							public void onSuccess(JSONObject json) {
								JSONObject data = json.optJSONObject("data");
								ArrayList<Comment> list = new ArrayList<Comment>();
								if (data != null) {
									// Counts are only overwritten while the filter is "all", so
									// the other tabs keep the counts from the last "all" reply.
									if ("all".equals(mCurFilter)) {
										tv1_1.setText(String.valueOf(data
												.optInt("totalCount")));
										tv2_1.setText(String.valueOf(data
												.optInt("goodCount")));
										tv3_1.setText(String.valueOf(data
												.optInt("averageCount")));
										tv4_1.setText(String.valueOf(data
												.optInt("badCount")));
										tv5_1.setText(String.valueOf(data
												.optInt("hasImgCount")));
									}
									JSONArray jsonArray = data
											.optJSONArray("comments");
									if (jsonArray != null) {
										Gson gson = new Gson();
										for (int i = 0; i < jsonArray.length(); i++) {
											Comment comment = gson
													.fromJson(
															jsonArray
																	.optJSONObject(i)
																	.toString(),
															Comment.class);
											list.add(comment);
										}
									}
								}
								// The old list is cleared only after the reply arrives, so it
								// stays on screen while the request runs.
								if (isRefresh) {
									comments.clear();
								}
								comments.addAll(list);
								refreshCommentData(isAutoRefresh, isRefresh);
							}

							@Override
							public void onFail(String error) {
								MyToast.showToast(getActivity(), error);
								if (mProgressDialog != null) {
									mProgressDialog.cancel();
								}
								// Both refresh and load-more states are ended so the list footer
								// is not left waiting. onLoadFinish gets true, the same value
								// refreshCommentData passes when more pages remain.
								mListComment.onRefreshFinish();
								mListComment.onLoadFinish(true);
							}
						});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reports this page to UserManager under the name from currentPageName.
		UserManager.getInstance(mContext).uploadPostEvent(
				currentPageName());

		refreshListFooterViewHeight();
	}

	/**
	 * Footer height follows the host: 82dp while the sub-category view is shown, 38dp otherwise.
	 * If the cast to ServiceDetailsActivity fails, the exception is caught and logged, and the
	 * height is left unchanged.
	 */
	private void refreshListFooterViewHeight() {
		if (mListComment != null) {
			try {
				if (((ServiceDetailsActivity) mContext).isShowSubCategoryView()) {
					mListComment.setFooterViewHeight(DisplayUtil.dip2px(
							mContext, 82));
				} else {
					mListComment.setFooterViewHeight(DisplayUtil.dip2px(
							mContext, 38));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resets all ten views to text_1 and then colors the chosen pair text_5, so exactly one tab
	 * stands out.
	 */
	private void changeTxtColor(TextView tv1, TextView tv2) {
		tv1_1.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
		tv1_2.setTextColor(ContextCompat.getColor(mContext,R.color.text_1));
		tv2_1.setTextColor(ContextCompat.getColor(mContext,R.color.text_1));
		tv2_2.setTextColor(ContextCompat.getColor(mContext,R.color.text_1));
		tv3_1.setTextColor(ContextCompat.getColor(mContext,R.color.text_1));
		tv3_2.setTextColor(ContextCompat.getColor(mContext,R.color.text_1));
		tv4_1.setTextColor(ContextCompat.getColor(mContext,R.color.text_1));
		tv4_2.setTextColor(ContextCompat.getColor(mContext,R.color.text_1));
		tv5_1.setTextColor(ContextCompat.getColor(mContext,R.color.text_1));
		tv5_2.setTextColor(ContextCompat.getColor(mContext,R.color.text_1));
		tv1.setTextColor(ContextCompat.getColor(mContext,R.color.text_5));
		tv2.setTextColor(ContextCompat.getColor(mContext,R.color.text_5));
	}

	@Override
	public void onClick(View view) {
		// Repeated taps within the double-click window are dropped before any click is recorded or
		// a reload starts.
		if (Util.isFastDoubleClick()) {
			return;
		}

		// 记录用户点击
		saveClickAction(getClass().getSimpleName(), view.getId());

		switch (view.getId()) {
			case R.id.cf_comment_tab_btn_1:
				changeTxtColor(tv1_1, tv1_2);
				mCurFilter = "all";
				loadComment(true);
				break;
			case R.id.cf_comment_tab_btn_2:
				changeTxtColor(tv2_1, tv2_2);
				mCurFilter = "good";
				loadComment(true);
				break;
			case R.id.cf_comment_tab_btn_3:
				changeTxtColor(tv3_1, tv3_2);
				mCurFilter = "average";
				loadComment(true);
				break;
			case R.id.cf_comment_tab_btn_4:
				changeTxtColor(tv4_1, tv4_2);
				mCurFilter = "bad";
				loadComment(true);
				break;
			case R.id.cf_comment_tab_btn_5:
				changeTxtColor(tv5_1, tv5_2);
				mCurFilter = "hasImg";
				loadComment(true);
				break;
			case R.id.item_comment_btn_delete:
				// The row's tag carries the comment id. The delete request is only sent from the
				// dialog's positive button.
				final String commentId = (String) view.getTag();
				final MyAlertDialog dialog = new MyAlertDialog(mContext);
				dialog.setTitle("您确定要删除评论？");
				dialog.setNegativeButton("取消", null);
				dialog.setPositiveButton("确定",
						(View.OnClickListener) view1 -> {
							dialog.dismiss();

							deleteComment(commentId);
				});
				break;
			case R.id.item_comment_iv_pic_1:
				// The tag holds the comment's picture URLs, separated by commas. The four image
				// views map to indexes 0 to 3.
				showPicBig((String) view.getTag(), 0);
				break;
			case R.id.item_comment_iv_pic_2:
				showPicBig((String) view.getTag(), 1);
				break;
			case R.id.item_comment_iv_pic_3:
				showPicBig((String) view.getTag(), 2);
				break;
			case R.id.item_comment_iv_pic_4:
				showPicBig((String) view.getTag(), 3);
				break;
		}
	}

	/**
	 * 显示大图
	 */
	private void showPicBig(String picLinks, final int position) {
		if (TextUtils.isEmpty(picLinks)) {
			return;
		}

		ArrayList<ShareData> listImgs = new ArrayList<ShareData>();
		// Example: "a,b,c" gives three entries. Tapping pic_4 asks for index 3, which the size
		// check below rejects.
		if (picLinks.contains(",")) {
			String[] items = picLinks.split(",");
			for (String item : items) {
				ShareData imgData = new ShareData();
				imgData.setImgUrl(item);
				imgData.setType("0");
				listImgs.add(imgData);
			}
		} else {
			ShareData imgData = new ShareData();
			imgData.setImgUrl(picLinks);
			imgData.setType("0");
			listImgs.add(imgData);
		}

		if (listImgs.size() <= position) {
			return;
		}

		Intent intent = new Intent(mContext,
				TouchImageActivity.class);
		intent.putExtra("imageData", listImgs);
		intent.putExtra("position", position);
		startActivity(intent);
	}

	/**
	 * 删除评论
	 */
	private void deleteComment(final String commentId) {
		// The comment id goes into the URL path and is also sent as a body parameter, together
		// with the user id when a user is logged in.
		String url = DaowayApplication.BASE_URL
				+ "/daoway/rest/order/" + commentId
				+ "/buyer_delete_comment";

		RequestParams requestParams = new RequestParams();
		requestParams.setPost(true);
		requestParams.addBodyParameter("commentId", commentId);
		User user = UserManager.getInstance(
				mContext).getUser();
		if (user != null) {
			requestParams.addBodyParameter("userId", user.getUserId());
		}

		DownloadTask downloadTask = new DownloadTask();
		downloadTask.mUrl = url;
		downloadTask.mIsSimple = true;
		downloadTask.isPost = true;
		downloadTask.mTag = "loadUserDeleteComment";
		// Combining the tag with the id gives each comment's delete task its own id.
		downloadTask.mId = downloadTask.mTag + commentId;
		downloadTask.requestParams = requestParams;
		downloadTask.cookieStatus = 2;
		downloadTask.cookiePath = "linjiacookie";

		mProgressDialog.show();

		DownloadCenter.getInstance(
				mContext).start(downloadTask,
				new MyDownloadListener() {

					@Override
					public void onFail(String error) {
						MyToast.showToast(getActivity(), error);
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
					}

					@Override
					public void onSuccess(JSONObject json) {
						MyToast.showToast(mContext, "已删除");

						// Lowers the total, and the count of the current tab unless it is "all",
						// by one without going below zero. Example: total "12" becomes "11". Text
						// that is not a number throws and skips the remaining decrements.
						try {
							int num = Integer
									.parseInt(tv1_1.getText().toString());
							if (num > 0) {
								num--;
								tv1_1.setText(String.valueOf(num));
							}
							if ("good".equals(mCurFilter)) {
								num = Integer.parseInt(tv2_1.getText()
										.toString());
								if (num > 0) {
									num--;
									tv2_1.setText(String.valueOf(num));
								}
							} else if ("average".equals(mCurFilter)) {
								num = Integer.parseInt(tv3_1.getText()
										.toString());
								if (num > 0) {
									num--;
									tv3_1.setText(String.valueOf(num));
								}
							} else if ("bad".equals(mCurFilter)) {
								num = Integer.parseInt(tv4_1.getText()
										.toString());
								if (num > 0) {
									num--;
									tv4_1.setText(String.valueOf(num));
								}
							} else if ("hasImg".equals(mCurFilter)) {
								num = Integer.parseInt(tv5_1.getText()
										.toString());
								if (num > 0) {
									num--;
									tv5_1.setText(String.valueOf(num));
								}
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}

						// Reloads from offset 0 as a user refresh, so the list also scrolls back
						// to the top.
						loadComment(true);

						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
					}
				});
	}

	/**
	 * 刷新列表
	 */
	private void refreshCommentData(boolean isAutoRefresh, boolean isRefresh) {
		// Closes the dialog opened in loadComment before the list is rebound.
		mProgressDialog.cancel();
		if (mCommentAdapter != null) {
			mCommentAdapter.notifyDataSetChanged();
		} else {
			mCommentAdapter = new CommentAdapter(getActivity(), comments, 0,
					this);
			mListComment.setAdapter(mCommentAdapter);
		}

		// Only user-driven refreshes scroll to the top. Jumping to row 2 first keeps the smooth
		// scroll short when the list was far down.
		if (!isAutoRefresh && isRefresh) {
			// 尝试置顶列表
			try {
				if (mListComment.getFirstVisiblePosition() > 2) {
					mListComment.setSelection(2);
				}

				mListComment.smoothScrollToPosition(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// An empty result hides the list and shows the empty layout. INVISIBLE is used rather than
		// GONE, so the list keeps its space in the layout.
		if (comments.size() == 0) {
			mListComment.setVisibility(View.INVISIBLE);
			mLayoutNoComment.setVisibility(View.VISIBLE);
		} else {
			mListComment.setVisibility(View.VISIBLE);
			mLayoutNoComment.setVisibility(View.INVISIBLE);
		}

		// More can load only when at least 20 comments are held and this reply grew the list.
		// Example: a refresh returning 20 gives 0 < 20 and 20 >= 20, so true. A load-more
		// returning none leaves 20 == 20, so false. A refresh returning 15 gives false.
		int curCount = comments.size();
		mListComment.onRefreshFinish();
		mListComment.onLoadFinish(curCount >= 20 && currCount < curCount);
		currCount = curCount;
	}

	public void setAllowListViewScroll(boolean allow) {
		if (mListComment != null) {
			mListComment.setAllowListViewScroll(allow);
		}
	}

	/**
	 * Updates the comment count for the first comment with this id, and only raises it, never
	 * lowers it. The adapter is notified even when no id matches.
	 */
	public void refreshAdapter(String commentId, int newCommentNum) {
		if (comments != null) {
			for (Comment comment : comments) {
				if (TextUtils.equals(comment.getId(), commentId)) {
					if (comment.getCommentNum() < newCommentNum) {
						comment.setCommentNum(newCommentNum);
					}
					break;
				}
			}

			if (mCommentAdapter != null) {
				mCommentAdapter.notifyDataSetChanged();
			}

		}
	}

	@Override
	public String currentPageName() {
		// Used as the page name in the onResume report.
		return ShopCommentFragment.class.getSimpleName();
	}
}
