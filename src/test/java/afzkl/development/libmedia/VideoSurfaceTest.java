/*
 * Robolectric tests of VideoSurface, with ShadowMediaPlayer given a 60000 ms clip at PATH; idling
 * the main looper lets preparation finish. They check that start, pause and seekTo requested
 * before preparation take effect once it completes. They also check that stopPlayback returns the
 * position to 0, and the measured size under each ViewMode.
 */
package afzkl.development.libmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View.MeasureSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import afzkl.development.libmedia.VideoSurface.ViewMode;

@RunWith(RobolectricTestRunner.class)
public class VideoSurfaceTest {
	private static final String PATH = "/sdcard/Movies/clip.mp4";
	private VideoSurface mVideo;

	@Before
	public void setUp() {
		// MediaInfo takes the duration, 60 s, and a preparation delay of 0, so preparing completes
		// as soon as the main looper is idled.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(60000, 0));
		mVideo = new VideoSurface(RuntimeEnvironment.getApplication(), null);
	}

	@Test
	public void startAndSeekBeforePrepareHoldAfterIt() {
		final int[] durationSeenByListener = {0};
		// The listener reads getDuration inside the prepared callback, which shows that the
		// duration is already known at that point.
		mVideo.setOnPreparedListener(mp -> durationSeenByListener[0] = mVideo.getDuration());
		mVideo.setVideoPath(PATH);
		mVideo.start();
		mVideo.seekTo(5000);
		// Before the looper runs, nothing is prepared: the view is not playing and the position is
		// still 0, although a seek to 5000 was asked.
		assertFalse(mVideo.isPlaying());
		assertEquals(0, mVideo.getCurrentPosition());

		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(60000, durationSeenByListener[0]);
		assertTrue(mVideo.isPlaying());
		assertEquals(5000, mVideo.getCurrentPosition());
	}

	@Test
	public void pauseBeforePrepareHoldsAndStopResetsPosition() {
		mVideo.setVideoPath(PATH);
		mVideo.start();
		mVideo.pause();
		mVideo.seekTo(7000);
		// The negative seek leaves the pending 7000 in place, and pause after start keeps playback
		// off once preparation completes.
		mVideo.seekTo(-1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mVideo.isPlaying());
		assertEquals(7000, mVideo.getCurrentPosition());

		mVideo.stopPlayback();
		assertEquals(0, mVideo.getCurrentPosition());
	}

	@Test
	public void measuredSizeOfEachViewMode() {
		// The 640x360 video is 16:9, and expected holds one size per mode in ViewMode declaration
		// order. Fitting it to the 800 width gives 800x450, and to the 600 height gives 600*16/9 =
		// 1066 after truncation. The whole box gives 800x600, and the video's own size is 640x360.
		mVideo.onVideoSizeChanged(null, 640, 360);
		int[][] expected = {{800, 450}, {1066, 600}, {800, 600}, {640, 360}};
		for (ViewMode mode : ViewMode.values()) {
			mVideo.setViewMode(mode);
			mVideo.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
			assertEquals(mode.name(), expected[mode.ordinal()][0], mVideo.getMeasuredWidth());
			assertEquals(mode.name(), expected[mode.ordinal()][1], mVideo.getMeasuredHeight());
		}
	}
}
