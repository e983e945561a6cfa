/*
 * Each call returns at once and hands its work to MfpEngine.later, along with the DeviceManager
 * callback that receives the JSON result. The searches lock guards both key sets. A search reports
 * devices only while it is open and not cancelled, then ends as cancelled, success or unreachable.
 * A cancel is answered only after that search has removed its key. A unicast search stops
 * listening at its first find, while a broadcast search always listens the full 1000 ms.
 * Unregistering a device shifts the current index down when a lower entry goes, and clears it when
 * the current one goes.
 */
package nativecore;

import static nativecore.MfpEngine.*;

import com.dalvolor.mfp.DeviceManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the DeviceManager part of the app's native MFP engine (libMfpLibrary): asks devices
 * for their info and status over SOAP, keeps the registered devices and the current one in
 * devices.json under the db path. A search of a unicast address asks that address; a search of the
 * broadcast address asks every address of the phone's /24 at once and listens out its window.
 */
public class DeviceManagerCore {
	static final String BROADCAST = "255.255.255.255";
	static final int LISTEN_MS = 1000;

	private static String dbPath = "";
	private static final Set<String> searches = new HashSet<>();
	private static final Set<String> cancelled = new HashSet<>();

	public static void initialize(String path, Object deviceManager, String callbackId) {
		dbPath = path;
		later(() -> result(SUCCESS).put("devices", devices(store())).put("currentDevice", store().optInt("current", -1)).toString(),
				DeviceManager::callbackInitialize, callbackId);
	}

	private static JSONObject store() {
		return load(dbPath, "devices.json");
	}

	private static JSONArray devices(JSONObject store) {
		JSONArray devices = store.optJSONArray("devices");
		return devices == null ? new JSONArray() : devices;
	}

	public static void searchDevice(String target, String community, String userAddress, String key, String callbackId) {
		synchronized (searches) {
			searches.add(key);
			cancelled.remove(key);
		}
		later(() -> {
			boolean broadcast = BROADCAST.equals(target);
			AtomicInteger found = new AtomicInteger();
			AtomicBoolean open = new AtomicBoolean(true);
			if (broadcast) {
				String subnet = userAddress.substring(0, userAddress.lastIndexOf('.') + 1);
				for (int host = 1; host < 255; host++) {
					String address = subnet + host;
					Thread asking = new Thread(() -> {
						try {
							report(address, key, open, found, callbackId);
						} catch (Exception e) {
							LoggerCore.write("MFP engine: no device info from " + address + ": " + e);
						}
					});
					asking.setDaemon(true);
					asking.start();
				}
			} else {
				report(address(target), key, open, found, callbackId);
			}
			for (int waited = 0; (broadcast || found.get() == 0) && waited < LISTEN_MS && !isCancelled(key); waited += 20) {
				Thread.sleep(20);
			}
			synchronized (searches) {
				open.set(false);
				searches.remove(key);
				return result(cancelled.remove(key) ? CANCELLED : found.get() > 0 ? SUCCESS : UNREACHABLE).toString();
			}
		}, DeviceManager::callbackSearchDeviceFinish, callbackId);
	}

	/** Asks the address for its device info and reports it while its search is open and not cancelled. */
	private static void report(String address, String key, AtomicBoolean open, AtomicInteger found, String callbackId)
			throws JSONException {
		JSONObject info = deviceInfo(address);
		synchronized (searches) {
			if (info != null && open.get() && !cancelled.contains(key)) {
				found.incrementAndGet();
				DeviceManager.callbackSearchDeviceFound(info.toString(), callbackId);
			}
		}
	}

	private static boolean isCancelled(String key) {
		synchronized (searches) {
			return cancelled.contains(key);
		}
	}

	/** Cancels the search with that key; answers once it has finished. */
	public static void cancel(String key, String callbackId) {
		synchronized (searches) {
			if (searches.contains(key)) {
				cancelled.add(key);
			}
		}
		later(() -> {
			while (isCancelled(key)) {
				Thread.sleep(10);
			}
			return result(SUCCESS).toString();
		}, DeviceManager::callbackCancel, callbackId);
	}

