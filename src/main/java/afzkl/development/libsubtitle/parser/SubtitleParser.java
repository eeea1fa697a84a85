package afzkl.development.libsubtitle.parser;

import afzkl.development.libsubtitle.SubtitleTrack;

import android.text.Html;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Reads the captions of a subtitle track: SubRip, SSA/ASS, MicroDVD and SAMI files
 * here, VobSub and Matroska tracks through their own parsers.
 */
public class SubtitleParser {
	
	public static final String AUTO_DETECT = "Auto Detect";
	/** the frame rate of a MicroDVD file that does not give its own */
	private static final double MICRODVD_FPS = 23.976;
	
	private static final Pattern SRT_TIMES = Pattern.compile("(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");
	private static final Pattern MICRODVD_LINE = Pattern.compile("\\{(\\d+)\\}\\{(\\d+)\\}(.*)");
	private static final Pattern SAMI_SYNC = Pattern.compile("<sync[^>]*start\\s*=\\s*\"?(\\d+)[^>]*>", Pattern.CASE_INSENSITIVE);
	
	/**
	 * @param charset a Java charset name, or AUTO_DETECT to detect the encoding of a text file
	 * @return the captions sorted by start time
	 */
	public static ArrayList<Caption> parse(SubtitleTrack track, String charset) throws Exception {
		ArrayList<Caption> captions;
		switch (track.subtitleFormat) {
		case SubtitleTrack.FORMAT_VOBSUB:
			captions = VobSubParser.parse(track);
			break;
		case SubtitleTrack.FORMAT_MATROSKA:
			captions = MKVParser.parse(track);
			break;
		case SubtitleTrack.FORMAT_SSA:
			captions = parseSSA(readText(new File(track.subtitlePath), charset));
			break;
		case SubtitleTrack.FORMAT_MICRODVD:
			captions = parseMicroDVD(readText(new File(track.subtitlePath), charset));
			break;
		case SubtitleTrack.FORMAT_SAMI:
			captions = parseSAMI(readText(new File(track.subtitlePath), charset));
			break;
		default:
			captions = parseSRT(readText(new File(track.subtitlePath), charset));
		}
		
		Collections.sort(captions);
		// a caption that was given no end lasts until the next one
		for (int i = 0; i < captions.size(); i++) {
			Caption caption = captions.get(i);
			if (caption.end < caption.start)
				caption.end = i + 1 < captions.size() ? captions.get(i + 1).start : Integer.MAX_VALUE;
		}
		return captions;
	}
	
	private static String readText(File file, String charset) throws IOException {
		byte[] data = FileUtils.readFileToByteArray(file);
		if (charset == null || AUTO_DETECT.equals(charset))
			charset = detectCharset(data);
		
		String text = new String(data, charset);
		return text.startsWith("\uFEFF") ? text.substring(1) : text;
	}
	
	private static String detectCharset(byte[] data) {
		UniversalDetector detector = new UniversalDetector();
		detector.handleData(data, 0, data.length);
		detector.dataEnd();
		String charset = detector.getDetectedCharset();
		return charset != null ? charset : "ISO-8859-1";
	}
	
	private static ArrayList<Caption> parseSRT(String text) {
		ArrayList<Caption> captions = new ArrayList<Caption>();
		String[] lines = text.split("\\r?\\n");
		for (int i = 0; i < lines.length; i++) {
			Matcher times = SRT_TIMES.matcher(lines[i]);
			if (times.find()) {
				StringBuilder caption = new StringBuilder();
				while (++i < lines.length && lines[i].trim().length() > 0)
					caption.append(lines[i]).append('\n');
				captions.add(new Caption(srtTime(times, 1), srtTime(times, 5), srtText(caption.toString())));
			}
		}
		return captions;
	}
	
	private static int srtTime(Matcher times, int group) {
		return Integer.parseInt(times.group(group)) * 3600000 + Integer.parseInt(times.group(group + 1)) * 60000
				+ Integer.parseInt(times.group(group + 2)) * 1000 + Integer.parseInt(times.group(group + 3));
	}
	
	/** the text of a SubRip caption without its tags */
	static String srtText(String text) {
		return text.replaceAll("<[^>]*>", "").trim();
	}
	
	private static ArrayList<Caption> parseSSA(String text) {
		ArrayList<Caption> captions = new ArrayList<Caption>();
		// the SSA v4 and ASS field order, used when the events give no Format line
		int start = 1, end = 2, fields = 10;
		boolean events = false;
		for (String line : text.split("\\r?\\n")) {
			line = line.trim();
			if (line.startsWith("[")) {
				events = line.equalsIgnoreCase("[Events]");
			} else if (events && line.startsWith("Format:")) {
				String[] names = line.substring(7).split(",");
				fields = names.length;
				for (int i = 0; i < fields; i++) {
					if (names[i].trim().equalsIgnoreCase("Start"))
						start = i;
					else if (names[i].trim().equalsIgnoreCase("End"))
						end = i;
				}
			} else if (events && line.startsWith("Dialogue:")) {
				// the text is the last field and may hold commas itself
				String[] values = line.substring(9).split(",", fields);
				if (values.length == fields)
					captions.add(new Caption(ssaTime(values[start]), ssaTime(values[end]), ssaText(values[fields - 1])));
			}
		}
		return captions;
	}
	
	/** h:mm:ss.cc */
	private static int ssaTime(String time) {
		String[] parts = time.trim().split("[:.]");
		return (Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2])) * 1000
				+ Integer.parseInt(parts[3]) * 10;
	}
	
	/** the text of an SSA/ASS event without its override codes */
	static String ssaText(String text) {
		return text.replaceAll("\\{[^}]*\\}", "").replace("\\N", "\n").replace("\\n", "\n").replace("\\h", " ").trim();
	}
	
	private static ArrayList<Caption> parseMicroDVD(String text) {
		ArrayList<Caption> captions = new ArrayList<Caption>();
		double fps = MICRODVD_FPS;
		for (String line : text.split("\\r?\\n")) {
			Matcher m = MICRODVD_LINE.matcher(line.trim());
			if (m.matches()) {
				int from = Integer.parseInt(m.group(1));
				int to = Integer.parseInt(m.group(2));
				// a first line {1}{1}23.976 gives the frame rate
				if (captions.isEmpty() && from == 1 && to == 1 && m.group(3).matches("\\d+(\\.\\d+)?")) {
					fps = Double.parseDouble(m.group(3));
					continue;
				}
				String caption = m.group(3).replaceAll("\\{[^}]*\\}", "").replace('|', '\n').trim();
				captions.add(new Caption((int) (from * 1000 / fps), (int) (to * 1000 / fps), caption));
			}
		}
		return captions;
	}
	
	private static ArrayList<Caption> parseSAMI(String text) {
		ArrayList<Caption> captions = new ArrayList<Caption>();
		Matcher sync = SAMI_SYNC.matcher(text);
		int start = -1, textStart = 0;
		while (true) {
			boolean found = sync.find();
			if (start >= 0) {
				// a SYNC lasts until the next one; one with no text (&nbsp;) only clears the screen
				String caption = Html.fromHtml(text.substring(textStart, found ? sync.start() : text.length()))
						.toString().replace('\u00a0', ' ').trim();
				if (caption.length() > 0)
					captions.add(new Caption(start, found ? Integer.parseInt(sync.group(1)) : -1, caption));
			}
			if (!found)
				break;
			start = Integer.parseInt(sync.group(1));
			textStart = sync.end();
		}
		return captions;
	}
}
