/*
 * Builds a small library and registers the app's VideoProvider through a subclass that keeps its
 * last cursor. It then reads LiveFolderProvider's videos URI as a launcher would. It checks the
 * live-folder columns of a row, that the provider's cursor ends closed, and that the row's intent
 * URI resolves to VideoPlayerActivity.
 */
package afzkl.development.mVideoPlayer.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.LibraryFixture;
import afzkl.development.mVideoPlayer.activity.VideoPlayerActivity;
import afzkl.development.mVideoPlayer.database.VideoTable;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.LiveFolders;

@RunWith(RobolectricTestRunner.class)
public class LiveFolderProviderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The app's video provider, keeping the last cursor it gave. */
	public static class VideoProviderKeepingItsCursor extends VideoProvider {
		static Cursor last;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Delegates unchanged and records the cursor before returning it.
			return last = super.query(uri, projection, selection, args, order);
		}
	}

	@Test
	public void rowsLeadToTheirVideoInThePlayer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		LibraryFixture.library(tmp.getRoot());
		String beta = new File(tmp.getRoot(), "Films/Beta.mp4").getPath();
		VideoTable.getInstance(app).insert(new File(tmp.getRoot(), "Films/Alpha.mp4").getPath(), 60000, true);
		VideoTable.getInstance(app).insert(beta, 120000, true);
		// Gives Beta a resume position of 5000 ms and changes nothing else.
		VideoTable.getInstance(app).update(null, -1, 5000, -1, -1, false, beta);

		// As a launcher reads the live folder.
		Robolectric.setupContentProvider(VideoProviderKeepingItsCursor.class, VideoProvider.AUTHORITY);
		Cursor rows = app.getContentResolver().query(LiveFolderProvider.VIDEOS_URI, null, null, null, null);
		assertEquals(2, rows.getCount());
		// The live folder must close the video cursor it read from.
		assertTrue(VideoProviderKeepingItsCursor.last.isClosed());
		rows.moveToPosition(1);
		assertEquals("Beta", rows.getString(rows.getColumnIndex(LiveFolders.NAME)));
		// 5000 ms is shown after the resume label as "0min 5sec".
		assertEquals(app.getString(R.string.VideoListActivity_ListView_Resume) + " 0min 5sec",
				rows.getString(rows.getColumnIndex(LiveFolders.DESCRIPTION)));
		Uri uri = Uri.parse(rows.getString(rows.getColumnIndex(LiveFolders.INTENT)));
		// The intent URI is the content URI, then the row id, then the resume position: Beta was
		// inserted second, so this gives id 2, then 5000.
		assertEquals(VideoProvider.Videos.CONTENT_URI + "/2/5000", uri.toString());

		// The launcher views the row's URI, typed by its provider; the player takes it.
		Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, app.getContentResolver().getType(uri));
		assertEquals(VideoPlayerActivity.class.getName(),
				app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
	}
}
