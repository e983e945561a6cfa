/*
 * Reads a length-prefixed data block from an ISO-DEP NFC tag over one connection. It first writes
 * the single byte 0x01 to address 0x0000, then reads a 2-byte big-endian length from 0x0000.
 * Finally it reads that many bytes from 0x0800 onward, in chunks of at most 251. Any status other
 * than 90 00, a wrong-length answer, a cancellation or an IOException yields null, and finally
 * closes the connection whenever connect succeeded.
 */
package com.dalvolor.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.dalvolor.logger.Logger;

import java.io.IOException;

public class TagReader {
	private static final String TAG = TagReader.class.getSimpleName();

	private static final byte[] READ_CHECK_DATA = new byte[] { 0x01 };

	/**
	 * Volatile so that cancel from another thread is seen between chunks; the flag is never reset,
	 * so after cancel every later read on this instance returns null at the chunk loop.
	 */
	private volatile boolean cancelled = false;


	public TagReader() {
	}

	public byte[] readTagData(Tag tag) {
		byte[] data = null;
		// IsoDep.get returns null for tags without ISO-DEP, and data then stays null.
		IsoDep isoDep = IsoDep.get(tag);
		boolean connected = false;
		if (isoDep != null) {
			try {
				// トランザクション開始
				isoDep.connect();
				connected = true;

				// 書き込みコマンドを送信
				byte[] response = transceiveCommand(isoDep, ApduUtil.buildWriteCommand((short) 0x0000, READ_CHECK_DATA, true));
				if (!ApduUtil.isSuccessResponse(response)) {
					// 書き込み失敗
					Logger.log(TAG + "not success response");
					return null;
				}

				/**
				 * 認証情報データ長を取得
				 */
				response = transceiveCommand(isoDep, ApduUtil.buildReadCommand((short) 0x0000, (byte) 2, true));
				if (!ApduUtil.isSuccessResponse(response)) {
					// 読み込み失敗
					Logger.log(TAG + "not success response.");
					return null;
				}
				byte[] sizeData = ApduUtil.stripStatusWord(response);
				if (sizeData == null || sizeData.length != 2) {
					Logger.log(TAG + "innvalid size");
					return null;
				}
				// Big-endian, unsigned per byte; for example, 01 2C gives 300.
				int size = (((sizeData[0] & 0xFF) << 8) + (sizeData[1] & 0xFF));
				if (size <= 0) {
					// データサイズが0以下
					Logger.log(TAG + "size is zero");
					return null;
				}

				/**
				 * 認証情報データを取得
				 */
				short address = 0x0800;
				data = new byte[size];
				int offset = 0;
				while (0 < size) {
					if (isCancelled()) {
						// 途中でキャンセルされた
						Logger.log(TAG + "cancelled");
						return null;
					}
					// Example: a size of 600 reads 251, 251 and 98 bytes at addresses 0x0800,
					// 0x08FB and 0x09F6.
					int readLength = (size < 251) ? size : 251;
					response = transceiveCommand(isoDep, ApduUtil.buildReadCommand(address, (byte) (readLength & 0xFF), true));
					if (!ApduUtil.isSuccessResponse(response)) {
						// 読み込み失敗
						Logger.log(TAG + "not success response.");
						return null;
					}
					byte[] chunkData = ApduUtil.stripStatusWord(response);
					// Each chunk must be exactly the length asked for, or the offsets into data
					// would no longer match the tag addresses.
					if (chunkData == null || chunkData.length != readLength) {
						Logger.log(TAG + "invalid response data");
						return null;
					}
					System.arraycopy(chunkData, 0, data, offset, chunkData.length);
					offset += readLength;
					address += readLength;
					size -= readLength;
				}

			} catch (IOException e) {
				Logger.log(TAG + "IOException");
				data = null;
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
		return data;
	}


	public void cancel() {
		this.cancelled = true;
	}


	private boolean isCancelled() {
		return this.cancelled;
	}


	private byte[] transceiveCommand(IsoDep isoDep, byte[] command) throws IOException {
		return isoDep.transceive(command);
	}
}
