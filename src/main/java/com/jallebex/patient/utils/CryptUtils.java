/*
 * Encrypts and decrypts strings with AES, deriving a 128-bit key from an arbitrary key string so
 * that both sides only need to share that string. The two methods mirror each other: UTF-8 text
 * goes through the cipher and then into Base64, and decryption runs those steps in reverse. Every
 * failure is returned as null instead of an exception, including a null argument, malformed
 * Base64, a wrong key or bad padding.
 */
package com.jallebex.patient.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求/响应 data 字段的加解密：AES/ECB/PKCS5Padding，
 * 密钥为 key 字符串（UTF-8）SHA-256 摘要的前 16 字节，密文以 Base64（无换行）表示。
 * 失败时返回 null，不抛受检异常；不依赖 Android 类，后台替身也用它加解密。
 */
public class CryptUtils {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static String encryptString(String text, String key) {
		if (text == null || key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
			byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			return null;
		}
	}

	public static String decryptString(String text, String key) {
		if (text == null || key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
			// trim() removes surrounding whitespace, such as a trailing newline, before decoding,
			// because the basic Base64 decoder rejects any character outside its alphabet.
			byte[] out = cipher.doFinal(Base64.getDecoder().decode(text.trim()));
			return new String(out, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		// SHA-256 always produces 32 bytes, and the first 16 form an AES-128 key, so the same key
		// string always yields the same key.
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}
}
