package afzkl.development.libmedia.mkv;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Reads the head of a Matroska (or WebM) file: the EBML header, then the Segment's Info and
 * Tracks. Reading stops at the first Cluster, so the frames themselves are never read.
 */
public class MatroskaHeaderParser {
	public static final int ID_EBML = 0x1A45DFA3;
	public static final int ID_SEGMENT = 0x18538067;
	public static final int ID_INFO = 0x1549A966;
	public static final int ID_TIMECODE_SCALE = 0x2AD7B1;
	public static final int ID_DURATION = 0x4489;
	public static final int ID_TRACKS = 0x1654AE6B;
	public static final int ID_TRACK_ENTRY = 0xAE;
	public static final int ID_TRACK_NUMBER = 0xD7;
	public static final int ID_TRACK_TYPE = 0x83;
	public static final int ID_CODEC_ID = 0x86;
	public static final int ID_LANGUAGE = 0x22B59C;
	public static final int ID_CODEC_PRIVATE = 0x63A2;
	public static final int ID_CLUSTER = 0x1F43B675;

	public static final int TRACK_TYPE_SUBTITLE = 0x11;

	private String mPath;
	private ArrayList<Track> mTracks = new ArrayList<Track>();
	// Nanoseconds per timecode unit; 1000000 (1 ms) unless the Info says otherwise.
	private long mTimecodeScale = 1000000;
	// In timecode units; below 0 when the Info has no Duration.
	private double mDuration = -1;

	/** One TrackEntry of the Tracks element. */
	public static class Track {
		public int number;
		public int type;
		public String codecId;
		// Matroska's default when the entry has no Language element.
		public String language = "eng";
		public byte[] codecPrivate;
	}

	public MatroskaHeaderParser(String path) {
		mPath = path;
	}

	public void readFile() throws IOException {
		mTracks.clear();
		RandomAccessFile f = new RandomAccessFile(mPath, "r");
		try {
			if (readId(f) != ID_EBML)
				throw new IOException("Not a Matroska file: " + mPath);
			long size = readSize(f);
			f.seek(f.getFilePointer() + size);

			if (readId(f) != ID_SEGMENT)
				throw new IOException("No Segment in " + mPath);
			size = readSize(f);
			readElements(f, size < 0 ? f.length() : f.getFilePointer() + size, null);
		} finally {
			f.close();
		}
	}

	/**
	 * Reads the elements up to end. Info, Tracks and TrackEntry are entered; the values of a
	 * TrackEntry go to track. Returns false at the first Cluster.
	 */
	private boolean readElements(RandomAccessFile f, long end, Track track) throws IOException {
		while (f.getFilePointer() < end) {
			long id = readId(f);
			long size = readSize(f);
			if (id == ID_CLUSTER)
				return false;
			long next = size < 0 ? end : f.getFilePointer() + size;

			if (id == ID_INFO || id == ID_TRACKS) {
				if (!readElements(f, next, null))
					return false;
			} else if (id == ID_TRACK_ENTRY) {
				Track entry = new Track();
				mTracks.add(entry);
				readElements(f, next, entry);
			} else if (id == ID_TIMECODE_SCALE) {
				mTimecodeScale = readUnsigned(f, size);
			} else if (id == ID_DURATION) {
				// A 4 or 8 byte float
				mDuration = size == 4 ? Float.intBitsToFloat((int) readUnsigned(f, 4)) : Double.longBitsToDouble(readUnsigned(f, 8));
			} else if (track != null) {
				if (id == ID_TRACK_NUMBER)
					track.number = (int) readUnsigned(f, size);
				else if (id == ID_TRACK_TYPE)
					track.type = (int) readUnsigned(f, size);
				else if (id == ID_CODEC_ID)
					track.codecId = new String(readBytes(f, size), "US-ASCII").trim();
				else if (id == ID_LANGUAGE)
					track.language = new String(readBytes(f, size), "US-ASCII").trim();
				else if (id == ID_CODEC_PRIVATE)
					track.codecPrivate = readBytes(f, size);
			}
			f.seek(next);
		}
		return true;
	}

	/** An element id, with its length marker kept, as ids are written in the specification. */
	public static long readId(RandomAccessFile f) throws IOException {
		return readVint(f, true);
	}

	/** An element's data size, or -1 for the "unknown" size (all value bits set). */
	public static long readSize(RandomAccessFile f) throws IOException {
		return readVint(f, false);
	}

	private static long readVint(RandomAccessFile f, boolean keepMarker) throws IOException {
		int first = f.read();
		if (first < 0)
			throw new EOFException();
		// The number of leading zero bits gives the length: 1xxxxxxx is one byte, 01xxxxxx two.
		int length = 1;
		int mask = 0x80;
		while (length <= 8 && (first & mask) == 0) {
			mask >>= 1;
			length++;
		}
		if (length > 8)
			throw new IOException("Invalid EBML number");

		long value = keepMarker ? first : first & (mask - 1);
		for (int i = 1; i < length; i++)
			value = (value << 8) | f.readUnsignedByte();
		if (!keepMarker && value == (1L << (7 * length)) - 1)
			return -1;
		return value;
	}

	public static long readUnsigned(RandomAccessFile f, long size) throws IOException {
		long value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 8) | f.readUnsignedByte();
		return value;
	}

	private static byte[] readBytes(RandomAccessFile f, long size) throws IOException {
		byte[] data = new byte[(int) size];
		f.readFully(data);
		return data;
	}

	public boolean hasSubtitles() {
		for (Track track : mTracks) {
			if (track.type == TRACK_TYPE_SUBTITLE)
				return true;
		}
		return false;
	}

	public ArrayList<Track> getTracks() {
		return mTracks;
	}

	public long getTimecodeScale() {
		return mTimecodeScale;
	}

	/** The Segment's duration in ms, or -1 when its Info gives none. */
	public long getDuration() {
		if (mDuration < 0)
			return -1;
		return (long) (mDuration * mTimecodeScale / 1000000);
	}
}
