/*
 * Starts MainActivity through Bridge and checks that PluginCommons.initialize answers with
 * errorCode 0 for a list of two ids, and with -9 both for an empty list and for text that is not a
 * list.
 */
package com.dalvolor.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsAndPluginCommonsInitializeAnswersThroughTheBridge() throws Exception {
		Bridge bridge = new Bridge();
		assertFalse(bridge.activity.isFinishing());
		// The single argument is a string that holds a JSON array, so the ids are escaped twice.
		// The page passes the list as text, and the plugin parses it itself.
		Bridge.Answer answer = bridge.call("PluginCommons", "initialize", "[\"[\\\"uuid-1\\\",\\\"uuid-2\\\"]\"]");
		assertEquals(0, new JSONObject(answer.text()).getInt("errorCode"));
		answer = bridge.call("PluginCommons", "initialize", "[\"[]\"]");
		assertEquals(-9, new JSONObject(answer.text()).getInt("errorCode"));
		answer = bridge.call("PluginCommons", "initialize", "[\"not a list\"]");
		assertEquals(-9, new JSONObject(answer.text()).getInt("errorCode"));
	}
}
