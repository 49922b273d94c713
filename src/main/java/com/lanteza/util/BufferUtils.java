/*
 * Big-endian packing of integers into byte arrays and back, plus a one-char-per-byte string
 * conversion; every overload funnels into the two loops below.
 */
package com.lanteza.util;

import java.nio.charset.StandardCharsets;

/**
 * Big-endian conversions between numbers and bytes.
 */
public class BufferUtils
{
	public static byte[] intToByteArray(int value)
	{
		return longToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		return longToByteArray(value, len);
	}

	public static void intToByteArray(int value, byte[] buf, int off, int len)
	{
		longToByteArray(value, buf, off, len);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len);
		return buf;
	}

	// writes the lowest len bytes of value, most significant first
	public static void longToByteArray(long value, byte[] buf, int off, int len)
	{
		// Fills from the last byte back, so value 0x1234 with len 4 gives 00 00 12 34; bytes above
		// len are dropped.
		for (int i = len - 1; i >= 0; i--)
		{
			buf[off + i] = (byte)value;
			value >>>= 8;
		}
	}

	// reads len bytes, most significant first, as an unsigned number
	public static long byteArrayToLong(byte[] buf, int off, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buf[off + i] & 0xFF);
		return value;
	}

	public static int byteArrayToInt(byte[] buf)
	{
		return (int)byteArrayToLong(buf, 0, 4);
	}

	public static String byteArrayToString(byte[] buf)
	{
		// ISO-8859-1 maps each byte to exactly one char, so a four-byte box type comes out as a
		// four-character string.
		return new String(buf, StandardCharsets.ISO_8859_1);
	}
}
