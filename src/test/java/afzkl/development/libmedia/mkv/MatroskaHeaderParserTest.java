/*
 * Builds small Matroska files from EBML elements and checks MatroskaHeaderParser on them. element,
 * writeMatroska and trackEntry are public static, so other tests build their Matroska input the
 * same way. Each test calls readFile before it reads the tracks, the subtitle flag or the timecode
 * scale.
 */
package afzkl.development.libmedia.mkv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MatroskaHeaderParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An EBML element: its id, an 8 byte size, then the data. */
	public static byte[] element(int id, byte[]... data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The id is written without its leading zero bytes, so 0xEC takes one byte and 0x4282 two.
		for (int shift = 24; shift >= 0; shift -= 8) {
			if ((id >>> shift) != 0)
				out.write(id >>> shift);
		}
		int size = 0;
		for (byte[] d : data)
			size += d.length;
		// The size is an 8 byte EBML number: the leading 1 marks its length, and the last three
		// bytes hold the data size, so sizes up to 16777215 fit; for example 5 data bytes give 01
		// 00 00 00 00 00 00 05.
		out.writeBytes(new byte[] {1, 0, 0, 0, 0, (byte) (size >> 16), (byte) (size >> 8), (byte) size});
		for (byte[] d : data)
			out.writeBytes(d);
		return out.toByteArray();
	}

	/**
	 * A Matroska file of EBML header, Info (TimecodeScale 100000, Duration 123450.0, so
	 * 12345 ms), Tracks with the given entries, and one Cluster.
	 */
	public static File writeMatroska(File file, byte[]... trackEntries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The EBML header holds a single element, the text matroska.
		out.writeBytes(element(MatroskaHeaderParser.ID_EBML, element(0x4282, "matroska".getBytes())));
		// The Segment holds a 16 zero byte element, then Info, Tracks and finally one Cluster of 8
		// zero bytes, so all header elements come before any cluster.
		out.writeBytes(element(MatroskaHeaderParser.ID_SEGMENT,
				element(0xEC, new byte[16]),
				element(MatroskaHeaderParser.ID_INFO,
						element(MatroskaHeaderParser.ID_TIMECODE_SCALE, new byte[] {0x01, (byte) 0x86, (byte) 0xA0}),
						element(MatroskaHeaderParser.ID_DURATION, ByteBuffer.allocate(8).putDouble(123450.0).array())),
				element(MatroskaHeaderParser.ID_TRACKS, trackEntries),
				element(MatroskaHeaderParser.ID_CLUSTER, new byte[8])));
		FileUtils.writeByteArrayToFile(file, out.toByteArray());
		return file;
	}

	/**
	 * Number and type are each written as one byte, so they must stay below 256; in these tests
	 * type 1 is used for video, 2 for audio and 0x11 for subtitles.
	 */
	public static byte[] trackEntry(int number, int type, String codecId) {
		return element(MatroskaHeaderParser.ID_TRACK_ENTRY,
				element(MatroskaHeaderParser.ID_TRACK_NUMBER, new byte[] {(byte) number}),
				element(MatroskaHeaderParser.ID_TRACK_TYPE, new byte[] {(byte) type}),
				element(MatroskaHeaderParser.ID_CODEC_ID, codecId.getBytes()));
	}

	@Test
	public void subtitleTrackIsFoundWithItsCodecAndLanguage() throws Exception {
		// The language is written with a trailing NUL and expected back as ger, so the terminator
		// must be dropped; the codec private bytes must come back unchanged.
		byte[] subtitle = element(MatroskaHeaderParser.ID_TRACK_ENTRY,
				element(MatroskaHeaderParser.ID_TRACK_NUMBER, new byte[] {3}),
				element(MatroskaHeaderParser.ID_TRACK_TYPE, new byte[] {0x11}),
				element(MatroskaHeaderParser.ID_CODEC_ID, "S_TEXT/ASS".getBytes()),
				element(MatroskaHeaderParser.ID_LANGUAGE, "ger\0".getBytes()),
				element(MatroskaHeaderParser.ID_CODEC_PRIVATE, "[Script Info]".getBytes()));
		File file = writeMatroska(tmp.newFile("a.mkv"), trackEntry(1, 1, "V_MPEG4/ISO/AVC"), subtitle);

		MatroskaHeaderParser parser = new MatroskaHeaderParser(file.getPath());
		parser.readFile();
		assertTrue(parser.hasSubtitles());
		assertEquals(2, parser.getTracks().size());
		MatroskaHeaderParser.Track track = parser.getTracks().get(1);
		assertEquals(3, track.number);
		assertEquals("S_TEXT/ASS", track.codecId);
		assertEquals("ger", track.language);
		assertArrayEquals("[Script Info]".getBytes(), track.codecPrivate);
		// The video track has no Language element and reads as eng.
		assertEquals("eng", parser.getTracks().get(0).language);
		// The three bytes 01 86 A0 written by writeMatroska make 100000.
		assertEquals(100000, parser.getTimecodeScale());
	}

	@Test
	public void noSubtitleTrack() throws Exception {
		File file = writeMatroska(tmp.newFile("b.mkv"), trackEntry(1, 1, "V_VP8"), trackEntry(2, 2, "A_VORBIS"));
		MatroskaHeaderParser parser = new MatroskaHeaderParser(file.getPath());
		parser.readFile();
		// Only tracks of types 1 and 2 are present: both are listed, but neither counts as a
		// subtitle.
		assertFalse(parser.hasSubtitles());
		assertEquals(2, parser.getTracks().size());
	}
}
