/*
 * A Cordova plugin that maps JavaScript actions onto one WifiManager instance and answers with a
 * JSON string holding a single errorCode field. initialize must run first; until then most actions
 * answer errorCode -2 at once. enableWifi and changeConnection store their callback and reply
 * through the listener, which keeps the callback open for the start notice and releases it on the
 * final result. The other actions reply synchronously.
 */
package com.dalvolor.wifimanager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * CordovaプラグインクラスをWifiManagerにつなげるProxyクラス
 */
public class WifiManagerProxy extends CordovaPlugin {
	private static final int UNKNOWN_ERROR_CODE = -2;
	private static final int SUCCESS_ERROR_CODE = 0;

	/** Wi-Fi有効化、接続切替を行うクラス */
	private WifiManager			mWifiManager				= null;

	/**
	 * Each field holds at most one pending callback; a new request of the same kind replaces it,
	 * so only the latest caller receives the later results.
	 */
	private CallbackContext mCallbackForEnableWifi = null;
	private CallbackContext mCallbackForChangeConnection = null;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {

		// Action names are matched exactly and case-sensitively (note disableWiFi with a capital
		// F); returning false tells Cordova the action is not supported.
		if (action.equals("initialize")) {
			initialize(callbackContext);

		} else if (action.equals("enableWifi")) {
			enableWifi(callbackContext);

		} else if (action.equals("disableWiFi")) {
			disableWiFi(callbackContext);

		} else if (action.equals("changeConnection")) {
			// getString throws JSONException when an argument is missing, and that exception
			// propagates out of execute.
			changeConnection(args.getString(0), args.getString(1), args.getString(2), callbackContext);

		} else if (action.equals("cancelChangeConnection")) {
			cancelChangeConnection(callbackContext);

		} else if (action.equals("restoreConnection")) {
			restoreConnection(callbackContext);

		} else if (action.equals("installProfile")) {
			installProfile(args.getString(0), args.getString(1), args.getString(2), callbackContext);
		} else if (action.equals("getConnectionSsid")) {
			getConnectionSsid(callbackContext);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * 初期化
	 */
	private void initialize(CallbackContext callbackContext) {
		// Calling initialize again creates a new WifiManager and drops the saved network ID and
		// added profile held by the previous one.
		mWifiManager = new WifiManager(cordova.getActivity());
		mWifiManager.setResultListener(mWifiManListener);

		callbackContext.success(getSimpleResultJsonByBool(true));
	}

	/**
	 * WiFi有効化
	 * 結果はmWifiManListener経由で通知される
	 *
	 * @param callbackContext コールバック
	 */
	private void enableWifi(CallbackContext callbackContext) {
		if (mWifiManager == null) {
			callbackContext.success(getSimpleResultJsonByBool(false));
			return;
		}
		// The callback is stored before the call because WifiManager notifies synchronously;
		// START_WIFI_ENABLE or SUCCESS_ALREADY_WIFI_ON arrive before enableWifi returns.
		mCallbackForEnableWifi = callbackContext;
		mWifiManager.enableWifi();
	}

	/**
	 * WiFi無効化
	 *
	 * @param callbackContext コールバック
	 */
	private void disableWiFi(CallbackContext callbackContext) {
		if (mWifiManager == null) {
			callbackContext.success(getSimpleResultJsonByBool(false));
			return;
		}

		callbackContext.success(getSimpleResultJsonByBool(mWifiManager.disableWifi()));
	}

	/**
	 * WiFiの切替
	 *
	 * @param ssid 接続先のSSID
	 * @param key パスワード
	 * @param authStr 「NONE」「WEP」「WPA」
	 * @param callbackContext コールバック
	 */
	private void changeConnection(String ssid, String key, String authStr, CallbackContext callbackContext) {
		if (mWifiManager == null) {
			callbackContext.success(getSimpleResultJsonByBool(false));
			return;
		}

		mCallbackForChangeConnection = callbackContext;
		mWifiManager.changeConnection(ssid, key, authStr);
	}

	/**
	 * WiFiの切替キャンセル
	 *
	 * @param callbackContext 現在は使用しない
	 */
	private void cancelChangeConnection(CallbackContext callbackContext) {
		// Nothing is sent on this callback; the outcome reaches the pending enable or change
		// callback through the listener.
		if (mWifiManager != null) {
			mWifiManager.cancelChangeConnection();
		}
	}

	/**
	 * 変更前の接続に戻す
	 *
	 * @param callbackContext コールバック
	 */
	private void restoreConnection(CallbackContext callbackContext) {
		if (mWifiManager == null) {
			callbackContext.success(getSimpleResultJsonByBool(false));
			return;
		}

		callbackContext.success(getSimpleResultJsonByBool(mWifiManager.restoreConnection()));
	}

	/**
	 * 証明書のインストール
	 *
	 * @param ssid 接続先のSSID
	 * @param path 証明書のフルパス
	 * @param password 証明書のパスワード
	 * @param callbackContext コールバック
	 */
	private void installProfile(String ssid, String path, String password, CallbackContext callbackContext) {
		// 未実装なのでエラーとする。
		callbackContext.success(getSimpleResultJsonByBool(false));
	}

	/**
	 * Answers with the bare SSID string rather than JSON, and with an empty string before
	 * initialize.
	 */
	private void getConnectionSsid(CallbackContext callbackContext) {
		if (mWifiManager == null) {
			callbackContext.success("");
		} else {
			callbackContext.success(mWifiManager.getConnectionSsid());
		}
	}

	/**
	 * 結果を返す。
	 *
	 * @param eCode 0（成功）以外は無条件でエラーとする。
	 * @return JSONの形式で0以外ならエラーとする。
	 */
	private String getSimpleResultJson(int eCode) {
		// For example, -3 gives {"errorCode": -3}.
		return String.format("{\"errorCode\": %d}", eCode);
	}

	/**
	 * 結果を返す。
	 *
	 * @param isSuccess trueの場合は0で返す。falseはUNKNOWN_ERROR_CODEを使う。
	 * @return JSONの形式で0以外はエラーとする。
	 */
	private String getSimpleResultJsonByBool(boolean isSuccess) {
		// true maps to 0 and false to -2.
		final int code = (isSuccess) ? SUCCESS_ERROR_CODE : UNKNOWN_ERROR_CODE;
		return getSimpleResultJson(code);
	}

	/**
	 * Wi-Fi有効化、接続切替の結果を出力するリスナの実装クラス
	 */
	private WifiManager.WifiResultListener	mWifiManListener			= new WifiManager.WifiResultListener() {

		@Override
		public void onEnableWifiResult(WifiManager.EnableWiFiResult result) {
			if (mCallbackForEnableWifi != null) {
				// Every result other than the start notice is final: it is sent and the callback
				// released. For example, enabling from off sends {"errorCode": 1002} with the
				// callback kept, then {"errorCode": 4}.
				if (result != WifiManager.EnableWiFiResult.START_WIFI_ENABLE) {
					mCallbackForEnableWifi.success(getSimpleResultJson(result.getValue()));
					mCallbackForEnableWifi = null;
				} else {
					// 「EnableWiFiResult.START_WIFI_ENABLE」で戻ってきてもcallbackを消さないようにする。
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, getSimpleResultJson(result.getValue()));
					pluginResult.setKeepCallback(true);
					mCallbackForEnableWifi.sendPluginResult(pluginResult);
				}
			}
		}

		@Override
		public void onChangeConnectionResult(WifiManager.ChangeConnectionResult result) {
			if (mCallbackForChangeConnection != null) {
				// A change sends 1001 first while keeping the callback, then one final code such
				// as 1, -3 or -5.
				if (result != WifiManager.ChangeConnectionResult.START_CHANGE_WIFI) {
					mCallbackForChangeConnection.success(getSimpleResultJson(result.getValue()));
					mCallbackForChangeConnection = null;
				} else {
					// 「ChangeConnectionResult.START_CHANGE_WIFI」で戻ってきてもcallbackを消さないようにする。
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, getSimpleResultJson(result.getValue()));
					pluginResult.setKeepCallback(true);
					mCallbackForChangeConnection.sendPluginResult(pluginResult);
				}
			}
		}
	};

}
