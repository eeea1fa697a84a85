package afzkl.development.mVideoPlayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.activity.VideoListActivity;
import afzkl.development.mVideoPlayer.database.PlaylistTable;
import afzkl.development.mVideoPlayer.database.VideoTable;

import android.graphics.Bitmap;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * The host's part for the library's tests and the start: video files, what the device's player
 * finds in them, a mounted storage, the tables of a new run, and the main looper run while the
 * app's background work posts to it. Also the user's taps on lists, menus and dialogs.
 */
public class LibraryFixture {

	/**
	 * Films/Alpha.mp4 (1 min), Films/Beta.mp4 (2 min, with Beta.srt beside it) and
	 * Series/Gamma.S01E02.avi (30 s, which the device's player can't open), with
	 * video_directories pointing at them and a list of videos rather than folders.
	 */
	public static void library(File root) throws Exception {
		resetTables();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		playable(video(new File(root, "Films"), "Alpha.mp4", 60000), 60000);
		playable(video(new File(root, "Films"), "Beta.mp4", 120000), 120000);
		FileUtils.writeStringToFile(new File(root, "Films/Beta.srt"), "1\n00:00:01,000 --> 00:00:02,000\nHi\n", "UTF-8");
		video(new File(root, "Series"), "Gamma.S01E02.avi", 30000);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("video_directories", root.getPath()).putString("video_listing", "0").commit();
	}

	/** The tables are singletons; each test's application gets new ones. */
	public static void resetTables() throws Exception {
		for (Class<?> c : new Class<?>[] { VideoTable.class, PlaylistTable.class }) {
			Field f = c.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** An MP4 file whose movie header (mvhd) holds the duration. */
	public static File video(File dir, String name, int durationMs) throws IOException {
		File f = new File(dir, name);
		ByteBuffer b = ByteBuffer.allocate(36);
		b.putInt(36).put("moov".getBytes()).putInt(28).put("mvhd".getBytes());
		b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMs);
		FileUtils.writeByteArrayToFile(f, b.array());
		return f;
	}

	/** The device's player opens the file and tells its duration; its retriever gives a frame. */
	public static File playable(File video, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.getPath()), -1,
				Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
		return video;
	}

	/** Starts the library and waits until its scan is listed. */
	public static ActivityController<VideoListActivity> startLibrary(Intent intent) throws Exception {
		ActivityController<VideoListActivity> c = Robolectric.buildActivity(VideoListActivity.class, intent).setup();
		waitForList(c.get());
		return c;
	}

	public static void waitForList(final VideoListActivity a) throws Exception {
		final View loading = a.findViewById(R.id.VideoListActivity_Loading_Root);
		idleUntil(() -> loading.getVisibility() == View.GONE && shownList(a).getAdapter() != null);
	}

	/**
	 * Runs the main looper until the condition holds, at most 10 s; its clock moves on, so that
	 * layout passes run too.
	 */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The list that the library's switcher shows. */
	public static ListView shownList(VideoListActivity a) {
		ViewSwitcher s = (ViewSwitcher) a.findViewById(R.id.VideoListActivity_ListViewSwitcher);
		return (ListView) s.getCurrentView().findViewById(s.getDisplayedChild() == 0
				? R.id.VideoListActivity_ListView1 : R.id.VideoListActivity_ListView2);
	}

	public static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(text(list.getChildAt(i), R.id.Row_VideoListActivity_Title));
		}
		return titles;
	}

	public static View row(ListView list, String title) {
		return list.getChildAt(titles(list).indexOf(title));
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static void click(ListView list, String title) throws Exception {
		View row = row(list, title);
		list.performItemClick(row, list.getPositionForView(row), 0);
		idleUntil(() -> true);
	}

	/** A long press on the row, then the menu entry with that text. */
	public static void contextMenu(ListView list, String title, String entry) throws Exception {
		list.showContextMenuForChild(row(list, title));
		pick((AlertDialog) ShadowDialog.getLatestDialog(), entry);
	}

	/** Picks the entry with that text from a dialog's list. */
	public static void pick(AlertDialog dialog, String entry) throws Exception {
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (entry.equals(items.getItemAtPosition(i).toString())) {
				pick(dialog, i);
				return;
			}
		}
		fail(entry + " is not in the list");
	}

	public static void pick(AlertDialog dialog, int position) throws Exception {
		dialog.getListView().performItemClick(null, position, 0);
		idleUntil(() -> true);
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the latest dialog. */
	public static void press(int button) throws Exception {
		dialog().getButton(button).performClick();
		idleUntil(() -> true);
	}
}
