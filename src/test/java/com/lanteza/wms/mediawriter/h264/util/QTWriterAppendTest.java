/*
 * Exercises appending to an existing file. existingFile builds an MP4 with a video track and an
 * audio track. append calls loadForAppend, adds three samples per track, then runs flush and
 * writeMOOVAtom in that order. The tests check the merged tables, durations and sample bytes, and
 * that files loadForAppend refuses keep their bytes.
 */
package com.lanteza.wms.mediawriter.h264.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static com.lanteza.wms.mediawriter.h264.Boxes.*;
import static com.lanteza.wms.mediawriter.h264.util.QTWriterNewFileTest.*;
import static org.junit.jupiter.api.Assertions.*;

class QTWriterAppendTest
{
	static final byte[] FTYP_BOX = box("ftyp", "isom".getBytes(), ints(512));
	/**
	 * After the 8 reserved-and-index bytes come 16 + 4 + 50 more, making the 78 field bytes that
	 * also come before the config box in the writer's layout.
	 */
	static final byte[] AVC_ENTRY = box(IN_AVC1, hex("0000000000000001"), new byte[16], hex("07800438"), new byte[50], box("avcC", H264_RECORD));
	static final byte[] AAC_ENTRY = box(IN_MP4A, hex("0000000000000001"), hex("0000000000000000000200100000000056220000"),
			box("esds", hex("00000000031900010004114015000000000000000000000000050212100601 02".replace(" ", ""))));

	@TempDir
	Path dir;

	static byte[] fullBox(String type, byte[]... payload)
	{
		return box(type, new byte[4], cat(payload));
	}

	static byte[] trak(byte[] tkhdSize, String handler, long timescale, long duration, byte[]... tables)
	{
		// 4 + 72 zero bytes put width and height at tkhd + 84 and tkhd + 88, where the test reads
		// them back as 16.16 values.
		byte[] tkhd = fullBox(IN_TKHD, new byte[72], tkhdSize);
		// Creation and modification times, then the timescale at mdhd + 20 and the duration at
		// mdhd + 24, then a zero language field.
		byte[] mdhd = fullBox(IN_MDHD, ints(0, 0, timescale, duration, 0));
		byte[] hdlr = fullBox(IN_HDLR, ints(0), handler.getBytes(), ints(0, 0, 0), new byte[1]);
		return box(IN_TRAK, tkhd, box(IN_MDIA, mdhd, hdlr, box(IN_MINF, box(IN_STBL, tables))));
	}

	// an existing file: video of 5 samples in 2 chunks with stss and ctts, audio of 4 samples of one size
	static byte[] existingFile(List<byte[]> video, List<byte[]> audio, int audioSize)
	{
		// The start of mdat's payload, right after ftyp and mdat's 8-byte header; every chunk
		// offset below counts from here.
		long mdatData = FTYP_BOX.length + 8;
		for (int i = 0; i < 5; i++)
			video.add(QTWriterNewFileTest.sample(10 + i, i + 1));
		for (int i = 0; i < 4; i++)
			audio.add(QTWriterNewFileTest.sample(audioSize, 0x40 + i));
		// Video chunk 1 holds 10 + 11 + 12 = 33 bytes, and the audio chunk follows it. Video chunk
		// 2 holds 13 + 14 = 27 bytes, so mdat carries 60 + 4 * audioSize bytes.
		byte[] videoChunk1 = cat(video.get(0), video.get(1), video.get(2));
		byte[] audioChunk = cat(audio.toArray(new byte[0][]));
		byte[] mdat = box(IN_MDAT, videoChunk1, audioChunk, video.get(3), video.get(4));

		byte[] videoTrak = trak(ints(1920 << 16, 1080 << 16), IN_VIDE, 1000, 200,
				fullBox(IN_STSD, ints(1), AVC_ENTRY),
				fullBox(IN_STTS, ints(1, 5, 40)),
				fullBox(IN_STSS, ints(2, 1, 4)),
				fullBox(IN_CTTS, ints(3, 2, 0, 1, 80, 2, 0)),
				fullBox(IN_STSC, ints(2, 1, 3, 1, 2, 2, 1)),
				fullBox(IN_STSZ, ints(0, 5, 10, 11, 12, 13, 14)),
				fullBox(IN_STCO, ints(2, mdatData, mdatData + videoChunk1.length + audioChunk.length)));
		byte[] audioTrak = trak(ints(0, 0), IN_SOUN, 44100, 4096,
				fullBox(IN_STSD, ints(1), AAC_ENTRY),
				fullBox(IN_STTS, ints(1, 4, 1024)),
				fullBox(IN_STSC, ints(1, 1, 4, 1)),
				fullBox(IN_STSZ, ints(audioSize, 4)),
				fullBox(IN_STCO, ints(1, mdatData + videoChunk1.length)));
		// A movie duration of 300 at timescale 1000 is longer than either track (200 ms and 4096 /
		// 44100), so appended samples start at 0.3 s.
		byte[] mvhd = fullBox(IN_MVHD, ints(0, 0, 1000, 300), new byte[80]);
		return cat(FTYP_BOX, mdat, box(IN_MOOV, mvhd, videoTrak, audioTrak));
	}

