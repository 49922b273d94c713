/*
 * Test helpers that assemble boxes for the readers' input and take apart what the writer wrote.
 * ints, cat and box build boxes whose size field covers the 8-byte header. children, find and
 * findIn walk nested boxes by their size fields, asserting that each size fits inside its parent.
 * entry and samples then read table values and sample bytes at fixed offsets within a found box.
 * stream wraps fixed codec configs as an IMediaStream for the extraction code.
 */
package com.lanteza.wms.mediawriter.h264;

import com.google.protobuf.AbstractMessage$2;
import com.google.protobuf.AbstractMessageLite$1;
import com.google.protobuf.AbstractParser$1;
import com.google.protobuf.ByteString$2;
import com.google.protobuf.CodedInputStream$1;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

// builds boxes for the readers' input and walks written files by their box sizes
public final class Boxes
{
	// the box types that the writer writes, through its own hidden-string calls
	public static final String FTYP = ByteString$2.subSequence("", 48);
	public static final String WIDE = AbstractMessageLite$1.startsWith("", 513, 48);
	public static final String MDAT = AbstractParser$1.equals(116, "");
	public static final String MOOV = CodedInputStream$1.split(3, "");
	public static final String MVHD = CodedInputStream$1.split(78, "");
	public static final String TRAK = ByteString$2.subSequence("", 264);
	public static final String TKHD = CodedInputStream$1.split(66, "");
	public static final String MDIA = ByteString$2.subSequence("", 7);
	public static final String MDHD = ByteString$2.subSequence("", 196);
	public static final String MINF = CodedInputStream$1.split(6, "");
	public static final String STBL = CodedInputStream$1.split(156, "");
	public static final String STSD = AbstractMessage$2.toString("", -73);
	public static final String STTS = AbstractMessageLite$1.startsWith("", 6, 42);
	public static final String STSC = AbstractParser$1.equals(80, "");
	public static final String STSZ = CodedInputStream$1.split(254, "");
	public static final String CO64 = AbstractParser$1.equals(-12, "");
	public static final String STSS = AbstractMessageLite$1.startsWith("", 79, 20);
	public static final String CTTS = AbstractMessageLite$1.startsWith("", 3, 101);

	// the box types that the readers ask for
	public static final String IN_MDAT = AbstractMessageLite$1.startsWith("", 4, 76);
	public static final String IN_MOOV = AbstractMessage$2.toString("", 118);
	public static final String IN_MVHD = AbstractMessage$2.toString("", 132);
	public static final String IN_TRAK = AbstractMessageLite$1.startsWith("", 5, 51);
	public static final String IN_TKHD = AbstractParser$1.equals(320, "");
	public static final String IN_MDIA = AbstractMessage$2.toString("", 132);
	public static final String IN_MDHD = CodedInputStream$1.split(148, "");
	public static final String IN_HDLR = AbstractParser$1.equals(102, "");
	public static final String IN_VIDE = ByteString$2.subSequence("", 3);
	public static final String IN_SOUN = AbstractMessageLite$1.startsWith("", 216, 57);
	public static final String IN_MINF = AbstractParser$1.equals(-94, "");
	public static final String IN_STBL = AbstractMessageLite$1.startsWith("", 72, 91);
	public static final String IN_STSD = AbstractParser$1.equals(52, "");
	public static final String IN_STTS = AbstractMessageLite$1.startsWith("", 280, 50);
	public static final String IN_STSS = ByteString$2.subSequence("", 4);
	public static final String IN_CTTS = ByteString$2.subSequence("", 156);
	public static final String IN_STSC = CodedInputStream$1.split(1007, "");
	public static final String IN_STSZ = AbstractMessage$2.toString("", 129);
	public static final String IN_STCO = AbstractMessage$2.toString("", 1537);
	public static final String IN_AVC1 = AbstractParser$1.equals(27, "");
	public static final String IN_MP4A = ByteString$2.subSequence("", 29);

	// decoder configuration records made once by real encoders: H.264 High 1920x1080 (coded as 1920x1088,
	// cropped), H.265 Main 1280x716 (coded as 1280x720 with a conformance window)
	public static final byte[] H264_RECORD = hex("01640028ffe1001b67640028acd940780227e5c044000003000400000300c83c60c65801000668ebe3cb22c0fdf8f800");
	public static final byte[] H265_RECORD = hex("0101600000009000000000005df000fcfdf8f800000f03a00001001840010c01ffff01600000030090000003000003005d959409a10001002c42010101600000030090000003000003005da00280802d1f7965654a4c2f016808000003000800000300c840a2000100064401c073c189");
	// AudioSpecificConfigs: AAC LC 44.1 kHz stereo, 48 kHz mono
	public static final byte[] AAC_44100_STEREO = {0x12, 0x10};
	public static final byte[] AAC_48000_MONO = {0x11, (byte)0x88};

