/*
 * Holds an H.264 avcC or H.265 hvcC record and the frame size that goes into the visual sample
 * entry. From a stream, the extract methods find the record's sequence parameter set and strip its
 * emulation prevention bytes. They then walk it bit by bit to the picture size and cropping and
 * register the config with the track. From an existing sample entry, read takes the size stored in
 * the entry and tells the record's kind by whether it parses as hvcC. Each instance sets only one
 * of the two record fields.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// H.264 or H.265: the decoder configuration record (avcC or hvcC payload) and the frame size
public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfig
{
	/**
	 * 70 bytes of visual fields follow the data reference index, so the child boxes start at byte
	 * 86.
	 */
	private static final int VISUAL_FIELDS_END = FIELDS + 70;
	/**
	 * The profile_idc values whose SPS carries chroma format, bit depths and scaling matrices; for
	 * all other profiles the code assumes 4:2:0 and reads none of these.
	 */
	private static final List<Integer> HIGH_PROFILES = Arrays.asList(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135);

	private byte[] h264CodecConfig = null;
	private byte[] h265CodecConfig = null;
	private int width = 0;
	private int height = 0;

	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}

	public byte[] getH265CodecConfig()
	{
		return h265CodecConfig;
	}

	// the visual sample entry fields after the data reference index
	@Override
	public byte[] getBytes()
	{
		// Bytes not set here stay zero, the compressor name among them.
		byte[] fields = new byte[VISUAL_FIELDS_END - FIELDS];
		BufferUtils.intToByteArray(width, fields, 16, 2);
		BufferUtils.intToByteArray(height, fields, 18, 2);
		BufferUtils.intToByteArray(0x00480000, fields, 20, 4);		// 72 dpi
		BufferUtils.intToByteArray(0x00480000, fields, 24, 4);
		BufferUtils.intToByteArray(1, fields, 32, 2);				// frame count
		BufferUtils.intToByteArray(0x0018, fields, 66, 2);			// depth
		// Pre-defined field, written as FF FF.
		BufferUtils.intToByteArray(-1, fields, 68, 2);
		return fields;
	}

	// the first child box holds the record; an hvcC is told by its NAL unit arrays filling it exactly
	@Override
	protected boolean read(byte[] entry)
	{
		if (!isSampleEntry(entry, VISUAL_FIELDS_END))
			return false;
		byte[] record = readChildBox(entry, VISUAL_FIELDS_END);
		if (record == null)
			return false;
		// read uses the size already stored in the entry and does not parse the record.
		width = (int)BufferUtils.byteArrayToLong(entry, FIELDS + 16, 2);
		height = (int)BufferUtils.byteArrayToLong(entry, FIELDS + 18, 2);
		if (hevcNalUnits(record) != null)
			h265CodecConfig = record;
		else
			h264CodecConfig = record;
		return true;
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode, byte[] codecConfig)
	{
		QTWriterCodecConfigH264 config = new QTWriterCodecConfigH264();
		config.h264CodecConfig = codecConfig != null ? codecConfig : stream.getVideoCodecConfig(timecode);
		if (config.h264CodecConfig == null)
			return;
		// The avcC record has 6 bytes of fixed header, then the 2-byte length of the first SPS,
		// then the SPS itself from byte 8.
		int spsLength = (int)BufferUtils.byteArrayToLong(config.h264CodecConfig, 6, 2);	// the first sequence parameter set
		// The bit reader needs the escape bytes removed; otherwise every field after an 00 00 03
		// would be read shifted.
		config.readH264FrameSize(unescape(Arrays.copyOfRange(config.h264CodecConfig, 8, 8 + spsLength)));
		config.addTo(track, 0);
	}

	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode, byte[] codecConfig)
	{
		QTWriterCodecConfigH264 config = new QTWriterCodecConfigH264();
		config.h265CodecConfig = codecConfig != null ? codecConfig : stream.getVideoCodecConfig(timecode);
		if (config.h265CodecConfig == null)
			return;
		// Takes the first NAL unit of type 33; a record without one adds nothing to the track.
		for (byte[] nal : hevcNalUnits(config.h265CodecConfig))
		{
			if (((nal[0] >> 1) & 0x3F) == 33)		// sequence parameter set
			{
				config.readH265FrameSize(unescape(nal));
				config.addTo(track, 6);
				return;
			}
		}
	}

	/**
	 * Sample type 0 is H.264 and 6 is H.265; the config becomes the one that new samples use.
	 */
	private void addTo(QTWriterContextTrack track, int sampleType)
	{
		track.setWidth(width);
		track.setHeight(height);
		track.setSampleType(sampleType);
		track.addCodecConfig(this, true);
	}

	private void readH264FrameSize(byte[] sps)
	{
		Bits bits = new Bits(sps, 1);			// after the NAL unit header
		int profile = bits.u(8);
		bits.u(16);								// constraint flags, level
		bits.ue();								// seq_parameter_set_id
		int chromaFormat = 1;
		boolean separateColourPlanes = false;
		if (HIGH_PROFILES.contains(profile))
		{
			chromaFormat = bits.ue();
			if (chromaFormat == 3)
				separateColourPlanes = bits.u(1) == 1;
			bits.ue();							// bit depths
			bits.ue();
			bits.u(1);
			if (bits.u(1) == 1)					// scaling matrix present
			{
				// 4:4:4 has 12 scaling lists and other formats 8; lists 0 to 5 are 4x4 (16
				// entries), the rest 8x8 (64).
				for (int i = 0; i < (chromaFormat != 3 ? 8 : 12); i++)
				{
					if (bits.u(1) == 1)
						skipScalingList(bits, i < 6 ? 16 : 64);
				}
			}
		}
		bits.ue();								// log2_max_frame_num_minus4
		int pocType = bits.ue();
		// Only the syntax elements that decide later bit positions are read, and their values are
		// dropped.
		if (pocType == 0)
			bits.ue();
		else if (pocType == 1)
		{
			bits.u(1);
			bits.se();
			bits.se();
			int cycle = bits.ue();
			for (int i = 0; i < cycle; i++)
				bits.se();
		}
		bits.ue();								// max_num_ref_frames
		bits.u(1);
		int widthInMbs = bits.ue() + 1;
		int heightInMapUnits = bits.ue() + 1;
		int frameMbsOnly = bits.u(1);
		// mb_adaptive_frame_field_flag, present only for field coding.
		if (frameMbsOnly == 0)
			bits.u(1);
		bits.u(1);								// direct_8x8_inference_flag
		int[] crop = readCropping(bits);
		int arrayType = separateColourPlanes ? 0 : chromaFormat;
		int cropUnitX = arrayType == 1 || arrayType == 2 ? 2 : 1;
		// Cropping counts in chroma units, doubled vertically for field coding.
		int cropUnitY = (arrayType == 1 ? 2 : 1) * (2 - frameMbsOnly);
		width = widthInMbs * 16 - cropUnitX * (crop[0] + crop[1]);
		// Example: 120 macroblocks wide and 68 map units high with frame_mbs_only 1 give
		// 1920x1088; a bottom crop of 4 in 4:2:0 (cropUnitY 2) brings the height to 1080.
		height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (crop[2] + crop[3]);
	}

	private void readH265FrameSize(byte[] sps)
	{
		Bits bits = new Bits(sps, 2);			// after the NAL unit header
		bits.u(4);								// sps_video_parameter_set_id
		int maxSubLayersMinus1 = bits.u(3);
		bits.u(1);
		// 2 bits of profile space, 1 of tier, 5 of profile idc, 32 compatibility flags and 48
		// constraint bits make 88, followed by 8 bits of level.
		bits.skip(88 + 8);						// general profile, tier and level
		boolean[] subLayerProfile = new boolean[maxSubLayersMinus1];
		boolean[] subLayerLevel = new boolean[maxSubLayersMinus1];
		for (int i = 0; i < maxSubLayersMinus1; i++)
		{
			subLayerProfile[i] = bits.u(1) == 1;
			subLayerLevel[i] = bits.u(1) == 1;
		}
		if (maxSubLayersMinus1 > 0)
			bits.skip(2 * (8 - maxSubLayersMinus1));
		for (int i = 0; i < maxSubLayersMinus1; i++)
			bits.skip((subLayerProfile[i] ? 88 : 0) + (subLayerLevel[i] ? 8 : 0));
		bits.ue();								// sps_seq_parameter_set_id
		int chromaFormat = bits.ue();
		if (chromaFormat == 3 && bits.u(1) == 1)	// separate colour planes
			chromaFormat = 0;
		// Already in pixels, unlike the macroblock counts of H.264.
		int lumaWidth = bits.ue();
		int lumaHeight = bits.ue();
		int[] window = readCropping(bits);
		int subWidth = chromaFormat == 1 || chromaFormat == 2 ? 2 : 1;
		int subHeight = chromaFormat == 1 ? 2 : 1;
		width = lumaWidth - subWidth * (window[0] + window[1]);
		// Example: 1920x1088 in 4:2:0 with a bottom window offset of 4 gives 1080.
		height = lumaHeight - subHeight * (window[2] + window[3]);
	}

	// left, right, top, bottom offsets when the cropping or conformance window flag is set
	private static int[] readCropping(Bits bits)
	{
		int[] crop = new int[4];
		if (bits.u(1) == 1)
		{
			for (int i = 0; i < 4; i++)
				crop[i] = bits.ue();
		}
		return crop;
	}

	private static void skipScalingList(Bits bits, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			// Once a delta brings nextScale to 0, the rest of the list carries no bits.
			if (nextScale != 0)
				nextScale = (lastScale + bits.se() + 256) % 256;
			if (nextScale != 0)
				lastScale = nextScale;
		}
	}

	// the NAL units of an hvcC payload, or null where its arrays do not fill it exactly
	private static List<byte[]> hevcNalUnits(byte[] record)
	{
		// 22 bytes of fixed hvcC header come before the array count at byte 22.
		if (record.length < 23)
			return null;
		List<byte[]> nalUnits = new ArrayList<byte[]>();
		int pos = 23;
		for (int a = 0; a < (record[22] & 0xFF); a++)
		{
			if (pos + 3 > record.length)
				return null;
			// Each array starts with 1 byte of type and a 2-byte NAL count; each NAL unit is a
			// 2-byte length followed by its bytes.
			int count = (int)BufferUtils.byteArrayToLong(record, pos + 1, 2);
			pos += 3;
			for (int n = 0; n < count; n++)
			{
				if (pos + 2 > record.length)
					return null;
				int length = (int)BufferUtils.byteArrayToLong(record, pos, 2);
				if (pos + 2 + length > record.length)
					return null;
				nalUnits.add(Arrays.copyOfRange(record, pos + 2, pos + 2 + length));
				pos += 2 + length;
			}
		}
		// Requiring an exact fit is what lets read tell an hvcC record from an avcC one.
		return pos == record.length ? nalUnits : null;
	}

	// drops the emulation prevention bytes (00 00 03)
	private static byte[] unescape(byte[] nal)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int zeros = 0;
		for (byte b : nal)
		{
			// Example: 00 00 03 01 becomes 00 00 01; the count restarts after a dropped byte, so
			// 00 00 03 00 00 03 loses both 03 bytes.
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			zeros = b == 0 ? zeros + 1 : 0;
			out.write(b);
		}
		return out.toByteArray();
	}
}
