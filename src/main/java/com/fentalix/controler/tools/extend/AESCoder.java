/*
 * Static AES helpers that derive a 128-bit key from a seed, then encrypt or decrypt byte arrays
 * with either a Key or raw key bytes. Every byte[]-key overload wraps the bytes as an AES
 * SecretKeySpec. Every overload without a transformation uses AES/ECB/PKCS5Padding, so all paths
 * end in the two Key-taking methods, which build a fresh Cipher per call. All public methods are
 * static synchronized, so concurrent calls share one class lock and run one at a time.
 */
package com.fentalix.controler.tools.extend;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESCoder {

    private static final String KEY_ALGORITHM = "AES";

    private static final String DEFAULT_CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";// 默认的加密算法

    /**
     * 由种子生成128位密钥，种子相同则密钥相同
     *
     * @return
     *          byte[] 二进制密钥
     * */

    public static synchronized byte[] initSecretKey(byte[] seed) {
        // 返回生成指定算法的秘密密钥的 KeyGenerator 对象
        KeyGenerator kg = null;
        try {
            kg = KeyGenerator.getInstance(KEY_ALGORITHM);
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.setSeed(seed);
            // A 128-bit size yields a 16-byte encoded key.
            kg.init(128,secureRandom);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Callers get an empty array here rather than an exception, so they must check the
            // length before using the result as a key.
            return new byte[0];
        }

        // 生成一个密钥
        SecretKey secretKey = kg.generateKey();

        return secretKey.getEncoded();
    }

    /**
     * 转换密钥
     *
     * @param key
     *          二进制密钥
     * @return Key 密钥
     */
    private static Key toKey(byte[] key) {
        // 生成密钥
        return new SecretKeySpec(key, KEY_ALGORITHM);
    }

    /**
     * 加密
     *
     * @param data
     *          待加密数据
     * @param key
     *          密钥
     * @return byte[] 加密数据
     */
    public static synchronized byte[] encrypt(byte[] data, Key key) throws Exception {
        // With the default transformation, padding rounds the output up to the next multiple of 16
        // bytes and adds a full block when the input is already aligned: 20 bytes become 32, and
        // 16 bytes also become 32.
        return encrypt(data, key, DEFAULT_CIPHER_ALGORITHM);
    }

    public static synchronized byte[] encrypt(byte[] data, byte[] key) throws Exception {
        return encrypt(data, key, DEFAULT_CIPHER_ALGORITHM);
    }

    /**
     * 加密
     *
     * @param data
     *          待加密数据
     * @param key
     *          二进制密钥
     * @param cipherAlgorithm
     *          加密算法/工作模式/填充方式
     * @return byte[] 加密数据
     */
    public static synchronized byte[] encrypt(byte[] data, byte[] key, String cipherAlgorithm) throws Exception {
        // 还原密钥
        Key k = toKey(key);

        // The raw bytes must be 16, 24 or 32 bytes long for Cipher.init to accept them as an AES
        // key.
        return encrypt(data, k, cipherAlgorithm);

    }


    /**
     * 加密
     *
     * @param data
     *          待加密数据
     * @param key
     *          密钥
     * @param cipherAlgorithm
     *          加密算法/工作模式/填充方式
     * @return byte[] 加密数据
     */
    public static synchronized byte[] encrypt(byte[] data, Key key,
                                              String cipherAlgorithm) throws Exception {
        // 实例化
        Cipher cipher = Cipher.getInstance(cipherAlgorithm);
        // 使用密钥初始化，设置为加密模式
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // 执行操作
        return cipher.doFinal(data);
    }

    /**
     * 解密
     *
     * @param data
     *          待解密数据
     * @param key
     *          二进制密钥
     * @return byte[] 解密数据
     */
    public static synchronized byte[] decrypt(byte[] data, byte[] key) throws Exception {
        // ECB takes no IV, so decryption needs only the key and the same transformation used to
        // encrypt.
        return decrypt(data, key, DEFAULT_CIPHER_ALGORITHM);
    }

    public static synchronized byte[] decrypt(byte[] data, Key key) throws Exception {
        return decrypt(data, key, DEFAULT_CIPHER_ALGORITHM);
    }


    /**
     * 解密
     *
     * @param data
     *          待解密数据
     * @param key
     *          二进制密钥
     * @param cipherAlgorithm
     *          加密算法/工作模式/填充方式
     * @return byte[] 解密数据
     */
    public static synchronized byte[] decrypt(byte[] data, byte[] key, String cipherAlgorithm) throws Exception {
        // 还原密钥
        Key k = toKey(key);
        return decrypt(data, k, cipherAlgorithm);
    }

    /**
     * 解密
     *
     * @param data
     *          待解密数据
     * @param key
     *          密钥
     * @param cipherAlgorithm
     *          加密算法/工作模式/填充方式
     * @return byte[] 解密数据
     */
    public static synchronized byte[] decrypt(byte[] data, Key key, String cipherAlgorithm) throws Exception {
        Cipher cipher = Cipher.getInstance(cipherAlgorithm);
        // 初始化，设置为解密模式
        cipher.init(Cipher.DECRYPT_MODE, key);
        // 执行操作
        return cipher.doFinal(data);
    }
}
