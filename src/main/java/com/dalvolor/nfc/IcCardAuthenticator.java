/*
 * Answers one incoming APDU per call to process by walking a fixed sequence of steps. First comes
 * an INS 0xA4 command whose data must equal AUTH_CHECK_DATA, which passes only while the stored
 * CardreaderAuthSetting equals 1. Next comes a second 0xA4 command with data 00 01, then a write
 * (0xD6) carrying a 32-byte key that is encrypted with the stored CardreaderID. Last, a read
 * (0xB0) returns that ciphertext followed by 90 00 and raises a stored counter. The state field
 * carries progress between calls, and each step sets it to 9999 before checking.
 */
package com.dalvolor.nfc;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.kmbt.pagescopemobile.NativeLibrary;
import com.dalvolor.osnativefuncs.NVDataManager;

import java.io.IOException;
import java.util.Arrays;

public class IcCardAuthenticator {
	private static String LOG_TAG = IcCardAuthenticator.class.getSimpleName();

	// ステータス
	private static final byte[] SUCCESS_STATUS = new byte[] { (byte) 0x90, 0x00 };
	private static final byte[] ERROR_STATUS = new byte[] { 0x6A, (byte) 0x81 };

	private static final byte[] AUTH_CHECK_DATA = { (byte) 0xD3, (byte) 0x92, 0x10, 0x00, 0x75, 0x00, 0x01 };

	private static final byte[] STAGE_CHECK_DATA = {
		0x00,
		0x01
	};

	/**
	 * Steps 0, 1, 10 and 11 wait for the next command; 12, reached after the last step, and 9999,
	 * set on any mismatch, both fall to default. Only process assigns this field, so nothing shown
	 * returns it to 0.
	 */
	private int state = 0;
	private byte[] encryptedKey;
	private int expectedSetting = 1;
	private int defaultSetting = 0;


	public byte[] process(Context context, byte[] data) {
		// Starts from the error status 6A 81, so every path that misses a success assignment
		// returns it.
		byte[] response = buildErrorResponse();
		switch (state) {
		case 0:

			state = 9999; // 無効にしておく

			byte[] ins = ApduUtil.extractByte1(data);
			if (ins != null && ins[0] == (byte) 0xA4) {
				byte[] checkData = ApduUtil.extractData(data);
				if (Arrays.equals(AUTH_CHECK_DATA, checkData)) {
					// When the setting is off, the card still gets 6A 81, and the user hears the
					// buzzer0002 raw sound and sees a short toast, with an English fallback when
					// the localized text is missing or empty.
					if (isAuthEnabled(context)) {
						response = buildSuccessResponse();
						state = 1;
					} else {
						playSound(context, "buzzer0002");
						String msg = StringResources.getLocalizedString(
								context,
								"IDS_ALERT_IC_CARD_SETTING_OFF");
						if (TextUtils.isEmpty(msg)) {
							msg = "The IC Card Authentication Setting is OFF.";
						}
						Toast.makeText(
								context.getApplicationContext(),
								msg,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case 1:

			state = 9999; // 無効にしておく

			byte[] ins1 = ApduUtil.extractByte1(data);
			if (ins1 != null && ins1[0] == (byte) 0xA4) {
				byte[] checkData1 = ApduUtil.extractData(data);
				if (Arrays.equals(STAGE_CHECK_DATA, checkData1)) {
					response = buildSuccessResponse();
					state = 10;
				}
			}
			break;
		case 10:

			state = 9999; // 無効にしておく

			byte[] ins10 = ApduUtil.extractByte1(data);
			if (ins10 != null && ins10[0] == (byte) 0xD6) {
				byte[] key = ApduUtil.extractData(data);
				// Only a key of exactly 32 bytes goes on; state is already 9999, so any other
				// length ends the sequence.
				if (key == null || key.length != 32) {
					return response;
				}

				// 鍵を暗号化する
				encryptedKey = encryptKey(key);
				if (encryptedKey == null) {
					return response;
				}

				response = buildSuccessResponse();
				state = 11;
			}
			break;
		case 11:

			state = 9999; // 無効にしておく

			byte[] ins11 = ApduUtil.extractByte1(data);
			if (ins11 != null && ins11[0] == (byte) 0xB0) {
				// encryptedKey is set only in step 10, which is the only way into step 11, so the
				// ciphertext here is never null.
				response = ApduUtil.appendTwoBytes(encryptedKey, SUCCESS_STATUS[0], SUCCESS_STATUS[1]);
				state = 12;
				incrementAuthCount(context);
			}
			break;
		default:
			break;

		}
		return response;
	}


	private byte[] buildSuccessResponse() {
		return ApduUtil.makeTwoByteArray(SUCCESS_STATUS[0], SUCCESS_STATUS[1]);
	}

	private byte[] buildErrorResponse() {
		return ApduUtil.makeTwoByteArray(ERROR_STATUS[0], ERROR_STATUS[1]);
	}

	private boolean isAuthEnabled(Context context) {
		NVDataManager.initialize(context);
		// defaultSetting (0) is passed as the default, and the check passes only when the value
		// read equals expectedSetting (1).
		int value = NVDataManager.getInt("CardreaderAuthSetting", this.defaultSetting);
		return value == this.expectedSetting;
	}

	/**
	 * Decodes the key bytes with the platform default charset, appends the stored CardreaderID and
	 * passes the text with a fixed key string to the native EncryptPassWordBinary. It returns null
	 * when no CardreaderID is stored. NVDataManager.initialize is not called here, but
	 * isAuthEnabled has already called it on every path that reaches this step.
	 */
	private byte[] encryptKey(byte[] key) {
		String maxKey = "C44E7107B50DA23E3EB7D5D99D7A636A02A55B654D79D905B375303455DA9503754C9F25FC13EE79CC1CFEF8F2827EE5";

		String s = new String(key);
		String cardReaderId = NVDataManager.getString("CardreaderID", null);
		if (cardReaderId == null) {
			return null;
		}

		s += cardReaderId;
		NativeLibrary nativeLibrary = new NativeLibrary();

		return nativeLibrary.EncryptPassWordBinary(maxKey, s);
	}

	/**
	 * Resolves fileName as a raw resource of the app package and plays it on the notification
	 * stream. The player is released when playback completes or when any setup step throws.
	 */
	public static void playSound(Context applicationContext, String fileName) {
		if (applicationContext == null || fileName == null || fileName.length() <= 0) {
			return;
		}
		MediaPlayer mp = new MediaPlayer();
		try {
			int resId = applicationContext.getResources().getIdentifier(fileName, "raw", applicationContext.getPackageName());
			mp.setDataSource(applicationContext, Uri.parse("android.resource://" + applicationContext.getPackageName() + "/" + resId));
			mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mp.prepare();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mp.release();
		} catch (SecurityException e) {
			e.printStackTrace();
			mp.release();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mp.release();
		} catch (IOException e) {
			e.printStackTrace();
			mp.release();
		}
	}

	/**
	 * Read-modify-write of a stored counter, run once per completed sequence; a null context skips
	 * counting.
	 */
	private void incrementAuthCount(Context context) {
		if (context != null) {
			NVDataManager.initialize(context);
			NVDataManager.putInt("analyticsDataCardReaderAuthCount",
					NVDataManager.getInt("analyticsDataCardReaderAuthCount", 0) + 1);
		}
	}
}
