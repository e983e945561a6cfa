/*
 * Bridges Java to a native device-management library that does all work asynchronously. initialize
 * stores the caller's DeviceCallback in a static map under the callback's id and hands that id to
 * native code. Every later request carries an id, and native code answers by calling one of the
 * static callbackX methods, which look up the id and forward the result to the matching listener
 * method. The map and the search flags are static, so they are shared by every DeviceManager
 * instance.
 */
package com.dalvolor.mfp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.HashMap;

public class DeviceManager {

	/**
	 * A listener receives every native result as a string. getCallbackId supplies the key under
	 * which the listener is registered and routed.
	 */
	public interface DeviceCallback {
		String getCallbackId();
		void onResultInitialize(String cbString);
		void onDetectSearchDevice(String data);
		void onResultSearchDevice(String listData);
		void onResultRegisterDevice(String result);
		void onResultUnregisterDevice(String result);
		void onResultCancel(String result);
		void onResultUpdateDeviceInfo(String result);
		void onResultUpdateDeviceStatus(String result);
		void onResultSaveCurrentDevice(String result);
		void onResultGetAuthSetting(String json);
	}

	static {
	    System.loadLibrary("MfpLibrary");
	}

	private DeviceCallback listener                      = null;
	/**
	 * Static map from callback id to listener, read by the static callbacks. A second put with the
	 * same id replaces the earlier listener.
	 */
	static HashMap<String, DeviceCallback> callbacks     = new HashMap<>();
	/**
	 * Set only while a search started in "global_cancel_key" mode is running, and cleared when
	 * that search's finish callback arrives.
	 */
	private static boolean searching                     = false;
	private static String searchCallbackId               = "";

	public boolean isSearching() {
		return searching;
	}

	public void initialize(Context context, DeviceCallback callback) {
		// The application context is stored for later lookups, including the Wi-Fi query in
		// getHostIpAddress. It must therefore be set before any method that needs the host address
		// runs.
		KmResourceReaderForAnd.setContext(context.getApplicationContext());
		listener = callback;
		String dbPath = KmResourceReaderForAnd.getDbPath();
		String callbackId = callback.getCallbackId();
		// The listener is registered before the native call, so a callback issued during
		// jniInitialize can already be routed.
		callbacks.put(callbackId, callback);
		jniInitialize(dbPath, this, callbackId);
	}
	private native void jniInitialize(String dbPath, Object device, String callbackId);

	public void searchDevice(String modelName, String editorsModel, String mode, String callbackId) {
		// The phone's current Wi-Fi IPv4 address is read at call time and passed along with the
		// search.
		jniSearchDevice(modelName, editorsModel, getHostIpAddress(), mode, callbackId);

		if ("global_cancel_key".equals(mode)) {
			searching = true;
			// Records which request owns the search, so that only its finish callback clears the
			// flag.
			searchCallbackId = callbackId;
		}
	}
	private native void jniSearchDevice(String modelName, String editorsModel, String userIPv4Adress, String mode, String callbackId);

	public void registerDevice(String ipv4Address, String callbackId) {
		jniRegisterDevice(ipv4Address, callbackId);
	}
	private native void jniRegisterDevice(String ipv4Address, String callbackId);

	public void unregisterDevice(int deviceIndex, String callbackId) {
		jniUnregisterDevice(deviceIndex, callbackId);
	}
	private native void jniUnregisterDevice(int deviceIndex, String callbackId);

	public void cancel(String mode, String callbackId) {
		jniCancel(mode, callbackId);
	}
	private native void jniCancel(String mode, String callbackId);

	public void updateDeviceInfo(String ipv4Address, String newNickName, String editorsModel, String callbackId) {
		// The native call takes editorsModel before newNickName, which is the reverse of this
		// method's parameter order.
		jniUpdateDeviceInfo(ipv4Address, editorsModel, newNickName, getHostIpAddress(), callbackId);
	}
	private native void jniUpdateDeviceInfo(String ipAddress, String  EditorsModel, String newNickName, String userIPv4Adress, String callbackId);

