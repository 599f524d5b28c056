/*
 * Stores login, search, banner, cache and flag values as static read/write pairs over several
 * SharedPreferences files, each opened by name with MODE_PRIVATE on every call. List values are
 * kept as one ", "-joined string and split again on load, and objects are kept as Gson JSON. Most
 * writes use commit, which blocks until the file is written; the city list uses apply instead.
 * Many clear methods write "" rather than removing a key, so readers must treat "" as empty.
 */
package com.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.bean.Banner;
import com.android.bean.SupermarketInfo;
import com.android.bean.User;
import com.android.control.tool.AESUtils;
import com.android.control.tool.MD5Util;
import com.google.gson.Gson;

import java.util.ArrayList;

public class DB {
	/**
	 * Used only in loadPassword, where MD5Util.MD5 turns it into the key for decrypting the
	 * "password" entry.
	 */
	private static final String psw = "com.android.data";
	public static void saveUserPhone(Context context, String phone)
	{
		// A null context makes this a no-op. A null phone is stored as "", so loadUserPhone
		// returns null only when no phone was ever saved.
		if (context != null)
		{
			if(phone == null)
				phone = "";
			SharedPreferences preferences = context.getSharedPreferences("login_user", Context.MODE_PRIVATE);
			preferences.edit().putString("login_phone", phone).commit();
		}
	}

	public static void saveUser(Context context, User user, String password)
	{
		if (user == null)
			return ;
		SharedPreferences preferences = context.getSharedPreferences("login_user", Context.MODE_PRIVATE);
		// The whole User is stored as Gson JSON under "login", and loadUser parses it back.
		String userName = new Gson().toJson(user);
		if(TextUtils.isEmpty(userName)){
			return;
		}
		preferences.edit().putString("login", userName).commit();
		// An empty or null password leaves any earlier "psd" value in place; the user JSON and the
		// password are written in two separate commits.
		if(!TextUtils.isEmpty(password)){
			preferences.edit().putString("psd", password).commit();
		}
	}
	
	public static void clearUserName(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("login_user", Context.MODE_PRIVATE);
		// Writes "" instead of removing the key. loadUser then hands "" to Gson, which returns
		// null for empty input, so no user is reported.
		preferences.edit().putString("login", "").commit();
	}
	
	public static void clearUserPassword(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("login_user", Context.MODE_PRIVATE);
		// Both password keys are blanked, so loadPassword skips "psd" and falls back to decrypting
		// the empty "password" entry.
		preferences.edit().putString("password", "").putString("psd", "").commit();
	}
	
	public static String loadUserPhone(Context context)
	{
		String userName = null;
		SharedPreferences preferences = context.getSharedPreferences("login_user", Context.MODE_PRIVATE);
		userName = preferences.getString("login_phone", null);
		return userName;
	}
	
