package afzkl.development.libsubtitle.parser;

import afzkl.development.libsubtitle.SubtitleTrack;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * VobSub: the idx file gives the frame size, the palette, the language streams and
 * for each caption its time and its place in the sub file, an MPEG program stream of
 * DVD subpicture units whose run-length coded bitmaps are decoded when they are shown.
 */
public class VobSubParser {
	
	private static final Pattern STREAM = Pattern.compile("^id:\\s*([^,\\s]*)\\s*,\\s*index:\\s*(\\d+)");
	private static final Pattern TIMESTAMP = Pattern.compile("^timestamp:\\s*(\\d+):(\\d+):(\\d+):(\\d+),\\s*filepos:\\s*([0-9a-fA-F]+)");
	
	/**
	 * @return one track for each language stream of the idx file
	 */
	public static ArrayList<SubtitleTrack> getTracks(String idxPath) throws IOException {
		ArrayList<SubtitleTrack> tracks = new ArrayList<SubtitleTrack>();
		for (String line : FileUtils.readLines(new File(idxPath), "ISO-8859-1")) {
			Matcher stream = STREAM.matcher(line);
			if (stream.find()) {
				SubtitleTrack track = new SubtitleTrack(SubtitleTrack.FORMAT_VOBSUB, idxPath);
				track.languageCode = stream.group(1);
				track.trackNumber = Integer.parseInt(stream.group(2));
				tracks.add(track);
			}
		}
		return tracks;
	}
	
