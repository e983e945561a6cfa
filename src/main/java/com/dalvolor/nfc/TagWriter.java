/*
 * Stores an encrypted password on an ISO-DEP NFC tag over one connection. After a test write of
 * 0x00 to address 0x0000, it reads 32 bytes from 0x0000 as a key. It then encrypts the key text
 * plus the password, prefixes the ciphertext with its 2-byte big-endian length, and writes the
 * result from 0x0800 onward in chunks of at most 248 bytes. The method returns true only when
 * every command answered 90 00, and finally closes the connection whenever connect succeeded.
 */
package com.dalvolor.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.kmbt.pagescopemobile.NativeLibrary;
import com.dalvolor.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class TagWriter {
	private static final String TAG = TagWriter.class.getSimpleName();

	private static final byte[] ZERO_DATA = new byte[] { 0x00 };

	/**
	 * Volatile so that cancel from another thread is seen between chunks; it is never reset, so a
	 * cancelled instance stops every later write loop.
	 */
	private volatile boolean cancelled = false;


	public TagWriter() {
	}


	public boolean writeAuthData(Tag tag, String passwordPlain) {
		boolean success = false;
		IsoDep isoDep = IsoDep.get(tag);
		boolean connected = false;
		if (isoDep != null) {
			try {
				// トランザクション開始
				isoDep.connect();
				connected = true;

				// 書込可能性の確認
				byte[] response = transceiveCommand(isoDep, ApduUtil.buildWriteCommand((short) 0x0000, ZERO_DATA, true));
				if (!ApduUtil.isSuccessResponse(response)) {
					return false;
				}

				// 認証情報を読み込む
				response = transceiveCommand(isoDep, ApduUtil.buildReadCommand((short) 0x0000, (byte) 32, true));
				if (!ApduUtil.isSuccessResponse(response)) {
					return false;
				}
				byte[] key = ApduUtil.stripStatusWord(response);
				// The key must be exactly 32 bytes once the status word is stripped, or nothing is
				// written.
				if (key == null || key.length != 32) {
					return false;
				}

				// 暗号化されたパスワードを作成する
				byte[] data = encryptPayload(key, passwordPlain);

				// 情報を書き込む
				if (data == null) {
					return false;
				}
				int remain = data.length;
				int offset = 0;
				short address = 0x0800;
				while (remain > 0) {
					if (isCancelled()) {
						// 途中でキャンセルされた
						return false;
					}

					// Example: a 302-byte payload is written as 248 and then 54 bytes, at
					// addresses 0x0800 and 0x08F8.
					int writeLength = (remain < 248) ? remain : 248;
					response = transceiveCommand(
							isoDep,
							ApduUtil.buildWriteCommand(address, Arrays.copyOfRange(data, offset, offset + writeLength), true));
					if (!ApduUtil.isSuccessResponse(response)) {
						// 書き込み失敗
						return false;
					}
					offset += writeLength;
					address += writeLength;
					remain -= writeLength;
				}

				// 書き込み成功
				success = true;

			} catch (IOException e) {
				// success stays false here, so an IOException anywhere in the exchange makes the
				// method return false.
				Logger.log(TAG + "IOException");
			} finally {
				// トランザクションを終了する
				if (connected) {
					try {
						isoDep.close();
					} catch (IOException e) {
						Logger.log(TAG + "IOException when close()");
					}
				}
			}
		}

		return success;
	}


	public void cancel() {
		this.cancelled = true;
	}


	private boolean isCancelled() {
		return this.cancelled;
	}


	/**
	 * Decodes the key bytes with the platform default charset before appending the password.
	 * ByteBuffer is big-endian by default, so a 300-byte ciphertext gets the prefix 01 2C.
	 */
	private byte[] encryptPayload(byte[] key, String passwordPlain) {
		String maxKey = "E266BBD3EBA56246FD35D813AF9700935A6EC70EBEC805C1A8212225B8C973CD330B47ACC34D0FCB34AAF8F688544934";

		NativeLibrary nativeLibrary = new NativeLibrary();
		String s = new String(key) + passwordPlain;
		byte[] encryptedPassword = nativeLibrary.EncryptPassWordBinary(maxKey, s);

		byte[] payload = new byte[encryptedPassword.length + 2];
		ByteBuffer length = ByteBuffer.allocate(2);
		length.putShort((short) encryptedPassword.length);
		System.arraycopy(length.array(), 0, payload, 0, 2);
		System.arraycopy(encryptedPassword, 0, payload, 2, encryptedPassword.length);

		return payload;
	}


	private byte[] transceiveCommand(IsoDep isoDep, byte[] command) throws IOException {
		Logger.log(TAG + "Command = " + command);
		return isoDep.transceive(command);
	}
}
