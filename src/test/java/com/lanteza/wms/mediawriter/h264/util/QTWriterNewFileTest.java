/*
 * Writes a file through QTWriterContext and QTWriterUtils in the required call order:
 * writeNewFileHeader, then addSample with periodic ctx.flush, a final QTWriterUtils.flush, and
 * writeMOOVAtom last. It then reads the bytes back and checks the box layout, header fields and
 * sample tables against values traced from the inputs. The table and sample checks are static
 * helpers that both tests share.
 */
package com.lanteza.wms.mediawriter.h264.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.lanteza.wms.mediawriter.h264.Boxes.*;
import static org.junit.jupiter.api.Assertions.*;

class QTWriterNewFileTest
{
	@TempDir
	Path dir;

	/**
	 * Every byte of a sample equals fill, so a sample that comes back in the wrong place fails the
	 * array comparison.
	 */
	static byte[] sample(int size, int fill)
	{
		byte[] data = new byte[size];
		Arrays.fill(data, (byte)fill);
		return data;
	}

	@Test
	void writesNewFileWithVideoAndAudioTracks() throws Exception
	{
		Path path = dir.resolve("out.mp4");
		QTWriterContext ctx = new QTWriterContext(path.toString());
		// Audio is added before video, yet the checks expect the video trak first with track id 1
		// and audio second with id 2.
		QTWriterContextTrack audio = new QTWriterContextTrack(ctx, 1);
		QTWriterContextTrack video = new QTWriterContextTrack(ctx, 0);
		ctx.addTrack(audio);
		ctx.addTrack(video);
		ctx.addTrack(new QTWriterContextTrack(ctx, 2));		// no samples: left out
		QTWriterUtils.extractH264CodecInfoFromStream(stream(null, H264_RECORD), video, 0);
		QTWriterUtils.extractAACCodecInfoFromStream(stream(AAC_44100_STEREO, null), audio, 0);

		// The durations sum to 153, the expected mvhd and mdhd duration. Runs of equal values
		// merge in stts as (2,40),(1,33),(1,40), but each ctts offset differs from its neighbour,
		// so it keeps its own entry.
		int[] videoDurations = {40, 40, 33, 40};
		int[] compositionOffsets = {0, 80, 0, 40};
		List<byte[]> videoSamples = new ArrayList<byte[]>();
		List<byte[]> audioSamples = new ArrayList<byte[]>();
		try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw"))
		{
			QTWriterUtils.writeNewFileHeader(raf, ctx);
			for (int i = 0; i < 5; i++)
			{
				if (i < 4)
				{
					videoSamples.add(sample(100 + 10 * i, i + 1));
					// Samples 0 and 2 are sync, which the stss table expects as the 1-based
					// numbers 1 and 3.
					video.addSample(videoSamples.get(i), videoDurations[i], compositionOffsets[i], i % 2 == 0);
				}
				// Audio sizes 30..34 sum to 160 and video sizes 100..130 sum to 460, giving an
				// mdat size of 8+460+160.
				audioSamples.add(sample(30 + i, 0x40 + i));
				audio.addSample(audioSamples.get(i), 1024, 0, true);
				// The flushes after i=1 and i=3 close two chunks of two samples per track. The
				// fifth audio sample is left for the final flush, so audio stsc gets a second
				// entry (3,1,1).
				if (i % 2 == 1)
					ctx.flush(raf);
			}
			// One audio sample is still pending here, and the flush must report true.
			assertTrue(QTWriterUtils.flush(raf, null, ctx));
			QTWriterUtils.writeMOOVAtom(raf, ctx);
		}
		byte[] f = Files.readAllBytes(path);

		List<Integer> top = children(f, 0, f.length);
		assertEquals(List.of(FTYP, WIDE, MDAT, MOOV), top.stream().map(off -> type(f, off)).toList());
		assertEquals("isom", new String(f, 8, 4));
		assertEquals(512, u32(f, 12));
		assertEquals("isomiso2avc1mp41", new String(f, 16, 16));
		// A size of 8 means the wide box is a header with no payload.
		assertEquals(8, u32(f, top.get(1)));
		assertEquals(8 + 460 + 160, u32(f, top.get(2)));

		int mvhd = top.get(3) + 8;
		assertEquals(1000, u32(f, mvhd + 20));
		// The audio lasts 5*1024/44100, about 116 ms, so the movie duration comes from the video.
		assertEquals(153, u32(f, mvhd + 24));		// the video, longer than 5 * 1024 / 44100 s
		// The next track id is the last 4 bytes of mvhd. It is 3 because only two tracks were
		// written.
		assertEquals(3, u32(f, mvhd + (int)u32(f, mvhd) - 4));

		List<Integer> moov = children(f, top.get(3) + 8, top.get(3) + (int)u32(f, top.get(3)));
		assertEquals(List.of(MVHD, TRAK, TRAK), moov.stream().map(off -> type(f, off)).toList());

		int v = moov.get(1);
		assertEquals(1, u32(f, findIn(f, v, TKHD) + 20));
		// The tkhd width and height are 16.16 fixed-point, so the shift keeps the integer part.
		assertEquals(1920, u32(f, findIn(f, v, TKHD) + 84) >> 16);
		assertEquals(1080, u32(f, findIn(f, v, TKHD) + 88) >> 16);
		assertEquals(1000, u32(f, findIn(f, v, MDIA, MDHD) + 20));
		assertEquals(153, u32(f, findIn(f, v, MDIA, MDHD) + 24));
		checkTable(f, v, STTS, 8, 2, 40, 1, 33, 1, 40);
		checkTable(f, v, STSS, 4, 1, 3);
		checkTable(f, v, CTTS, 8, 1, 0, 1, 80, 1, 0, 1, 40);
		checkTable(f, v, STSC, 12, 1, 2, 1);
		checkSamples(f, v, videoSamples);

		int a = moov.get(2);
		assertEquals(2, u32(f, findIn(f, a, TKHD) + 20));
		assertEquals(44100, u32(f, findIn(f, a, MDIA, MDHD) + 20));
		assertEquals(5 * 1024, u32(f, findIn(f, a, MDIA, MDHD) + 24));
		checkTable(f, a, STTS, 8, 5, 1024);
		checkTable(f, a, STSC, 12, 1, 2, 1, 3, 1, 1);
		// Every audio sample is sync with offset 0, and the test expects neither optional table to
		// be written.
		assertEquals(-1, findIn(f, a, MDIA, MINF, STBL, CTTS));
		assertEquals(-1, findIn(f, a, MDIA, MINF, STBL, STSS));
		checkSamples(f, a, audioSamples);
	}

