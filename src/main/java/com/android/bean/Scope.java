/*
 * Describes a search or delivery area: a display address, coordinates lot and lat kept as strings,
 * a radius, address and city names, and a valid flag. json2Scope and scope2Json convert to and
 * from JSON with the same seven keys, storing addrName under "name" and cityName under "city".
 * isSelected and isShowCity are left out, so they come back false after a round trip.
 * scopeArray2JsonArray applies scope2Json to each element of a list.
 */
package com.android.bean;

import com.fentalix.controler.tools.JSONObjectTool;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近搜索和门店范围地址 Scope.java
 */
public class Scope implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	private String displayAddr;
	private String lot;
	private String lat;
	private int radius;
	private boolean isSelected;
	private String addrName;
	private String cityName;
	private boolean isShowCity;
	private String valid;// 1无可配送门店

	public Scope() {
	}

	public Scope(String showAddress, String lot, String lat, int radius) {
		this.displayAddr = showAddress;
		this.lot = lot;
		this.lat = lat;
		this.radius = radius;
	}

	/**
	 * Uses Object.clone for a field-by-field copy. All fields are strings, ints or booleans, so
	 * calling setters on the copy does not change the original. The class implements Cloneable, so
	 * super.clone does not throw here and the result is non-null.
	 */
	@Override
	public Scope clone() {
		Scope scope = null;
		try {
			scope = (Scope) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return scope;
	}

	/**
	 * Fills each field from its key through JSONObjectTool, passing an empty string (0 for radius)
	 * as the second argument. isSelected and isShowCity keep their false defaults.
	 */
	public static Scope json2Scope(JSONObject object) throws JSONException,
			ParseException {
		JSONObjectTool jsonObjectTool = new JSONObjectTool(object);
		Scope scope = new Scope();
		scope.setDisplayAddr(jsonObjectTool.getString("displayAddr", ""));
		scope.setLot(jsonObjectTool.getString("lot", ""));
		scope.setLat(jsonObjectTool.getString("lat", ""));
		scope.setRadius(jsonObjectTool.getInt("radius", 0));
		scope.setAddrName(jsonObjectTool.getString("name", ""));
		scope.setCityName(jsonObjectTool.getString("city", ""));
		scope.setValid(jsonObjectTool.getString("valid", ""));
		return scope;
	}

	public static JSONObject scope2Json(Scope scope) throws JSONException {
		JSONObject object = new JSONObject();
		object.put("displayAddr", scope.getDisplayAddr());
		object.put("lot", scope.getLot());
		object.put("lat", scope.getLat());
		object.put("radius", scope.getRadius());
		object.put("name", scope.getAddrName());
		object.put("city", scope.getCityName());
		object.put("valid", scope.getValid());
		return object;
	}

	/**
	 * Returns an empty array for a null or empty list; otherwise it holds one object per element,
	 * in list order.
	 */
	public static JSONArray scopeArray2JsonArray(ArrayList<Scope> scopes)
			throws JSONException {
		JSONArray array = new JSONArray();
		if (scopes == null || scopes.size() == 0) {
			return array;
		}
		for (int i = 0; i < scopes.size(); i++) {
			array.put(scope2Json(scopes.get(i)));
		}
		return array;
	}

	/**
	 * Joins the fields with no separators, and null fields print as the text null. Example: city
	 * "A", name "B", displayAddr "C", lot "1", lat "2", radius 5 and valid "1" give "ABC1251".
	 */
	@Override
	public String toString() {
		return cityName + addrName + displayAddr + lot + lat + radius+valid;
	}

	public String getDisplayAddr() {
		return displayAddr;
	}

	public void setDisplayAddr(String displayAddr) {
		this.displayAddr = displayAddr;
	}

	public String getLot() {
		return lot;
	}

	public void setLot(String lot) {
		this.lot = lot;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getAddrName() {
		return addrName;
	}

	public void setAddrName(String addrName) {
		this.addrName = addrName;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public boolean isShowCity() {
		return isShowCity;
	}

	public void setShowCity(boolean isShowCity) {
		this.isShowCity = isShowCity;
	}

	public String getValid() {
		return valid;
	}

	public void setValid(String valid) {
		this.valid = valid;
	}
}
