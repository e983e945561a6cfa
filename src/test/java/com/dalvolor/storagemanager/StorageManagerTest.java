/*
 * Drives the StorageManager plugin through the bridge. Every test starts with initialize and
 * expects errorCode 0, then creates temp folders named with a number, a hyphen and more text, and
 * checks that deleting and cleaning reach only into the temp root. Deletions finish after their
 * call returns, so those tests poll with awaitGone before asserting.
 */
package com.dalvolor.storagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvolor.mobileprint.Bridge;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {
	private Bridge bridge;

	@Before
	public void start() throws Exception {
		bridge = new Bridge();
		// initialize takes one empty-string argument and answers JSON with an errorCode.
		assertEquals(0, new JSONObject(bridge.call("StorageManager", "initialize", "[\"\"]").text()).getInt("errorCode"));
	}

	private File createTempFolder() throws Exception {
		JSONObject answer = new JSONObject(bridge.call("StorageManager", "createTempFolder", "[]").text());
		assertEquals(0, answer.getInt("errorCode"));
		// The key is "Path" with a capital P.
		return new File(answer.getString("Path"));
	}

	private static void awaitGone(File file) throws InterruptedException {
		// Polls every 10 ms up to 500 times, about five seconds. It returns quietly on timeout,
		// and the caller's assertion reports the failure.
		for (int i = 0; i < 500 && file.exists(); i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void logRootIsTheLogFolderOfTheAppsFiles() throws Exception {
		File root = new File(bridge.call("StorageManager", "getLogFileRootPath", "[]").text());
		assertEquals("log", root.getName());
		assertTrue(root.isDirectory());
	}

	@Test
	public void tempFoldersAreNewAndNamedByDay() throws Exception {
		File folder = createTempFolder();
		// The name must be digits, a hyphen, then at least one character. The old-folder test
		// relies on this pattern.
		assertTrue(folder.isDirectory() && folder.getName().matches("\\d+-.+"));
		// Existence comes back as the strings "1" and "0".
		assertEquals("1", bridge.call("StorageManager", "isTempFileExisting", "[\"" + folder + "\"]").text());
		assertEquals("0", bridge.call("StorageManager", "isTempFileExisting", "[\"" + folder + "-gone\"]").text());
	}

	@Test
	public void deleteTempFilesDeletesOnlyInsideTheTempRoot() throws Exception {
		File folder = createTempFolder();
		File temp = new File(folder, "page.jpg");
		// This file sits beside the temp root, two levels above the temp file, so it is outside
		// the root.
		File outside = new File(folder.getParentFile().getParentFile(), "keep.txt");
		assertTrue(temp.createNewFile() && outside.createNewFile());
		// The call names both files, but only the one inside the temp root goes, and with true its
		// emptied folder goes as well.
		bridge.call("StorageManager", "deleteTempFiles", "[[\"" + temp + "\",\"" + outside + "\"],true]");
		awaitGone(folder);
		assertTrue(!temp.exists() && !folder.exists() && outside.exists());
	}

	@Test
	public void cleanOldTempFilesRemovesFoldersOfEarlierDays() throws Exception {
		File today = createTempFolder();
		// "1-old" follows the same pattern with a smaller number than today's folder.
		File old = new File(today.getParentFile(), "1-old");
		assertTrue(old.mkdirs() && new File(old, "page.jpg").createNewFile());
		bridge.call("StorageManager", "cleanOldTempFiles", "[]");
		awaitGone(old);
		assertTrue(!old.exists() && today.exists());
	}

	@Test
	public void sampleAsyncMethodAnswersLater() throws Exception {
		// The answer comes later through the same call and echoes the key it was given.
		JSONObject answer = new JSONObject(bridge.call("StorageManager", "sampleAsyncMethod", "[\"key-1\"]").text());
		assertEquals(0, answer.getInt("errorCode"));
		assertEquals("key-1", answer.getString("key"));
	}
}
