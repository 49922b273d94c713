/*
 * Copies a Speex sample entry from the data reference index on, child boxes included, so getBytes
 * returns everything after the first 16 bytes unchanged.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.Arrays;

// a Speex sample entry as read: its fields and child boxes are written back as they were
public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfig
{
	private byte[] fields = null;

	@Override
	public byte[] getBytes()
	{
		return fields;
	}

	@Override
	protected boolean read(byte[] entry)
	{
		if (!isSampleEntry(entry, AUDIO_FIELDS_END))
			return false;
		fields = Arrays.copyOfRange(entry, FIELDS, entry.length);
		return true;
	}
}
