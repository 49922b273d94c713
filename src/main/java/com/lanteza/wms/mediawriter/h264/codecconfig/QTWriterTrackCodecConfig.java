/*
 * Common base for sample entry configs. parse runs a subclass's read over a whole sample entry,
 * and the helpers check the entry and pull out its first child box. Bits reads the bit-packed
 * codec structures. A config with bytes set counts as pre-formatted.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

/**
 * The codec config behind one sample entry of a track. As it is, it holds a whole sample entry of a
 * type that the writer does not know (set with setBytes), which is written back unchanged; the
 * classes for each codec build their entry's fields themselves.
 */
public class QTWriterTrackCodecConfig
{
	// where the fields of a sample entry start: size, type, six reserved bytes, data reference index
	protected static final int FIELDS = 16;
	// where the child boxes of an audio sample entry start
	protected static final int AUDIO_FIELDS_END = FIELDS + 20;

	private byte[] bytes = null;

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public boolean isPreFormatted()
	{
		return bytes != null;
	}

	// takes a whole sample entry; more than 0 when it could be read
	public int parse(byte[] entry)
	{
		try
		{
			// Any RuntimeException, such as an index past the end of a truncated entry, gives 0
			// instead of leaving parse.
			return read(entry) ? 1 : 0;
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	protected boolean read(byte[] entry)
	{
		// The base class reads nothing, so parse on it returns 0.
		return false;
	}

	// a sample entry whose size is its length, at least minLength bytes
	protected static boolean isSampleEntry(byte[] entry, int minLength)
	{
		// The 4-byte size at the start must equal the array length.
		return entry != null && entry.length >= minLength && BufferUtils.byteArrayToLong(entry, 0, 4) == entry.length;
	}

	// the payload of the box at offset, or null where no box fits there
	protected static byte[] readChildBox(byte[] entry, int offset)
	{
		if (offset + 8 > entry.length)
			return null;
		long size = BufferUtils.byteArrayToLong(entry, offset, 4);
		if (size < 8 || offset + size > entry.length)
			return null;
		// Example: a box at 36 with size 39 gives the payload bytes 44 to 74.
		return Arrays.copyOfRange(entry, offset + 8, offset + (int)size);
	}

	// audio sample entry fields: version, revision, vendor, channels, sample size, compression id, packet size, sample rate (16.16)
	protected static byte[] audioSampleEntryFields(int channels, long sampleRate)
	{
		byte[] fields = new byte[20];
		BufferUtils.intToByteArray(channels, fields, 8, 2);
		BufferUtils.intToByteArray(16, fields, 10, 2);
		// 16.16 fixed point: 44100 becomes 0xAC440000.
		BufferUtils.longToByteArray(sampleRate << 16, fields, 16, 4);
		return fields;
	}

	// reads a bit string, most significant bit first
	protected static class Bits
	{
		private final byte[] data;
		private int pos;

		public Bits(byte[] data, int byteOffset)
		{
			this.data = data;
			this.pos = byteOffset * 8;
		}

		public int u(int n)
		{
			int value = 0;
			for (int i = 0; i < n; i++, pos++)
				value = (value << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
			return value;
		}

		// unsigned Exp-Golomb
		public int ue()
		{
			int zeros = 0;
			while (u(1) == 0)
				zeros++;
			// Example: the bits 00111 give zeros 2 and u(2) 3, so the result is 3 + 3 = 6.
			return (1 << zeros) - 1 + u(zeros);
		}

		// signed Exp-Golomb
		public int se()
		{
			int k = ue();
			// Maps 1, 2, 3, 4 to 1, -1, 2, -2.
			return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
		}

		public void skip(int n)
		{
			pos += n;
		}
	}
}
