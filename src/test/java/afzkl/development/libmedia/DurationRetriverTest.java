/*
 * Checks that DurationRetriver.tryGetDuration reads a duration in milliseconds from Matroska, AVI
 * and MP4 headers built byte by byte, and returns -1 for a file that is none of these.
 */
package afzkl.development.libmedia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import afzkl.development.libmedia.mkv.MatroskaHeaderParserTest;

public class DurationRetriverTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void durationFromEachContainerHeader() throws Exception {
		File mkv = MatroskaHeaderParserTest.writeMatroska(tmp.newFile("a.mkv"), MatroskaHeaderParserTest.trackEntry(1, 1, "V_VP8"));
		// The Matroska helper writes a Duration of 123450.0 at TimecodeScale 100000, which gives
		// 12345 ms.
		assertEquals(12345, DurationRetriver.tryGetDuration(mkv));

		// 40000 µs per frame × 250 frames = 10 s
		ByteBuffer avi = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF sizes are little-endian here; the avih chunk begins with the microseconds per
		// frame, and the frame count is its fifth int.
		avi.put("RIFF".getBytes()).putInt(80).put("AVI LIST".getBytes()).putInt(68).put("hdrlavih".getBytes()).putInt(56);
		avi.putInt(40000).putInt(0).putInt(0).putInt(0).putInt(250);
		File aviFile = tmp.newFile("a.avi");
		FileUtils.writeByteArrayToFile(aviFile, avi.array());
		assertEquals(10000, DurationRetriver.tryGetDuration(aviFile));

		// ftyp, free, then moov with a version 0 mvhd: 90000 units at 600 per second = 150 s
		ByteBuffer mp4 = ByteBuffer.allocate(16 + 8 + 8 + 108);
		// MP4 boxes are big-endian, the ByteBuffer default; a free box lies between ftyp and moov,
		// so a reader that stopped at the first box after ftyp would not find moov.
		mp4.putInt(16).put("ftypisom".getBytes()).putInt(0x200);
		mp4.putInt(8).put("free".getBytes());
		mp4.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes());
		// Version and flags, two timestamps, then a timescale of 600 and a duration of 90000:
		// 90000 / 600 = 150 s, expected as 150000 ms.
		mp4.putInt(0).putInt(0).putInt(0).putInt(600).putInt(90000);
		File mp4File = tmp.newFile("a.mp4");
		FileUtils.writeByteArrayToFile(mp4File, mp4.array());
		assertEquals(150000, DurationRetriver.tryGetDuration(mp4File));

		File text = tmp.newFile("a.txt");
		FileUtils.writeStringToFile(text, "Not a video at all", "UTF-8");
		// -1 is the answer for a file whose format is not recognised.
		assertEquals(-1, DurationRetriver.tryGetDuration(text));
	}
}
