/*
 * Checks that SubtitleDetector finds subtitle files named after a video in its folder, and the
 * subtitle tracks inside a Matroska video, and reports them through its listener. detectTracks
 * answers asynchronously, so detect polls the main looper until the listener has set mDetected.
 * onNoTracksDetected is turned into an empty list.
 */
package afzkl.development.libsubtitle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import afzkl.development.libsubtitle.parser.VobSubParserTest;

@RunWith(RobolectricTestRunner.class)
public class SubtitleDetectorTest {
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private ArrayList<SubtitleTrack> mDetected;
	
	private ArrayList<SubtitleTrack> detect(String videoPath) throws InterruptedException {
		// Reset so that the loop below waits for this call's answer, not the previous one.
		mDetected = null;
		new SubtitleDetector(new SubtitleDetector.SubtitleDetectorListener() {
			@Override
			public void onTracksDetected(ArrayList<SubtitleTrack> tracks) {
				mDetected = tracks;
			}
			
			@Override
			public void onNoTracksDetected() {
				mDetected = new ArrayList<SubtitleTrack>();
			}
		}).detectTracks(videoPath);
		// Waits up to about 5 s (500 × 10 ms) and idles the main looper each round, so callbacks
		// posted there run; if nothing arrives, null is returned.
		for (int i = 0; i < 500 && mDetected == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return mDetected;
	}
	
	private File write(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		FileUtils.writeStringToFile(file, content, "ISO-8859-1");
		return file;
	}
	
	@Test
	public void detectsTheFilesBesideAVideoInTheirOrder() throws Exception {
		File video = new File(folder.getRoot(), "Film.mkv");
		// The video is a Matroska file with one embedded text track, expected as the fifth track.
		FileUtils.writeByteArrayToFile(video, SubtitleViewTest.matroska("S_TEXT/UTF8", "First", "Second"));
		write("Film.srt", "");
		write("Film.ass", "");
		// The idx declares two streams, en and de, and each becomes its own VobSub track; the .sub
		// beside it adds no track of its own, and Other.srt and Film.txt are not picked up.
		write("Film.idx", VobSubParserTest.IDX);
		write("Film.sub", "");
		write("Other.srt", "");
		write("Film.txt", "");
		
		ArrayList<SubtitleTrack> tracks = detect(video.getPath());
		// The order of detection is not asserted: the tracks are sorted by SubtitleTrack's own
		// ordering, which the asserts expect as SSA, SRT, VobSub, then Matroska.
		Collections.sort(tracks);
		assertEquals(5, tracks.size());
		assertEquals(SubtitleTrack.FORMAT_SSA, tracks.get(0).subtitleFormat);
		assertEquals(new File(folder.getRoot(), "Film.ass").getPath(), tracks.get(0).subtitlePath);
		assertEquals(SubtitleTrack.FORMAT_SRT, tracks.get(1).subtitleFormat);
		assertEquals(SubtitleTrack.FORMAT_VOBSUB, tracks.get(2).subtitleFormat);
		assertEquals("en", tracks.get(2).languageCode);
		assertEquals(SubtitleTrack.FORMAT_VOBSUB, tracks.get(3).subtitleFormat);
		assertEquals("de", tracks.get(3).languageCode);
		assertEquals(SubtitleTrack.FORMAT_MATROSKA, tracks.get(4).subtitleFormat);
		assertEquals("S_TEXT/UTF8", tracks.get(4).codecID);
		assertEquals("ger", tracks.get(4).languageCode);
		assertEquals(2, tracks.get(4).trackNumber);
		
		// a name that starts with a dot keeps all but its last extension
		File hidden = write(".Film.avi", "");
		// With no .idx beside it, this .sub holds a MicroDVD frame line and is expected as
		// MicroDVD.
		write(".Film.sub", "{1}{1}25\n");
		tracks = detect(hidden.getPath());
		assertEquals(1, tracks.size());
		assertEquals(SubtitleTrack.FORMAT_MICRODVD, tracks.get(0).subtitleFormat);
		
		// A URL is not a file in the folder, so the answer is an empty list.
		assertEquals(0, detect("http://example.com/Film.avi").size());
	}
}
