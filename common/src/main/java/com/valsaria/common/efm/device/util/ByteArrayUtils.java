/*
 * Static helpers that render byte arrays as text and read a number from the start of an array in a
 * chosen byte order.
 */
package com.valsaria.common.efm.device.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Provides utility methods for byte arrays.
 */
public class ByteArrayUtils {

		public static String toHexString(byte[] bytes) {
				StringBuilder sb = new StringBuilder(bytes.length * 2);

				for (byte b : bytes) {
						// Each byte becomes "0x", two uppercase hex digits and a trailing space;
						// negative bytes print as unsigned, so {10, -1} gives "0x0A 0xFF ".
						sb.append(String.format("0x%02X ", b));
				}

				return sb.toString();
		}

		public static String toHexString(byte[] bytes, int numBytes) {
				// The count is capped at the array length, so a numBytes larger than the array
				// prints every byte, and zero or a negative value prints nothing.
				int nBytes = bytes.length < numBytes ? bytes.length : numBytes;
				StringBuilder sb = new StringBuilder(bytes.length * 2);

				for (int i = 0; i < nBytes; ++i) {
						sb.append(String.format("0x%02X ", bytes[i]));
				}

				return sb.toString();
		}

		public static String toIntString(byte[] bytes) {
				StringBuilder sb = new StringBuilder();
				for (byte b : bytes) {
						// Bytes print as unsigned values 0 to 255, so -1 prints as 255.
						sb.append(Byte.toUnsignedInt(b)).append(" ");
				}
				return sb.toString();
		}

		public static short getShort(byte[] data, ByteOrder byteOrder) {
				// Reads only the first two bytes and ignores the rest; a shorter array throws
				// BufferUnderflowException. For example, {0x01, 0x02} gives 258 in BIG_ENDIAN and
				// 513 in LITTLE_ENDIAN.
				return ByteBuffer.wrap(data).order(byteOrder).getShort();
		}

		public static int getInt(byte[] data, ByteOrder byteOrder) {
				return ByteBuffer.wrap(data).order(byteOrder).getInt();
		}

		public static long getLong(byte[] data, ByteOrder byteOrder) {
				return ByteBuffer.wrap(data).order(byteOrder).getLong();
		}

		public static float getFloat(byte[] data, ByteOrder byteOrder) {
				return ByteBuffer.wrap(data).order(byteOrder).getFloat();
		}

		public static double getDouble(byte[] data, ByteOrder byteOrder) {
				return ByteBuffer.wrap(data).order(byteOrder).getDouble();
		}
}
