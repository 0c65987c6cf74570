/*
 * DES encryption and decryption of strings, plus Base64 helpers. Each cipher method derives a key
 * through getPrivetKey. The key source is either the string from KeyUtils.getDefaultStrFromJNI or
 * one supplied by the caller. Every cipher is made with Cipher.getInstance("DES"), which leaves
 * mode and padding to the provider's defaults. strToDes chains encrypt and getBase64; to reverse
 * it, call decodeBase64 and then decrypt with the same key source.
 */
package com.tormevex.base.util;

import android.util.Base64;

import com.tormevex.base.KeyUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EncryptUtil {
	/**
	 * 密码解密
	 */
	public static String decrypt(byte[] data) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException,
			InvalidKeySpecException {
		
		// The key string is fetched from KeyUtils on each call, so this reads data from
		// encrypt(String) only while that string stays the same.
		SecretKey k = getPrivetKey(KeyUtils.getDefaultStrFromJNI());
		SecureRandom sr = new SecureRandom();
		// Plain "DES" leaves mode and padding to the provider, so both ends must use the same
		// provider defaults.
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, k, sr);
		byte[] decryptedData = cipher.doFinal(data);
		
		// Decodes with the platform default charset while encrypt writes UTF-8, so text
		// round-trips where the default is UTF-8.
		return new String(decryptedData);
	}

	/**
	 * 密码加密
	 */
	public static byte[] encrypt(String strIn) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException,
			InvalidKeySpecException, UnsupportedEncodingException {
		SecureRandom sr = new SecureRandom();
		SecretKey k = getPrivetKey(KeyUtils.getDefaultStrFromJNI());
		Cipher cw = Cipher.getInstance("DES");
		cw.init(Cipher.ENCRYPT_MODE, k, sr);
		byte[] data = strIn.getBytes("utf-8");
		byte[] secdata = cw.doFinal(data);
		return secdata;
	}
	
	/**
	 * 密码加密
	 */
	public static byte[] encrypt(String strIn, String keySource) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException,
			InvalidKeySpecException, UnsupportedEncodingException {
		SecureRandom sr = new SecureRandom();
		SecretKey k = getPrivetKey(keySource);
		Cipher cw = Cipher.getInstance("DES");
		cw.init(Cipher.ENCRYPT_MODE, k, sr);
		byte[] data = strIn.getBytes("utf-8");
		byte[] secdata = cw.doFinal(data);
		return secdata;
	}
	/**
	 * Base64编码
	 */
	public static String getBase64(byte[] bytes) {
		// Base64.DEFAULT wraps lines every 76 characters and ends with a newline, so the result
		// contains \n characters.
		String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);

		return new StringBuffer(base64).toString();
	}
	/**
	 * 生成DES密钥，keySource为空或不足8位时用默认key
	 */
	private static SecretKey getPrivetKey(String keySource) throws InvalidKeyException,
			InvalidKeySpecException, NoSuchAlgorithmException {
		// A null key, or one shorter than 8 characters, is replaced by the fixed literal, so all
		// such keys yield the same DES key.
		if(keySource == null || keySource.length() < 8){
			keySource = "DES_KEY_PLACEHOLDER";
		}
		// DESKeySpec reads only the first 8 bytes, so keys that share them give the same
		// SecretKey; for example "abcdefgh1" and "abcdefgh2" match.
		DESKeySpec ks = new DESKeySpec(keySource.getBytes());
		SecretKeyFactory kf;

		kf = SecretKeyFactory.getInstance("DES");

		SecretKey seckey = kf.generateSecret(ks);
		return seckey;
	}

	/**
	 * Base64解码
	 */
	public static byte[] decodeBase64(String data) {
		// DEFAULT decoding accepts the line breaks that getBase64 inserts, so its output can be
		// passed straight back. Malformed input throws IllegalArgumentException.
		return Base64.decode(data, Base64.DEFAULT);
	}
	/**
	 * 逆序base64
	 */
	public static String getReverseBase64(byte[] bytes) {
		String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);

		// The whole encoded text is reversed, trailing newline included, so the result starts with
		// a newline.
		return new StringBuffer(base64).reverse().toString();
	}
	/**
	 * 加密字符串，并编码成base64
	 */
	public static String strToDes(String strIn){
		// Any exception, including one from a null strIn, is swallowed and null is returned, so
		// callers must check for null.
		String strOut = null;
		try {
			strOut = EncryptUtil.getBase64(EncryptUtil.encrypt(strIn));
		} catch (Exception e) {
		}
		return strOut;
	}
	/**
	 * 加密字符串，并编码成base64
	 */
	public static String strToDes(String strIn, String keySource){
		// Same as the one-argument form but keyed by keySource. A short or null key falls back as
		// described in getPrivetKey.
		String strOut = null;
		try {
			strOut = EncryptUtil.getBase64(EncryptUtil.encrypt(strIn, keySource));
		} catch (Exception e) {
		}
		return strOut;
	}
    /**
     * Counterpart of encrypt(String, String): strIn is the key source, not the data.
     */
    public static String decrypt(byte[] bytes, String strIn) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException,
            InvalidKeySpecException {

        SecretKey k = getPrivetKey(strIn);
        SecureRandom sr = new SecureRandom();
        Cipher cw = Cipher.getInstance("DES");
        cw.init(Cipher.DECRYPT_MODE, k, sr);
        byte[] dec = cw.doFinal(bytes);

        return new String(dec);
    }
}
