/*
 * Builds file paths under the external storage root and streams an HTTP response into a file
 * there. SDPATH is static and reset by every constructor call, so an instance must exist before
 * any path is built. Paths are joined by plain concatenation, with no separator between dir and
 * fileName, so callers pass a dir ending in one. Failures are printed, not thrown, and show up as
 * null returns.
 */
package com.easemob.chatuidemo.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtil {
	//SDCard Root Path
	private static String SDPATH;

	public FileUtil() {
		SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}

	/**
	 * 在SD卡上创建文件
	 */
	public File createFile(String fileName) {
		// An IOException is only printed; the File is returned whether or not it was created, and
		// an existing file is left as is.
		File file = new File(SDPATH + fileName);
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * 在SD卡上创建目录
	 */
	public File createDir(String fileName) {
		File dir = new File(SDPATH + fileName + File.separator);
		// mkdir creates only the last path level, so a dir whose parents are missing is not
		// created.
		dir.mkdir();
		return dir;
	}


	/**
	 * 判断SD卡上文件是否存在
	 */
	public boolean isExist(String dir, String fileName) {
		// For example dir "docs/" with "a.txt" checks SDPATH + "docs/a.txt", while dir "docs"
		// would look for "docsa.txt".
		File file = new File(SDPATH + dir + fileName);
		return file.exists();
	}

	/**
	 * 取得输入流
	 */
	public InputStream getIS(String urlStr)
	{
		// Any failure, from a malformed URL to an HTTP error response, is printed and returns
		// null.
		InputStream is = null;
		try
		{

			URL url = new URL(urlStr);
			HttpURLConnection uc = (HttpURLConnection) url.openConnection();
			is = uc.getInputStream();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}

	
	/**
	 * 将stream存放到sd卡的dir下，并命名为filename
	 */
	public File IS2SD(InputStream is, String dir, String fileName)
	{
		File file = null;
		OutputStream os = null;
		try
		{
			createDir(dir);
			file = createFile(dir+fileName);
			os = new FileOutputStream(file);
			int len = -1;
			// Copies in 4 KiB chunks until read returns -1, writing only the len bytes filled each
			// time.
			byte[] buf = new byte[4 * 1024];
			while( (len = is.read(buf)) != -1)
			{
				os.write(buf, 0, len);
			}
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure, including a null stream, the partial file is deleted and null is
			// returned.
			if (file != null) {
				file.delete();
				file = null;
			}
		} finally {
			try
			{
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