	public static void registerDevice(String ipv4Address, String callbackId) {
		later(() -> {
			JSONObject info = deviceInfo(address(ipv4Address));
			if (info == null) {
				return result(UNREACHABLE).toString();
			}
			JSONObject store = store();
			JSONArray devices = devices(store);
			int index = indexOf(devices, info.getString("ipAddr"));
			index = index < 0 ? devices.length() : index;
			save(dbPath, "devices.json", store.put("devices", devices.put(index, info)));
			return result(SUCCESS).put("deviceIndex", index).put("device", info).toString();
		}, DeviceManager::callbackRegisterDevice, callbackId);
	}

	private static int indexOf(JSONArray devices, String address) throws Exception {
		for (int i = 0; i < devices.length(); i++) {
			if (devices.getJSONObject(i).getString("ipAddr").equals(address)) {
				return i;
			}
		}
		return -1;
	}

	public static void unregisterDevice(int index, String callbackId) {
		later(() -> {
			JSONObject store = store();
			JSONArray devices = devices(store);
			if (index < 0 || index >= devices.length()) {
				return result(INVALID).toString();
			}
			devices.remove(index);
			int current = store.optInt("current", -1);
			save(dbPath, "devices.json", store.put("current", current == index ? -1 : current > index ? current - 1 : current));
			return result(SUCCESS).toString();
		}, DeviceManager::callbackUnregisterDevice, callbackId);
	}

	public static void saveCurrentDevice(int index, String callbackId) {
		later(() -> {
			JSONObject store = store();
			if (index < 0 || index >= devices(store).length()) {
				return result(INVALID).toString();
			}
			save(dbPath, "devices.json", store.put("current", index));
			return result(SUCCESS).toString();
		}, DeviceManager::callbackSaveCurrentDevice, callbackId);
	}

	public static void getAuthSetting(int index, String callbackId) {
		later(() -> {
			JSONArray devices = devices(store());
			if (index < 0 || index >= devices.length()) {
				return result(INVALID).toString();
			}
			String address = devices.getJSONObject(index).getString("ipAddr");
			return result(SUCCESS).put("authSetting", MfpCore.authSetting(new String[] {dbPath, address})).toString();
		}, DeviceManager::callbackGetAuthSetting, callbackId);
	}

	/** The device's info in its three parts; a given nickname is kept with a registered device. */
	public static void updateDeviceInfo(String device, String editorsModel, String newNickName, String userAddress, String callbackId) {
		later(() -> {
			JSONObject info = deviceInfo(address(device));
			if (info == null) {
				return result(UNREACHABLE).toString();
			}
			JSONObject store = store();
			JSONArray devices = devices(store);
			int index = indexOf(devices, info.getString("ipAddr"));
			String nickName = newNickName == null ? "" : newNickName;
			if (index >= 0 && !nickName.isEmpty()) {
				save(dbPath, "devices.json", store.put("devices", devices.put(index, devices.getJSONObject(index).put("nickName", nickName))));
			} else if (index >= 0) {
				nickName = devices.getJSONObject(index).optString("nickName");
			}
			JSONObject deviceInfo = new JSONObject()
					.put("MibInfo", new JSONObject().put("ipAddr", info.get("ipAddr")).put("deviceName", info.get("deviceName")).put("color", info.get("color")))
					.put("MfpInfo", new JSONObject().put("productName", info.get("productName")).put("nickName", nickName))
					.put("DeviceCapability", new JSONObject().put("color", info.get("color")).put("userAuthMode", info.get("userAuthMode")));
			return result(SUCCESS).put("DeviceInfo", deviceInfo).toString();
		}, DeviceManager::callbackUpdateDeviceInfo, callbackId);
	}

	public static void updateDeviceStatus(String device, String userAddress, String status, String callbackId) {
		later(() -> {
			String xml = soap(address(device), "GetDeviceStatus", "");
			if (xml == null) {
				return result(UNREACHABLE).toString();
			}
			JSONObject deviceStatus = new JSONObject().put("state", value(xml, "State"))
					.put("printedJobs", Integer.parseInt(value(xml, "PrintedJobs")));
			return result(SUCCESS).put("DeviceStatus", deviceStatus).toString();
		}, DeviceManager::callbackUpdateDeviceStatus, callbackId);
	}
}