	@Test
	void newSampleDescriptionStartsNewStscEntry() throws Exception
	{
		Path path = dir.resolve("out.mp4");
		QTWriterContext ctx = new QTWriterContext(path.toString());
		QTWriterContextTrack audio = new QTWriterContextTrack(ctx, 1);
		ctx.addTrack(audio);
		try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw"))
		{
			QTWriterUtils.writeNewFileHeader(raf, ctx);
			for (int i = 0; i < 3; i++)
			{
				// Codec info is given for samples 0 and 2 only. Sample 1 keeps the first
				// description, so chunks 1 and 2 share one stsc entry and chunk 3 starts (3,1,2).
				if (i != 1)
					QTWriterUtils.extractAACCodecInfoFromStream(stream(i == 0 ? AAC_44100_STEREO : AAC_48000_MONO, null), audio, 0);
				audio.addSample(sample(10, i), 1024, 0, true);
				ctx.flush(raf);
			}
			QTWriterUtils.flush(raf, null, ctx);
			QTWriterUtils.writeMOOVAtom(raf, ctx);
		}
		byte[] f = Files.readAllBytes(path);
		int trak = find(f, MOOV, TRAK);
		checkTable(f, trak, STSC, 12, 1, 1, 1, 3, 1, 2);
		assertEquals(2, u32(f, findIn(f, trak, MDIA, MINF, STBL, STSD) + 12));
	}

	// the table's count and entries, each entry of entrySize bytes in 4-byte values
	public static void checkTable(byte[] f, int trak, String type, int entrySize, long... values)
	{
		int box = findIn(f, trak, MDIA, MINF, STBL, type);
		assertTrue(box >= 0, "no table " + type);
		int perEntry = entrySize / 4;
		// The entry count sits at +12, after size, type and version/flags.
		assertEquals(values.length / perEntry, u32(f, box + 12));
		// The size must be exactly 16 bytes of header plus 4 per value, so extra entries also
		// fail.
		assertEquals(16 + 4 * values.length, u32(f, box));
		// Value i maps to entry i/perEntry, field i%perEntry. For stsc (3 per entry), value 4 is
		// entry 1, field 1.
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], entry(f, box, i / perEntry, i % perEntry, entrySize, 4), type + " value " + i);
	}

	public static void checkSamples(byte[] f, int trak, List<byte[]> expected)
	{
		int stbl = findIn(f, trak, MDIA, MINF, STBL);
		// Sample bytes are rebuilt from stsc, stsz and the co64 offsets. This checks both the
		// sample order in mdat and the chunk offsets.
		List<byte[]> actual = samples(f, findIn(f, stbl, STSC), findIn(f, stbl, STSZ), findIn(f, stbl, CO64));
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++)
			assertArrayEquals(expected.get(i), actual.get(i), "sample " + i);
	}
}
