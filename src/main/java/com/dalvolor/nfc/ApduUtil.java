/*
 * Builds and parses raw APDU byte arrays for the NFC classes. It builds read (INS 0xB0) and write
 * (INS 0xD6) commands whose 16-bit address is split into P1 and P2, pulls the INS byte and the
 * Lc-prefixed data out of incoming commands, and checks or strips the trailing 0x90 0x00 status
 * word. Every helper is static, and the parsers return null rather than throwing on null or short
 * input.
 */
package com.dalvolor.nfc;

import java.util.Arrays;

public class ApduUtil {

	public static int RESULT_OK = 0;
	public static int RESULT_ERROR = -1;

	private static final byte[] SUCCESS_STATUS = new byte[] { (byte) 0x90, 0x00 };

	

	/**
	 * Returns index 1 of a command, the INS byte, as a one-element array, or null when there are
	 * fewer than two bytes.
	 */
	public static byte[] extractByte1(byte[] response) {
		if (response != null && 1 < response.length) {
			return new byte[] { response[1] };
		}
		return null;
	}

	/**
	 * Treats byte 4 as Lc and returns the Lc bytes from index 5 on; for example
	 * {00,A4,04,00,02,00,01} gives {00,01}. It returns null when Lc is zero or the array is
	 * shorter than 5 + Lc.
	 */
	public static byte[] extractData(byte[] response) {
		if (response != null && 4 < response.length) {
			int dataLength = (int) response[4];
			if (0 < dataLength && 5 + dataLength <= response.length) {
				return Arrays.copyOfRange(response, 5, 5 + dataLength);
			}
		}

		return null;
	}

	/**
	 * Needs more than two bytes, so a response holding only a status word yields null, not an
	 * empty array.
	 */
	public static byte[] stripStatusWord(byte[] response) {
		if (response != null && 2 < response.length) {
			return Arrays.copyOfRange(response, 0, response.length - 2);
		}
		return null;
	}

	public static byte[] makeTwoByteArray(byte first, byte second) {
		return appendTwoBytes(null, first, second);
	}

	/**
	 * A null or empty array yields just {first, second}; otherwise the bytes are copied and the
	 * two are appended.
	 */
	public static byte[] appendTwoBytes(byte[] array, byte first, byte second) {
		int newLength = (array != null) ? array.length + 2 : 2;
		byte[] newArray = new byte[newLength];
		if (2 < newArray.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[newLength - 2] = first;
		newArray[newLength - 1] = second;
		return newArray;
	}

	/**
	 * Example: address 0x0000, size 2 and changeP1 true give {00, B0, 40, 00, 02}.
	 */
	public static byte[] buildReadCommand(short address, byte size, boolean changeP1) {
		byte[] add = shortToBytes(address);
		byte[] command = buildApdu((byte) 0x00, (byte) 0xB0, add[0], add[1], null, null, size);
		if (changeP1) {
			setP1Flag(command);
		}
		return command;
	}

	public static byte[] buildWriteCommand(short address, byte[] data, boolean changeP1) {
		byte[] add = shortToBytes(address);
		byte[] command = buildApdu((byte) 0x00, (byte) 0xD6, add[0], add[1], (byte) data.length, data, null);
		if (changeP1) {
			setP1Flag(command);
		}
		return command;
	}

	public static boolean isSuccessResponse(byte[] response) {
		int successStatusLength = SUCCESS_STATUS.length;
		if (response != null && successStatusLength <= response.length) {
			for (int i = 0; i < successStatusLength; ++i) {
				if (response[response.length - 1 - i] != SUCCESS_STATUS[successStatusLength - 1 - i]) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	private static byte[] shortToBytes(short s) {
		byte[] bytes = new byte[2];
		bytes[0] = (byte) (s >>> 8);
		bytes[1] = (byte) (s & 0xFF);
		return bytes;
	}

	/**
	 * Lc and Le are boxed so that null means the field is left out; the length is the 4 header
	 * bytes plus whichever of Lc, data and Le are present.
	 */
	private static byte[] buildApdu(byte cla, byte ins, byte p1, byte p2, Byte lc, byte[] data, Byte le) {
		int length = (lc != null) ? 5 : 4;
		if (data != null) {
			length += data.length;
		}
		if (le != null) {
			length += 1;
		}
		byte[] apdu = new byte[length];
		int index = 0;
		apdu[index++] = cla;
		apdu[index++] = ins;
		apdu[index++] = p1;
		apdu[index++] = p2;
		if (lc != null) {
			apdu[index++] = lc.byteValue();
		}
		if (data != null) {
			for (byte b : data) {
				apdu[index++] = b;
			}
		}
		if (le != null) {
			apdu[index++] = le.byteValue();
		}
		return apdu;
	}

	/**
	 * Keeps the low nibble of P1 and forces the high nibble to 0x4; for example, address 0x0800
	 * gives P1 0x08, which becomes 0x48.
	 */
	private static void setP1Flag(byte[] command) {
		if (command != null && 2 <= command.length) {
			command[2] &= 0x0F;
			command[2] |= 0x40;
		}
	}
}
