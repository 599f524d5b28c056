/*
 * Shows a screen for rating an order or service and writing or editing its comment: a star rating,
 * up to six preset tag buttons, free text, an anonymous toggle and up to four photos. Starting
 * values come from Intent extras on first creation, or from the saved instance state after
 * recreation, using the keys that onSaveInstanceState writes. On submit, myOnClick validates the
 * input, isNeedUpload uploads local photo paths one at a time and replaces each with its returned
 * URL, and submitComment then sends either an update, when an existing comment was passed in, or a
 * new comment. The imgs list is the shared state behind the four photo slots, read and changed by
 * refreshPicStatus, showPicBig, delPic and onActivityResult.
 */
package com.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.bean.Comment;
import com.android.bean.Img;
import com.android.bean.Service1;
import com.android.bean.ShareData;
import com.android.control.order.OrderManager;
import com.android.control.service.ServiceManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;
import com.android.view.MyConfirmDialog;
import com.android.view.MyImageView;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import lf.view.tools.ImageGetter;

import org.json.JSONObject;

/**
 * Click listeners are all set to this activity, so taps on buttons and photo slots arrive in
 * myOnClick, while long presses on photo slots arrive in onLongClick.
 */
public class CommentOrderActivity extends MyBaseActivity implements RatingBar.OnRatingBarChangeListener, View.OnLongClickListener {
	
	/**
	 * Full-width comma that follows each preset tag in the submitted comment text;
	 * refreshCommentContent splits on it to reselect the buttons. Image paths are joined with an
	 * ASCII comma instead.
	 */
	public static final String COMMENT_DIV = "，";

	/**
	 * Star count mirrored from the rating bar by onRatingChanged and truncated to int. It starts
	 * at 5; a value of 0 blocks submission, and a value below 3 with no photos shows the
	 * no-picture dialog.
	 */
	private int startNum = 5;
	private RatingBar ratingBar;
	
	private EditText serviceET;
	private String commentServiceStr;
	
	private ImageView image_1;
	private ImageView image_2;
	private ImageView image_3;
	private ImageView image_4;
	
	/**
	 * Ordered photo entries, each either a local file path or an http URL returned by an upload;
	 * entry i is drawn in slot i+1. The 4 is only an initial capacity, and the picker call limits
	 * how many more can be added.
	 */
	private ArrayList<String> imgs = new ArrayList<String>(4);
	/**
	 * Set once imgs has been filled from saved state or from the comment's image path, so a later
	 * refreshCommentContent call (loadServiceInfo makes one) does not append the same images
	 * again.
	 */
	private boolean commentImgsLoaded;
	private TextView tvPicPrompt;
	private String mCurCutImagePath;

	private MyProgressBarDialog mProgressBarDialog;
	private DisplayImageOptions options;
	
	private String serviceId;
	private String orderId;
	private MyImageView serviceImg;
	private TextView serviceName;
	private String serviceTitle;
	private String serviceImgUrl;
	private Button btn_1;
	private Button btn_2;
	private Button btn_3;
	private Button btn_4;
	private Button btn_5;
	private Button btn_6;
	private boolean isFengwu;
	/**
	 * Non-null means edit mode: the title changes, the fields are pre-filled, and submitComment
	 * sends an update instead of a new comment.
	 */
	private Comment comment;
	private TextView tvAnonymous;
	/**
	 * Bonus amount; when it is above 0.009, onCreate shows it on the submit button.
	 */
	private double comment_bonus;

	@Override
	protected String currentActivityName() {
		return CommentOrderActivity.class.getSimpleName();
	}
	
