/*
 * Decodes the Base64 text, decrypts it with AESCoder and reads the result as UTF-8. Any failure
 * propagates as an exception.
 */
package com.android.control.tool;

import android.util.Base64;

import com.fentalix.controler.tools.extend.AESCoder;

/**
 * String form of AESCoder: the key text's UTF-8 bytes are the AES key, the data is Base64.
 */
public class AESUtils {

    public static String decrypt(String key, String encrypted) throws Exception {
        byte[] data = AESCoder.decrypt(Base64.decode(encrypted, Base64.DEFAULT), key.getBytes("UTF-8"));
        return new String(data, "UTF-8");
    }
}
