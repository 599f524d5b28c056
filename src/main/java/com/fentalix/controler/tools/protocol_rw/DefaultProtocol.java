/*
 * Pass-through IRWProtocol: streams and names go unchanged, so files are stored as plain bytes
 * under their given names.
 */
package com.fentalix.controler.tools.protocol_rw;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DefaultProtocol implements IRWProtocol {

	public OutputStream encodeStream(OutputStream outputStream) {
		return outputStream;
	}

	public BufferedInputStream decodeStream(InputStream inputStream) {
		BufferedInputStream bis;
		// Reuses a stream that is already buffered instead of wrapping it a second time.
		if (inputStream instanceof BufferedInputStream)
			bis = (BufferedInputStream) inputStream;
		else
			bis = new BufferedInputStream(inputStream);
		return bis;
	}

	public String encodeName(String name) {
		return name;
	}

	public String decodeName(String name) {
		return name;
	}

}
