/*
 * Robolectric routes IsoDep.transceive here, so plugin code that drives a tag gets answers from a
 * memory array instead of hardware. Every field is static and shared across instances and tests,
 * so NfcTest resets memory, hold and challenge before each test. A set latch blocks the calling
 * thread inside transceive until the test counts it down.
 */
package com.dalvolor.nfc;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * The MFP's side of an IsoDep tag (registered for every test in robolectric.properties): a memory
 * that UPDATE BINARY (D6) writes and READ BINARY (B0) reads at the address of P1 (low nibble) and
 * P2. Writing 01 at 0 puts the length of info at 0 and info at 0x0800; writing 00 at 0 puts the
 * 32-byte challenge at 0.
 */
@Implements(IsoDep.class)
public class MfpTag extends ShadowIsoDep {
	static final byte[] memory = new byte[0x1000];
	static byte[] info = new byte[0];
	static byte[] challenge = new byte[32];
	/** While set, each command waits until it is counted down. */
	static volatile CountDownLatch hold;

	@Implementation
	@Override
	protected byte[] transceive(byte[] apdu) throws IOException {
		try {
			if (hold != null) {
				hold.await();
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		// P1's low nibble is the high byte of a 12-bit address, so P1 08, P2 02 gives 0x0802. The
		// byte at index 4 is read unsigned, from 0 to 255.
		int address = ((apdu[2] & 0x0F) << 8) | (apdu[3] & 0xFF);
		int length = apdu[4] & 0xFF;
		if (apdu[1] == (byte) 0xB0) {
			// Copies length plus two bytes, then overwrites the last two with status 90 00. For
			// example, a read of 2 at address 0 returns memory[0], memory[1], 0x90, 0x00.
			byte[] answer = Arrays.copyOfRange(memory, address, address + length + 2);
			answer[length] = (byte) 0x90;
			answer[length + 1] = 0;
			return answer;
		}
		// Every command other than B0 is a write. A one-byte write at 0 whose data is 01 loads
		// info; any other data byte loads the challenge.
		if (address == 0 && length == 1 && apdu[5] == 1) {
			memory[0] = (byte) (info.length >> 8);
			memory[1] = (byte) info.length;
			System.arraycopy(info, 0, memory, 0x0800, info.length);
		} else if (address == 0 && length == 1) {
			System.arraycopy(challenge, 0, memory, 0, challenge.length);
		} else {
			// A plain write stores the Lc data bytes that follow the five-byte header at the
			// address. NfcTest later reads the plugin's authentication data back from 0x0800 this
			// way.
			System.arraycopy(apdu, 5, memory, address, length);
		}
		return new byte[] { (byte) 0x90, 0x00 };
	}
}
