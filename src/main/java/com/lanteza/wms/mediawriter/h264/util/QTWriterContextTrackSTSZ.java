/*
 * Keeps one 4-byte size per new sample and notes whether all new sizes match the first, so
 * getFixedSize can offer a single size. setIsAllSameSize overrides that note, and the append
 * values are only stored.
 */
package com.lanteza.wms.mediawriter.h264.util;

// sample sizes: an entry for each sample
public class QTWriterContextTrackSTSZ extends QTWriterContextTrackTable
{
	private boolean allSameSize = true;
	private long fixedSize = 0;
	private boolean appendNeedToExpand = false;
	private long appendSampleSize = 0;

	public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
	{
		super(track, 4);
	}

	void addSize(long size)
	{
		// The first size is the reference; sizes 20, 20, 21 keep fixedSize 20 but clear
		// allSameSize.
		if (getItemCount() == 0)
			fixedSize = size;
		else if (size != fixedSize)
			allSameSize = false;
		addItem(size);
	}

	public void setIsAllSameSize(boolean allSameSize)
	{
		this.allSameSize = allSameSize;
	}

	// the one size of the new samples, 0 when they differ
	public long getFixedSize()
	{
		// Sizes 20, 20, 20 give 20; 21, 22, 23 give 0; no samples gives 0.
		return allSameSize ? fixedSize : 0;
	}

	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}

	// the one size of every sample of an existing file whose table has a fixed size
	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}
}
