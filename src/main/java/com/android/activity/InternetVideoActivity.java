/*
 * Plays the video whose address arrives in the "url" extra, and finishes at once if the extra is
 * empty. While playback starts, a background thread grabs the first frame and posts a message to
 * mHandler on the main thread. The handler sizes that frame to the screen and shows it as a
 * placeholder, but only if the video has not already reported loading. The load-over listener then
 * hides the placeholder.
 */
package com.android.activity;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.application.DaowayApplication;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.CommonVideoView;

import java.util.HashMap;

public class InternetVideoActivity extends MyBaseActivity {

	private CommonVideoView mVideoView;
	private ImageView mIvBgImg;
	private String mVideoPath;
	private Bitmap mBitmap;
	private boolean isLoadOver;
	private int currDisplayWidth;
	private int currDisplayHeight;

	/**
	 * Built during construction on the main thread, so the callback runs there. A frame that
	 * arrives after loading finished, or extraction that failed and left mBitmap null, is ignored.
	 */
	private Handler mHandler = new Handler(message -> {
		if (!isLoadOver && mBitmap != null) {
			setVideoViewSize(mBitmap.getWidth(), mBitmap.getHeight());
			mIvBgImg.setImageBitmap(mBitmap);
			mIvBgImg.setVisibility(View.VISIBLE);
		}
		return false;
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);
		mVideoPath = getIntent().getStringExtra("url");
		if (TextUtils.isEmpty(mVideoPath)) {
			finish();
			return;
		}
		initviews();

		currDisplayWidth = Util.getScreenWidth(this);
		// Available height excludes the status bar.
		currDisplayHeight = Util.getScreenHeight(this) - DaowayApplication.getStatusHeight();

		new Thread(() -> {
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			try {
				mmr.setDataSource(mVideoPath, new HashMap<>());
				mBitmap = mmr.getFrameAtTime(0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try { mmr.release(); } catch (Exception e) { e.printStackTrace(); }
			}
			// Sent even when extraction fails, so the handler always runs once.
			mHandler.sendEmptyMessage(0);
		}).start();

		mVideoView.start(mVideoPath);
	}

	private void initviews() {
		findViewById(R.id.video_back).setOnClickListener(this);
		mVideoView = findViewById(R.id.surface_view);
		mIvBgImg = findViewById(R.id.video_image_view);
		mVideoView.setOnLoadOverListener(() -> {
			isLoadOver = true;
			mIvBgImg.setVisibility(View.GONE);
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Scales the frame by its larger ratio to the display so it fits both dimensions, upscaling
	 * small frames too. Example: a 1920×1080 frame on 1080×1800 gives ratios 1.78 and 0.6.
	 * Dividing by 1.78 yields 1080×608. A factor of 0 only occurs with a 0×0 frame, which is left
	 * unscaled.
	 */
	private void setVideoViewSize(int videoWidth, int videoHeight) {
		float scaleWidth = (float) videoWidth / (float) currDisplayWidth;
		float scaleHeight = (float) videoHeight / (float) currDisplayHeight;
		float scaleFactor = Math.max(scaleWidth, scaleHeight);
		int imgWidth = videoWidth;
		int imgHeight = videoHeight;

		if (scaleFactor != 0) {
			imgWidth = (int) Math.ceil((float) videoWidth / scaleFactor);
			imgHeight = (int) Math.ceil((float) videoHeight / scaleFactor);
			mBitmap = Bitmap.createScaledBitmap(mBitmap, imgWidth, imgHeight, true);
		}

		ViewGroup.LayoutParams params = mIvBgImg.getLayoutParams();
		params.width = imgWidth;
		params.height = imgHeight;
		mIvBgImg.setLayoutParams(params);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses playback when the screen leaves the foreground.
		mVideoView.pausePlay();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
			case R.id.video_back:
				finish();
				break;
		}
	}

	@Override
	protected String currentActivityName() {
		return InternetVideoActivity.class.getSimpleName();
	}
}
