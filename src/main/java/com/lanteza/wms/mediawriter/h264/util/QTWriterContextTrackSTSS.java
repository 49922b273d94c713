/*
 * Sync-sample table of one 4-byte sample number per entry, stored by the base table.
 */
package com.lanteza.wms.mediawriter.h264.util;

// sync samples: entries of the sample number of each key frame
public class QTWriterContextTrackSTSS extends QTWriterContextTrackTable
{
	public QTWriterContextTrackSTSS(QTWriterContextTrack track)
	{
		super(track, 4);
	}
}
