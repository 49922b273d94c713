/*
 * Chunk-offset table whose 8-byte entries take each new offset as one 64-bit value; the flag is
 * only stored and returned.
 */
package com.lanteza.wms.mediawriter.h264.util;

// chunk offsets: new entries are 64-bit; the blocks of an existing file may be 32-bit
public class QTWriterContextTrackSTCO extends QTWriterContextTrackTable
{
	private boolean append64Bit = false;

	public QTWriterContextTrackSTCO(QTWriterContextTrack track)
	{
		super(track, 8);
	}

	public boolean isAppend64Bit()
	{
		return append64Bit;
	}

	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}
}
