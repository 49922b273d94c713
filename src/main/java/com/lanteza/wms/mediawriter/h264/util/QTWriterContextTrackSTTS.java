/*
 * Time-to-sample table of 8-byte entries, two 4-byte values each, stored by the base table.
 */
package com.lanteza.wms.mediawriter.h264.util;

// time-to-sample: entries of (sample count, sample duration)
public class QTWriterContextTrackSTTS extends QTWriterContextTrackTable
{
	public QTWriterContextTrackSTTS(QTWriterContextTrack track)
	{
		super(track, 8);
	}
}
