/*
 * Starts MainActivity and makes one PluginCommons.initialize call with a one-id list. It prints
 * the activity's class name and the answer without asserting anything, so a run shows what the
 * bridge returns.
 */
package com.dalvolor.mobileprint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity under Robolectric, with one plugin called through the host's bridge as the
 * page would call it. Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		Bridge bridge = new Bridge();
		System.out.println("MainActivity started: " + bridge.activity.getClass().getName());
		System.out.println("PluginCommons.initialize -> " + bridge.call("PluginCommons", "initialize", "[\"[\\\"app-1\\\"]\"]"));
	}
}
