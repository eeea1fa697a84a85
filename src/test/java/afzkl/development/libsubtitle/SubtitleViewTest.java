/*
 * Parameterized over six inputs. Each run writes one subtitle file and turns it into a
 * SubtitleTrack, through MKVParser for Matroska and SubtitleDetector otherwise. It starts the
 * track in a SubtitleView with a 500 ms offset and seeks across the caption boundaries. The class
 * also supplies shared helpers: matroska builds Matroska bytes, newView gives a view bound to a
 * hand-driven Player, and shownAt polls until asynchronous parsing has produced text. In every
 * format the markup and the line break must reduce to First and Second\nline.
 */
package afzkl.development.libsubtitle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.libmedia.mkv.MatroskaHeaderParser;
import afzkl.development.libmedia.mkv.MatroskaHeaderParserTest;
import afzkl.development.libsubtitle.parser.MKVParser;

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
 * Each text format, written to a file, and the text tracks of a Matroska file, started in
 * the view with an offset of 500 ms: their captions from 1000 to 2000 and from 2000 to
 * 4000 ms show 500 ms later.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SubtitleViewTest {
	
	/**
	 * name {0} labels each run with its file name.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> formats() {
		// Every entry encodes the same captions at 1000 to 2000 ms and 2000 to 4000 ms. SRT uses
		// CRLF and <i>, and ASS uses {\i1} and \N. MicroDVD runs at 25 fps, so frame 25 is 1 s, 50
		// is 2 s and 100 is 4 s, and | breaks the line. SAMI ends the second caption with an
		// &nbsp; sync at 4000.
		return Arrays.asList(new Object[][] {
			{ "Film.srt", "1\r\n00:00:01,000 --> 00:00:02,000\r\n<i>First</i>\r\n\r\n2\r\n00:00:02,000 --> 00:00:04,000\r\nSecond\r\nline\r\n" },
			{ "Film.ass", "[Script Info]\nScriptType: v4.00+\n\n[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
				+ "Dialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,{\\i1}First\n"
				+ "Dialogue: 0,0:00:02.00,0:00:04.00,Default,,0,0,0,,Second\\Nline\n" },
			{ "Film.sub", "{1}{1}25\n{25}{50}First\n{50}{100}{y:i}Second|line\n" },
			{ "Film.smi", "<SAMI><BODY>\n<SYNC Start=1000><P Class=ENCC>First\n<SYNC Start=2000><P Class=ENCC>Second<br>line\n"
				+ "<SYNC Start=4000><P Class=ENCC>&nbsp;\n</BODY></SAMI>" },
			{ "Film.mkv", matroska("S_TEXT/UTF8", "<i>First</i>", "Second\nline") },
			{ "Film (ASS).mkv", matroska("S_TEXT/ASS", "1,0,Default,,0,0,0,,{\\i1}First", "2,0,Default,,0,0,0,,Second\\Nline") },
		});
	}
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private String mName;
	private Object mContent;
	
	public SubtitleViewTest(String name, Object content) {
		mName = name;
		mContent = content;
	}
	
	/**
	 * A Matroska file of a video track 1 and a German subtitle track 2 with the codec,
	 * in units of 0.1 ms: a cluster at 1000 ms holds a video frame and the subtitle
	 * blocks at +0 and +1000 ms, lasting 1000 and 2000 ms.
	 */
	static byte[] matroska(String codec, String first, String second) {
		// The EBML header is empty, and Info holds only TimecodeScale 100000, which makes the
		// units 0.1 ms. The 1000 ms cluster time and durations are therefore written as 10000 and
		// 20000. The second group lists its duration before its block, the first after it.
		return concat(MatroskaHeaderParserTest.element(MatroskaHeaderParser.ID_EBML),
				MatroskaHeaderParserTest.element(MatroskaHeaderParser.ID_SEGMENT,
					MatroskaHeaderParserTest.element(MatroskaHeaderParser.ID_INFO,
						MatroskaHeaderParserTest.element(MatroskaHeaderParser.ID_TIMECODE_SCALE, new byte[] { 0x01, (byte) 0x86, (byte) 0xA0 })),
					MatroskaHeaderParserTest.element(MatroskaHeaderParser.ID_TRACKS,
						MatroskaHeaderParserTest.trackEntry(1, 1, "V_MPEG4/ISO/AVC"),
						MatroskaHeaderParserTest.element(MatroskaHeaderParser.ID_TRACK_ENTRY,
							MatroskaHeaderParserTest.element(MatroskaHeaderParser.ID_TRACK_NUMBER, new byte[] { 2 }),
							MatroskaHeaderParserTest.element(MatroskaHeaderParser.ID_TRACK_TYPE, new byte[] { 0x11 }),
							MatroskaHeaderParserTest.element(MatroskaHeaderParser.ID_CODEC_ID, codec.getBytes()),
							MatroskaHeaderParserTest.element(MatroskaHeaderParser.ID_LANGUAGE, "ger".getBytes()))),
					MatroskaHeaderParserTest.element(MatroskaHeaderParser.ID_CLUSTER,
						MatroskaHeaderParserTest.element(0xE7, new byte[] { 0x27, 0x10 }),
						MatroskaHeaderParserTest.element(0xA3, new byte[] { (byte) 0x81, 0, 0, (byte) 0x80, 1, 2, 3 }),
						MatroskaHeaderParserTest.element(0xA0,
							MatroskaHeaderParserTest.element(0xA1, concat(new byte[] { (byte) 0x82, 0, 0, 0 }, first.getBytes())),
							MatroskaHeaderParserTest.element(0x9B, new byte[] { 0x27, 0x10 })),
						MatroskaHeaderParserTest.element(0xA0,
							MatroskaHeaderParserTest.element(0x9B, new byte[] { 0x4E, 0x20 }),
							MatroskaHeaderParserTest.element(0xA1, concat(new byte[] { (byte) 0x82, 0x27, 0x10, 0 }, second.getBytes()))))));
	}
	
	/**
	 * Returns a new array of a followed by b; neither input is changed.
	 */
	private static byte[] concat(byte[] a, byte[] b) {
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}
	
	static SubtitleView newView() {
		// The view has no AttributeSet, and its Player starts at position 0 and always reports
		// playing.
		SubtitleView view = new SubtitleView(RuntimeEnvironment.getApplication(), null);
		view.setMediaPlayer(new Player());
		return view;
	}
	
	/** the text shown after a seek to position, once the track has been parsed */
	static String shownAt(SubtitleView view, int position) throws InterruptedException {
		// Each round idles the main looper, seeks, and stops as soon as text shows, for up to
		// about 5 s; if nothing appears, the empty text is returned.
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
		File file = new File(folder.getRoot(), mName);
		if (mContent instanceof byte[])
			FileUtils.writeByteArrayToFile(file, (byte[]) mContent);
		else
			FileUtils.writeStringToFile(file, (String) mContent, "UTF-8");
		// For Matroska the first track MKVParser returns is used, and for the other formats the
		// single track of the file.
		SubtitleTrack track = mName.endsWith(".mkv") ? MKVParser.getTracks(file.getPath()).get(0)
				: SubtitleDetector.fileToSubtitleTracks(file.getPath(), null).get(0);
		
		SubtitleView view = newView();
		// With the offset, each caption shows 500 ms later: First from 1500 to 2499, Second from
		// 2500 to 4499.
		view.setSubtitleOffset(500);
		view.start(track);
		
		assertEquals("First", shownAt(view, 1500));
		view.seekTo(1499);
		// 1499 is one ms before the shifted start, so nothing shows.
		assertEquals("", view.getText().toString());
		view.seekTo(2499);
		assertEquals("First", view.getText().toString());
		view.seekTo(2500);
		// At 2500 the first caption is gone and the second shows, so an end time is exclusive.
		assertEquals("Second\nline", view.getText().toString());
		view.seekTo(4499);
		assertEquals("Second\nline", view.getText().toString());
		view.seekTo(4500);
		// 4500 is the shifted end of the second caption, so the view is empty again.
		assertEquals("", view.getText().toString());
	}
	
	/** a position source for the view */
	static class Player implements MediaPlayerControl {
		/**
		 * The tests set position directly; isPlaying always returns true, so the view keeps
		 * following it.
		 */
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
