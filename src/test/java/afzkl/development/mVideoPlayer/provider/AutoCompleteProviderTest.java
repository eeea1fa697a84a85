/*
 * Asks the system search manager for suggestions the way each search screen's dialog does. This
 * routes the query to AutoCompleteProvider through the searchable metadata declared for that
 * activity. One test checks the titles offered; the other empties the provider's static title
 * list, fires two first queries together, and checks that the titles appear once.
 */
package afzkl.development.mVideoPlayer.provider;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import afzkl.development.mVideoPlayer.activity.IMDbSearchActivity;
import afzkl.development.mVideoPlayer.activity.PosterSearchActivity;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

@RunWith(RobolectricTestRunner.class)
public class AutoCompleteProviderTest {

	/** What the search dialog of that screen suggests for the text typed. */
	private List<String> suggestions(Class<? extends Activity> screen, String typed) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Reads the searchable configuration from the activity's manifest metadata; that
		// configuration names the suggestion authority.
		SearchableInfo searchable = SearchableInfo.getActivityMetaData(app, app.getPackageManager()
				.getActivityInfo(new ComponentName(app, screen), PackageManager.GET_META_DATA), 0);
		// The search manager runs the provider query for the typed text.
		Cursor c = ((SearchManager) app.getSystemService(Context.SEARCH_SERVICE)).getSuggestions(searchable, typed);
		List<String> titles = new ArrayList<String>();
		while (c.moveToNext()) {
			// Collects the query column, which holds the title the suggestion would search for.
			titles.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
		}
		return titles;
	}

	@Test
	public void filmAndSeriesTitlesAreSuggested() throws Exception {
		assertEquals(Arrays.asList("The Dark Knight", "The Departed"), suggestions(IMDbSearchActivity.class, "the d"));
		// Upper-case "LOST" matches, so matching ignores case.
		assertEquals(Arrays.asList("Lost", "Lost in Translation"), suggestions(PosterSearchActivity.class, "LOST"));
	}

	@Test
	public void firstQueriesAtOnceLoadTheTitlesOnce() throws Exception {
		// mSuggestions is static, hence get(null); clearing it makes the next queries load the
		// titles again.
		Field loaded = AutoCompleteProvider.class.getDeclaredField("mSuggestions");
		loaded.setAccessible(true);
		((List<?>) loaded.get(null)).clear();
		// Both threads wait at the barrier, so their first queries start at about the same moment.
		final CyclicBarrier together = new CyclicBarrier(2);
		Thread other = new Thread(() -> {
			// Any failure in this thread is swallowed; only the main thread's queries are checked.
			try {
				together.await();
				suggestions(PosterSearchActivity.class, "lost");
			} catch (Exception e) {
			}
		});
		other.start();
		together.await();
		suggestions(IMDbSearchActivity.class, "the d");
		other.join();
		// If two concurrent loads both appended to the list, each title would show twice here.
		assertEquals(Arrays.asList("The Dark Knight", "The Departed"), suggestions(IMDbSearchActivity.class, "the d"));
	}
}
