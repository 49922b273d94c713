/*
 * Converts an ADTS AAC file named by args[0] into an MP4 file at args[1] with one audio track. The
 * whole input is read into memory and walked frame by frame, header to header. The first frame's
 * header is turned into a two-byte AudioSpecificConfig for the track. Each frame body becomes one
 * sample lasting 1024, pending samples go out as a chunk every 50 frames, and the movie box is
 * written last.
 */
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The library's example: an ADTS AAC file to an MP4 file. It does the host's part: reads the ADTS
 * frames, hands their AudioSpecificConfig through an IMediaStream of its own and adds each frame as a
 * sample of an audio track.
 */
public class AdtsToMp4
{
	public static void main(String[] args) throws Exception
	{
		byte[] adts = Files.readAllBytes(Paths.get(args[0]));

		QTWriterContext ctx = new QTWriterContext(args[1]);
		QTWriterContextTrack track = new QTWriterContextTrack(ctx, 1);
		ctx.addTrack(track);

		try (RandomAccessFile out = new RandomAccessFile(args[1], "rw"))
		{
			// Truncates whatever the output file held before.
			out.setLength(0);
			QTWriterUtils.writeNewFileHeader(out, ctx);

			int frames = 0;
			int pos = 0;
			// Stops at the first position that lacks the 12-bit ADTS sync word or has fewer than 7
			// bytes left.
			while (pos + 7 <= adts.length && (adts[pos] & 0xFF) == 0xFF && (adts[pos + 1] & 0xF0) == 0xF0)
			{
				int headerSize = (adts[pos + 1] & 1) == 1 ? 7 : 9;		// 9 with a CRC
				// The 13-bit frame length counts the header too: with the low bits of byte 3 at 0,
				// byte 4 0x2E and byte 5 0x1F it is 368.
				int frameLength = ((adts[pos + 3] & 3) << 11) | ((adts[pos + 4] & 0xFF) << 3) | ((adts[pos + 5] & 0xFF) >> 5);
				if (frames == 0)
				{
					int objectType = ((adts[pos + 2] & 0xFF) >> 6) + 1;
					int frequencyIndex = (adts[pos + 2] >> 2) & 0xF;
					int channels = ((adts[pos + 2] & 1) << 2) | ((adts[pos + 3] & 0xFF) >> 6);
					// Example: object type 2, frequency index 4 and 2 channels give the bytes 0x12
					// 0x10.
					byte[] config = {(byte)((objectType << 3) | (frequencyIndex >> 1)), (byte)(((frequencyIndex & 1) << 7) | (channels << 3))};
					QTWriterUtils.extractAACCodecInfoFromStream(new IMediaStream()
					{
						public byte[] getAudioCodecConfig(long timecode)
						{
							return config;
						}

						public byte[] getVideoCodecConfig(long timecode)
						{
							return null;
						}
					}, track, 0);
				}
				// The sample is the frame without its header; 1024 is the number of PCM samples in
				// one AAC frame.
				track.addSample(Arrays.copyOfRange(adts, pos + headerSize, pos + frameLength), 1024, 0, true);
				// Every 50 frames the pending samples go out as one chunk.
				if (++frames % 50 == 0)
					ctx.flush(out);
				pos += frameLength;
			}

			QTWriterUtils.flush(out, null, ctx);
			QTWriterUtils.writeMOOVAtom(out, ctx);
		}
	}
}
