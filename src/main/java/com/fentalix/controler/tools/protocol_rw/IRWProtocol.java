/*
 * Contract RWCell relies on: wrap file streams to transform content on write and on read, and map
 * file names each way.
 */
package com.fentalix.controler.tools.protocol_rw;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public interface IRWProtocol {

	public OutputStream encodeStream(OutputStream outputStream) throws Exception;

	public BufferedInputStream decodeStream(InputStream inputStream)
			throws Exception;

	public String encodeName(String name);

	public String decodeName(String name);

}
