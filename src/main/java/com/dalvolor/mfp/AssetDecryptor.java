package com.dalvolor.mfp;

import android.content.Context;
import android.content.res.AssetManager;

import com.dalvolor.logger.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

public class AssetDecryptor {

	private static String logTag = "KmDecrypt";
	
	private static int bufferSize = 1024;

	// AES key, also used as the IV
	private static byte[] keyMaterial = {
	};

	/**
	 * decrypts the ciphertext of the assets and returns them as a JSONArray.
	 * 
	 * @param context
	 * @param assets decrypt target asset names
	 * @return JSONArray, or null on failure
	 */
	public static JSONArray decryptAssets(Context context, String[] assets) {
		if (assets.length > 0) {
			JSONArray data = new JSONArray();

			for (String asset : assets) {
				byte[] encryptedData = readAsset(context, asset);
				if (encryptedData == null) {
					Logger.log(logTag + " : plain data not found.");
					return null;
				}
				
				String decData = decryptAes(encryptedData);
				if (decData == null) {
					Logger.log(logTag + " : decrypt data not found.");
					return null;
				}
				
				data.put(decData);
			}
			return data;
		} else {
			Logger.log(logTag + " : input file list is 0 length.");
			return null;
		}
	}
	
	/**
	 * read asset
	 *
	 * @param context
	 * @param fileName
	 * @return byte array of data, or null
	 */
	private static byte[] readAsset(Context context, String fileName) {
		byte[] readData = null;
		AssetManager assets = context.getAssets();

		try {
			InputStream is = assets.open(fileName);

			ByteArrayOutputStream os = new ByteArrayOutputStream();

			byte[] buffer = new byte[bufferSize];
			int length = 0;
			while ((length = is.read(buffer)) >= 0) {
				os.write(buffer, 0, length);
			}

			readData = os.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			BufferedReader reader = null;
			try {
				reader = null;
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return readData;
	}
	
	/**
	 * decrypts AES ciphertext and returns a string.
	 * 
	 * @param inData encrypted data
	 * @return plain text, or null on failure
	 */
	private static String decryptAes(byte[] inData) {
		String outData = null;

		SecretKeySpec sks = new SecretKeySpec(keyMaterial, "AES");
		IvParameterSpec iv = new IvParameterSpec(keyMaterial);
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, sks, iv);
			byte[] decData = cipher.doFinal(inData);
			outData = new String(decData);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			return null;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			return null;
		}
		return outData;
	}

}