	public static User loadUser(Context context){
		String userName = null;
		SharedPreferences preferences = context.getSharedPreferences("login_user", Context.MODE_PRIVATE);
		User user = null;
		// The result is null when nothing was ever saved; malformed JSON is caught and also yields
		// null.
		userName = preferences.getString("login", null);
		if(userName != null){
			Gson gson = new Gson();
			try{
				user = gson.fromJson(userName, User.class);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return user;
	}
	
	public static String loadPassword(Context context)
	{
		String password = null;
		SharedPreferences preferences = context.getSharedPreferences("login_user", Context.MODE_PRIVATE);
		// A non-empty "psd" is returned as is; only when it is empty is the "password" entry
		// decrypted.
		String psd = preferences.getString("psd", "");
		if(!TextUtils.isEmpty(psd)){
			return psd;
		}
		try
		{
			String pw = preferences.getString("password", "");
			String key=MD5Util.MD5(psw);
			// Any failure while decrypting is logged, and the method then returns null.
			password=AESUtils.decrypt(key, pw);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return password;
	}
	
	/**
	 * 保存通用配置文件
	 */
	public static void saveConfig(Context context,String config){
		// The caller's string is stored unchanged; getConfig returns "" when nothing was saved.
		SharedPreferences preferences = context.getSharedPreferences("generalConfig", Context.MODE_PRIVATE);
		preferences.edit().putString("config", config).commit();
	}
	
	public static String getConfig(Context context){
		SharedPreferences preferences = context.getSharedPreferences("generalConfig", Context.MODE_PRIVATE);
		return preferences.getString("config", "");
	}
	
	/**
	 * 保存搜索关键字
	 */
	public static boolean saveSearchKey(Context context,ArrayList<String> keys) {
		SharedPreferences preferences = context.getSharedPreferences("search", Context.MODE_PRIVATE);
		if (keys != null) {
			String k = keys.toString();
			// ArrayList.toString gives "[a, b]", and dropping the first and last character leaves
			// "a, b"; an empty list becomes "". A null list writes nothing and returns false.
			k = k.substring(1, k.length() - 1);
			preferences.edit().putString("key", k).commit();
			return true;
		}
		return false;
	}
	
	/**
	 * 清除搜索关键字
	 */
	public static void clearSearchKey(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"search", Context.MODE_PRIVATE);
		preferences.edit().putString("key", "").commit();
	}
	
	/**
	 * 获取所有保存的搜索关键字
	 */
	public static ArrayList<String> loadSearchKey(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("search",
				Context.MODE_PRIVATE);
		String key = preferences.getString("key", "");
		// Splitting on ", " reverses saveSearchKey. A key that itself contains ", " comes back as
		// several entries, and "" splits into one empty entry that the check below drops.
		String keys[] = key.split(", ");
		ArrayList<String> arrayList = new ArrayList<String>();
		for (int i = 0; i < keys.length; i++) {
			String key2 = keys[i];
			if (!TextUtils.isEmpty(key2)) {
				if (key2.contains("=")) {
					// Everything from the last "=" on is cut off, e.g. "tea=3" loads as "tea",
					// while "=3" becomes empty and is dropped.
					key2 = key2.substring(0, key2.lastIndexOf("="));
					if (!TextUtils.isEmpty(key2)) {
						arrayList.add(key2);
					}
				} else {
					arrayList.add(key2);
				}
			}
		}
		return arrayList;
	}
	
	public static boolean saveSearchHotKey(Context context,
			ArrayList<String> keys) {
		SharedPreferences preferences = context.getSharedPreferences(
				"search", Context.MODE_PRIVATE);
		if (keys != null) {
			String k = keys.toString();
			// Same bracket-stripping format as saveSearchKey, but stored under "hot_key" in the
			// same "search" file.
			k = k.substring(1, k.length() - 1);
			preferences.edit().putString("hot_key", k).commit();
			return true;
		}
		return false;
	}
	
	public static void clearSearchHotKey(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"search", Context.MODE_PRIVATE);
		preferences.edit().putString("hot_key", "").commit();
	}
	
	public static ArrayList<String> loadSearchHotKey(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("search",
				Context.MODE_PRIVATE);
		String key = preferences.getString("hot_key", "");
		// No entries are filtered here, so a missing or cleared value loads as a one-element list
		// holding "".
		String keys[] = key.split(", ");
		ArrayList<String> arrayList = new ArrayList<String>();
		for (int i = 0; i < keys.length; i++) {
			arrayList.add(keys[i]);
		}
		return arrayList;
	}
	
	public static boolean saveSearchScopeKey(Context context, String sharedKey) {
		SharedPreferences preferences = context.getSharedPreferences(
				"search_scope", Context.MODE_PRIVATE);
		// Keeps the most recent key first: an existing copy is removed and the key is put at index
		// 0, e.g. stored "a, b" plus "b" becomes "b, a". The list has no size limit, and the
		// method always returns true.
		ArrayList<String> arrayList = getSearchScopeKey(context);
		if (arrayList.contains(sharedKey)) {
			arrayList.remove(sharedKey);
		}
		arrayList.add(0, sharedKey);
		// replace removes every "[" and "]", including any that appear inside the keys themselves.
		String k = arrayList.toString().replace("[", "").replace("]", "");
		preferences.edit().putString("key", k).commit();
		return true;
	}

	public static ArrayList<String> getSearchScopeKey(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("search_scope",Context.MODE_PRIVATE);
		String key = preferences.getString("key", "");
		String keys[] = key.split(", ");
		ArrayList<String> arrayList = new ArrayList<String>();
		for (int i = 0; i < keys.length; i++) {
			// Empty pieces are skipped, so an empty stored value gives an empty list.
			if (!"".equals(keys[i])) {
				arrayList.add(keys[i]);
			}
		}
		return arrayList;
	}

	public static void clearSearchScopeKey(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("search_scope", Context.MODE_PRIVATE);
		preferences.edit().putString("key", "").commit();
	}
	
	public static String getUserServiceID(Context context,String fileName){
		// The caller chooses the file, so each file keeps its own "ID"; the result is "" when it
		// is unset.
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		return preferences.getString("ID", "");
	}
	
	public static void setUserServiceID(Context context,String fileName,String saveID){
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("ID", saveID);
		edit.commit();
	}
	
	public static void saveBannerData(Context context, String data) {
		context.getSharedPreferences("BannerList", Context.MODE_PRIVATE)
				.edit().putString("banner", data).commit();
	}

	public static String getBannerData(Context context) {
		return context.getSharedPreferences("BannerList", Context.MODE_PRIVATE)
				.getString("banner", "");
	}


	public static void saveCityListData(Context context, String data) {
		// apply updates memory at once and writes to disk in the background, unlike the commit
		// calls elsewhere in this class.
		context.getSharedPreferences("CityList", Context.MODE_PRIVATE).edit().putString("cityList", data).apply();
	}

	public static String getCityListData(Context context) {
		return context.getSharedPreferences("CityList", Context.MODE_PRIVATE).getString("cityList", "");
	}
	
	public static void saveBannerGoldData(Context context, String data) {
		context.getSharedPreferences("BannerList", Context.MODE_PRIVATE)
				.edit().putString("gold_banner", data).commit();
	}

	public static String getBannerGoldData(Context context) {
		return context.getSharedPreferences("BannerList", Context.MODE_PRIVATE)
				.getString("gold_banner", "");
	}
	
	public static void saveBannerSearchData(Context context, String searchImgUrl, String target) {
		// The image URL and the target go in one commit, so they are saved together.
		context.getSharedPreferences("BannerList", Context.MODE_PRIVATE)
				.edit().putString("search_banner_img", searchImgUrl).putString("search_banner_target", target).commit();
	}

	public static Banner getBannerSearchData(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("BannerList", Context.MODE_PRIVATE);
		String url = preferences.getString("search_banner_img", "");
		String target = preferences.getString("search_banner_target", "");
		// Both values must be non-empty; otherwise no Banner is built and null is returned.
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(target)) {
			return null;
		}
		Banner banner = new Banner();
		banner.setImgUrl(url);
		banner.setTarget(target);
		return banner;
	}
	
