/*
 * Calls both KmDecrypt actions through the bridge and checks that neither gives back readable
 * content.
 */
package com.dalvolor.mfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalvolor.mobileprint.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's hidden assets and strings stay hidden: no key and no decoder are given here. */
@RunWith(RobolectricTestRunner.class)
public class KmDecryptTest {
	@Test
	public void decryptAnswersWithoutPlaintext() throws Exception {
		Bridge bridge = new Bridge();
		Bridge.Answer answer = bridge.call("KmDecrypt", "decrypt", "[[\"www/index.html\"]]");
		// Passes if the call fails or if its payload lacks the page text.
		assertFalse(answer.ok && answer.payload.contains("Mobile Print"));
		answer = bridge.call("KmDecrypt", "decryptWithKMAesLib", "[\"0123456789ABCDEF\"]");
		// N is the payload letter for null, so this action answers with no value.
		assertEquals("N", answer.payload);
	}
}
