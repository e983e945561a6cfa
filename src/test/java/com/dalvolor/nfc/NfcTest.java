/*
 * Drives the Nfc plugin through the bridge while the test plays every outside part. It enables
 * foreground dispatch checks on the shadow NfcAdapter, delivers tag touches with
 * controller.newIntent, answers IsoDep commands through MfpTag's shared static memory, and sends
 * card-reader APDUs straight to NfcCardReaderService. Tag reads arrive as repeated answers on the
 * one callback id that startNfcRead returns, so each test takes events in the order the plugin
 * sends them. Payloads are encrypted and decrypted with NativeLibrary and the keys below.
 */
package com.dalvolor.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.cardemulation.HostApduService;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.dalvolor.mobileprint.Bridge;
import com.dalvolor.mobileprint.R;
import com.dalvolor.osnativefuncs.PrintRangeSettingActivity;
import com.kmbt.pagescopemobile.NativeLibrary;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * The Nfc plugin through MainActivity and the bridge. The test is the phone's NFC (foreground
 * dispatch of tag intents), the MFP's tag (MfpTag) and the card reader that talks to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {
	/** The keys of NfcManager (tag payload), TagWriter (written data) and IcCardAuthenticator (reply). */
	private static final String TAG_KEY = "E266EBC54EC9119D52020D6A5346A24BE202BCDC7106D0E4AA3841FB040126F6047659C5F0B176693CBCCEA4E0443946";
	private static final String WRITE_KEY = "E266BBD3EBA56246FD35D813AF9700935A6EC70EBEC805C1A8212225B8C973CD330B47ACC34D0FCB34AAF8F688544934";
	private static final String READER_KEY = "C44E7107B50DA23E3EB7D5D99D7A636A02A55B654D79D905B375303455DA9503754C9F25FC13EE79CC1CFEF8F2827EE5";
	/**
	 * 32 ASCII bytes: what MfpTag puts at address 0 for the plugin, and what the card reader test
	 * writes with Lc 0x20.
	 */
	private static final byte[] CHALLENGE = "0123456789abcdefghijklmnopqrstuv".getBytes();

	private Bridge bridge;
	/**
	 * One mock tag offering only ISO_DEP, reused for every touch. Each tech needs an extras
	 * Bundle, here an empty one.
	 */
	private final Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { TagTechnology.ISO_DEP },
			new Bundle[] { new Bundle() }, 0);

	@Before
	public void setUp() throws Exception {
		// With the NFC feature declared, the app sees a device with NFC, and nfc() has an adapter
		// to inspect.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// MfpTag's static state outlives a test, so it is reset before a new Bridge starts
		// MainActivity.
		Arrays.fill(MfpTag.memory, (byte) 0);
		MfpTag.hold = null;
		MfpTag.challenge = CHALLENGE;
		bridge = new Bridge();
	}

	/**
	 * Parses the first answer of a plain call as JSON.
	 */
	private JSONObject call(String service, String action, String args) throws Exception {
		return new JSONObject(bridge.call(service, action, args).text());
	}

	/**
	 * Takes the next answer sent to the callback id reads. One callback carries many tag events in
	 * turn.
	 */
	private JSONObject event(String reads) throws Exception {
		return new JSONObject(bridge.await(reads).text());
	}

	private static ShadowNfcAdapter nfc() {
		return shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
	}

	/** Starts reading; returns the callback that the tag events come to. */
	private String startReading() throws Exception {
		// exec returns the callback id without waiting. Its first answer, errorCode 1, confirms
		// that reading began, and by then foreground dispatch must target MainActivity.
		String reads = bridge.exec("Nfc", "startNfcRead", "[]");
		assertEquals(1, event(reads).getInt("errorCode"));
		assertSame(bridge.activity, nfc().getEnabledActivity());
		return reads;
	}

	/** tagId and its text, encrypted after the line, as the MFP's tag holds them; a null text is none. */
	private static byte[] payload(String tagId, String text) throws Exception {
		// The layout is the tag id, a newline, then the text encrypted with TAG_KEY. With a null
		// text only the id and newline are written.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write((tagId + "\n").getBytes());
		if (text != null) {
			out.write(new NativeLibrary().EncryptPassWordBinary(TAG_KEY, text));
		}
		return out.toByteArray();
	}

	/** What foreground dispatch sends the enabled activity for a touched tag; a null tagId has no NDEF. */
	private Intent touch(String action, String tagId, String text) throws Exception {
		// Copies the intent that enableForegroundDispatch saved in its PendingIntent, so the touch
		// reaches the activity as the system's would.
		Intent intent = new Intent(shadowOf(nfc().getIntent()).getSavedIntent()).setAction(action)
				.putExtra(NfcAdapter.EXTRA_TAG, tag);
		if (tagId != null) {
			// The payload goes into one MIME record of type application/octet-stream with an empty
			// id.
			NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/octet-stream".getBytes(),
					new byte[0], payload(tagId, text));
			intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(record) });
		}
		return intent;
	}

	private void assertEvent(JSONObject event, int errorCode, int action, String tagId, String data) throws Exception {
		assertEquals(errorCode, event.getInt("errorCode"));
		assertEquals(action, event.getInt("action"));
		// A null fallback lets an absent key compare equal to an expected null.
		assertEquals(tagId, event.optString("tagId", null));
		assertEquals(data, event.optString("data", null));
	}

	@Test
	public void initializeNfcStateAndCardreaderAuthenticate() throws Exception {
		assertEquals(0, call("Nfc", "initialize", "[]").getInt("errorCode"));
		assertEquals(1, call("Nfc", "getNfcState", "[]").getInt("state"));
		// getNfcState follows Robolectric's hardware flag: 1 while it is present, 0 once it is
		// cleared.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		assertEquals(0, call("Nfc", "getNfcState", "[]").getInt("state"));
		// The expected code depends on the argument: 0 gives errorCode 1, and 1 gives 2.
		assertEquals(1, call("Nfc", "cardreaderAuthenticate", "[0]").getInt("errorCode"));
		assertEquals(2, call("Nfc", "cardreaderAuthenticate", "[1]").getInt("errorCode"));
	}

	@Test
	public void startNfcReadReportsEachTagUntilStopped() throws Exception {
		String reads = startReading();
		// Each touch is a separate event with errorCode 2. A full payload gives action 3 with the
		// id and decrypted text. A payload without text gives action 2 with neither field. A tag
		// with no NDEF message gives action 101.
		bridge.controller.newIntent(touch(NfcAdapter.ACTION_NDEF_DISCOVERED, "PSM00-001", "user:pass"));
		assertEvent(event(reads), 2, 3, "PSM00-001", "user:pass");
		bridge.controller.newIntent(touch(NfcAdapter.ACTION_NDEF_DISCOVERED, "PSM00-001", null));
		assertEvent(event(reads), 2, 2, null, null);
		bridge.controller.newIntent(touch(NfcAdapter.ACTION_TECH_DISCOVERED, null, null));
		assertEvent(event(reads), 2, 101, null, null);
		// Stopping must turn foreground dispatch off for the same activity.
		assertEquals(0, call("Nfc", "stopNfcRead", "[]").getInt("errorCode"));
		assertSame(bridge.activity, nfc().getDisabledActivity());
	}

	@Test
	public void getAdditionalInfoReadsTheTagOverIsoDep() throws Exception {
		String reads = startReading();
		// Before any tag is touched, the call still answers 3. The failure arrives on the reads
		// callback as -4 with action -1001.
		assertEquals(3, call("Nfc", "getAdditionalInfo", "[]").getInt("errorCode"));
		assertEvent(event(reads), -4, -1001, null, null);

		// A 400-character text makes info longer than one READ BINARY here can return, since a
		// length byte stops at 255. The two-byte length at address 0 then has a nonzero high byte,
		// and the plugin needs several reads.
		char[] text = new char[400];
		Arrays.fill(text, 'i');
		MfpTag.info = payload("RA00-002", new String(text));
		// A tag must be touched before getAdditionalInfo. Its own event is taken and dropped, so
		// the next event is the info, with errorCode 4 and action 4.
		bridge.controller.newIntent(touch(NfcAdapter.ACTION_NDEF_DISCOVERED, "PSM00-001", "user"));
		event(reads);
		assertEquals(3, call("Nfc", "getAdditionalInfo", "[]").getInt("errorCode"));
		assertEvent(event(reads), 4, 4, "RA00-002", new String(text));
	}

	@Test
	public void sendAuthenticateDataWritesAndCancelStopsOnlyThatWrite() throws Exception {
		String reads = startReading();
		bridge.controller.newIntent(touch(NfcAdapter.ACTION_NDEF_DISCOVERED, "PSM00-001", "user"));
		event(reads);

		// The held latch keeps the write thread blocked in transceive, so cancel arrives
		// mid-write. Counting it down lets that write finish as cancelled, -6 with action 301.
		MfpTag.hold = new CountDownLatch(1);
		assertEquals(5, call("Nfc", "sendAuthenticateData", "[\"secret\"]").getInt("errorCode"));
		assertEquals(0, call("Nfc", "cancel", "[]").getInt("errorCode"));
		MfpTag.hold.countDown();
		assertEvent(event(reads), -6, 301, null, null);

		MfpTag.hold = null;
		// With no latch the same call writes through and ends with errorCode 6, action 0.
		assertEquals(5, call("Nfc", "sendAuthenticateData", "[\"secret\"]").getInt("errorCode"));
		assertEvent(event(reads), 6, 0, null, null);
		// A two-byte big-endian length at 0x0800: bytes 0x01 0x20 would give 288. The data follows
		// from 0x0802.
		int length = ((MfpTag.memory[0x0800] & 0xFF) << 8) | (MfpTag.memory[0x0801] & 0xFF);
		byte[] written = Arrays.copyOfRange(MfpTag.memory, 0x0802, 0x0802 + length);
		// The written data decrypts with WRITE_KEY to MfpTag's challenge followed by the password.
		// This shows the plugin reads the challenge before it writes.
		assertEquals(new String(CHALLENGE) + "secret", new NativeLibrary().DecryptPassWordBinary(WRITE_KEY, written));
	}

	@Test
	public void checkNfcReadReplaysTheTagThatTheCaptureScreenRead() throws Exception {
		// Opens the capture screen the way the page would, so the screen rather than MainActivity
		// receives the touch.
		bridge.call("OSNativeFuncs", "initialize", "[]");
		JSONObject page = new JSONObject().put("dest", RuntimeEnvironment.getApplication().getCacheDir().getPath())
				.put("url", "http://127.0.0.1/").put("caption", new JSONObject());
		String preview = bridge.exec("OSNativeFuncs", "previewWebPage", new JSONArray().put(page.toString()).toString());
		// Robolectric records the startActivityForResult but launches nothing, so the screen is
		// built below from the recorded intent.
		ShadowActivity.IntentForResult started = shadowOf(bridge.activity).getNextStartedActivityForResult();
		// The spinner selects as on a phone, after layout, where its selected view exists.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		ActivityController<PrintRangeSettingActivity> screen = Robolectric.buildActivity(PrintRangeSettingActivity.class,
				started.intent).setup();
		System.clearProperty("robolectric.useRealSpinnerSelection");
		// While shown, the capture screen holds foreground dispatch. A touch there finishes it
		// with RESULT_OK.
		assertSame(screen.get(), nfc().getEnabledActivity());
		screen.newIntent(touch(NfcAdapter.ACTION_NDEF_DISCOVERED, "PSM00-002", "user:pass"));
		assertTrue(screen.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
		// Returning the screen's result to MainActivity ends the preview call with 0 and leaves
		// the read tag with the Nfc plugin.
		shadowOf(bridge.activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen.get()).getResultIntent());
		assertEquals(0, new JSONObject(bridge.await(preview).text()).getInt("errorCode"));

		// checkNfcRead reports the stored tag, replays it as an ordinary event on the new
		// callback, and then reports nothing, so the replay happens only once.
		String reads = startReading();
		assertTrue(call("Nfc", "checkNfcRead", "[]").getBoolean("isReadDataExisting"));
		assertEvent(event(reads), 2, 3, "PSM00-002", "user:pass");
		assertFalse(call("Nfc", "checkNfcRead", "[]").getBoolean("isReadDataExisting"));
	}

	/**
	 * Two hex digits per byte, with an odd last digit dropped: "9000" gives {0x90, 0x00}.
	 */
	private static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static byte[] concat(byte[] first, byte[] second) {
		byte[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	@Test
	public void cardReaderServiceAuthenticatesWhenOnAndRefusesWhenOff() throws Exception {
		// The manifest must declare NfcCardReaderService as the package's HostApduService behind
		// BIND_NFC_SERVICE. Its meta-data XML must hold an aid-filter, and the empty loop skips
		// ahead to the first one.
		PackageManager pm = bridge.activity.getPackageManager();
		ResolveInfo info = pm.resolveService(new Intent(HostApduService.SERVICE_INTERFACE).setPackage(bridge.activity.getPackageName()),
				PackageManager.GET_META_DATA);
		assertEquals(NfcCardReaderService.class.getName(), info.serviceInfo.name);
		assertEquals("android.permission.BIND_NFC_SERVICE", info.serviceInfo.permission);
		XmlResourceParser xml = bridge.activity.getResources().getXml(info.serviceInfo.metaData.getInt(HostApduService.SERVICE_META_DATA));
		while (xml.next() != XmlPullParser.END_DOCUMENT && !"aid-filter".equals(xml.getName())) {
		}
		assertEquals("D3921000750001", xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name"));

		// The service reads its on/off setting and the reader id from the store that NVDataManager
		// writes.
		bridge.call("NVDataManager", "putInt", "[\"CardreaderAuthSetting\",1]");
		bridge.call("NVDataManager", "putString", "[\"CardreaderID\",\"reader-7\"]");
		NfcCardReaderService service = Robolectric.buildService(NfcCardReaderService.class).create().get();
		byte[] ok = hex("9000");
		// The reader's order is SELECT by that AID, SELECT of file 0001, then UPDATE BINARY of the
		// 32-byte challenge. Each of these steps answers 9000.
		assertArrayEquals(ok, service.processCommandApdu(hex("00A4040007D392100075000100"), null));
		assertArrayEquals(ok, service.processCommandApdu(hex("00A4000C020001"), null));
		assertArrayEquals(ok, service.processCommandApdu(concat(hex("00D6000020"), CHALLENGE), null));
		// READ BINARY returns data followed by 9000. The data decrypts with READER_KEY to the
		// challenge plus the reader id.
		byte[] reply = service.processCommandApdu(hex("00B0000000"), null);
		assertArrayEquals(ok, Arrays.copyOfRange(reply, reply.length - 2, reply.length));
		assertEquals(new String(CHALLENGE) + "reader-7",
				new NativeLibrary().DecryptPassWordBinary(READER_KEY, Arrays.copyOf(reply, reply.length - 2)));
		// A successful authentication counts once in the analytics counter that NVDataManager
		// reads back.
		assertEquals("1", bridge.call("NVDataManager", "getInt", "[\"analyticsDataCardReaderAuthCount\",0]").text());

		// Deactivation ends the session, so the next SELECT starts fresh and meets the setting
		// that is now off.
		bridge.call("NVDataManager", "putInt", "[\"CardreaderAuthSetting\",0]");
		service.onDeactivated(HostApduService.DEACTIVATION_DESELECTED);
		Uri buzzer = Uri.parse("android.resource://" + bridge.activity.getPackageName() + "/" + R.raw.buzzer0002);
		// ShadowMediaPlayer needs media info, 250 ms long, for the buzzer's data source before a
		// player for it can play. The listener captures the player the service creates.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service, buzzer), new ShadowMediaPlayer.MediaInfo(250, 0));
		MediaPlayer[] sound = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = player);
		// With the setting off, SELECT is refused with 6A81, the buzzer is playing, and a toast
		// states the reason.
		assertArrayEquals(hex("6A81"), service.processCommandApdu(hex("00A4040007D392100075000100"), null));
		assertTrue(sound[0].isPlaying());
		assertEquals("The IC Card Authentication Setting is OFF.", ShadowToast.getTextOfLatestToast());
	}
}
