/*
 * Maps remote image URLs and other resources to local file paths under a hidden folder on external
 * storage. The URL-based methods keep only the text after the last slash as the file name and
 * place it in a category folder, adding a user or service id where one is given. The two
 * cache-path methods prefer the app's own external directories and fall back to the shared folder
 * when the system returns none.
 */
package com.android.control;

import android.content.Context;
import android.os.Environment;

import com.android.bean.Service1;

import java.io.File;

public class Path {
	public static final String MAIN_PATH = Environment
			.getExternalStorageDirectory() + "/.linjia/daojia/";

	public static String getUserIcon(String targetUrl) {
		// For example, a URL ending in /img/a.jpg yields userIcon/a.jpg. A URL ending in a slash
		// still yields its last non-empty segment, because split drops trailing empty strings.
		String[] msg = targetUrl.split("/");
		return MAIN_PATH + "userIcon/" + msg[msg.length - 1];
	}

	public static String getUserPic(String userId, String targetUrl) {
		String[] msg = targetUrl.split("/");
		return MAIN_PATH + "userPic/" + userId + "/" + msg[msg.length - 1];
	}

	public static String getServicePic(String serviceId, String targetUrl) {
		String[] msg = targetUrl.split("/");
		return MAIN_PATH + "service/" + serviceId + "/" + msg[msg.length - 1];
	}

	public static String getServiceImg(String serviceId, String targetUrl) {
		String[] msg = targetUrl.split("/");
		return MAIN_PATH + "service/" + serviceId + "/" + msg[msg.length - 1];
	}

	public static String getServiceCatIcon(String targetUrl) {
		String[] msg = targetUrl.split("/");
		return MAIN_PATH + "catIcon/" + msg[msg.length - 1];
	}

	public static String getServiceUploadImg(Service1 myService) {
		return MAIN_PATH + "serviceUpload/";
	}
	
	public static String getDownloadFile() {
		return MAIN_PATH + "download/";
	}
	
	public static String getImageLoaderCachePath(Context mContext){
		File filePath = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (filePath != null) {
			return filePath
					.getAbsolutePath() + "/imageloader/Cache";
		}else
			return MAIN_PATH + "imageloader/Cache";
		
	}

	public static String getCachePath(Context mContext){
		File filePath = mContext.getExternalCacheDir();
		if (filePath != null) {
			return filePath
					.getAbsolutePath() + "/";
		}else
			return MAIN_PATH + "cache/";

	}
}
