/*
 * Tests the WifiManager plugin through the bridge, with Robolectric's shadows of WifiManager and
 * ConnectivityManager in place of a real radio. setUp adds a configured Home network and joins it,
 * and the later restore and cancel checks return to that network. Long-running actions are started
 * with exec. Their first await gives a progress code that keeps the callback open. The test then
 * calls join to play the connection, and a second await with the same id gives the final code.
 * Broadcasts are delivered by idling the main looper, so receivers run before the next line.
 */
package com.dalvolor.wifimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.os.Looper;

import com.dalvolor.mobileprint.Bridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;
import java.util.List;

/** The WifiManager plugin through MainActivity and the bridge; Robolectric's shadows play Android's Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class WifiManagerProxyTest {
	private Bridge bridge;
	private Application app;
	private android.net.wifi.WifiManager wifi;
	private ShadowWifiManager shadowWifi;
	/** The phone starts connected to this configured network. */
	private int home;

	@Before
	public void setUp() throws Exception {
		bridge = new Bridge();
		app = RuntimeEnvironment.getApplication();
		wifi = (android.net.wifi.WifiManager) bridge.activity.getSystemService(Context.WIFI_SERVICE);
		shadowWifi = shadowOf(wifi);
		WifiConfiguration config = new WifiConfiguration();
		// Android stores SSIDs inside double quotes, and the plugin's configurations are checked
		// the same way below.
		config.SSID = "\"Home\"";
		home = wifi.addNetwork(config);
		join("Home", home);
	}

	/** Android has joined the network: connection info, active network, then the broadcast. */
	private void join(String ssid, int networkId) {
		// The connection info and active network are set before the broadcast, so a receiver
		// reading them on CONNECTIVITY_ACTION sees the new network.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(networkId);
		shadowWifi.setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Idling the main looper runs the receivers now, not at some later point.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Bridge.Answer call(String action, String args) throws Exception {
		return bridge.call("WifiManager", action, args);
	}

	private static int code(Bridge.Answer answer) throws Exception {
		// Every answer but the SSID is JSON with an errorCode.
		return new JSONObject(answer.text()).getInt("errorCode");
	}

	/** Starts a change, checks its progress answer and returns the callback id. */
	private String startChange(String args) throws Exception {
		String id = bridge.exec("WifiManager", "changeConnection", args);
		// The first answer is 1001 with keep set, so the same id still gets the final answer on
		// the next await.
		Bridge.Answer progress = bridge.await(id);
		assertEquals(1001, code(progress));
		assertTrue(progress.keep);
		return id;
	}

	private int enabledNetwork() {
		// This is the first element of the pair, the id of the network the plugin enabled last.
		return shadowWifi.getLastEnabledNetwork().first;
	}

	@Test
	public void initializeAnswersSuccessAndInstallProfileAnError() throws Exception {
		assertEquals(0, code(call("initialize", "[]")));
		// installProfile answers -2 even after a successful initialize.
		assertEquals(-2, code(call("installProfile", "[\"MFP\",\"/sdcard/mfp.p12\",\"pass\"]")));
		// The manifest must request the four permissions the plugin's Wi-Fi and location calls
		// use.
		List<String> permissions = Arrays.asList(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		assertTrue(permissions.containsAll(Arrays.asList("android.permission.ACCESS_WIFI_STATE",
				"android.permission.CHANGE_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.ACCESS_FINE_LOCATION")));
	}

	@Test
	public void actionsBeforeInitializeAnswerNotInitialized() throws Exception {
		// Before initialize these answer -2 without acting, which is why Wi-Fi is still on at the
		// end.
		for (String action : new String[] {"enableWifi", "disableWiFi", "restoreConnection"}) {
			assertEquals(action, -2, code(call(action, "[]")));
		}
		assertEquals(-2, code(call("changeConnection", "[\"MFP\",\"\",\"NONE\"]")));
		assertEquals("", call("getConnectionSsid", "[]").text());
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void enableWifiReportsProgressThenConnectedOrAlreadyOn() throws Exception {
		call("initialize", "[]");
		// Wi-Fi is already on, so the answer is 5 at once.
		assertEquals(5, code(call("enableWifi", "[]")));
		// A cancel with nothing to cancel must not turn the next enable into a cancelled one.
		bridge.exec("WifiManager", "cancelChangeConnection", "[]");
		// Wi-Fi is turned off so the next enable has work to do. It answers 1002 with keep, and
		// the final 4 arrives only after the state broadcast and the join.
		wifi.setWifiEnabled(false);
		String id = bridge.exec("WifiManager", "enableWifi", "[]");
		Bridge.Answer progress = bridge.await(id);
		assertEquals(1002, code(progress));
		assertTrue(progress.keep);
		assertTrue(wifi.isWifiEnabled());
		broadcast(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
		join("Home", home);
		assertEquals(4, code(bridge.await(id)));
	}

	@Test
	public void disableWiFiTurnsWifiOff() throws Exception {
		call("initialize", "[]");
		assertEquals(0, code(call("disableWiFi", "[]")));
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void changeConnectionSwitchesToOpenAndWpaNetworks() throws Exception {
		call("initialize", "[]");
		String id = startChange("[\"MFP\",\"\",\"NONE\"]");
		// The plugin adds a new configuration with KeyMgmt.NONE for an empty password with auth
		// NONE, then enables it.
		int mfp = enabledNetwork();
		assertTrue(shadowWifi.getWifiConfiguration(mfp).allowedKeyManagement.get(KeyMgmt.NONE));
		join("MFP", mfp);
		assertEquals(1, code(bridge.await(id)));
		// Asking for the network already joined answers 2 at once, with no progress answer.
		assertEquals(2, code(call("changeConnection", "[\"MFP\",\"\",\"NONE\"]")));

		id = startChange("[\"MFP-WPA\",\"secret123\",\"WPA\"]");
		int wpa = enabledNetwork();
		WifiConfiguration config = shadowWifi.getWifiConfiguration(wpa);
		assertEquals("\"MFP-WPA\"", config.SSID);
		assertTrue(config.allowedKeyManagement.get(KeyMgmt.WPA_PSK));
		// The pre-shared key is stored quoted, like the SSID.
		assertEquals("\"secret123\"", config.preSharedKey);
		join("MFP-WPA", wpa);
		assertEquals(1, code(bridge.await(id)));

		// An empty SSID answers -1 at once.
		assertEquals(-1, code(call("changeConnection", "[\"\",\"\",\"NONE\"]")));
	}

	@Test
	public void changeConnectionWithoutAuthTakesTheScannedSecurity() throws Exception {
		call("initialize", "[]");
		// The capability strings are what the plugin reads when auth is empty, so MFP-WEP gets WEP
		// and MFP-WPA gets WPA-PSK.
		shadowWifi.setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("MFP-WEP", "02:00:00:00:00:01", "[WEP][ESS]", -50, 2412),
				ShadowScanResult.newInstance("MFP-WPA", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
		String id = startChange("[\"MFP-WEP\",\"abcde\",\"\"]");
		WifiConfiguration config = shadowWifi.getWifiConfiguration(enabledNetwork());
		// A five-character key is configured as WEP40 and stored quoted in the first key slot.
		assertTrue(config.allowedGroupCiphers.get(GroupCipher.WEP40));
		assertEquals("\"abcde\"", config.wepKeys[0]);
		// The first change is cancelled so the second starts with none pending. Only its progress
		// answer is checked.
		bridge.exec("WifiManager", "cancelChangeConnection", "[]");
		assertEquals(-5, code(bridge.await(id)));
		startChange("[\"MFP-WPA\",\"secret123\",\"\"]");
		assertTrue(shadowWifi.getWifiConfiguration(enabledNetwork()).allowedKeyManagement.get(KeyMgmt.WPA_PSK));
	}

	@Test
	public void cancelChangeConnectionAnswersCancelledAndGoesBack() throws Exception {
		call("initialize", "[]");
		String id = startChange("[\"MFP\",\"\",\"NONE\"]");
		bridge.exec("WifiManager", "cancelChangeConnection", "[]");
		assertEquals(-5, code(bridge.await(id)));
		assertEquals(home, enabledNetwork());
		// Cancelling removes the configuration it added, leaving only Home, and enables Home
		// again.
		assertEquals(1, wifi.getConfiguredNetworks().size());
	}

	@Test
	public void restoreConnectionReturnsToTheEarlierNetwork() throws Exception {
		call("initialize", "[]");
		String id = startChange("[\"MFP\",\"\",\"NONE\"]");
		int mfp = enabledNetwork();
		join("MFP", mfp);
		assertEquals(1, code(bridge.await(id)));
		assertEquals(0, code(call("restoreConnection", "[]")));
		// Restore disables the joined network, enables Home again and removes the added
		// configuration.
		assertFalse(shadowWifi.isNetworkEnabled(mfp));
		assertEquals(home, enabledNetwork());
		assertEquals(1, wifi.getConfiguredNetworks().size());
	}

	@Test
	public void getConnectionSsidAnswersTheCurrentNetwork() throws Exception {
		call("initialize", "[]");
		// The answer is the SSID from the connection info join set, without quotes.
		assertEquals("Home", call("getConnectionSsid", "[]").text());
	}
}
