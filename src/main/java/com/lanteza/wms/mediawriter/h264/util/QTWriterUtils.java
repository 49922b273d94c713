/*
 * Writes QuickTime-style atom trees (4-byte size, 4-byte type, body) into a RandomAccessFile, and
 * reopens an existing file so new media can be appended to it. startAtom reserves an 8-byte
 * placeholder and stopAtom later seeks back to fill in size and type, so each writer is a
 * startAtom/stopAtom pair around its body. Container atoms store their start offsets on the
 * QTWriterContext stack (pushStartLoc/popStartLoc), so start and stop calls must nest in strict
 * last-in-first-out order. For a new file, writeNewFileHeader opens the media-data atom,
 * flushForNew closes it, and writeMOOVAtom writes the track tables. For append, loadForAppend
 * copies the old movie atom to the end of a second file and parses it in PARSETEMP_OPEN mode, then
 * flushForAppend patches the old media size and re-parses each track in PARSETEMP_CLOSE mode.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.google.protobuf.AbstractMessage$2;
import com.google.protobuf.AbstractMessageLite$1;
import com.google.protobuf.AbstractParser$1;
import com.google.protobuf.ByteString$2;
import com.google.protobuf.CodedInputStream$1;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigOpus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * All members are static, and no state is kept between calls: everything flows through the
 * QTWriterContext, QTWriterContextTrack and RandomAccessFile arguments. Most writers catch and log
 * their own exceptions, so a failed write does not stop the calls that follow it.
 */
public class QTWriterUtils
{
	/**
	 * Mode flag for the loadForAppendParse* family. OPEN is the first pass, run from
	 * loadForAppend. It reads the header-level data, handler, sample descriptions, time-to-sample
	 * and sample-to-chunk tables. CLOSE is run from flushForAppend and registers the sync,
	 * composition-offset, size and chunk-offset tables.
	 */
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;
	
	/**
	 * Chunk size, 48 KiB, used by loadForAppend when copying the old movie atom into the output
	 * file.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 49152;

	/**
	 * Fills in the placeholder written by startAtom. atomStartLoc is the offset just after the 8
	 * placeholder bytes, and the file pointer must be at the end of the atom body when this is
	 * called. The pointer is left at that same end position. The work buffer from ctx must hold at
	 * least 16 bytes. type must supply at least 4 bytes, or arraycopy throws and the failure is
	 * only logged.
	 */
	public static void stopAtom(RandomAccessFile outputRAF, QTWriterContext ctx, String type, long atomStartLoc)
	{
		try
		{
			// Body length only. The 8 header bytes are added below. Example: startAtom at offset
			// 100 returns 108, and a 20-byte body leaves the pointer at 128, so blockSize is 20.
			long blockSize = outputRAF.getFilePointer() - atomStartLoc;
			byte[] buf = ctx.getWorkBuffer();

			// A total size above the unsigned 32-bit limit cannot go in the short header. The atom
			// then needs a 16-byte header with size field 1 and a 64-bit size, which takes 8 more
			// bytes than the placeholder.
			if (blockSize + 8 > 0xFFFFFFFFl)
			{
				// Lands at atomStartLoc - 12, which is the type field of an 8-byte atom that would
				// sit directly before the placeholder. The code only grows into that space if the
				// atom there has one of the two accepted types.
				outputRAF.seek(outputRAF.getFilePointer() - blockSize - 16 + 4);
				byte[] atomCheck = new byte[4];
				outputRAF.read(atomCheck, 0, 4);
				// Fallback value kept if the bytes cannot be decoded with the charset below.
				String atomType = CodedInputStream$1.split(45 * 39, "");
				try
				{
					atomType = new String(atomCheck, AbstractParser$1.equals(-29 - 17, ""));
				}
				catch(Exception e) {}

				// After the 4-byte read the pointer is at atomStartLoc - 8. Stepping back 8 more
				// puts it at atomStartLoc - 16, the start of the neighbouring 8-byte atom that the
				// 16-byte header overwrites.
				outputRAF.seek(outputRAF.getFilePointer() - 8);
				if (atomType.equals(AbstractMessageLite$1.startsWith("", 9 * 45, 71)) || atomType.equals(ByteString$2.subSequence("", 7 * 41)))
				{
					BufferUtils.intToByteArray(1, buf, 0, 4);				// our 32bit size is 1
					System.arraycopy(type.getBytes(), 0, buf, 4, 4);		// the atom type
					// The 64-bit size covers the 16-byte header plus the body, because the atom
					// now begins 8 bytes earlier than the placeholder.
					BufferUtils.longToByteArray(blockSize + 16, buf, 8, 8);

					outputRAF.write(buf, 0, 16);

					outputRAF.seek(outputRAF.getFilePointer() + blockSize);	// skip over the block we are going to write
				}
				else
				{
					// From atomStartLoc - 16 this skips back to the body end, so the pointer ends
					// in the same place as on the success path. The placeholder then stays
					// zero-filled and only a warning records the problem.
					outputRAF.seek(outputRAF.getFilePointer() + blockSize + 16);	// skip
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(ByteString$2.subSequence("", 55 + (55 + 61 + 61)) + ctx.getOutPath() + AbstractParser$1.equals(49 * 27, "") + atomType);
				}
			}
			else
			{
				// Normal case: jump to the placeholder at atomStartLoc - 8. With the 100/108/128
				// example this seeks to 100, writes size 28 and the type, then moves forward 20
				// bytes back to 128.
				outputRAF.seek(outputRAF.getFilePointer() - blockSize - 8);

				BufferUtils.intToByteArray((int)(blockSize + 8), buf, 0, 4);	// our 32bit size
				
				System.arraycopy(type.getBytes(), 0, buf, 4, 4);						// the atom type
	
				outputRAF.write(buf, 0, 8);												// write the header
	
				outputRAF.seek(outputRAF.getFilePointer() + blockSize);					// skip over the block we are going to write
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(CodedInputStream$1.split(837 / 244, "") + ctx.getOutPath() + ByteString$2.subSequence("", 49 * 35), e);
		}
	}
	
	/**
	 * Writes an 8-byte zero placeholder and returns the offset just after it. That offset is the
	 * atomStartLoc that stopAtom expects. If the write throws, 0 is returned, and a later stopAtom
	 * would then compute the size from offset 0.
	 */
	public static long startAtom(RandomAccessFile outputRAF, QTWriterContext ctx)
	{
		long ret = 0;
		try
		{
			outputRAF.writeLong(0);		// write 8 dummy bytes
			ret = outputRAF.getFilePointer();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractParser$1.equals(14 + (61 + (14 + 61)), "") + ctx.getOutPath() + AbstractMessage$2.toString("", 124 + (124 + 42 + 42)), e);
		}
		
		return ret;
	}

	/**
	 * Writes the file-type atom body: the major brand bytes, a 4-byte version from ctx, then each
	 * compatible brand in array order. Brand strings are written with getBytes() and no length
	 * check, so the atom size follows whatever lengths they have.
	 */
	public static void writeAtomFTYP(RandomAccessFile outputRAF, QTWriterContext ctx)
	{
		try
		{
			long atomStartLoc = startAtom(outputRAF, ctx);
	
			outputRAF.write(ctx.getMajorBrand().getBytes());		// major brand
	
			outputRAF.write(BufferUtils.intToByteArray(ctx.getMajorBrandVersion()));                                                   //minor brand 
	
	        String[] brands = ctx.getCompatibleBrands();                                    // compatible brands
	        for (int i = 0; i < brands.length; i++)
	        	outputRAF.write(brands[i].getBytes());                                                                                                      
	
			stopAtom(outputRAF, ctx, ByteString$2.subSequence("", 65 - 17), atomStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractParser$1.equals(56 + 33, "") + ctx.getOutPath() + ByteString$2.subSequence("", 50 + 53), e);
		}
	}

	/**
	 * Writes an atom with an empty body, 8 bytes in total. writeNewFileHeader places it directly
	 * before the media-data atom, which gives stopAtom and writeAppendMDAT room to turn that
	 * atom's header into a 16-byte 64-bit header.
	 */
	public static void writeAtomWIDE(RandomAccessFile outputRAF, QTWriterContext ctx)
	{
		try
		{
			long atomStartLoc = startAtom(outputRAF, ctx);
			stopAtom(outputRAF, ctx, AbstractMessageLite$1.startsWith("", 27 * 19, 48), atomStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessage$2.toString("", 38 + 27) + ctx.getOutPath() + AbstractParser$1.equals(13 - -13, ""), e);
		}
	}

