/*
 * Looks up UI strings from JSON asset files at www/strings/<language>/resources.resjson. The
 * folder is chosen from the default locale, and the code falls back to en when that language's
 * file cannot be opened.
 */
package com.dalvolor.nfc;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StringResources {

	public static String NFC_TAG_KEY = "ExternalNfcTag";
	public static String ANALYZE_RESULT_KEY = "ExternalAnalyzeResult";
	public static String TAG_ID_KEY = "ExternalTagId";
	public static String DECRYPT_DATA_KEY = "ExternalDecryptData";

	static String DEFAULT_LANGUAGE = "en";

	static String STRINGS_DIR = "www/strings/";

	static String RESOURCE_FILE = "resources.resjson";

	static String PATH_SEPARATOR = "/";


	public static String getLocalizedString(Context context, String key) {
		String value = null;

		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		// Only Chinese gets the lowercased country added, so zh_TW becomes zh-tw; every other
		// language uses its bare code, such as ja.
		String country = locale.getCountry().toLowerCase();
		if ("zh".equals(language)) {
			language += "-" + country;
		}

		String resourceFile;
		if (hasLanguageResource(context, language)) {
			resourceFile = StringResources.STRINGS_DIR + language + StringResources.PATH_SEPARATOR + StringResources.RESOURCE_FILE;
		} else {
			resourceFile = StringResources.STRINGS_DIR + StringResources.DEFAULT_LANGUAGE + StringResources.PATH_SEPARATOR + StringResources.RESOURCE_FILE;
		}

		try {
			AssetManager assetManager = context.getAssets();
			// Reads the whole asset into one buffer and parses it as UTF-8 JSON.
			InputStream is = assetManager.open(resourceFile);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();

			String json = new String(buffer, "UTF-8");
			JSONObject rootObject = new JSONObject(json);
			// org.json getString throws JSONException for a missing key, so a missing key, an
			// unreadable file or malformed JSON all make this method return null.
			value = rootObject.getString(key);

		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (JSONException je) {
			je.printStackTrace();
		}

		return value;
	}


	public static boolean hasLanguageResource(Context context, String language) {
		String resourceFile = StringResources.STRINGS_DIR + language + StringResources.PATH_SEPARATOR + StringResources.RESOURCE_FILE;
		boolean hasLanguage;
		try {
			// Opens the file only to test that it exists; AssetManager.open throws IOException for
			// a missing asset, which maps to false.
			InputStream is = context.getAssets().open(resourceFile);
			hasLanguage = (is != null);
			is.close();
		} catch (IOException ioe) {
			hasLanguage = false;
		}

		return hasLanguage;
	}
}
