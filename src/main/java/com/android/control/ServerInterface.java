/*
 * Holds string constants for the server: a share page base URL with an item id appended, plus the
 * key names and success value of server responses.
 */
package com.android.control;

/**
 * 服务器接口
 */
public class ServerInterface {

	public static final String SHARE_TARGET_URL2="http://www.shop.example/h5/detailspage.html?id=";


	/** 返回成功 */
	public static final String RETURN_OK = "ok";

	public static final String RETURN_STATUS = "status";
	public static final String RETURN_ERROR = "error";
	public static final String RETURN_DATA = "data";
	public static final String RETURN_MSG = "msg";
	
}
