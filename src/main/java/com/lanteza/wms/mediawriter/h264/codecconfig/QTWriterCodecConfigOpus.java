/*
 * Keeps an Opus sample entry as read, so getBytes returns its 20 audio fields unchanged and
 * getESDSData returns its dOps payload; getESDSData does not use its arguments.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.Arrays;

// an Opus sample entry as read: the audio fields and the payload of its dOps box
public class QTWriterCodecConfigOpus extends QTWriterTrackCodecConfig
{
	private byte[] fields = null;
	private byte[] opusSpecificBox = null;

	@Override
	public byte[] getBytes()
	{
		return fields;
	}

	public byte[] getESDSData(int trackId, boolean isMP4)
	{
		return opusSpecificBox;
	}

	@Override
	protected boolean read(byte[] entry)
	{
		if (!isSampleEntry(entry, AUDIO_FIELDS_END))
			return false;
		fields = Arrays.copyOfRange(entry, FIELDS, AUDIO_FIELDS_END);
		opusSpecificBox = readChildBox(entry, AUDIO_FIELDS_END);
		// An entry without a child box that fits is refused.
		return opusSpecificBox != null;
	}
}
