package afzkl.development.libmedia;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import afzkl.development.libmedia.mkv.MatroskaHeaderParser;

/**
 * Reads a video's duration from its container header, for files that the device's player can't
 * open: Matroska and WebM, AVI and MP4/MOV.
 */
public class DurationRetriver {
	private static final int RIFF = 0x52494646;
	private static final int AVI = 0x41564920;
	private static final int AVIH = 0x61766968;
	private static final int MOOV = 0x6D6F6F76;
	private static final int MVHD = 0x6D766864;

	/**
	 * @return the duration in ms, or -1 when the header doesn't tell
	 */
	public static long tryGetDuration(File file) {
		try {
			RandomAccessFile f = new RandomAccessFile(file, "r");
			try {
				int magic = f.readInt();
				if (magic == MatroskaHeaderParser.ID_EBML) {
					MatroskaHeaderParser parser = new MatroskaHeaderParser(file.getPath());
					parser.readFile();
					return parser.getDuration();
				} else if (magic == RIFF) {
					return readAviDuration(f);
				} else {
					return readMp4Duration(f, 0, f.length());
				}
			} finally {
				f.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/** RIFF "AVI ", then LIST "hdrl", whose first chunk is the main header avih. */
	private static long readAviDuration(RandomAccessFile f) throws IOException {
		f.seek(8);
		if (f.readInt() != AVI)
			return -1;
		f.seek(24);
		if (f.readInt() != AVIH)
			return -1;
		// avih is little-endian: dwMicroSecPerFrame at 32, dwTotalFrames at 48
		f.seek(32);
		long microSecPerFrame = Integer.reverseBytes(f.readInt()) & 0xFFFFFFFFL;
		f.seek(48);
		long totalFrames = Integer.reverseBytes(f.readInt()) & 0xFFFFFFFFL;
		return microSecPerFrame * totalFrames / 1000;
	}

	/** Walks the boxes from start to end, into moov, to the movie header mvhd. */
	private static long readMp4Duration(RandomAccessFile f, long start, long end) throws IOException {
		long pos = start;
		while (pos + 8 <= end) {
			f.seek(pos);
			long size = f.readInt() & 0xFFFFFFFFL;
			int type = f.readInt();
			int header = 8;
			if (size == 1) {
				size = f.readLong();
				header = 16;
			} else if (size == 0) {
				size = end - pos;
			}
			if (size < header)
				return -1;

			if (type == MOOV)
				return readMp4Duration(f, pos + header, pos + size);
			if (type == MVHD) {
				// Version 1 has 64 bit times; skipped are the flags, creation and modification time
				int version = f.read();
				f.skipBytes(version == 1 ? 19 : 11);
				long timescale = f.readInt() & 0xFFFFFFFFL;
				long duration = version == 1 ? f.readLong() : f.readInt() & 0xFFFFFFFFL;
				return duration * 1000 / timescale;
			}
			pos += size;
		}
		return -1;
	}
}
