package afzkl.development.libsubtitle.parser;

import afzkl.development.libmedia.mkv.MatroskaHeaderParser;
import afzkl.development.libsubtitle.SubtitleTrack;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Finds the subtitle tracks of a Matroska file and reads the captions of its text
 * tracks (S_TEXT/UTF8, S_TEXT/SSA and S_TEXT/ASS) from the blocks of its clusters.
 */
public class MKVParser {
	
	private static final int ID_CLUSTER_TIMECODE = 0xE7;
	private static final int ID_SIMPLE_BLOCK = 0xA3;
	private static final int ID_BLOCK_GROUP = 0xA0;
	private static final int ID_BLOCK = 0xA1;
	private static final int ID_BLOCK_DURATION = 0x9B;
	
	/**
	 * @return a track for each subtitle track of the Matroska file
	 */
	public static ArrayList<SubtitleTrack> getTracks(String path) throws IOException {
		MatroskaHeaderParser header = new MatroskaHeaderParser(path);
		header.readFile();
		ArrayList<SubtitleTrack> tracks = new ArrayList<SubtitleTrack>();
		for (MatroskaHeaderParser.Track entry : header.getTracks()) {
			if (entry.type == MatroskaHeaderParser.TRACK_TYPE_SUBTITLE) {
				SubtitleTrack track = new SubtitleTrack(SubtitleTrack.FORMAT_MATROSKA, path);
				track.trackNumber = entry.number;
				track.codecID = entry.codecId;
				track.languageCode = entry.language;
				tracks.add(track);
			}
		}
		return tracks;
	}
	
	/**
	 * @return a short label for a Matroska subtitle codec id
	 */
	public static String subCodecToString(String codecID) {
		if ("S_TEXT/UTF8".equals(codecID))
			return "SRT/UTF-8";
		if ("S_TEXT/SSA".equals(codecID))
			return "SSA";
		if ("S_TEXT/ASS".equals(codecID))
			return "ASS";
		if ("S_TEXT/USF".equals(codecID))
			return "USF";
		if ("S_VOBSUB".equals(codecID))
			return "VobSub";
		if ("S_HDMV/PGS".equals(codecID))
			return "PGS";
		if ("S_KATE".equals(codecID))
			return "Kate";
		return codecID;
	}
	
	static ArrayList<Caption> parse(SubtitleTrack track) throws IOException {
		boolean ssa = "S_TEXT/SSA".equals(track.codecID) || "S_TEXT/ASS".equals(track.codecID);
		if (!ssa && !"S_TEXT/UTF8".equals(track.codecID))
			throw new IOException("Unsupported subtitle codec " + track.codecID);
		
		MatroskaHeaderParser header = new MatroskaHeaderParser(track.subtitlePath);
		header.readFile();
		double msPerUnit = header.getTimecodeScale() / 1000000.0;
		ArrayList<Caption> captions = new ArrayList<Caption>();
		
		RandomAccessFile f = new RandomAccessFile(track.subtitlePath, "r");
		try {
			MatroskaHeaderParser.readId(f);
			long size = MatroskaHeaderParser.readSize(f);
			f.seek(f.getFilePointer() + size);
			MatroskaHeaderParser.readId(f);
			size = MatroskaHeaderParser.readSize(f);
			long end = size < 0 ? f.length() : f.getFilePointer() + size;
			
			// the Segment's elements in file order: Clusters and BlockGroups are entered, the
			// rest is read or skipped
			long clusterTime = 0, duration = -1;
			Caption block = null;
			while (f.getFilePointer() < end) {
				long id = MatroskaHeaderParser.readId(f);
				size = MatroskaHeaderParser.readSize(f);
				long next = size < 0 ? end : f.getFilePointer() + size;
				
				if (id == MatroskaHeaderParser.ID_CLUSTER || id == ID_BLOCK_GROUP || id == ID_SIMPLE_BLOCK) {
					block = null;
					duration = -1;
					if (id != ID_SIMPLE_BLOCK)
						continue;
				}
				
				if (id == ID_CLUSTER_TIMECODE) {
					clusterTime = MatroskaHeaderParser.readUnsigned(f, size);
				} else if (id == ID_BLOCK_DURATION) {
					duration = MatroskaHeaderParser.readUnsigned(f, size);
				} else if ((id == ID_SIMPLE_BLOCK || id == ID_BLOCK) && MatroskaHeaderParser.readSize(f) == track.trackNumber) {
					// the track number, the time relative to the cluster, the flags, the frame
					short time = f.readShort();
					f.readByte();
					byte[] data = new byte[(int) (next - f.getFilePointer())];
					f.readFully(data);
					String text = new String(data, "UTF-8");
					if (ssa) {
						// ReadOrder, Layer, Style, Name, MarginL, MarginR, MarginV, Effect, Text
						String[] fields = text.split(",", 9);
						text = SubtitleParser.ssaText(fields[fields.length - 1]);
					} else {
						text = SubtitleParser.srtText(text);
					}
					block = new Caption((int) ((clusterTime + time) * msPerUnit), -1, text);
					captions.add(block);
				}
				
				if (block != null && duration >= 0)
					block.end = block.start + (int) (duration * msPerUnit);
				f.seek(next);
			}
		} finally {
			f.close();
		}
		return captions;
	}
}
