/*
 * Runs PosterSearchManager against StubServer for TheTVDB and TMDb and checks the results it puts
 * into the list it was given. The search helper registers a listener that records completion and
 * progress into fields, starts the search, and then waits, idling the main looper so anything
 * posted to it runs. JUnit makes a fresh instance for each test, so the fields and the manager
 * start clean.
 */
package afzkl.development.mVideoPlayer.postersearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PosterSearchManagerTest {

	/**
	 * Written only by the listener set in search; mCompleted ends the wait.
	 */
	private boolean mCompleted;
	private int mRetrieved, mTotal;
	private PosterSearchManager mManager = new PosterSearchManager();

	@Before
	public void startServer() throws Exception {
		StubServer.start();
	}

	/**
	 * The results list is handed to the manager, which fills it in place; the helper returns that
	 * same list after completion.
	 */
	private ArrayList<PosterResult> search(String query, int site) throws InterruptedException {
		ArrayList<PosterResult> results = new ArrayList<PosterResult>();
		mManager.setOnSearchEventListener(new PosterSearchManager.OnSearchEventListener() {
			public void onSearchCompleted() {
				mCompleted = true;
			}

			public void onResultsUpdate(ArrayList<PosterResult> resultsList) {
			}

			public void onProgressUpdate(int retrieved, int total) {
				mRetrieved = retrieved;
				mTotal = total;
			}
		});
		mManager.search(results, query, site);
		// Waits at most 300 × 50 ms = 15 s; the assertion after the loop fails if completion never
		// arrives.
		for (int i = 0; i < 300 && !mCompleted; i++) {
			Thread.sleep(50);
			// Runs the messages queued on the main looper, so callbacks posted there can reach the
			// listener.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(mCompleted);
		return results;
	}

	@Test
	public void theTVDBSeriesWithItsPosters() throws Exception {
		ArrayList<PosterResult> results = search("breaking bad", PosterSearchManager.SITE_TVDB);
		assertEquals(1, results.size());
		PosterResult r = results.get(0);
		assertEquals("Breaking Bad", r.getTitle());
		assertEquals("2008", r.getYear());
		assertEquals("tt0903747", r.getImdbId());
		// The fan art is left out.
		assertEquals(3, r.getPosterCount());
		// The smallest image is the cached thumbnail path, and the largest is the full poster.
		assertTrue(r.getPosters().get(0).getSmallestImage().toString().endsWith("/banners/_cache/posters/81189-1.jpg"));
		assertTrue(r.getPosters().get(0).getLargestImage().toString().endsWith("/banners/posters/81189-1.jpg"));
	}

	@Test
	public void theTVDBSeriesNameWithAnAmpersand() throws Exception {
		// The ampersand in the series name arrives decoded as "&".
		assertEquals("Law & Order", search("law order", PosterSearchManager.SITE_TVDB).get(0).getTitle());
	}

	@Test
	public void tmdbFilmsWithTheirImagesAndIMDbIds() throws Exception {
		ArrayList<PosterResult> results = search("matrix", PosterSearchManager.SITE_TMDB);
		// Each film is sent without posters and again with them; the IMDb id joins the two.
		assertEquals(3, results.size());
		// Progress ends at 3 of 3, one for each film.
		assertEquals(3, mRetrieved);
		assertEquals(3, mTotal);
		PosterResult r = results.get(0);
		assertEquals("The Matrix", r.getTitle());
		assertEquals("1999", r.getYear());
		assertEquals("tt0133093", r.getImdbId());
		assertEquals(3, r.getPosterCount());
		assertTrue(r.getPosters().get(0).getSmallestImage().toString().endsWith("/t/p/w185/603-1.jpg"));
		assertTrue(r.getPosters().get(0).getLargestImage().toString().endsWith("/t/p/original/603-1.jpg"));
	}

	@Test
	public void tmdbFilmWithoutIMDbIdOnce() throws Exception {
		ArrayList<PosterResult> results = search("lakeside", PosterSearchManager.SITE_TMDB);
		// A film without an IMDb id is kept once rather than joined with a second copy, and it
		// counts as one in the total.
		assertEquals(1, results.size());
		assertEquals(1, results.get(0).getPosterCount());
		assertEquals(1, mTotal);
	}

	@Test
	public void aNewSearchDropsTheOneStillRunning() throws Exception {
		// This search is not awaited; the next one is expected to replace it, so only the matrix
		// films reach the awaited list.
		mManager.search(new ArrayList<PosterResult>(), "back to the future", PosterSearchManager.SITE_TMDB);
		ArrayList<PosterResult> results = search("matrix", PosterSearchManager.SITE_TMDB);
		assertEquals(3, results.size());
		assertEquals("The Matrix", results.get(0).getTitle());
		assertEquals(3, results.get(0).getPosterCount());
	}
}
