/*
 * Builds and parses the AAC part of an MP4 audio sample entry. A config comes either from a
 * stream's AudioSpecificConfig through extractAACCodecInfoFromStream, or from an existing sample
 * entry through read and its esds child box. Both paths go through setConfig, which fills the rate
 * and channel fields that getBytes writes. getESDSData rebuilds the esds payload around the stored
 * AudioSpecificConfig.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

// AAC: the AudioSpecificConfig with its sample rate and channels
public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfig
{
	/**
	 * Indexed by the 4-bit sampling frequency index; indexes 13 and 14 have no rate here.
	 */
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	private byte[] audioSpecificConfig = null;
	private int sampleRate = 0;
	private int channels = 0;

	// the audio sample entry fields
	@Override
	public byte[] getBytes()
	{
		return audioSampleEntryFields(channels, sampleRate);
	}

	// the esds payload: ES descriptor with the track id, decoder config for MPEG-4 audio, the AudioSpecificConfig, SL config
	public byte[] getESDSData(int trackId)
	{
		byte[] decoderConfig = {0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};	// MPEG-4 audio, audio stream
		byte[] esHeader = {(byte)(trackId >> 8), (byte)trackId, 0};
		// The ES part holds the 2-byte ES id and a zero flags byte, then the decoder config with
		// the AudioSpecificConfig nested inside it, then the SL config.
		byte[] es = concat(esHeader, descriptor(4, concat(decoderConfig, descriptor(5, audioSpecificConfig))), descriptor(6, new byte[] {2}));
		// The four zero bytes are the esds version and flags.
		return concat(new byte[4], descriptor(3, es));
	}

	@Override
	protected boolean read(byte[] entry)
	{
		if (!isSampleEntry(entry, AUDIO_FIELDS_END))
			return false;
		byte[] esds = readChildBox(entry, AUDIO_FIELDS_END);
		return esds != null && setConfig(findDecoderSpecificInfo(esds));
	}

	// reads the sample rate and the channels of an AudioSpecificConfig; false where it can't
	private boolean setConfig(byte[] config)
	{
		if (config == null || config.length < 2)
			return false;
		Bits bits = new Bits(config, 0);
		// Object type 31 escapes to 6 more bits, which are skipped so that the frequency index is
		// read at the right place.
		if (bits.u(5) == 31)			// audio object type
			bits.u(6);
		int frequencyIndex = bits.u(4);
		// Index 15 carries the rate itself in 24 bits; indexes 13 and 14 give 0, and the config is
		// refused with the fields left as they were.
		int rate = frequencyIndex == 15 ? bits.u(24) : frequencyIndex < SAMPLE_RATES.length ? SAMPLE_RATES[frequencyIndex] : 0;
		if (rate == 0)
			return false;
		audioSpecificConfig = config;
		sampleRate = rate;
		// Example: 0x12 0x10 reads as object type 2, index 4 (44100) and channel configuration 2.
		channels = bits.u(4);
		return true;
	}

	/**
	 * An offset past the end of esds throws, and parse turns that into a result of 0.
	 */
	private static byte[] findDecoderSpecificInfo(byte[] esds)
	{
		int[] d = readDescriptor(esds, 4);		// after version and flags
		if (d[0] != 3)
			return null;
		int pos = d[2] + 2;					// after the ES id
		int flags = esds[pos++] & 0xFF;
		if ((flags & 0x80) != 0)			// depends on another stream
			pos += 2;
		if ((flags & 0x40) != 0)			// URL
			pos += 1 + (esds[pos] & 0xFF);
		if ((flags & 0x20) != 0)			// OCR stream
			pos += 2;
		d = readDescriptor(esds, pos);
		if (d[0] != 4)
			return null;
		// The decoder config payload has 13 fixed bytes before its decoder-specific info.
		d = readDescriptor(esds, d[2] + 13);
		if (d[0] != 5)
			return null;
		return Arrays.copyOfRange(esds, d[2], d[2] + d[1]);
	}

	// tag, length, where the payload starts; the length comes in groups of 7 bits while the top bit is set
	private static int[] readDescriptor(byte[] buf, int pos)
	{
		int tag = buf[pos++] & 0xFF;
		int length = 0;
		int b;
		do
		{
			b = buf[pos++] & 0xFF;
			// Example: the length bytes 0x81 0x48 give (1 << 7) | 72 = 200.
			length = (length << 7) | (b & 0x7F);
		}
		while ((b & 0x80) != 0);
		return new int[] {tag, length, pos};
	}

	private static byte[] descriptor(int tag, byte[] payload)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		// Writes only the 7-bit groups above the lowest that are needed, each with its top bit
		// set; length 200 becomes 0x81 0x48, and lengths under 128 take a single byte.
		for (int shift = 21; shift > 0; shift -= 7)
		{
			if (payload.length >> shift != 0)
				out.write(0x80 | (payload.length >> shift) & 0x7F);
		}
		out.write(payload.length & 0x7F);
		out.writeBytes(payload);
		return out.toByteArray();
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode, byte[] codecConfig)
	{
		QTWriterCodecConfigAAC config = new QTWriterCodecConfigAAC();
		// A codecConfig argument wins over the stream's config; when neither can be read, the
		// track is left unchanged.
		if (!config.setConfig(codecConfig != null ? codecConfig : stream.getAudioCodecConfig(timecode)))
			return;
		// The timescale becomes the sample rate, so a sample's duration counts audio samples.
		track.setTimescale(config.sampleRate);
		track.setSampleType(1);
		// Sample type 1; this config becomes the one that new samples use.
		track.addCodecConfig(config, true);
	}
}
