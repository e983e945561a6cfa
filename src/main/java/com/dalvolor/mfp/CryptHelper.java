/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and moves the ciphertext
 * as Base64 text. The public encryptString turns the text into bytes, derives a key from the
 * password string with generateKey, runs the cipher and Base64-encodes the output. decryptString
 * runs the same path in reverse. Both directions use the fixed iv field and the same key
 * derivation.
 */
package com.dalvolor.mfp;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptHelper {

    private static final byte[] iv = new byte[]{};

    public static String encryptString(String decryptedString, String key) throws Exception {
        // getBytes uses the platform default charset, and decryptString rebuilds the text with the
        // same default, so a round trip depends on both sides sharing that charset.
        return encryptString(decryptedString.getBytes(), key);
    }
    private static String encryptString(byte[] decryptedBytes, String key) throws Exception {
        SecretKeySpec keySpec = null;
        String encryptedString = null;
        byte[] encryptedbytes = null;

        keySpec = generateKey(key);

        if(keySpec != null)
            encryptedbytes = encrypt(decryptedBytes, keySpec);

        if (encryptedbytes != null)
            encryptedString = Base64.encodeToString(encryptedbytes, Base64.DEFAULT);

        // Returns null when no key or no ciphertext was produced. Cipher failures are not caught
        // here but thrown to the caller.
        return encryptedString;
    }

    public static String decryptString(String encryptedString, String key) throws Exception {
        return decryptString(Base64.decode(encryptedString, Base64.DEFAULT), key);
    }

    private static String decryptString (byte[] encryptedBytes, String key) throws Exception {
        SecretKeySpec keySpec = null;
        String  decryptedString = null;
        byte[] decryptedBytes = null;

        keySpec = generateKey(key);

        if(keySpec != null)
            decryptedBytes = decrypt(encryptedBytes, keySpec);

        if(decryptedBytes != null)
            decryptedString = new String(decryptedBytes);

        return decryptedString;
    }

    private static byte[] encrypt(byte[] content, SecretKeySpec keySpec) throws Exception{
        // A new Cipher instance is made for each call, so no cipher state is shared between calls
        // or threads.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
        return cipher.doFinal(content);
    }

    private static byte[] decrypt(byte[] encryptedBytes, SecretKeySpec keySpec) throws Exception{
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));

        return cipher.doFinal(encryptedBytes);
    }

    private static SecretKeySpec generateKey(String password) {
        final byte[] passwordBytes = password.getBytes();
        byte[] digest = createDigest(passwordBytes, "");
        return new SecretKeySpec(digest, "AES");
    }

    /**
     * Returns the input array itself when it is null or empty, or when the named algorithm cannot
     * be obtained. Otherwise it returns the digest of the whole input.
     */
    private static byte[] createDigest(byte[] value, String algorithm) {
        byte[] result = value;

        if (value != null && result.length != 0) {
            final MessageDigest md;

            try {
                md = MessageDigest.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return result;
            }

            md.update(value);
            result = md.digest();
        }
        return result;
    }
}
