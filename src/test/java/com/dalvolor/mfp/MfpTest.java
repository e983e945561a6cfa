/*
 * Drives the Mfp plugin through the bridge against an MfpDevice on the loopback address, with a
 * fresh device and Mfp session for each test. Print jobs land as files in the device's jobs
 * folder. The tests poll for them because the print answer can come before the device has stored
 * the data. Other tests exercise TcpSocket directly, plus scanning, login, stored settings and
 * favourites, and the prohibited-combination rules. startDevice and startNeighbour are shared with
 * DeviceManagerTest.
 */
package com.dalvolor.mfp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dalvolor.mobileprint.Bridge;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MfpTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MfpDevice device;
	private Bridge bridge;
	private File jobs;

	/** Starts the device stand-in on free ports of 127.0.0.1 and binds an Mfp session to it. */
	@Before
	public void start() throws Exception {
		jobs = folder.newFolder("jobs");
		device = startDevice(jobs);
		bridge = new Bridge();
		// A nonzero errorCode here fails the test before its body runs.
		assertEquals(0, call("initialize", "127.0.0.1").getInt("errorCode"));
	}

	/** The device stand-in on 127.0.0.1; the engine reaches it through the settings of its ports. */
	public static MfpDevice startDevice(File jobs) throws Exception {
		MfpDevice device = new MfpDevice("127.0.0.1", jobs, "alice", "secret", 0, 0);
		// System properties stay set for the whole JVM, so each new device overwrites the previous
		// device's ports.
		System.setProperty("mfp.rawPort", String.valueOf(device.rawPort()));
		System.setProperty("mfp.httpPort", String.valueOf(device.httpPort()));
		return device;
	}

	/** Puts the phone on 127.0.0.1's /24 and starts a second device stand-in on 127.0.0.2 with the first one's ports. */
	public static MfpDevice startNeighbour(File jobs, MfpDevice first) throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName("127.0.0.1"));
		// It uses the first device's ports, so the single pair of port properties reaches both
		// addresses.
		return new MfpDevice("127.0.0.2", jobs, "alice", "secret", first.rawPort(), first.httpPort());
	}

	@After
	public void stop() throws Exception {
		device.stop();
	}

	private JSONObject call(String action, Object... args) throws Exception {
		return new JSONObject(bridge.call("Mfp", action, new JSONArray(Arrays.asList(args)).toString()).text());
	}

	private static String job(String path) throws Exception {
		// Wraps the path the way the plugin's print parameter nests it, for example
		// {"PrintParam":{"KMPFMfpPrintParam":{"printFilePath":"/tmp/a.pdf"}}}.
		return new JSONObject().put("PrintParam", new JSONObject().put("KMPFMfpPrintParam", new JSONObject().put("printFilePath", path))).toString();
	}

	@Test
	public void printSendsTheFileToTheDeviceUnlessCancelledOrMissing() throws Exception {
		File document = folder.newFile("document.pdf");
		Files.write(document.toPath(), "%PDF-1.4 page".getBytes());
		// The arguments are the job JSON, an empty string and the job id; the device saves job-1
		// as job-1.prn.
		assertEquals(0, call("print", job(document.getPath()), "", "job-1").getInt("errorCode"));
		File saved = new File(jobs, "job-1.prn");
		// The answer can come before the data is stored, so this polls for up to 500 × 10 ms = 5
		// s.
		for (int i = 0; i < 500 && !saved.exists(); i++) {
			Thread.sleep(10);
		}
		assertArrayEquals(Files.readAllBytes(document.toPath()), Files.readAllBytes(saved.toPath()));

		// A cancel sent before the print it names still applies, so job-2 answers -3.
		bridge.exec("Mfp", "cancel", "[\"job-2\"]");
		assertEquals(-3, call("print", job(document.getPath()), "", "job-2").getInt("errorCode"));
		// A missing file answers -9.
		assertEquals(-9, call("print", job(folder.getRoot() + "/missing.pdf"), "", "job-3").getInt("errorCode"));
		// Only job-1.prn exists, so neither the cancelled job nor the missing one left anything
		// behind.
		assertEquals(1, jobs.list().length);
	}

	@Test
	public void aCancelBreaksOffAPrintWhileItsDataIsSent() throws Exception {
		File document = folder.newFile("large.pdf");
		try (RandomAccessFile large = new RandomAccessFile(document, "rw")) {
			// 64L << 20 = 67,108,864 bytes, large enough that sending is still under way when the
			// cancel arrives.
			large.setLength(64L << 20);
		}
		String print = bridge.exec("Mfp", "print", new JSONArray().put(job(document.getPath())).put("").put("job-1").toString());
		File receiving = new File(jobs, "job-1.prn.part");
		// Waits until the device's .part file has some data, so the cancel lands mid-transfer.
		for (int i = 0; i < 1000 && receiving.length() == 0; i++) {
			Thread.sleep(1);
		}
		bridge.exec("Mfp", "cancel", "[\"job-1\"]");
		// The print's answer is awaited only after the cancel, and it must be -3.
		assertEquals(-3, new JSONObject(bridge.await(print).text()).getInt("errorCode"));
		File saved = new File(jobs, "job-1.prn");
		for (int i = 0; i < 500 && !saved.exists(); i++) {
			Thread.sleep(10);
		}
		// The stored file holds some but not all of the data, so the send stopped partway.
		assertTrue(saved.length() > 0 && saved.length() < document.length());
	}

	@Test
	public void theSocketSendsTheGivenLengthClosesTheFileItSentAndGivesUpAConnectAtItsTimeout() throws Exception {
		File document = folder.newFile("document.pdf");
		Files.write(document.toPath(), "%PDF".getBytes());
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			TcpSocket socket = new TcpSocket();
			assertTrue(socket.connectToHost("127.0.0.1", listener.getLocalPort(), 1, false));
			try (Socket peer = listener.accept()) {
				// With these arguments writeData puts "ab" on the wire, as the final check shows.
				socket.writeData("abc".getBytes(), 1, 2);
				assertTrue(socket.writeFileAndFlush(document.getPath(), 1, document.length()));
				socket.disconnect();
				// After disconnect the peer reads to the end of the stream: "ab", then the four
				// file bytes.
				assertEquals("ab%PDF", new String(peer.getInputStream().readAllBytes()));
			}
			// No open descriptor of this process points at the document, so the file was closed
			// after it was sent.
			for (File fd : new File("/proc/self/fd").listFiles()) {
				assertNotEquals(document.getCanonicalPath(), fd.getCanonicalPath());
			}

			// A listener whose queue is full answers no further connect, as a host that is not there.
			try (Socket first = new Socket("127.0.0.1", listener.getLocalPort());
					Socket second = new Socket("127.0.0.1", listener.getLocalPort())) {
				long start = System.currentTimeMillis();
				// The connect must fail rather than hang.
				assertFalse(new TcpSocket().connectToHost("127.0.0.1", listener.getLocalPort(), 1, false));
				// It must also give up in under 5 s.
				assertTrue(System.currentTimeMillis() - start < 5000);
			}
		}
	}

	@Test
	public void scanWritesTheDevicesImageUnderTheDbPath() throws Exception {
		JSONObject answer = call("scan", "{}", "", "{}");
		assertEquals(0, answer.getInt("errorCode"));
		byte[] image = Files.readAllBytes(new File(answer.getString("path")).toPath());
		// Every JPEG file opens with 0xFF 0xD8, so the scanned image is a JPEG.
		assertEquals((byte) 0xFF, image[0]);
		assertEquals((byte) 0xD8, image[1]);
	}

	@Test
	public void loginIsAcceptedOnlyWithTheDevicesUserAndPassword() throws Exception {
		// The arguments are user, an empty string and password. The device's pair answers 0 and a
		// wrong password answers -7.
		assertEquals(0, call("login", "alice", "", "secret").getInt("errorCode"));
		assertEquals(-7, call("login", "alice", "", "wrong").getInt("errorCode"));
	}

	@Test
	public void menusAnswerTheDefaultSettingAndTheFavouritesOfTheirKind() throws Exception {
		assertEquals(0, call("saveDefaultSetting", "{\"copies\":2}").getInt("errorCode"));
		// Only parseable JSON is stored; text that is not a setting answers -9.
		assertEquals(-9, call("saveDefaultSetting", "not a setting").getInt("errorCode"));
		// The arguments are menu kind (0 print, 1 scan, as the lists below show), operation, item
		// number, name, a flag and the setting. Operation 1 adds the favourite and answers its
		// itemNo.
		int printItem = call("controlFavoriteSettingDb", 0, 1, 0, "Two copies", true, "{\"copies\":2}").getInt("itemNo");
		call("controlFavoriteSettingDb", 1, 1, 0, "Grey scan", true, "{\"colorMode\":\"grey\"}");

		JSONObject printMenu = call("getPrintMenuList");
		assertEquals(2, printMenu.getJSONObject("defaultSetting").getInt("copies"));
		assertEquals("Two copies", printMenu.getJSONArray("favorites").getJSONObject(0).getString("settingName"));
		// The scan favourite does not appear in the print menu.
		assertEquals(1, printMenu.getJSONArray("favorites").length());
		assertEquals("Grey scan", call("getScanMenuList").getJSONArray("favorites").getJSONObject(0).getString("settingName"));

		// Operation 3 removes the item and operation 0 lists what is left, which is now nothing.
		// Removing the item again answers -9.
		assertEquals(0, call("controlFavoriteSettingDb", 0, 3, printItem, "", false, "").getInt("errorCode"));
		assertEquals(0, call("controlFavoriteSettingDb", 0, 0, 0, "", false, "").getJSONArray("favorites").length());
		assertEquals(-9, call("controlFavoriteSettingDb", 0, 3, printItem, "", false, "").getInt("errorCode"));
	}

	@Test
	public void authSettingAndDisplayNameAreStoredForTheDevice() throws Exception {
		assertEquals(0, call("saveAuthSetting", 1, "alice", "secret", "sales").getInt("errorCode"));
		assertEquals(0, call("saveDisplayName", 1, "Alice").getInt("errorCode"));
		JSONObject auth = call("getAuthSetting").getJSONObject("authSetting");
		assertEquals("alice", auth.getString("authID"));
		// Display names are keyed by the number given to saveDisplayName, written as a string.
		assertEquals("Alice", auth.getJSONObject("displayNames").getString("1"));
	}

	@Test
	public void prohibitedCombinationsComeFromTheRuleTable() throws Exception {
		JSONObject answer = call("getProhibitCombCheckResults", "", "", "{\"duplex\":true,\"paperType\":\"envelope\"}", "{}");
		// duplex true with paperType envelope is one listed pair. With duplex false nothing is
		// listed, and a setting that is not JSON answers -9.
		assertEquals("[[\"duplex\",\"paperType\"]]", answer.getJSONArray("prohibited").toString());
		answer = call("getProhibitCombCheckResults", "", "", "{\"duplex\":false,\"paperType\":\"envelope\"}", "{}");
		assertEquals(0, answer.getJSONArray("prohibited").length());
		assertEquals(-9, call("getProhibitCombCheckResults", "", "", "not a setting", "{}").getInt("errorCode"));
	}
}