	/**
	 * 保存Banner图片对应的MD5校验码
	 */
	public static void saveBannersMD5Code(Context context,String md5Code){
		// Stored in the shared "config" file alongside other flags; getBannersMD5Code returns ""
		// until it is set.
		SharedPreferences sp =  context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("bannersMD5", md5Code);
		edit.commit();
	}
	/**
	 * 获取Banner图片对应的MD5校验码
	 */
	public static String getBannersMD5Code(Context context){
		SharedPreferences sp =  context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return sp.getString("bannersMD5", "");
	}
	/**
	 * 获取商品提示单位
	 */
	public static String getPriceUnits(Context context){
		// Returns "" until the "price_units" key has been written.
		SharedPreferences sp =  context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return sp.getString("price_units", "");
	}
	
	public static void saveServiceHomeCategory(Context context,String data){
		// The home and category caches below all share the "cache_data" file, each under its own
		// fixed key, and their readers return "" until written.
		SharedPreferences sp =  context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
		sp.edit().putString("homeCategoryInfo", data).commit();
	}
	
	public static String getServiceHomeCategory(Context context){
		SharedPreferences sp =  context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
		return sp.getString("homeCategoryInfo", "");
	}
	
	
	public static void saveHomeCategory(Context context,String data){
		SharedPreferences sp =  context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
		sp.edit().putString("home_cate", data).commit();
	}
	public static String getHomeCategory(Context context){
		SharedPreferences sp =  context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
		return sp.getString("home_cate", "");
	}
	
