package afzkl.development.libsubtitle;

/**
 * A subtitle track: an external text file, a stream of a VobSub idx/sub pair or a
 * track inside a Matroska file. Tracks sort external files first, then VobSub
 * streams, then Matroska tracks, each by path and then by stream or track number.
 */
public class SubtitleTrack implements Comparable<SubtitleTrack> {
	
	public static final int FORMAT_SRT = 1;
	public static final int FORMAT_SSA = 2;
	public static final int FORMAT_MICRODVD = 3;
	public static final int FORMAT_SAMI = 4;
	public static final int FORMAT_VOBSUB = 9;
	public static final int FORMAT_MATROSKA = 10;
	
	public int subtitleFormat;
	public String languageCode;
	public String codecID;
	/** the file the track is read from: the text file, the idx file or the Matroska file */
	public String subtitlePath;
	/** the Matroska track number or the index of the VobSub stream */
	public int trackNumber;
	
	public SubtitleTrack(int subtitleFormat, String subtitlePath) {
		this.subtitleFormat = subtitleFormat;
		this.subtitlePath = subtitlePath;
	}
	
	private int rank() {
		return subtitleFormat == FORMAT_MATROSKA ? 2 : subtitleFormat == FORMAT_VOBSUB ? 1 : 0;
	}

	@Override
	public int compareTo(SubtitleTrack another) {
		if (rank() != another.rank())
			return rank() - another.rank();
		int byPath = subtitlePath.compareTo(another.subtitlePath);
		return byPath != 0 ? byPath : trackNumber - another.trackNumber;
	}
}
