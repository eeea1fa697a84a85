/*
 * Tests SubtitleView against a SubtitleViewTest.Player whose position the test sets directly. The
 * view follows the player while started, keeps its text while paused and clears on stop. It
 * detects a windows-1251 file when the charset is Auto Detect, and reports a parse failure through
 * its listener on the main thread. Results arrive asynchronously, so the tests sleep and idle the
 * main looper until one appears.
 */
package afzkl.development.libsubtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitlePlaybackTest {
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private SubtitleTrack writeTrack(String name, String content, String charset) throws Exception {
		File file = new File(folder.getRoot(), name);
		FileUtils.writeStringToFile(file, content, charset);
		// fileToSubtitleTracks turns one file into its tracks; an .srt gives a single track, which
		// is taken here.
		return SubtitleDetector.fileToSubtitleTracks(file.getPath(), null).get(0);
	}
	
	private static void play(SubtitleViewTest.Player player, int position) throws InterruptedException {
		player.position = position;
		// Idling 100 ms of main looper time lets whatever the view has scheduled there run against
		// the new position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
	
	@Test
	public void followsThePlayerWithTheLastTrackStarted() throws Exception {
		SubtitleTrack replaced = writeTrack("A.srt", "1\n00:00:01,000 --> 00:00:09,000\nReplaced\n", "UTF-8");
		SubtitleTrack track = writeTrack("B.srt", "1\n00:00:01,000 --> 00:00:03,000\nUpper\n\n"
				+ "2\n00:00:02,000 --> 00:00:04,000\nLower\n", "UTF-8");
		SubtitleView view = SubtitleViewTest.newView();
		SubtitleViewTest.Player player = new SubtitleViewTest.Player();
		view.setMediaPlayer(player);
		
		// Starting a second track replaces the first: A.srt's caption, which spans 1 to 9 s, never
		// appears.
		view.start(replaced);
		view.start(track);
		// At 2500 ms both of B's captions are active (1 to 3 s and 2 to 4 s), so they show joined
		// by a newline, the earlier one first; at 3500 only the second is left.
		for (int i = 0; i < 500 && view.getText().length() == 0; i++) {
			Thread.sleep(10);
			play(player, 2500);
		}
		assertEquals("Upper\nLower", view.getText().toString());
		play(player, 3500);
		assertEquals("Lower", view.getText().toString());
		
		// paused, it stops following; started again with the same track, it goes on
		view.pause();
		// While paused, moving the player to 1500 leaves the text as it was; once the same track
		// is started again, 1500 shows only Upper.
		play(player, 1500);
		assertEquals("Lower", view.getText().toString());
		view.start(track);
		play(player, 1500);
		assertEquals("Upper", view.getText().toString());
		
		view.stop();
		// After stop the view stays empty, even at 2500, where both captions would otherwise show.
		play(player, 2500);
		assertEquals("", view.getText().toString());
	}
	
	@Test
	public void detectsTheEncodingOfAFileThatIsNotUtf8() throws Exception {
		String text = "Привет, как дела? Это тестовый субтитр.";
		SubtitleView view = SubtitleViewTest.newView();
		// Auto Detect leaves the charset to the view; the Cyrillic text written as windows-1251
		// must come back as the same string.
		view.setForcedCharset("Auto Detect");
		view.start(writeTrack("Film.srt", "1\n00:00:01,000 --> 00:00:02,000\n" + text + "\n", "windows-1251"));
		assertEquals(text, SubtitleViewTest.shownAt(view, 1500));
	}
	
	@Test
	public void reportsAFileThatCannotBeParsed() throws Exception {
		SubtitleTrack track = writeTrack("Film.srt", "", "UTF-8");
		// The file is deleted after the track is built, so parsing fails.
		new File(track.subtitlePath).delete();
		final ArrayList<String> calls = new ArrayList<String>();
		SubtitleView view = SubtitleViewTest.newView();
		view.setListener(new SubtitleView.OnSubtitleListener() {
			@Override
			public void onParserErrorOccured(Exception e) {
				// The thread name is recorded so the test can check that the error callback runs
				// on the main looper's thread.
				calls.add("error on " + Thread.currentThread().getName());
			}
			
			@Override
			public void onParsingStarted() {
				calls.add("started");
			}
		});
		
		view.start(track);
		// Waits for both callbacks, started first and then the error, after which nothing is
		// shown.
		for (int i = 0; i < 500 && calls.size() < 2; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("started", calls.get(0));
		assertEquals("error on " + Looper.getMainLooper().getThread().getName(), calls.get(1));
		assertTrue(view.getText().length() == 0);
	}
}
