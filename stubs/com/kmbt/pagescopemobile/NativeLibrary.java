/*
 * Encrypts with AES/ECB under the first 16 bytes of the key's SHA-256, and gives null on any
 * failure.
 */
package com.kmbt.pagescopemobile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's native crypto library (not available here). Binary encryption is
 * AES keyed from the SHA-256 of the key string, so that tag and card reader exchanges round-trip.
 * DecryptPassWord decodes the app's own hidden strings, so it is no decoder here: it returns null.
 */
public class NativeLibrary {

	public byte[] EncryptPassWordBinary(String key, String plain) {
		try {
			return cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}

	public String DecryptPassWordBinary(String key, byte[] data) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	public String DecryptPassWord(String key, String data) {
		return null;
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"));
		return cipher;
	}
}
