/*
 * Reversible encoding for the stored account and password. encrypt XORs the UTF-8 bytes with KEY,
 * cycling through the key by index, and Base64-encodes the result; decrypt reverses both steps.
 */
package com.brariza.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 保存账号和密码时用的简单加密：UTF-8字节与固定密钥异或后再Base64编码。
 * 同一明文总是得到同一密文，所以密文也可以用作SharedPreferences的键。
 */
public class EncryptAndDecrypt {
	private static final byte[] KEY = { 0x5A, 0x3C, 0x71, 0x19, 0x6E, 0x2B, 0x47 };

	public static String encrypt(String str) {
		if (str == null) {
			return null;
		}
		try {
			// NO_WRAP keeps the output on one line with no trailing newline.
			return Base64.encodeToString(xor(str.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	/**
	 * 不是本类加密结果的字符串（如空串）原样返回
	 */
	public static String decrypt(String str) {
		if (str == null) {
			return null;
		}
		try {
			// XOR is its own inverse, so applying the same key cycle to the decoded bytes gives
			// back the original.
			return new String(xor(Base64.decode(str, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return str;
		}
	}

	/**
	 * Changes the array in place and returns that same array.
	 */
	private static byte[] xor(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (bytes[i] ^ KEY[i % KEY.length]);
		}
		return bytes;
	}
}
