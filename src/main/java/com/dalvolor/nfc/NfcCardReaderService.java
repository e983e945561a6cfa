/*
 * Answers card-emulation command APDUs by passing each one to an IcCardAuthenticator. The
 * authenticator is created on the first command and dropped on deactivation, so each new reader
 * session starts a fresh sequence.
 */
package com.dalvolor.nfc;

import android.annotation.SuppressLint;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

@SuppressLint("NewApi")
public class NfcCardReaderService extends HostApduService {

	private IcCardAuthenticator mCardReaderSequence;
	private static final String TAG = NfcCardReaderService.class.getSimpleName();

	private long timer = 0;

	@Override
	public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
	    if (mCardReaderSequence == null) {
			mCardReaderSequence = new IcCardAuthenticator();
		}
		return mCardReaderSequence.process(this, commandApdu);
	}

	@Override
	public void onDeactivated(int reason) {
		mCardReaderSequence = null;
	}

}
