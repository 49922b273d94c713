/*
 * Immutable record of a box header read from a file: its type, where it starts, and how its total
 * size splits into header and data.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The header of one box (atom) of a QuickTime/MP4 file.
 */
public class QTAtom
{
	private final String type;
	private final long offset;
	private final long headerSize;
	private final long dataSize;

	public QTAtom(String type, long offset, long headerSize, long dataSize)
	{
		this.type = type;
		this.offset = offset;
		this.headerSize = headerSize;
		this.dataSize = dataSize;
	}

	public String getType()
	{
		return type;
	}

	// where the header starts
	public long getOffset()
	{
		return offset;
	}

	// 8, or 16 with a 64-bit size
	public long getHeaderSize()
	{
		return headerSize;
	}

	public long getDataSize()
	{
		return dataSize;
	}

	/**
	 * Total bytes the box takes, so getOffset() + getSize() is where the next sibling box starts.
	 */
	public long getSize()
	{
		return headerSize + dataSize;
	}

	public String toString()
	{
		return "QTAtom[type:" + type + " offset:" + offset + " headerSize:" + headerSize + " dataSize:" + dataSize + "]";
	}
}
