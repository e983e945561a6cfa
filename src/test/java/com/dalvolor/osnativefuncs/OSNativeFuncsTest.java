/*
 * Exercises OSNativeFuncs and NVDataManager through the bridge on a MainActivity started with a
 * chosen launch intent. The test does the system's part: it reads the intents the plugin starts
 * from the shadow activity, answers them with receiveResult, and then waits on the callback id
 * that exec returned. Files come from a temporary folder. The legacy-folder test instead works at
 * a fixed path read from OSNativeFuncsProxy and removes what it made.
 */
package com.dalvolor.osnativefuncs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.text.SpannableString;

import com.dalvolor.mobileprint.Bridge;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** OSNativeFuncs through MainActivity and the Cordova bridge; the test does the system's part. */
@RunWith(RobolectricTestRunner.class)
public class OSNativeFuncsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds the usual argument: a JSON array with one element, an object serialized to a string.
	 * For example, arg("dest", "/d") gives ["{\"dest\":\"/d\"}"].
	 */
	static String arg(String key, Object value) throws Exception {
		return new JSONArray().put(new JSONObject().put(key, value).toString()).toString();
	}

	static JSONObject call(Bridge bridge, String action, String args) throws Exception {
		return new JSONObject(bridge.call("OSNativeFuncs", action, args).text());
	}

	/**
	 * Every use of the plugin here starts after initialize has answered 0.
	 */
	static Bridge started(Intent intent) throws Exception {
		Bridge bridge = new Bridge(intent);
		assertEquals(0, call(bridge, "initialize", "[]").getInt("errorCode"));
		return bridge;
	}

	File file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void startModes() throws Exception {
		// The launch intent picks the mode: ACTION_MAIN gives Normal, a shared URL gives Web with
		// that url, and other shared text gives Print.
		assertEquals("Normal", call(started(new Intent(Intent.ACTION_MAIN)), "getAppStartMode", "[]").getString("mode"));

		// Shared text arrives as a CharSequence, styled or not
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, new SpannableString("http://127.0.0.1/page"));
		JSONObject web = call(started(send), "getAppStartMode", "[]");
		assertEquals("Web", web.getString("mode"));
		assertEquals("http://127.0.0.1/page", web.getString("url"));

		Intent text = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "just words");
		assertEquals("Print", call(started(text), "getAppStartMode", "[]").getString("mode"));

		Bridge scan = new Bridge(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
		// The calling activity is set before initialize, so Scan mode can report the asker's class
		// name as appname.
		shadowOf(scan.activity).setCallingActivity(new ComponentName("com.other", "com.other.Asker"));
		call(scan, "initialize", "[]");
		JSONObject mode = call(scan, "getAppStartMode", "[]");
		assertEquals("Scan", mode.getString("mode"));
		assertEquals("com.other.Asker", mode.getString("appname"));
	}

	@Test
	public void getSharedContentsCopiesTheSharedFileUnderItsName() throws Exception {
		File shared = file("report.pdf", "%PDF shared");
		Uri uri = Uri.fromFile(shared);
		// The system moves EXTRA_STREAM into the ClipData when it starts the activity
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri);
		send.setClipData(ClipData.newRawUri(null, uri));
		// A second shared file of the same name is renamed before its extension
		tmp.newFolder("other");
		send.getClipData().addItem(new ClipData.Item(Uri.fromFile(file("other/report.pdf", "%PDF other"))));
		// A shared file makes the start mode Print.
		Bridge bridge = started(send);
		assertEquals("Print", call(bridge, "getAppStartMode", "[]").getString("mode"));

		File dest = tmp.newFolder("dest");
		// Both files are copied into dest in order. The first keeps its name; the second gets an
		// underscore and digits before .pdf.
		JSONObject result = call(bridge, "getSharedContents", arg("dest", dest.getPath()));
		assertEquals(0, result.getInt("errorCode"));
		JSONObject content = result.getJSONArray("SharedContents").getJSONObject(0);
		assertEquals("report.pdf", content.getString("name"));
		assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(new File(content.getString("path")).toPath()));
		JSONObject renamed = result.getJSONArray("SharedContents").getJSONObject(1);
		assertTrue(renamed.getString("name"), renamed.getString("name").matches("report_\\d+\\.pdf"));
		assertTrue(renamed.getString("path").endsWith(".pdf"));
		// An empty dest gives -1. A start without shared content gives -6, even with a valid dest.
		assertEquals(-1, call(bridge, "getSharedContents", arg("dest", "")).getInt("errorCode"));

		Bridge plain = started(new Intent(Intent.ACTION_MAIN));
		assertEquals(-6, call(plain, "getSharedContents", arg("dest", dest.getPath())).getInt("errorCode"));
	}

	@Test
	public void saveContentsAndPreviewContentStartSendAndView() throws Exception {
		// As Android does at start for an app targeting SDK 24 and above
		StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
		Bridge bridge = started(new Intent(Intent.ACTION_MAIN));
		File a = file("a.jpg", "a");
		File b = file("b.jpg", "b");
		JSONObject two = new JSONObject().put("path", new JSONArray().put(a.getPath()).put(b.getPath()));
		// saveContents sends both paths in one ACTION_SEND_MULTIPLE intent as EXTRA_STREAM, and
		// the answer waits for the activity result.
		String id = bridge.exec("OSNativeFuncs", "saveContents", arg("Contents", two));
		IntentForResult save = shadowOf(bridge.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, save.intent.getAction());
		assertEquals(2, save.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		shadowOf(bridge.activity).receiveResult(save.intent, Activity.RESULT_OK, null);
		assertEquals(0, new JSONObject(bridge.await(id).text()).getInt("errorCode"));

		// Turned on again before the second call, so previewContent also meets the policy.
		StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
		JSONObject one = new JSONObject().put("path", new JSONArray().put(a.getPath()));
		id = bridge.exec("OSNativeFuncs", "previewContent", arg("Contents", one));
		IntentForResult view = shadowOf(bridge.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
		assertEquals(Uri.fromFile(a), view.intent.getData());
		assertEquals("image/jpeg", view.intent.getType());
		// The result code does not change the answer: both RESULT_OK for the send and
		// RESULT_CANCELED for the view give 0.
		shadowOf(bridge.activity).receiveResult(view.intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, new JSONObject(bridge.await(id).text()).getInt("errorCode"));
	}

	@Test
	public void setRequestResultFinishesWithAFileProviderUri() throws Exception {
		Bridge bridge = started(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
		File scanned = new File(bridge.activity.getExternalFilesDir(null), "scan/page.pdf");
		scanned.getParentFile().mkdirs();
		Files.write(scanned.toPath(), new byte[] { 1 });
		JSONObject result = new JSONObject().put("path", new JSONArray().put(scanned.getPath()));
		// setRequestResult finishes the activity with RESULT_OK, keeps the GET_CONTENT action, and
		// grants read access.
		assertEquals(0, call(bridge, "setRequestResult", arg("Result", result)).getInt("errorCode"));
		assertTrue(bridge.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bridge.activity).getResultCode());
		Intent back = shadowOf(bridge.activity).getResultIntent();
		assertEquals(Intent.ACTION_GET_CONTENT, back.getAction());
		assertEquals("content://com.dalvolor.mobileprint.fileprovider/files/scan/page.pdf", back.getData().toString());
		assertTrue((back.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The granted URI opens through the content resolver to the same single byte.
		assertArrayEquals(new byte[] { 1 }, bridge.activity.getContentResolver().openInputStream(back.getData()).readAllBytes());

		// A result without a path still ends the request, with no file to hand back
		Bridge empty = started(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
		assertEquals(0, call(empty, "setRequestResult", arg("Result", new JSONObject().put("path", new JSONArray()))).getInt("errorCode"));
		assertTrue(empty.activity.isFinishing());
		// A result intent is still set, only without data.
		assertEquals(null, shadowOf(empty.activity).getResultIntent().getData());
	}

	@Test
	public void selectPrintAndPhotoContentsCopyWhatThePickerReturns() throws Exception {
		Bridge bridge = started(new Intent(Intent.ACTION_MAIN));
		File dest = tmp.newFolder("picked");
		File one = file("one.txt", "first");
		File two = file("two.txt", "second");
		// selectPrintContents asks for any type with GET_CONTENT. The picker's answer arrives as
		// ClipData with two file URIs, which are copied in order under their names.
		String id = bridge.exec("OSNativeFuncs", "selectPrintContents", arg("dest", dest.getPath()));
		IntentForResult pick = shadowOf(bridge.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("*/*", pick.intent.getType());
		ClipData clip = ClipData.newRawUri(null, Uri.fromFile(one));
		clip.addItem(new ClipData.Item(Uri.fromFile(two)));
		Intent picked = new Intent();
		picked.setClipData(clip);
		shadowOf(bridge.activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		JSONArray copies = new JSONObject(bridge.await(id).text()).getJSONArray("PrintContents");
		assertEquals(2, copies.length());
		assertEquals("two.txt", copies.getJSONObject(1).getString("name"));
		assertEquals("second", new String(Files.readAllBytes(new File(copies.getJSONObject(1).getString("path")).toPath())));

		id = bridge.exec("OSNativeFuncs", "selectPhotoContents", arg("dest", dest.getPath()));
		pick = shadowOf(bridge.activity).getNextStartedActivityForResult();
		assertEquals("image/*", pick.intent.getType());
		shadowOf(bridge.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals(-2, new JSONObject(bridge.await(id).text()).getInt("errorCode"));
	}

	@Test
	public void finishApplication() throws Exception {
		Bridge bridge = started(new Intent(Intent.ACTION_MAIN));
		assertEquals(0, call(bridge, "finishApplication", "[]").getInt("errorCode"));
		assertTrue(bridge.activity.isFinishing());
	}

	@Test
	public void legacySharedFolderIsFoundAndImported() throws Exception {
		// PATH is a private static of OSNativeFuncsProxy, read by reflection. The loop climbs to
		// the highest ancestor that does not exist yet, so the finally block deletes only folders
		// this test creates.
		Field path = OSNativeFuncsProxy.class.getDeclaredField("PATH");
		path.setAccessible(true);
		File legacy = new File((String) path.get(null));
		File made = legacy;
		while (!made.getParentFile().exists()) {
			made = made.getParentFile();
		}
		Bridge bridge = new Bridge();
		try {
			// Both calls answer plain text, not JSON. With no folder, the check gives false and
			// the import gives 0.
			assertEquals("false", bridge.call("OSNativeFuncs", "isExistSharedFolder", "[]").text());
			assertEquals("0", bridge.call("OSNativeFuncs", "importDataTo", "[\"file:///nowhere/\"]").text());
			new File(legacy, "docs").mkdirs();
			Files.write(new File(legacy, "docs/a:b.pdf").toPath(), "doc".getBytes());
			Files.write(new File(legacy, "note.txt").toPath(), "note".getBytes());
			assertEquals("true", bridge.call("OSNativeFuncs", "isExistSharedFolder", "[]").text());
			// A copy that fails, here into a file where a folder should be, fails the import
			assertEquals("0", bridge.call("OSNativeFuncs", "importDataTo", "[\"file://" + file("plain", "x") + "/\"]").text());

			// Into a real folder the import gives 1. A colon in a file name becomes an underscore,
			// and an existing file is kept while the imported one is named with (1) before its
			// extension.
			File dest = tmp.newFolder("imported");
			Files.write(new File(dest, "note.txt").toPath(), "mine".getBytes());
			assertEquals("1", bridge.call("OSNativeFuncs", "importDataTo", "[\"file://" + dest.getPath() + "/\"]").text());
			assertEquals("doc", new String(Files.readAllBytes(new File(dest, "docs/a_b.pdf").toPath())));
			assertEquals("mine", new String(Files.readAllBytes(new File(dest, "note.txt").toPath())));
			assertEquals("note", new String(Files.readAllBytes(new File(dest, "note(1).txt").toPath())));
		} finally {
			// Reverse path order deletes children before the folders that hold them.
			try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(made.toPath())) {
				all.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
		assertFalse(legacy.exists());
	}

	@Test
	public void nvDataManagerPutsAndGetsStringsAndInts() throws Exception {
		Bridge bridge = new Bridge();
		// Puts answer 1. Gets return the stored value, or the given default for a missing key.
		assertEquals("1", bridge.call("NVDataManager", "putString", "[\"server\",\"127.0.0.1\"]").text());
		assertEquals("127.0.0.1", bridge.call("NVDataManager", "getString", "[\"server\",\"none\"]").text());
		assertEquals("1", bridge.call("NVDataManager", "putInt", "[\"copies\",3]").text());
		assertEquals("3", bridge.call("NVDataManager", "getInt", "[\"copies\",1]").text());
		assertEquals("none", bridge.call("NVDataManager", "getString", "[\"missing\",\"none\"]").text());
		assertEquals("7", bridge.call("NVDataManager", "getInt", "[\"missing\",7]").text());
	}
}
