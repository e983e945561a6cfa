/*
 * Holds the installed plugin UUID list and reports through a JSON errorCode whether the list was
 * taken.
 */
package com.dalvolor.plugincommons;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * プラグイン共通処理
 *
 */
public class PluginCommons {
	private static final int ERROR_INVALID_PARAM = -9;

	private JSONArray mInstalledUuids = null;

	/**
	 * Keeps the installed plugin UUIDs (a JSON array) and returns JSON holding errorCode.
	 */
	public String initialize_(String installedUuids) {
		int errorCode = ERROR_INVALID_PARAM;
		try {
			JSONArray uuids = new JSONArray(installedUuids);
			// An empty array answers -9 and keeps any earlier list, while a parse failure also
			// answers -9 but clears the list. For example, "[]" leaves the old list and "x" sets
			// it to null.
			if (uuids.length() > 0) {
				mInstalledUuids = uuids;
				errorCode = 0;
			}
		} catch (JSONException e) {
			mInstalledUuids = null;
		}
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("errorCode", errorCode);
		} catch (JSONException e) {
		}
		return jObj.toString();
	}
}
