/*
 * Exercises VideoTable over three real files in two subfolders of a temporary root. Their sizes,
 * modification dates and durations differ so that each sort order gives a distinct sequence. setUp
 * inserts them; the tests then check what insert derives from the file, how update treats -1
 * arguments, the filters, the folder queries, search, suggestions and the removal methods. Results
 * are read back through titles, which keeps row order.
 */
package afzkl.development.mVideoPlayer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.database.Cursor;

@RunWith(RobolectricTestRunner.class)
public class VideoTableTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VideoTable table;
	private String a, b, c;

	/** Writes a video file of the given size and date in the given folder. */
	private String video(String folder, String name, int size, long date) throws IOException {
		// The folder is joined into the name, and FileUtils creates the missing parent directories
		// when it writes.
		File f = new File(tmp.getRoot(), folder + "/" + name);
		FileUtils.writeByteArrayToFile(f, new byte[size]);
		// Dates of 1000000 < 2000000 < 3000000 ms give the date order beta, Gamma, Alpha.
		f.setLastModified(date);
		return f.getPath();
	}

	private List<String> titles(Cursor c) {
		List<String> list = new ArrayList<String>();
		while (c.moveToNext()) {
			list.add(c.getString(c.getColumnIndex(VideoTable.COLUMN_TITLE)));
		}
		return list;
	}

	@Before
	public void setUp() throws IOException {
		table = new VideoTable(RuntimeEnvironment.getApplication());
		// Sizes run beta 1000, Gamma 2000, Alpha 3000 bytes; durations run Alpha 60000, Gamma
		// 120000, beta 180000 ms.
		a = video("films", "Alpha.avi", 3000, 3000000L);
		b = video("films", "beta.mp4", 1000, 1000000L);
		c = video("series", "Gamma.MKV", 2000, 2000000L);
		table.insert(a, 60000, true);
		table.insert(b, 180000, true);
		// The last argument, false, is read back as COLUMN_IS_PLAYBACK_SUPPORTED 0 for Gamma.
		table.insert(c, 120000, false);
	}

	@Test
	public void insertStoresWhatTheFileTells() {
		Cursor all = table.getAllVideos(VideoTable.ORDER_BY_TITLE_ASC, false, VideoTable.FILTER_SHOW_ALL);
		assertEquals(3, all.getCount());
		all.moveToPosition(2);
		// Title order puts lower-case beta between Alpha and Gamma, so the comparison ignores
		// case; the title is the file name without its extension.
		assertEquals("Gamma", all.getString(all.getColumnIndex(VideoTable.COLUMN_TITLE)));
		// The extension is stored in lower case, so "MKV" becomes "mkv".
		assertEquals("mkv", all.getString(all.getColumnIndex(VideoTable.COLUMN_EXTENSION)));
		assertEquals(0, all.getInt(all.getColumnIndex(VideoTable.COLUMN_IS_PLAYBACK_SUPPORTED)));
		assertEquals("0hr 2min", all.getString(all.getColumnIndex(VideoTable.CURSOR_COLUMN_DURATION_READABLE)));
		// 2000 bytes is reported as "2 KB", and 120000 ms as two minutes.
		assertEquals("2 KB", all.getString(all.getColumnIndex(VideoTable.CURSOR_COLUMN_SIZE_READABLE)));
		assertFalse(table.isTableEmpty());
	}

	@Test
	public void updateLeavesMinusOneUnchanged() {
		// As the assertions read them, the arguments after null are watched, resume position,
		// subtitle offset, duration and a flag that getLastPlayed later uses; -1 leaves a column
		// alone. One row changes.
		assertEquals(1, table.update(null, 1, 5000, 250, -1, true, a));
		// Only the duration is set here, so watched, resume and offset from the first call
		// survive.
		assertEquals(1, table.update(null, -1, -1, -1, 90000, false, a));
		Cursor all = table.getAllVideos(VideoTable.ORDER_BY_TITLE_ASC, false, VideoTable.FILTER_SHOW_ALL);
		all.moveToFirst();
		assertEquals(1, all.getInt(all.getColumnIndex(VideoTable.COLUMN_WATCHED)));
		assertEquals(5000, all.getInt(all.getColumnIndex(VideoTable.COLUMN_RESUME)));
		assertEquals(90000, all.getInt(all.getColumnIndex(VideoTable.COLUMN_DURATION)));
		assertEquals(250, table.querySubtitleOffset(a));
		// A path with no row gives offset 0.
		assertEquals(0, table.querySubtitleOffset("/no/such/video.avi"));
		// nothing to set
		assertEquals(0, table.update(null, -1, -1, -1, -1, false, a));
	}

	@Test
	public void filtersKeepUnfinishedAndUnwatched() {
		// Alpha is marked watched, and beta gets a resume position of 4000 while staying
		// unwatched.
		table.update(null, 1, -1, -1, -1, false, a);
		table.update(null, 0, 4000, -1, -1, false, b);
		assertEquals(Arrays.asList("Alpha", "beta", "Gamma"), titles(table.getAllVideos(VideoTable.ORDER_BY_TITLE_ASC, false, VideoTable.FILTER_SHOW_ALL)));
		// Only a video with a resume position counts as unfinished, so Gamma, never started, is
		// left out.
		assertEquals(Arrays.asList("beta"), titles(table.getAllVideos(VideoTable.ORDER_BY_TITLE_ASC, false, VideoTable.FILTER_SHOW_UNFINISHED)));
		assertEquals(Arrays.asList("beta", "Gamma"), titles(table.getAllVideos(VideoTable.ORDER_BY_TITLE_ASC, false, VideoTable.FILTER_HIDE_WATCHED)));
		Cursor folders = table.getDirectories(VideoTable.ORDER_BY_TITLE_ASC, false, VideoTable.FILTER_HIDE_WATCHED);
		folders.moveToFirst();
		// With watched videos hidden, films (first by title) counts only beta.
		assertEquals(1, folders.getInt(folders.getColumnIndex(VideoTable.CURSOR_COLUMN_VIDEO_COUNT)));
	}

	@Test
	public void eightSortOrders() {
		List<List<String>> expected = Arrays.asList(
				Arrays.asList("Alpha", "beta", "Gamma"), Arrays.asList("Gamma", "beta", "Alpha"),
				Arrays.asList("beta", "Gamma", "Alpha"), Arrays.asList("Alpha", "Gamma", "beta"),
				Arrays.asList("beta", "Gamma", "Alpha"), Arrays.asList("Alpha", "Gamma", "beta"),
				Arrays.asList("Alpha", "Gamma", "beta"), Arrays.asList("beta", "Gamma", "Alpha"));
		// expected is indexed by the order constant itself, so the eight constants must run
		// consecutively from 0: title, date, size and duration, each ascending and then
		// descending. For example, size ascending (4) gives beta, Gamma, Alpha from 1000, 2000 and
		// 3000 bytes.
		for (int order = VideoTable.ORDER_BY_TITLE_ASC; order <= VideoTable.ORDER_BY_DURATION_DESC; order++) {
			assertEquals("order " + order, expected.get(order), titles(table.getAllVideos(order, false, VideoTable.FILTER_SHOW_ALL)));
		}
	}

	@Test
	public void foldersAndTheirVideos() {
		// Sorted by size descending, films (3000 + 1000 = 4000 bytes) comes before series (2000).
		Cursor folders = table.getDirectories(VideoTable.ORDER_BY_SIZE_DESC, false, VideoTable.FILTER_SHOW_ALL);
		assertEquals(2, folders.getCount());
		folders.moveToFirst();
		assertEquals("films", folders.getString(folders.getColumnIndex(VideoTable.COLUMN_FOLDER_NAME)));
		assertEquals(2, folders.getInt(folders.getColumnIndex(VideoTable.CURSOR_COLUMN_VIDEO_COUNT)));
		// 60000 + 180000 = 240000 ms, shown as four minutes.
		assertEquals("0hr 4min", folders.getString(folders.getColumnIndex(VideoTable.CURSOR_COLUMN_FOLDER_DURATION)));
		String films = folders.getString(folders.getColumnIndex(VideoTable.COLUMN_FOLDER));
		// The folder column keeps a trailing slash, and the path is passed back in that form to
		// the folder queries below.
		assertTrue(films.endsWith("/films/"));

		// Oldest first within films: beta (1000000) before Alpha (3000000).
		assertEquals(Arrays.asList("beta", "Alpha"), titles(table.getVideosInFolder(films, VideoTable.ORDER_BY_DATE_ASC, false, VideoTable.FILTER_SHOW_ALL)));
		ArrayList<String[]> list = table.getDataInFolderAsList(films, false, VideoTable.ORDER_BY_TITLE_ASC);
		// Each array holds the path at index 0 and the duration as text at index 1.
		assertEquals(a, list.get(0)[0]);
		assertEquals("60000", list.get(0)[1]);
		// Returns the two rows marked, which leaves only Gamma once watched videos are hidden.
		assertEquals(2, table.markFolderAsWatched(films));
		assertEquals(Arrays.asList("Gamma"), titles(table.getAllVideos(VideoTable.ORDER_BY_TITLE_ASC, false, VideoTable.FILTER_HIDE_WATCHED)));
	}

	@Test
	public void searchAndSuggestions() {
		// The upper-case query "MM" still finds Gamma, so matching ignores case.
		assertEquals(Arrays.asList("Gamma"), titles(table.search("MM", false)));
		// Source columns are paired by position with the suggestion column names, so the title
		// serves as both the shown text and the query; column 1 is suggest_text_1.
		Cursor s = table.getSuggestions("g", new String[] { "_id", "title", "title" },
				new String[] { "_id", "suggest_text_1", "suggest_intent_query" }, false);
		assertEquals(1, s.getCount());
		s.moveToFirst();
		assertEquals("Gamma", s.getString(1));
		s.close();
	}

	@Test
	public void lastPlayedAndRemove() {
		// Only the resume position and the true flag change, and that makes beta the row
		// getLastPlayed returns.
		table.update(null, -1, 7000, -1, -1, true, b);
		Cursor last = table.getLastPlayed();
		last.moveToFirst();
		assertEquals(b, last.getString(last.getColumnIndex(VideoTable.COLUMN_PATH)));
		assertEquals(7000, last.getInt(last.getColumnIndex(VideoTable.COLUMN_RESUME)));
		last.close();

		assertEquals(1, table.remove(b));
		// Deleting Gamma's file lets removeNonExistingVideos drop its row, which leaves Alpha.
		new File(c).delete();
		table.removeNonExistingVideos();
		assertEquals(Arrays.asList(a), table.getDataAsList());
		// Alpha is not in the kept list, so it is removed too and the table ends empty.
		table.removeNonSelectedVideos(new ArrayList<String>(Arrays.asList(b)));
		assertTrue(table.isTableEmpty());
	}
}
