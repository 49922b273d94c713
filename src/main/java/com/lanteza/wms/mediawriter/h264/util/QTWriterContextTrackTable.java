/*
 * Keeps a sample table's entries as an ordered list of blocks. File blocks are inserted by index
 * and point into the context's temporary file; memory blocks of 4096 entries are appended by
 * addItem. getBlock hands the blocks back in order, reading file blocks from the temporary file,
 * so existing entries need not sit in memory. addRun builds (count, value) entries on top of
 * addItem.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the six sample tables share: their entries kept in blocks. The blocks of an existing file come
 * first and lie in the context's temporary file; the new entries follow in memory blocks.
 */
public class QTWriterContextTrackTable
{
	private static final int BLOCKITEMS = 4096;

	private static class Block
	{
		final byte[] data;		// null for a block of the temporary file
		final long offset;
		int length;

		Block(byte[] data, long offset, int length)
		{
			this.data = data;
			this.offset = offset;
			this.length = length;
		}
	}

	private final QTWriterContextTrack track;
	private final int itemSize;
	private final List<Block> blocks = new ArrayList<Block>();
	/**
	 * Counts only entries added through addItem, never those in file blocks.
	 */
	private int itemCount = 0;
	private int appendCount = 0;
	private int appendBlockCount = 0;

	protected QTWriterContextTrackTable(QTWriterContextTrack track, int itemSize)
	{
		this.track = track;
		this.itemSize = itemSize;
	}

	public int getBlockCount()
	{
		return blocks.size();
	}

	public byte[] getBlock(int index) throws IOException
	{
		Block block = blocks.get(index);
		if (block.data != null)
			return Arrays.copyOf(block.data, block.length);

		byte[] buf = new byte[block.length];
		// Needs the context's temporary file open; seeking before each read lets blocks be read in
		// any order.
		RandomAccessFile tmpFile = track.getContext().getTmpFile();
		tmpFile.seek(block.offset);
		tmpFile.readFully(buf);
		return buf;
	}

	// a block of an existing file: size bytes at offset in the temporary file
	public void insertBlock(int index, String type, long offset, int size)
	{
		blocks.add(index, new Block(null, offset, size));
	}

	// the new entries
	public int getItemCount()
	{
		return itemCount;
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}

	// one new entry; its values share the entry's bytes evenly
	protected void addItem(long... values)
	{
		Block last = blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
		if (last == null || last.data == null || last.length == last.data.length)
		{
			// Capacity is a whole number of entries, so no entry straddles two blocks and the last
			// entry always lies in the last block.
			last = new Block(new byte[BLOCKITEMS * itemSize], 0, 0);
			blocks.add(last);
		}
		// 12 bytes and three values give 4 bytes each; 8 bytes and one value give one 8-byte
		// value.
		int valueSize = itemSize / values.length;
		for (long value : values)
		{
			BufferUtils.longToByteArray(value, last.data, last.length, valueSize);
			last.length += valueSize;
		}
		itemCount++;
	}

	// a 4-byte value of the last new entry
	protected long getLastItemValue(int valueIdx)
	{
		// Callers check itemCount first: with no new entries the list may be empty or end in a
		// file block with null data.
		Block last = blocks.get(blocks.size() - 1);
		return BufferUtils.byteArrayToLong(last.data, last.length - itemSize + valueIdx * 4, 4);
	}

	// entries of (count, value): a value equal to the last new entry's adds to its count
	protected void addRun(long value)
	{
		// Only the last new entry is compared, so three new zero offsets after an existing (2, 0)
		// become a separate (3, 0).
		if (itemCount > 0 && getLastItemValue(1) == value)
		{
			Block last = blocks.get(blocks.size() - 1);
			// Raises the count in place: (2, 0) followed by offset 0 becomes (3, 0), with
			// itemCount unchanged.
			BufferUtils.longToByteArray(getLastItemValue(0) + 1, last.data, last.length - itemSize, 4);
		}
		else
			addItem(1, value);
	}
}