	/**
	 * These keys must match the ones read in the restore branch of onCreate; imgs is saved so that
	 * photos already picked or uploaded survive recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("myOrderId", orderId);
		outState.putString("service_id", serviceId);
		outState.putString("serviceTitle", serviceTitle);
		outState.putString("serviceImgUrl", serviceImgUrl);
		outState.putString("mCurCutImagePath", mCurCutImagePath);
		outState.putBoolean("isFengwu", isFengwu);
		outState.putDouble("comment_bonus", comment_bonus);
		outState.putSerializable("comment", comment);
		outState.putStringArrayList("imgs", imgs);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_comment_order);
		
		//取出orderId
		if(savedInstanceState == null) {
			orderId = this.getIntent().getStringExtra("myOrderId");
			serviceId = this.getIntent().getStringExtra("service_id");
			serviceTitle = this.getIntent().getStringExtra("serviceTitle");
			serviceImgUrl = this.getIntent().getStringExtra("serviceImgUrl");
			isFengwu = getIntent().getBooleanExtra("isFengwu", false);
			comment = (Comment) getIntent().getSerializableExtra("comment");
			comment_bonus = getIntent().getDoubleExtra("comment_bonus", 0);
		} else {
			orderId = savedInstanceState.getString("myOrderId");
			serviceId = savedInstanceState.getString("service_id");
			serviceTitle = savedInstanceState.getString("serviceTitle");
			serviceImgUrl = savedInstanceState.getString("serviceImgUrl");
			mCurCutImagePath = savedInstanceState.getString("mCurCutImagePath");
			isFengwu = savedInstanceState.getBoolean("isFengwu", false);
			comment_bonus = savedInstanceState.getDouble("comment_bonus", 0);
			comment = (Comment) savedInstanceState.getSerializable("comment");
			ArrayList<String> savedImgs = savedInstanceState.getStringArrayList("imgs");
			if(savedImgs != null) {
				imgs.addAll(savedImgs);
				commentImgsLoaded = true;
			}
		}
		
		mProgressBarDialog = new MyProgressBarDialog(this);
		
		ratingBar = (RatingBar) this.findViewById(R.id.ratingBar1);
		serviceImg = (MyImageView) this.findViewById(R.id.comment_service_img);
		serviceName = (TextView) this.findViewById(R.id.comment_service_name);
		Button submitBtn = (Button) this.findViewById(R.id.comment_order_btn_submit2);
		View back = this.findViewById(R.id.comment_order_btn_back2);
		serviceET = (EditText) this.findViewById(R.id.comment_service_et);
		tvPicPrompt = (TextView) this.findViewById(R.id.comment_order_tv_pic_prompt);
		tvAnonymous = (TextView) findViewById(R.id.comment_order_btn_anonymous);
		
		ratingBar.setOnRatingBarChangeListener(this);
		submitBtn.setOnClickListener(this);
		back.setOnClickListener(this);
		tvAnonymous.setOnClickListener(this);
		
		// Used for the service image: a default picture while loading, for an empty URI and on
		// failure, with memory and disk caching and corners rounded by 3dp.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_pic_default).showImageForEmptyUri(R.mipmap.img_pic_default)
				.showImageOnFail(R.mipmap.img_pic_default).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(this, 3))).build();
		
		btn_1 = (Button) findViewById(R.id.comment_select_btn_1);
		btn_2 = (Button) findViewById(R.id.comment_select_btn_2);
		btn_3 = (Button) findViewById(R.id.comment_select_btn_3);
		btn_4 = (Button) findViewById(R.id.comment_select_btn_4);
		btn_5 = (Button) findViewById(R.id.comment_select_btn_5);
		btn_6 = (Button) findViewById(R.id.comment_select_btn_6);
		
		btn_1.setOnClickListener(this);
		btn_2.setOnClickListener(this);
		btn_3.setOnClickListener(this);
		btn_4.setOnClickListener(this);
		btn_5.setOnClickListener(this);
		btn_6.setOnClickListener(this);
		
		// Relabels the first three tags with product texts and hides the second row of tags.
		// loadServiceInfo applies the same relabelling when it finds out the category later.
		if(isFengwu) {
			btn_1.setText("质量不错");
			btn_2.setText("成色很好");
			btn_3.setText("物流很快");
			tvPicPrompt.setText("晒一晒商品照片，评价将优先显示(最多4张)");
			findViewById(R.id.comment_select_btn_layout2).setVisibility(View.GONE);
		}
		
		image_1 = (ImageView) findViewById(R.id.comment_image_1);
		image_2 = (ImageView) findViewById(R.id.comment_image_2);
		image_3 = (ImageView) findViewById(R.id.comment_image_3);
		image_4 = (ImageView) findViewById(R.id.comment_image_4);
		
		image_1.setOnClickListener(this);
		image_2.setOnClickListener(this);
		image_3.setOnClickListener(this);
		image_4.setOnClickListener(this);
		
		image_1.setOnLongClickListener(this);
		image_2.setOnLongClickListener(this);
		image_3.setOnLongClickListener(this);
		image_4.setOnLongClickListener(this);
		
		// Each photo slot is a square a quarter of the screen width less the 20dp margin. For
		// example, if the margin converts to 60px on a 1080px-wide screen, each slot is
		// (1080-60)/4 = 255px. One params object is shared by all four views.
		int width = (Util.getScreenWidth(this) - DisplayUtil.dip2px(this, 20)) / 4;
		ViewGroup.LayoutParams params = image_1.getLayoutParams();
		params.width = width;
		params.height = width;
		image_1.setLayoutParams(params);
		image_2.setLayoutParams(params);
		image_3.setLayoutParams(params);
		image_4.setLayoutParams(params);
		
		// Values at or below 0.009 count as no bonus. The pattern "####0.##" drops trailing zeros,
		// so 2.50 shows as "2.5" and 3.0 as "3".
		if(comment_bonus > 0.009) {
			submitBtn.setText(String.format("提交评论  (立奖%s元)", new DecimalFormat("####0.##").format(comment_bonus)));
		}

		// With no title passed in, the service is fetched and drawn by loadServiceInfo; otherwise
		// the passed title and image URL are used directly.
		if (TextUtils.isEmpty(serviceTitle)) {
			loadServiceInfo();
		} else {
			serviceName.setText(serviceTitle);
			ImageLoader.getInstance().displayImage(serviceImgUrl, serviceImg, options);
		}
		
		// refreshCommentContent only redraws the photos when a comment exists, so after recreation
		// refreshPicStatus is called again to show restored images for a new comment.
		refreshCommentContent();
		if(savedInstanceState != null) {
			refreshPicStatus();
		}
	}
	
	/**
	 * Pre-fills the screen from an existing comment. Leading parts of the comment text that equal
	 * a button label reselect that button, and the rest goes into the editor. Example with product
	 * labels: "质量不错，物流很快，包装好" splits into three parts; part 0 selects btn_1 (wordSum 5), part 1
	 * selects btn_3 (wordSum 10), part 2 matches nothing, and the editor receives substring(10),
	 * "包装好".
	 */
	private void refreshCommentContent() {
		if(comment == null) {
			return;
		}
		
		((TextView) findViewById(R.id.comment_order_tv_title)).setText("修改评论");
		
		ratingBar.setRating(comment.getStar());
		tvAnonymous.setSelected(comment.isAnonymous());
		refreshAnonymousStatus();
		btn_1.setSelected(false);
		btn_2.setSelected(false);
		btn_3.setSelected(false);
		btn_4.setSelected(false);
		btn_5.setSelected(false);
		btn_6.setSelected(false);
		String serviceComment = comment.getComment();
		
		// Text with no separator gives a single part, which is compared whole against the labels.
		String[] serviceComments = serviceComment.split(COMMENT_DIV);
		// each preset tag takes 4 characters plus the separator; stop at the first part that is not a tag
		int wordSum = 0;
		for(int i = 0; i < serviceComments.length; i++) {
			// Only the first six parts are checked, one for each tag button.
			if(i > 5) {
				break;
			}
			if(wordSum == i * 5) {
				
				String tmp = serviceComments[i];
				if(btn_1.getText().equals(tmp)) {
					// The isSelected guard means a repeated tag matches only once; wordSum then
					// falls behind i*5 and matching stops at the next part.
					if(!btn_1.isSelected()) {
						btn_1.setSelected(true);
						wordSum += 5;
					}
				}
				if(btn_2.getText().equals(tmp)) {
					if(!btn_2.isSelected()) {
						btn_2.setSelected(true);
						wordSum += 5;
					}
				}
				if(btn_3.getText().equals(tmp)) {
					if(!btn_3.isSelected()) {
						btn_3.setSelected(true);
						wordSum += 5;
					}
				}
				if(btn_4.getText().equals(tmp)) {
					if(!btn_4.isSelected()) {
						btn_4.setSelected(true);
						wordSum += 5;
					}
				}
				if(btn_5.getText().equals(tmp)) {
					if(!btn_5.isSelected()) {
						btn_5.setSelected(true);
						wordSum += 5;
					}
				}
				if(btn_6.getText().equals(tmp)) {
					if(!btn_6.isSelected()) {
						btn_6.setSelected(true);
						wordSum += 5;
					}
				}
			} else {
				break;
			}
		}
		
		// A comment made only of tags has its last separator removed by submitComment, so "质量不错"
		// has length 4 against a wordSum of 5 and the editor is left empty.
		if(serviceComment.length() > wordSum) {
			serviceET.setText(serviceComment.substring(wordSum));
		}
		
		String commentImg = comment.getImgPath();
		// The stored image path is comma-separated; it is added to imgs at most once and only when
		// nothing was restored.
		if(!commentImgsLoaded && !TextUtils.isEmpty(commentImg)) {
			commentImgsLoaded = true;
			if(commentImg.contains(",")) {
				String[] commentImgs = commentImg.split(",");
				imgs.addAll(Arrays.asList(commentImgs));
			} else {
				imgs.add(commentImg);
			}
		}
		
		refreshPicStatus();
	}

