/*
 * Shared state of one output file, passed to every track. It holds the tracks in the order they
 * were added and a stack of open box start offsets. It also keeps a creation time fixed when the
 * context is built and the movie timescale. For appending, it records where the existing mdat and
 * moov sit. flush asks each track to write its pending samples as one chunk at the current file
 * pointer.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The state of one file being written (or appended to): its tracks, the starts of the open boxes, the
 * movie timescale and what loadForAppend found in an existing file.
 */
public class QTWriterContext
{
	/**
	 * Seconds between the QuickTime epoch of 1904 and the Unix epoch.
	 */
	private static final long SECONDS_1904_TO_1970 = 2082844800L;

	private final String outPath;
	/**
	 * One 16-byte scratch array per context, shared by every caller of getWorkBuffer.
	 */
	private final byte[] workBuffer = new byte[16];
	/**
	 * LIFO: each push marks where a box starts, and the matching pop returns the innermost open
	 * one; popping an empty stack throws NoSuchElementException.
	 */
	private final Deque<Long> startLocs = new ArrayDeque<Long>();
	/**
	 * Computed once, so every box of the file gets the same time.
	 */
	private final long time = System.currentTimeMillis() / 1000 + SECONDS_1904_TO_1970;
	/**
	 * Tracks copy this value when they are built, so a new value reaches only tracks created
	 * later.
	 */
	private long timescale = 1000;
	private int highestAtomVersion = 0;
	private final List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	private long mdatLocation = 0;

	// append state
	private boolean isAppend = false;
	private long appendDuration = 0;
	private long mdatAppendOffset = 0;
	private long moovAppendOffset = 0;
	private QTAtom mdatAppendAtom = null;
	private QTWriterTmpItem moovAtomTmpItem = null;
	private RandomAccessFile tmpFile = null;

	public QTWriterContext(String outPath)
	{
		this.outPath = outPath;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public String getMajorBrand()
	{
		return "isom";
	}

	public int getMajorBrandVersion()
	{
		return 512;
	}

	public String[] getCompatibleBrands()
	{
		return new String[] {"isom", "iso2", "avc1", "mp41"};
	}

	public void pushStartLoc(long startLoc)
	{
		startLocs.push(startLoc);
	}

	public long popStartLoc()
	{
		return startLocs.pop();
	}

	// creation time, seconds since 1904
	public long getTime()
	{
		return time;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	// the longest track, in the movie timescale
	public long getDuration()
	{
		long duration = 0;
		for (QTWriterContextTrack track : tracks)
			duration = Math.max(duration, track.getDuration(timescale));
		return duration;
	}

	// one more than the tracks that writeMOOVAtom writes
	public int getNextTrackId()
	{
		int count = 0;
		for (QTWriterContextTrack track : tracks)
		{
			// Example: a video track and an audio track with samples, plus an empty data track,
			// give 3.
			if (track.getTrackType() >= 0 && track.getTrackType() <= 2 && track.getTotalSampleCount() > 0)
				count++;
		}
		return count + 1;
	}

	public void updateHighestAtomVersion(int version)
	{
		// Keeps the largest version reported.
		highestAtomVersion = Math.max(highestAtomVersion, version);
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	// writes each track's waiting samples at the file pointer, a chunk a track
	public void flush(RandomAccessFile outputRAF)
	{
		try
		{
			for (QTWriterContextTrack track : tracks)
				track.writeChunk(outputRAF);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContext.class).error("flush: " + outPath, e);
		}
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isMoovAboveMDat()
	{
		// True when the existing moov starts before the existing mdat.
		return moovAppendOffset < mdatAppendOffset;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	// the temporary file that holds the movie box of an existing file, where its table blocks are read from
	public RandomAccessFile getTmpFile()
	{
		return tmpFile;
	}

	public void setTmpFile(RandomAccessFile tmpFile)
	{
		this.tmpFile = tmpFile;
	}
}
