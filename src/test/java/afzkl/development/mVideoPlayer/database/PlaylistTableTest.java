/*
 * Exercises PlaylistTable against a database in Robolectric's application context, using real
 * files in a temporary folder so that titles and sizes come from them. Each test starts from the
 * same three entries made in setUp: two in one playlist and one in another. The assertions pin
 * down how entries are counted, summed, ordered, moved, recoloured, shuffled and removed, reading
 * results back through cursors and list helpers.
 */
package afzkl.development.mVideoPlayer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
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
public class PlaylistTableTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PlaylistTable table;
	private String one, two, three;

	/**
	 * Creates a 2048-byte file under the temporary root and returns its path; that size is what
	 * makes the readable size "2 KB" below.
	 */
	private String video(String name) throws IOException {
		File f = new File(tmp.getRoot(), name);
		FileUtils.writeByteArrayToFile(f, new byte[2048]);
		return f.getPath();
	}

	/**
	 * Walks the cursor from its current position to the end, so it needs a fresh cursor; it
	 * collects the title column in row order.
	 */
	private List<String> titles(Cursor c) {
		List<String> list = new ArrayList<String>();
		while (c.moveToNext()) {
			list.add(c.getString(c.getColumnIndex(PlaylistTable.COLUMN_TITLE)));
		}
		return list;
	}

	@Before
	public void setUp() throws IOException {
		table = new PlaylistTable(RuntimeEnvironment.getApplication());
		one = video("one.avi");
		two = video("two.mp4");
		three = video("three.mkv");
		// Durations are in milliseconds; the third entry, with -1, goes into a second playlist, so
		// the list of playlists has two rows.
		table.insert(one, 60000, "Evening's films");
		table.insert(two, 120000, "Evening's films");
		table.insert(three, -1, "Series");
	}

	@Test
	public void insertIntoNewAndExistingPlaylists() {
		Cursor list = table.getListOfPlaylists();
		assertEquals(2, list.getCount());
		list.moveToFirst();
		assertEquals("Evening's films", list.getString(list.getColumnIndex(PlaylistTable.COLUMN_PLAYLIST_NAME)));
		assertEquals(2, list.getInt(list.getColumnIndex(PlaylistTable.CURSOR_COLUMN_VIDEO_COUNT)));
		// The playlist's duration is the sum of its entries, 60000 + 120000 = 180000 ms, shown as
		// three minutes.
		assertEquals("0hr 3min", list.getString(list.getColumnIndex(PlaylistTable.CURSOR_COLUMN_PLAYLIST_DURATION)));

		Cursor p = table.getPlaylist("Evening's films");
		assertEquals(Arrays.asList("one", "two"), titles(p));
		p.moveToLast();
		// The second entry of the playlist carries order number 2, so numbering here starts at 1.
		assertEquals(2, p.getInt(p.getColumnIndex(PlaylistTable.COLUMN_ORDER_NR)));
		assertEquals("2 KB", p.getString(p.getColumnIndex(PlaylistTable.CURSOR_COLUMN_SIZE_READABLE)));
		assertEquals(Arrays.asList(one, two), table.getPlaylistAsList("Evening's films"));
		assertEquals(Arrays.asList("Evening's films", "Series"), Arrays.asList(
				table.getListOfPlaylistsAsList().get(0)[0], table.getListOfPlaylistsAsList().get(1)[0]));
	}

	@Test
	public void moveUpAndDown() {
		Cursor p = table.getPlaylist("Evening's films");
		p.moveToLast();
		int id = p.getInt(p.getColumnIndex(PlaylistTable.COLUMN_ID));
		// Moving the last entry up from order 2 reports one changed entry and swaps the two
		// titles; moving it down again restores them.
		assertEquals(1, table.moveUp(id, 2, "Evening's films"));
		assertEquals(Arrays.asList("two", "one"), titles(table.getPlaylist("Evening's films")));
		assertEquals(1, table.moveDown(id, 1, "Evening's films"));
		assertEquals(Arrays.asList("one", "two"), titles(table.getPlaylist("Evening's films")));
		// nothing below the last entry
		assertEquals(-1, table.moveDown(id, 2, "Evening's films"));
	}

	@Test
	public void renameColourShuffle() {
		assertEquals(2, table.renamePlaylist("Late films", "Evening's films"));
		table.setPlaylistColor("Late films", 5);
		assertEquals(5, table.getPlaylistColor("Late films"));
		// A playlist name with no rows yields colour 3.
		assertEquals(3, table.getPlaylistColor("No such list"));
		// a new entry takes the playlist's colour
		table.insert(three, -1, "Late films");
		// Index 1 of each row from getListOfPlaylistsAsList holds the colour as text; "Late films"
		// sorts before "Series", so it is row 0.
		assertEquals("5", table.getListOfPlaylistsAsList().get(0)[1]);

		assertEquals(true, table.shufflePlaylist("Late films"));
		Cursor p = table.getPlaylist("Late films");
		HashSet<Integer> orders = new HashSet<Integer>();
		while (p.moveToNext()) {
			orders.add(p.getInt(p.getColumnIndex(PlaylistTable.COLUMN_ORDER_NR)));
		}
		// After the shuffle the three entries hold the order numbers 0, 1 and 2, each once,
		// whatever their sequence.
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), orders);
	}

	@Test
	public void removeAndDelete() {
		Cursor p = table.getPlaylist("Evening's films");
		p.moveToFirst();
		// Deleting by row id removes just the first entry, "one".
		assertEquals(1, table.delete(p.getInt(p.getColumnIndex(PlaylistTable.COLUMN_ID))));
		assertEquals(Arrays.asList("two"), titles(table.getPlaylist("Evening's films")));
		// deletePlaylist returns the count of rows removed: one, since only "two" was left.
		assertEquals(1, table.deletePlaylist("Evening's films"));
		assertEquals(1, table.getListOfPlaylists().getCount());
		assertNotEquals(0, table.getPlaylistAsList("Series").size());
	}
}
