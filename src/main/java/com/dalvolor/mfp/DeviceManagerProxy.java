/*
 * Cordova plugin that turns JavaScript actions into DeviceManager calls and returns the native
 * results. execute reads the positional arguments and stores the CallbackContext for that action
 * in its own field. It then calls DeviceManager with this instance's callback id. When native code
 * answers, mDmListener looks up the stored context and sends the result with status OK. resolveDns
 * works outside DeviceManager: it tries DNS first and falls back to an NBT name lookup, and both
 * paths report through one callback field.
 */
package com.dalvolor.mfp;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DeviceManagerProxy extends CordovaPlugin implements DnsListener, NbtResolveListener {

	private final static String TAG = "DeviceManagerProxy";
	private DeviceManager m_dm = null;
	/**
	 * Each action keeps one pending context. A second request of the same action before the first
	 * answers replaces it, so both answers go to the later caller.
	 */
	private CallbackContext cbInitialize = null;
	private CallbackContext cbRegisterDevice = null;
	private CallbackContext cbUnregisterDevice = null;
	private CallbackContext cbSearchDevice = null;
	private CallbackContext cbCancel = null;
	private CallbackContext cbUpdateDeviceInfo = null;
	private CallbackContext cbUpdateDeviceStatus = null;
	private CallbackContext cbSaveCurrentDevice = null;
	private CallbackContext cbResolveDns = null;
	private CallbackContext cbGetAuthSetting = null;
	/**
	 * This id comes from the object's identity hash, which ties this plugin instance's listener to
	 * DeviceManager's static callback map.
	 */
	private String mCallbackId                 = String.valueOf(this.hashCode());
	/**
	 * The DNS step gets a short 500 ms timeout, and the NBT fallback gets 6000 ms.
	 */
	private static final int DNS_TIME_OUT_MS   = 500;
	private static final int NBT_TIME_OUT_MS   = 6000;

	/**
	 * The listener is built when the plugin is constructed, so it always reports this instance's
	 * id and reads this instance's callback fields.
	 */
	private DeviceManager.DeviceCallback mDmListener = new DeviceManager.DeviceCallback() {
		@Override
		public String getCallbackId() {
			return mCallbackId;
		}

		@Override
		public void onResultInitialize(String cbString) {
			Log.d(TAG, "Cordova DM_PROXY onResultInitialize called " + cbString);
			if (cbInitialize != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, cbString);
				cbInitialize.sendPluginResult(pluginResult);
			}
		}

		@Override
		public void onDetectSearchDevice(String data) {
			Log.d(TAG, "Cordova DM_PROXY onDetectSearchDevice called " + data);
			if (cbSearchDevice != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
				// The keep-callback flag leaves the JavaScript callback open, so each found device
				// arrives as a separate result. onResultSearchDevice sends the final result
				// without the flag, which closes the callback.
				pluginResult.setKeepCallback(true);
				cbSearchDevice.sendPluginResult(pluginResult);
			}
		}

		@Override
		public void onResultSearchDevice(String data) {
			Log.d(TAG, "Cordova DM_PROXY onResultSearchDevice called " + data);
			if (cbSearchDevice != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
				cbSearchDevice.sendPluginResult(pluginResult);
			}
		}

		@Override
		public void onResultRegisterDevice(String result) {
			Log.d(TAG, "Cordova DM_PROXY onResultRegisterDevice called " + result);
			if (cbRegisterDevice != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbRegisterDevice.sendPluginResult(pluginResult);
			}
		}

		@Override
		public void onResultUnregisterDevice(String result) {
			Log.d(TAG, "Cordova DM_PROXY onResultUnregisterDevice called " + result);
			if (cbUnregisterDevice != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbUnregisterDevice.sendPluginResult(pluginResult);
			}
		}

		@Override
		public void onResultCancel(String result) {
			Log.d(TAG, "Cordova DM_PROXY onResultCancel called " + result);
			if (cbCancel != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbCancel.sendPluginResult(pluginResult);
			}
		}

		@Override
		public void onResultUpdateDeviceInfo(String result) {
			Log.d(TAG, "Cordova DM_PROXY onResultUpdateDeviceInfo called " + result);
			if (cbUpdateDeviceInfo != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbUpdateDeviceInfo.sendPluginResult(pluginResult);
			}
		}

		@Override
		public void onResultUpdateDeviceStatus(String result) {
			Log.d(TAG, "Cordova DM_PROXY onResultUpdateDeviceStatus called " + result);
			if (cbUpdateDeviceStatus != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbUpdateDeviceStatus.sendPluginResult(pluginResult);
			}
		}

		@Override
		public void onResultSaveCurrentDevice(String result) {
			Log.d(TAG, "Cordova DM_PROXY onResultSaveCurrentDevice called " + result);
			if(cbSaveCurrentDevice != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbSaveCurrentDevice.sendPluginResult(pluginResult);
			}
		}

		@Override
		public void onResultGetAuthSetting(String result) {
			Log.d(TAG, "Cordova DM_PROXY onResultGetAuthSetting called " + result);
			if(cbGetAuthSetting != null){
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbGetAuthSetting.sendPluginResult(pluginResult);
			}
		}
	};

	// cordova APIs
	@Override
	public void onDestroy() {
		// Removes this instance from the static map so native results no longer reach a destroyed
		// plugin. No removal happens if no action ever created the DeviceManager.
		if (m_dm != null) {
			m_dm.unregisterNativeCallback(mCallbackId);
		}
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {

		boolean ret = true;
		// A missing action or callback context makes execute return false without calling any
		// handler.
		if (action != null && callbackContext != null) {
			try {
				if (action.equals("initialize")) {
					initialize(callbackContext);
				}
				else if (action.equals("updateDeviceInfo")) {
					// Arguments are taken by position and index 1 is skipped: 0 is the IP address,
					// 2 is the new nickname and 3 becomes the model value passed to DeviceManager.
					updateDeviceInfo(args.getString(0), args.getString(2), args.getString(3), callbackContext);
				}
				else if (action.equals("registerDevice")) {
					registerDevice(args.getString(0), callbackContext);
				}
				else if (action.equals("unregisterDevice")) {
					unregisterDevice(args.getInt(0), callbackContext);
				}
				else if (action.equals("searchDevice")) {
					// Indices 0 and 1 are the model strings and index 4 is the search mode.
					// Indices 2 and 3 are not read.
					searchDevice(args.getString(0), args.getString(1), args.getString(4), callbackContext);
				}
				else if (action.equals("cancel")) {
					cancel(args.getString(0), callbackContext);
				}
				else if (action.equals("updateDeviceStatus")) {
					updateDeviceStatus(args.getString(0), args.getString(1), callbackContext);
				}
				else if (action.equals("saveCurrentDevice")) {
					saveCurrentDevice(args.getInt(0), callbackContext);
				}
				else if (action.equals("getAuthSetting")) {
					getAuthSetting(args.getInt(0), callbackContext);
				}
				else if(action.equals("resolveDns")) {
					resolveDns(args.getString(0), callbackContext);
				}
				else {
					ret = false;
				}
			}
			catch (Exception e) {
				Log.d(TAG, "Exception:" + e.toString());
				ret = false;
			} finally {
				Log.d(TAG, "finally");
			}
		} else {
			ret = false;
		}
		return ret;
	}

	// private functions
	private void initialize(CallbackContext cb) {
		// Every handler creates the DeviceManager on first use. Only initialize registers
		// mDmListener, so results of other actions are routed only after initialize has run.
		if (m_dm == null) {
			m_dm = new DeviceManager();
		}

		cbInitialize = cb;
		m_dm.initialize(cordova.getActivity(), mDmListener);
	}

	/**
	 * The mode argument is passed as DeviceManager's editorsModel parameter.
	 */
	private void updateDeviceInfo(String ipAddress, String newNickName, String mode, CallbackContext cb) {
		if (m_dm == null) {
			m_dm = new DeviceManager();
		}

		cbUpdateDeviceInfo = cb;
		m_dm.updateDeviceInfo(ipAddress, newNickName, mode, mCallbackId);
	}

	private void registerDevice(String ipv4Address, CallbackContext cb) {
		if (m_dm == null) {
			m_dm = new DeviceManager();
		}

		cbRegisterDevice = cb;
		m_dm.registerDevice(ipv4Address, mCallbackId);
	}

	private void unregisterDevice(int deviceIndex, CallbackContext cb) {
		if (m_dm == null) {
			m_dm = new DeviceManager();
		}

		cbUnregisterDevice = cb;
		m_dm.unregisterDevice(deviceIndex, mCallbackId);
	}

	private void searchDevice(String deviceKey, String deviceName, String mode, CallbackContext cb) {
		if (m_dm == null) {
			m_dm = new DeviceManager();
		}

		cbSearchDevice = cb;
		m_dm.searchDevice(deviceKey, deviceName, mode, mCallbackId);
	}

	private void cancel(String mode, CallbackContext cb) {
		if (m_dm == null) {
			m_dm = new DeviceManager();
		}

		cbCancel = cb;
		m_dm.cancel(mode, mCallbackId);
	}

	/**
	 * The mode argument is passed on as the device status.
	 */
	private void updateDeviceStatus(String ipAddress, String mode, CallbackContext cb) {
		if (m_dm == null) {
			m_dm = new DeviceManager();
		}

		cbUpdateDeviceStatus = cb;
		m_dm.updateDeviceStatus(ipAddress, mode, mCallbackId);
	}

	private void saveCurrentDevice(int deviceIndex, CallbackContext cb) {
		if(m_dm == null) {
			m_dm = new DeviceManager();
		}

		cbSaveCurrentDevice = cb;
		m_dm.saveCurrentDevice(deviceIndex, mCallbackId);
	}

	private void getAuthSetting(int deviceIndex, CallbackContext cb) {
		if(m_dm == null) {
			m_dm = new DeviceManager();
		}
		cbGetAuthSetting = cb;
		m_dm.getAuthSetting(deviceIndex, mCallbackId);
	}

	private void resolveDns(String hostName, CallbackContext cb) {
		// Starts the lookup and then stores the context that the DNS or NBT result is sent to.
		DnsResolveTask.resolve(hostName, DNS_TIME_OUT_MS, this);
		cbResolveDns = cb;
	}

	/****************************************************************************************************/
	/*
		DNS及びNBTの逆引き(nameからIP Addressを検索)
	*/
	@Override
	public void onDNSResolved(String IPv4, String name)
	{
		// An empty or null DNS answer is not reported. Instead the same name is looked up again
		// over NBT.
		if (IPv4 != null && !IPv4.isEmpty())
		{
			if(cbResolveDns != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, IPv4);
				cbResolveDns.sendPluginResult(pluginResult);
			}
		}
		else
		{
			NbtNameResolver.resolve(name, NBT_TIME_OUT_MS, this);
		}
	}

	/*
		Nbtによる逆引き結果のコールバック。
	*/
	@Override
	public void onNBTResolved(String IPv4 )
	{
		// The NBT result is sent as it is with status OK, whether or not an address was found.
		if(cbResolveDns != null) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, IPv4);
			cbResolveDns.sendPluginResult(pluginResult);
		}
	}
}
