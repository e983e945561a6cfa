/*
 * Drives the Logger plugin through the bridge. An empty server is refused with a negative code, a
 * given address is accepted, and a written line then ends up in log.txt under the storage
 * manager's log root.
 */
package com.dalvolor.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvolor.mobileprint.Bridge;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
	@Test
	public void initializeNeedsAServerAndWriteAppendsUnderTheLogRoot() throws Exception {
		Bridge bridge = new Bridge();
		// StorageManager is initialized first so that its log root path can be asked for.
		bridge.call("StorageManager", "initialize", "[\"\"]");
		String root = bridge.call("StorageManager", "getLogFileRootPath", "[]").text();
		assertTrue(new JSONObject(bridge.call("Logger", "initialize", "[\"\"]").text()).getInt("errorCode") < 0);
		assertEquals(0, new JSONObject(bridge.call("Logger", "initialize", "[\"127.0.0.1\"]").text()).getInt("errorCode"));
		// exec does not wait for an answer, so the file read right after it relies on write having
		// finished within the call.
		bridge.exec("Logger", "write", "[\"printed page 1\"]");
		assertTrue(new String(Files.readAllBytes(new File(root, "log.txt").toPath())).contains("printed page 1\n"));
	}
}
