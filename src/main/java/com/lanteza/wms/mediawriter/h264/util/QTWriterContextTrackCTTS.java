/*
 * Stores composition offsets run-length coded through addRun, so equal neighbours share one
 * (count, offset) entry, and reports whether every offset was zero.
 */
package com.lanteza.wms.mediawriter.h264.util;

// composition offsets: entries of (sample count, offset)
public class QTWriterContextTrackCTTS extends QTWriterContextTrackTable
{
	private boolean allZero = true;

	public QTWriterContextTrackCTTS(QTWriterContextTrack track)
	{
		super(track, 8);
	}

	public boolean isAllZero()
	{
		return allZero;
	}

	void addOffset(int compositionOffset)
	{
		allZero &= compositionOffset == 0;
		addRun(compositionOffset);
	}
}
