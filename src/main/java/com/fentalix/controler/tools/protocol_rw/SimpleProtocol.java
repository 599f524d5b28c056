/*
 * Scrambles content by XOR-ing each byte with one key, while names pass unchanged. XOR is its own
 * inverse, so the same key undoes it on read.
 */
package com.fentalix.controler.tools.protocol_rw;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SimpleProtocol implements IRWProtocol {

	/**
	 * Flips only the top bit: 0x41 becomes 0xC1, and 0xC1 becomes 0x41 again.
	 */
	private byte key = (byte) 0x80;

	public OutputStream encodeStream(OutputStream outputStream) {
		return new SimpleOutputStream(outputStream);
	}

	class SimpleOutputStream extends FilterOutputStream {

		public SimpleOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int oneByte) throws IOException {
			// FilterOutputStream routes array writes through this method one byte at a time, so
			// every written byte is flipped.
			super.write(oneByte ^ key);
		}

	}

	public BufferedInputStream decodeStream(InputStream inputStream) {
		return new BufferedInputStream(new SimpleInputStream(
				inputStream));
	}

	class SimpleInputStream extends FilterInputStream {

		protected SimpleInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int length = super.read(b, off, len);
			// At end of stream length is -1, so the loop runs zero times and -1 is passed through.
			for (int i = off; i < off + length; i++) {
				b[i] ^= key;
			}
			return length;
		}

	}

	public String encodeName(String name) {
		return name;
	}

	public String decodeName(String name) {
		return name;
	}

}
