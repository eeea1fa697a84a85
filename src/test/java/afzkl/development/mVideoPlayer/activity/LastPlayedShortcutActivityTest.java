/*
 * Checks both roles of the last-played shortcut activity. Started with ACTION_CREATE_SHORTCUT, it
 * returns a named shortcut intent. Started with that intent, it launches the video player on the
 * last played video at its saved position. The library is built in a temporary folder, and two
 * videos are recorded in VideoTable before either activity runs.
 */
package afzkl.development.mVideoPlayer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.LibraryFixture;
import afzkl.development.mVideoPlayer.database.VideoTable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

@RunWith(RobolectricTestRunner.class)
public class LastPlayedShortcutActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theShortcutResumesTheLastPlayedVideo() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		LibraryFixture.library(tmp.getRoot());
		String alpha = new File(tmp.getRoot(), "Films/Alpha.mp4").getPath();
		String beta = new File(tmp.getRoot(), "Films/Beta.mp4").getPath();
		VideoTable.getInstance(app).insert(alpha, 60000, true);
		VideoTable.getInstance(app).insert(beta, 120000, true);
		// This update, with beta's path and 7000, is expected to make beta the last played video
		// with 7000 as its resume point; the play intent is checked for those two values below.
		VideoTable.getInstance(app).update(null, -1, 7000, -1, -1, true, beta);

		Activity maker = Robolectric.buildActivity(LastPlayedShortcutActivity.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		// The creating run does not start the player; it only sets its result, which the launcher
		// would read.
		Intent result = shadowOf(maker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
		assertEquals(app.getString(R.string.LastPlayedShortcutActivity_ResumeLastVideo),
				result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The launcher starts the activity that the shortcut names.
		assertEquals(shortcut.getComponent(), app.getPackageManager().resolveActivity(shortcut, 0)
				.activityInfo.getComponentName());

		// The shortcut intent is fed back unchanged, as the launcher would send it, so this run
		// resumes playback instead of creating a shortcut.
		Activity resumer = Robolectric.buildActivity(LastPlayedShortcutActivity.class, shortcut).setup().get();
		Intent play = shadowOf(resumer).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(Arrays.asList(beta), play.getStringArrayListExtra("video_paths"));
		assertEquals(7000, play.getIntExtra("resume_from", -1));
	}
}