	/**
	 * Opens the media-data atom and leaves its start on the context stack for writeStopMDAT to
	 * pop. The recorded mdat location is the first body byte, the same offset startAtom returned.
	 */
	public static void writeStartMDAT(RandomAccessFile outputRAF, QTWriterContext ctx)
	{
		try
		{
			ctx.pushStartLoc(startAtom(outputRAF, ctx));
			ctx.setMdatLocation(outputRAF.getFilePointer());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractParser$1.equals(-55 - 51, "") + ctx.getOutPath() + ByteString$2.subSequence("", 555 / 124), e);
		}
	}

	/**
	 * For append mode: rewrites the size of the media-data atom that loadForAppend found in the
	 * old file, now that new samples follow it. The file pointer is restored at the end, so
	 * writing continues where it was. Nothing is patched when loadForAppend recorded no such atom.
	 */
	public static void writeAppendMDAT(RandomAccessFile outputRAF, QTWriterContext ctx)
	{
		try
		{
			long saveFilePos = outputRAF.getFilePointer();
			
			QTAtom mdatAtom = ctx.getMdatAppendAtom();
			
			if (mdatAtom != null)
			{
				// The offset is where the atom header starts, so this is the full atom size
				// including the header.
				long blockSize = saveFilePos - mdatAtom.getOffset();
				
				// The atom already has a 16-byte header, so only its 64-bit size field at offset +
				// 8 changes. The header size stays the same.
				if (mdatAtom.getHeaderSize() > 8)
				{
					outputRAF.seek(mdatAtom.getOffset() + 8);
					byte[] buf = new byte[8];
					BufferUtils.longToByteArray(blockSize, buf, 0, 8);
					outputRAF.write(buf);
				}
				else
				{
					if (blockSize > 0xFFFFFFFFl)
					{
						// Points at the type field of the 8-byte atom just before the header. This
						// is the same check stopAtom makes before growing a header backwards.
						outputRAF.seek(mdatAtom.getOffset()-4);
						byte[] atomCheck = new byte[4];
						outputRAF.read(atomCheck, 0, 4);
						String atomType = CodedInputStream$1.split(35 + (35 + 80) + 80, "");
						try
						{
							atomType = new String(atomCheck, AbstractMessageLite$1.startsWith("", 37 - 44, 70));
						}
						catch(Exception e) {}
	
						byte[] buf = new byte[16];
						// The read left the pointer at the atom offset. Stepping back 8 moves it
						// to the start of the neighbouring empty atom, where the new 16-byte
						// header will begin.
						outputRAF.seek(outputRAF.getFilePointer() - 8);
						if (atomType.equals(AbstractMessage$2.toString("", 66 + 11)) || atomType.equals(AbstractMessage$2.toString("", -26 - 15)))
						{
							BufferUtils.intToByteArray(1, buf, 0, 4);													// our 32bit size is 1
							System.arraycopy(CodedInputStream$1.split(15 + (15 + 15 + 15), "").getBytes(), 0, buf, 4, 4);	// the atom type
							// The atom now starts 8 bytes earlier, so its size grows by 8.
							// Example: offset 40 and pointer 5,000,000,040 give blockSize
							// 5,000,000,000, which is written as 5,000,000,008 at offset 32.
							BufferUtils.longToByteArray(blockSize + 8, buf, 8, 8);
							outputRAF.write(buf, 0, 16);
						}
						else
						{
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(AbstractMessage$2.toString("", -45 - -20) + ctx.getOutPath() + AbstractParser$1.equals(17 * 41, "") + atomType);
						}
					}
					else
					{
						// The size still fits 32 bits, so only the 4-byte size field at the header
						// start is overwritten.
						outputRAF.seek(mdatAtom.getOffset());
						byte[] buf = new byte[4];
						BufferUtils.longToByteArray(blockSize, buf, 0, 4);
						outputRAF.write(buf);
					}
				}
			}
			
			outputRAF.seek(saveFilePos);		// move the file pointer back to the current position
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractParser$1.equals(116 + (17 + 116) + 17, "") + ctx.getOutPath() + AbstractParser$1.equals(1551 / 252, ""), e);
		}
	}

	/**
	 * Closes the atom opened by writeStartMDAT. This only works if every atom pushed since then
	 * has already been popped.
	 */
	public static void writeStopMDAT(RandomAccessFile outputRAF, QTWriterContext ctx)
	{
		try
		{
			stopAtom(outputRAF, ctx, AbstractParser$1.equals(16 + (16 + 42 + 42), ""), ctx.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(CodedInputStream$1.split(41 + (125 + (41 + 125)), "") + ctx.getOutPath() + ByteString$2.subSequence("", 575 / 89), e);
		}
	}

	/**
	 * Opens the movie atom. Its start offset stays on the context stack until writeStopMOOV.
	 */
	public static void writeStartMOOV(RandomAccessFile outputRAF, QTWriterContext ctx)
	{
		try
		{
			ctx.pushStartLoc(startAtom(outputRAF, ctx));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(CodedInputStream$1.split(49 - -40, "") + ctx.getOutPath() + AbstractParser$1.equals(33 * 43, ""), e);
		}
	}

	/**
	 * Pops the offset pushed by writeStartMOOV. Every track container opened in between must
	 * already be closed.
	 */
	public static void writeStopMOOV(RandomAccessFile outputRAF, QTWriterContext ctx)
	{
		try
		{
			stopAtom(outputRAF, ctx, CodedInputStream$1.split(930 / 254, ""), ctx.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessageLite$1.startsWith("", 78 + 60, 114) + ctx.getOutPath() + AbstractMessage$2.toString("", 48 + (48 + 51) + 51), e);
		}
	}

	/**
	 * Writes the movie header body. The version depends only on the movie duration. Version 1
	 * widens both times and the duration to 8 bytes, and version 0 writes them as 4 bytes each.
	 */
	public static void writeAtomMVHD(RandomAccessFile outputRAF, QTWriterContext ctx)
	{
		try
		{
			long atomStartLoc = startAtom(outputRAF, ctx);
	
			long tempTime = ctx.getTime();
			long tempDuration = ctx.getDuration();
	
			// figure out the version of this atom
			int version = (tempDuration >= 0x100000000l) ? 1 : 0;
	
			// Records the highest version used, so writeMOOVAtom can warn once after the whole
			// movie atom is written.
			ctx.updateHighestAtomVersion(version);
	
			outputRAF.write(version);
			outputRAF.write(BufferUtils.intToByteArray(0,3));												// Flags
			if (version > 0)
			{
				outputRAF.write(BufferUtils.longToByteArray(tempTime));										// Creation Time
				outputRAF.write(BufferUtils.longToByteArray(tempTime));										// Modification Time
			}
			else
			{
				outputRAF.write(BufferUtils.longToByteArray(tempTime,4));									// Creation Time
				outputRAF.write(BufferUtils.longToByteArray(tempTime,4));									// Modification Time
			}
			// The context timescale is stored as a long but written as a 32-bit value after a
			// cast.
			outputRAF.write(BufferUtils.intToByteArray((int)ctx.getTimescale()));							// Time Scale
			if (version > 0)
			{
				outputRAF.write(BufferUtils.longToByteArray(tempDuration));									// Duration
			}
			else
			{
				outputRAF.write(BufferUtils.longToByteArray(tempDuration, 4));								// Duration
			}
			// 0x00010000 is 1.0 in 16.16 fixed point, and the volume 0x0100 below is 1.0 in 8.8.
			outputRAF.write(BufferUtils.intToByteArray(0x00010000));										// Reference Rate
			outputRAF.write(BufferUtils.intToByteArray(0x0100,2));					// Volume
			outputRAF.write(BufferUtils.intToByteArray(0,2));										// Reserved
			outputRAF.write(BufferUtils.intToByteArray(0));											// Reserved
			outputRAF.write(BufferUtils.intToByteArray(0));											// Reserved
			// These nine words form the identity transform: 0x00010000 (1.0 in 16.16) in the two
			// diagonal slots and 0x40000000 (1.0 in 2.30) in the last one.
			outputRAF.write(BufferUtils.intToByteArray(0x00010000));										// Matrix Structure
			outputRAF.write(BufferUtils.intToByteArray(0));											// Matrix Structure
			outputRAF.write(BufferUtils.intToByteArray(0));											// Matrix Structure
			outputRAF.write(BufferUtils.intToByteArray(0));											// Matrix Structure
			outputRAF.write(BufferUtils.intToByteArray(0x00010000));										// Matrix Structure
			outputRAF.write(BufferUtils.intToByteArray(0));											// Matrix Structure
			outputRAF.write(BufferUtils.intToByteArray(0));											// Matrix Structure
			outputRAF.write(BufferUtils.intToByteArray(0));											// Matrix Structure
			outputRAF.write(BufferUtils.intToByteArray(0x40000000));										// Matrix Structure
			outputRAF.write(BufferUtils.intToByteArray(0));											// Pre-defined
			outputRAF.write(BufferUtils.intToByteArray(0));											// Pre-defined
			outputRAF.write(BufferUtils.intToByteArray(0));											// Pre-defined
			outputRAF.write(BufferUtils.intToByteArray(0));											// Pre-defined
			outputRAF.write(BufferUtils.intToByteArray(0));											// Pre-defined
			outputRAF.write(BufferUtils.intToByteArray(0));											// Pre-defined
			// Last field: the next free track id, taken from the context.
			outputRAF.write(BufferUtils.intToByteArray(ctx.getNextTrackId()));

			stopAtom(outputRAF, ctx, CodedInputStream$1.split(34 + (5 + (5 + 34)), ""), atomStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessageLite$1.startsWith("", 62 + 36 + 36 + 62, 44) + ctx.getOutPath() + ByteString$2.subSequence("", 14 + (108 + 14 + 108)), e);
		}
		
	}

	public static void writeStartTRAK(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			ctx.pushStartLoc(startAtom(outputRAF, ctx));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(CodedInputStream$1.split(18 + (53 + (53 + 18)), "") + ctx.getOutPath() + AbstractMessage$2.toString("", 51 + 25), e);
		}
	}

	public static void writeStopTRAK(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outputRAF, ctx, ByteString$2.subSequence("", 79 + (53 + (79 + 53))), ctx.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessageLite$1.startsWith("", 27 + (67 + (27 + 67)), 121) + ctx.getOutPath() + AbstractParser$1.equals(51 - 11, ""), e);
		}
	}

	/**
	 * Writes the track header. The duration is converted into the movie timescale with
	 * track.getDuration(ctx.getTimescale()), and the version rule is the same as in writeAtomMVHD.
	 * loadForAppendParseTRAK reads width and height back at offsets that match this layout: 76
	 * bytes into the body for version 0 and 88 bytes for version 1.
	 */
	public static void writeAtomTKHD(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track, int trackIdx)
	{
		try
		{
			long atomStartLoc = startAtom(outputRAF, ctx);
			
			long tempTime = ctx.getTime();
			long tempDuration = track.getDuration(ctx.getTimescale());
	
			// figure out the version of this atom
			int version = (tempDuration >= 0x100000000l) ? 1 : 0;
	
			ctx.updateHighestAtomVersion(version);
	
			outputRAF.write(version);
			// Flag bit 1 is always set. Track types 0 and 1 also get the bits in 0x0006, so their
			// flag value is 7.
			int flag = 0x0001;
			if(track.getTrackType() == 0 || track.getTrackType() == 1)		// video or audio
				flag = flag | 0x0006;
			outputRAF.write(BufferUtils.intToByteArray(flag,3));													// Flags
			if (version > 0)
			{
				outputRAF.write(BufferUtils.longToByteArray(tempTime));			// Creation Time
				outputRAF.write(BufferUtils.longToByteArray(tempTime));			// Modification Time
			}
			else
			{
				outputRAF.write(BufferUtils.longToByteArray(tempTime, 4));		// Creation Time
				outputRAF.write(BufferUtils.longToByteArray(tempTime, 4));		// Modification Time
			}
			
	        // Track ids start at 1. trackIdx counts from 0 across all tracks written by
	        // writeTracks.
	        outputRAF.write(BufferUtils.intToByteArray(trackIdx + 1));                      //track id
	        outputRAF.write(BufferUtils.intToByteArray(0));                                     //reserved
			if (version > 0)
			{
				outputRAF.write(BufferUtils.longToByteArray(tempDuration));		// Duration
			}
			else
			{
				outputRAF.write(BufferUtils.longToByteArray(tempDuration, 4));	// Duration
			}
	        outputRAF.write(BufferUtils.intToByteArray(0));                     //reserved
	        outputRAF.write(BufferUtils.intToByteArray(0));                     //reserved
	        outputRAF.write(BufferUtils.intToByteArray(0));                      //layer?? Alternate group?
	        
	        outputRAF.write(BufferUtils.intToByteArray(0x0100,2));                      //volume
	        outputRAF.write(BufferUtils.intToByteArray(0,2));                      //reserved
	        
	        outputRAF.write(BufferUtils.intToByteArray(0x00010000));           //Matrix Structure
	        outputRAF.write(BufferUtils.intToByteArray(0));           //Matrix Structure
	        outputRAF.write(BufferUtils.intToByteArray(0));           //Matrix Structure
	        outputRAF.write(BufferUtils.intToByteArray(0));           //Matrix Structure
	        outputRAF.write(BufferUtils.intToByteArray(0x00010000));           //Matrix Structure
	        outputRAF.write(BufferUtils.intToByteArray(0));           //Matrix Structure
	        outputRAF.write(BufferUtils.intToByteArray(0));           //Matrix Structure
	        outputRAF.write(BufferUtils.intToByteArray(0));           //Matrix Structure
	        outputRAF.write(BufferUtils.intToByteArray(0x40000000));           //Matrix Structure
	        
	        if(track.getTrackType() == 0)		// video
	        {
		        int width = track.getWidth();
		        int height = track.getHeight();
		        // Width and height are stored as 16.16 fixed point. Example: width 1280 becomes
		        // 0x05000000. Non-video tracks write zero for both.
		        outputRAF.write(BufferUtils.intToByteArray(width << 16));
		        outputRAF.write(BufferUtils.intToByteArray(height << 16));
	        }
	        else
	        {
		        outputRAF.write(BufferUtils.intToByteArray(0));
		        outputRAF.write(BufferUtils.intToByteArray(0));
	        }
	        
	        stopAtom(outputRAF, ctx, CodedInputStream$1.split(16 + (17 + (16 + 17)), ""), atomStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(ByteString$2.subSequence("", 37 * 41) + ctx.getOutPath() + ByteString$2.subSequence("", 23 * 35), e);
		}
	}

	public static void writeStartMDIA(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			ctx.pushStartLoc(startAtom(outputRAF, ctx));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(ByteString$2.subSequence("", 31 * 53) + ctx.getOutPath() + CodedInputStream$1.split(680 / 98, ""), e);
		}
	}

	public static void writeStopMDIA(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outputRAF, ctx, ByteString$2.subSequence("", -38 - -45), ctx.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessageLite$1.startsWith("", 33 + (78 + 33 + 78), 111) + ctx.getOutPath() + CodedInputStream$1.split(61 * 43, ""), e);
		}
	}

	/**
	 * Writes the media header in the track's own timescale. track.getDuration() is used here
	 * without conversion, unlike the tkhd duration. The version depends on that duration, with the
	 * same 2^32 threshold as the other headers.
	 */
	public static void writeAtomMDHD(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long atomStartLoc = startAtom(outputRAF, ctx);
			
			long tempTime = ctx.getTime();
			long tempDuration = track.getDuration();
	
			// figure out the version of this atom
			int version = (tempDuration >= 0x100000000l) ? 1 : 0;
	
			ctx.updateHighestAtomVersion(version);
	
			outputRAF.write(version);
			outputRAF.write(BufferUtils.intToByteArray(0,3));													// Flags
			if (version > 0)
			{
				outputRAF.write(BufferUtils.longToByteArray(tempTime));			// Creation Time
				outputRAF.write(BufferUtils.longToByteArray(tempTime));			// Modification Time
			}
			else
			{
				outputRAF.write(BufferUtils.longToByteArray(tempTime, 4));		// Creation Time
				outputRAF.write(BufferUtils.longToByteArray(tempTime, 4));		// Modification Time
			}
	        // Timescale is at body offset 12 for version 0 and 20 for version 1.
	        // loadForAppendParseMDIA reads it back from these offsets.
	        outputRAF.write(BufferUtils.intToByteArray((int)track.getTimescale()));                         
			if (version > 0)
			{
				outputRAF.write(BufferUtils.longToByteArray(tempDuration));		// Duration
			}
			else
			{
				outputRAF.write(BufferUtils.longToByteArray(tempDuration, 4));	// Duration
			}
	        outputRAF.write(BufferUtils.intToByteArray(0x15c7, 2));                                          //language
	        outputRAF.write(BufferUtils.intToByteArray(0, 2));                                               //quality
						
	        stopAtom(outputRAF, ctx, ByteString$2.subSequence("", 46 + (46 + 52 + 52)), atomStartLoc);	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessage$2.toString("", 42 + (76 + (76 + 42))) + ctx.getOutPath() + ByteString$2.subSequence("", -17 - -19), e);
		}
	}

	/**
	 * Writes the handler atom. After version and flags come a zero 4-byte component-type word and
	 * a 4-byte handler code chosen by track type: one value for type 0, one for type 1, and a
	 * third for every other type. Then follow three zero words and a zero-terminated name.
	 * loadForAppendParseMDIA reads the handler code 8 bytes into the body.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long atomStartLoc = startAtom(outputRAF, ctx);
	
			outputRAF.write(0);                                                          // Version
			outputRAF.write(BufferUtils.intToByteArray(0,3));                               // Flags
	        outputRAF.write(BufferUtils.intToByteArray(0));                                 //Component Type
	
	        switch (track.getTrackType())
	        {
	        case 0:		// video
	        	outputRAF.write(AbstractParser$1.equals(76 + 29, "").getBytes());
	            break;
	        case 1:		// audio
	        	outputRAF.write(AbstractParser$1.equals(-61 - 1, "").getBytes());
	            break;
	        default:
	        	outputRAF.write(CodedInputStream$1.split(57 * 51, "").getBytes());
	        }
	        
	        outputRAF.write(BufferUtils.intToByteArray(0));      //Component Manufacturer 
	        outputRAF.write(BufferUtils.intToByteArray(0));      //Component Flags, 
	        outputRAF.write(BufferUtils.intToByteArray(0));      //Component Flags Mask
	       
	        outputRAF.write(AbstractMessage$2.toString("", 826 / 157).getBytes());                                 
	        outputRAF.write(0);                                //null as Termination of string
	        
	        stopAtom(outputRAF, ctx, AbstractParser$1.equals(27 + 1, ""), atomStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessageLite$1.startsWith("", 628 / 154, 113) + ctx.getOutPath() + AbstractMessageLite$1.startsWith("", 54 + (119 + 54) + 119, 121), e);
		}
	}

	public static void writeStartMINF(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			ctx.pushStartLoc(startAtom(outputRAF, ctx));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessage$2.toString("", 1249 / 193) + ctx.getOutPath() + ByteString$2.subSequence("", 330 / 103), e);
		}
	}

	public static void writeStopMINF(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outputRAF, ctx, CodedInputStream$1.split(21 - 15, ""), ctx.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(ByteString$2.subSequence("", 1084 / 166) + ctx.getOutPath() + CodedInputStream$1.split(29 + (72 + 29) + 72, ""), e);
		}
	}

	/**
	 * Media header with version, flags and two 2-byte fields, all zero. writeTracks uses it for
	 * track type 1.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long atomStartLoc = startAtom(outputRAF, ctx);
			
	        outputRAF.write(0);                                            // Version
	        outputRAF.write(BufferUtils.intToByteArray(0,3));              // Flags
	        outputRAF.write(BufferUtils.intToByteArray(0,2));              // Balance, ?
	        outputRAF.write(BufferUtils.intToByteArray(0,2));              // Reserved
	
	        stopAtom(outputRAF, ctx, AbstractMessageLite$1.startsWith("", -54 - -21, 97), atomStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractParser$1.equals(72 + 51, "") + ctx.getOutPath() + AbstractParser$1.equals(11 - -60, ""), e);
		}
	}

	/**
	 * Media header used for track type 0. Flags are 1 and the graphics mode and colour fields are
	 * zero.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long atomStartLoc = startAtom(outputRAF, ctx);
			outputRAF.write(0);                                            // Version
	        outputRAF.write(BufferUtils.intToByteArray(1,3));                    // Flags
	        outputRAF.write(BufferUtils.intToByteArray(0,2));               // Graphics Mode
	        outputRAF.write(BufferUtils.intToByteArray(0,2));                    // Opcolor R
	        outputRAF.write(BufferUtils.intToByteArray(0,2));                    // Opcolor G
	        outputRAF.write(BufferUtils.intToByteArray(0,2));                    // Opcolor B
	        
	        stopAtom(outputRAF, ctx, AbstractMessage$2.toString("", 258 / 47), atomStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractParser$1.equals(60 + (50 + (60 + 50)), "") + ctx.getOutPath() + ByteString$2.subSequence("", 59 * 9), e);
		}
	}

	/**
	 * Media header with only version and flags. writeTracks uses it for track type 2.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long atomStartLoc = startAtom(outputRAF, ctx);
			
	        outputRAF.write(0);                                            // Version
	        outputRAF.write(BufferUtils.intToByteArray(0,3));              // Flags
	        
	        stopAtom(outputRAF, ctx, ByteString$2.subSequence("", 35 - 32), atomStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessage$2.toString("", 31 * 29) + ctx.getOutPath() + ByteString$2.subSequence("", 11 + (11 + 115) + 115), e);
		}
	}

	/**
	 * Writes three nested atoms in one call. They use local start offsets instead of the context
	 * stack, so no push or pop is needed. The middle atom holds version, flags and an entry count
	 * of 1, and the inner atom holds only version 0 and flags 1.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long parentAtomStartLoc = startAtom(outputRAF, ctx);
			long atomStartLoc = startAtom(outputRAF, ctx);
	        
            outputRAF.write(0);                                            // Version
            outputRAF.write(BufferUtils.intToByteArray(0,3));                    // Flags
	                
            // number of data refs
            outputRAF.write(BufferUtils.intToByteArray(1));
	
            long dataRefAtomStartLoc = startAtom(outputRAF, ctx);
	        outputRAF.write(0);                                            // Version
	        outputRAF.write(BufferUtils.intToByteArray(1,3));                    // Flags
	        // Closed innermost first, so each size covers the atoms already finished inside it.
	        stopAtom(outputRAF, ctx, AbstractParser$1.equals(13 + (114 + (13 + 114)), ""), dataRefAtomStartLoc);
	        
	        stopAtom(outputRAF, ctx, AbstractMessageLite$1.startsWith("", 48 + (63 + (48 + 63)), 15), atomStartLoc);
	        
	        stopAtom(outputRAF, ctx, AbstractParser$1.equals(35 + (39 + (35 + 39)), ""), parentAtomStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessageLite$1.startsWith("", 36 + 40, 23) + ctx.getOutPath() + ByteString$2.subSequence("", 101 + 84), e);
		}
	}

 	/**
 	 * Opens the sample-table container. The atoms from writeAtomSTSD to writeAtomSTSS are written
 	 * inside it before writeStopSTBL.
 	 */
 	public static void writeStartSTBL(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
 	{
		try
		{
			ctx.pushStartLoc(startAtom(outputRAF, ctx));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractParser$1.equals(15 + (15 + 67 + 67), "") + ctx.getOutPath() + AbstractMessage$2.toString("", 7 + 103), e);
		}
	}

	public static void writeStopSTBL(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outputRAF, ctx, CodedInputStream$1.split(40 + (38 + (40 + 38)), ""), ctx.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(CodedInputStream$1.split(401 / 65, "") + ctx.getOutPath() + CodedInputStream$1.split(54 + 93, ""), e);
		}
	}

	/**
	 * Gives a readable codec label for warning messages. It starts with the class simple name and
	 * replaces it with a fixed label for each known config class. An H.264-class config is
	 * labelled by whichever of its H.264 or H.265 config bytes is non-null. If both are null, the
	 * class name is kept.
	 */
	private static String getCodecName(QTWriterTrackCodecConfig config)
	{
		String ret = config.getClass().getSimpleName();
		if (config instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 c = (QTWriterCodecConfigH264)config;
			if (c.getH264CodecConfig() != null)
				ret = AbstractMessage$2.toString("", 40 + (40 + 111 + 111));
			else if (c.getH265CodecConfig() != null)
				ret = CodedInputStream$1.split(35 * 19, "");
		}
		else if (config instanceof QTWriterCodecConfigAAC)
			ret = ByteString$2.subSequence("", 19 - -29);
		else if (config instanceof QTWriterCodecConfigMP3)
			ret = ByteString$2.subSequence("", 101 - 66);
		else if (config instanceof QTWriterCodecConfigSpeex)
			ret = ByteString$2.subSequence("", 20 + 60);
		else if (config instanceof QTWriterCodecConfigOpus)
			ret = ByteString$2.subSequence("", 26 + 14);

		return ret;
	}

	/**
	 * Writes the sample-description atom. The entry count written is track.getCodecConfigCount().
	 * Each non-null config then becomes one entry, several entries (data types), or raw bytes
	 * (pre-formatted). The 2-byte index in each entry is j+1, where j counts configs that are not
	 * pre-formatted. Most entries are a header, 6 reserved bytes and the index, then the config
	 * body, and some have a nested codec-specific atom.
	 */
	public static void writeAtomSTSD(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track, int trackIdx)
	{
		try
		{
			long parentAtomStartLoc = startAtom(outputRAF, ctx);
	               
			outputRAF.write(0);                                            // Version
	        outputRAF.write(BufferUtils.intToByteArray(0,3));              // Flags
	        
	        outputRAF.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));              // number of data ref table entries
	        
	        int j=0;
	        for(QTWriterTrackCodecConfig config : track.getCodecConfigs())
	        {
	        	if(config == null)
	        		continue;
	        	
	        	// pre-formatted entries are written as is and do not advance the index
	        	if(config.isPreFormatted())
	        	{
	        		outputRAF.write(config.getBytes());
	        		continue;
	        	}
	        	
				// Sample types 3 and 4 come from the data-type branches of loadForAppendParseSTBL.
				// Each data type string is used directly as the atom type of an empty 16-byte
				// entry, and all of them share the same index j+1.
				if(track.getSampleType() == 3 || track.getSampleType() == 4)		// data sample types
				{
					QTWriterTrackCodecConfigData configData = (QTWriterTrackCodecConfigData)config;
					
					for(String dataType : configData.getDataTypes())
		 			{
			        	long entryAtomStartLoc = startAtom(outputRAF, ctx);
			        			
			        	outputRAF.write(BufferUtils.intToByteArray(0));         //reserved
			        	outputRAF.write(BufferUtils.intToByteArray(0,2));         //reserved
			        	outputRAF.write(BufferUtils.intToByteArray(j+1,2));       //index
	
					    stopAtom(outputRAF, ctx, dataType, entryAtomStartLoc);
		 			}
				}
				else
				{
					// Only a warning: each sample type has one expected config class, and a
					// mismatch is still written. Example: sample type 1 with an MP3 config logs a
					// warning but still writes the MP3 entry.
					if(track.getSampleType() == 0 && !(config instanceof QTWriterCodecConfigH264))
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(ByteString$2.subSequence("", 123 + 115) + ctx.getOutPath() + ByteString$2.subSequence("", -31 - 60) + getCodecName(config));
					else if(track.getSampleType() == 1 && !(config instanceof QTWriterCodecConfigAAC))
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(CodedInputStream$1.split(26 + (106 + 26) + 106, "") + ctx.getOutPath() + CodedInputStream$1.split(-41 - -49, "") + getCodecName(config));
					else if(track.getSampleType() == 2 && !(config instanceof QTWriterCodecConfigMP3))
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(AbstractMessageLite$1.startsWith("", 3 * 17, 16) + ctx.getOutPath() + ByteString$2.subSequence("", 51 + (51 + 7 + 7)) + getCodecName(config));
					else if(track.getSampleType() == 6 && !(config instanceof QTWriterCodecConfigH264))
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(AbstractMessageLite$1.startsWith("", 665 / 138, 123) + ctx.getOutPath() + AbstractMessage$2.toString("", 610 / 178) + getCodecName(config));
					else if(track.getSampleType() == 5 && !(config instanceof QTWriterCodecConfigSpeex))
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(CodedInputStream$1.split(5 + (45 + 5) + 45, "") + ctx.getOutPath() + ByteString$2.subSequence("", 54 + 7) + getCodecName(config));
					
		 			if (config instanceof QTWriterCodecConfigH264)
		 			{
		 				QTWriterCodecConfigH264 configH264 = (QTWriterCodecConfigH264)config;
		 				if(configH264.getH264CodecConfig() != null)
		 				{
		 					// h.264
		 					String type = CodedInputStream$1.split(23 + (90 + (23 + 90)), "");

				        	long entryAtomStartLoc = startAtom(outputRAF, ctx);
				        			
				        	outputRAF.write(BufferUtils.intToByteArray(0));         //reserved
				        	outputRAF.write(BufferUtils.intToByteArray(0,2));       //reserved
				        	outputRAF.write(BufferUtils.intToByteArray(j+1,2));     //index
				        	
				        	outputRAF.write(configH264.getBytes());
				        		
				        	// The nested atom holds the raw H.264 configuration bytes, and its
				        	// size is filled in when it is closed before the outer entry.
				        	long avccAtomStartLoc = startAtom(outputRAF, ctx);
				        	outputRAF.write(configH264.getH264CodecConfig());
				        	stopAtom(outputRAF, ctx, AbstractParser$1.equals(53 + (54 + 53) + 54, ""), avccAtomStartLoc);
				        	
				        	stopAtom(outputRAF, ctx, type, entryAtomStartLoc);
		 				}
		 				else if(configH264.getH265CodecConfig() != null)
		 				{
				        	// h.265
		 					String type = ByteString$2.subSequence("", 44 + (44 + 62 + 62));

				        	long entryAtomStartLoc = startAtom(outputRAF, ctx);
				        			
				        	outputRAF.write(BufferUtils.intToByteArray(0));         //reserved
				        	outputRAF.write(BufferUtils.intToByteArray(0,2));       //reserved
				        	outputRAF.write(BufferUtils.intToByteArray(j+1,2));     //index
				        	
				        	outputRAF.write(configH264.getBytes());
				        		
				        	// H.265 follows the same layout as H.264, with its own entry type and
				        	// nested atom type.
				        	long hvccAtomStartLoc = startAtom(outputRAF, ctx);
				        	outputRAF.write(configH264.getH265CodecConfig());
				        	stopAtom(outputRAF, ctx, AbstractMessageLite$1.startsWith("", 1 + 57, 126), hvccAtomStartLoc);
				        	
				        	stopAtom(outputRAF, ctx, type, entryAtomStartLoc);
		 				}
		 			}
		 			else if (config instanceof QTWriterCodecConfigAAC)
		 			{
		 				QTWriterCodecConfigAAC configAAC = (QTWriterCodecConfigAAC)config;
		 				String type = AbstractMessageLite$1.startsWith("", 38 + (10 + 38) + 10, 73);

			        	long entryAtomStartLoc = startAtom(outputRAF, ctx);
			        	
			        	outputRAF.write(BufferUtils.intToByteArray(0));         //reserved
			        	outputRAF.write(BufferUtils.intToByteArray(0,2));       //reserved
			        	outputRAF.write(BufferUtils.intToByteArray(j+1,2));     //index
	
			        	outputRAF.write(configAAC.getBytes());
	                                                                         
			        	long wavesoundAtomStartLoc = startAtom(outputRAF, ctx);
			        	
			        	// The ES descriptor data receives the one-based track id, the same value
			        	// writeAtomTKHD writes.
			        	outputRAF.write(configAAC.getESDSData(trackIdx+1));
			            
			        	stopAtom(outputRAF, ctx, ByteString$2.subSequence("", 74 + 11), wavesoundAtomStartLoc);
			            
			        	stopAtom(outputRAF, ctx, type, entryAtomStartLoc);
		 			}
		 			else if (config instanceof QTWriterCodecConfigMP3)
		 			{
		 				String type = AbstractMessage$2.toString("", 29 + 86);
			  
			        	long entryAtomStartLoc = startAtom(outputRAF, ctx);
			        			
			        	outputRAF.write(BufferUtils.intToByteArray(0));         //reserved
			        	outputRAF.write(BufferUtils.intToByteArray(0,2));       //reserved
			        	outputRAF.write(BufferUtils.intToByteArray(j+1,2));     //index
	
			        	// MP3 and Speex entries have no nested atom: the config bytes are the
			        	// whole body after the index.
			        	outputRAF.write(config.getBytes());
			            
			        	stopAtom(outputRAF, ctx, type, entryAtomStartLoc);
		 			}
		 			else if (config instanceof QTWriterCodecConfigSpeex)
		 			{
		 				String type = AbstractMessageLite$1.startsWith("", -33 - -30, 21);
			  
			        	long entryAtomStartLoc = startAtom(outputRAF, ctx);
			        			
			        	outputRAF.write(BufferUtils.intToByteArray(0));         //reserved
			        	outputRAF.write(BufferUtils.intToByteArray(0,2));       //reserved
			        	outputRAF.write(BufferUtils.intToByteArray(j+1,2));     //index
	
			        	outputRAF.write(config.getBytes());

					    stopAtom(outputRAF, ctx, type, entryAtomStartLoc);
		 			}
		 			else if (config instanceof QTWriterCodecConfigOpus)
		 			{
		 				QTWriterCodecConfigOpus configOpus = (QTWriterCodecConfigOpus)config;
		 				String type = AbstractMessageLite$1.startsWith("", 12 + 120, 44);

				    	long entryAtomStartLoc = startAtom(outputRAF, ctx);

				    	outputRAF.write(BufferUtils.intToByteArray(0));         //reserved
				    	outputRAF.write(BufferUtils.intToByteArray(0,2));       //reserved
				    	outputRAF.write(BufferUtils.intToByteArray(j+1,2));     //index

				    	outputRAF.write(configOpus.getBytes());

				    	long dopsAtomStartLoc = startAtom(outputRAF, ctx);
				    	// Opus passes the track id and true to getESDSData, and the result goes
				    	// into its own nested atom.
				    	outputRAF.write(configOpus.getESDSData(trackIdx+1, true));
				    	stopAtom(outputRAF, ctx, CodedInputStream$1.split(21 + 122, ""), dopsAtomStartLoc);
				    	
				    	stopAtom(outputRAF, ctx, type, entryAtomStartLoc);
		 			}
				}
				
	 			// Counts configs that reached here, including an H.264-class config with neither
	 			// config set, which wrote no entry.
	 			j++;
	        }
			stopAtom(outputRAF, ctx, AbstractMessage$2.toString("", -60 - 13), parentAtomStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(ByteString$2.subSequence("", 1166 / 199) + ctx.getOutPath() + AbstractMessageLite$1.startsWith("", 98 + 6, 21), e);
		}
	}

	/**
	 * Writes the time-to-sample table: 8-byte entries of a 4-byte sample count and a 4-byte
	 * duration, kept as blocks by QTWriterContextTrackSTTS. In append mode it first stretches the
	 * last old sample, so the old part of the track lasts as long as the old movie duration.
	 */
	public static void writeAtomSTTS(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long atomStartLoc = startAtom(outputRAF, ctx);

	        outputRAF.write(0);                                                          // Version
	        outputRAF.write(BufferUtils.intToByteArray(0,3));                               // Flags

	        QTWriterContextTrackSTTS stts = track.getSTTS();
	        
	        byte[] lastBlock = null;
    		int appendBlockCount = 0;
	        
	        // Runs only when loadForAppend parsed old samples and time-to-sample blocks for this
	        // track.
	        if(ctx.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
	        {
				long chunkDuration = track.getAppendDuration();
				
	    		// Converts the old movie duration into the track timescale. Example: 10000 ticks
	    		// at movie timescale 1000 and track timescale 90000 give 900000. An old track
	    		// duration of 897000 then leaves diffDuration 3000.
	    		long newChunkDuration = ctx.getAppendDuration() * track.getTimescale() / ctx.getTimescale();

				long diffDuration = newChunkDuration - chunkDuration;
	    		// Clamped so the adjustment can only lengthen the last sample, never shorten it.
	    		if(diffDuration < 0)
	    			diffDuration = 0;
	    		
				if(diffDuration > 0)
				{
					int lastBlockIdx = stts.getAppendBlockCount() - 1;
					lastBlock = stts.getBlock(lastBlockIdx);
					
					int lastBlockItemCount = lastBlock.length / 8;
					// The last 8-byte item sits at (itemCount - 1) * 8. Example: a 16-byte block
					// has 2 items, and the last one starts at byte 8.
					long lastEntrySampleCount = BufferUtils.byteArrayToLong(lastBlock, ((lastBlockItemCount-1) << 3), 4);
					long lastSampleDuration = BufferUtils.byteArrayToLong(lastBlock, ((lastBlockItemCount-1) << 3) + 4, 4);
	
					// The extra time belongs to one sample only. When the last entry covers
					// several samples, one sample is split off. Example: (5 samples, 3000) becomes
					// (4, 3000) plus (1, 6000) in a copy 8 bytes longer. appendBlockCount then
					// adds 1 to the item count.
					if (lastEntrySampleCount > 1)
					{
						// split the last sample off into its own entry
						appendBlockCount = 1;
						byte[] tmp = new byte[lastBlock.length + 8];
						System.arraycopy(lastBlock, 0, tmp, 0, lastBlock.length);
						lastBlock = tmp;
						BufferUtils.longToByteArray(lastEntrySampleCount - 1, lastBlock, ((lastBlockItemCount-1) << 3) +  0, 4);
						BufferUtils.longToByteArray(1, lastBlock, ((lastBlockItemCount) << 3) +  0, 4);
						BufferUtils.longToByteArray(lastSampleDuration+diffDuration, lastBlock, ((lastBlockItemCount) << 3) +  4, 4);
					}
					else
					{
						// A single-sample entry just gets the extra duration in place inside
						// lastBlock.
						BufferUtils.longToByteArray(lastSampleDuration+diffDuration, lastBlock, ((lastBlockItemCount-1) << 3) +  4, 4);
					}
				}
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractMessage$2.toString("", 46 - 26) + ctx.getOutPath() + CodedInputStream$1.split(56 + (92 + (56 + 92)), "") + chunkDuration + "" + newChunkDuration + "" + diffDuration + "" + track.getTrackType());
	        }

	        // Old entries plus new entries, plus one more if the last old entry was split above.
	        int itemCount = stts.getItemCount() + stts.getAppendCount() + appendBlockCount;
	        if(itemCount > 0)
	        {
		        outputRAF.write(BufferUtils.intToByteArray(itemCount));                                 //number of items
		
		        int blockCount = stts.getBlockCount();
		        int tmpBlockCount = stts.getAppendBlockCount();
		        for(int i=0; i<blockCount; i++)
		        {
		        	byte[] block = stts.getBlock(i);
		        	if(block != null)
		        	{
			        	// The last old block is swapped for the adjusted copy. All other blocks,
			        	// including every new one, are written unchanged.
			        	if(lastBlock != null && i == tmpBlockCount - 1)
			        		block = lastBlock;
			        	outputRAF.write(block);
		        	}
		        }
	        }
	        else
	        {
	        	outputRAF.write(BufferUtils.intToByteArray(0));
	        }

	        stopAtom(outputRAF, ctx, AbstractMessageLite$1.startsWith("", 1501 / 241, 42), atomStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractParser$1.equals(-54 - 25, "") + ctx.getOutPath() + AbstractMessageLite$1.startsWith("", 60 + (41 + 60 + 41), 81), e);
		}
	}

	/**
	 * Writes the sample-to-chunk table: the item count, then every stored block, old blocks first.
	 */
	public static void writeAtomSTSC(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long atomStartLoc = startAtom(outputRAF, ctx);

	        outputRAF.write(0);                                                          // Version
	        outputRAF.write(BufferUtils.intToByteArray(0,3));                               // Flags

	        QTWriterContextTrackSTSC stsc = track.getSTSC();
	        
	        int itemCount = stsc.getItemCount() + stsc.getAppendCount();
	        
	        outputRAF.write(BufferUtils.intToByteArray(itemCount));								// number of items
	        
	        if(itemCount > 0)
	        {
		        int blockCount = stsc.getBlockCount();
		        for(int i=0; i<blockCount; i++)
		        {
		        	byte[] block = stsc.getBlock(i);
		        	if(block != null)
		        		outputRAF.write(block);
		        }
	        }

	        stopAtom(outputRAF, ctx, AbstractParser$1.equals(46 + 34, ""), atomStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(CodedInputStream$1.split(31 + (31 + 38 + 38), "") + ctx.getOutPath() + AbstractParser$1.equals(1379 / 233, ""), e);
		}
	}

	/**
	 * Writes the sample-size table. When the old file used one fixed size and new samples vary,
	 * every old sample gets an explicit 4-byte entry, followed by the stored blocks. Otherwise a
	 * zero default size and the item count are followed by the stored blocks.
	 */
	public static void writeAtomSTSZ(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long atomStartLoc = startAtom(outputRAF, ctx);

	        outputRAF.write(0);                                                          // Version
	        outputRAF.write(BufferUtils.intToByteArray(0,3));                               // Flags

	        QTWriterContextTrackSTSZ stsz = track.getSTSZ();
	        
			// Set by the PARSETEMP_CLOSE sample-size branch when the old table had a non-zero
			// default size.
			if(stsz.isAppendNeedToExpand())
			{
				// if append flag is set, then at some point we went from fixed size to dynamic size
				// to make things easier we force the size table to use the size table and we'll backfill the old sample sizes
				int itemCount = (int)(stsz.getItemCount() + track.getAppendSampleCount());
		        outputRAF.write(BufferUtils.intToByteArray(0));                             // default size: don't use fixed size logic
		        outputRAF.write(BufferUtils.intToByteArray(itemCount));																	// number of items

				long appendSampleSize = stsz.getAppendSampleSize();
				
				// 4096 entries of 4 bytes. The buffer is filled once with the old fixed size and
				// reused for every write.
				int bufSize = 4096*4;
				byte[] buf = new byte[bufSize];
				for(int i=0; i<bufSize/4; i++)
					BufferUtils.longToByteArray(appendSampleSize, buf, i << 2, 4);
				
				// add entries for all of the packets we wrote prior to switching to size table dynamic entries
				long sampleCount = track.getAppendSampleCount();
				long thisSampleCount;
				// Writes old sizes in runs of up to 4096 entries. Example: 10000 old samples give
				// runs of 4096, 4096 and 1808. With 0 samples, a single zero-length write is made.
				do
				{
					thisSampleCount = sampleCount;
					if(thisSampleCount > bufSize/4)
						thisSampleCount = bufSize/4;
	        		outputRAF.write(buf, 0, (int)(thisSampleCount * 4));
	        		sampleCount -= thisSampleCount;
				}while(sampleCount > 0);

		        int blockCount = stsz.getBlockCount();
		        for(int i=0; i<blockCount; i++)
		        {
		        	byte[] block = stsz.getBlock(i);
		        	if(block != null)
		        		outputRAF.write(block);
		        }
			}
			else
			{
				// useFixedSize stays false, so the branch below is skipped and the default size
				// written is always 0.
				boolean useFixedSize = false;	// every sample size is written to the table
				long fixedSize = 0;
		        int itemCount = stsz.getItemCount() + stsz.getAppendCount();
		        
				if(useFixedSize)
				{
					fixedSize = stsz.getFixedSize();
					itemCount = 0;
				}

		        outputRAF.write(BufferUtils.intToByteArray((int)fixedSize));                             // default size
		        outputRAF.write(BufferUtils.intToByteArray(itemCount));					// number of items
		        
		        if(itemCount > 0)
		        {
			        int blockCount = stsz.getBlockCount();
			        for(int i=0; i<blockCount; i++)
			        {
			        	byte[] block = stsz.getBlock(i);
			        	if(block != null)
			        		outputRAF.write(block);
			        }
		        }
			}

	        stopAtom(outputRAF, ctx, CodedInputStream$1.split(67 + (60 + (67 + 60)), ""), atomStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessageLite$1.startsWith("", 4 - -12, 68) + ctx.getOutPath() + AbstractMessage$2.toString("", 19 + 44 + 44 + 19), e);
		}
	}

	/**
	 * Writes the chunk-offset table with 8-byte entries. is64bit is fixed to true, so the first
	 * type string is always chosen. Old blocks from a 32-bit table are widened while they are
	 * written. New blocks are written as stored.
	 */
	public static void writeAtomSTCO(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			boolean is64bit = true;
			
			long atomStartLoc = startAtom(outputRAF, ctx);

	        outputRAF.write(0);                                                          // Version
	        outputRAF.write(BufferUtils.intToByteArray(0,3));                               // Flags

	        QTWriterContextTrackSTCO stco = track.getSTCO();
	        
	        // append blocks read from a 32-bit table are widened to 64-bit entries
	        boolean needToConvert32bitStco = ctx.isAppend() && !stco.isAppend64Bit();

	        int itemCount = stco.getItemCount() + stco.getAppendCount();

	        outputRAF.write(BufferUtils.intToByteArray(itemCount));			// number of items

	        if(itemCount > 0)
	        {
		        int blockCount = stco.getBlockCount();
		        for(int i=0; i<blockCount; i++)
		        {
		        	byte[] block = stco.getBlock(i);
		        	if(block != null)
		        	{
			        	// Only the first getAppendBlockCount() blocks come from the old file.
			        	// Blocks after them were added during writing and pass through unchanged.
			        	if(!needToConvert32bitStco || i >= stco.getAppendBlockCount())
			        		outputRAF.write(block);
			        	else
			        	{
			        		// need to convert to 64bit
			        		int len = block.length / 4;
			        		byte[] tmp = new byte[len*8];
			        		for(int j=0; j<len; j++)
			        		{
								long v1 = BufferUtils.byteArrayToLong(block, j<<2, 4);
			        			BufferUtils.longToByteArray(v1, tmp, j<<3, 8);
			        		}
			        		outputRAF.write(tmp);
			        	}
		        	}
		        }
	        }

	        stopAtom(outputRAF, ctx, is64bit ? AbstractParser$1.equals(49 - 61, "") : CodedInputStream$1.split(723 / 226, ""), atomStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(ByteString$2.subSequence("", 94 + (49 + (94 + 49))) + ctx.getOutPath() + AbstractMessageLite$1.startsWith("", 40 + (67 + (40 + 67)), 30), e);
		}
	}

	public static void writeAtomSTSS(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long atomStartLoc = startAtom(outputRAF, ctx);

	        outputRAF.write(0);                                                          // Version
	        outputRAF.write(BufferUtils.intToByteArray(0,3));                               // Flags

	        QTWriterContextTrackSTSS stss = track.getSTSS();
	        
	        int itemCount = stss.getItemCount() + stss.getAppendCount();
	        
	        outputRAF.write(BufferUtils.intToByteArray(itemCount));								// number of items
	        
	        if(itemCount > 0)
	        {
		        int blockCount = stss.getBlockCount();
		        for(int i=0; i<blockCount; i++)
		        {
		        	byte[] block = stss.getBlock(i);
		        	if(block != null)
		        		outputRAF.write(block);
		        }
	        }

	        stopAtom(outputRAF, ctx, AbstractMessageLite$1.startsWith("", 28 + 51, 20), atomStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(ByteString$2.subSequence("", 83 + 46) + ctx.getOutPath() + AbstractMessage$2.toString("", 39 + (39 + 29 + 29)), e);
		}
	}

	/**
	 * Writes the composition-offset table, or nothing at all. The atom is skipped when no old
	 * entries were appended and the table reports isAllZero(), so files without reordered frames
	 * get no such atom.
	 */
	public static void writeAtomCTTS(RandomAccessFile outputRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			if(ctts.getAppendCount() != 0 || !ctts.isAllZero())
			{
				long atomStartLoc = startAtom(outputRAF, ctx);
	
		        int itemCount = ctts.getItemCount() + ctts.getAppendCount();
		        
				boolean needToFix = false;
				// In append mode, old samples but no old table means the old samples need an entry
				// of their own.
				if(ctx.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0)
		        {
					needToFix = true;		// we need to add a sample for the last chunk
		        }
	
		        if(needToFix)
		        	itemCount++;
		        
		        // Version, flags and count are written as one 8-byte value. For any non-negative
		        // int count, the upper 4 bytes (version and flags) are zero. Example: count 5
		        // gives seven zero bytes followed by 5.
		        outputRAF.write(BufferUtils.longToByteArray(itemCount));					// version, flags and number of items
		        
		        if(itemCount > 0)
		        {
		        	if(needToFix)
		        	{
		        		// A single leading entry covers every old sample with offset 0. Example:
		        		// 2500 old samples give the entry (2500, 0). The second 4-byte field stays
		        		// zero.
		        		byte[] item = new byte[8];
		        		BufferUtils.longToByteArray(track.getAppendSampleCount(), item, 0, 4);
		        		outputRAF.write(item);
		        	}
		        	
			        int blockCount = ctts.getBlockCount();
			        for(int i=0; i<blockCount; i++)
			        {
			        	byte[] block = ctts.getBlock(i);
			        	if(block != null)
			        		outputRAF.write(block);
			        }
		        }
		        
	        	stopAtom(outputRAF, ctx, AbstractMessageLite$1.startsWith("", 505 / 139, 101), atomStartLoc);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessageLite$1.startsWith("", 112 - 25, 100) + ctx.getOutPath() + CodedInputStream$1.split(32 + (109 + (32 + 109)), ""), e);
		}
	}

	/**
	 * Walks the children of a sample-table atom until dataSize bytes of headers and bodies have
	 * been consumed. Each branch acts only in one mode: the STTS, description and STSC branches in
	 * OPEN, the rest in CLOSE. Each branch saves the body start and seeks back to it, so the skip
	 * at the end of the loop always lands on the next sibling. Tables are mostly recorded as
	 * file-offset and length blocks in runs of up to 4096 entries. Any exception is logged and
	 * returns false.
	 */
	public static boolean loadForAppendParseSTBL(int mode, RandomAccessFile inputRAF, long dataSize, QTWriterContextTrack track)
	{
		boolean ret = true;
	
		try
		{
			QTAtom atom = null;
			long totalRead = 0;
			byte[] buf = null;
			long values;
			do
			{
				atom = QTUtils.readAtomHeader(inputRAF);
				if(atom == null)
					break;
				
				// totalRead counts header bytes here and body bytes after the skip, so it tracks
				// exactly what has been consumed from dataSize.
				totalRead += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractMessageLite$1.startsWith("", 4 + (108 + (108 + 4)), 66) + track.getContext().getOutPath() + AbstractMessage$2.toString("", 9 + 34) + atom.toString());
				
				
				if(atom.getType().equals(AbstractMessageLite$1.startsWith("", 28 + (112 + 28 + 112), 50)))
				{
					if(mode == PARSETEMP_OPEN)
					{
						long positionWas = inputRAF.getFilePointer();
						
						// Skips the 1-byte version and 3-byte flags to reach the 4-byte entry
						// count.
						inputRAF.seek(positionWas + 4);

						buf = new byte[4];
						inputRAF.readFully(buf);
						values = BufferUtils.byteArrayToLong(buf, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractMessage$2.toString("", 522 / 173) + track.getContext().getOutPath() + ByteString$2.subSequence("", -52 - -13) + values);
						
						QTWriterContextTrackSTTS stts = track.getSTTS();
						int blockIdx = 0;
						int blockItemIdx = 0;
						// break up the stts data into multiple blocks (makes storage and writing easier/less copies)
						long v = values;
						long accumulatedSampleCount = 0;  // (2 longs in the data structure, one pair is sample count and the other is sample duration)
						long datapos = inputRAF.getFilePointer();
						// 32768 bytes is exactly 4096 entries of 8 bytes, the largest run read in
						// one go.
						buf = new byte[32768];
						// With 10000 entries this registers blocks of 4096, 4096 and 1808 entries
						// at offsets datapos, +32768 and +65536. With 0 entries the loop still
						// runs once, registering a zero-length block and an append block count of
						// 1.
						do
						{
							int thisCount = 4096;
							if(v < 4096)
								thisCount = (int)v;
							
				        	stts.insertBlock(blockIdx, AbstractParser$1.equals(100 + (13 + (100 + 13)), ""), datapos+blockItemIdx*8, thisCount*4*2);
				        	
				        	inputRAF.readFully(buf, 0, 4*2*thisCount);
				        	for(int i=0; i<thisCount; i++)
				        	{
				        		// Only the sample-count half of each entry is summed. The total
				        		// becomes the track's old sample count, used by writeAtomSTTS,
				        		// writeAtomSTSZ, writeAtomCTTS and the chunk count in
				        		// loadForAppendParseMOOV.
				        		long sampleCount = BufferUtils.byteArrayToLong(buf, i << 3, 4);
				        		accumulatedSampleCount += sampleCount;
				        	}
				            
				            v -= thisCount;
				            
				            blockItemIdx += thisCount;							// count the items processed
							blockIdx++;											// and which block
						}while(v > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractMessageLite$1.startsWith("", -40 - -60, 77) + track.getContext().getOutPath() + ByteString$2.subSequence("", 19 * 29) + accumulatedSampleCount);
						
						track.setAppendSampleCount(accumulatedSampleCount);
						stts.setAppendCount(blockItemIdx);
						stts.setAppendBlockCount(blockIdx);
						
						inputRAF.seek(positionWas);		// reset pointer
					}
				}
				else if(atom.getType().equals(ByteString$2.subSequence("", 493 / 112)))
				{
					if(mode == PARSETEMP_CLOSE)
					{
						long positionWas = inputRAF.getFilePointer();
						
						inputRAF.seek(positionWas + 4);
						buf = new byte[4];
						inputRAF.readFully(buf);
						values = BufferUtils.byteArrayToLong(buf, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractParser$1.equals(-40 - -64, "") + track.getContext().getOutPath() + ByteString$2.subSequence("", 47 + (47 + 8 + 8)) + values);
						
						QTWriterContextTrackSTSS stss = track.getSTSS();
						int blockIdx = 0;
						int blockItemIdx = 0;
						// break up the stss data into multiple blocks (makes storage and writing easier/less copies)
						long v = values;
						long datapos = inputRAF.getFilePointer();
						do
						{
							int thisCount = 4096;
							if(v < 4096)
								thisCount = (int)v;
							
				        	// Sync-sample entries are 4 bytes. The blocks are registered by offset
				        	// only, without reading their contents.
				        	stss.insertBlock(blockIdx, CodedInputStream$1.split(711 / 162, ""), datapos+blockItemIdx*4, thisCount*4);

				            v -= thisCount;

				            blockItemIdx += thisCount;							// count the items processed
							blockIdx++;											// and which block
						}while(v > 0);

						stss.setAppendCount(blockItemIdx);
						stss.setAppendBlockCount(blockIdx);
						
						inputRAF.seek(positionWas);		// reset pointer
					}
				}
				else if (atom.getType().equals(AbstractParser$1.equals(10 + (16 + 10 + 16), "")))
				{
					if(mode == PARSETEMP_OPEN)
					{
						QTAtom innerAtom;
						long positionWas = inputRAF.getFilePointer();
						int stsdRead = 0;
	
						inputRAF.seek(positionWas + 4);
						stsdRead += 4;
						
						// read codec count
						buf = new byte[4];
						inputRAF.readFully(buf);
						stsdRead += 4;
						int codecCount = BufferUtils.byteArrayToInt(buf);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractMessage$2.toString("", 1252 / 231) + track.getContext().getOutPath() + ByteString$2.subSequence("", 106 - 54) + codecCount);
						
						for(int codecIdx=0; codecIdx<codecCount; codecIdx++)
						{
							innerAtom = QTUtils.readAtomHeader(inputRAF);
							if(innerAtom == null)
								break;
							stsdRead = (int)(stsdRead + innerAtom.getHeaderSize());
	
							int configDataSize = (int)innerAtom.getDataSize();
							
							// An entry claiming more data than the whole description atom ends the
							// loop, before the oversized array is allocated.
							if(configDataSize > atom.getDataSize())
								break;
							
							// Rebuilds the full entry atom, with 4-byte size, type and data,
							// because the config classes parse complete entries.
							buf = new byte[configDataSize+8];
							BufferUtils.longToByteArray(configDataSize+8, buf, 0, 4);
							System.arraycopy(innerAtom.getType().getBytes(), 0, buf, 4, 4);		// the atom type
							inputRAF.readFully(buf, 8, configDataSize);
							
							String codecType = innerAtom.getType();
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractMessage$2.toString("", 113 + (18 + (18 + 113))) + track.getContext().getOutPath() + CodedInputStream$1.split(1021 / 254, "") + codecType);
							
							boolean addCodecConfig = true;
							// Each known entry type gets its matching config class. A parse result
							// above 0 adds that parsed config. Otherwise the raw bytes are kept
							// below as a generic config, so unknown or unparsable entries still
							// survive the rewrite. Only the first entry (codecIdx 0) sets the
							// track's sample type.
							if (codecType.equals(AbstractParser$1.equals(46 - 19, "")))
							{
								QTWriterCodecConfigH264 codecH264 = new QTWriterCodecConfigH264();
								
								if(codecH264.parse(buf) > 0)
								{
									track.addCodecConfig(codecH264, false);
									addCodecConfig = false;
								}
								
								if(codecIdx == 0)
									track.setSampleType(0);
							}
							else if (codecType.equals(AbstractMessage$2.toString("", 9 * 15)) || codecType.equals(ByteString$2.subSequence("", -58 - 4)))
							{
								QTWriterCodecConfigH264 codecH265 = new QTWriterCodecConfigH264();
								
								if(codecH265.parse(buf) > 0)
								{
									track.addCodecConfig(codecH265, false);
									addCodecConfig = false;
								}
								
								if(codecIdx == 0)
									track.setSampleType(6);
							}
							else if (codecType.equals(ByteString$2.subSequence("", 93 - 64)))
							{
								QTWriterCodecConfigAAC aacCodec = new QTWriterCodecConfigAAC();
								
								if(aacCodec.parse(buf) > 0)
								{
									track.addCodecConfig(aacCodec, false);
									addCodecConfig = false;
								}
								
								if(codecIdx == 0)
									track.setSampleType(1);
							}
							else if (codecType.equals(AbstractMessage$2.toString("", 24 - 10)))
							{
								QTWriterCodecConfigMP3 mp3Codec = new QTWriterCodecConfigMP3();
								
								if(mp3Codec.parse(buf) > 0)
								{
									track.addCodecConfig(mp3Codec, false);
									addCodecConfig = false;
								}
								
								if(codecIdx == 0)
									track.setSampleType(2);
							}
							else if (codecType.equals(AbstractMessage$2.toString("", 11 + (108 + 11 + 108))))
							{
								QTWriterTrackCodecConfigData configData = new QTWriterTrackCodecConfigData();
								
								if(configData.parse(buf) > 0)
								{
									configData.addDataType(codecType);
									track.addCodecConfig(configData, false);
									addCodecConfig = false;
								}
								
								if(codecIdx == 0)
									track.setSampleType(3);
							}
							else if(codecType.equals(AbstractMessageLite$1.startsWith("", 19 - -45, 33)))
							{
								QTWriterTrackCodecConfigData configData = new QTWriterTrackCodecConfigData();
								
								if(configData.parse(buf) > 0)
								{
									configData.addDataType(codecType);
									track.addCodecConfig(configData, false);
									addCodecConfig = false;
								}
								
								if(codecIdx == 0)
									track.setSampleType(4);
							}
							else if (codecType.equals(ByteString$2.subSequence("", 35 * 39)))
							{
								QTWriterCodecConfigSpeex speexCodec = new QTWriterCodecConfigSpeex();
								
								if(speexCodec.parse(buf) > 0)
								{
									track.addCodecConfig(speexCodec, false);
									addCodecConfig = false;
								}
								
								if(codecIdx == 0)
									track.setSampleType(5);
							}
							else if (codecType.equals(ByteString$2.subSequence("", 50 + (30 + 50) + 30)))
							{
								QTWriterCodecConfigOpus opusCodec = new QTWriterCodecConfigOpus();
								
								if(opusCodec.parse(buf) > 0)
								{
									track.addCodecConfig(opusCodec, false);
									addCodecConfig = false;
								}
								
								if(codecIdx == 0)
									track.setSampleType(7);
							}
							else
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(AbstractMessage$2.toString("", 38 + (33 + (38 + 33))) + track.getContext().getOutPath() + ByteString$2.subSequence("", 6 + 72) + codecType);
							}

							if(addCodecConfig)
							{
								QTWriterTrackCodecConfig unknownCodecConfig = new QTWriterTrackCodecConfig();
								unknownCodecConfig.setBytes(buf);
								track.addCodecConfig(unknownCodecConfig, false);
							}

			                if (stsdRead >= atom.getDataSize())
			                	break;
						}

						inputRAF.seek(positionWas);		// reset pointer
						
						// Merges adjacent data configs so that writeAtomSTSD emits fewer
						// descriptions. Example: configs A(type x) then B(type y) give one config
						// A holding x and y. Configs with the same type are both kept. Non-data
						// configs keep their order.
						if(track.getSampleType() == 3 || (track.getSampleType() == 4 && track.getCodecConfigs().size() > 0))
						{
							QTWriterTrackCodecConfigData configData1 = null;
							QTWriterTrackCodecConfigData configData2 = null;
							
							// consolidate to the fewest number of entries
							List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
							for(QTWriterTrackCodecConfig config : track.getCodecConfigs())
							{
								if(config instanceof QTWriterTrackCodecConfigData)
								{
									configData2 = (QTWriterTrackCodecConfigData)config;
									if(configData1 != null)
									{
										String type = configData2.getDataTypes().get(0);
										if(!type.equals(configData1.getDataTypes().get(0)))
										{
											configData1.addDataType(type);
											configData2 = null;
										}
										
										codecConfigs.add(configData1);
									}
									configData1 = configData2;
								}
								else
									codecConfigs.add(config);
							}
							
							if(configData1 != null && configData2 != null && configData1.equals(configData2))
							{
								codecConfigs.add(configData2);
							}
							track.setCodecConfigs(codecConfigs);
						}
					}
				}
				else if (atom.getType().equals(AbstractMessage$2.toString("", 103 + 26)))
				{
					if(mode == PARSETEMP_CLOSE)
					{
						long positionWas = inputRAF.getFilePointer();
		
						inputRAF.seek(positionWas + 4);
						
						// read packet sample size
						buf = new byte[4];
						inputRAF.readFully(buf);
						long sampleSize = BufferUtils.byteArrayToLong(buf, 0, 4);
	
						values = 0;
		                // A non-zero default size means the old table has no per-sample entries,
		                // so the count is read only when the default is 0.
		                if (sampleSize == 0)                     // only if 0
		                {
		                	inputRAF.readFully(buf);
		                	values = BufferUtils.byteArrayToLong(buf, 0, 4);
		                }
	
		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractMessage$2.toString("", 17 * 51) + track.getContext().getOutPath() + ByteString$2.subSequence("", 13 * 37) + values + "" + sampleSize);
		                
						QTWriterContextTrackSTSZ stsz = track.getSTSZ();
		                // The old samples all share one size. writeAtomSTSZ then backfills that
		                // size for each old sample, because new samples may differ.
		                if(sampleSize != 0)
		                {
		                	// every size is written to the table: the old samples always take the old fixed size
		                	stsz.setAppendSampleSize(sampleSize);
		                	stsz.setAppendNeedToExpand(true);
		                	stsz.setIsAllSameSize(false);
		                }
		                else
		                {
		                	stsz.setIsAllSameSize(false);
		                	int blockIdx = 0;
		                	int blockItemIdx 	= 0;
		    				long v = values;
		                	do
		                	{
			                	int thisCount = 4096;
			                	if(v < thisCount)
			                		thisCount = (int)v;
		                		// Registered from the current pointer, which sits just after the
		                		// count. Nothing is read inside this loop, so that offset stays
		                		// fixed.
		                		stsz.insertBlock(blockIdx, CodedInputStream$1.split(15 + 10 + 10 + 15, ""), inputRAF.getFilePointer()+blockItemIdx*4, thisCount*4);
		                		v -= thisCount;
		                		
		                		blockItemIdx += thisCount;						// count the items processed
		                		blockIdx++;										// and which block
		                	}while(v > 0);
		                
		                	stsz.setAppendCount(blockItemIdx);
		                	stsz.setAppendBlockCount(blockIdx);
		                }
	
		        		inputRAF.seek(positionWas);		// reset pointer
					}
	            }
	            else if (atom.getType().equals(ByteString$2.subSequence("", 93 + 63)))
	            {
	            	if(mode == PARSETEMP_CLOSE)
	            	{
	            		long positionWas = inputRAF.getFilePointer();
						
						inputRAF.seek(positionWas + 4);
						
						buf = new byte[4];
						inputRAF.readFully(buf);
		                values = BufferUtils.byteArrayToLong(buf, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractParser$1.equals(64 + (44 + 64) + 44, "") + track.getContext().getOutPath() + ByteString$2.subSequence("", 76 + 124) + values);
		                
						QTWriterContextTrackCTTS ctts = track.getCTTS();
	
						int blockIdx 		= 0;
						int blockItemIdx 	= 0;
						long v = values;
						long datapos = inputRAF.getFilePointer();
						do
						{
							int thisCount = 4096;
							if(v < 4096)
								thisCount = (int)v;
							
				        	// Composition-offset entries are 8 bytes: a sample count and an
				        	// offset.
				        	ctts.insertBlock(blockIdx, AbstractMessage$2.toString("", 79 + 90), datapos+blockItemIdx*8, thisCount*8);
				            
				            v -= thisCount;
				            
				            blockItemIdx += thisCount;							// count the items processed
							blockIdx++;											// and which block
						}while(v > 0);

						ctts.setAppendCount(blockItemIdx);
						ctts.setAppendBlockCount(blockIdx);
			
						inputRAF.seek(positionWas);		// reset pointer
	            	}
	            }
	            else if (atom.getType().equals(CodedInputStream$1.split(19 * 53, "")))
	            {
	            	if(mode == PARSETEMP_OPEN)
	            	{
	            		long positionWas = inputRAF.getFilePointer();
						
						inputRAF.seek(positionWas + 4);
						
						buf = new byte[4];
						inputRAF.readFully(buf);
		                values = BufferUtils.byteArrayToLong(buf, 0, 4);		// number of sample/chunk records
		                
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractParser$1.equals(-6 - -53, "") + track.getContext().getOutPath() + AbstractParser$1.equals(109 - 1, "") + values);
		                
						QTWriterContextTrackSTSC stsc = track.getSTSC();
	
						int blockIdx 		= 0;
						int blockItemIdx 	= 0;
						long v = values;
						long thisFirstChunk;
						long thisSamplesPerChunk;
						long lastFirstChunk = -1;
						long lastSamplesPerChunk = -1;
						long accountedForSamples = 0;
						
						// 49152 bytes holds exactly 4096 entries of 12 bytes: first chunk, samples
						// per chunk and description index.
						byte[] data = new byte[49152];
						long datapos = inputRAF.getFilePointer();
						do
						{
							int thisCount = 4096;
							if(v < 4096)
								thisCount = (int)v;
							
				        	stsc.insertBlock(blockIdx, AbstractParser$1.equals(27 * 53, ""), datapos+blockItemIdx*12, thisCount*4*3);
				        	
				        	inputRAF.readFully(data, 0, 4*3*thisCount);
				        	
				        	for(int i=0; i<thisCount; i++)
				        	{
				        		// read firstChunk
				        		thisFirstChunk = BufferUtils.byteArrayToLong(data, i*12, 4);

				        		// read samplesPerChunk
				        		thisSamplesPerChunk = BufferUtils.byteArrayToLong(data, i*12 + 4, 4);

				        		// Each entry's samples-per-chunk value applies until the next
				        		// entry's first chunk. Every run except the last is summed.
				        		// Example: entries (1,10), (5,4), (9,2) give (5-1)*10 + (9-5)*4 =
				        		// 56, and the last run is samples per chunk 2 from chunk 9.
				        		if(lastFirstChunk != -1)
					        	{
					        		accountedForSamples += (thisFirstChunk - lastFirstChunk) * lastSamplesPerChunk;
					        	}
					        	lastFirstChunk 		= thisFirstChunk;
					        	lastSamplesPerChunk = thisSamplesPerChunk;
				        	}
				            
				            v -= thisCount;
				            
				            blockItemIdx += thisCount;							// count the items processed
							blockIdx++;											// and which block
						}while(v > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractParser$1.equals(-33 - -30, "") + track.getContext().getOutPath() + AbstractParser$1.equals(11 + (21 + (11 + 21)), "") + accountedForSamples);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(CodedInputStream$1.split(271 / 51, "") + track.getContext().getOutPath() + AbstractParser$1.equals(35 + (51 + (51 + 35)), "") + lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractParser$1.equals(717 / 111, "") + track.getContext().getOutPath() + ByteString$2.subSequence("", 49 + (11 + 49) + 11) + lastFirstChunk);

						stsc.setAppendCount(blockItemIdx);					
						stsc.setAppendBlockCount(blockIdx);
						
						// These three values let loadForAppendParseMOOV work out how many chunks
						// the open-ended last run covers.
						stsc.setAppendSamplesAccountedFor(accountedForSamples);
						stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(lastFirstChunk);
				
						inputRAF.seek(positionWas);		// reset pointer
	            	}
	            }
	            else if (atom.getType().equals(AbstractMessage$2.toString("", 53 * 29)) || atom.getType().equals(AbstractParser$1.equals(32 + (32 + 52 + 52), "")))
	            {
	                // The atom type decides the entry width: 8 bytes when it matches this type, 4
	                // otherwise. setAppend64Bit below tells writeAtomSTCO whether old blocks must
	                // be widened.
	                boolean is64bit = atom.getType().equals(AbstractMessageLite$1.startsWith("", -37 - 34, 100));

	            	if(mode == PARSETEMP_CLOSE)
	            	{
	            		long positionWas = inputRAF.getFilePointer();
						
						inputRAF.seek(positionWas + 4);
						
						buf = new byte[4];
						inputRAF.readFully(buf);
		                values = BufferUtils.byteArrayToLong(buf, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractMessageLite$1.startsWith("", 22 + (22 + 100) + 100, 104) + track.getContext().getOutPath() + AbstractMessage$2.toString("", 129 / 32) + values);
		                
						QTWriterContextTrackSTCO stco = track.getSTCO();
	
						int blockIdx 		= 0;
						int blockItemIdx 	= 0;
						long v = values;

						long datapos = inputRAF.getFilePointer();
						do
						{
							int thisCount = 4096;
							if(v < 4096)
								thisCount = (int)v;
							
				        	stco.insertBlock(blockIdx, ByteString$2.subSequence("", 57 + (124 + (57 + 124))), datapos+blockItemIdx*(is64bit ? 8 : 4), thisCount*(is64bit ? 8 : 4));
				        	
				            v -= thisCount;
				            
				            blockItemIdx += thisCount;							// count the items processed
							blockIdx++;											// and which block
						}while(v > 0);

						stco.setAppendCount(blockItemIdx);
						stco.setAppendBlockCount(blockIdx);
						
						stco.setAppend64Bit(is64bit);
			
						inputRAF.seek(positionWas);		// reset pointer
	            	}
	            }
				
				// Moves from the body start over the body, so the next loop iteration reads the
				// next sibling header.
				QTUtils.skipBytesLong(inputRAF, atom.getDataSize());
				totalRead += atom.getDataSize();
			}while(totalRead < dataSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessageLite$1.startsWith("", 19 * 47, 98) + track.getContext().getOutPath() + ByteString$2.subSequence("", -44 - -37), e);
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Walks the children of a media-information atom. Four known types are skipped unchanged. One
	 * type is parsed recursively by loadForAppendParseSTBL. The recursive call's result is not
	 * checked, and the saved body start is restored before skipping.
	 */
	public static boolean loadForAppendParseMINF(int mode, RandomAccessFile inputRAF, long dataSize, QTWriterContextTrack track)
	{
		boolean ret = true;
	
		try
		{
			QTAtom atom = null;
			long totalRead = 0;
			do
			{
				atom = QTUtils.readAtomHeader(inputRAF);
				if(atom == null)
					break;
				
				totalRead += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractMessageLite$1.startsWith("", 3 * 35, 88) + track.getContext().getOutPath() + AbstractMessage$2.toString("", 473 / 93) + atom.toString());

				if(atom.getType().equals(AbstractMessage$2.toString("", 427 / 111)))
				{}
				else if(atom.getType().equals(AbstractMessageLite$1.startsWith("", 47 + 121, 115)))
				{}
				else if(atom.getType().equals(AbstractMessageLite$1.startsWith("", 345 / 69, 94)))
				{}
				else if(atom.getType().equals(CodedInputStream$1.split(1423 / 204, "")))
				{}
				else if(atom.getType().equals(AbstractMessageLite$1.startsWith("", 47 + 25, 91)))
				{
					long endPos = inputRAF.getFilePointer();
					loadForAppendParseSTBL(mode, inputRAF, atom.getDataSize(), track);
					inputRAF.seek(endPos);		// set file pointer to start of this atom's data
				}
				
				QTUtils.skipBytesLong(inputRAF, atom.getDataSize());
				totalRead += atom.getDataSize();
			}while(totalRead < dataSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessageLite$1.startsWith("", 37 * 15, 68) + track.getContext().getOutPath() + AbstractMessage$2.toString("", 61 * 35), e);
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Walks the children of a media atom. In OPEN mode it reads the track timescale and old
	 * duration from one header atom and the track type from the handler atom, and it recurses into
	 * media information in either mode. Any exception is logged and returns false.
	 */
	public static boolean loadForAppendParseMDIA(int mode, RandomAccessFile inputRAF, long dataSize, QTWriterContextTrack track)
	{
		boolean ret = true;
	
		try
		{
			QTAtom atom = null;
			long totalRead = 0;
			do
			{
				atom = QTUtils.readAtomHeader(inputRAF);
				if(atom == null)
					break;
				
				totalRead += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractMessageLite$1.startsWith("", 1508 / 224, 85) + track.getContext().getOutPath() + AbstractMessageLite$1.startsWith("", 491 / 88, 47) + atom.toString());

				if(atom.getType().equals(CodedInputStream$1.split(13 + (61 + 13) + 61, "")))
				{
					if(mode == PARSETEMP_OPEN)
					{
						long positionWas = inputRAF.getFilePointer();
						
				        long timescale = 0, duration = 0;
		
				    	// The offsets below match the layout writeAtomMDHD writes. Version 0 has
				    	// 4-byte times, so the timescale is at +12. Version 1 has 8-byte times, so
				    	// it is at +20 and the duration is 8 bytes.
				    	int mdhdVersion = inputRAF.read() & 0xFF;		
		
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(CodedInputStream$1.split(50 + (41 + 50) + 41, "") + track.getContext().getOutPath() + AbstractMessageLite$1.startsWith("", 1 - -17, 46) + mdhdVersion);
				        
		                byte[] data = new byte[8];
		                if (mdhdVersion == 0)
		                {
		                	// skip version, flags, creation and modification time
	                    	inputRAF.seek(positionWas + 4 + 8);
	                    	inputRAF.readFully(data, 0, 4);
	                    	timescale = BufferUtils.byteArrayToLong(data, 0, 4);					 // Time Scale
	
	                        inputRAF.readFully(data, 0, 4);
	                    	duration = BufferUtils.byteArrayToLong(data, 0, 4);					 // Duration
		                }
		                else
		                {
		                	// skip version, flags, creation and modification time
	                    	inputRAF.seek(positionWas + 4 + 16);
	                    	inputRAF.readFully(data, 0, 4);
	                    	timescale = BufferUtils.byteArrayToLong(data, 0, 4);					 // Time Scale
		
	                    	inputRAF.readFully(data, 0, 8);
	                    	duration = BufferUtils.byteArrayToLong(data, 0, 8);						 // Duration
		                }
		
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(ByteString$2.subSequence("", 41 + (18 + 41) + 18) + track.getContext().getOutPath() + AbstractMessageLite$1.startsWith("", 83 + (9 + 83) + 9, 77) + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractMessageLite$1.startsWith("", 52 + (52 + 105 + 105), 103) + track.getContext().getOutPath() + AbstractMessage$2.toString("", 51 * 7) + duration);
		
		                track.setTimescale(timescale);
		                // The old duration stays in the track timescale. writeAtomSTTS compares it
		                // with the movie duration converted to this timescale.
		                track.setAppendDuration(duration);
		                
		                inputRAF.seek(positionWas);		// reset pointer
					}
				}
				else if (atom.getType().equals(AbstractParser$1.equals(7 + 95, "")))
				{
					if(mode == PARSETEMP_OPEN)
					{
						long positionWas = inputRAF.getFilePointer();
						
						// Skips version, flags and the 4-byte component-type word to reach the
						// handler code that writeAtomMDIAHDLR places there.
						inputRAF.seek(positionWas+8);
						
						byte[] data = new byte[4];
						inputRAF.readFully(data);
		                String trackType = BufferUtils.byteArrayToString(data);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(CodedInputStream$1.split(11 + (102 + (11 + 102)), "") + track.getContext().getOutPath() + AbstractMessageLite$1.startsWith("", 434 / 88, 35) + trackType);
						
		                // Three handler codes map to track types 0, 1 and 2. Any other code leaves
		                // the track type unchanged. A track whose type is still -1 is later
		                // dropped by loadForAppendParseMOOV.
		                if (trackType.equals(ByteString$2.subSequence("", 222 / 62)))
		                {
		                	track.setTrackType(0);		// video
		                }
		                else if (trackType.equals(AbstractMessageLite$1.startsWith("", 18 + (90 + (90 + 18)), 57)))
		                {
		                	track.setTrackType(1);		// audio
		                }
		                else if (trackType.equals(AbstractMessageLite$1.startsWith("", 29 + (29 + 102 + 102), 79)))
		                {
		                	track.setTrackType(2);
		                }
		                else
		                {
		                	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(AbstractParser$1.equals(18 + (4 + (18 + 4)), "") + track.getContext().getOutPath() + ByteString$2.subSequence("", -12 - -31) + trackType);
		                }
	
		                inputRAF.seek(positionWas);		// reset pointer
					}
				}
				else if (atom.getType().equals(AbstractMessage$2.toString("", 1187 / 183)))
				{}
				else if (atom.getType().equals(AbstractParser$1.equals(-33 - 61, "")))
				{
					long endPos = inputRAF.getFilePointer();
					loadForAppendParseMINF(mode, inputRAF, atom.getDataSize(), track);
					inputRAF.seek(endPos);		// set file pointer to start of this atom's data
				}
				
				QTUtils.skipBytesLong(inputRAF, atom.getDataSize());
				totalRead += atom.getDataSize();
			}while(totalRead < dataSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessage$2.toString("", 40 + (89 + (40 + 89))) + track.getContext().getOutPath() + AbstractMessageLite$1.startsWith("", 48 + 51 + 51 + 48, 114), e);
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Walks the children of a track atom. In OPEN mode it reads width and height from the track
	 * header, and it recurses into the media atom in either mode. flushForAppend calls this in
	 * CLOSE mode on the saved trak position.
	 */
	public static boolean loadForAppendParseTRAK(int mode, RandomAccessFile inputRAF, long dataSize, QTWriterContextTrack track)
	{
		boolean ret = true;
	
		try
		{
			QTAtom atom = null;
			long totalRead = 0;
			do
			{
				atom = QTUtils.readAtomHeader(inputRAF);
				if(atom == null)
					break;
				
				totalRead += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(ByteString$2.subSequence("", 8 + (21 + (8 + 21))) + track.getContext().getOutPath() + AbstractMessageLite$1.startsWith("", 55 * 57, 4) + atom.toString());

				if(atom.getType().equals(AbstractParser$1.equals(98 + (62 + 98) + 62, "")))
				{
					if(mode == PARSETEMP_OPEN)
					{
						long positionWas = inputRAF.getFilePointer();
						
						// version
				    	int version = inputRAF.read() & 0xFF;		
		
						// skip to width and height
	                	if (version == 0)
	                		inputRAF.seek(positionWas + 4 + 8 + 8 + 4 + 8 + 8 + 36);
	                	else
	                		inputRAF.seek(positionWas + 4 + 16 + 8 + 8 + 8 + 8 + 36);

		                // width
		                byte[] data = new byte[4];
		                inputRAF.readFully(data);
		                long width = BufferUtils.byteArrayToLong(data, 0, 4);
		                // Drops the 16-bit fraction of the 16.16 value. Example: 0x05000000 gives
		                // 1280.
		                width = width >> 16;
		                inputRAF.readFully(data);
		                long height = BufferUtils.byteArrayToLong(data, 0, 4);
		                height = height >> 16;

		                // Zero sizes, as on non-video tracks, leave the track's width and height
		                // unchanged.
		                if (width > 0 && height > 0)
		                {
			                track.setWidth((int)width);
			                track.setHeight((int)height);
		                }
	
		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractMessageLite$1.startsWith("", -11 - -49, 105) + track.getContext().getOutPath() + CodedInputStream$1.split(9 - 17, "") + width);
		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractMessage$2.toString("", 71 - 7) + track.getContext().getOutPath() + CodedInputStream$1.split(75 - 67, "") + height);
	
		                inputRAF.seek(positionWas);		// reset pointer
					}
				}
				else if (atom.getType().equals(AbstractMessage$2.toString("", 46 + (20 + 46) + 20)))
				{
					long endPos = inputRAF.getFilePointer();
					loadForAppendParseMDIA(mode, inputRAF, atom.getDataSize(), track);
					inputRAF.seek(endPos);		// set file pointer to start of this atom's data
				}

				QTUtils.skipBytesLong(inputRAF, atom.getDataSize());
				totalRead += atom.getDataSize();
			}while(totalRead < dataSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessage$2.toString("", 100 - 18) + track.getContext().getOutPath() + AbstractParser$1.equals(6 + (14 + (14 + 6)), ""), e);
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Walks the children of the copied movie atom. The movie header sets the context timescale and
	 * old duration. Each track atom becomes a new QTWriterContextTrack, which is kept only if its
	 * type was recognised. Only OPEN mode does anything here.
	 */
	public static boolean loadForAppendParseMOOV(int mode, RandomAccessFile inputRAF, long dataSize, QTWriterContext ctx)
	{
		boolean ret = true;
	
		try
		{
			QTAtom atom = null;
			long totalRead = 0;
			do
			{
				// The offset before the header is read, so the tmp item below points at the start
				// of the track atom, header included.
				long position = inputRAF.getFilePointer();
				
				atom = QTUtils.readAtomHeader(inputRAF);
				if(atom == null)
					break;
				
				totalRead += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractParser$1.equals(40 + 53, "") + ctx.getOutPath() + AbstractMessageLite$1.startsWith("", 101 + 44, 89) + atom.toString());

				if(atom.getType().equals(AbstractMessage$2.toString("", 19 + (47 + (19 + 47)))))
				{
					if(mode == PARSETEMP_OPEN)
					{
						long positionWas = inputRAF.getFilePointer();
						
		            	long timescale = 0, duration = 0;
		            	byte[] data = new byte[8];

						int mvhdVersion = inputRAF.read() & 0xFF;		
			
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractParser$1.equals(7 + (7 + 42) + 42, "") + ctx.getOutPath() + CodedInputStream$1.split(35 - 1, "") + mvhdVersion);
						
						if (mvhdVersion == 0)
		                {
		                	// skip version, flags, creation and modification time
		                	inputRAF.seek(positionWas + 4 + 8);
		                	inputRAF.readFully(data, 0, 4);
		                	timescale = BufferUtils.byteArrayToLong(data, 0, 4);                            // Time Scale
		
		                    inputRAF.readFully(data, 0, 4);
		                	duration = BufferUtils.byteArrayToLong(data, 0, 4);                            // Duration
		                }
		                else
		                {
		                	// skip version, flags, creation and modification time
		                	inputRAF.seek(positionWas + 4 + 16);
		                	inputRAF.readFully(data, 0, 4);
		                	timescale = BufferUtils.byteArrayToLong(data, 0, 4);                            // Time Scale
		
		                    inputRAF.readFully(data, 0, 8);
		                	duration = BufferUtils.byteArrayToLong(data, 0, 8);                                // Duration
		                }
			
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractMessage$2.toString("", 25 + (22 + (25 + 22))) + ctx.getOutPath() + AbstractMessageLite$1.startsWith("", 23 * 25, 51) + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractMessageLite$1.startsWith("", 57 * 51, 61) + ctx.getOutPath() + AbstractMessageLite$1.startsWith("", 7 * 27, 50) + duration);
						
		                ctx.setTimescale(timescale);
		                ctx.setAppendDuration(duration);
		                
		                inputRAF.seek(positionWas);		// reset pointer
					}
				}
				else if (atom.getType().equals(AbstractMessageLite$1.startsWith("", 1156 / 217, 51)))
				{
					if(mode == PARSETEMP_OPEN)
					{
						QTWriterContextTrack track = new QTWriterContextTrack(ctx, -1);
						
						// Remembers where this track atom sits in the copied file, so
						// flushForAppend can seek past its header and parse it again in CLOSE
						// mode.
						QTWriterTmpItem trakAtomTmpItem = new QTWriterTmpItem(AbstractParser$1.equals(17 + (27 + (17 + 27)), ""), position, (int)atom.getSize());
						trakAtomTmpItem.setHeaderSize((int)atom.getHeaderSize());
						track.setTrakAtomTmpItem(trakAtomTmpItem);
						
						long endPos = inputRAF.getFilePointer();
						loadForAppendParseTRAK(mode, inputRAF, atom.getDataSize(), track);
						inputRAF.seek(endPos);		// set file pointer to start of this atom's data
					
						if(track.getTrackType() != -1)		// track type was recognized
						{
							QTWriterContextTrackSTSC stsc = track.getSTSC();
							
							long totalSamples = track.getAppendSampleCount();
							long totalSamplesAccountedForInChunks = stsc.getAppendSamplesAccountedFor();
							// Samples not covered by the closed sample-to-chunk runs all fall in
							// the final run.
							long samplesLeft = totalSamples - totalSamplesAccountedForInChunks;

							// A zero samples-per-chunk value throws ArithmeticException here. That
							// is caught at the end of the method, which returns false and leaves
							// later tracks unparsed.
							long extraChunks = samplesLeft / stsc.getAppendLastSamplesPerChunk();

							if(samplesLeft != extraChunks * stsc.getAppendLastSamplesPerChunk())
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(AbstractMessage$2.toString("", 36 - -28) + ctx.getOutPath() + AbstractParser$1.equals(-55 - 8, "") + samplesLeft + CodedInputStream$1.split(52 + 124, "") + extraChunks + AbstractParser$1.equals(-50 + 66, "") + stsc.getAppendLastSamplesPerChunk() + CodedInputStream$1.split(532 / 99, "") + totalSamples + ByteString$2.subSequence("", 459 / 116) + totalSamplesAccountedForInChunks);
							
							// Example: 60 old samples with 56 accounted for leave 4. At 2 per
							// chunk that is 2 extra chunks, so the total is 2 + 9 - 1 = 10 chunks,
							// with the last run covering chunks 9 and 10.
							long totalChunks = extraChunks + stsc.getAppendLastFirstChunk() - 1;

							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractParser$1.equals(-14 - 51, "") + ctx.getOutPath() + CodedInputStream$1.split(60 - -33, "") + totalChunks);
							
							track.setAppendChunkCount(totalChunks);
							
							ctx.addTrack(track);
						}
					}
				}

				QTUtils.skipBytesLong(inputRAF, atom.getDataSize());
				totalRead += atom.getDataSize();
			}while(totalRead < dataSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessageLite$1.startsWith("", 22 + (125 + (22 + 125)), 111) + ctx.getOutPath() + CodedInputStream$1.split(35 + 51, ""), e);
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Dispatches on the context's append flag, which loadForAppend sets only after a successful
	 * reload. Exceptions give false.
	 */
	public static boolean flush(RandomAccessFile outputRAF, RandomAccessFile tmpRAF, QTWriterContext ctx)
	{
		boolean ret = true;
		try
		{
			if(ctx.isAppend())
				ret = flushForAppend(outputRAF, tmpRAF, ctx);
			else
				ret = flushForNew(outputRAF, tmpRAF, ctx);
		}
		catch(Exception e)
		{
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Flushes pending context data, then closes the media-data atom opened by writeNewFileHeader.
	 * That offset must be the one on top of the context stack.
	 */
	public static boolean flushForNew(RandomAccessFile outputRAF, RandomAccessFile tmpRAF, QTWriterContext ctx)
	{
		boolean ret = true;
		try
		{
			ctx.flush(outputRAF);
			
			QTWriterUtils.writeStopMDAT(outputRAF, ctx);
		}
		catch(Exception e)
		{
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Flushes pending data, rewrites the old media-data atom's size, then re-parses each reloaded
	 * track in CLOSE mode. Tracks added during writing have no trak tmp item and are skipped.
	 * Per-track errors are logged, and the method always returns true.
	 */
	public static boolean flushForAppend(RandomAccessFile outputRAF, RandomAccessFile tmpRAF, QTWriterContext ctx)
	{
		ctx.flush(outputRAF);
		
		QTWriterUtils.writeAppendMDAT(outputRAF, ctx);

		for(QTWriterContextTrack track : ctx.getTracks())
		{
			QTWriterTmpItem itemTmp = track.getTrakAtomTmpItem();
			if(itemTmp != null)
			{
				try
				{
					// tmpRAF must be the file holding the copied movie atom, since the tmp item
					// offsets were taken in that file.
					tmpRAF.seek(itemTmp.getOffset() + itemTmp.getHeaderSize());
					
					QTWriterUtils.loadForAppendParseTRAK(PARSETEMP_CLOSE, tmpRAF, itemTmp.getSize()-itemTmp.getHeaderSize(), track);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessageLite$1.startsWith("", -32 - 52, 122) + ctx.getOutPath() + AbstractMessageLite$1.startsWith("", -35 - 22, 60), e);
				}
			}
		}
	
		return true;
	}
	
	/**
	 * Prepares an existing file for appending. It scans top-level atoms, copies the old movie atom
	 * to the end of outputRAF, parses it, then truncates inputRAF just after the media-data atom.
	 * It returns true only if every step succeeds. Only then is the context marked as appending.
	 */
	public static boolean loadForAppend(RandomAccessFile inputRAF, RandomAccessFile outputRAF, QTWriterContext ctx)
	{
		boolean ret = false;

		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		
		try
		{
			long fileSize = inputRAF.length();
			if(fileSize == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(CodedInputStream$1.split(1322 / 235, "") + ctx.getOutPath() + ByteString$2.subSequence("", 19 + (11 + (19 + 11))));
				return ret;
			}

			inputRAF.seek(0);
			QTAtom atom;
			int atomCount=0;
			// The scan reads one header at a time and skips its body. It stops at the end of the
			// file, on a missing header, on a negative data size, or after 100 atoms.
			do 
			{
				atom = QTUtils.readAtomHeader(inputRAF);
				if(atom == null)
					break;
				
	           	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(AbstractMessage$2.toString("", 73 + (5 + (73 + 5))) + ctx.getOutPath() + AbstractMessage$2.toString("", 37 * 9) + atom.toString());
	           	
	           	// If several atoms match, the later one overwrites the earlier offset.
	           	if(atom.getType().equals(AbstractMessageLite$1.startsWith("", 338 / 76, 76)))
	           	{
	           		ctx.setMdatAppendOffset(atom.getOffset());
	           		ctx.setMdatAppendAtom(atom);
	           		
	           		mdatAtom = atom;
	           	}
	           	else if(atom.getType().equals(AbstractMessage$2.toString("", 35 + 83)))
	           	{
	           		ctx.setMoovAppendOffset(atom.getOffset());
	           		
	           		moovAtom = atom;
	           	}
	           	
	           	if(atom.getDataSize() < 0)
	           	{
	           		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(ByteString$2.subSequence("", 900 / 208) + ctx.getOutPath() + ByteString$2.subSequence("", 70 + 49 + 49 + 70) + atom.getDataSize());
	           		break;
	           	}
	           	else
	           	{
	               	atomCount++;
	               	// limit the number of atoms as a precaution against endless loops
	               	if(atomCount > 100)
	               	{
	               		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessage$2.toString("", -17 - -31) + ctx.getOutPath() + ByteString$2.subSequence("", 16 - 6) + atomCount);
	               		break;
	               	}
	               	
	               	QTUtils.skipBytesLong(inputRAF, atom.getDataSize());
	           	}
			}while(inputRAF.getFilePointer() < fileSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessage$2.toString("", 17 * 53) + ctx.getOutPath() + CodedInputStream$1.split(513 / 147, ""), e);
		}
		
		if(mdatAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(AbstractMessageLite$1.startsWith("", 7 + 111, 48) + ctx.getOutPath() + CodedInputStream$1.split(102 + 85, ""));
		}
		else if(moovAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(AbstractMessage$2.toString("", 58 - 21) + ctx.getOutPath() + AbstractMessageLite$1.startsWith("", 32 + (42 + (32 + 42)), 5));
		}
		else if(ctx.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(AbstractMessageLite$1.startsWith("", 60 - -59, 57) + ctx.getOutPath() + CodedInputStream$1.split(-45 - 4, ""));
		}
		else
		{
			// copy the moov atom to the end, parse out what we need and then truncate off file
			
			long moovAtomSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();
			
			try
			{
				inputRAF.seek(moovAtom.getOffset());
				
				// reset to the end
				outputRAF.seek(outputRAF.length());
				
				byte[] buffer = new byte[8];

				// An 8-byte prefix goes before the copy: 4 type bytes and then the 4-byte movie
				// atom size. The copied atom keeps its own header after that prefix.
				System.arraycopy(AbstractMessage$2.toString("", -39 - 51).getBytes(), 0, buffer, 0, 4);
				BufferUtils.intToByteArray((int)moovAtomSize, buffer, 4, 4);
				outputRAF.write(buffer);					//process the atom header
				
				long moovAtomStartOffset = outputRAF.getFilePointer();

				int bytesCopied = 0;
				int chunkSize = MOOVCOPYBUFFERSIZE;
				buffer = new byte[chunkSize];
	        	int thisRead;
	        	// Copies in 48 KiB chunks. Example: a 100000-byte atom copies 49152, 49152 and
	        	// 1696 bytes. If a read fails midway, moovAtomSize stays non-zero and truncation
	        	// is skipped below.
	        	do
	        	{
	        		thisRead = chunkSize;
	        		if(moovAtomSize < chunkSize)
	        			thisRead = (int)moovAtomSize;

	        		inputRAF.readFully(buffer, 0, thisRead);
		        	outputRAF.write(buffer, 0, thisRead);

		        	moovAtomSize -= thisRead;
		        	bytesCopied += thisRead;
	        	}while(moovAtomSize > 0);
	        	
				QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem(AbstractParser$1.equals(45 * 7, ""), moovAtomStartOffset, bytesCopied);
				moovAtomTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
				ctx.setMoovAtomTmpItem(moovAtomTmpItem);
				ctx.setTmpFile(outputRAF);
				
				// seek start location and then try to parse
				outputRAF.seek(moovAtomTmpItem.getOffset() + moovAtomTmpItem.getHeaderSize());
				loadForAppendParseMOOV(PARSETEMP_OPEN, outputRAF, moovAtom.getDataSize(), ctx);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractParser$1.equals(49 * 29, "") + ctx.getOutPath() + CodedInputStream$1.split(-60 - -50, ""), e);
			}
			
			// seek the end of the output
			try
			{
				outputRAF.seek(outputRAF.length());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractParser$1.equals(11 * 23, "") + ctx.getOutPath() + AbstractMessage$2.toString("", 21 + (81 + (21 + 81))), e);
			}
			
			// anything left means the moov atom was not copied completely
			if(moovAtomSize != 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(AbstractMessage$2.toString("", 15 + (98 + (15 + 98))) + ctx.getOutPath() + AbstractMessageLite$1.startsWith("", 102 + (34 + (102 + 34)), 116));
			}
			else
			{
				// The first byte after the old media data. Everything from here on, including the
				// old movie atom, is cut off.
				long endPos = mdatAtom.getOffset()+mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
				
				long newFileSize = 0;
				try
				{
					inputRAF.seek(endPos);
					// Truncation runs only after the copy completed, because it removes the
					// original movie atom bytes from inputRAF.
					inputRAF.setLength(endPos);
					// Re-reading the length confirms the truncation. newFileSize stays 0 if
					// setLength throws, so the check below fails.
					newFileSize = inputRAF.length();			// checks for success of set length
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractMessage$2.toString("", -9 + 32) + ctx.getOutPath() + ByteString$2.subSequence("", 25 * 53), e);
				}

				if(newFileSize != endPos)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(AbstractMessageLite$1.startsWith("", 55 - 47, 2) + ctx.getOutPath() + CodedInputStream$1.split(813 / 221, ""));
				else
				{
					ctx.setIsAppend(true);
				
					ret = true;
				}
			}
		}
		
		return ret;
	}

	/**
	 * Starts a new file: the file-type atom, then the empty 8-byte atom, then the open media-data
	 * atom. The empty atom must come directly before the media-data placeholder, because stopAtom
	 * and writeAppendMDAT grow a too-large header backwards into it.
	 */
	public static void writeNewFileHeader(RandomAccessFile outputRAF, QTWriterContext ctx)
	{
		try
		{
			QTWriterUtils.writeAtomFTYP(outputRAF, ctx);
			QTWriterUtils.writeAtomWIDE(outputRAF, ctx);
			QTWriterUtils.writeStartMDAT(outputRAF, ctx);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(AbstractParser$1.equals(-4 - -64, "") + ctx.getOutPath() + AbstractParser$1.equals(22 - 2, ""), e);
		}
	}

	/**
	 * Writes one track atom tree for each track of the given type that has samples. Each start is
	 * matched by a stop in reverse order, so the context stack is balanced after every track.
	 * Returns the next trackIdx, so ids keep counting across calls. Example: one video and two
	 * audio tracks give ids 1, 2 and 3.
	 */
	public static int writeTracks(int trackIdx, RandomAccessFile outputRAF, QTWriterContext ctx, int trackType)
	{
		for(QTWriterContextTrack track : ctx.getTracks())
		{
			if(track.getTrackType() != trackType)
				continue;

			// Tracks with no samples are left out and do not use up an id.
			if(track.getTotalSampleCount() <= 0)
				continue;
			
			QTWriterUtils.writeStartTRAK(outputRAF, ctx, track);
		    QTWriterUtils.writeAtomTKHD(outputRAF, ctx, track, trackIdx);
		         
		    QTWriterUtils.writeStartMDIA(outputRAF, ctx, track);
		    QTWriterUtils.writeAtomMDHD(outputRAF, ctx, track);
		    QTWriterUtils.writeAtomMDIAHDLR(outputRAF, ctx, track);
		         
		    QTWriterUtils.writeStartMINF(outputRAF, ctx, track);
		    // Track type picks the media header: 0 and 1 each have their own, 2 gets the
		    // version-and-flags-only header, and any other type gets none.
		    switch(track.getTrackType())
		    {
		    case 0:		// video
		    	QTWriterUtils.writeAtomMINFVMHD(outputRAF, ctx, track);
		    	break;
		    case 1:		// audio
		    	QTWriterUtils.writeAtomMINFSMHD(outputRAF, ctx, track);
		    	break;
		    case 2:
		    	QTWriterUtils.writeAtomMINFNMHD(outputRAF, ctx, track);
		    	break;
			default:
		    }

		    QTWriterUtils.writeAtomMINFDINF(outputRAF, ctx, track);
		         
		    QTWriterUtils.writeStartSTBL(outputRAF, ctx, track);
		    QTWriterUtils.writeAtomSTSD(outputRAF, ctx, track, trackIdx);
		    QTWriterUtils.writeAtomSTTS(outputRAF, ctx, track);
		         
		    QTWriterUtils.writeAtomCTTS(outputRAF, ctx, track);
		    
		    QTWriterUtils.writeAtomSTSC(outputRAF, ctx, track);
		         
		    QTWriterUtils.writeAtomSTSZ(outputRAF, ctx, track);   

		    QTWriterUtils.writeAtomSTCO(outputRAF, ctx, track);
		    
		    // The sync-sample table is only written for video tracks. Non-video tracks get none,
		    // even if they have sync entries.
		    if(track.isVideo())
		    {
		    	QTWriterUtils.writeAtomSTSS(outputRAF, ctx, track);
		    }
		    
		    QTWriterUtils.writeStopSTBL(outputRAF, ctx, track);
		    
		    QTWriterUtils.writeStopMINF(outputRAF, ctx, track);
	            
		    QTWriterUtils.writeStopMDIA(outputRAF, ctx, track);
		    
		    QTWriterUtils.writeStopTRAK(outputRAF, ctx, track);
		    
		    trackIdx++;
		}
		
		return trackIdx;
	}

	/**
	 * Writes the complete movie atom at the current file position. This comes after the media data
	 * is closed or patched. Tracks are grouped video first, then audio, then type 2. Tracks of any
	 * other type are never written. A warning follows if any header needed 64-bit version 1
	 * fields.
	 */
	public static void writeMOOVAtom(RandomAccessFile outputRAF, QTWriterContext ctx)
	{
		try
		{
			int trackIdx = 0;
			
			QTWriterUtils.writeStartMOOV(outputRAF, ctx);
			QTWriterUtils.writeAtomMVHD(outputRAF, ctx);
			
			trackIdx = writeTracks(trackIdx, outputRAF, ctx, 0);		// video
			trackIdx = writeTracks(trackIdx, outputRAF, ctx, 1);		// audio
			trackIdx = writeTracks(trackIdx, outputRAF, ctx, 2);
			
			QTWriterUtils.writeStopMOOV(outputRAF, ctx);
			
			if (ctx.getHighestAtomVersion() >= 1)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(AbstractMessage$2.toString("", 87 + 36 + 36 + 87) + ctx.getOutPath() + AbstractMessage$2.toString("", 127 + 120));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(ByteString$2.subSequence("", 10 + (29 + (10 + 29))) + ctx.getOutPath() + AbstractMessage$2.toString("", 82 + 60), e);
		}
	}

	/**
	 * Delegates to the MP3 config class. Any exception is discarded, so the caller continues
	 * without the codec info.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] packetData, QTWriterContextTrack track)
	{
		try
		{
			QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(packetData, track);
		}
		catch(Exception ex)
		{
			
		}
	}

	/**
	 * Delegates AAC extraction with null as the last argument. Any exception is discarded.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		try
		{
			QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, track, timecode, null);
		}
		catch(Exception ex)
		{
			
		}
	}

	/**
	 * Delegates H.264 extraction with null as the last argument. Any exception is discarded.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		try
		{
			QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, track, timecode, null);
		}
		catch(Exception ex)
		{
			
		}
	}

	/**
	 * Delegates H.265 extraction. This is a static method on the H.264 config class, which also
	 * holds H.265 configs. Any exception is discarded.
	 */
	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		try
		{
			QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, track, timecode, null);
		}
		catch(Exception ex)
		{
			
		}
	}
}
