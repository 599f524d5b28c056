/*
 * Keeps the selected community's shop data (SupermarketInfo) in a static field that is loaded from
 * the local database on first access, and also holds two refresh flags that callers set and read.
 * The request methods build URLs or POST bodies for finding a community by coordinates, by search
 * text or by a map pick, and for entering a community. Each passes its DownloadTask to
 * DownloadCenter with the caller's listener, except search, whose results are parsed into
 * Community objects and broadcast. getDefaultAddress and initToService1 copy the selected data
 * into an Address or a Service1.
 */
package com.android.control.community;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.application.DaowayApplication;
import com.android.bean.Address;
import com.android.bean.Community;
import com.android.bean.Service1;
import com.android.bean.SupermarketInfo;
import com.android.bean.User;
import com.android.control.category.CategoryManager;
import com.android.control.tool.MyBaiduApiDownloadListener;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.MyDownloadListener1;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.data.DB;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityManager {

	private static CommunityManager mInstance;
	/**
	 * This field is static, so its value is shared across instances. getSupermarketInfo fills it
	 * lazily and setSupermarketInfo replaces it.
	 */
	private static SupermarketInfo supermarketInfo;
	private boolean isRefreshCategoryStock;
	// 是否需刷新Home数据
	private boolean isRefreshHomeData;

	/********************************* Actions ***************************************/
	public static final String ACTION_COMMUNITY_SEARCH_LOAD_OVER = "com.android.daojia.ACTION_COMMUNITY_SEARCH_LOAD_OVER";

	private Context mContext;

	private CommunityManager(Context context) {
		this.mContext = context.getApplicationContext();
	}

	/**
	 * Double-checked locking on the class object, so that concurrent first calls create only one
	 * instance.
	 */
	public static CommunityManager getInstance(Context context) {
		if (mInstance == null) {
			synchronized (CommunityManager.class) {
				if (mInstance == null) {
					mInstance = new CommunityManager(context);
				}
			}
		}
		return mInstance;
	}

	/**
	 * 获取地区信息
	 *
	 * @return
	 */
	public SupermarketInfo getSupermarketInfo() {
		// Never returns null. If DB has no selected community, an empty SupermarketInfo is cached
		// and returned instead.
		if (supermarketInfo == null) {
			synchronized (SupermarketInfo.class) {
				if (supermarketInfo == null) {
					supermarketInfo = DB.getSelectedCommunity(mContext);
					if (supermarketInfo == null) {
						supermarketInfo = new SupermarketInfo();
					}
				}
			}
		}
		return supermarketInfo;
	}

	/**
	 * 是否需要刷新自定义分类库存
	 *
	 * @return
	 */
	public boolean isRefreshCategoryStock() {
		return isRefreshCategoryStock;
	}

	/**
	 * 设置是否需要刷新自定义分类库存
	 */
	public void setRefreshCategoryStock(boolean isRefreshCategoryStock) {
		this.isRefreshCategoryStock = isRefreshCategoryStock;
	}

	public boolean isRefreshHomeData() {
		return isRefreshHomeData;
	}

	public void setRefreshHomeData(boolean isRefreshHomeData) {
		this.isRefreshHomeData = isRefreshHomeData;
	}


	/**
	 * 设置已选地区购物车信息
	 *
	 * @param shareddata
	 */
	public void setSupermarketInfo(SupermarketInfo shareddata) {
		// Only replaces the in-memory value; nothing here writes to DB. Passing null makes the
		// next getSupermarketInfo reload from DB.
		supermarketInfo = shareddata;
	}

	/************************************* 通信部分 *****************************************/

	/**
	 * 根据当前城市经纬度自动定位小区
	 *
	 * @param community_lat
	 * @param community_lot
	 * @param listener
	 */
	public void loadCommunityForAutoPosition(double community_lat, double community_lot, MyDownloadListener listener) {
		// Coordinates are appended using Double's string form. For example, lat 31.23 and lot
		// 121.47 give "&lat=31.23&lot=121.47", and the task id becomes
		// "loadCommunityForAutoPosition31.23121.47".
		String url = DaowayApplication.BASE_URL + "/daoway/rest/community/autoPositionMerge?v2=v2&lat=" + community_lat + "&lot=" + community_lot;
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadCommunityForAutoPosition";
		task.mId = "loadCommunityForAutoPosition" + community_lat + community_lot;

		DownloadCenter.getInstance(mContext).start(task, listener);
	}

	/**
	 * 百度Api转换定位数据
	 *
	 * @param community_lat
	 * @param community_lot
	 * @param listener
	 */
	public void loadLocationForBaiduApi(double community_lat, double community_lot, MyBaiduApiDownloadListener listener) {
		// The location is sent as "lat,lot", for example "31.23,121.47". The result goes to a
		// MyBaiduApiDownloadListener rather than a MyDownloadListener.
		String url = DaowayApplication.MAP_API_URL + "/geocoder/v2/?ak=YOUR_BAIDU_AK&location=" + community_lat + "," + community_lot +
				"&output=json&pois=1";
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadLocationForBaiduApi";
		task.mId = "loadLocationForBaiduApi" + community_lat + community_lot;

		DownloadCenter.getInstance(mContext).start(task, listener);
	}

	/**
	 * 加载搜索小区信息
	 */
	public void loadCommunityForSearch(String city, String word, int start, int size) {
		// Results are not returned to the caller. Instead, each element of "data" is parsed with
		// Gson into a Community, the list is put on the intent, and onParseOver broadcasts it
		// under ACTION_COMMUNITY_SEARCH_LOAD_OVER, so callers must listen for that broadcast.
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_COMMUNITY_SEARCH_LOAD_OVER) {

			@Override
			public void onReturnOk(JSONObject json, Intent intent) throws Exception {
				JSONArray arr = json.getJSONArray("data");
				List<Community> communitys = new ArrayList<Community>();
				for (int i = 0; i < arr.length(); i++) {
					Community service = new Gson().fromJson(arr.getString(i), Community.class);
					communitys.add(service);
				}
				// The cast holds because ArrayList implements Serializable. Receivers read the
				// list back under the key "communitys".
				intent.putExtra("communitys", (Serializable) communitys);
			}

			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}

		};

		// An empty city falls back to the default_city_name string resource, and an empty word
		// stays "", which leaves the query ending in "&search=". Both values are UTF-8 URL-encoded
		// before being appended.
		String newCity = "";
		String newWord = "";
		try {
			if (TextUtils.isEmpty(city))
				city = mContext.getResources().getString(R.string.default_city_name);
			newCity = URLEncoder.encode(city, "UTF-8");
			if (!TextUtils.isEmpty(word))
				newWord = URLEncoder.encode(word, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		String url = DaowayApplication.BASE_URL + "/daoway/rest/community/searchMerge" + "?manualCity=" + newCity + "&search=" + newWord;
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadCommunityForSearch";
		// The task id joins the encoded city and word, so the same search text in the same city
		// maps to the same id.
		task.mId = "loadCommunityForSearch" + newCity + newWord;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}

	/**
	 * 进入小区
	 *
	 * @param communityId
	 * @param listener
	 */
	public void loadCommunityInto(String communityId, MyDownloadListener listener) {
		// An empty id returns at once, without any request or listener callback. When a user is
		// logged in, userId is the only query parameter, which is why it starts with "?".
		if (TextUtils.isEmpty(communityId)) return;
		User user = UserManager.getInstance(mContext).getUser();
		String userStr = "";
		if (user != null) userStr = "?userId=" + user.getUserId();
		String url = DaowayApplication.BASE_URL + "/daoway/rest/community/" + communityId + "/get_into" + userStr;
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadCommunityInto";
		task.mId = "loadCommunityInto" + communityId;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}

	/**
	 * 进入小区,先清空二级分类标签
	 *
	 * @param communityId
	 * @param listener
	 */
	public void loadCommunityIntoV2(String communityId, MyDownloadListener listener) {
		// Clears the secondary tag map first and then sends the same request as loadCommunityInto,
		// using the same tag and id. There is no empty-id check here.
		CategoryManager.getInstance(mContext).clearSecondaryTagsMap();
		User user = UserManager.getInstance(mContext).getUser();
		String userStr = "";
		if (user != null) userStr = "?userId=" + user.getUserId();
		String url = DaowayApplication.BASE_URL + "/daoway/rest/community/" + communityId + "/get_into" + userStr;
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadCommunityInto";
		task.mId = "loadCommunityInto" + communityId;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}


	/**
	 * 体验进入小区
	 *
	 * @param listener
	 */
	public void loadCommunityIntoForTY(MyDownloadListener listener) {
		// Sends no user id or parameters; the server chooses the community.
		String url = DaowayApplication.BASE_URL + "/daoway/rest/community/into_experience_store";
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadCommunityIntoForTY";
		task.mId = "loadCommunityIntoForTY";
		DownloadCenter.getInstance(mContext).start(task, listener);
	}

	/**
	 * 从地图上选址小区
	 *
	 * @param community
	 * @param listener
	 */
	public void loadCommunityIntoForMap(Community community, MyDownloadListener listener) {
		// Non-empty text fields are URL-encoded before being added to the POST body, and empty
		// ones are left out. lat and lng are always sent, with lng taken from getLot. Any
		// exception, including a null community, reports listener.onFail("") instead of sending a
		// request.
		try {
			String url = DaowayApplication.BASE_URL + "/daoway/rest/community/position_from_map";
			RequestParams params = new RequestParams();
			params.setPost(true);
			if (!TextUtils.isEmpty(community.getAddr())) {
				params.addBodyParameter("addr", URLEncoder.encode(community.getAddr(), "UTF-8"));
			}

			if (!TextUtils.isEmpty(community.getArea())) {
				params.addBodyParameter("area", URLEncoder.encode(community.getArea(), "UTF-8"));
			}

			if (!TextUtils.isEmpty(community.getCity())) {
				params.addBodyParameter("city", URLEncoder.encode(community.getCity(), "UTF-8"));
			}

			if (!TextUtils.isEmpty(community.getName())) {
				params.addBodyParameter("name", URLEncoder.encode(community.getName(), "UTF-8"));
			}

			params.addBodyParameter("lat", String.valueOf(community.getLat()));

			params.addBodyParameter("lng", String.valueOf(community.getLot()));
			DownloadTask task = new DownloadTask();
			task.mUrl = url;
			task.mIsSimple = true;
			task.isPost = true;
			task.requestParams = params;
			task.mTag = "loadCommunityIntoForMap";
			task.mId = "loadCommunityIntoForMap";
			DownloadCenter.getInstance(mContext).start(task, listener);
		} catch (Exception e) {
			listener.onFail("");
		}
	}

	/**
	 * Any exception, for example the cached SupermarketInfo having no community, yields an empty
	 * Address rather than null. Contact name and phone come only from a logged-in user, and the
	 * door number is always blank.
	 */
	public Address getDefaultAddress() {
		Address address;
		try {
			Community community = getSupermarketInfo().getCommunity();
			User user = UserManager.getInstance(mContext).getUser();
			address = new Address();
			address.setCommunityId(community.getId());
			if (user != null) {
				address.setContactPerson(user.getNick());
				address.setPhone(user.getPhone());
			}

			address.setCity(community.getCity());
			address.setAddr(community.getAddr());
			address.setName(community.getName());
			address.setLat(community.getLat());
			address.setLot(community.getLot());
			address.setDoorNum("");
			address.setArea(community.getArea());
		} catch (Exception e) {
			address = new Address();
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * 将数据切换为自营超市
	 * @param service
	 */
	public void initToService1(Service1 service) {
		// A null service is ignored.
		if (service == null) return;

		User owner = new User();
		// This call makes sure the static supermarketInfo is non-null, so the lines below can read
		// the field directly. The owner is replaced only when an OwnerEntity exists; otherwise the
		// service keeps its current owner.
		SupermarketInfo.OwnerEntity ownerEntity = getSupermarketInfo().getOwner();
		if (ownerEntity != null) {
			owner.setUserId(ownerEntity.getId());
			owner.setNick(ownerEntity.getNick());
			owner.setIconUrl(ownerEntity.getIconUrl());
			service.setOwner(owner);
		}
		service.setIsManyItems(supermarketInfo.getIsManyItems());
		// Category "200", online pay 1 and setMarket(true) are fixed values. Every other field is
		// copied from the selected SupermarketInfo.
		service.setCategoryId("200");
		service.setId(supermarketInfo.getId());
		service.setTitle(supermarketInfo.getTitle());
		service.setOnlinePay(1);
		service.setMinBuyPrice(supermarketInfo.getMinBuyPrice());
		service.setNoFixFeePrice(supermarketInfo.getNoFixFeePrice());
		service.setFixFee(supermarketInfo.getFixFee());
		service.setReserveMoneyPercent(supermarketInfo.getReserveMoneyPercent());
		service.setAvailableDays(supermarketInfo.getAvailableDays());
		service.setStartVacationTime(supermarketInfo.getStartVacationTime());
		service.setEndVacationTime(supermarketInfo.getEndVacationTime());
		service.setNextAppointTime(supermarketInfo.getNextAppointTime());
		service.setMarket(true);
		service.setStartTime(supermarketInfo.getStartTime());
		service.setEndTime(supermarketInfo.getEndTime());
		service.setAheadHours(supermarketInfo.getAheadHours());
	}
}