	public static void saveHomeCategory2(Context context,String data){
		SharedPreferences sp =  context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
		sp.edit().putString("home_cate2", data).commit();
	}
	public static String getHomeCategory2(Context context){
		SharedPreferences sp =  context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
		return sp.getString("home_cate2", "");
	}
	
	public static void saveHomePromotions1(Context context,String data){
		SharedPreferences sp =  context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
		sp.edit().putString("home_promot1", data).commit();
	}
	public static String getHomePromotions1(Context context){
		SharedPreferences sp =  context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
		return sp.getString("home_promot1", "");
	}
	
	public static void saveHomePromotions2(Context context,String data){
		SharedPreferences sp =  context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
		sp.edit().putString("home_promot2", data).commit();
	}
	public static String getHomePromotions2(Context context){
		SharedPreferences sp =  context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
		return sp.getString("home_promot2", "");
	}
	
	public static void saveCategoryTags(Context context,String data){
		SharedPreferences sp =  context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
		sp.edit().putString("cate_tags", data).commit();
	}
	public static String getCategoryTags(Context context){
		SharedPreferences sp =  context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
		return sp.getString("cate_tags", "");
	}
	public static void saveAppointCategoryTags(Context context,String data){
		SharedPreferences sp =  context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
		sp.edit().putString("appoint_cate_tags", data).commit();
		
	}
	public static String getAppointCategoryTags(Context context){
		SharedPreferences sp =  context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
		return sp.getString("appoint_cate_tags", "");
	}
	
	public static void saveHomeServices(Context context,String data){
		SharedPreferences sp =  context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
		sp.edit().putString("home_services", data).commit();
	}
	
	public static String getHomeServices(Context context){
		SharedPreferences sp =  context.getSharedPreferences("cache_data", Context.MODE_PRIVATE);
		return sp.getString("home_services", "");
	}
	
