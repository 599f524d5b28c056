/*
 * Encrypts file content with AES through javax.crypto streams, while names pass unchanged. Each
 * call builds a fresh Cipher, so streams share only the static key.
 */
package com.fentalix.controler.tools.protocol_rw;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class NormalProtocol implements IRWProtocol {

	// placeholder key
	private static byte[] KEY = { 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0 };

	/**
	 * ECB mode needs no IV, so encoding and decoding need only the key; PKCS5 padding lets content
	 * of any length round-trip.
	 */
	private static final String DEFAULT_CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";

	public OutputStream encodeStream(OutputStream outputStream)
			throws Exception {
		Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
		// Mode 1 is Cipher.ENCRYPT_MODE and mode 2 below is DECRYPT_MODE, so reading back needs
		// the same key used for writing.
		cipher.init(1, new SecretKeySpec(KEY, "AES"));
		return new CipherOutputStream(outputStream, cipher);
	}

	public BufferedInputStream decodeStream(InputStream inputStream)
			throws Exception {
		Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
		cipher.init(2, new SecretKeySpec(KEY, "AES"));
		return new BufferedInputStream(new CipherInputStream(inputStream,
				cipher));
	}

	public String encodeName(String name) {
		return name;
	}

	public String decodeName(String name) {
		return name;
	}

}
