package com.valsaria.common.util;

/**
 * Big-endian conversions between numbers and bytes, and hex dumps of byte arrays.
 */
public class HexUtils {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte as two upper-case hex digits, e.g. {1, -1} gives "01FF".
	 */
	public static String bytesToHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The shift sign-extends a negative byte, so the mask keeps just the high nibble; -1
			// gives F.
			chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
			chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * The long from up to 8 big-endian bytes.
	 */
	public static long bytesToLongBE(byte[] bytes) {
		long value = 0;
		for (byte b : bytes) {
			// The mask stops sign extension. An empty array gives 0, {1, 0} gives 256, and with
			// more than 8 bytes only the last 8 remain.
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/**
	 * The low 8 bits as one byte.
	 */
	public static byte[] shortToBytes8(short value) {
		return new byte[] { (byte) value };
	}

	/**
	 * The low 16 bits as two big-endian bytes.
	 */
	public static byte[] intToBytes16(int value) {
		// Higher bits are dropped; 0x12345 gives {0x23, 0x45}.
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	/**
	 * The low 32 bits as four big-endian bytes.
	 */
	public static byte[] longToBytes32(long value) {
		// Bits above 32 are dropped, as in intToBytes16.
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}
