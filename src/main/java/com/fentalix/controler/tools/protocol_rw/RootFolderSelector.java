/*
 * Chooses the storage root: the app folder on external storage when it is mounted, otherwise the
 * app's private files path.
 */
package com.fentalix.controler.tools.protocol_rw;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 根文件夹选择器
 * 
 * 默认情况下，选择SD卡作为存储根
 * 
 * @param appRoot
 *            存储文件所在的根文件夹
 * 
 */
public class RootFolderSelector {

	private String appRoot;

	public RootFolderSelector() {
		this("love_phone");
	}

	public RootFolderSelector(String appRoot) {
		this.appRoot = appRoot;
	}

	public String getRootFolder(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory()
					+ File.separator + appRoot;
		} else {
			// Built from the package name, so com.example gives /data/data/com.example/files.
			return "/data/data/" + context.getPackageName() + "/files";
		}
	}

	public String getDownloadFolder(Context context) {
		// Appends to whichever root was chosen, giving for example .../files/download.
		return getRootFolder(context) + "/download";
	}

}
