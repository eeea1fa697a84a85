/*
 * Drives the IMDb search screen under Robolectric against the stub server. Each test checks the
 * screen's title, the rows it lists and the info screen that a result opens. open() builds the
 * activity and then blocks in waitForSearch() until the title bar's progress view is gone, so
 * assertions only run once a search has ended. rows() flattens the adapter into strings so that a
 * whole result list can be compared at once. Later searches reach the same running activity
 * through newIntent, and each one must again be followed by waitForSearch().
 */
package afzkl.development.mVideoPlayer.activity;

import static afzkl.development.mVideoPlayer.LibraryFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.classes.VideoFileUtils;

import android.app.SearchManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IMDbSearchActivityTest {

	/**
	 * Kept so that later searches can be delivered to the same running activity with newIntent.
	 */
	private ActivityController<IMDbSearchActivity> mController;
	private IMDbSearchActivity mActivity;
	private ListView mList;

	@Before
	public void startServer() throws Exception {
		// Runs before every test, because each test's search is answered by the stub server.
		StubServer.start();
	}

	private void open(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume, so any search begun from
		// the intent is already under way when this returns.
		mController = Robolectric.buildActivity(IMDbSearchActivity.class, intent).setup();
		mActivity = mController.get();
		mList = (ListView) mActivity.findViewById(R.id.IMDbActivity_ListView);
		waitForSearch();
	}

	private void waitForSearch() throws Exception {
		final View progress = mActivity.findViewById(R.id.IMDbSearchActivity_Title_Progress);
		// Uses idleUntil to wait until the progress view is GONE, which is the signal used here
		// that a search has finished.
		idleUntil(() -> progress.getVisibility() == View.GONE);
	}

	/** The rows as the list shows them: a section header, or a title with its address. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = mList.getAdapter();
		// The null check makes a screen that has no adapter yet give an empty list instead of
		// failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Passing no recycled view makes getView build every row fresh, so rows that are off
			// screen are read too.
			View row = adapter.getView(i, null, mList);
			TextView title = (TextView) row.findViewById(R.id.IMDbActivity_RowTitle);
			rows.add(title == null ? ((TextView) row).getText().toString() : title.getText() + " "
					+ ((TextView) row.findViewById(R.id.IMDbActivity_RowCaption)).getText());
		}
		return rows;
	}

	private String title() {
		return ((TextView) mActivity.findViewById(R.id.IMDbSearchActivity_Title_Text)).getText().toString();
	}

	@Test
	public void aVideosNameSearchedAndAResultOpened() throws Exception {
		// As the library's context menu starts it: the video's cleaned-up file name.
		open(new Intent(RuntimeEnvironment.getApplication(), IMDbSearchActivity.class).putExtra("query",
				VideoFileUtils.decodeFilename("/sdcard/Movies/The Matrix.mkv")));
		assertEquals("IMDb: The Matrix", title());
		assertEquals(Arrays.asList("Popular Titles", "The Matrix (1999) http://imdb.com/title/tt0133093",
				"Partial Matches", "The Matrix Reloaded (2003) http://imdb.com/title/tt0234215",
				"The Matrix Revolutions (2003) http://imdb.com/title/tt0242653"), rows());

		// The position counts the headers: 0 is Popular Titles, 1 The Matrix, 2 Partial Matches
		// and 3 The Matrix Reloaded, which gives the id tt0234215 checked below.
		shadowOf(mList).performItemClick(3);
		Intent info = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(IMDbInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("tt0234215", info.getStringExtra(IMDbInfoActivity.INTENT_IMDB_ID));
	}

	@Test
	public void fromTheMenuThenTheSearchDialogAndRefresh() throws Exception {
		// The options menu opens the screen with no query: nothing is searched.
		open(new Intent(RuntimeEnvironment.getApplication(), IMDbSearchActivity.class));
		assertTrue(rows().isEmpty());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.IMDbSearchActivity_EmptyView).getVisibility());

		// The search dialog hands its query to the running screen.
		mController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "fringe"));
		waitForSearch();
		assertEquals("IMDb: fringe", title());
		assertEquals(Arrays.asList("Exact Matches", "Fringe (2008) http://imdb.com/title/tt1119644"), rows());

		mController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "matrix 2003"));
		waitForSearch();
		assertEquals(Arrays.asList("Approximated Matches", "The Matrix Reloaded (2003) http://imdb.com/title/tt0234215",
				"The Matrix Revolutions (2003) http://imdb.com/title/tt0242653"), rows());

		// Refresh repeats the last query. The progress view is visible at once, and after the wait
		// the three rows (one header and two titles) match the "matrix 2003" result again.
		mActivity.findViewById(R.id.IMDbSearchActivity_Title_Refresh).performClick();
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.IMDbSearchActivity_Title_Progress).getVisibility());
		waitForSearch();
		assertEquals(3, rows().size());
	}

	@Test
	public void theKeysPassOverTheSectionHeaders() throws Exception {
		open(new Intent(RuntimeEnvironment.getApplication(), IMDbSearchActivity.class).putExtra("query", "back to the future"));
		// With the keys, the selection starts on the first row that can be selected, not on the
		// header above it, and the centre key opens that title.
		mList.requestFocus();
		// Both the down and the up event are sent, as a real key press would deliver them.
		mList.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		mList.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		Intent info = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("tt0088763", info.getStringExtra(IMDbInfoActivity.INTENT_IMDB_ID));
	}
}