	public void updateDeviceStatus(String ipAddress, String status, String callbackId) {
		jniUpdateDeviceStatus(ipAddress, getHostIpAddress(), status, callbackId);
	}
	private native void jniUpdateDeviceStatus(String ipAddress, String userIpAddress, String status, String callbackId);

	public void saveCurrentDevice(int deviceIndex, String callbackId) {
		jniSaveCurrentDevice(deviceIndex, callbackId);
	}
	private native void jniSaveCurrentDevice(int deviceIndex, String callbackId);

	public void getAuthSetting(int deviceIndex, String callbackId) {
		jniGetAuthSetting(deviceIndex, callbackId);
	}

	private native void jniGetAuthSetting(int deviceIndex, String callbackId);

	public void unregisterNativeCallback(String callbackId) {
		// After removal, native results for this id are dropped by the callbackX methods.
		if (callbacks.containsKey(callbackId)) {
			callbacks.remove(callbackId);
		}
	}

	// IPv4 address of this device on the Wi-Fi network
	public String getHostIpAddress(){
		WifiManager wm = (WifiManager) KmResourceReaderForAnd.getContext().getSystemService(Context.WIFI_SERVICE);
		// WifiManager returns the address as an int whose lowest byte is the first octet.
		int ip = wm.getConnectionInfo().getIpAddress();
		String szHostIp = ((ip >> 0) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
		Log.v("IP Address", szHostIp);
		return szHostIp;
	}


	/** callback functions **/
	public static void callbackInitialize(String cbString, String callbackId) {
		if (callbacks.containsKey(callbackId)) {
			callbacks.get(callbackId).onResultInitialize(cbString);
		}
	}

	public static void callbackSearchDeviceFound(String data, String callbackId) {
		// Can fire many times per search, once for each device found, before
		// callbackSearchDeviceFinish.
		if (callbacks.containsKey(callbackId)) {
			callbacks.get(callbackId).onDetectSearchDevice(data);
		}
	}

	public static void callbackSearchDeviceFinish(String data, String callbackId) {
		// The flag is cleared before the listener runs, so isSearching already reads false inside
		// onResultSearchDevice.
		if (searchCallbackId.equals(callbackId)) {
			searching = false;
		}

		if (callbacks.containsKey(callbackId)) {
			callbacks.get(callbackId).onResultSearchDevice(data);
		}
	}

	public static void callbackRegisterDevice(String data, String callbackId) {
		if (callbacks.containsKey(callbackId)) {
			callbacks.get(callbackId).onResultRegisterDevice(data);
		}
	}

	public static void callbackUnregisterDevice(String result, String callbackId) {
		if (callbacks.containsKey(callbackId)) {
			callbacks.get(callbackId).onResultUnregisterDevice(result);
		}
	}

	public static void callbackCancel(String result, String callbackId) {
		if (callbacks.containsKey(callbackId)) {
			callbacks.get(callbackId).onResultCancel(result);
		}
	}

	public static void callbackUpdateDeviceInfo(String result, String callbackId) {
		if (callbacks.containsKey(callbackId)) {
			callbacks.get(callbackId).onResultUpdateDeviceInfo(result);
		}
	}

	public static void callbackUpdateDeviceStatus(String result, String callbackId) {
		if (callbacks.containsKey(callbackId)) {
			callbacks.get(callbackId).onResultUpdateDeviceStatus(result);
		}
	}

	public static void callbackSaveCurrentDevice(String result, String callbackId) {
		if (callbacks.containsKey(callbackId)) {
			callbacks.get(callbackId).onResultSaveCurrentDevice(result);
		}
	}

	public static void callbackGetAuthSetting(String json, String callbackId) {
		if (callbacks.containsKey(callbackId)) {
			callbacks.get(callbackId).onResultGetAuthSetting(json);
		}
	}



}
