/*
 * Reads and writes files below a root folder, routing each name and stream through one IRWProtocol
 * chosen at construction. The no-argument constructor picks DefaultProtocol, so content is stored
 * as is. A file can be read back only through a protocol whose decode side matches the encode side
 * used to write it.
 */
package com.fentalix.controler.tools.protocol_rw;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class RWCell {

	private IRWProtocol irwProtocol;

	public RWCell() {
		irwProtocol = new DefaultProtocol();
	}

	public RWCell(IRWProtocol irwProtocol) {
		this.irwProtocol = irwProtocol;
	}

	/**
	 * 若文件不存在，抛出FileNotFoundException
	 * 
	 * @param root
	 *            存储root
	 * @param fileName
	 *            文件名（不包含存储root文件夹）
	 * @return
	 * @throws Exception
	 */
	public BufferedInputStream read(String root, String fileName)
			throws FileNotFoundException, Exception {
		String fileNameTmp = irwProtocol.decodeName(fileName);
		File file = new File(root, fileNameTmp);
		return irwProtocol.decodeStream(new FileInputStream(file));
	}

	/**
	 * 若文件不存在，自动建立
	 * 
	 * @param root
	 *            存储root
	 * @param fileName
	 *            文件名（不包含存储root文件夹）
	 * @param is
	 *            写入的流
	 * @throws Exception
	 */
	public void write(String root, String fileName, InputStream is)
			throws Exception {
		write(root, fileName, is, false);
	}

	/**
	 * 若文件不存在，自动建立
	 * 
	 * @param root
	 *            存储root
	 * @param fileName
	 *            文件名（不包含存储root文件夹）
	 * @param is
	 *            写入的流
	 * @param append
	 *            是否是追加文件
	 * @throws Exception
	 */
	public void write(String root, String fileName, InputStream is,
			boolean append) throws Exception {
		String fileNameTmp = irwProtocol.encodeName(fileName);
		File file = new File(root, fileNameTmp);
		// Creates missing parent folders, including any subfolders named inside fileName, before
		// FileOutputStream opens the file.
		file.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file, append);
		BufferedOutputStream out = new BufferedOutputStream(
				irwProtocol.encodeStream(fos));
		byte[] data = new byte[8192];
		int length;
		// Copies in 8192-byte chunks, so a 20000-byte source takes three reads of 8192, 8192 and
		// 3616 bytes.
		while ((length = is.read(data)) != -1) {
			out.write(data, 0, length);
		}
		out.flush();
		// Closing out also closes the protocol stream and the file; for a cipher stream this
		// writes the final padded block. The caller's input stream is closed as well.
		out.close();
		is.close();
	}

}
