/*
 * Checks VobSub decoding. An .idx with two streams and a .sub holding one subpicture are turned
 * into tracks by SubtitleDetector. SubtitleParser then parses the second stream into one image
 * caption, with its times taken from the idx timestamp and the subpicture's display time. IDX is
 * public because SubtitleDetectorTest reuses it.
 */
package afzkl.development.libsubtitle.parser;

import static org.junit.Assert.assertEquals;

import afzkl.development.libsubtitle.SubtitleDetector;
import afzkl.development.libsubtitle.SubtitleTrack;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VobSubParserTest {
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * size 8x4 sets the image size, and palette entries 1 to 3 are red, green and blue. Only the
	 * de stream has a timestamp, 1 min 2.5 s = 62500 ms, at file position 0.
	 */
	public static final String IDX = "# VobSub index file, v7\nsize: 8x4\n"
			+ "palette: 000000, ff0000, 00ff00, 0000ff, 000000, 000000, 000000, 000000, 000000, 000000, 000000, 000000, 000000, 000000, 000000, 000000\n"
			+ "\nid: en, index: 0\n\nid: de, index: 1\ntimestamp: 00:01:02:500, filepos: 000000000\n";
	
	/**
	 * A pack and a PES packet of substream 0x21 holding one subpicture unit: a 4x2
	 * bitmap at (2,1), its upper line two pixels of colour 1 and two of colour 2,
	 * its lower line filled with colour 3, shown for 90 units of 1024/90000 s.
	 */
	static byte[] sub() {
		int[] unit = { 0, 37, 0, 7,
				0x9a, 0x00, 0x03,
				0, 0, 0, 31, 0x03, 0x32, 0x10, 0x04, 0xff, 0xf0, 0x05, 0x00, 0x20, 0x05, 0x00, 0x10, 0x02,
				0x06, 0, 4, 0, 5, 0x01, 0xff,
				0, 90, 0, 31, 0x02, 0xff };
		// The PES length is written as 0 and then 9 + unit.length, and write keeps only the low
		// byte, so the unit must stay short enough for that sum to remain below 256.
		int[] headers = { 0, 0, 1, 0xba, 0x44, 0, 4, 0, 4, 1, 1, 0x89, 0xc3, 0xf8,
				0, 0, 1, 0xbd, 0, 9 + unit.length, 0x81, 0x80, 5, 0x21, 0, 1, 0, 1, 0x21 };
		ByteArrayOutputStream sub = new ByteArrayOutputStream();
		for (int b : headers)
			sub.write(b);
		for (int b : unit)
			sub.write(b);
		return sub.toByteArray();
	}
	
	@Test
	public void decodesTheStreamsPicture() throws Exception {
		File idx = new File(folder.getRoot(), "Film.idx");
		FileUtils.writeStringToFile(idx, IDX, "ISO-8859-1");
		FileUtils.writeByteArrayToFile(new File(folder.getRoot(), "Film.sub"), sub());
		
		ArrayList<SubtitleTrack> tracks = SubtitleDetector.fileToSubtitleTracks(idx.getPath(), null);
		// Stream en, index 0, has no timestamps and parses to no captions.
		assertEquals(0, SubtitleParser.parse(tracks.get(0), "Auto Detect").size());
		ArrayList<Caption> captions = SubtitleParser.parse(tracks.get(1), "Auto Detect");
		assertEquals(1, captions.size());
		// The start is the idx timestamp of 62500 ms, and the end adds 90 × 1024 / 90000 s = 1.024
		// s, that is 1024 ms.
		assertEquals(62500, captions.get(0).start);
		assertEquals(62500 + 1024, captions.get(0).end);
		
		// The bitmap has the idx size 8x4, with the 4x2 picture at (2,1). (1,1) lies outside it
		// and stays 0, (3,1) and (4,1) fall in the upper line with colours 1 and 2, and (5,2) is
		// in the lower line with colour 3. Row 3 is below the picture.
		Bitmap image = captions.get(0).getImage();
		assertEquals(8, image.getWidth());
		assertEquals(4, image.getHeight());
		assertEquals(0, image.getPixel(1, 1));
		assertEquals(0xffff0000, image.getPixel(3, 1));
		assertEquals(0xff00ff00, image.getPixel(4, 1));
		assertEquals(0xff0000ff, image.getPixel(5, 2));
		assertEquals(0, image.getPixel(2, 3));
	}
}
