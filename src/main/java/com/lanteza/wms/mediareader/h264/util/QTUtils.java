/*
 * Reads box headers from a RandomAccessFile and moves the file pointer over box data.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.IOException;
import java.io.RandomAccessFile;

public class QTUtils
{
	// reads the box header at the file pointer and leaves the pointer at its data; null at the end of the file
	public static QTAtom readAtomHeader(RandomAccessFile raf) throws IOException
	{
		long offset = raf.getFilePointer();
		// Fewer than 8 bytes left cannot hold a box header, so the end of the file yields null.
		if (raf.length() - offset < 8)
			return null;

		byte[] buf = new byte[8];
		raf.readFully(buf);
		long size = BufferUtils.byteArrayToLong(buf, 0, 4);
		String type = BufferUtils.byteArrayToString(new byte[] {buf[4], buf[5], buf[6], buf[7]});
		long headerSize = 8;
		if (size == 1)			// a 64-bit size follows
		{
			raf.readFully(buf);
			size = BufferUtils.byteArrayToLong(buf, 0, 8);
			headerSize = 16;
		}
		else if (size == 0)		// the box runs to the end of the file
			size = raf.length() - offset;

		// Example: a box at offset 100 with size 0 in a 1000-byte file gets size 900 and data size
		// 892.
		return new QTAtom(type, offset, headerSize, size - headerSize);
	}

	public static void skipBytesLong(RandomAccessFile raf, long count) throws IOException
	{
		// Seeks instead of calling skipBytes, which takes only an int count; seeking past the end
		// of the file is allowed.
		raf.seek(raf.getFilePointer() + count);
	}
}
