/*
 * Stores strings and ints by key in the private preference file "kmmp_prefs" through static
 * methods, so every caller shares one store. `initialize` must run first with a non-null context.
 * Until then, each put returns false without writing and each get returns the caller's default.
 */
package com.dalvolor.osnativefuncs;

import android.content.Context;
import android.content.SharedPreferences;

public class NVDataManager {
	static {
		// ネイティブライブラリのロード
		System.loadLibrary("OSNativeFuncsLibrary");
	}
	
	private static Context context = null;
	private static SharedPreferences prefs = null;

	/*
	** 初期化
	*/
	public static void initialize(Context context){
		// A null context leaves `prefs` as it was, so any store opened by an earlier call stays in
		// use.
		NVDataManager.context = context;
		if( NVDataManager.context != null ){
			// preference取得
			NVDataManager.prefs = NVDataManager.context.getSharedPreferences("kmmp_prefs", Context.MODE_PRIVATE);
		}
	}
	
	/*
	** 文字列設定
	*/
	public static boolean putString(String name, String value) {
		boolean result = false;
		
		if( NVDataManager.prefs != null ){
			SharedPreferences.Editor editor = NVDataManager.prefs.edit();
			editor.putString(name, value);
			// `commit` writes to storage before returning and reports whether the write succeeded;
			// that flag goes straight back to the caller.
			result = editor.commit();
		}
		
		return result;
	}
	
	/*
	** 文字列取得
	*/
	public static String getString(String name, String defaultValue) {
		String result = defaultValue;	// デフォルト値
		
		if( NVDataManager.prefs != null ){
			result = NVDataManager.prefs.getString(name, defaultValue);
		}
		
		return result;
	}
	
	/*
	** 整数値設定
	*/
	public static boolean putInt(String name, int value) {
		boolean result = false;
		
		if( NVDataManager.prefs != null ){
			SharedPreferences.Editor editor = NVDataManager.prefs.edit();
			editor.putInt(name, value);
			result = editor.commit();
		}
		
		return result;
	}
	
	/*
	** 整数値取得
	*/
	public static int getInt(String name, int defaultValue) {
		// The same default covers both a missing store and a missing key.
		int result = defaultValue;	// デフォルト値
		
		if( NVDataManager.prefs != null ){
			result = NVDataManager.prefs.getInt(name, defaultValue);
		}
		
		return result;
	}
}
