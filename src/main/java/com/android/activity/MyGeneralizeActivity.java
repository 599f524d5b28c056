/*
 * Shows a promotion page with two parts: a paged image viewer of shareable entries, and three
 * counters for the user's bonus total, promoted orders and successful invites. onCreate wires the
 * click handlers and the pager, then calls loadData, which requests the share list and also starts
 * loadInvitation for the counters. The fields mList and imageIndex link the pager to the actions:
 * onPageSelected keeps imageIndex on the visible page, and toShare and save2StorageCard both act
 * on mList at that index. Long-pressing a page opens an action sheet that leads to those two
 * actions, and tapping a page opens a full-screen viewer.
 */
package com.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.application.DaowayApplication;
import com.android.bean.ShareData;
import com.android.bean.User;
import com.android.control.ShareManager;
import com.android.control.tool.BitmapUtil;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MD5Util;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.ActionSheet;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.MyViewPager;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import lf.view.tools.ImageGetter;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGeneralizeActivity extends MyBaseActivity {
	private TextView tvBonus;
	private TextView tvOrderNum; // 成功推广的订单
	private TextView tvInviteNum; // 成功邀请人数

	private MyViewPager mViewPager;
	private ImageButton ibLeftBtn;
	private ImageButton ibRightBtn;
	/**
	 * Entries parsed from the server's urlData array; null until the first successful load, after
	 * which the same list object is cleared and refilled, because the adapter reads this field
	 * directly.
	 */
	private ArrayList<ShareData> mList;

	/**
	 * Image loader options with memory and disk caching; the disk cache matters because toShare
	 * and save2StorageCard read the picture file back from it by URL.
	 */
	private DisplayImageOptions options;
	/**
	 * Index of the page being shown; reset to 0 on each load and updated by onPageSelected, and
	 * every reader checks it with mList.size() > imageIndex first.
	 */
	private int imageIndex;
	private MyPagerAdapter myPagerAdapter;
	private MyProgressBarDialog mProgressDialog;

	/**
	 * Shows the progress dialog, requests the share list through UserManager, then starts
	 * loadInvitation at once without waiting, so both requests run together; only the share-list
	 * callbacks close the dialog.
	 */
	private void loadData() {
		mProgressDialog.show();
		UserManager.getInstance(this).loadGeneralize(new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject my) {
				// Keeping the existing list object instead of assigning a new one keeps the
				// adapter and mList pointing at the same data.
				if( mList == null ) {
					mList = new ArrayList<ShareData>();
				} else {
					mList.clear();
				}

				JSONObject data = my.optJSONObject( "data" );
				if( data != null ) {
					JSONArray urlData = data.optJSONArray( "urlData" );
					if( urlData != null ) {
						Gson gson = new Gson();

						for( int i = 0; i < urlData.length(); i++ ) {
							JSONObject temp = urlData.optJSONObject( i );
							ShareData entity = gson.fromJson(temp.toString(), ShareData.class );
							mList.add( entity );
						}
					}
				}
				// Returns before any view or adapter work once the activity is finishing; the list
				// has still been filled at this point.
				if( isFinishing() )
					return;

				imageIndex = 0;
				// onCreate already creates the adapter, so the else branch is the usual path, and
				// notifyDataSetChanged makes the pager call getCount again on the refilled list.
				if( myPagerAdapter == null ) {
					myPagerAdapter = new MyPagerAdapter();
					mViewPager.setAdapter( myPagerAdapter );
				} else {
					myPagerAdapter.notifyDataSetChanged();
				}

				// Arrows appear only when there is another page to move to; with 0 or 1 entries
				// both are INVISIBLE and still take up their layout space.
				if( mList.size() > 1 ) {
					ibLeftBtn.setVisibility( View.VISIBLE );
					ibRightBtn.setVisibility( View.VISIBLE );
				} else {
					ibLeftBtn.setVisibility( View.INVISIBLE );
					ibRightBtn.setVisibility( View.INVISIBLE );
				}

				if( mProgressDialog != null )
					mProgressDialog.cancel();
			}

			@Override
			public void onFail(String msg) {
				MyToast.showToast(MyGeneralizeActivity.this, msg);
				if( mProgressDialog != null )
					mProgressDialog.cancel();
			}
		} );

		loadInvitation();
	}

	/**
	 * 获取奖励金额、推广订单数和邀请成功的人数
	 */
	private void loadInvitation() {
		// With no logged-in user no request is sent, and the three counters keep the text from the
		// layout.
		User user = UserManager.getInstance( this ).getUser();
		if( user == null )
			return;

		String url = DaowayApplication.BASE_URL + "/daoway/rest/user/" + user.getUserId() + "/my_invitation";
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadInvitation";
		task.mId = "loadInvitation";
		task.cookieStatus = 2;
		DownloadCenter.getInstance( this ).start( task, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject my) {
				JSONObject data = my.optJSONObject( "data" );
				if( data != null ) {
					// Any missing field counts as 0. The bonus keeps exactly two decimals, so 12.5
					// shows as "12.50" and 0 as "0.00".
					double totalBonus = data.optDouble( "totalBonus", 0 );
					int bonusOrderNum = data.optInt( "bonusOrderNum", 0 );
					int inviteNum = data.optInt( "inviteNum", 0 );
					// Exceptions from formatting or setText are caught and printed, so a bad value
					// ends only this update.
					try {
						tvBonus.setText( new DecimalFormat( "####0.00" ).format( totalBonus ) );
						tvOrderNum.setText( String.valueOf( bonusOrderNum ) );
						tvInviteNum.setText( String.valueOf( inviteNum ) );
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

			@Override
			public void onFail(String msg) {
				MyToast.showToast(MyGeneralizeActivity.this, msg);
			}
		} );
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
			case R.id.generalize_back: {
				finish();
				break;
			}
			case R.id.generalize_share: // 点击小南瓜查看分享内容
			case R.id.generalize_btn_share: { // 点击右上角分享
				toShare();
				break;
			}
			case R.id.generalize_sm_layout: // 点击查看活动规则
				checkShowGeneralizeSM();
				break;
			case R.id.generalize_btn_see_award_detail: {
				startActivity( new Intent( this, GeneralizeDetailActivity.class ) );
			}
			break;
			case R.id.generalize_btn_tixian:
			case R.id.generalize_btn_award_money: {
				Intent it = new Intent(this, MyIncomeActivity.class);
				startActivity(it);
			}
			break;
			case R.id.generalize_btn_success_invite: {
				Intent it = new Intent(this, GeneralizeDetailActivity.class);
				startActivity(it);
			}
			break;
			case R.id.generalize_btn_success_order: {
				Intent it = new Intent(this, GeneralizeDetailActivity.class);
				it.putExtra( "selected_tab", 1 );
				startActivity(it);
			}
			break;
			case R.id.generalize_vp_btn_change_left: {
				// arrowScroll moves at most one page, backward here and forward in the next case.
				mViewPager.arrowScroll( View.FOCUS_BACKWARD );
				break;
			}
			case R.id.generalize_vp_btn_change_right: {
				mViewPager.arrowScroll( View.FOCUS_FORWARD );
				break;
			}
		}
	}

	@Override
	protected String currentActivityName() {
		return MyGeneralizeActivity.class.getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generalize);

		findViewById(R.id.generalize_back).setOnClickListener(this);
		findViewById(R.id.generalize_btn_share).setOnClickListener(this);
		findViewById(R.id.generalize_share).setOnClickListener(this);
		findViewById(R.id.generalize_btn_success_invite).setOnClickListener(this);
		findViewById(R.id.generalize_btn_success_order).setOnClickListener(this);
		findViewById(R.id.generalize_btn_award_money).setOnClickListener(this);
		findViewById(R.id.generalize_btn_tixian).setOnClickListener(this);
		findViewById(R.id.generalize_sm_layout).setOnClickListener(this);
		findViewById(R.id.generalize_btn_see_award_detail).setOnClickListener(this);

		ibLeftBtn = findViewById( R.id.generalize_vp_btn_change_left );
		ibRightBtn = findViewById( R.id.generalize_vp_btn_change_right );
		ibLeftBtn.setOnClickListener(this);
		ibRightBtn.setOnClickListener(this);

		TextView logText = findViewById( R.id.generalize_txt_my_share_log );
		logText.getPaint().setFakeBoldText(true);

		tvBonus = findViewById( R.id.generalize_tv_money );
		tvOrderNum = findViewById( R.id.generalize_tv_order_num);
		tvInviteNum = findViewById( R.id.generalize_tv_invite_person_num );

		mViewPager = findViewById( R.id.generalize_img_viewpager );
		int screenHeight = DaowayApplication.getFragmentHeight();
		// Pager height is the fragment height minus 139 dp in pixels; for example, a height of
		// 1600 px at density 3 leaves about 1600 - 417 = 1183 px.
		mViewPager.getLayoutParams().height = screenHeight - DisplayUtil.dip2px(this, 139);
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();

		mProgressDialog = new MyProgressBarDialog( this );

		// mList is still null here, so getCount returns 0 and the pager stays empty until data
		// arrives.
		myPagerAdapter = new MyPagerAdapter();
		mViewPager.setAdapter( myPagerAdapter );
		mViewPager.setScanScroll( true );
		mViewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int index) {
				imageIndex = index;
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		} );

		loadData();
	}

	@Override
	protected void onResume() {
		// Hides the soft keyboard each time the activity returns to the foreground.
		super.onResume();
		hideSoftInput();
	}

	public void checkShowGeneralizeSM() {
		// Opens the rules page in BannerWebviewActivity, passing its address in the "url" extra.
		Intent it = new Intent(this, BannerWebviewActivity.class);
		it.putExtra("url", "http://www.app-host.example/activity/spreader/index.html");
		startActivity(it);
	}

	/**
	 * Does nothing when the list is empty or the index is out of range. An entry of type "1" is
	 * shared as a link with title, content, icon and URL, and any other type shares the page's
	 * picture itself.
	 */
	public void toShare() {
		if (mList != null && mList.size() > imageIndex) {
			ShareData entity = mList.get( imageIndex );

			if( TextUtils.equals( "1", entity.getType() ) ) {
				// 互联网文章
				UMImage image = new UMImage( this, entity.getIconUrl() );
				ShareManager.getInstance().openShareView( this, entity.getTitle(), entity.getContent(), image, entity.getUrl() );
			} else {
				// 图片
				String imgUrl = entity.getImgUrl();
				// The picture is read from the image loader's disk cache, where it was stored when
				// the page was displayed.
				String filePath = ImageLoader.getInstance().getDiskCache().get( imgUrl ).getAbsolutePath();

				// Two-pass decode: the first pass reads only the dimensions, then ImageGetter
				// picks an inSampleSize for a 240 by 380 target, so the thumbnail bitmap is
				// decoded at reduced size.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile( filePath, options );
				options.inSampleSize = ImageGetter.calculateInSampleSize( options, 240, 380 );
				options.inJustDecodeBounds = false;
				Bitmap temp = BitmapFactory.decodeFile( filePath, options );
				Bitmap bitmap = BitmapUtil.compressImage( temp, 60 );

				// The full image goes out by its URL with the small decoded bitmap as its
				// thumbnail, and no link or body text is sent.
				UMImage image = new UMImage( this, imgUrl );
				image.setThumb( new UMImage( this, bitmap ) );
				ShareManager.getInstance().openShareView( this, "到家服务汇", null, image, null);
			}
		}
	}

	/**
	 * Copies the cached picture into DCIM/daoway under external storage as the MD5 of its URL plus
	 * ".jpeg", so one URL always maps to one file name and a second save stops with an "already
	 * exists" toast.
	 */
	public void save2StorageCard() {
		if (mList != null && mList.size() > imageIndex) {
			try {
				String imgUrl = mList.get(imageIndex).getImgUrl();
				File fileIn = ImageLoader.getInstance().getDiskCache().get(imgUrl);
				String nameInFile = MD5Util.MD5(imgUrl) + ".jpeg";
				String filePathOut = Environment.getExternalStorageDirectory() +"/DCIM/daoway/";
				File docForFile = new File( filePathOut );
				if( !docForFile.exists() ) {
					docForFile.mkdirs();
				}
				filePathOut += nameInFile;

				File file = new File(filePathOut);
				if (file.exists()) {
					MyToast.showToast(MyGeneralizeActivity.this, "图片已存在");
					return;
				}
				// The empty target is created first, and it is deleted if the copy fails, so no
				// partial file stays behind under that name.
				file.createNewFile();

				if( !copyFile(fileIn.getAbsolutePath(), filePathOut) ) {
					file.delete();
					MyToast.showToast(MyGeneralizeActivity.this, "保存失败");
					return;
				}

				// The media-scan broadcast lets gallery apps list the new file.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(new File(filePathOut)));
				sendBroadcast(intent);

				MyToast.showToast(MyGeneralizeActivity.this, "保存成功");
			} catch (Exception e) {
				MyToast.showToast(MyGeneralizeActivity.this, "保存失败");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inserts the cached picture through MediaStore with the MD5-based name as its title, then
	 * asks for a media scan of a DCIM path built from that same name; errors are only printed and
	 * no toast is shown.
	 */
	public void save2StorageCard2() {
		if (mList != null && mList.size() > imageIndex) {
			try {
				String imgUrl = mList.get(imageIndex).getImgUrl();
				String filePathIn = ImageLoader.getInstance().getDiskCache().get(imgUrl).getAbsolutePath();
				String nameInFile = MD5Util.MD5(imgUrl) + ".jpeg";

				MediaStore.Images.Media.insertImage( MyGeneralizeActivity.this.getContentResolver(), filePathIn, nameInFile, null);

				String filePathOut = "";

				filePathOut = Environment.getExternalStorageDirectory() +"/DCIM/"+nameInFile;

				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(new File(filePathOut)));
				sendBroadcast(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens TouchImageActivity with the whole list and the tapped position as extras.
	 */
	private void showPicBig(int item) {
		if( mList.size() >= item ) {
			Intent it = new Intent( this, TouchImageActivity.class );
			it.putExtra( "imageData", mList );
			it.putExtra( "position", item );
			startActivity( it );
		}
	}

	/**
	 * Applies the action-sheet theme, then shows two options: index 0 shares and any other index
	 * saves to the album.
	 */
	private void showSavePicDialog() {
		setTheme(R.style.ActionSheetStyleiOS7);
		ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager());
		builder.setCancelButtonTitle("取消");
		builder.setOtherButtonTitles("分享给好友", "保存图片到相册");
		builder.setCancelableOnTouchOutside( true ).setListener(new ActionSheet.ActionSheetListener() {
			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

			}

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				if( index == 0 ) {
					toShare();
				} else {
					save2StorageCard();
				}
			}
		});
		builder.show();
	}

	/**
	 * 复制文件
	 *
	 * @param oldPathName String 原文件路径
	 * @param newPathName String 复制后路径
	 * @return boolean
	 */
	private boolean copyFile( String oldPathName, String newPathName ) {
		try {
			File oldFile = new File( oldPathName );
			if( !oldFile.exists() ) {
				return false;
			}

			InputStream inStream = new FileInputStream(oldPathName); // 读入原文件
			FileOutputStream outStream = new FileOutputStream(newPathName);
			byte[] buffer = new byte[1444];

			int length;
			while ((length = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, length);
			}

			outStream.close();
			inStream.close();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds one ImageView per entry when the pager asks for it, and reads mList directly for both
	 * the count and the picture URL.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView( container.getContext() );
			iv.setScaleType( ImageView.ScaleType.FIT_CENTER );
			ImageLoader.getInstance().displayImage( mList.get( position ).getImgUrl(), iv, options );
			// The position is stored as the view's tag so the click listener knows which page was
			// tapped; the long-press path ignores it, and the dialog acts on imageIndex.
			iv.setTag( position );
			iv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showSavePicDialog();
					return true;
				}
			});
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (int) v.getTag();
					showPicBig( index );
				}
			});
			container.addView( iv );
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so destroyItem removes
			// that same view and isViewFromObject compares by identity.
			container.removeView( (View)object );
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
}
