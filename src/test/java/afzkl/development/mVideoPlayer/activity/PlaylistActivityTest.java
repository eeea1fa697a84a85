/*
 * Exercises the playlist screen under Robolectric. It covers the list of playlists, the entries of
 * an opened playlist, the playback intents, the options and context menus, and the rename dialog.
 * setUp clears the tables, makes AsyncTasks run inline and seeds two playlists from three 2 KB
 * files: Films holds Alpha and Bravo, and Series holds Charlie with colour index 4. Each test
 * calls start(), which builds the activity and idles the main looper. open() then shows a
 * playlist's entries in the second list view. Menus and dialogs are driven through LibraryFixture
 * helpers, and results are read back from the lists, the started intents and the toasts.
 */
package afzkl.development.mVideoPlayer.activity;

import static afzkl.development.mVideoPlayer.LibraryFixture.click;
import static afzkl.development.mVideoPlayer.LibraryFixture.contextMenu;
import static afzkl.development.mVideoPlayer.LibraryFixture.dialog;
import static afzkl.development.mVideoPlayer.LibraryFixture.pick;
import static afzkl.development.mVideoPlayer.LibraryFixture.press;
import static afzkl.development.mVideoPlayer.LibraryFixture.text;
import static afzkl.development.mVideoPlayer.LibraryFixture.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.LibraryFixture;
import afzkl.development.mVideoPlayer.adapters.PlaylistAdapter;
import afzkl.development.mVideoPlayer.database.PlaylistTable;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PlaylistTable mTable;
	private String a, b, c;
	private PlaylistActivity mActivity;

	private String video(String name) throws Exception {
		File f = new File(tmp.getRoot(), name);
		// Writes 2048 zero bytes so that each file exists on disk and shows a size of 2 KB in its
		// row.
		FileUtils.writeByteArrayToFile(f, new byte[2048]);
		return f.getPath();
	}

	@Before
	public void setUp() throws Exception {
		// Clears rows left by earlier tests so that the counts asserted below come from this seed
		// alone.
		LibraryFixture.resetTables();
		// Runs each AsyncTask on the calling thread, so background work the screen starts is done
		// by the time the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mTable = PlaylistTable.getInstance(RuntimeEnvironment.getApplication());
		a = video("Alpha.avi");
		b = video("Bravo.mp4");
		c = video("Charlie.mkv");
		mTable.insert(a, 60000, "Films");
		mTable.insert(b, 120000, "Films");
		mTable.insert(c, 30000, "Series");
		// Series' indicator colour is later checked against the colour that index 4 gives.
		mTable.setPlaylistColor("Series", 4);
	}

	private void start() {
		mActivity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
		idle();
	}

	private void idle() {
		// Runs main-looper tasks that are due within 500 ms of fake time, which lets posted list
		// refreshes and view switches happen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private ListView list(int id) {
		return (ListView) mActivity.findViewById(id);
	}

	private void open(String name) throws Exception {
		// Clicking a row of the first list, which holds the playlists, opens that playlist's
		// entries in the second list.
		click(list(R.id.PlaylistActivity_ListView1), name);
	}

	private AlertDialog longPress(ListView list, String row, int item) throws Exception {
		// Chooses the context-menu entry whose text is the given string resource, then returns
		// whatever dialog() yields for the callers that open the colour or rename dialog.
		contextMenu(list, row, mActivity.getString(item));
		return dialog();
	}

	@Test
	public void listsPlaylistsWithCountDurationAndColour() throws Exception {
		start();
		ListView list = list(R.id.PlaylistActivity_ListView1);
		// There are two rows, one for each distinct playlist name in the seed.
		assertEquals(2, list.getChildCount());
		View films = list.getChildAt(0);
		assertEquals("Films", text(films, R.id.Row_VideoListActivity_Title));
		assertEquals("2 videos", text(films, R.id.Row_VideoListActivity_Row2_Text1));
		// The duration is the sum of the Films entries: 60000 + 120000 ms = 180000 ms, shown as
		// 0hr 3min.
		assertEquals("0hr 3min", text(films, R.id.Row_VideoListActivity_Row2_Text2));
		// Series is the second row. The first colour of its indicator's gradient is expected to be
		// the colour stored for index 4.
		assertEquals(0xFF3C7DAE, ((GradientDrawable) list.getChildAt(1)
				.findViewById(R.id.Row_VideoListActivity_StateIndicator).getBackground()).getColors()[0]);
	}

	@Test
	public void opensPlaylistAndBackReturnsToAll() throws Exception {
		start();
		open("Films");
		ViewSwitcher switcher = (ViewSwitcher) mActivity.findViewById(R.id.PlaylistActivity_ListViewSwitcher);
		// Child 1 of the switcher is the entries list, and child 0 is the playlists list.
		assertEquals(1, switcher.getDisplayedChild());
		View row = list(R.id.PlaylistActivity_ListView2).getChildAt(1);
		assertEquals("Bravo", text(row, R.id.Row_VideoListActivity_Title));
		// Bravo's 120000 ms show as 0hr 2min, and its 2048 bytes show as 2 KB.
		assertEquals("Runtime: 0hr 2min", text(row, R.id.Row_VideoListActivity_Row2_Text1));
		assertEquals("mp4 | 2 KB", text(row, R.id.Row_VideoListActivity_Row2_Text2));

		// Back inside a playlist returns to the playlists instead of finishing the activity.
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(0, switcher.getDisplayedChild());
		assertFalse(mActivity.isFinishing());

		// Opening another playlist closes the cursor of the one shown before.
		Cursor films = ((PlaylistAdapter) list(R.id.PlaylistActivity_ListView2).getAdapter()).getCursor();
		open("Series");
		assertEquals(Arrays.asList("Charlie"), titles(list(R.id.PlaylistActivity_ListView2)));
		assertTrue(films.isClosed());
	}

	@Test
	public void playingFromEntrySkipsFilesThatAreGone() throws Exception {
		String d = video("Delta.avi");
		mTable.insert(d, 1000, "Films");
		// Delta becomes the third Films entry, and then Alpha's file is deleted. Films now lists
		// Alpha, Bravo and Delta, but only Bravo and Delta exist on disk.
		new File(a).delete();
		start();
		open("Films");
		click(list(R.id.PlaylistActivity_ListView2), "Delta");

		Intent play = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		// Alpha is dropped from the paths. The start index counts within the filtered list, so
		// Delta is index 1 of [Bravo, Delta] rather than 2 as in the playlist.
		assertEquals(Arrays.asList(b, d), play.getStringArrayListExtra("video_paths"));
		assertEquals(1, play.getIntExtra("index_start", -1));
		assertTrue(play.getBooleanExtra("is_playlist", false));
		assertEquals(mActivity.getString(R.string.PlaylistActivity_Information_FilesDoNotExist), ShadowToast.getTextOfLatestToast());
	}

	private MenuItem optionsItem(int title) {
		// A fresh RoboMenu is prepared on each call, so the item reflects the screen's current
		// state, such as which playlist is open.
		RoboMenu menu = new RoboMenu(mActivity);
		mActivity.onPrepareOptionsMenu(menu);
		return menu.findMenuItem(mActivity.getString(title));
	}

	@Test
	public void playAllPlaysTheShownPlaylistInOrder() throws Exception {
		start();
		open("Films");
		MenuItem playAll = optionsItem(R.string.Global_OptionsMenu_PlayAll);
		assertTrue(playAll.isEnabled());
		mActivity.onOptionsItemSelected(playAll);

		Intent play = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Arrays.asList(a, b), play.getStringArrayListExtra("video_paths"));
		// Play All starts from the first entry and keeps the stored order, Alpha then Bravo.
		assertEquals(0, play.getIntExtra("index_start", -1));
	}

	@Test
	public void shuffleRenumbersThePlaylist() throws Exception {
		start();
		open("Films");
		mActivity.onOptionsItemSelected(optionsItem(R.string.Global_OptionsMenu_ShufflePlaylist));
		idle();

		PlaylistAdapter shown = (PlaylistAdapter) list(R.id.PlaylistActivity_ListView2).getAdapter();
		// The shuffled order is random, so only sets are compared: the order numbers 0 and 1 are
		// each used once, and both paths are still present.
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1)),
				new HashSet<Integer>(Arrays.asList(shown.getInt("order_number", 0), shown.getInt("order_number", 1))));
		assertEquals(new HashSet<String>(Arrays.asList(a, b)),
				new HashSet<String>(Arrays.asList(shown.getString("path", 0), shown.getString("path", 1))));
	}

	@Test
	public void refreshShowsPlaylistsAddedMeanwhile() throws Exception {
		start();
		// Kids is inserted after the screen has loaded, so the count only reaches 3 once the
		// refresh reloads the list.
		mTable.insert(video("Echo.avi"), 1000, "Kids");
		mActivity.findViewById(R.id.PlaylistActivity_Title_Refresh).performClick();
		idle();
		assertEquals(3, list(R.id.PlaylistActivity_ListView1).getAdapter().getCount());
	}

	@Test
	public void playlistMenuPlaysRecoloursAndDeletes() throws Exception {
		start();
		ListView list = list(R.id.PlaylistActivity_ListView1);
		longPress(list, "Films", R.string.PlaylistActivity_ContextMenu_Play);
		// Play on a playlist row plays all of its entries in stored order.
		assertEquals(Arrays.asList(a, b), shadowOf(mActivity).getNextStartedActivity().getStringArrayListExtra("video_paths"));

		AlertDialog colours = longPress(list, "Films", R.string.PlaylistActivity_ContextMenu_ChangeColor);
		// The colour dialog offers six entries. Picking index 5 should give the Films row the
		// indicator colour asserted next.
		assertEquals(6, colours.getListView().getAdapter().getCount());
		pick(colours, 5);
		assertEquals(0xFF7B1F99, ((GradientDrawable) list.getChildAt(0)
				.findViewById(R.id.Row_VideoListActivity_StateIndicator).getBackground()).getColors()[0]);

		// The delete takes effect without any dialog button being pressed here, which leaves Films
		// as the only row.
		longPress(list, "Series", R.string.PlaylistActivity_ContextMenu_Delete);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Films", ((PlaylistAdapter) list.getAdapter()).getString("playlist_name", 0));
	}

	@Test
	public void renameWarnsOfANameAlreadyUsed() throws Exception {
		start();
		ListView list = list(R.id.PlaylistActivity_ListView1);
		AlertDialog rename = longPress(list, "Films", R.string.PlaylistActivity_ContextMenu_Rename);
		EditText name = (EditText) rename.findViewById(R.id.NewPlaylistDialog_EnterName);
		TextView warning = (TextView) rename.findViewById(R.id.NewPlaylistDialog_Validate);

		// Each setText runs the dialog's check: a name already in use shows the warning and
		// disables OK.
		name.setText("Series");
		assertEquals(View.VISIBLE, warning.getVisibility());
		assertEquals("A playlist named Series already exists", warning.getText().toString());
		assertFalse(rename.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// "Series" with a trailing space is refused as well.
		name.setText("Series ");
		assertFalse(rename.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

		name.setText("Movies");
		assertEquals(View.GONE, warning.getVisibility());
		// After OK, row 0 carries the new name.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Movies", ((PlaylistAdapter) list.getAdapter()).getString("playlist_name", 0));
	}

	@Test
	public void entryMenuMovesAndRemoves() throws Exception {
		// Charlie is added to Films as a third entry, so the order is Alpha, Bravo, Charlie.
		mTable.insert(c, 30000, "Films");
		start();
		open("Films");
		ListView list = list(R.id.PlaylistActivity_ListView2);
		// Move Up swaps Bravo with the entry above it, and Move Down afterwards swaps it back.
		longPress(list, "Bravo", R.string.PlaylistActivity_ContextMenu_MoveUp);
		assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie"), titles(list));
		longPress(list, "Bravo", R.string.PlaylistActivity_ContextMenu_MoveDown);
		assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles(list));
		longPress(list, "Bravo", R.string.PlaylistActivity_ContextMenu_RemoveFromPlaylist);
		assertEquals(Arrays.asList("Alpha", "Charlie"), titles(list));
		// The removal leaves no gap between the entries around it
		longPress(list, "Charlie", R.string.PlaylistActivity_ContextMenu_MoveUp);
		assertEquals(Arrays.asList("Charlie", "Alpha"), titles(list));
	}

	@Test
	public void entryMenuPlaysAndSearchesForTitle() throws Exception {
		start();
		open("Films");
		ListView list = list(R.id.PlaylistActivity_ListView2);
		longPress(list, "Bravo", R.string.PlaylistActivity_ContextMenu_Play);
		Intent play = shadowOf(mActivity).getNextStartedActivity();
		// Playing an entry starts at its position in the playlist, and Bravo is index 1.
		assertEquals(1, play.getIntExtra("index_start", -1));

		longPress(list, "Bravo", R.string.PlaylistActivity_ContextMenu_Search);
		Intent search = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		// The query is the entry's title as shown, without the file extension.
		assertEquals("Bravo", search.getStringExtra(SearchManager.QUERY));
	}
}
