/*
 * Runs a city picker: a letter-indexed list of cities with pinned section headers, plus a keyword
 * search backed by a server autocomplete request. onCreate first fills the list from cached JSON
 * if there is any, then downloads a fresh list, saves it to the cache and rebuilds the list
 * through paraseData. Each rebuild puts a location row at index 0, then an optional hot-cities
 * row, then the cities sorted by letter. It then starts a location lookup whose result replaces
 * row 0. goBack returns the chosen city's name, latitude and longitude with result code 200 and
 * finishes.
 */
package com.android.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.adapter.CityListAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.City;
import com.android.control.tool.LocationWrapper;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.PermissionsChecker;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.data.DB;
import com.android.view.CityBladeView;
import com.android.view.CityPinnedHeaderListView;
import com.android.view.MyFlexibleListView;
import com.android.view.MyProgressBarDialog;
import com.android.view.MySectionIndexer;
import com.android.view.MyToast;
import com.baidu.location.BDLocation;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCityListActivity extends MyBaseActivity {
	
	protected static final String TAG = null;
	/**
	 * Section labels for the indexer. Position k lines up with character k of ALL_CHARACTER: 0 is
	 * the location row, 1 is the hot row, and 2 to 23 are the 22 letters read by setAllCityData.
	 */
	private String[] sections=new String[]{"当前","热门"
			,"A" , "B" , "C" , "D" ,"E"  
			,"F" , "G" , "H" , "J" ,"K"  
			,"L" , "M" , "N" , "P" ,"Q"  
			,"R" , "S" , "T" , "W" ,"X"  
			,"Y" , "Z" };
	/**
	 * indexOf on a letter gives its section index. The two leading symbols fill slots 0 and 1, so
	 * "A" maps to 2 and "Z" maps to 23, matching sections.
	 */
	static private String ALL_CHARACTER="*#ABCDEFGHJKLMNPQRSTWXYZ";
	private EditText search_input;
	private ImageButton btn_search_clear;
	/**
	 * Data behind the main adapter: element 0 is the location row, then an optional hot row, then
	 * the letter-sorted cities.
	 */
	private List<City> cityList;
	/**
	 * Results of the last search. refreshCityListView builds display strings in this same order,
	 * so a tapped row's id indexes straight back into this list.
	 */
	private ArrayList<City> mSearchCityList;
	/**
	 * The same list object is handed once to mSearchListAdapter, so it is cleared and refilled
	 * rather than replaced.
	 */
	private ArrayList<String> mCityNamelist;
	private MyFlexibleListView mSearchListView;
	private ArrayAdapter<String> mSearchListAdapter;
	/**
	 * Current search-box text, set to "" when the box is cleared. It is URL-encoded into the
	 * request and also appended to the task id.
	 */
	private String mSearchKeyword;
	
    private MyProgressBarDialog mProgressDialog;
	
	/** 城市分组索引视图 */
    private CityPinnedHeaderListView mListView;
    
	/**
	 * Rebuilt on every paraseData call; the letter bar reads it to turn a section into a list
	 * position.
	 */
	private MySectionIndexer mIndexer;
	
	private CityListAdapter mAdapter;
	
	/**是否水平方向跳转动画*/
	private boolean isHorizontalAnim;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_popup_view);
		
		isHorizontalAnim = getIntent().getBooleanExtra("isHorizontalAnim", true);
		
		// Created before parsing, so paraseData finds an empty list and adds the location
		// placeholder.
		cityList = new ArrayList<City>();
		
		initView();
		
		// With a cache the list is already on screen, so the network refresh waits 300 ms and
		// shows no progress dialog. Without a cache the dialog is shown and the refresh starts at
		// once.
		boolean b = initSavedCityList();
		if ( !b ) {
			mProgressDialog.show();
			loadCityList();
		} else {
			new Handler().postDelayed(() -> MyCityListActivity.this.loadCityList(), 300);
		}
	}
	
	/**
	 * 关于城市列表的数据，预加载本地缓存，以最快的时间显示出来；
	 * 
	 */
	private boolean initSavedCityList() {
		// Any JSONException falls through to false, so unreadable cached data is handled the same
		// as no cache.
		String data = DB.getCityListData(this);
		if ( !TextUtils.isEmpty(data) ) {
			try {
				JSONObject json = new JSONObject(data);
				paraseData(json);
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public void startLocation() {
		// On Android M and later the method returns quietly if fine location is not granted; it
		// does not request the permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION };
			PermissionsChecker checker = new PermissionsChecker(this);
			boolean b = checker.lacksPermissions(permissions);
			if (b) {
				return;
			}	
		} 
		
		LocationWrapper.getInstance().startLocation(new LocationWrapper.MyOnLocationResultListener() {
			@Override
			public void onLocationSuccess(BDLocation location) {
				// A null location still asks the server, passing 0, 0 as the coordinates.
				if( location != null ) {
					double lat = location.getLatitude();
					double lot = location.getLongitude();
					loadCity(lat, lot);
				} else {
					loadCity(0, 0);
				}
			}
			
			@Override
			public void onLocationFail() {
				MyToast.showToast(MyCityListActivity.this, "无法获取位置信息");
			}
		});
	}
	
	/**
	 * Asks the server which city lies at the given coordinates and puts the answer into row 0 of
	 * the list.
	 */
	private void loadCity(double lat, double lot) {
		UserManager.getInstance(this).loadUserCity(lat, lot, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject json) {
				JSONObject dataObj = json.optJSONObject("data");
				if( dataObj != null ) {
					String name = dataObj.optString("city","");
					double cityLat = dataObj.optDouble("lat", 0f);
					double lng = dataObj.optDouble("lot", 0f);
					// If the server gives 0 for either coordinate, both are replaced by the
					// device's own. For example, server lat 0 with lot 116 yields the passed lat
					// and lot.
					if ( cityLat == 0 || lng == 0 ) {
						cityLat = lat;
						lng = lot;
					}
					City cityItem = new City("", name, cityLat, lng);
					setLocationCityData(cityItem);
				}
			}
			
			@Override
			public void onFail(String reason) {
				MyToast.showToast(MyCityListActivity.this, reason);
			}
		});
	}
	
	private void loadCityList() {
		UserManager.getInstance(this).loadCityList(new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject json) {
				JSONObject dataJson = json.optJSONObject("data");
				if ( dataJson != null ) {
					// The cache is written before the isFinishing check, so the next launch gets
					// the fresh data even if this screen has already closed.
					DB.saveCityListData(MyCityListActivity.this, dataJson.toString());
				}
				
				// Skips the list rebuild when the activity is finishing, so views are not touched
				// after close.
				if (MyCityListActivity.this.isFinishing()) {
					return;
				}
				
				if ( dataJson != null ) {
					paraseData(dataJson);
				}
				// The dialog is cancelled on both success and failure.
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
			}
			
			@Override
			public void onFail(String reason) {
				MyToast.showToast(MyCityListActivity.this, reason);
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
			}
		});
	}
	
	/**
	 * Rebuilds cityList from the server JSON and binds a new indexer and adapter. It ends by
	 * starting location, so it runs once per parse: twice when a cache exists, once for the cache
	 * and once for the download.
	 */
	private void paraseData(JSONObject dataJson) {
		// The old row 0 name is kept so that a re-parse shows the already located city rather than
		// the placeholder. Only the name survives; the new row has 0, 0 coordinates.
		String curCityName = null;
		if ( cityList == null ) {
			cityList = new ArrayList<City>();
		} else {
			if ( cityList.size() > 0 ) {
				curCityName = cityList.get(0).getName();
			}
			cityList.clear();
		}
		
		List<City> hotList = null;
		JSONArray hotArr = dataJson.optJSONArray("hot");
		if ( hotArr != null ) {
			hotList = new ArrayList<City>();
			Gson gson = new Gson();
			for (int i = 0; i < hotArr.length(); i++) {
				String cityJson = hotArr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				hotList.add(city);
			}
		}
		
		List<City> allCityList = new ArrayList<City>();
		
		setAllCityData(dataJson, allCityList);
		
		// Sorts by sortKey only. Collections.sort is stable, so cities with the same letter keep
		// their server order.
		Collections.sort(allCityList,new MyComparator());
		
		// The list is always empty after the clear above, so this branch always inserts the
		// location row.
		if ( cityList.size() == 0 ) {
			if ( TextUtils.isEmpty(curCityName)) {
				curCityName = "正在定位中...";
			}
			City locationCityItem = new City(null, curCityName, 0, 0);
			cityList.add(locationCityItem);
		}
		
		int hotCount = 0;
		if ( hotList != null && hotList.size() > 0 ) {
			hotCount = 1;
			City city = new City("热门", null, 0, 0);
			city.setHotCity(hotList);
			cityList.add(city);
		}
		
		cityList.addAll(allCityList);
		
		// Rows per section. Example: a hot row, two A cities and one B city give counts {1, 1, 2,
		// 1, 0, ...}.
		int[] counts = new int[sections.length];
		counts[0]=1;
		counts[1]=hotCount;
		String cha;
		for(City item : allCityList ) {
			cha = item.getSortKey();
			// Sort keys come only from setAllCityData's letters, each of which is in
			// ALL_CHARACTER, so i always falls within counts.
			int i = ALL_CHARACTER.indexOf(cha);
			int a = counts[i];
			counts[i]=a+1;
		}
		
		// The pinned header view is set only once. Later calls build a new MySectionIndexer with
		// the current counts, along with a new adapter that uses it.
		if(mAdapter == null){
			mIndexer = new MySectionIndexer(sections,counts);
    		mAdapter = new CityListAdapter(cityList, mIndexer, this);
    		mListView.setAdapter(mAdapter);
    		mListView.setOnScrollListener(mAdapter);
    		View headView = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.city_list_group_item, mListView, false);
    		mListView.setPinnedHeaderView(headView);
    	}else{
    		mIndexer = new MySectionIndexer(sections,counts);
    		mAdapter = new CityListAdapter(cityList, mIndexer, this);
    		mListView.setAdapter(mAdapter);
    		mListView.setOnScrollListener(mAdapter);
    	}
		
		startLocation();
    }


	/**
	 * 读取多有字母开头的城市列表数据，创建城市item对象列表
	 * @param cityListJson
	 * @param allCityList
	 */
	private void setAllCityData(JSONObject cityListJson,List<City> allCityList){
		// Reads one array for each lowercase letter key, tags each city with the uppercase letter
		// as its sortKey and appends them in alphabetical order. A missing key adds nothing. Keys
		// outside the 22 letters in sections are never read.
		JSONArray arr;
		//A
		arr = cityListJson.optJSONArray("a");
		// One Gson instance is shared by all the letter blocks below.
		Gson gson = new Gson();
		if ( arr != null ) {
			
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("A");
				allCityList.add(city);
			}
		}
		//B
		arr = cityListJson.optJSONArray("b");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("B");
				allCityList.add(city);
			}
		}
		//C
		arr = cityListJson.optJSONArray("c");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("C");
				allCityList.add(city);
			}
		}
		//D
		arr = cityListJson.optJSONArray("d");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("D");
				allCityList.add(city);
			}
		}
		//E
		arr = cityListJson.optJSONArray("e");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("E");
				allCityList.add(city);
			}
		}
		//F
		arr = cityListJson.optJSONArray("f");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("F");
				allCityList.add(city);
			}
		}
		//G
		arr = cityListJson.optJSONArray("g");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("G");
				allCityList.add(city);
			}
		}
		//H
		arr = cityListJson.optJSONArray("h");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("H");
				allCityList.add(city);
			}
		}
		//J
		arr = cityListJson.optJSONArray("j");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("J");
				allCityList.add(city);
			}
		}
		//K
		arr = cityListJson.optJSONArray("k");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("K");
				allCityList.add(city);
			}
		}
		//L
		arr = cityListJson.optJSONArray("l");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("L");
				allCityList.add(city);
			}
		}
		//M
		arr = cityListJson.optJSONArray("m");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("M");
				allCityList.add(city);
			}
		}
		//N
		arr = cityListJson.optJSONArray("n");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("N");
				allCityList.add(city);
			}
		}
		//P
		arr = cityListJson.optJSONArray("p");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("P");
				allCityList.add(city);
			}
		}
		//Q
		arr = cityListJson.optJSONArray("q");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("Q");
				allCityList.add(city);
			}
		}
		//R
		arr = cityListJson.optJSONArray("r");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("R");
				allCityList.add(city);
			}
		}
		//S
		arr = cityListJson.optJSONArray("s");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("S");
				allCityList.add(city);
			}
		}
		//T
		arr = cityListJson.optJSONArray("t");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("T");
				allCityList.add(city);
			}
		}
		//W
		arr = cityListJson.optJSONArray("w");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("W");
				allCityList.add(city);
			}
		}
		//X
		arr = cityListJson.optJSONArray("x");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("X");
				allCityList.add(city);
			}
		}
		//Y
		arr = cityListJson.optJSONArray("y");
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("Y");
				allCityList.add(city);
			}
		}
		//Z
		arr = cityListJson.optJSONArray("z");
		// The last block. Because blocks run A to Z, allCityList comes out already grouped by
		// letter before paraseData sorts it.
		if( arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String cityJson = arr.optJSONObject(i).toString();
				City city = gson.fromJson(cityJson, City.class);
				city.setSortKey("Z");
				allCityList.add(city);
			}
		}
	}

	
	  
    private void initView() {
    	// Created first because onCreate may show it right after initView returns.
    	mProgressDialog = new MyProgressBarDialog(this);
    	
    	initEditTextView();
    	
    	findViewById(R.id.city_popup_btn_close).setOnClickListener(this);
		
		mSearchListView = (MyFlexibleListView) findViewById(R.id.city_list_search_listview);
		// For the ArrayAdapter used here, id equals the row position, which is the index into
		// mSearchCityList. Exceptions are printed, not rethrown.
		mSearchListView.setOnItemClickListener((adapterView, view, position, id)->{
            try {
                goBack(mSearchCityList.get((int) id));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
		mListView=(CityPinnedHeaderListView) this.findViewById(R.id.city_list_display);
        CityBladeView mLetterList = (CityBladeView) findViewById(R.id.city_list_myletterlistview);
        // Maps the tapped letter to its section through ALL_CHARACTER, then to a list position
        // through mIndexer. A return of -1 means there is nowhere to jump. The catch also covers a
        // tap before the first parse, while mIndexer is still null.
        mLetterList.setOnItemClickListener(s-> {
			try {
				int section;
				int position;
				if (s != null) {
					int i = ALL_CHARACTER.indexOf(s);
					section = i;
					position=mIndexer.getPositionForSection(section);
					if(position == -1){
						return;
					}
					mListView.setSelection(position);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
    }
    
	private void initEditTextView() {

		search_input = (EditText) this.findViewById(R.id.city_popup_et_search);
		btn_search_clear = (ImageButton) this.findViewById(R.id.city_popup_btn_text_clear);
		btn_search_clear.setOnClickListener(this);

		// Every edit starts a search without the progress dialog. Emptying the box hides the clear
		// button, drops the results and refreshes, which hides the search list.
		search_input.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,int before, int count) {
						if (TextUtils.isEmpty(s)) {
							btn_search_clear.setVisibility(View.INVISIBLE);
							mSearchKeyword = "";
							if (mSearchCityList != null) {
								mSearchCityList.clear();
							}
							refreshCityListView();
						} else {
							btn_search_clear.setVisibility(View.VISIBLE);
							mSearchKeyword = s.toString();
							
						    startSearch(false);
						} 
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

					@Override
					public void afterTextChanged(Editable s) {}

				});
		
		// Search or unspecified IME actions rerun the search with the dialog shown. An empty
		// keyword consumes the event and does nothing. Otherwise false is returned, so the default
		// editor handling still runs.
		search_input.setOnEditorActionListener((v, actionId, event) -> {
				if (actionId == EditorInfo.IME_ACTION_SEARCH||actionId==EditorInfo.IME_ACTION_UNSPECIFIED) {
					if ( TextUtils.isEmpty(mSearchKeyword) ) {
						return true;
					}
					
					startSearch(true);
				}
				return false;
			});
	}
	
	private void startSearch(boolean showProgress) {
		if (showProgress) {
			mProgressDialog.show();
		}
		
		// Builds BASE_URL, the autocomplete path and the UTF-8-encoded keyword as the word
		// parameter.
		StringBuilder sbf = new StringBuilder();
		sbf.append(DaowayApplication.BASE_URL);
		sbf.append("/daoway/rest/community/auto_complete_city");
		
		try {
			sbf.append("?word=");
			sbf.append(URLEncoder.encode(mSearchKeyword, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		DownloadTask task = new DownloadTask();
		task.mUrl = sbf.toString();
		task.mIsSimple = true;
		task.mTag = "citySearch";
		// Each keyword gives a distinct task id, built from the "citySearch" tag plus the keyword.
		task.mId = task.mTag + mSearchKeyword;

		DownloadCenter.getInstance(this).start(task,
				new MyDownloadListener() {

					@Override
					public void onSuccess(JSONObject result) {

						// Each element of "data" is read as a string and parsed into a City. The
						// new results replace the old ones, even when the array is empty or
						// missing.
						JSONArray dataJson = result.optJSONArray("data");

						if (mSearchCityList == null) {
							mSearchCityList = new ArrayList<City>();
						} else {
							mSearchCityList.clear();
						}

						if (dataJson != null && dataJson.length() > 0) {
							Gson gson = new Gson();
							String cityJson;
							City cityItem;
							for (int i = 0; i < dataJson.length(); i++) {
								cityJson = dataJson.optString(i);

								cityItem = gson.fromJson(cityJson,
										City.class);
								mSearchCityList.add(cityItem);
							}
						}
						
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
						
						refreshCityListView();
					}

					@Override
					public void onFail(String reason) {
						// On failure an error dialog is shown, and the previous results and list
						// stay as they were.
						MyToast.showDialog(MyCityListActivity.this,reason);
						
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
					}

				});
	}
	
	
	/**
	 * Turns each search result into a display line and shows or hides the search list over the
	 * city index.
	 */
	protected void refreshCityListView() {

		if (mCityNamelist == null) {
			mCityNamelist = new ArrayList<String>();
		} else {
			mCityNamelist.clear();
		}

		if (mSearchCityList != null) {
			for (City item : mSearchCityList) {
				// A row with isSelf 1 shows just the city field. Otherwise the line joins
				// province, city and county, dropping a duplicate: province "P", city "P", county
				// "K" gives "P，K"; province "P", city "C", county "C" gives "P，C".
				if ( item.getIsSelf() == 1 ) {
					mCityNamelist.add(item.getCity());
				} else {
					String province = item.getProvince();
					String city = item.getCity();
					String county = item.getCounty();
					String cityStr;
					
					if ( TextUtils.equals(province, city) ) {
						cityStr = String.format("%s，%s", city, item.getCounty());
					} else if ( TextUtils.equals(city, county) ) {
						cityStr = String.format("%s，%s", province, item.getCounty());
					} else {
						//省市区构成的添加
						cityStr = String.format("%s，%s，%s", province, city, item.getCounty());
					}
					
					mCityNamelist.add(cityStr);
				}
			
			}
		}

		// The list stays visible while a keyword exists, even with no results, and is hidden only
		// when both the results and the keyword are empty.
		if (mCityNamelist.size() > 0 || !TextUtils.isEmpty(mSearchKeyword)) {
			mSearchListView.setVisibility(View.VISIBLE);
			// The adapter is made once around mCityNamelist; later calls just notify it of the
			// refilled list.
			if (mSearchListAdapter == null) {
				mSearchListAdapter = new ArrayAdapter<String>(this,R.layout.item_search_city_text, mCityNamelist);
				mSearchListView.setAdapter(mSearchListAdapter);
			} else {
				mSearchListAdapter.notifyDataSetChanged();
			}
		} else {
			mSearchListView.setVisibility(View.GONE);
		}
	}

	public void goBack(City city) {
		Intent dataIntent = new Intent();
		dataIntent.putExtra("cityName", city.getName());
		dataIntent.putExtra("lat", city.getLat());
		dataIntent.putExtra("lot", city.getLng());
		// Result code is the literal 200, and the extras are "cityName", "lat" and "lot", which
		// the caller must read.
		setResult(200, dataIntent);
		this.finish();
		if (!isHorizontalAnim ) {
			overridePendingTransition(R.anim.activity_close_in,R.anim.activity_close_out);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, so the optional close animation also runs for the back key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			finish();
			if (!isHorizontalAnim) {
				overridePendingTransition(R.anim.activity_close_in,R.anim.activity_close_out);
			}
			return true;
		}else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	protected void myOnClick(View v) { 

		switch ( v.getId() ) {

			case R.id.city_popup_btn_close:

				this.finish();
				if( !isHorizontalAnim ) {
					overridePendingTransition(R.anim.activity_close_in, R.anim.activity_close_out);
				}
				break;

			case R.id.city_popup_btn_text_clear:
				// Setting empty text fires onTextChanged, which hides the clear button and the
				// search results.
				search_input.setText("");
				break;
		}
	}
	
    /**
     * Does nothing until the first parse has created mAdapter. Otherwise it puts the located city
     * into row 0 and redraws.
     */
    private void setLocationCityData(City location) {
    	if(mAdapter != null ){
    		if ( cityList.size() == 0 ) {
    			cityList.add(location);
    		} else {
    			cityList.set(0, location);
    		}
    		
    		if (mAdapter != null) {
        		mAdapter.notifyDataSetChanged();
        	}
    	}
    }
    
    
    
	public class MyComparator implements Comparator<City>{
		@Override
		public int compare(City left, City right) {
			// Every sortKey is a single uppercase letter, so string order here is alphabetical
			// order.
			return left.getSortKey().compareTo(right.getSortKey());
		}
	}

	@Override
	protected String currentActivityName() {
		// Gives the base activity this class's simple name as the screen identifier.
		return MyCityListActivity.class.getSimpleName();
	}

}
