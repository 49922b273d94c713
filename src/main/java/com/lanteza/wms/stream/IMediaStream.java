package com.lanteza.wms.stream;

/**
 * A media stream as the library's caller hands it in: only what the codec extraction asks of it.
 */
public interface IMediaStream
{
	// the AudioSpecificConfig in force at that timecode, or null
	byte[] getAudioCodecConfig(long timecode);

	// the decoder configuration record (avcC or hvcC payload) in force at that timecode, or null
	byte[] getVideoCodecConfig(long timecode);
}
