/*
 * Per-track state of the file being written. addSample records each sample's size, duration,
 * composition offset and key-frame flag in the table builders and queues its bytes. writeChunk
 * later writes the queued bytes in one piece and records the chunk's offset and sample count.
 * Counts and durations of an existing file, set through the append setters, shift the numbering of
 * new samples and chunks and add to the duration.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * One track of the file being written: its codec configs, its sample tables and the samples waiting for
 * the next flush. Track type 0 video, 1 audio, 2 data, -1 unknown; sample type 0 H.264, 1 AAC, 2 MP3,
 * 3 and 4 data, 5 Speex, 6 H.265, 7 Opus. Durations are in the track's timescale.
 */
public class QTWriterContextTrack
{
	private final QTWriterContext context;
	private int trackType;
	private int sampleType = -1;
	private int width = 0;
	private int height = 0;
	private long timescale;
	/**
	 * A config's position in this list, counted from 1, is its sample description index.
	 */
	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
	/**
	 * Recorded with each chunk; it starts at 1, the first config.
	 */
	private int sampleDescriptionIndex = 1;

	private final QTWriterContextTrackSTTS stts = new QTWriterContextTrackSTTS(this);
	private final QTWriterContextTrackSTSC stsc = new QTWriterContextTrackSTSC(this);
	private final QTWriterContextTrackSTSZ stsz = new QTWriterContextTrackSTSZ(this);
	private final QTWriterContextTrackSTCO stco = new QTWriterContextTrackSTCO(this);
	private final QTWriterContextTrackSTSS stss = new QTWriterContextTrackSTSS(this);
	private final QTWriterContextTrackCTTS ctts = new QTWriterContextTrackCTTS(this);

	private long sampleCount = 0;		// new samples
	private long duration = 0;			// of the new samples
	/**
	 * Holds the caller's arrays until writeChunk writes them and drops them.
	 */
	private final List<byte[]> pendingSamples = new ArrayList<byte[]>();

	// what an existing file holds
	private long appendSampleCount = 0;
	private long appendDuration = 0;
	private long appendChunkCount = 0;
	private QTWriterTmpItem trakAtomTmpItem = null;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		// Copied once; later changes to the context timescale do not reach this track.
		this.timescale = context.getTimescale();
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == 0;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	// with useForNewSamples the new samples refer to this config's sample description
	public void addCodecConfig(QTWriterTrackCodecConfig config, boolean useForNewSamples)
	{
		codecConfigs.add(config);
		if (useForNewSamples)
			sampleDescriptionIndex = codecConfigs.size();
	}

	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	public void setCodecConfigs(List<QTWriterTrackCodecConfig> codecConfigs)
	{
		this.codecConfigs = codecConfigs;
	}

	// the entries that the sample description box holds
	public int getCodecConfigCount()
	{
		int count = 0;
		for (QTWriterTrackCodecConfig config : codecConfigs)
		{
			if (config == null)
				continue;
			// For sample types 3 and 4, a config that is not pre-formatted must be a
			// QTWriterTrackCodecConfigData and stands for one entry per data type; null configs
			// are not counted.
			if (!config.isPreFormatted() && (sampleType == 3 || sampleType == 4))
				count += ((QTWriterTrackCodecConfigData)config).getDataTypes().size();
			else
				count++;
		}
		return count;
	}

	public void addSample(byte[] data, long duration, int compositionOffset, boolean isKeyFrame)
	{
		sampleCount++;
		this.duration += duration;
		stsz.addSize(data.length);
		stts.addRun(duration);
		ctts.addOffset(compositionOffset);
		if (isKeyFrame)
			stss.addItem(appendSampleCount + sampleCount);
		pendingSamples.add(data);
	}

	// writes the waiting samples at the file pointer as one chunk
	void writeChunk(RandomAccessFile outputRAF) throws IOException
	{
		// No pending samples means no empty chunk is recorded.
		if (pendingSamples.isEmpty())
			return;

		// The chunk offset is the file pointer before writing, so the caller must position the
		// file first.
		stco.addItem(outputRAF.getFilePointer());
		// Chunk numbers continue after the existing file's: with 5 old chunks, the first new one
		// is 6.
		stsc.addChunk(appendChunkCount + stco.getItemCount(), pendingSamples.size(), sampleDescriptionIndex);
		for (byte[] data : pendingSamples)
			outputRAF.write(data);
		pendingSamples.clear();
	}

	// the old part counts as writeAtomSTTS stretches it: to the old movie duration at least
	public long getDuration()
	{
		long oldDuration = appendDuration;
		if (context.isAppend() && appendSampleCount > 0)
			oldDuration = Math.max(oldDuration, context.getAppendDuration() * timescale / context.getTimescale());
		return oldDuration + duration;
	}

	public long getDuration(long timescale)
	{
		// Multiplies before dividing, so the result is truncated only once: 1000 units at 48000
		// give 20 at a timescale of 1000.
		return getDuration() * timescale / this.timescale;
	}

	public long getTotalSampleCount()
	{
		// Old samples plus new ones.
		return appendSampleCount + sampleCount;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}
}