	static ArrayList<Caption> parse(SubtitleTrack track) throws IOException {
		byte[] sub = FileUtils.readFileToByteArray(new File(FilenameUtils.removeExtension(track.subtitlePath) + ".sub"));
		ArrayList<Caption> captions = new ArrayList<Caption>();
		int width = 720, height = 576;
		int[] palette = new int[16];
		int stream = -1;
		
		for (String line : FileUtils.readLines(new File(track.subtitlePath), "ISO-8859-1")) {
			Matcher m;
			if (line.startsWith("size:")) {
				String[] size = line.substring(5).trim().split("x");
				width = Integer.parseInt(size[0].trim());
				height = Integer.parseInt(size[1].trim());
			} else if (line.startsWith("palette:")) {
				String[] colors = line.substring(8).split(",");
				for (int i = 0; i < 16 && i < colors.length; i++)
					palette[i] = Integer.parseInt(colors[i].trim(), 16);
			} else if ((m = STREAM.matcher(line)).find()) {
				stream = Integer.parseInt(m.group(2));
			} else if (stream == track.trackNumber && (m = TIMESTAMP.matcher(line)).find()) {
				int time = ((Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60 + Integer.parseInt(m.group(3))) * 1000
						+ Integer.parseInt(m.group(4));
				byte[] data = readUnit(sub, (int) Long.parseLong(m.group(5), 16), stream);
				if (data != null)
					captions.add(new Picture(time, data, width, height, palette));
			}
		}
		return captions;
	}
	
	private static int u16(byte[] data, int offset) {
		return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
	}
	
	/**
	 * Gathers the subpicture unit of the stream that starts in the packet at pos.
	 */
	private static byte[] readUnit(byte[] sub, int pos, int stream) {
		ByteArrayOutputStream unit = new ByteArrayOutputStream();
		int size = Integer.MAX_VALUE;
		while (unit.size() < size && pos + 9 < sub.length) {
			if (sub[pos] != 0 || sub[pos + 1] != 0 || sub[pos + 2] != 1)
				return null;
			
			int code = sub[pos + 3] & 0xff;
			if (code == 0xba) {
				// pack header, MPEG-2 with its stuffing bytes or MPEG-1
				pos += (sub[pos + 4] & 0xc0) == 0x40 ? 14 + (sub[pos + 13] & 7) : 12;
				continue;
			}
			
			int end = Math.min(pos + 6 + u16(sub, pos + 4), sub.length);
			// private stream 1: after the PES header, a substream id 0x20 + stream and the data
			int payload = pos + 9 + (sub[pos + 8] & 0xff);
			if (code == 0xbd && payload < end && (sub[payload] & 0xff) == 0x20 + stream) {
				unit.write(sub, payload + 1, end - payload - 1);
				if (size == Integer.MAX_VALUE && unit.size() >= 2)
					size = u16(unit.toByteArray(), 0);
			}
			pos = end;
		}
		return unit.size() >= size && size >= 4 ? unit.toByteArray() : null;
	}
	
	private static class Picture extends Caption {
		
		private byte[] data;
		private int frameWidth, frameHeight;
		private int[] palette;
		private int[] colors = new int[4];
		private int[] alpha = new int[4];
		private int x1, x2, y1, y2;
		private int[] lineStart = new int[2];
		
		/**
		 * Reads the control sequences of the unit: its start and stop times, colours,
		 * area and where the two fields of the bitmap begin.
		 */
		Picture(int time, byte[] data, int frameWidth, int frameHeight, int[] palette) {
			super(time, -1, null);
			this.data = data;
			this.frameWidth = frameWidth;
			this.frameHeight = frameHeight;
			this.palette = palette;
			
			int size = u16(data, 0);
			int next = u16(data, 2), last = -1;
			while (next != last && next + 4 <= size) {
				last = next;
				// delays count in units of 1024/90000 s
				int delay = time + u16(data, last) * 1024 / 90;
				next = u16(data, last + 2);
				int i = last + 4;
				commands:
				while (i < size) {
					switch (data[i++] & 0xff) {
					case 0x00:
					case 0x01:
						start = delay;
						break;
					case 0x02:
						end = delay;
						break;
					case 0x03:
						nibbles(data, i, colors);
						i += 2;
						break;
					case 0x04:
						nibbles(data, i, alpha);
						i += 2;
						break;
					case 0x05:
						x1 = (data[i] & 0xff) << 4 | (data[i + 1] & 0xff) >> 4;
						x2 = (data[i + 1] & 0x0f) << 8 | data[i + 2] & 0xff;
						y1 = (data[i + 3] & 0xff) << 4 | (data[i + 4] & 0xff) >> 4;
						y2 = (data[i + 4] & 0x0f) << 8 | data[i + 5] & 0xff;
						i += 6;
						break;
					case 0x06:
						lineStart[0] = u16(data, i) * 2;
						lineStart[1] = u16(data, i + 2) * 2;
						i += 4;
						break;
					default:
						break commands;
					}
				}
			}
		}
		
		/** two bytes that hold the values of pixel codes 3, 2, 1 and 0 */
		private static void nibbles(byte[] data, int i, int[] values) {
			values[3] = (data[i] >> 4) & 0xf;
			values[2] = data[i] & 0xf;
			values[1] = (data[i + 1] >> 4) & 0xf;
			values[0] = data[i + 1] & 0xf;
		}
		
		private int nibble(int position) {
			return position / 2 < data.length ? (data[position / 2] >> (position % 2 == 0 ? 4 : 0)) & 0xf : 0;
		}
		
		@Override
		public Bitmap getImage() {
			int width = x2 - x1 + 1, height = y2 - y1 + 1;
			int frameWidth = Math.max(this.frameWidth, x2 + 1), frameHeight = Math.max(this.frameHeight, y2 + 1);
			if (width <= 0 || height <= 0)
				return null;
			
			int[] argb = new int[4];
			for (int i = 0; i < 4; i++)
				argb[i] = alpha[i] * 17 << 24 | palette[colors[i]] & 0xffffff;
			
			// even lines come from the first field, odd lines from the second
			int[] pixels = new int[frameWidth * frameHeight];
			int[] position = lineStart.clone();
			for (int y = 0; y < height; y++) {
				int p = position[y % 2];
				int x = 0;
				while (x < width) {
					// a code of 1 to 4 nibbles: the run length, then 2 bits of colour; a run
					// of 0 fills the rest of the line
					int code = 0;
					for (int t = 1; code < t && t <= 0x40; t <<= 2)
						code = code << 4 | nibble(p++);
					int run = code < 4 ? width - x : Math.min(code >> 2, width - x);
					for (int i = 0; i < run; i++, x++)
						pixels[(y1 + y) * frameWidth + x1 + x] = argb[code & 3];
				}
				// every line starts on a whole byte
				position[y % 2] = (p + 1) & ~1;
			}
			return Bitmap.createBitmap(pixels, frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
		}
	}
}
