/*
 * Checks codec extraction and sample-description writing. Each test fills a fresh track from a
 * config, a packet or a parsed sample entry, writes its stsd box through writeAtomSTSD to a
 * temporary file, and reads fields back at fixed offsets of the first entry. The round-trip test
 * parses each written entry with a fresh config, writes it again from a new track and requires
 * identical bytes, which ties parse and write to one layout. Other tests cover refused input,
 * four-byte descriptor lengths, entries kept from an existing file, and data tracks.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.google.protobuf.AbstractMessage$2;
import com.google.protobuf.AbstractMessageLite$1;
import com.google.protobuf.ByteString$2;
import com.google.protobuf.CodedInputStream$1;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import static com.lanteza.wms.mediawriter.h264.Boxes.*;
import static org.junit.jupiter.api.Assertions.*;

class QTWriterCodecConfigTest
{
	// the sample entry types that writeAtomSTSD writes
	static final String AVC1 = CodedInputStream$1.split(226, "");
	static final String HVC1 = ByteString$2.subSequence("", 212);
	static final String MP4A = AbstractMessageLite$1.startsWith("", 96, 73);
	static final String MP3 = AbstractMessage$2.toString("", 115);

	static final byte[] AUDIO_FIELDS = hex("0000000000000000000200100000000056220000");	// 2 channels, 22050 Hz

	@TempDir
	Path dir;

	static QTWriterContextTrack track(int trackType)
	{
		// Each track gets its own context, so no state carries between tests or loop passes.
		return new QTWriterContextTrack(new QTWriterContext("test.mp4"), trackType);
	}

	byte[] stsd(QTWriterContextTrack track) throws Exception
	{
		File file = Files.createTempFile(dir, "stsd", ".bin").toFile();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
		{
			QTWriterUtils.writeAtomSTSD(raf, track.getContext(), track, 0);
		}
		return Files.readAllBytes(file.toPath());
	}

	static byte[] firstEntry(byte[] stsd)
	{
		// The stsd box has an 8-byte header, 4 version-and-flag bytes and a 4-byte entry count, so
		// the first entry starts at 16 and its own size field gives its length.
		return Arrays.copyOfRange(stsd, 16, 16 + (int)u32(stsd, 16));
	}

	static int u16(byte[] f, int off)
	{
		// Reads the 4 bytes starting at off - 2 through BufferUtils and keeps the low 16 bits; off
		// must be at least 2.
		return (int)(u32(f, off - 2) & 0xFFFF);
	}

	static byte[] entry(String type, byte[]... fieldsAndBoxes)
	{
		// Six zero reserved bytes and a data reference index of 1 come before the fields, the
		// common start of every sample entry.
		return box(type, new byte[] {0, 0, 0, 0, 0, 0, 0, 1}, cat(fieldsAndBoxes));
	}

	@Test
	void extractsH264FrameSizeFromCroppedStream() throws Exception
	{
		QTWriterContextTrack track = track(0);
		QTWriterUtils.extractH264CodecInfoFromStream(stream(null, H264_RECORD), track, 0);

		assertEquals(0, track.getSampleType());
		assertEquals(List.of(1920, 1080), List.of(track.getWidth(), track.getHeight()));
		byte[] entry = firstEntry(stsd(track));
		assertEquals(AVC1, type(entry, 0));
		// Width and height lie at 32 and 34: the 8 header bytes, 8 reserved-and-index bytes, then
		// 16 more bytes before them.
		assertEquals(List.of(1920, 1080), List.of(u16(entry, 32), u16(entry, 34)));
		// Byte 94 is 8 header bytes + 78 field bytes + the config box's own 8-byte header, so the
		// record must be the entry's unchanged last bytes.
		assertArrayEquals(H264_RECORD, Arrays.copyOfRange(entry, 94, entry.length));
	}

	@Test
	void extractsH265FrameSizeThroughConformanceWindow() throws Exception
	{
		QTWriterContextTrack track = track(0);
		QTWriterUtils.extractH265CodecInfoFromStream(stream(null, H265_RECORD), track, 0);

		assertEquals(6, track.getSampleType());
		byte[] entry = firstEntry(stsd(track));
		assertEquals(HVC1, type(entry, 0));
		assertEquals(List.of(1280, 716), List.of(u16(entry, 32), u16(entry, 34)));
		assertArrayEquals(H265_RECORD, Arrays.copyOfRange(entry, 94, entry.length));
	}

	@Test
	void extractsAACConfigAndWritesItsEsds() throws Exception
	{
		for (byte[] config : List.of(AAC_44100_STEREO, AAC_48000_MONO))
		{
			QTWriterContextTrack track = track(1);
			QTWriterUtils.extractAACCodecInfoFromStream(stream(config, null), track, 0);

			int rate = config == AAC_44100_STEREO ? 44100 : 48000;
			int channels = config == AAC_44100_STEREO ? 2 : 1;
			assertEquals(List.of(1L, (long)rate), List.of((long)track.getSampleType(), track.getTimescale()));
			byte[] entry = firstEntry(stsd(track));
			assertEquals(MP4A, type(entry, 0));
			// In an audio sample entry the channel count sits at 24 and the integer part of the
			// 16.16 sample rate sits at 32.
			assertEquals(List.of(channels, rate), List.of(u16(entry, 24), u16(entry, 32)));
			// The esds box starts at 36 (8 header bytes + 28 field bytes), so its payload begins
			// at 44.
			byte[] esds = Arrays.copyOfRange(entry, 44, entry.length);
			// The descriptor tag follows 4 version-and-flag bytes. Reading ES_ID at 6 holds only
			// when the descriptor length takes one byte.
			assertEquals(3, esds[4]);						// ES descriptor
			assertEquals(1, u16(esds, 6));					// with the track id
			String dsi = "0502" + java.util.HexFormat.of().formatHex(config);
			// Tag 5 with length 2, followed by the config bytes, must appear in the esds, so this
			// descriptor is written with a single-byte length.
			assertTrue(java.util.HexFormat.of().formatHex(esds).contains(dsi));
		}
	}

	@Test
	void aacSampleRateTable()
	{
		QTWriterContextTrack track = track(1);
		// The same track takes both calls, so the empty check has to come before the second call
		// adds a config.
		QTWriterUtils.extractAACCodecInfoFromStream(stream(hex("1688"), null), track, 0);		// index 13: none
		assertTrue(track.getCodecConfigs().isEmpty());
		QTWriterUtils.extractAACCodecInfoFromStream(stream(hex("17802b1108"), null), track, 0);	// index 15: rate follows
		assertEquals(22050, track.getTimescale());
	}

	@Test
	void extractsMP3InfoFromFirstFrameHeader() throws Exception
	{
		for (String packet : List.of("0000fffb5000000000", "fff370c000000000"))		// MPEG-1 44.1 kHz stereo, MPEG-2 22.05 kHz mono
		{
			QTWriterContextTrack track = track(1);
			// The first packet has two zero bytes before its header and still parses, so the
			// header is searched for rather than read at offset 0.
			QTWriterUtils.extractMP3CodecInfoFromPacket(hex(packet), track);

			boolean mpeg1 = packet.startsWith("0000");
			assertEquals(List.of(2L, mpeg1 ? 44100L : 22050L), List.of((long)track.getSampleType(), track.getTimescale()));
			byte[] entry = firstEntry(stsd(track));
			assertEquals(MP3, type(entry, 0));
			assertEquals(List.of(mpeg1 ? 2 : 1, mpeg1 ? 44100 : 22050), List.of(u16(entry, 24), u16(entry, 32)));
		}
		QTWriterContextTrack track = track(1);
		QTWriterUtils.extractMP3CodecInfoFromPacket(hex("494433040000000000"), track);
		assertTrue(track.getCodecConfigs().isEmpty());
	}

	@Test
	void mp3SkipsReservedHeaderAndQuartersMpeg25Rate()
	{
		QTWriterContextTrack track = track(1);
		QTWriterUtils.extractMP3CodecInfoFromPacket(hex("ffeb5000ffe350c0"), track);
		assertEquals(11025, track.getTimescale());
	}

	@Test
	void writtenSampleEntriesParseBackToTheSameFields() throws Exception
	{
		QTWriterContextTrack h264 = track(0);
		QTWriterUtils.extractH264CodecInfoFromStream(stream(null, H264_RECORD), h264, 0);
		QTWriterContextTrack h265 = track(0);
		QTWriterUtils.extractH265CodecInfoFromStream(stream(null, H265_RECORD), h265, 0);
		QTWriterContextTrack aac = track(1);
		QTWriterUtils.extractAACCodecInfoFromStream(stream(AAC_48000_MONO, null), aac, 0);
		QTWriterContextTrack mp3 = track(1);
		QTWriterUtils.extractMP3CodecInfoFromPacket(hex("fff370c0"), mp3);
		QTWriterContextTrack speex = track(1);
		QTWriterCodecConfigSpeex speexConfig = new QTWriterCodecConfigSpeex();
		assertTrue(speexConfig.parse(entry("spex", AUDIO_FIELDS, box("xtra", hex("0102")))) > 0);
		speex.addCodecConfig(speexConfig, true);
		QTWriterContextTrack opus = track(1);
		QTWriterCodecConfigOpus opusConfig = new QTWriterCodecConfigOpus();
		assertTrue(opusConfig.parse(entry("Opus", AUDIO_FIELDS, box("dOps", hex("0002013800005622000000")))) > 0);
		opus.addCodecConfig(opusConfig, true);

		List<QTWriterContextTrack> tracks = List.of(h264, h265, aac, mp3, speex, opus);
		// Lined up with tracks by index. Both the H.264 and the H.265 entries are reparsed with
		// QTWriterCodecConfigH264.
		List<Supplier<QTWriterTrackCodecConfig>> fresh = List.of(QTWriterCodecConfigH264::new, QTWriterCodecConfigH264::new,
				QTWriterCodecConfigAAC::new, QTWriterCodecConfigMP3::new, QTWriterCodecConfigSpeex::new, QTWriterCodecConfigOpus::new);
		for (int i = 0; i < tracks.size(); i++)
		{
			byte[] written = stsd(tracks.get(i));
			QTWriterTrackCodecConfig parsed = fresh.get(i).get();
			assertTrue(parsed.parse(firstEntry(written)) > 0, "entry " + i);
			// A fresh track of the same type holds only the parsed config, so identical bytes mean
			// parse recovered every field the writer emits.
			QTWriterContextTrack again = track(tracks.get(i).getTrackType());
			again.addCodecConfig(parsed, true);
			assertArrayEquals(written, stsd(again), "entry " + i);
		}
	}

	@Test
	void parseRefusesWhatItCannotRead()
	{
		// The 8 reserved-and-index bytes plus 70 zero bytes fill the 78 visual field bytes but
		// leave no config child box.
		byte[] noChild = entry("avc1", new byte[70]);
		assertEquals(0, new QTWriterCodecConfigH264().parse(noChild));
		assertEquals(0, new QTWriterCodecConfigAAC().parse(entry("mp4a", AUDIO_FIELDS, box("esds", hex("00000000")))));
		// entry() gives 8 header bytes + 28 field bytes = 36; cutting to 30 ends the entry inside
		// its audio fields.
		assertEquals(0, new QTWriterCodecConfigMP3().parse(Arrays.copyOf(entry(".mp3", AUDIO_FIELDS), 30)));
	}

	@Test
	void esdsDescriptorLengthsInFourBytes() throws Exception
	{
		// Every descriptor length uses three continuation bytes before its value, so the parser
		// must follow them. The DSI bytes are the same two as AAC_48000_MONO.
		byte[] esds = hex("00000000" + "0380808022" + "000100" + "0480808014" + "40150000000000000000000000"
				+ "0580808002" + "1188" + "0680808001" + "02");
		QTWriterCodecConfigAAC config = new QTWriterCodecConfigAAC();
		assertTrue(config.parse(entry("mp4a", AUDIO_FIELDS, box("esds", esds))) > 0);
		QTWriterContextTrack track = track(1);
		track.addCodecConfig(config, true);
		byte[] entry = firstEntry(stsd(track));
		assertEquals(List.of(1, 48000), List.of(u16(entry, 24), u16(entry, 32)));		// from the config, not the fields
	}

	@Test
	void unknownEntryIsKeptAndKnownOneParsedFromExistingFile() throws Exception
	{
		QTWriterContextTrack h264 = track(0);
		QTWriterUtils.extractH264CodecInfoFromStream(stream(null, H264_RECORD), h264, 0);
		byte[] avc = firstEntry(stsd(h264));
		// Puts the type the reader looks for into the type field, bytes 4 to 8.
		System.arraycopy(IN_AVC1.getBytes(), 0, avc, 4, 4);
		byte[] unknown = entry("zzzz", hex("0102030405"), box("abcd", hex("99")));
		byte[] stbl = box(IN_STSD, hex("0000000000000002"), avc, unknown);
		File file = Files.createTempFile(dir, "stbl", ".bin").toFile();
		Files.write(file.toPath(), stbl);

		QTWriterContextTrack track = track(0);
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			assertTrue(QTWriterUtils.loadForAppendParseSTBL(QTWriterUtils.PARSETEMP_OPEN, raf, stbl.length, track));
		}
		assertEquals(0, track.getSampleType());
		byte[] written = stsd(track);
		assertEquals(2, u32(written, 12));
		byte[] first = firstEntry(written);
		assertEquals(AVC1, type(first, 0));
		assertArrayEquals(H264_RECORD, Arrays.copyOfRange(first, 94, first.length));
		// The unknown entry is written back byte for byte, right after the rewritten first entry.
		assertArrayEquals(unknown, Arrays.copyOfRange(written, 16 + first.length, written.length));
	}

	@Test
	void dataTrackWritesOneEntryPerDataType() throws Exception
	{
		QTWriterContextTrack track = track(2);
		track.setSampleType(3);
		QTWriterTrackCodecConfigData config = new QTWriterTrackCodecConfigData();
		config.addDataType("dat1");
		config.addDataType("dat2");
		track.addCodecConfig(config, true);

		byte[] written = stsd(track);
		assertEquals(2, u32(written, 12));
		// Each data type gives a 16-byte entry: 8 header bytes plus 8 reserved-and-index bytes,
		// with no fields after them.
		assertEquals(List.of(16, 16), children(written, 16, written.length).stream().map(off -> (int)u32(written, off)).toList());
		assertEquals("dat1dat2", type(written, 16) + type(written, 32));
	}
}
