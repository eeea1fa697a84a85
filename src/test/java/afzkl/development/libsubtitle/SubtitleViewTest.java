package afzkl.development.libsubtitle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.MediaController.MediaPlayerControl;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

/**
 * Each text format, written to a file and started in the view with an offset of 500 ms:
 * its captions from 1000 to 2000 and from 2000 to 4000 ms show 500 ms later.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SubtitleViewTest {
	
	@Parameters(name = "{0}")
	public static Collection<Object[]> formats() {
		return Arrays.asList(new Object[][] {
			{ "srt", "1\r\n00:00:01,000 --> 00:00:02,000\r\n<i>First</i>\r\n\r\n2\r\n00:00:02,000 --> 00:00:04,000\r\nSecond\r\nline\r\n" },
			{ "ass", "[Script Info]\nScriptType: v4.00+\n\n[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
				+ "Dialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,{\\i1}First\n"
				+ "Dialogue: 0,0:00:02.00,0:00:04.00,Default,,0,0,0,,Second\\Nline\n" },
			{ "sub", "{1}{1}25\n{25}{50}First\n{50}{100}{y:i}Second|line\n" },
			{ "smi", "<SAMI><BODY>\n<SYNC Start=1000><P Class=ENCC>First\n<SYNC Start=2000><P Class=ENCC>Second<br>line\n"
				+ "<SYNC Start=4000><P Class=ENCC>&nbsp;\n</BODY></SAMI>" },
		});
	}
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private String mExtension;
	private String mContent;
	
	public SubtitleViewTest(String extension, String content) {
		mExtension = extension;
		mContent = content;
	}
	
	static SubtitleView newView() {
		SubtitleView view = new SubtitleView(RuntimeEnvironment.getApplication(), null);
		view.setMediaPlayer(new Player());
		return view;
	}
	
	/** the text shown after a seek to position, once the track has been parsed */
	static String shownAt(SubtitleView view, int position) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			view.seekTo(position);
			if (view.getText().length() > 0)
				break;
			Thread.sleep(10);
		}
		return view.getText().toString();
	}
	
	@Test
	public void showsCaptionsWithOffset() throws Exception {
		File file = new File(folder.getRoot(), "Film." + mExtension);
		FileUtils.writeStringToFile(file, mContent, "UTF-8");
		SubtitleTrack track = SubtitleDetector.fileToSubtitleTracks(file.getPath(), null).get(0);
		
		SubtitleView view = newView();
		view.setSubtitleOffset(500);
		view.start(track);
		
		assertEquals("First", shownAt(view, 1500));
		view.seekTo(1499);
		assertEquals("", view.getText().toString());
		view.seekTo(2499);
		assertEquals("First", view.getText().toString());
		view.seekTo(2500);
		assertEquals("Second\nline", view.getText().toString());
		view.seekTo(4499);
		assertEquals("Second\nline", view.getText().toString());
		view.seekTo(4500);
		assertEquals("", view.getText().toString());
	}
	
	/** a position source for the view */
	static class Player implements MediaPlayerControl {
		int position;
		public int getCurrentPosition() { return position; }
		public void start() {}
		public void pause() {}
		public int getDuration() { return 0; }
		public void seekTo(int pos) {}
		public boolean isPlaying() { return true; }
		public int getBufferPercentage() { return 0; }
		public boolean canPause() { return true; }
		public boolean canSeekBackward() { return true; }
		public boolean canSeekForward() { return true; }
		public int getAudioSessionId() { return 0; }
	}
}
