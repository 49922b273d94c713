/*
 * Builds sample-to-chunk entries of three 4-byte values, adding one only when a chunk's layout
 * changes, and stores three append counters that only its setters change.
 */
package com.lanteza.wms.mediawriter.h264.util;

// sample-to-chunk: entries of (first chunk, samples per chunk, sample description index)
public class QTWriterContextTrackSTSC extends QTWriterContextTrackTable
{
	private long appendSamplesAccountedFor = 0;
	private long appendLastSamplesPerChunk = 0;
	private long appendLastFirstChunk = 0;

	public QTWriterContextTrackSTSC(QTWriterContextTrack track)
	{
		super(track, 12);
	}

	// a new entry only where the samples per chunk or the description index change
	void addChunk(long chunk, long samplesPerChunk, long sampleDescriptionIndex)
	{
		// itemCount is checked first so getLastItemValue never runs on an empty table. Chunks of
		// 3, 2, 2 samples give (1, 3, d) and (2, 2, d). The first new chunk always gets an entry,
		// since only new entries are compared.
		if (getItemCount() == 0 || getLastItemValue(1) != samplesPerChunk || getLastItemValue(2) != sampleDescriptionIndex)
			addItem(chunk, samplesPerChunk, sampleDescriptionIndex);
	}

	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}
}
