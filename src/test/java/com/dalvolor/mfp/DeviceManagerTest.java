/*
 * Drives the DeviceManager plugin through the bridge against an MfpDevice on the loopback address,
 * started fresh for each test. A search answers once per device found and then a final errorCode
 * on the same callback id, so tests read it with repeated awaits. Other tests cover the registered
 * device list and the current-device index, device info and status, auth settings shared with the
 * Mfp plugin, and DNS lookup. Error codes seen here are -9 for a bad index, -5 for an unreachable
 * device and -3 for a cancelled search.
 */
package com.dalvolor.mfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvolor.mobileprint.Bridge;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import mfpdevice.MfpDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MfpDevice device;
	private Bridge bridge;

	/** Starts the device stand-in on free ports of 127.0.0.1 and initializes the DeviceManager plugin. */
	@Before
	public void start() throws Exception {
		device = MfpTest.startDevice(folder.newFolder("jobs"));
		bridge = new Bridge();
		// Each test begins with no registered devices.
		assertEquals(0, call("initialize").getJSONArray("devices").length());
	}

	@After
	public void stop() throws Exception {
		device.stop();
	}

	private String exec(String action, Object... args) throws Exception {
		// Packs the varargs into the JSON array that the plugin reads as its arguments.
		return bridge.exec("DeviceManager", action, new JSONArray(Arrays.asList(args)).toString());
	}

	private JSONObject answer(String callbackId) throws Exception {
		// Takes the next answer for this id, so awaiting the same id again gets the following
		// answer.
		return new JSONObject(bridge.await(callbackId).text());
	}

	private JSONObject call(String action, Object... args) throws Exception {
		return answer(exec(action, args));
	}

	@Test
	public void searchFindsTheDeviceAtItsAddressThenFinishes() throws Exception {
		// The last argument is the key that a later cancel call names.
		String search = exec("searchDevice", "127.0.0.1", "public", "", "", "search-1");
		JSONObject found = answer(search);
		assertEquals("127.0.0.1", found.getString("ipAddr"));
		assertEquals("MFP stand-in", found.getString("deviceName"));
		assertTrue(found.getBoolean("color"));
		// After the device answer, the same id answers once more with errorCode 0 when the search
		// is done.
		assertEquals(0, answer(search).getInt("errorCode"));
	}

	@Test
	public void aBroadcastSearchReportsEachDeviceOnThePhonesSubnetThenFinishes() throws Exception {
		MfpDevice second = MfpTest.startNeighbour(folder.newFolder("jobs-2"), device);
		try {
			String search = exec("searchDevice", "255.255.255.255", "public", "", "", "global_cancel_key");
			// The two answers come in no fixed order, so they are compared as a set.
			Set<String> found = new HashSet<>(Arrays.asList(answer(search).getString("ipAddr"), answer(search).getString("ipAddr")));
			assertEquals(new HashSet<>(Arrays.asList("127.0.0.1", "127.0.0.2")), found);
			assertEquals(0, answer(search).getInt("errorCode"));
		} finally {
			second.stop();
		}
	}

	@Test
	public void aCancelledSearchFinishesAsCancelled() throws Exception {
		String search = exec("searchDevice", "255.255.255.255", "public", "", "", "global_cancel_key");
		// cancel answers 0 at once, and the pending search then finishes with -3.
		assertEquals(0, call("cancel", "global_cancel_key").getInt("errorCode"));
		assertEquals(-3, answer(search).getInt("errorCode"));
	}

	@Test
	public void registeredDevicesAreKeptAndTheCurrentOneSaved() throws Exception {
		// The first registered device gets index 0.
		assertEquals(0, call("registerDevice", "127.0.0.1").getInt("deviceIndex"));
		assertEquals(0, call("saveCurrentDevice", 0).getInt("errorCode"));
		// Index 1 is past the one registered device, so -9.
		assertEquals(-9, call("saveCurrentDevice", 1).getInt("errorCode"));
		JSONObject stored = call("initialize");
		assertEquals("127.0.0.1", stored.getJSONArray("devices").getJSONObject(0).getString("ipAddr"));
		assertEquals(0, stored.getInt("currentDevice"));
		assertEquals(0, call("unregisterDevice", 0).getInt("errorCode"));
		// A second unregister of index 0 finds nothing there and answers -9.
		assertEquals(-9, call("unregisterDevice", 0).getInt("errorCode"));
		// Removing the saved current device leaves currentDevice at -1.
		assertEquals(-1, call("initialize").getInt("currentDevice"));
	}

	@Test
	public void deviceInfoComesInThreePartsAndKeepsTheNickname() throws Exception {
		call("registerDevice", "127.0.0.1");
		// The first argument may be a JSON object holding ipAddr, and the third argument sets the
		// nickname "Office".
		JSONObject info = call("updateDeviceInfo", "{\"ipAddr\":\"127.0.0.1\"}", "", "Office", "cancelKey").getJSONObject("DeviceInfo");
		assertEquals("127.0.0.1", info.getJSONObject("MibInfo").getString("ipAddr"));
		assertEquals("Stand-in MFP C1", info.getJSONObject("MfpInfo").getString("productName"));
		assertEquals(1, info.getJSONObject("DeviceCapability").getInt("userAuthMode"));
		// A plain address with an empty nickname keeps the nickname stored by the earlier call.
		info = call("updateDeviceInfo", "127.0.0.1", "", "", "cancelKey").getJSONObject("DeviceInfo");
		assertEquals("Office", info.getJSONObject("MfpInfo").getString("nickName"));
	}

	@Test
	public void deviceStatusComesFromTheDevice() throws Exception {
		assertEquals("idle", call("updateDeviceStatus", "127.0.0.1", "").getJSONObject("DeviceStatus").getString("state"));
	}

	@Test
	public void authSettingIsTheOneStoredForTheRegisteredDevice() throws Exception {
		Bridge.Answer mfp = bridge.call("Mfp", "initialize", "[\"127.0.0.1\"]");
		assertEquals(0, new JSONObject(mfp.text()).getInt("errorCode"));
		bridge.call("Mfp", "saveAuthSetting", "[1,\"alice\",\"secret\",\"sales\"]");
		call("registerDevice", "127.0.0.1");
		assertEquals("alice", call("getAuthSetting", 0).getJSONObject("authSetting").getString("authID"));
		assertEquals(-9, call("getAuthSetting", 1).getInt("errorCode"));
	}

	@Test
	public void anUnknownDeviceIsUnreachable() throws Exception {
		try (ServerSocket closed = new ServerSocket(0)) {
			// The socket is closed as the block ends, so the property names a port where nothing
			// listens. The next test's startDevice sets the property again.
			System.setProperty("mfp.httpPort", String.valueOf(closed.getLocalPort()));
		}
		assertEquals(-5, call("registerDevice", "127.0.0.1").getInt("errorCode"));
	}

	@Test
	public void resolveDnsAnswersTheAddressOrNothing() throws Exception {
		assertEquals("127.0.0.1", bridge.call("DeviceManager", "resolveDns", "[\"localhost\"]").text());
		// A name that cannot be resolved answers an empty string, not an error.
		assertEquals("", bridge.call("DeviceManager", "resolveDns", "[\"[nobody]\"]").text());
	}
}