	/**
	 * Needs an even number of hex digits and nothing else; HexFormat throws
	 * IllegalArgumentException otherwise, which is why callers strip spaces first.
	 */
	public static byte[] hex(String hex)
	{
		return java.util.HexFormat.of().parseHex(hex);
	}

	public static IMediaStream stream(byte[] audioConfig, byte[] videoConfig)
	{
		// Both methods ignore the timecode and return the same arrays, null included, so a test
		// can give a track only an audio config or only a video config.
		return new IMediaStream()
		{
			public byte[] getAudioCodecConfig(long timecode)
			{
				return audioConfig;
			}

			public byte[] getVideoCodecConfig(long timecode)
			{
				return videoConfig;
			}
		};
	}

	public static byte[] cat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}

	public static byte[] ints(long... values)
	{
		byte[] buf = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			BufferUtils.longToByteArray(values[i], buf, i * 4, 4);
		return buf;
	}

	public static byte[] box(String type, byte[]... payload)
	{
		byte[] data = cat(payload);
		// The size field counts itself and the type, so a 4-byte payload gives size 12. The type
		// must encode to exactly 4 bytes, or every later offset shifts.
		return cat(ints(data.length + 8), type.getBytes(), data);
	}

	public static long u32(byte[] f, int off)
	{
		return BufferUtils.byteArrayToLong(f, off, 4);
	}

	public static String type(byte[] f, int off)
	{
		return new String(f, off + 4, 4);
	}

	// the offsets of the boxes from start to end
	public static List<Integer> children(byte[] f, int start, int end)
	{
		List<Integer> list = new ArrayList<Integer>();
		// Steps by each box's own size. A size below 8 would stall or go backwards, so the assert
		// stops the walk first. Boxes of 12 and 20 bytes in a 32-byte range give offsets 0 and 12.
		for (int off = start; off < end; off += (int)u32(f, off))
		{
			assertTrue(u32(f, off) >= 8 && off + u32(f, off) <= end, "box sizes must nest at " + off);
			list.add(off);
		}
		return list;
	}

	// the box at the end of the path of types, from the top level; -1 where it is missing
	public static int find(byte[] f, String... path)
	{
		return findIn(f, -1, path);
	}

	// the same below the box at offset box
	public static int findIn(byte[] f, int box, String... path)
	{
		// A negative box means the whole buffer. Otherwise the search begins right after the
		// 8-byte header, which suits container boxes but not full boxes, whose version and flag
		// bytes would be read as a child.
		int start = box < 0 ? 0 : box + 8;
		int end = box < 0 ? f.length : box + (int)u32(f, box);
		int found = -1;
		// Each type narrows the range to the payload of the first child of that type; later
		// siblings of the same type are never seen.
		for (String type : path)
		{
			found = -1;
			for (int off : children(f, start, end))
			{
				if (type(f, off).equals(type))
				{
					found = off;
					break;
				}
			}
			if (found < 0)
				return -1;
			start = found + 8;
			end = found + (int)u32(f, found);
		}
		return found;
	}

	// the entries of a full box with a count: entry i, value j, each value valueSize bytes
	public static long entry(byte[] f, int box, int i, int j, int entrySize, int valueSize)
	{
		// Offset 16 skips the header, the 4 version-and-flag bytes and the 4-byte entry count. In
		// stsc, entry 1 value 1 lies at box + 16 + 12 + 4 = box + 32.
		return BufferUtils.byteArrayToLong(f, box + 16 + i * entrySize + j * valueSize, valueSize);
	}

	// every sample of a sample table as its bytes, found through stsc, the chunk offsets and stsz
	public static List<byte[]> samples(byte[] f, int stsc, int stsz, int co64)
	{
		// The chunk count sits at box + 12. Offsets are read as 8-byte values, so the table passed
		// in must have 8-byte entries.
		int chunkCount = (int)u32(f, co64 + 12);
		int sampleIdx = 0;
		List<byte[]> samples = new ArrayList<byte[]>();
		for (int chunk = 1; chunk <= chunkCount; chunk++)
		{
			long perChunk = 0;
			// The last stsc entry whose first chunk is at most this chunk decides the count. With
			// entries (1, 3) and (2, 2), chunk 1 has 3 samples and chunks 2 and 3 have 2 each.
			for (int e = 0; e < u32(f, stsc + 12) && entry(f, stsc, e, 0, 12, 4) <= chunk; e++)
				perChunk = entry(f, stsc, e, 1, 12, 4);
			long off = entry(f, co64, chunk - 1, 0, 8, 8);
			for (int s = 0; s < perChunk; s++, sampleIdx++)
			{
				// Sizes start at stsz + 20, after the header, version and flags, the fixed size
				// and the count, so only a table that lists every size works here.
				int size = (int)u32(f, stsz + 20 + sampleIdx * 4);
				// Samples of a chunk lie back to back from the chunk offset, each starting where
				// the last ended.
				samples.add(java.util.Arrays.copyOfRange(f, (int)off, (int)off + size));
				off += size;
			}
		}
		return samples;
	}
}
