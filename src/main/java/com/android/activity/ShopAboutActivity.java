/*
 * Shows a shop's profile screen built from the Service1 object passed in the launching intent
 * under "service": title, company name, score, order count, order-taking rate, positive comment
 * rate and description. onCreate binds the views and calls setData once to fill them. Later work
 * starts only from clicks. The qualification button shows a progress dialog, requests the company
 * images, maps them to ShareData and opens TouchImageActivity with that list. The dialog is
 * cancelled on both success and failure.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.android.application.DaowayApplication;
import com.android.bean.Img;
import com.android.bean.Service1;
import com.android.bean.ShareData;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopAboutActivity extends MyBaseActivity {

	private Service1 mService;
	private View nameLayout,ivRZ;
	private TextView tvTitle, tvName,tvDesc,btnSjzz,tvShopStar,tvServiceCount,tvServiceOrder,tvServiceComment;
	private MyProgressBarDialog rl_pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_shop_about_layout);

		Intent intent = getIntent();
		// Without a service extra the activity finishes at once, and the early return keeps view
		// binding and setData from running.
		mService = (Service1) intent.getSerializableExtra("service");
		if (mService == null) {
			finish();
			return;
		}

		// Created here so that it already exists before any click can reach loadBusinessRZData.
		rl_pb = new MyProgressBarDialog(this);  
		findViewById(R.id.shop_about_back).setOnClickListener(this);

		nameLayout = findViewById(R.id.shop_about_tv_company_name_layout);
		ivRZ = findViewById(R.id.shop_about_iv_company_rz);
		tvTitle = (TextView) findViewById(R.id.shop_about_tv_title);
		tvName = (TextView) findViewById(R.id.shop_about_tv_company_name);
		tvDesc = (TextView) findViewById(R.id.shop_about_tv_description);
		btnSjzz = (TextView) findViewById(R.id.shop_about_btn_see_sjzz);
		tvShopStar = (TextView) findViewById(R.id.shop_about_tv_shop_star);
		tvServiceCount = (TextView) findViewById(R.id.shop_about_tv_service_count);
		tvServiceOrder = (TextView) findViewById(R.id.shop_about_tv_service_order);
		tvServiceComment = (TextView) findViewById(R.id.shop_about_tv_service_comment);
		
		//加粗字体
		tvName.getPaint().setFakeBoldText(true);
		btnSjzz.getPaint().setFakeBoldText(true);
		tvShopStar.getPaint().setFakeBoldText(true);
		tvServiceCount.getPaint().setFakeBoldText(true);
		tvServiceOrder.getPaint().setFakeBoldText(true);
		tvServiceComment.getPaint().setFakeBoldText(true);
		TextView tvStarTitle = (TextView) findViewById(R.id.shop_about_shop_star_title);
		tvStarTitle.getPaint().setFakeBoldText(true);
		TextView tvDescTitle = (TextView) findViewById(R.id.shop_about_shop_description_title);
		tvDescTitle.getPaint().setFakeBoldText(true);

		btnSjzz.setOnClickListener(this);
		
		setData();
	}

	private void setData() {
		if (mService == null) {
			return;
		}

		tvTitle.setText(mService.getTitle());

		String companyName = mService.getCompanyName();
		// The literal string "null" counts as no company name, so the name layout and ivRZ are
		// both hidden rather than showing the word.
		if(TextUtils.equals("null", companyName)) {
			companyName = "";
		}
		if(TextUtils.isEmpty(companyName)) {
			nameLayout.setVisibility(View.GONE);
			ivRZ.setVisibility(View.GONE);
		} else {
			nameLayout.setVisibility(View.VISIBLE);
			tvName.setText(companyName);
			ivRZ.setVisibility(View.VISIBLE);
			// This branch can only make btnSjzz visible and never hides it, so its hidden state
			// comes from the layout.
			if(mService.isHasCompanyImgs()){
				btnSjzz.setVisibility(View.VISIBLE);
			}
		}
		String strStar = mService.getServiceScore();
		double dbStar = 0.0d;
		// A null or unparsable score throws here and is swallowed, leaving 0.0, which displays as
		// "0.00分".
		try {
			dbStar = Double.parseDouble(strStar);
		} catch (Exception e) {
		}
		DecimalFormat df = new DecimalFormat("#0.00");
		// Always two decimals, e.g. a score of "4.5" becomes "4.50分".
		String star = String.format("%s分", df.format(dbStar));
		SpannableString spanStar = new SpannableString(star);
		// The first character keeps the view's own size, the middle characters get 12sp and the
		// last one gets 10sp. For "4.50分" (length 5), "4" is unchanged, ".50" is 12sp and "分" is
		// 10sp.
		spanStar.setSpan(new AbsoluteSizeSpan(DisplayUtil.sp2px(this, 12)),1, star.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanStar.setSpan(new AbsoluteSizeSpan(DisplayUtil.sp2px(this, 10)),star.length()-1, star.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvShopStar.setText(spanStar);
		int serviceCount = mService.getOrderTakingCount();
		tvServiceCount.setText(String.valueOf(serviceCount));
		
		String serviceOrder = mService.getOrderTakingRate();
		// Unlike the comment rate below, the literal "null" is not filtered here and would be
		// shown as-is.
		if(!TextUtils.isEmpty(serviceOrder)) {
			tvServiceOrder.setText(serviceOrder);
		}else {
			tvServiceOrder.setText("--");
		}

		String positiveCommentRate = mService.getPositiveCommentRate();
		if(!TextUtils.isEmpty(positiveCommentRate) && !"null".equals(positiveCommentRate)) {
			tvServiceComment.setText(positiveCommentRate);
		}else {
			tvServiceComment.setText("--");
		}

		String desc = mService.getDescription();
		if(TextUtils.equals("null", desc)) {
			desc = "";
		}
		tvDesc.setText(desc);
		
	}

	@Override
	protected String currentActivityName() {
		// Reports this activity's simple class name to the base class.
		return ShopAboutActivity.class.getSimpleName();
	}

	/**
	 * These lifecycle overrides only delegate to the base class.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.shop_about_back:
			finish();
			break;
		case R.id.shop_about_btn_see_sjzz://商家资质
			if(mService!=null){
				loadBusinessRZData(mService.getId());
			}
			break;
		}
	}

	private void loadBusinessRZData(String id) {
		rl_pb.show();
		// The service id is appended as the last path segment.
		String url = DaowayApplication.BASE_URL + "/daoway/rest/service/company_imgs/" +id;
		DownloadTask dt = new DownloadTask();
		dt.mUrl = url;
		dt.mIsSimple = true;
		dt.mTag = "loadBusinessRz";
		// For example, id "42" gives mId "loadBusinessRz42".
		dt.mId = dt.mTag + id;
		dt.cookieStatus = 2;  
		dt.cookiePath = "linjiacookie";
		DownloadCenter.getInstance(ShopAboutActivity.this).start(dt, new MyDownloadListener() {
			@Override 
			public void onSuccess(JSONObject result) {
				// A missing or empty data array still leads on, so the viewer opens with an empty
				// list.
				JSONArray array = result.optJSONArray("data");
				ArrayList<ShareData> imageData=new ArrayList<ShareData>();
				if(array!=null && array.length()>0){
					Gson gson = new Gson();
					for (int i = 0; i < array.length(); i++) {
						Img data = gson.fromJson(array.opt(i).toString(),Img.class);
						ShareData ad=new ShareData();
						// Uses url when it is non-empty, otherwise img; if img is also null, the
						// entry is dropped by the check below.
						if(TextUtils.isEmpty(data.getUrl())){
							ad.setImgUrl(data.getImg());
						}else{
							ad.setImgUrl(data.getUrl());
						}
						if(ad.getImgUrl()!=null){
							imageData.add(ad);
						}
					}
				}
				// The dialog is cancelled before the viewer activity starts.
				if (rl_pb != null) {
					rl_pb.cancel();
				}
				Intent intent = new Intent(ShopAboutActivity.this, TouchImageActivity.class);
				intent.putExtra("imageData", imageData);
				startActivity(intent);
			}

			@Override
			public void onFail(String result) { 
				if (rl_pb != null) {
					rl_pb.cancel();
				}
				// On failure no viewer opens, and the result string is shown to the user as a
				// toast.
				MyToast.showToast(ShopAboutActivity.this, result);
			}
		});
	}
}