	/**
	 * Fetches the service by serviceId, shows its title and first image, and treats a category id
	 * beginning with "4" as the product case. When that case applies, refreshCommentContent runs
	 * again so that saved tags are matched against the new labels.
	 */
	private void loadServiceInfo() {
		ServiceManager.getInstance(this).loadServiceInfo(serviceId, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				JSONObject jo = jsonObject.optJSONObject("data");
				if(jo != null) {
					try {
						Service1 detail = new Gson().fromJson(jo.toString(), Service1.class);
						serviceName.setText(detail.getServiceTitle());
						
						ArrayList<Img> imgss = detail.getImgs();
						if(imgss != null && imgss.size() > 0) {
							serviceImgUrl = imgss.get(0).getUrl();
						}
						ImageLoader.getInstance().displayImage(serviceImgUrl, serviceImg, options);
						String categoryId = detail.getCategoryId();
						isFengwu = categoryId != null && categoryId.startsWith("4");
						if(isFengwu) {
							btn_1.setText("质量不错");
							btn_2.setText("成色很好");
							btn_3.setText("物流很快");
							refreshCommentContent();
							tvPicPrompt.setText("晒一晒商品照片，评价将优先显示(最多4张)");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
			}

			@Override
			public void onFail(String error) {
				MyToast.showToast(CommentOrderActivity.this, error);
			}
		});
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.comment_order_btn_back2:
			this.finish();
			break;
		case R.id.comment_order_btn_anonymous:
			tvAnonymous.setSelected(!tvAnonymous.isSelected());
			refreshAnonymousStatus();
			break;
		case R.id.comment_order_btn_submit2:
			// startNum is 0 only when the rating bar was moved to zero stars.
			if(startNum == 0) {
				MyToast.showDialog(this, "请选择评分");
				return;
			}
			commentServiceStr = serviceET.getText().toString().trim();
			// content is used only to test for emptiness; the untouched trimmed text in
			// commentServiceStr is what submitComment appends.
			String content = Util.replaceBlank(commentServiceStr);
			boolean isSel = btn_1.isSelected() || btn_2.isSelected() 
					|| btn_3.isSelected() || btn_4.isSelected()
					|| btn_5.isSelected() || btn_6.isSelected();
			if(!isSel && TextUtils.isEmpty(content)) {
				MyToast.showDialog(this, "请选择或输入评价内容");
				return;
			}
			
			// A rating of 1 or 2 with no photos asks the user for evidence before publishing.
			if(imgs.size() == 0 && startNum < 3) {
				showCommentNoPicDialog();
			} else {
				// The progress dialog opens before any upload. When isNeedUpload returns true, its
				// callbacks carry the chain on to submitComment; otherwise the comment is sent at
				// once.
				mProgressBarDialog.show();
				if(!isNeedUpload()) {
					submitComment();
				}
			}
			
			break;
		case R.id.comment_select_btn_1:
		case R.id.comment_select_btn_2:
		case R.id.comment_select_btn_3:
		case R.id.comment_select_btn_4:
		case R.id.comment_select_btn_5:
		case R.id.comment_select_btn_6:
			// The selected state is the only record of a chosen tag; submitComment reads it back.
			v.setSelected(!v.isSelected());
			break;
		case R.id.comment_image_1:
			showPicBig(1);
			break;
		case R.id.comment_image_2:
			showPicBig(2);
			break;
		case R.id.comment_image_3:
			showPicBig(3);
			break;
		case R.id.comment_image_4:
			showPicBig(4);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Bounds must be set by hand because setCompoundDrawables draws the drawable at the bounds it
	 * already has.
	 */
	private void refreshAnonymousStatus() {
		Drawable drawable ;
		if (tvAnonymous.isSelected()) {
			drawable = ContextCompat.getDrawable(this, R.mipmap.check_box_refund_checked);
		} else {
			drawable = ContextCompat.getDrawable(this, R.mipmap.check_box_refund_unchecked);
		}
		if (drawable != null) {
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		}
		tvAnonymous.setCompoundDrawables(drawable, null, null, null);
	}

	/**
	 * The positive button publishes through the same upload-then-submit path as the submit button.
	 * The negative button calls showPicBig(1), which opens the picker here because imgs is empty.
	 */
	private void showCommentNoPicDialog() {
		final MyAlertDialog builder = new MyAlertDialog(this);
		builder.setTitle("您对商家的服务不满意吗？");
		builder.setMessage("建议您同时上传图片做为证据，以便到家平台协调商家为您解决问题。非常感谢您的评价！您的任何评价都将是我们不断改进服务的动力。");
		builder.setPositiveButton("直接发布", view -> {
            builder.dismiss();
            mProgressBarDialog.show();
            if(!isNeedUpload()) {
                submitComment();
            }
        });
		builder.setNegativeButton("上传图片", view -> {
            builder.dismiss();
            showPicBig(1);
        });

	}

	/**
	 * Finds the first entry that is non-empty, not the text "null" and not starting with "http",
	 * starts uploading it and returns true. The upload callback stores the returned URL and calls
	 * this method again, so files go up one per round before submitComment runs. Example: [http…,
	 * /a.jpg, /b.jpg] uploads /a.jpg, then /b.jpg, then submits. It returns false once no local
	 * path remains.
	 */
	private boolean isNeedUpload() {
		for(int i = 0; i < imgs.size(); i++) {
			String imgPath = imgs.get(i);
			if(!TextUtils.isEmpty(imgPath) && !"null".equals(imgPath)) {
				if(!imgPath.startsWith("http")) {
					// The loop index is copied into a variable so the anonymous callback can
					// capture it.
					int index = i;
					UserManager.getInstance(this).loadUserPictureUpload(imgPath, new MyDownloadListener() {
						@Override
						public void onSuccess(JSONObject jsonObject) {
							JSONObject jo = jsonObject.optJSONObject("data");
							if(jo != null) {
								String url = jo.optString("url");
								imgs.set(index, url);
							}
							if(!isNeedUpload()) {
								submitComment();
							}
						}
						
						@Override
						public void onFail(String error) {
							MyToast.showToast(CommentOrderActivity.this, error);
							if (mProgressBarDialog != null) {
								mProgressBarDialog.cancel();
							}
						}
					});
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds the request from the screen state; by the time this runs every photo entry is
	 * expected to be an http URL.
	 */
	private void submitComment() {
		mProgressBarDialog.show();
		String imgPathStr = "";
		// Joins the entries with commas and cuts the trailing one: [u1, u2] gives "u1,u2", and no
		// photos gives "".
		if(imgs.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for(String url : imgs) {
				sb.append(url);
				sb.append(",");
			}
			imgPathStr = sb.toString();
			imgPathStr = imgPathStr.substring(0, imgPathStr.length() - 1);
		}
		
		// An order id takes priority over a service id; isOrder tells the create call which kind
		// targetId is. If both are empty, targetId stays "".
		String targetId = "";
		boolean isOrder = true;
		if(!TextUtils.isEmpty(orderId)) {
			isOrder = true;
			targetId = orderId;
		} else if(!TextUtils.isEmpty(serviceId)) {
			isOrder = false;
			targetId = serviceId;
		}
		final boolean isAnonymous = tvAnonymous.isSelected();
		
		// Selected tags are written in button order, each followed by the separator, then the free
		// text; btn_1 and btn_3 with "ok" give "tag1，tag3，ok".
		StringBuilder sb = new StringBuilder();
		if(btn_1.isSelected()) {
			sb.append(btn_1.getText());
			sb.append(COMMENT_DIV);
		}
		if(btn_2.isSelected()) {
			sb.append(btn_2.getText());
			sb.append(COMMENT_DIV);
		}
		if(btn_3.isSelected()) {
			sb.append(btn_3.getText());
			sb.append(COMMENT_DIV);
		}
		if(btn_4.isSelected()) {
			sb.append(btn_4.getText());
			sb.append(COMMENT_DIV);
		}
		if(btn_5.isSelected()) {
			sb.append(btn_5.getText());
			sb.append(COMMENT_DIV);
		}
		if(btn_6.isSelected()) {
			sb.append(btn_6.getText());
			sb.append(COMMENT_DIV);
		}
		// With blank text the trailing separator is removed. myOnClick only lets blank text
		// through when at least one tag is selected, so the builder is not empty here.
		if(TextUtils.isEmpty(Util.replaceBlank(commentServiceStr))) {
			sb.deleteCharAt(sb.length() - 1);
		} else {
			sb.append(commentServiceStr);
		}
		
		// The local comment is updated before the request so that the Intent returned on success
		// carries the new star count, text and images.
		if(comment != null) {
			comment.setComment(sb.toString());
			comment.setStar(startNum);
			comment.setImgPath(imgPathStr);
			OrderManager.getInstance(this).commentOrderUpdate(targetId, comment.getId(), startNum, sb.toString(), imgPathStr, isAnonymous, new MyDownloadListener() {
				@Override
				public void onSuccess(JSONObject jsonObject) {
					mProgressBarDialog.cancel();
					MyToast.showToast(CommentOrderActivity.this, "评论提交成功");
					// After one second, the updated comment is returned with RESULT_OK and the
					// screen closes.
					new Handler().postDelayed(() -> {
                        Intent intent = new Intent();
                        intent.putExtra("comment", comment);
                        CommentOrderActivity.this.setResult(Activity.RESULT_OK, intent);
                        CommentOrderActivity.this.finish();
                    }, 1000);
					
				}
				
				@Override
				public void onFail(String error) {
					MyToast.showToast(CommentOrderActivity.this, error);
					if (mProgressBarDialog != null) {
						mProgressBarDialog.cancel();
					}
				}
			});
		} else {
			// For a new comment the response may include commentBonus; above 0.009 it is shown in
			// the bonus dialog, otherwise the screen closes after one second.
			OrderManager.getInstance(this).commentOrder(isOrder, targetId, startNum, sb.toString(), imgPathStr, isAnonymous, new MyDownloadListener() {
				@Override
				public void onSuccess(JSONObject jsonObject) {
					mProgressBarDialog.cancel();
					MyToast.showToast(CommentOrderActivity.this, "评论提交成功");
					JSONObject jo = jsonObject.optJSONObject("data");
					if (jo != null) {
						double bonus = jo.optDouble("commentBonus", 0);
						if (bonus > 0.009) {
							showBonusDialog(bonus);
							return;
						}
					}
					delayedBack();
				}
				
				@Override
				public void onFail(String error) {
					MyToast.showToast(CommentOrderActivity.this, error);
					if (mProgressBarDialog != null) {
						mProgressBarDialog.cancel();
					}
				}
			});
		}
	}

	/**
	 * Formats the bonus with the same pattern as the submit button; confirming closes the dialog
	 * and finishes the screen after 500ms.
	 */
	protected void showBonusDialog(double bonus) {
		MyConfirmDialog dialog = new MyConfirmDialog(this);
		dialog.setTitle("评论提交成功");
		dialog.setMessage(String.format("感谢您的评价，%s元奖金已入账到您的会员余额，请查收~",
				new DecimalFormat("####0.##").format(bonus)));
		dialog.setPositiveButton("我知道了", view -> {
			dialog.dismiss();
			delayedBack(500);
		});
	}

	/**
	 * Posts finish after delay milliseconds; the no-argument overload uses 1000.
	 */
	private void delayedBack(long delay) {
		new Handler().postDelayed(this::finish, delay);
	}

	private void delayedBack() {
		delayedBack(1000);
	}

	/**
	 * position is 1-based. A slot that holds a photo opens the viewer with every photo, starting
	 * at position-1. The add placeholder opens the picker, limited to the free slots: with 2
	 * photos, tapping slot 3 allows 2 more.
	 */
	private void showPicBig(int position) {
		if(imgs.size() >= position) {
			ArrayList<ShareData> dataList = new ArrayList<>();
			
			for (String str : imgs) {
				ShareData shareData = new ShareData();
				shareData.setImgUrl(str);
				shareData.setType("0");
				dataList.add(shareData);
			}
			
			Intent intent = new Intent(CommentOrderActivity.this, TouchImageActivity.class);
			intent.putExtra("imageData", dataList);
			intent.putExtra("position", position - 1);
			startActivity(intent);
		} else {
			Intent intent2 = new Intent(CommentOrderActivity.this, SelectPictureActivity.class);  
			intent2.putExtra("maxSelectNum", 4 - imgs.size());
			startActivityForResult(intent2, ImageGetter.REQUEST_IMAGE); 
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// The stored value is truncated to a whole number, so a rating of 3.5 becomes 3.
		ratingBar.setRating(rating); 
		startNum = (int) rating;  
	}
	
	/**
	 * Resets the slots: slot 1 is visible and slots 2-4 are hidden but keep their layout space.
	 */
	private void setImageViewGone() {
		image_1.setVisibility(View.VISIBLE);
		image_2.setVisibility(View.INVISIBLE);
		image_3.setVisibility(View.INVISIBLE);
		image_4.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows one slot for each photo plus an add placeholder right after the last one; with four
	 * photos there is no placeholder.
	 */
	private void refreshPicStatus() {
		setImageViewGone();
		switch (imgs.size()) {
		case 0:
			image_1.setVisibility(View.VISIBLE);
			image_1.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.img_comment_pic_add));
			break;
		case 1:
			image_1.setVisibility(View.VISIBLE);
			image_2.setVisibility(View.VISIBLE);
			image_2.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.img_comment_pic_add));
			setImageViewPic(imgs.get(0), image_1);
			break;
		case 2:
			image_2.setVisibility(View.VISIBLE);
			image_1.setVisibility(View.VISIBLE);
			image_3.setVisibility(View.VISIBLE);
			image_3.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.img_comment_pic_add));
			setImageViewPic(imgs.get(0), image_1);
			setImageViewPic(imgs.get(1), image_2);
			break;
		case 3:
			image_1.setVisibility(View.VISIBLE);
			image_2.setVisibility(View.VISIBLE);
			image_3.setVisibility(View.VISIBLE);
			image_4.setVisibility(View.VISIBLE);
			image_4.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.img_comment_pic_add));
			setImageViewPic(imgs.get(0), image_1);
			setImageViewPic(imgs.get(1), image_2);
			setImageViewPic(imgs.get(2), image_3);
			break;
		case 4:
			image_1.setVisibility(View.VISIBLE);
			image_2.setVisibility(View.VISIBLE);
			image_3.setVisibility(View.VISIBLE);
			image_4.setVisibility(View.VISIBLE);
			setImageViewPic(imgs.get(0), image_1);
			setImageViewPic(imgs.get(1), image_2);
			setImageViewPic(imgs.get(2), image_3);
			setImageViewPic(imgs.get(3), image_4);
			break;

		default:
			break;
		}
	}
	
