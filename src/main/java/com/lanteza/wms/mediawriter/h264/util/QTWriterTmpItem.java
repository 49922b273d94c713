/*
 * Records where a box of an existing file lies in the temporary file; the 8-byte default header
 * size changes only through setHeaderSize.
 */
package com.lanteza.wms.mediawriter.h264.util;

// a box of an existing file as it lies in the temporary file
public class QTWriterTmpItem
{
	private final long offset;
	private final int size;
	private int headerSize = 8;

	public QTWriterTmpItem(String type, long offset, int size)
	{
		this.offset = offset;
		this.size = size;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
