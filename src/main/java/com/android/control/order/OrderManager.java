/*
 * Builds and sends the HTTP requests behind the buyer's order flow: submitting orders and
 * extra-fee quotes, listing and loading orders, confirming, cancelling, deleting and refunding,
 * comments, payment prepay and pay checks, wallet recharge, share reporting, address suggestions,
 * order-again and appended bills. Most methods read the current user from UserManager and build a
 * URL on DaowayApplication.BASE_URL. They add either form body parameters or a JSON body, then
 * fill a DownloadTask and hand it to DownloadCenter with a listener. Several payment methods
 * create their own MyDownloadListener1, which parses the response's "data" into a bean, puts it on
 * an Intent and sends it with mContext.sendBroadcast under one of the ACTION constants. Shared
 * state is the singleton itself, payId, the static per-state order lists and the order-history
 * map, which clearOrderData empties and the getters recreate lazily.
 */
package com.android.control.order;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.application.DaowayApplication;
import com.android.bean.ALIPrepay;
import com.android.bean.Address;
import com.android.bean.Community;
import com.android.bean.Order;
import com.android.bean.OrderHistory;
import com.android.bean.Price;
import com.android.bean.User;
import com.android.bean.WXPrepay;
import com.android.bean.WXResult;
import com.android.control.community.CommunityManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.MyDownloadListener1;
import com.android.control.user.UserManager;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadListener;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderManager {
	/**
	 * Created on the first getInstance call and never reset in this class, so one instance serves
	 * the whole process.
	 */
	private static OrderManager mInstance;
	/**
	 * Always the application context, taken in the constructor, so the long-lived singleton holds
	 * no Activity; it is also the context used for every sendBroadcast below.
	 */
	private Context mContext;
	// 订单状态
	public enum OrderState {
		/**
		 * loadMyOrdersForBuyer sends each name except ALL as the status query value.
		 * getMyOrdersForBuyer keeps lists only for ALL, PENDING_PAY, ONGOING2, COMPLETED and
		 * PENDING_COMMENT; every other state gets null from it.
		 */
		NEW, PENDING_PAY, ONGOING, FINISHED, ALL, CANCELED, PENDING_REFUND,COMPLETED,ONGOING2,PENDING_COMMENT
	}

	// 我的订单列表，按订单状态分类
	public static ArrayList<Order> mMyOrdersForBuyerAll, mMyOrdersForBuyerObligation, mMyOrdersForBuyerCompleted,mMyOrdersForBuyerFinished,mMyOrdersForBuyerOngoing2;
	// 订单历史列表
	public static HashMap<String, ArrayList<OrderHistory>> mOrderHistoryHashMap;
	/**
	 * These action strings are handed to the MyDownloadListener1 constructors in the payment,
	 * recharge and share methods. The Intent each listener receives is the one broadcast once
	 * parsing ends.
	 */
	public  static final String ACTION_ODRDER_PAYMENT_WX_LOAD_OVER = "com.android.daojia.ACTION_ODRDER_PAYMENT_WX_LOAD_OVER";
	public static final String ACTION_ODRDER_PAYMENT_WX_LOAD_RESULT = "com.android.daojia.ACTION_ODRDER_PAYMENT_WX_LOAD_RESULT";
	public  static final String ACTION_ODRDER_PAYMENT_ALI_LOAD_OVER = "com.android.daojia.ACTION_ODRDER_PAYMENT_ALI_LOAD_OVER";
	public static final String ACTION_ODRDER_PAYMENT_ALI_LOAD_RESULT = "com.android.daojia.ACTION_ODRDER_PAYMENT_ALI_LOAD_RESULT";
	public static final String ACTION_ODRDER_PAYMENT_WX_RECHARGE = "com.android.daojia.ACTION_ODRDER_PAYMENT_WX_RECHARGE";
	public static final String ACTION_ODRDER_PAYMENT_ALI_RECHARGE = "com.android.daojia.ACTION_ODRDER_PAYMENT_ALI_RECHARGE";
	public final static String ACTION_UPLOAD_SHARE_SUCCESS_MSG = "com.android.daojia.ACTION_UPLOAD_SHARE_SUCCESS_MSG";
	public static final String ACTION_ODRDER_PAYMENT = "com.android.daojia.ACTION_ODRDER_PAYMENT";

	/**
	 * Private so that instances come only from getInstance; the caller's context is reduced to the
	 * application context here.
	 */
	private OrderManager(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Returns the pay id taken from the last successful WeChat order prepay response. After a
	 * successful WeChat wallet recharge it is "", and it is null before either has happened.
	 */
	public String getPayId() {
		return payId;
	}

	public void setPayId(String payId) {
		this.payId = payId;
	}

	/**
	 * Written only from listener callbacks: LoadWXPrepay stores the prepay's pay id, rechargeWX
	 * overwrites it with "".
	 */
	private String payId;

	/**
	 * Each collection is cleared before its field is nulled, so any code still holding a reference
	 * to the old list or map sees it emptied as well. Afterwards getMyOrdersForBuyer and
	 * getOrderHistory hand out new empty collections, because they create them on demand.
	 */
	public void clearOrderData() {
		if (mMyOrdersForBuyerAll!=null) {
			mMyOrdersForBuyerAll.clear();
			mMyOrdersForBuyerAll = null;
		}
		if(mMyOrdersForBuyerCompleted!=null){
			mMyOrdersForBuyerCompleted.clear();
			mMyOrdersForBuyerCompleted = null;
		}
		if(mMyOrdersForBuyerObligation!=null){
			mMyOrdersForBuyerObligation.clear();
			mMyOrdersForBuyerObligation = null;
		}
		if(mMyOrdersForBuyerOngoing2!=null){
			mMyOrdersForBuyerOngoing2.clear();
			mMyOrdersForBuyerOngoing2 = null;
		}
		if(mMyOrdersForBuyerFinished!=null){
			mMyOrdersForBuyerFinished.clear();
			mMyOrdersForBuyerFinished = null;
		}
		if(mOrderHistoryHashMap!=null){
			mOrderHistoryHashMap.clear();
			mOrderHistoryHashMap = null;
		}

	}

	/**
	 * Only the context from the very first call is used; contexts passed on later calls are
	 * ignored and the existing instance is returned.
	 */
	public static OrderManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new OrderManager(context);
		}
		return mInstance;
	}

	/**
	 * Sends a new order as a JSON body to /orders/v2. address must be non-null, because its phone
	 * is read without a check. Only Price entries that are checked and have a quantity above zero
	 * become items. Any exception while the JSON is being built, including from a null address or
	 * price list, is printed, and the request is still sent with the keys put before it failed.
	 */
	public void loadOrderSubmitV2(String serviceID, String couponId, ArrayList<Price> priceArray, double fixFee,
			String note, String appointTime, String technicianId, String dwid, Address address, Address dstAddress, double parkingFee,
			String extraInfo,String requirementId,String serviceIds, MyDownloadListener downloadListener) {

		// A missing user does not stop the submit; userId goes out as "" and is also part of the
		// task id.
		User user = UserManager.getInstance(mContext).getUser();

		String userId = null;
		if (user != null) {
			userId = user.getUserId();
		}else{
			userId = "";
		}

		// Looked up outside the try, before any JSON is built. Its coordinates replace missing
		// address coordinates and are always sent as the "lat"/"lot" strings when the location
		// block runs.
		Community community = CommunityManager.getInstance(mContext).getSupermarketInfo().getCommunity();
		JSONObject jsonObject = new JSONObject();
		try {
			// The intent key is added only when an entry action exists. A search intent takes
			// priority over a class intent, and if both are empty only "entry" is sent.
			String entry = DaowayApplication.getOrderClickAction();

			if(!TextUtils.isEmpty(entry)){
				jsonObject.put("entry", entry);
				if(!TextUtils.isEmpty(DaowayApplication.getOrderClickSearchIntent())){
					jsonObject.put("intent",DaowayApplication.getOrderClickSearchIntent());
				}else if(!TextUtils.isEmpty(DaowayApplication.getOrderClickClassIntent())){
					jsonObject.put("intent",DaowayApplication.getOrderClickClassIntent());
				}
			}

			jsonObject.put("userId", userId);
			jsonObject.put("serviceId", serviceID);
			jsonObject.put("phone", address.getPhone());
			jsonObject.put("fixFee", fixFee);

			// The whole location block, including communityId, is skipped only when the city is
			// null; an empty city string still enters it.
			String cityStr = address.getCity();
			if (cityStr != null) {
				double lat = address.getLat();
				double lot = address.getLot();
				// 地址没有坐标时使用小区坐标
				if (lat==0 && lot==0) {
					lat = community.getLat();
					lot = community.getLot();
				}
				jsonObject.put("addrLat", lat);
				jsonObject.put("addrLot", lot);
				// Unlike addrLat/addrLot, which are numbers, these are put as strings and always
				// come from the community, not the address.
				jsonObject.put("lat", String.valueOf(community.getLat()));
				jsonObject.put("lot", String.valueOf(community.getLot()));
				String districtStr = address.getArea();
				String streetStr = address.getName();
				// Only the district is also checked against the literal text "null"; the street is
				// replaced only when it is a real null.
				if (districtStr == null || "null".equals(districtStr)) {
					districtStr = "";
				}
				if (streetStr == null) {
					streetStr = "";
				}
				jsonObject.put("city", cityStr);
				jsonObject.put("street", streetStr);
				jsonObject.put("house", address.getDoorNum());
				// For example, city "A", district "B", street "C" and door "D" give "A BC D":
				// district and street are joined without a space.
				jsonObject.put("address",
						String.format("%s %s%s %s", cityStr, districtStr, streetStr, address.getDoorNum()));
				jsonObject.put("communityId",address.getCommunityId());
			}


            // With org.json, putting a null value removes the key, so a null note is left out of
            // the body instead of being sent as null.
            jsonObject.put("note", note);
            if (!TextUtils.isEmpty(appointTime)) {
                jsonObject.put("appointTime", appointTime);
            }
            if(!TextUtils.isEmpty(technicianId)){
            	jsonObject.put("technicianId", technicianId);
            }
            if(!TextUtils.isEmpty(dwid)){
            	jsonObject.put("dwid", dwid);
            }
            if(!TextUtils.isEmpty(extraInfo)){
            	jsonObject.put("extraInfo", extraInfo);
            }
            // A requirementId of the literal text "null" is treated like an empty one and not
            // sent.
            if(!TextUtils.isEmpty(requirementId) && !TextUtils.equals("null", requirementId)){
            	jsonObject.put("requirementId", requirementId);
            }
            // Always sent, even when it is 0, whereas loadOrderDynamicExtraFee sends extraFee only
            // when it is positive.
            jsonObject.put("extraFee",  parkingFee);
            jsonObject.put("contactPerson", address.getContactPerson());

            JSONArray jsonArray = new JSONArray();
            for (Price item : priceArray) {
				if (item.isChecked()&&item.getQuantity()>0) {
					JSONObject itemObj = new JSONObject();
					itemObj.put("priceId", item.getId());
					itemObj.put("quantity", item.getQuantity());
					String skuName = item.getSkuName();
					// skuName and skuPrice go together, and only for items that have a non-empty
					// sku name.
					if(!TextUtils.isEmpty(skuName)){
						itemObj.put("skuName", skuName);
						itemObj.put("skuPrice", item.getPrice());
					}
					jsonArray.put(itemObj);
				}
			}

			// 目的地址
			if(dstAddress!=null && !TextUtils.isEmpty(dstAddress.getCity())){
				// Reached only with a non-empty city. The destination coordinates are sent as they
				// are, with no fallback to the community position.
				String dstCityStr = dstAddress.getCity();
				String dstDistrictStr = dstAddress.getArea();
				String dstStreetStr = dstAddress.getName();

				if (dstCityStr == null) {
					dstCityStr = "";
				}
				if (dstDistrictStr == null || "null".equals(dstDistrictStr)) {
					dstDistrictStr = "";
				}
				if (dstStreetStr == null) {
					dstStreetStr = "";
				}

				jsonObject.put("dst_city",dstCityStr);
				jsonObject.put("dst_street",dstStreetStr);
				jsonObject.put("dst_house",dstAddress.getDoorNum());
				jsonObject.put("dst_address",String.format("%s %s%s %s", dstCityStr, dstDistrictStr, dstStreetStr, dstAddress.getDoorNum()));
				jsonObject.put("dst_communityId",dstAddress.getCommunityId());
				jsonObject.put("dst_contactPerson",dstAddress.getContactPerson());
				jsonObject.put("dst_phone",dstAddress.getPhone());
				jsonObject.put("dst_lat",dstAddress.getLat());
				jsonObject.put("dst_lot",dstAddress.getLot());
			}

            // Put even when no price passed the filter, in which case the server receives an empty
            // items array.
            jsonObject.put("items", jsonArray);
            if (!TextUtils.isEmpty(couponId)) {
                jsonObject.put("couponId", couponId);
            }
			if (!TextUtils.isEmpty(serviceIds)) {
				jsonObject.put("serviceIds", serviceIds);
			}
            // Runs after every order key has been put, on the same object that is serialized
            // below.
            DaowayApplication.setHttpRequestAppVersion(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestParams params = new RequestParams();
        params.setContentType("application/json");
        params.setPost(true);
        // The serialized JSON object is handed over through setQueryString together with the
        // application/json content type, and it forms the POST body.
        params.setQueryString(jsonObject.toString());

        String url = DaowayApplication.BASE_URL + "/daoway/rest/orders/v2";
        DownloadTask dl = new DownloadTask();
        dl.isPost = true;
        dl.mUrl = url;
        dl.requestParams = params;
        dl.mIsSimple = true;
        dl.mTag = "orderSubmit";
        // Built from the service and user, for example "orderSubmit" + "s1" + "u9" gives
        // "orderSubmits1u9". loadOrderDynamicExtraFee builds the same tag and id for the same
        // pair.
        dl.mId = "orderSubmit" + serviceID + userId;
        dl.cookieStatus = 2;

        DownloadCenter.getInstance(mContext).start(dl, downloadListener);
    }

	/**
	 * Posts the same kind of order JSON to /orders/dynamic_extra_fee. It differs from
	 * loadOrderSubmitV2 in several ways: no entry/intent, dwid, requirementId, serviceIds or sku
	 * fields; the location block needs a non-empty city; communityId is always put; any non-null
	 * dstAddress is sent; extraFee is put only when positive.
	 */
	public void loadOrderDynamicExtraFee(String serviceID, String couponId, ArrayList<Price> priceArray, double fixFee,
			String note, String appointTime, String technicianId, Address address, Address dstAddress, double extraFee, String extraInfo, MyDownloadListener downloadListener) {

		User user = UserManager.getInstance(mContext).getUser();

		String userId = null;
		if (user != null) {
			userId = user.getUserId();
		}else{
			userId = "";
		}

		Community community = CommunityManager.getInstance(mContext).getSupermarketInfo().getCommunity();
		JSONObject jsonObject = new JSONObject();
		try {

			jsonObject.put("userId", userId);
			jsonObject.put("serviceId", serviceID);
			jsonObject.put("phone", address.getPhone());
			jsonObject.put("fixFee", fixFee);

			String cityStr = address.getCity();
			// isEmpty means a null or empty city skips the coordinates, city, street, house and
			// address keys together.
			if (!TextUtils.isEmpty(cityStr)) {
				double lat = address.getLat();
				double lot = address.getLot();
				// 地址没有坐标时使用小区坐标
				if (lat==0 && lot==0) {
					lat = community.getLat();
					lot = community.getLot();
				}
				jsonObject.put("addrLat", lat);
				jsonObject.put("addrLot", lot);
				jsonObject.put("lat", String.valueOf(community.getLat()));
				jsonObject.put("lot", String.valueOf(community.getLot()));
				// Here a district of the literal text "null" is not replaced, so it would appear
				// in the joined address string.
				String districtStr = address.getArea();
				String streetStr = address.getName();
				if (cityStr == null ) {
					cityStr = "";
				}
				if (districtStr == null) {
					districtStr = "";
				}
				if (streetStr == null) {
					streetStr = "";
				}
				jsonObject.put("city", cityStr);
				jsonObject.put("street", streetStr);
				jsonObject.put("house", address.getDoorNum());
				// A formatting failure is swallowed silently and only the "address" key is lost;
				// the outer build continues.
				try {
					jsonObject.put("address",
							String.format("%s %s%s %s", cityStr, districtStr, streetStr, address.getDoorNum()));
				} catch (Exception e) {
				}
			}

			// Sent whether or not the city block ran.
			jsonObject.put("communityId",address.getCommunityId());



			// 目的地址
			if(dstAddress!=null){
				String dstCityStr = dstAddress.getCity();
				String dstDistrictStr = dstAddress.getArea();
				String dstStreetStr = dstAddress.getName();

				if (dstCityStr == null) {
					dstCityStr = "";
				}
				if (dstDistrictStr == null || "null".equals(dstDistrictStr)) {
					dstDistrictStr = "";
				}
				if (dstStreetStr == null) {
					dstStreetStr = "";
				}

				jsonObject.put("dst_city",dstCityStr);
				jsonObject.put("dst_street",dstStreetStr);
				jsonObject.put("dst_house",dstAddress.getDoorNum());
				jsonObject.put("dst_address",String.format("%s %s%s %s", dstCityStr, dstDistrictStr, dstStreetStr, dstAddress.getDoorNum()));
				jsonObject.put("dst_communityId",dstAddress.getCommunityId());
				jsonObject.put("dst_contactPerson",dstAddress.getContactPerson());
				jsonObject.put("dst_phone",dstAddress.getPhone());
				jsonObject.put("dst_lat",dstAddress.getLat());
				jsonObject.put("dst_lot",dstAddress.getLot());
			}

			jsonObject.put("note", note);
			// Put without a check; with org.json a null appointTime removes the key, while an
			// empty string is sent as "".
			jsonObject.put("appointTime", appointTime);
			if(!TextUtils.isEmpty(technicianId)){
				jsonObject.put("technicianId", technicianId);
			}
			if(!TextUtils.isEmpty(extraInfo)){
				jsonObject.put("extraInfo", extraInfo);
			}
			// Zero or negative fees are left out of the body entirely.
			if(extraFee > 0){
				jsonObject.put("extraFee", extraFee);
			}
			jsonObject.put("contactPerson", address.getContactPerson());

			JSONArray jsonArray = new JSONArray();
			// Items carry only priceId and quantity here; checked state and quantity above zero
			// are both required.
			for (Price item : priceArray) {
				if (item.isChecked()&&item.getQuantity()>0) {
					JSONObject itemObj = new JSONObject();
					itemObj.put("priceId", item.getId());
					itemObj.put("quantity", item.getQuantity());
					jsonArray.put(itemObj);
				}
			}

			jsonObject.put("items", jsonArray);
			if (!TextUtils.isEmpty(couponId)) {
				jsonObject.put("couponId", couponId);
			}
			DaowayApplication.setHttpRequestAppVersion(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		RequestParams params = new RequestParams();
		params.setContentType("application/json");
		params.setPost(true);
		params.setQueryString(jsonObject.toString());

		String url = DaowayApplication.BASE_URL + "/daoway/rest/orders/dynamic_extra_fee";
		DownloadTask dl = new DownloadTask();
		dl.isPost = true;
		dl.mUrl = url;
		dl.requestParams = params;
		dl.mIsSimple = true;
		dl.mTag = "orderSubmit";
		dl.mId = "orderSubmit" + serviceID + userId;
		dl.cookieStatus = 2;

		DownloadCenter.getInstance(mContext).start(dl, downloadListener);
	}
	
	/**
	 * Posts an extra charge for an existing order to /orders/dynamic_extra_fee_append, with
	 * extraFee sent as "bill" and originPrice as "itemBill". The item filter ignores isChecked:
	 * any price with a quantity above zero is sent, together with its unit price.
	 */
	public void loadOrderDynamicExtraFeeAppend(String orderId, double extraFee,double originPrice,ArrayList<Price> priceArray, String note,
			MyDownloadListener downloadListener){
		User user = UserManager.getInstance(mContext).getUser();
		String userId = null;
		if (user != null) {
			userId = user.getUserId();
		}else{
			userId = "";
		}
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", userId);
			jsonObject.put("orderId", orderId);
			jsonObject.put("bill", extraFee);
			jsonObject.put("itemBill", originPrice);
			jsonObject.put("note", note);
			JSONArray jsonArray = new JSONArray();
			for (Price item : priceArray) {
				if (item.getQuantity() > 0) {
					JSONObject itemObj = new JSONObject();
					itemObj.put("priceId", item.getId());
					itemObj.put("quantity", item.getQuantity());
					itemObj.put("price", item.getPrice());
					jsonArray.put(itemObj);
				}
			}
			jsonObject.put("items", jsonArray);
			DaowayApplication.setHttpRequestAppVersion(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		RequestParams params = new RequestParams();
		params.setContentType("application/json");
		params.setPost(true);
		params.setQueryString(jsonObject.toString());

		String url = DaowayApplication.BASE_URL + "/daoway/rest/orders/dynamic_extra_fee_append";
		DownloadTask dl = new DownloadTask();
		dl.isPost = true;
		dl.mUrl = url;
		dl.requestParams = params;
		dl.mIsSimple = true;
		dl.mTag = "loadOrderDynamicExtraFeeAppend";
		// The id depends only on the fee amount; for example, extraFee 12.5 gives
		// "loadOrderDynamicExtraFeeAppend12.5", whatever the order.
		dl.mId = "loadOrderDynamicExtraFeeAppend" + extraFee;
		dl.cookieStatus = 2;

		DownloadCenter.getInstance(mContext).start(dl, downloadListener);
	}

	/**
	 * Fails at once through the listener with "请登录", and sends nothing, when no user is logged in.
	 * For example, start 0, size 10 and PENDING_PAY give
	 * ".../orders/bought_by/{userId}?start=0&size=10&status=PENDING_PAY".
	 */
	public void loadMyOrdersForBuyer(int start, int size, OrderState os, MyDownloadListener downloadListener) {
		User user = UserManager.getInstance(mContext).getUser();
		if (user == null) {
			downloadListener.onFail("请登录");
			return;
		}

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(DaowayApplication.BASE_URL);
		stringBuilder.append("/daoway/rest/orders/bought_by/");
		stringBuilder.append(user.getUserId());
		stringBuilder.append("?start=");
		stringBuilder.append(start);
		stringBuilder.append("&size=");
		stringBuilder.append(size);

		// 全部订单不拼接
		if (os != OrderState.ALL) {
			stringBuilder.append("&status=");
			stringBuilder.append(os.toString());
		}

		String url = stringBuilder.toString();
		DownloadTask dl = new DownloadTask();
		dl.mUrl = url;
		dl.mIsSimple = true;
		dl.mTag = "loadMyOrdersForBuyer";
		// The task id holds the state and the page start, so a tab picked while another tab's page
		// loads gets its own request.
		dl.mId = "loadMyOrdersForBuyer" + os + start;
		dl.cookieStatus = 2;

		DownloadCenter.getInstance(mContext).start(dl, downloadListener);
	}

	/**
	 * Returns the shared static list for the state, creating it empty on first use; it does not
	 * load anything. PENDING_COMMENT is kept in mMyOrdersForBuyerFinished. NEW, ONGOING, FINISHED,
	 * CANCELED and PENDING_REFUND fall to default and return null, so callers must check.
	 */
	public ArrayList<Order> getMyOrdersForBuyer(OrderState os) {
		ArrayList<Order> list = null;
		switch (os) {
		case ALL:// 全部订单
			if (mMyOrdersForBuyerAll == null) {
				mMyOrdersForBuyerAll = new ArrayList<Order>();
			}
			list = mMyOrdersForBuyerAll;
			break;
		case PENDING_PAY:// 待支付
			if (mMyOrdersForBuyerObligation == null) {
				mMyOrdersForBuyerObligation = new ArrayList<Order>();
			}
			list = mMyOrdersForBuyerObligation;
			break;
		case ONGOING2:// 进行中2
			if (mMyOrdersForBuyerOngoing2 == null) {
				mMyOrdersForBuyerOngoing2 = new ArrayList<Order>();
			}
			list = mMyOrdersForBuyerOngoing2;
			break;
		case COMPLETED:// 已完成
			if (mMyOrdersForBuyerCompleted == null) {
				mMyOrdersForBuyerCompleted = new ArrayList<Order>();
			}
			list = mMyOrdersForBuyerCompleted;
			break;
		case PENDING_COMMENT:// 待评价
			if (mMyOrdersForBuyerFinished == null) {
				mMyOrdersForBuyerFinished = new ArrayList<Order>();
			}
			list = mMyOrdersForBuyerFinished;
			break;
		default:
			break;
		}

		return list;
	}

	/**
	 * With no logged-in user the listener gets onFail with an empty message and no request is
	 * made.
	 */
	public void loadOrderDetails(String id, MyDownloadListener downloadListener) {
		User user = UserManager.getInstance(mContext).getUser();
		if (user == null) {
			downloadListener.onFail("");
			return;
		}

		String userId = user.getUserId();
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(DaowayApplication.BASE_URL);
		stringBuilder.append("/daoway/rest/order/");
		stringBuilder.append(id);
		stringBuilder.append("?userId=");
		stringBuilder.append(userId);
		String url = stringBuilder.toString();
		DownloadTask dl = new DownloadTask();
		dl.mUrl = url;
		dl.mIsSimple = true;
		dl.mTag = "loadOrderDetails";
		dl.mId = "loadOrderDetails" + id;
		dl.cookieStatus = 2;

		DownloadCenter.getInstance(mContext).start(dl, downloadListener);
	}

	/**
	 * Get-or-create: a missing entry is added before it is returned, so repeated calls for one
	 * order id return the same list object. A null orderId is accepted as a key by HashMap.
	 */
	public ArrayList<OrderHistory> getOrderHistory(String orderId) {
		if (mOrderHistoryHashMap == null) {
			mOrderHistoryHashMap = new HashMap<String, ArrayList<OrderHistory>>();
		}
		ArrayList<OrderHistory> orderHistoryList = mOrderHistoryHashMap.get(orderId);
		if (orderHistoryList == null) {
			orderHistoryList = new ArrayList<OrderHistory>();
			mOrderHistoryHashMap.put(orderId, orderHistoryList);
		}
		return orderHistoryList;
	}

	/**
	 * A POST with no body: userId and the optional position travel only in the query string.
	 */
	public void confirmOrder(String orderId, String lat,String lng, MyDownloadListener downloadListener) {
		User user = UserManager.getInstance(mContext).getUser();
		String userId = "";
		if (user != null) {
			userId = user.getUserId();
		}

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(DaowayApplication.BASE_URL);
		stringBuilder.append("/daoway/rest/order/");
		stringBuilder.append(orderId);
		stringBuilder.append("/buyer_confirm");
		stringBuilder.append("?userId=");
		stringBuilder.append(userId);
		// The position is added only when both parts are non-empty; for example lat "39.9" and lng
		// "116.4" append "&lat=39.9&lng=116.4".
		if(!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng))
			stringBuilder.append("&lat="+lat+"&lng="+lng);
		String url = stringBuilder.toString();

		DownloadTask dl = new DownloadTask();
		dl.isPost = true;
		dl.mUrl = url;
		dl.mIsSimple = true;
		dl.mTag = "confirmOrder";
		dl.mId = "confirmOrder" + orderId;
		dl.cookieStatus = 2;

		DownloadCenter.getInstance(mContext).start(dl, downloadListener);
	}
	
	/**
	 * Sends userId and the reason as form fields to /order/{orderId}/buyer_cancel. The reason is
	 * passed as given, while requestCancelOrder URL-encodes its note. The tag and id "cancelOrder"
	 * + orderId are shared with requestCancelOrder and requestCancelOrderCancel.
	 */
	public void cancelOrder(String orderId,String reason,MyDownloadListener downloadListener) {
		User user = UserManager.getInstance(mContext).getUser();
		String userId = "";
		if (user != null) {
			userId = user.getUserId();
		}

		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("note", reason);
		params.setPost(true);

		 String url = DaowayApplication.BASE_URL + "/daoway/rest/order/" + orderId + "/buyer_cancel";
	
		DownloadTask dl = new DownloadTask();
		dl.isPost = true;
		dl.requestParams = params;
		dl.mUrl = url;
		dl.mIsSimple = true;
		dl.mTag = "cancelOrder";
		dl.mId = "cancelOrder" + orderId;
		dl.cookieStatus = 2;

		DownloadCenter.getInstance(mContext).start(dl, downloadListener);
	}

	/**
	 * The order id travels twice, in the path and as the "orderId" body field.
	 */
	public void deleteOrder(String _id,MyDownloadListener downloadListener){
		User user = UserManager.getInstance(mContext).getUser();
		String userId = "";
		if (user != null) {
			userId = user.getUserId();
		}

		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("orderId", _id);
		params.setPost(true);

		String url = DaowayApplication.BASE_URL + "/daoway/rest/orders/buyer_delete_order/" + _id;

		DownloadTask dl = new DownloadTask();
		dl.isPost = true;
		dl.requestParams = params;
		dl.mUrl = url;
		dl.mIsSimple = true;
		dl.mTag = "deleteOrder";
		dl.mId = "deleteOrder" + _id;
		dl.cookieStatus = 2;

		DownloadCenter.getInstance(mContext).start(dl, downloadListener);
	}

	/**
	 * Applies for a refund through /buyer_apply_refund_v2. originalRefundMoney and the flag go out
	 * as text; for example, 30 and true give "30.0" and "true".
	 */
	public void requestCancelOrder(String orderId, String cancelOrderApplyReason, double originalRefundMoney, boolean android_break_appointment, MyDownloadListener downloadListener) {
		User user = UserManager.getInstance(mContext).getUser();
		String userId = "";
		if (user != null) {
			userId = user.getUserId();
		}

		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId);
		try {
			// Encoded before it is handed to the parameters. UTF-8 is always supported by the
			// platform, so the catch below does not fire in practice.
			params.addBodyParameter("note", URLEncoder.encode(cancelOrderApplyReason, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		params.addBodyParameter("bill", String.valueOf(originalRefundMoney));
		params.addBodyParameter("break_appointment", String.valueOf(android_break_appointment));
		params.setPost(true);
		
		 String url = DaowayApplication.BASE_URL + "/daoway/rest/order/" + orderId + "/buyer_apply_refund_v2";
		
		DownloadTask dl = new DownloadTask();
		dl.isPost = true;
		dl.requestParams = params;
		dl.mUrl = url;
		dl.mIsSimple = true;
		dl.mTag = "cancelOrder";
		dl.mId = "cancelOrder" + orderId;
		dl.cookieStatus = 2;

		DownloadCenter.getInstance(mContext).start(dl, downloadListener);
	}

	/**
	 * Withdraws a refund application. Only userId is sent in the body; the order is named in the
	 * path.
	 */
	public void requestCancelOrderCancel(String orderId, MyDownloadListener downloadListener) {
		User user = UserManager.getInstance(mContext).getUser();
		String userId = "";
		if (user != null) {
			userId = user.getUserId();
		}

		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId);
		params.setPost(true);

		String url = DaowayApplication.BASE_URL + "/daoway/rest/order/" + orderId + "/buyer_cancel_apply_refund";

		DownloadTask dl = new DownloadTask();
		dl.isPost = true;
		dl.requestParams = params;
		dl.mUrl = url;
		dl.mIsSimple = true;
		dl.mTag = "cancelOrder";
		dl.mId = "cancelOrder" + orderId;
		dl.cookieStatus = 2;

		DownloadCenter.getInstance(mContext).start(dl, downloadListener);
	}

	/**
	 * 提交评论
	 * 
	 * @param _id
	 * @param score
	 * @param comment
	 * @param anonymous
	 * @param downloadListener
	 */
	public void commentOrder(boolean isOrderComment, String _id, int score, String comment, String imgPath, boolean anonymous, MyDownloadListener downloadListener) {
		// Requires a logged-in user, because getUser() is used without a null check. Only
		// UnsupportedEncodingException is caught here.
		try {
			User user = UserManager.getInstance(mContext).getUser();
			RequestParams params = new RequestParams();
			params.setPost(true);
			params.addBodyParameter("userId", user.getUserId());
			// The comment is URL-encoded, and the single score fills all three score fields; for
			// example, score 4 sends "4" as response_score, match_score and attitude_score.
			params.addBodyParameter("comment", URLEncoder.encode(comment, "UTF-8"));
			params.addBodyParameter("response_score", String.valueOf(score));
			params.addBodyParameter("match_score", String.valueOf(score));
			params.addBodyParameter("attitude_score", String.valueOf(score));
			params.addBodyParameter("anonymous", anonymous ? "1" : "0");

			if (!TextUtils.isEmpty(imgPath)) {
				params.addBodyParameter("imgPath", imgPath);
			}

			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(DaowayApplication.BASE_URL);
			// _id is an order id when isOrderComment is true and a service id otherwise, which
			// also picks the endpoint.
			if (isOrderComment) {
				// 从订单过来的评论
				stringBuilder.append("/daoway/rest/order/");
				stringBuilder.append(_id);
				stringBuilder.append("/buyer_comment");
			} else {
				// 从服务过来的评论
				stringBuilder.append("/daoway/rest/service/");
				stringBuilder.append(_id);
				stringBuilder.append("/comments");
			}
			
			DownloadTask dl = new DownloadTask();
			dl.isPost = true;
			dl.requestParams = params;
			dl.mUrl = stringBuilder.toString();
			dl.mIsSimple = true;
			dl.mTag = "commentOrder";
			dl.mId = "commentOrder" + _id;
			dl.cookieStatus = 2;

			DownloadCenter.getInstance(mContext).start(dl, downloadListener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 更新评论
	 * @param serviceId
	 * @param commentId
	 * @param star
	 * @param replyMsg
	 * @param imgPath
	 * @param isAnonymous
	 * @param downloadListener
	 */
	public void commentOrderUpdate(String serviceId, String commentId, int star, String replyMsg, String imgPath, boolean isAnonymous, MyDownloadListener downloadListener) {
		// Requires a logged-in user, like commentOrder; one star value again fills all three
		// scores.
		try {
			User user = UserManager.getInstance(mContext).getUser();
			RequestParams params = new RequestParams();
			params.setPost(true);
			params.addBodyParameter("userId", user.getUserId());
			params.addBodyParameter("comment", URLEncoder.encode(replyMsg, "UTF-8"));
			params.addBodyParameter("response_score", String.valueOf(star));
			params.addBodyParameter("match_score", String.valueOf(star));
			params.addBodyParameter("attitude_score", String.valueOf(star));
			params.addBodyParameter("anonymous", isAnonymous ? "1" : "0");

			if (!TextUtils.isEmpty(imgPath)) {
				params.addBodyParameter("imgPath", imgPath);
			}

			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(DaowayApplication.BASE_URL);
			
			// Produces BASE_URL + "/daoway/rest/order/" + serviceId + "/update_buyer_comment/" +
			// commentId, with the serviceId argument placed in the order segment.
			StringBuilder url2 = new StringBuilder();
			url2.append("/daoway/rest/order/");
			url2.append(serviceId);
			url2.append("/update_buyer_comment/");
			url2.append(commentId);
			
			DownloadTask dl = new DownloadTask();
			dl.isPost = true;
			dl.requestParams = params;
			dl.mUrl = stringBuilder.toString()+url2.toString();
			dl.mIsSimple = true;
			dl.mTag = "commentOrderUpdate";
			dl.mId = "commentOrderUpdate" + commentId;
			dl.cookieStatus = 2;

			DownloadCenter.getInstance(mContext).start(dl, downloadListener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Requests a WeChat prepay and delivers the result only by broadcast: there is no caller
	 * listener. The broadcast carries the parsed WXPrepay under "WXPrepay" and the order id under
	 * "id".
	 */
	public void LoadWXPrepay(final String orderId, double wallet, String couponId, double bill, String appendOrderId) {

		MyDownloadListener1 downloadLitener = new MyDownloadListener1(ACTION_ODRDER_PAYMENT_WX_LOAD_OVER) {

			@Override
			public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
				JSONObject json = obj.getJSONObject("data");
				WXPrepay wxPrepay = WXPrepay.json2WXPrepay(json);
				// Stored on the singleton before the broadcast goes out, so getPayId already
				// returns it when receivers run.
				payId = wxPrepay.getPayId();
				intent.putExtra("WXPrepay", wxPrepay);
			}

			@Override
			public void onParseOver(Intent intent) {
				intent.putExtra("id", orderId);
				mContext.sendBroadcast(intent);
			}
			
		};
		
		User user = UserManager.getInstance(mContext).getUser();
		String userId = user != null ? user.getUserId() : "";

		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("bill", String.valueOf(bill));
		params.addBodyParameter("wallet", String.valueOf(wallet));
		// Only the exact empty string is left out; a null couponId passes this check, unlike
		// LoadALIPrepay, which uses isEmpty.
		if (!TextUtils.equals(couponId, "")) {
			params.addBodyParameter("couponId", couponId);
		}
		params.addBodyParameter("orderId", orderId);
		params.setPost(true);
		
		String postUrl = "/daoway/rest/pay/wx_prepay";
		// A non-empty appendOrderId both adds the field and switches to the _append endpoint.
		if(!TextUtils.isEmpty(appendOrderId)){
			params.addBodyParameter("appendOrderId", appendOrderId);
			postUrl = "/daoway/rest/pay/wx_prepay_append";
		}
		
		String url = DaowayApplication.BASE_URL + postUrl;
		
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = params;
		task.mUrl = url;
		task.mIsSimple = true;
		// A fixed id with no order in it, so every WeChat prepay task carries the same id.
		task.mId = "WXPrepay";
		task.cookieStatus=2;

		DownloadCenter.getInstance(mContext).start(task, downloadLitener);
		
	}
	
	/**
	 * Checks WeChat payment status with a GET to wx_paycheck/{orderId}. The parsed WXResult goes
	 * out under "WXResult"; this broadcast adds no "id" extra.
	 */
	public void LoadWXResult(final String orderId) {
		MyDownloadListener1 downloadLitener = new MyDownloadListener1(ACTION_ODRDER_PAYMENT_WX_LOAD_RESULT) {

			@Override
			public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
				JSONObject data = obj.getJSONObject("data");
				WXResult wxResult = WXResult.json2WXResult(data);
				intent.putExtra("WXResult", wxResult);
			}

			@Override
			public void onParseOver(Intent intent) {
				try {
					// The thread that calls onParseOver is blocked for one second, so receivers
					// get the result at least one second after parsing.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mContext.sendBroadcast(intent);
			}
			
		};
		
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(DaowayApplication.BASE_URL);
		stringBuilder.append("/daoway/rest/pay/wx_paycheck/");
		stringBuilder.append(orderId);
		String url = stringBuilder.toString();
		DownloadTask dl = new DownloadTask();
		dl.isPost = false;
		dl.mUrl = url;
		dl.mIsSimple = true;
		dl.mId = "WXResult";
		dl.cookieStatus=2;

		DownloadCenter.getInstance(mContext).start(dl, downloadLitener);
	}

	/**
	 * The Alipay counterpart of LoadWXPrepay; it leaves payId untouched, and a null or empty
	 * couponId is left out.
	 */
	public void LoadALIPrepay(final String orderId, double wallet, String couponId, double bill, String appendOrderId) {
		
		MyDownloadListener1 downloadLitener = new MyDownloadListener1(ACTION_ODRDER_PAYMENT_ALI_LOAD_OVER) {

			@Override
			public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
				JSONObject json = obj.getJSONObject("data");
				ALIPrepay aliPrepay = ALIPrepay.json2ALIPrepay(json);
				intent.putExtra("ALIPrepay", aliPrepay);
			}

			@Override
			public void onParseOver(Intent intent) {
				intent.putExtra("id", orderId);
				mContext.sendBroadcast(intent);
			}
			
		};
		
		User user = UserManager.getInstance(mContext).getUser();
		String userId = user != null ? user.getUserId() : "";

		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("bill", String.valueOf(bill));
		params.addBodyParameter("wallet", String.valueOf(wallet));
		if (!TextUtils.isEmpty(couponId)) {
			params.addBodyParameter("couponId", couponId);
		}
		params.addBodyParameter("orderId", orderId);
		params.setPost(true);
		
		String postUrl = "/daoway/rest/pay/ali_prepay";
		if(!TextUtils.isEmpty(appendOrderId)){
			params.addBodyParameter("appendOrderId", appendOrderId);
			postUrl = "/daoway/rest/pay/ali_prepay_append";
		}
		
		String url = DaowayApplication.BASE_URL + postUrl;
		
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = params;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mId = "ALIPrepay";
		task.cookieStatus=2;

		DownloadCenter.getInstance(mContext).start(task, downloadLitener);
	}
	
	/**
	 * 银联支付(传入payTypeStr时为applepay)
	 */
	public void LoadBankPrepay(String payTypeStr, final String orderId, double wallet, String couponId, double bill,
							   String append_orderId, MyDownloadListener downloadListener) {
		
		// With no user, a local login is started and the caller is told to retry. No request is
		// sent on this call.
		User user = UserManager.getInstance(mContext).getUser();
		if (user == null) {
			UserManager.getInstance(mContext).loginFromLocal(null);
			downloadListener.onFail("请重试一下~");
			return;
		}
	
		String userId = user.getUserId();

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("userId", userId);
			jsonObject.put("bill", bill);
			jsonObject.put("wallet", wallet);
			// A non-empty payTypeStr turns the request into APPLEPAY and forwards the string;
			// otherwise it is UNIONPAY.
			if (!TextUtils.isEmpty(payTypeStr)) {
				jsonObject.put("payType", "APPLEPAY");
				jsonObject.put("payTypeStr", payTypeStr);
			}else {
				jsonObject.put("payType", "UNIONPAY");
			}
			if (!TextUtils.equals(couponId, "")) {
				jsonObject.put("couponId", couponId);
			}
			jsonObject.put("orderId", orderId);
			DaowayApplication.setHttpRequestAppVersion(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		RequestParams params = new RequestParams();
		params.setContentType("application/json");
		params.setQueryString(jsonObject.toString());
		params.setPost(true);
		
		String url = DaowayApplication.BASE_URL + "/daoway/rest/pay/unionpay";
		
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = params;
		task.mUrl = url;
		task.mIsSimple = true;
		// The same fixed id that LoadALIPrepay uses; the result goes to the caller's listener, not
		// a broadcast.
		task.mId = "ALIPrepay";
		task.cookieStatus=2;

		DownloadCenter.getInstance(mContext).start(task, downloadListener);
	}

	/**
	 * Two ids are used: orderId goes into the paycheck URL, and id is echoed back as the
	 * broadcast's "id" extra. The result is parsed with WXResult and put under "ALIResult".
	 */
	public void LoadALIResult(final String id, String orderId) {
		MyDownloadListener1 downloadLitener = new MyDownloadListener1(ACTION_ODRDER_PAYMENT_ALI_LOAD_RESULT) {

			@Override
			public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
				JSONObject data = obj.getJSONObject("data");
				WXResult wxResult = WXResult.json2WXResult(data);
				intent.putExtra("ALIResult", wxResult);
			}

			@Override
			public void onParseOver(Intent intent) {
				
				intent.putExtra("id", id);
				mContext.sendBroadcast(intent);
			}
			
		};
		
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(DaowayApplication.BASE_URL);
		stringBuilder.append("/daoway/rest/pay/ali_paycheck/");
		stringBuilder.append(orderId);
		String url = stringBuilder.toString();
		DownloadTask dl = new DownloadTask();
		dl.isPost = false;
		dl.mUrl = url;
		dl.mIsSimple = true;
		dl.mId = "ALIResult";
		dl.cookieStatus=2;

		DownloadCenter.getInstance(mContext).start(dl, downloadLitener);
	}

	// 充值账户：微信支付
	public void rechargeWX(String userId, double recharge_sum, String referer) {
		
		// Tops up the wallet of the userId passed in, not the stored user. On success payId is set
		// to "", so getPayId no longer returns an earlier order's pay id.
		MyDownloadListener1 downloadLitener = new MyDownloadListener1(ACTION_ODRDER_PAYMENT_WX_RECHARGE) {
			@Override
			public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
				JSONObject json = obj.getJSONObject("data");
				WXPrepay wxPrepay = WXPrepay.json2WXPrepay(json);
				payId = "";
				intent.putExtra("WXPrepay", wxPrepay);
			}

			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		};
		
		RequestParams params = new RequestParams();
		params.addBodyParameter("bill", String.valueOf(recharge_sum));
		params.setPost(true);
		
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(DaowayApplication.BASE_URL);
		stringBuilder.append("/daoway/rest/pay/wallet/");
		stringBuilder.append(userId);
		stringBuilder.append("/wxpay");
		// referer is added as the only query parameter, and only when non-empty.
		if(!TextUtils.isEmpty(referer)){
			stringBuilder.append("?referer=");
			stringBuilder.append(referer);
		}
		
		String url = stringBuilder.toString();
		
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = params;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mId = "rechargeWX";
		task.cookieStatus=2;
		
		DownloadCenter.getInstance(mContext).start(task, downloadLitener);
	}
	
	// 充值账户：支付宝支付
	public void rechargeALI(String userId, double recharge_sum, String referer) {
		
		// Alipay wallet recharge; unlike rechargeWX it does not change payId.
		MyDownloadListener1 downloadLitener = new MyDownloadListener1(ACTION_ODRDER_PAYMENT_ALI_RECHARGE) {
			@Override
			public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
				JSONObject json = obj.getJSONObject("data");
				ALIPrepay aliPrepay = ALIPrepay.json2ALIPrepay(json);
				intent.putExtra("ALIPrepay", aliPrepay);
			}

			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		};
		
		RequestParams params = new RequestParams();
		params.addBodyParameter("bill", String.valueOf(recharge_sum));
		params.setPost(true);
		
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(DaowayApplication.BASE_URL);
		stringBuilder.append("/daoway/rest/pay/wallet/");
		stringBuilder.append(userId);
		stringBuilder.append("/alipay");
		if(!TextUtils.isEmpty(referer)){
			stringBuilder.append("?referer=");
			stringBuilder.append(referer);
		}
		
		String url = stringBuilder.toString();
		
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = params;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mId = "rechargeALI";
		task.cookieStatus = 2;
		
		DownloadCenter.getInstance(mContext).start(task, downloadLitener);
	}

	// 充值账户：银联支付
	public void rechargeBank(String payTypeStr, double recharge_sum, String referer, MyDownloadListener downloadListener) {

		// Takes the user id from the stored user, unlike the other two recharge methods. With no
		// user it starts a local login and fails with a retry message.
		User user = UserManager.getInstance(mContext).getUser();
		if (user == null) {
			UserManager.getInstance(mContext).loginFromLocal(null);
			downloadListener.onFail("请重试一下~");
			return;
		}
		
		RequestParams params = new RequestParams();
		params.addBodyParameter("bill", String.valueOf(recharge_sum));
		if (!TextUtils.isEmpty(payTypeStr)) {
			params.addBodyParameter("payType", "APPLEPAY");
			params.addBodyParameter("payTypeStr", payTypeStr);
		}else {
			params.addBodyParameter("payType", "UNIONPAY");
		}
		params.setPost(true);
		
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(DaowayApplication.BASE_URL);
		stringBuilder.append("/daoway/rest/pay/wallet/");
		stringBuilder.append(user.getUserId());
		stringBuilder.append("/unionpay");
		if(!TextUtils.isEmpty(referer)){
			stringBuilder.append("?referer=");
			stringBuilder.append(referer);
		}
		
		String url = stringBuilder.toString();
		
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = params;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mId = "rechargeUnionpay";
		task.cookieStatus = 2;
		
		DownloadCenter.getInstance(mContext).start(task, downloadListener);
	}
	
	//账户直接支付
	public void PayForWallet(String orderId, String couponId, double wallet, String appendOrderId, MyDownloadListener downloadLitener) {
		// Pays only from the wallet: no "bill" field is sent. An appendOrderId switches to
		// direct_pay_append.
		User user = UserManager.getInstance(mContext).getUser();
		String userId = user != null ? user.getUserId() : "";

		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("wallet", String.valueOf(wallet));
		if (!TextUtils.equals(couponId, "")) {
			params.addBodyParameter("couponId", couponId);
		}
		params.addBodyParameter("orderId", orderId);
		params.setPost(true);
		
		String postUrl = "/daoway/rest/pay/direct_pay";
		if(!TextUtils.isEmpty(appendOrderId)){
			params.addBodyParameter("appendOrderId", appendOrderId);
			postUrl = "/daoway/rest/pay/direct_pay_append";
		}
		
		String url = DaowayApplication.BASE_URL + postUrl;
		
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = params;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mId = "PayForWallet";
		task.cookieStatus=2;

		DownloadCenter.getInstance(mContext).start(task, downloadLitener);
	}
	
	// 上传分享成功
	public void uploadShareSuccess(String orderId){
		
		// onReturnOk adds nothing, so receivers get the broadcast without extras added here.
		MyDownloadListener1 downloadLitener = new MyDownloadListener1(ACTION_UPLOAD_SHARE_SUCCESS_MSG) {

			@Override
			public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
				
			}

			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
			
		};
		
		User user = UserManager.getInstance(mContext).getUser();
		String userId = "";
		if (user != null) {
			userId = user.getUserId();
		}

		RequestParams params = new RequestParams();
		// userId is left out entirely, not sent as "", when no user is logged in.
		if(!TextUtils.isEmpty(userId)){
			params.addBodyParameter("userId", userId);
		}
		params.setPost(true);
		
		String url = DaowayApplication.BASE_URL + "/daoway/rest/order/" + orderId + "/buyer_share";
	
		DownloadTask dl = new DownloadTask();
		dl.isPost = true;
		dl.requestParams = params;
		dl.mUrl = url;
		dl.mIsSimple = true;
		dl.mId = "uploadShareSuccess" + orderId;
		dl.cookieStatus = 2;

		DownloadCenter.getInstance(mContext).start(dl, downloadLitener);

	}
	
	public void findAddressSuggestion(String city, String name, DownloadListener downloadListener) {
		try {
			// name and city are URL-encoded as UTF-8 before they are joined into the map
			// suggestion query on MAP_API_URL.
			String url = DaowayApplication.MAP_API_URL + "/place/v2/suggestion?query=" + URLEncoder.encode(name, "UTF-8") + "&region=" + URLEncoder.encode(city, "UTF-8") + "&output=json&ak=YOUR_BAIDU_MAP_AK";

			DownloadTask dl = new DownloadTask();
			dl.isPost = false;
			dl.mUrl = url;
			dl.mIsSimple = true;
			dl.mId = "findAddressSuggestion" + name;
			dl.cookieStatus = 2;

			DownloadCenter.getInstance(mContext).start(dl, downloadListener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * With no user, the listener gets "请重新登录账号" and nothing is sent. Otherwise this is a GET with
	 * userId in the query string.
	 */
	public void loadOrderAgain(final String orderId, MyDownloadListener downloadListener) {
		User user = UserManager.getInstance(mContext).getUser();
		if(user == null){
			downloadListener.onFail("请重新登录账号");
			return;
		}
		String userId = user.getUserId();
		String url = DaowayApplication.BASE_URL + "/daoway/rest/order/" + orderId + "/again?userId=" + userId;
		DownloadTask dl = new DownloadTask();
		dl.isPost = false;
		dl.mUrl = url;
		dl.mIsSimple = true;
		dl.mId = "loadOrderAgain" + orderId;
		dl.cookieStatus = 2;

		DownloadCenter.getInstance(mContext).start(dl, downloadListener);
	}

	/**
	 * 
	 * @param id
	 *            订单ID
	 */
	public void loadOrderAppendBill(String id, double bill,double originBill,double parkingFee, ArrayList<Price> priceArray, String note, MyDownloadListener downloadListener) {

		// Builds a JSON body for /order/{id}/append_order_bill_v2 from bill, itemBill and note,
		// plus extraFee only when parkingFee is positive. Every price with a quantity above zero
		// is sent with its name, id, quantity and unit price; isChecked is not consulted.
		User user = UserManager.getInstance(mContext).getUser();
		String userId = null;
		if (user != null) {
			userId = user.getUserId();
		} else {
			userId = "";
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", userId);
			jsonObject.put("bill", bill);
			jsonObject.put("itemBill", originBill);
			jsonObject.put("note", note);
			if (parkingFee>0) {
				jsonObject.put("extraFee", parkingFee);
			}
			JSONArray jsonArray = new JSONArray();
			for (Price item : priceArray) {
				if (item.getQuantity() > 0) {
					JSONObject itemObj = new JSONObject();
					itemObj.put("name", item.getName());
					itemObj.put("priceId", item.getId());
					itemObj.put("quantity", item.getQuantity());
					itemObj.put("price", item.getPrice());
					jsonArray.put(itemObj);
				}
			}
			jsonObject.put("items", jsonArray);
			DaowayApplication.setHttpRequestAppVersion(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}

		RequestParams params = new RequestParams();
		params.setContentType("application/json");
		params.setPost(true);
		params.setQueryString(jsonObject.toString());
		
		String url = DaowayApplication.BASE_URL + "/daoway/rest/order/" + id + "/append_order_bill_v2";

		DownloadTask dl = new DownloadTask();
		dl.isPost = true;
		dl.requestParams = params;
		dl.mUrl = url;
		dl.mIsSimple = true;
		dl.mId = "loadOrderAppendBill" + id;
		dl.cookieStatus = 2;

		DownloadCenter.getInstance(mContext).start(dl, downloadListener);
	}

}
