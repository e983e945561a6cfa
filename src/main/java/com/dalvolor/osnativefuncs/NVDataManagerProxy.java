/*
 * Exposes the four string and int operations of `NVDataManager` to Cordova's JavaScript side. The
 * store is opened once in `pluginInitialize`. `execute` then routes each call by its action name,
 * taking the key from argument 0 and the value or default from argument 1. Each result goes back
 * through the callback's success path.
 */
package com.dalvolor.osnativefuncs;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NVDataManagerProxy extends CordovaPlugin {

	// オーバーライド
	@Override
	protected void pluginInitialize() {
		super.pluginInitialize();

		// The application context outlives the activity, so the static field in `NVDataManager`
		// does not hold the activity.
		NVDataManager.initialize( this.cordova.getActivity().getApplicationContext() );
	}	
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result = true;
 
		// A missing or unconvertible argument makes `args` throw `JSONException`, which propagates
		// out of `execute`.
		if (action.equals("getString")) {
			this.getString(args.getString(0), args.getString(1), callbackContext);
		} else if (action.equals("putString")) {
			this.putString(args.getString(0), args.getString(1), callbackContext);
		} else if (action.equals("getInt")) {
			this.getInt(args.getString(0), args.getInt(1), callbackContext);
		} else if (action.equals("putInt")) {
			this.putInt(args.getString(0), args.getInt(1), callbackContext);
		} else {
			// Cordova treats a false return as an unrecognised action, so no callback is sent
			// here.
			result = false;
		}
		
		return result;
	}
	
	// 文字列取得
	private void getString( String name, String defaultValue, CallbackContext callbackContext ){
		String result = NVDataManager.getString(name, defaultValue);
		callbackContext.success(result);
	}
	
	// 文字列設定
	private void putString( String name, String value, CallbackContext callbackContext ){
		boolean result = NVDataManager.putString(name, value);
		// A failed commit reaches JavaScript as 0 rather than as an error callback.
		callbackContext.success( (result ? 1 : 0) );	// ブール値を整数値に変換
	}


	// 整数値取得
	private void getInt( String name, int defaultValue, CallbackContext callbackContext ){
		int result = NVDataManager.getInt(name, defaultValue);
		callbackContext.success(result);
	}
	
	// 整数値設定
	private void putInt( String name, int value, CallbackContext callbackContext ){
		boolean result = NVDataManager.putInt(name, value);
		callbackContext.success( (result ? 1 : 0) );	// ブール値を整数値に変換
	}
}
