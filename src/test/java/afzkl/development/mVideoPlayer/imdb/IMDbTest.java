/*
 * Runs the IMDb search and title parsers against StubServer, which is started before each test,
 * and checks what they extract. The search test reads results split into an array of lists indexed
 * by the section constants of IMDbSearchLink. The title test parses once by bare number and once
 * by the full title address.
 */
package afzkl.development.mVideoPlayer.imdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IMDbTest {

	@Before
	public void startServer() throws Exception {
		StubServer.start();
	}

	@Test
	public void searchResultsFallIntoTheirSections() throws Exception {
		IMDbSearchParser parser = new IMDbSearchParser(RuntimeEnvironment.getApplication());
		// For "matrix" the outcome code must be SEARCH_RESULT_LIST; the divided results are read
		// only after that.
		assertEquals(IMDbSearchParser.SEARCH_RESULT_LIST, parser.search("matrix"));
		List<IMDbSearchLink>[] sections = parser.getSearchResultsDivided();

		List<IMDbSearchLink> popular = sections[IMDbSearchLink.SECTION_POPULAR_TITLES];
		assertEquals(1, popular.size());
		assertEquals("tt0133093", popular.get(0).getIMDbId());
		assertEquals("The Matrix", popular.get(0).getTitle());
		assertEquals("1999", popular.get(0).getYear());
		List<IMDbSearchLink> partial = sections[IMDbSearchLink.SECTION_PARTIAL_MATCHES];
		assertEquals(2, partial.size());
		assertEquals("The Matrix Reloaded", partial.get(0).getTitle());
		assertTrue(sections[IMDbSearchLink.SECTION_EXACT_MATCHES].isEmpty());
		assertTrue(sections[IMDbSearchLink.SECTION_APPROX_MATCHES].isEmpty());
	}

	@Test
	public void titleDetailsByIdAndByAddress() throws Exception {
		IMDbTitleParser parser = new IMDbTitleParser(RuntimeEnvironment.getApplication());
		// A bare numeric id without the tt prefix is accepted.
		IMDbTitle title = parser.parse("0088763");
		assertEquals("Back to the Future", title.getTitle());
		assertEquals("1985", title.getYear());
		assertEquals("Adventure, Comedy, Sci-Fi", title.getGenre());
		assertEquals("Robert Zemeckis", title.getDirector());
		// The rating is compared within 0.001.
		assertEquals(8.5, title.getRating(), 0.001);
		assertEquals(1300000, title.getVotes());
		// Runtime comes back in milliseconds: 116 × 60 × 1000 = 6960000.
		assertEquals(116 * 60 * 1000L, title.getRuntime());
		assertTrue(title.getDescription().startsWith("A teenager"));
		assertTrue(title.getPosterLink().endsWith("/poster/0088763.jpg"));

		// The info screen's refresh hands over the title's address; a series has no director.
		title = parser.parse(IMDbConfig.getTitleUrl("tt0903747", IMDbConfig.SITE_DESKTOP));
		assertEquals("Breaking Bad", title.getTitle());
		assertEquals("", title.getDirector());
	}
}
