/*
 * Gets an MP3 track's sample rate and channel count, either from the first valid MPEG audio frame
 * header in a packet or from an existing audio sample entry, and writes them as the audio sample
 * entry fields.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;

// MP3: the sample rate and channels of an MPEG audio stream
public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfig
{
	private static final int[] SAMPLE_RATES = {44100, 48000, 32000};	// MPEG-1; MPEG-2 halves them, MPEG-2.5 quarters them

	private int sampleRate = 0;
	private int channels = 0;

	// the audio sample entry fields
	@Override
	public byte[] getBytes()
	{
		return audioSampleEntryFields(channels, sampleRate);
	}

	@Override
	protected boolean read(byte[] entry)
	{
		if (!isSampleEntry(entry, AUDIO_FIELDS_END))
			return false;
		// The offsets follow audioSampleEntryFields: channels at field byte 8 and the rate at
		// field byte 16.
		channels = (int)BufferUtils.byteArrayToLong(entry, FIELDS + 8, 2);
		sampleRate = (int)BufferUtils.byteArrayToLong(entry, FIELDS + 16, 2);		// the integer part of 16.16
		return true;
	}

	// takes the first MPEG audio frame header in the packet
	public static void extractMP3CodecInfoFromPacket(byte[] packetData, QTWriterContextTrack track)
	{
		// i + 3 < length keeps all four header bytes in range.
		for (int i = 0; i + 3 < packetData.length; i++)
		{
			int b1 = packetData[i + 1] & 0xFF;
			int b2 = packetData[i + 2] & 0xFF;
			int version = (b1 >> 3) & 3;		// 0 MPEG-2.5, 1 reserved, 2 MPEG-2, 3 MPEG-1
			int layer = (b1 >> 1) & 3;
			int rateIndex = (b2 >> 2) & 3;
			// Skips positions that lack the 11-bit sync or carry a reserved version, layer,
			// bitrate or rate value.
			if ((packetData[i] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0 || version == 1 || layer == 0 || (b2 >> 4) == 15 || rateIndex == 3)
				continue;

			QTWriterCodecConfigMP3 config = new QTWriterCodecConfigMP3();
			// Example: MPEG-2 (version 2) with rate index 1 gives 48000 / 2 = 24000.
			config.sampleRate = SAMPLE_RATES[rateIndex] / (version == 3 ? 1 : version == 2 ? 2 : 4);
			// Channel mode 3 is a single channel; every other mode counts as 2.
			config.channels = ((packetData[i + 3] >> 6) & 3) == 3 ? 1 : 2;
			// The timescale becomes the sample rate; sample type 2.
			track.setTimescale(config.sampleRate);
			track.setSampleType(2);
			track.addCodecConfig(config, true);
			return;
		}
	}
}
