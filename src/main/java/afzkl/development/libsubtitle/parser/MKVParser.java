package afzkl.development.libsubtitle.parser;

import afzkl.development.libsubtitle.SubtitleTrack;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the text subtitle tracks of a Matroska file.
 */
public class MKVParser {
	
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
		throw new IOException("Matroska reading comes next");
	}
}
