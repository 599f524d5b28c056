/*
 * Shows a swipeable full-screen gallery of the images passed in the launching intent, with a
 * "current/total" caption that follows the selected page. Each page is a zoomable photo view
 * loaded through the shared image loader. A tap closes the screen, and a long press opens an
 * action sheet to share or save the current image. Sharing and saving both act on imageIndex,
 * which the page listener keeps in step with the pager. Both read the image from the loader's disk
 * cache for http URLs, or straight from the local path otherwise, and saving may be deferred until
 * the storage permission result arrives.
 */
package com.android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.bean.ShareData;
import com.android.control.ShareManager;
import com.android.control.tool.AndroidRomUtil;
import com.android.control.tool.BitmapUtil;
import com.android.control.tool.MD5Util;
import com.android.control.tool.PermissionsChecker;
import com.android.daojia.R;
import com.android.view.ActionSheet;
import com.android.view.MeizuStatusbarColorUtils;
import com.android.view.MyToast;
import com.android.view.simpletouchimageview.MyPhotoView;
import com.android.view.simpletouchimageview.MyViewPager;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import lf.view.tools.ImageGetter;

public class TouchImageActivity extends MyBaseActivity {

	private TextView 		pageText;
	/**
	 * Read once in onCreate; the adapter, the caption and the share and save steps all index into
	 * this list by page position.
	 */
	private List<ShareData> images;
	/**
	 * Zero-based index of the page on screen, seeded from the "position" extra and updated by
	 * onPageSelected; toShare and save2StorageCard check it against images.size() before use.
	 */
	private int 			imageIndex;
	/**
	 * Built at the end of onCreate and read by showImage for every page: an empty URI or a failed
	 * load shows the default image, and results are cached in memory and on disk.
	 */
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_see_big_pic);
		// On KitKat and later the status bar is tinted black, and on two vendor ROMs the dark
		// status-bar icon mode is switched off to match.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// 设置状态栏颜色
			if (mTintManager != null) {
				mTintManager.setStatusBarTintResource(android.R.color.black);
			}
			// MIUI和Flyme下设置状态栏图标颜色
			if (AndroidRomUtil.isMIUI()) {
				setStatusBarDarkMode(false, this);
			} else if (AndroidRomUtil.isFlyme()) {
				MeizuStatusbarColorUtils.setStatusBarDarkIcon(this, false);
			}
		}
		MyViewPager pager = (MyViewPager) findViewById(R.id.see_big_pic_viewpager);
		pageText = (TextView) findViewById(R.id.see_big_pic_text);
		// The launching intent must carry this list, because images.size() is read a few lines
		// below with no null check.
		images = (List<ShareData>) getIntent().getSerializableExtra("imageData");
		// A missing extra falls back to the first page.
		int position = getIntent().getIntExtra("position", 0);
		imageIndex = position;
		pager.setAdapter(new ImageAdapter());
		pager.setCurrentItem(position);
		// The index is zero-based, so position 2 in a list of 5 images shows "3/5".
		pageText.setText(position + 1 + "/" + images.size());
		pager.addOnPageChangeListener(new MyPageChangeListener());


		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageForEmptyUri(R.mipmap.default_image);
		builder.showImageOnFail(R.mipmap.default_image);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);

		options = builder.build();
	}

	/**
	 * 长按图片弹出分享、保存对话框
	 */
	private void showSavePicDialog() {
		setTheme(R.style.ActionSheetStyleiOS7);
		ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager());
		builder.setCancelButtonTitle("取消");
		builder.setOtherButtonTitles("分享给好友", "保存图片到相册");
		builder.setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				// Index 0 is the first extra button (share); any other index is the save button.
				if (index == 0) {
					toShare();
				} else {
					String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
					PermissionsChecker checker = new PermissionsChecker(TouchImageActivity.this);    //检查权限
					// When write permission is missing, request code 104 is used so that
					// onRequestPermissionsResult can recognise the reply and retry the save;
					// otherwise the save runs at once.
					if (checker.lacksPermissions(permissions)) {

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							requestPermissions(permissions, 104);    //请求权限
						} else {
							ActivityCompat.requestPermissions(TouchImageActivity.this, permissions, 104);
						}
					} else {
						save2StorageCard();
					}
				}
			}

			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancle) {

			}
		});
		builder.show();
	}

	/**
	 * 分享
	 */
	public void toShare() {

		// A null list or an out-of-range index makes sharing do nothing.
		if (images != null && images.size() > imageIndex) {
			ShareData data = images.get(imageIndex);
			// Type "1" shares a link built from title, content, icon and URL; type "0" shares the
			// picture itself; any other type does nothing.
			if (TextUtils.equals("1", data.getType())) {
				UMImage image = new UMImage(this, data.getIconUrl());
				ShareManager.getInstance().openShareView(
						this,
						data.getTitle(),
						data.getContent(),
						image,
						data.getUrl());
			} else if (TextUtils.equals("0", data.getType())) {
				String img = data.getImgUrl();
				File file;
				if (img.startsWith("http")) {
					DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
					file = diskCache.get(img);
				} else {
					file = new File(img);
				}
				// The disk cache returns null for an image that has not been cached yet, and
				// sharing then stops without feedback.
				if (file == null) {
					return;
				}
				String path = file.getAbsolutePath();

				// Two-pass decode: the first pass fills only the dimensions, a sample size toward
				// 240x380 is computed from them, and the second pass decodes the reduced bitmap
				// used for the thumbnail.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				options.inSampleSize = ImageGetter.calculateInSampleSize(options, 240, 380);
				options.inJustDecodeBounds = false;

				Bitmap image = BitmapFactory.decodeFile(path, options);

				// 压缩缩略图
				image = BitmapUtil.compressImage(image, 60);

				// The shared image keeps the original URL or path, while the thumbnail carries the
				// shrunken, compressed bitmap.
				UMImage umImage = new UMImage(this, img);
				umImage.setThumb(new UMImage(TouchImageActivity.this, image));

				ShareManager.getInstance().openShareView(
						this,
						"到家服务汇",
						null,
						umImage,
						null);
			}
		}
	}

	/**
	 * 图片另存到手机
	 */

	public void save2StorageCard() {

		if (images != null && images.size() > imageIndex) {
			try {
				String urlStr = images.get(imageIndex).getImgUrl();//原始的url
				String baseName;
				File file;
				if (urlStr.startsWith("http")) {
					DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
					file = diskCache.get(urlStr);
				} else {
					file = new File(urlStr);
				}
				// The name depends only on the source string, so the same image always maps to the
				// same file. For example, ".../a.jpeg" loses its last five characters to become
				// ".../a", and its MD5 plus ".jpeg" is the file name; other strings are hashed
				// whole.
				if (urlStr.endsWith(".jpeg")) {
					baseName = urlStr.substring(0, urlStr.length() - 5);
				} else {
					baseName = urlStr;
				}
				String token = MD5Util.MD5(baseName);
				//图片名称
				String name = token + ".jpeg";
				String path = Environment.getExternalStorageDirectory() + "/DCIM/daoway/";
				File pathFile = new File(path);
				if (!pathFile.exists()) {
					pathFile.mkdirs();
				}

				path = path + name;
				File newFile = new File(path);
				// A second save of the same source hits the existing file and stops here with an
				// "already exists" toast.
				if (newFile.exists()) {
					MyToast.showToast(this, "图片已存在");
					return;
				} else {
					newFile.createNewFile();
				}

				//将图片数据保存在本地中
				if (file == null || !file.exists() || !copyFile(file.getAbsolutePath(), path)) {
					newFile.delete();
					MyToast.showToast(this, "保存失败");
					return;
				}

				// 最后通知图库更新
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(new File(path));
				intent.setData(uri);
				sendBroadcast(intent);

				MyToast.showToast(this, "保存成功");

			} catch (Exception e) {
				MyToast.showToast(this, "保存失败");
				e.printStackTrace();
			}


		}

	}

	/**
	 * 图片复制
	 */
	private boolean copyFile(String fromFile, String toFile) {
		// Copies in 1444-byte chunks and returns false only when an exception is thrown;
		// save2StorageCard checks that the source exists before calling.
		try {
			//要复制的文件目录
			File currentFile = new File(fromFile);
			if (currentFile.exists()) {
				//读入原文件
				InputStream fosfrom = new FileInputStream(fromFile);
				FileOutputStream fosto = new FileOutputStream(toFile);
				byte bt[] = new byte[1444];
				int c;
				while ((c = fosfrom.read(bt)) != -1) {
					fosto.write(bt, 0, c);
				}
				fosto.close();
				fosfrom.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Keeps imageIndex and the caption in step with swipes, so share and save act on the
		 * visible page.
		 */
		public void onPageSelected(int position) {
			imageIndex = position;
			pageText.setText(position + 1 + "/" + images.size());
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
		}

	}

	public class ImageAdapter extends PagerAdapter {

		public View instantiateItem(ViewGroup container, int position) {
			String path = images.get(position).getImgUrl();
			MyPhotoView view = new MyPhotoView(container.getContext());
			view.setOnPhotoTapListener((v, x, y) -> finish());
			if (path != null) {
				if (path.startsWith("http")) {
					showImage(path, view);
				} else {
					showImage("file://" + path, view);
				}


				//图片的长按功能
				view.setOnLongClickListener(v -> {
					showSavePicDialog();
					return true;
				});
			}
			// The view itself is returned as the page key, which is why isViewFromObject compares
			// by identity.
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		private void showImage(String path, MyPhotoView view) {
			ImageLoader.getInstance().displayImage(path, view, options);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		public int getCount() {
			// A null list yields an empty pager.
			return images == null ? 0 : images.size();
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	@Override
	protected void myOnClick(View v) {
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The save runs only for request code 104 when the first permission was granted; a denial
		// does nothing.
		if (requestCode == 104 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			//已授权
			save2StorageCard();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded to the share library so that its share flows can complete.
		UMShareAPI.get(this).onActivityResult(requestCode,resultCode,data);
	}

	@Override
	protected String currentActivityName() {
		return TouchImageActivity.class.getSimpleName();
	}
}
