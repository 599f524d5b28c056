package com.easemob.chatuidemo.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileDownloader {
	private FileUtil fileUtil = null;
	public FileDownloader()
	{
		fileUtil = new FileUtil();
	}

	/**
	 * 下载文件到SD卡：已存在返回1，成功返回0，失败返回2
	 */
	public int downloadFile(String dir, String fileName, String fileUrl)
	{
		// The existence check uses dir+fileName as given, so dir must end with a separator to
		// match the path that IS2SD writes.
		if(fileUtil.isExist(dir, fileName))
			return 1;

		// getIS returns null on a connection failure, which makes IS2SD fail its read, delete the
		// partial file and return null.
		File file = fileUtil.IS2SD(fileUtil.getIS(fileUrl), dir, fileName);
		if(file==null || file.length() == 0)
			return 2;
		return 0;
	}


	public String download(String urlStr)
	{
		// Lines are joined with their line breaks dropped, so multi-line content comes back as one
		// line.
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer = null;
		//获取输入流
		InputStream is = fileUtil.getIS(urlStr);
		// A null stream from a failed connection yields an empty result.
		if(is == null)
			return sb.toString();
		buffer = new BufferedReader(new InputStreamReader(is));
		try
		{
			while( (line = buffer.readLine()) != null)
			{
				sb.append(line);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try
			{
				buffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}


}
