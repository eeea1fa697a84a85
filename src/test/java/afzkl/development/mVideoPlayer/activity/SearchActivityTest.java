/*
 * Robolectric tests of the search screen, run against a library with two videos, Alpha and Beta,
 * that setUp writes straight into the video table. search opens the activity with an ACTION_SEARCH
 * intent and waits until the list has an adapter, because results arrive from background work. The
 * tests then read titles, open context menus and inspect the play intent through LibraryFixture
 * helpers. One test holds the background tasks back, so it can check that a screen rebuilt in the
 * middle of a search still shows its results.
 */
package afzkl.development.mVideoPlayer.activity;

import static afzkl.development.mVideoPlayer.LibraryFixture.click;
import static afzkl.development.mVideoPlayer.LibraryFixture.contextMenu;
import static afzkl.development.mVideoPlayer.LibraryFixture.idleUntil;
import static afzkl.development.mVideoPlayer.LibraryFixture.row;
import static afzkl.development.mVideoPlayer.LibraryFixture.text;
import static afzkl.development.mVideoPlayer.LibraryFixture.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.LibraryFixture;
import afzkl.development.mVideoPlayer.database.VideoTable;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/**
	 * Root folder for the library fixture; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context app;
	private File alpha, beta;

	@Before
	public void setUp() throws Exception {
		// Lays out the library under the temporary folder; the video paths below are built from
		// the same root.
		LibraryFixture.library(tmp.getRoot());
		app = RuntimeEnvironment.getApplication();
		alpha = new File(tmp.getRoot(), "Films/Alpha.mp4");
		beta = new File(tmp.getRoot(), "Films/Beta.mp4");
		// As the library's scan stores them.
		VideoTable.getInstance(app).insert(alpha.getPath(), 60000, true);
		VideoTable.getInstance(app).insert(beta.getPath(), 120000, true);
	}

	/**
	 * The query goes in SearchManager.QUERY, where the platform's search box puts it. The adapter
	 * being set is the sign that the background search has finished.
	 */
	private SearchActivity search(String query) throws Exception {
		final SearchActivity a = Robolectric.buildActivity(SearchActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).setup().get();
		idleUntil(() -> list(a).getAdapter() != null);
		return a;
	}

	private ListView list(SearchActivity a) {
		return (ListView) a.findViewById(R.id.SearchActivity_ListView);
	}

	@Test
	public void searchListsTheTitlesFound() throws Exception {
		// "lph" matches only Alpha, which shows that the search matches inside titles and not only
		// at their start.
		SearchActivity a = search("lph");
		assertEquals(Arrays.asList("Alpha"), titles(list(a)));
		assertEquals(app.getString(R.string.SearchActivity_Title_SearchFor, "lph"),
				((TextView) a.findViewById(R.id.SearchActivity_Title)).getText().toString());
		// The progress indicator in the title is hidden once the results are shown.
		assertEquals(View.GONE, a.findViewById(R.id.SearchActivity_Title_Progress).getVisibility());
	}

	@Test
	public void turningTheScreenBeforeTheSearchEndsSearchesAgain() throws Exception {
		// The background executor adds tasks to held instead of running them, so the search is
		// still pending when the activity is recreated.
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lph")).setup();
		controller.recreate();
		// Iterates over a copy, so tasks added to held while these run cannot disturb the loop.
		for (Runnable task : new ArrayList<>(held)) {
			task.run();
		}
		// controller.get() returns the recreated instance, and that instance's list must still
		// fill.
		final SearchActivity a = controller.get();
		idleUntil(() -> list(a).getAdapter() != null);
		assertEquals(Arrays.asList("Alpha"), titles(list(a)));
	}

	@Test
	public void aSuggestionSearchesItsTitle() throws Exception {
		// Reads the searchable metadata declared for SearchActivity, so suggestions come from the
		// same provider the search box would use.
		SearchableInfo searchable = SearchableInfo.getActivityMetaData(app, app.getPackageManager()
				.getActivityInfo(new ComponentName(app, SearchActivity.class), PackageManager.GET_META_DATA), 0);
		Cursor suggestions = ((SearchManager) app.getSystemService(Context.SEARCH_SERVICE)).getSuggestions(searchable, "be");
		// "be" matches only Beta, so there is one suggestion.
		assertEquals(1, suggestions.getCount());
		suggestions.moveToFirst();
		// The suggestion's query column holds the text the search is run with; searching for it
		// lists Beta alone.
		String query = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));
		assertEquals(Arrays.asList("Beta"), titles(list(search(query))));
	}

	@Test
	public void aResultsMenuMarksItWatched() throws Exception {
		// "a" matches both videos.
		final SearchActivity a = search("a");
		contextMenu(list(a), "Alpha", app.getString(R.string.VideoListActivity_ContextMenu_MarkAsWatched));
		// The row's third line changes to the marked-watched text once the background update is
		// shown.
		idleUntil(() -> text(row(list(a), "Alpha"), R.id.Row_VideoListActivity_Row3)
				.equals(app.getString(R.string.VideoListActivity_ListView_MarkedWatched)));
	}

	@Test
	public void aResultPlaysWithTheResultsAsQueue() throws Exception {
		SearchActivity a = search("a");
		// Beta is the second result, so the player gets every result as its queue, in list order,
		// and starts at index 1.
		click(list(a), "Beta");
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(Arrays.asList(alpha.getPath(), beta.getPath()), play.getStringArrayListExtra("video_paths"));
		assertEquals(1, play.getIntExtra("index_start", -1));
	}
}