	//附近服务点缓存文件
	public static void saveNearServices(Context context,String servicePid,String data){
		SharedPreferences sp =  context.getSharedPreferences("nearServiceInfo", Context.MODE_PRIVATE);
		// The service pid itself is the key, so each pid has its own cached string; the reader
		// returns "" when it is absent.
		sp.edit().putString(servicePid, data).commit();
	}
	public static String getNearServices(Context context,String servicePid){
		SharedPreferences sp =  context.getSharedPreferences("nearServiceInfo", Context.MODE_PRIVATE);
		return sp.getString(servicePid, "");
	}
	
	
	//服务详情缓存文件
	public static void saveServiceDetailsInfo(Context context,String key,String data){
		// Cached strings are keyed by the caller's key; the reader returns "" when it is absent.
		SharedPreferences sp =  context.getSharedPreferences("serviceDetailsInfo", Context.MODE_PRIVATE);
		sp.edit().putString(key, data).commit();
	}
	public static String getServiceDetailsInfo(Context context,String key){
		SharedPreferences sp =  context.getSharedPreferences("serviceDetailsInfo", Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}
	/**
	 * 返回某个服务点是否已经提示
	 */
	public static boolean getOpenShopFirst(Context context,String pid){
		// The key is "openShopFirst" plus the pid. It reads false until saveOpenShopFirst sets it
		// true, and nothing here sets it back.
		return  context.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("openShopFirst"+pid, false);
	}
	
	public static void saveOpenShopFirst(Context context,String pid){
		SharedPreferences sp =  context.getSharedPreferences("config", Context.MODE_PRIVATE);
		sp.edit().putBoolean("openShopFirst"+pid, true).commit();
	}
	/**
	 * 保存选择的小区信息
	 */
	public static void saveSelectedCommunity(Context context,String community){
		SharedPreferences sp =  context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Stores the caller's string unchanged; getSelectedCommunity expects it to be
		// SupermarketInfo JSON.
		sp.edit().putString("selectedCommunity", community).commit();
	}
	/**
	 * 获取选择的小区信息
	 */
	public static SupermarketInfo getSelectedCommunity(Context context){
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		String result = sp.getString("selectedCommunity", "");
		// With nothing saved the string is "" and Gson returns null. A string that is not valid
		// JSON makes fromJson throw, because no catch surrounds this call.
		SupermarketInfo info = new Gson().fromJson(result,SupermarketInfo.class);
		return info;
	}
	
	/**
	 * 保存最后一次选择的具体地址
	 */
	public static void saveLocationName(Context context,String name){
		SharedPreferences sp =  context.getSharedPreferences("config", Context.MODE_PRIVATE);
		sp.edit().putString("orderName", name).commit();
	}
	/**
	 * 获取上次选择的具体的地址
	 */
	public static String getLocationName(Context context){
		return context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("orderName", "");
	}
	/**
	 * 保存临时服务的数据
	 */
	public static void saveTempService(Context context, String did,String data){
		SharedPreferences sp =  context.getSharedPreferences("tempService", Context.MODE_PRIVATE);
		// The key is "service" plus did, e.g. did "42" gives "service42".
		sp.edit().putString("service"+did, data).commit();
	}

	public static String getTempService(Context context,String did){
		SharedPreferences sp =  context.getSharedPreferences("tempService", Context.MODE_PRIVATE);
		return sp.getString("service"+did, "");
	}


	public static void saveAppendService(Context context,String append,String did){
		SharedPreferences sp =  context.getSharedPreferences("tempService", Context.MODE_PRIVATE);
		// The argument order (append, did) differs from saveTempService, and this key puts did
		// first, e.g. "42append".
		sp.edit().putString(did+"append", append).commit();
	}

	public static String getAppendService(Context context,String did){
		SharedPreferences sp =  context.getSharedPreferences("tempService", Context.MODE_PRIVATE);
		return sp.getString(did+"append", "");
	}
	/**
	 * 保存是否第一次下单
	 */
	public static void saveIsFirstOrder(Context context,String did,boolean isfirst){
		// The key is "isFirst" plus did; checkIsFirstOrder reports false for a did that was never
		// saved.
		context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("isFirst"+did, isfirst).commit();
	}
	public static boolean checkIsFirstOrder(Context context,String did){
		return context.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("isFirst"+did, false);
	}
	/**
	 * 是否第一次运行
	 */
	public static void saveFirstRun(Context context){
		// Writes false. checkIsFirstRun defaults to true, so it reports a first run until this
		// method has been called once.
		context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun",false).commit();
	}
	public  static boolean checkIsFirstRun(Context context){
		return context.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("isFirstRun", true);
	}
	/**
	 * 记录用户选择的支付方式
	 */
	public static void savePayment(Context context,int payment){
		// getPayment returns 0 when no payment choice has been saved.
		context.getSharedPreferences("config",Context.MODE_PRIVATE).edit().putInt("payment", payment).commit();
	}
	public static int getPayment(Context context){
		return context.getSharedPreferences("config",Context.MODE_PRIVATE).getInt("payment", 0);
	}

	public static void saveChatLastMsgTime(Context context,String serverId,long time){
		// Keyed by server id in its own file; getChatLastMsgTime gives 0 for a server with no
		// saved time.
		context.getSharedPreferences("chat_time",Context.MODE_PRIVATE).edit().putLong(serverId,time).commit();
	}

	public static long getChatLastMsgTime(Context context,String serverId){
		return context.getSharedPreferences("chat_time",Context.MODE_PRIVATE).getLong(serverId,0);
	}

}