	// loads the file, adds three samples to each track and writes the merged movie box
	byte[] append(Path path, List<byte[]> video, List<byte[]> audio, int... newAudioSizes) throws Exception
	{
		QTWriterContext ctx = new QTWriterContext(path.toString());
		try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw");
			 RandomAccessFile tmp = new RandomAccessFile(dir.resolve("moov.tmp").toFile(), "rw"))
		{
			assertTrue(QTWriterUtils.loadForAppend(raf, tmp, ctx));
			// The old movie box is cut off: the file now ends with mdat.
			assertEquals(FTYP_BOX.length + 8 + 60 + 4 * audio.get(0).length, raf.length());
			assertEquals(2, ctx.getTracks().size());
			for (int i = 0; i < 3; i++)
			{
				video.add(QTWriterNewFileTest.sample(15 + i, 0x10 + i));
				// Only the first new video sample is flagged, and it turns up as sample 6 in stss.
				ctx.getTracks().get(0).addSample(video.get(5 + i), 40, 0, i == 0);
				audio.add(QTWriterNewFileTest.sample(newAudioSizes[i], 0x50 + i));
				ctx.getTracks().get(1).addSample(audio.get(4 + i), 1024, 0, true);
			}
			assertTrue(QTWriterUtils.flush(raf, tmp, ctx));
			QTWriterUtils.writeMOOVAtom(raf, ctx);
		}
		return Files.readAllBytes(path);
	}

	@Test
	void appendsSamplesToExistingFile() throws Exception
	{
		Path path = dir.resolve("old.mp4");
		List<byte[]> video = new ArrayList<byte[]>();
		List<byte[]> audio = new ArrayList<byte[]>();
		Files.write(path, existingFile(video, audio, 20));

		byte[] f = append(path, video, audio, 21, 22, 23);

		List<Integer> top = children(f, 0, f.length);
		assertEquals(List.of("ftyp", IN_MDAT, MOOV), top.stream().map(off -> type(f, off)).toList());
		// 8 header bytes, 60 old video bytes, 80 old audio bytes, 48 new video bytes (15 + 16 +
		// 17) and 66 new audio bytes (21 + 22 + 23).
		assertEquals(8 + 60 + 80 + 48 + 66, u32(f, top.get(1)));
		assertEquals(420, u32(f, find(f, MOOV, MVHD) + 24));

		List<Integer> traks = children(f, top.get(2) + 8, f.length).subList(1, 3);
		int v = traks.get(0);
		assertEquals(List.of(1920L, 1080L), List.of(u32(f, findIn(f, v, TKHD) + 84) >> 16, u32(f, findIn(f, v, TKHD) + 88) >> 16));
		assertEquals(420, u32(f, findIn(f, v, MDIA, MDHD) + 24));
		// The old (5, 40) splits into (4, 40) and (1, 140): the last old sample is stretched so
		// that 4 * 40 + 140 = 300 reaches the old movie duration, and 300 + 3 * 40 = 420.
		checkTable(f, v, STTS, 8, 4, 40, 1, 140, 3, 40);
		// The new zero offsets form their own (3, 0) rather than joining the existing (2, 0),
		// since runs merge only with new entries.
		checkTable(f, v, CTTS, 8, 2, 0, 1, 80, 2, 0, 3, 0);
		checkTable(f, v, STSS, 4, 1, 4, 6);
		checkTable(f, v, STSC, 12, 1, 3, 1, 2, 2, 1, 3, 3, 1);
		checkSamples(f, v, video);

		int a = traks.get(1);
		assertEquals(16302, u32(f, findIn(f, a, MDIA, MDHD) + 24));
		// 0.3 s at 44100 is 13230, so the last old sample grows by 9134 to 10158 ticks, and adding
		// 3 * 1024 new ticks gives the 16302 above.
		checkTable(f, a, STTS, 8, 3, 1024, 1, 1024 + 9134, 3, 1024);
		checkTable(f, a, STSC, 12, 1, 4, 1, 2, 3, 1);
		checkSamples(f, a, audio);
	}

	@Test
	void fixedSizeTableKeepsOldSamplesWhenNewOnesShareTheSize() throws Exception
	{
		Path path = dir.resolve("old.mp4");
		List<byte[]> video = new ArrayList<byte[]>();
		List<byte[]> audio = new ArrayList<byte[]>();
		Files.write(path, existingFile(video, audio, 20));

		// The new audio samples are 20 bytes like the old fixed size, so one size still describes
		// every sample.
		byte[] f = append(path, video, audio, 20, 20, 20);

		checkSamples(f, children(f, find(f, MOOV) + 8, f.length).get(2), audio);
	}

	@Test
	void refusesFilesItCannotAppendTo() throws Exception
	{
		byte[] moov = cat(FTYP_BOX, box(IN_MOOV, fullBox(IN_MVHD, ints(0, 0, 1000, 0))));
		byte[] mdat = box(IN_MDAT, new byte[4]);
		for (byte[] content : List.of(new byte[0], moov, cat(moov, mdat)))
		{
			Path path = dir.resolve("refused.mp4");
			Files.write(path, content);
			try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw");
				 RandomAccessFile tmp = new RandomAccessFile(dir.resolve("moov.tmp").toFile(), "rw"))
			{
				assertFalse(QTWriterUtils.loadForAppend(raf, tmp, new QTWriterContext(path.toString())));
			}
			// A refused file ends with exactly its old bytes.
			assertArrayEquals(content, Files.readAllBytes(path));
		}
	}
}