	/**
	 * http URLs are loaded through ImageLoader; any other path is decoded from the local file at
	 * its full size.
	 */
	private void setImageViewPic(String url, ImageView image) {
		if(url.startsWith("http")) {
			ImageLoader.getInstance().displayImage(url, image);
		} else {
			Bitmap bitmap = BitmapFactory.decodeFile(url);
			image.setImageBitmap(bitmap);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.comment_image_1:
			if(imgs.size() >= 1) {
				delPic(1);
				return true;
			}
			break;
		case R.id.comment_image_2:
			if(imgs.size() >= 2) {
				delPic(2);
				return true;
			}
			break;
		case R.id.comment_image_3:
			if(imgs.size() >= 3) {
				delPic(3);
				return true;
			}
			break;
		case R.id.comment_image_4:
			if(imgs.size() >= 4) {
				delPic(4);
				return true;
			}
			break;
		default:
			break;
		}
		// Returning false when no image was offered for deletion leaves the long press unconsumed.
		return false;
	}

	/**
	 * position is 1-based. Removing an entry shifts later photos one slot left, and
	 * refreshPicStatus redraws all the slots.
	 */
	private void delPic(final int position) {
		final MyAlertDialog builder = new MyAlertDialog(this);
		builder.setTitle("是否要删除此图片？");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", view -> {
            imgs.remove(position - 1);
            refreshPicStatus();
            builder.dismiss();
        });
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ImageGetter.REQUEST_IMAGE) {
			if (data == null) {
				return;
			}
			ArrayList<String> listPicPath = data.getStringArrayListExtra("imageList");
            if (listPicPath != null) {
				for (String pictureUrl : listPicPath) {
					//压缩图片
					try {
						pictureUrl = ImageGetter.compressImage(pictureUrl, 100);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					imgs.add(pictureUrl);
				}
                refreshPicStatus();
			}
		}
	}


	/**
	 * An empty file at mCurCutImagePath is deleted and not added; otherwise it is compressed with
	 * quality 60, appended, and the slots are redrawn.
	 */
	private void showImageAndSave() {
		File file = new File(mCurCutImagePath);
		if (file.length() == 0) {
			file.delete();
		} else {
			//压缩图片
			try {
				mCurCutImagePath = ImageGetter.compressImage(mCurCutImagePath, 60);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			imgs.add(mCurCutImagePath);
			refreshPicStatus();
		}
	}
	
	/**
	 * Only delegates to the base class.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
