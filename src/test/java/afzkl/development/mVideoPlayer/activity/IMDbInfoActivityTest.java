/*
 * Opens the IMDb info screen for an id, with the stub server answering, and waits until the
 * title-bar progress view is gone. For a title id it checks the formatted info text, the poster's
 * cross-fade and a refresh that shows the loading screen before reloading. A second test covers an
 * id given as bare digits.
 */
package afzkl.development.mVideoPlayer.activity;

import static afzkl.development.mVideoPlayer.LibraryFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.drawable.CrossFadeDrawable;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IMDbInfoActivityTest {

	private IMDbInfoActivity mActivity;

	@Before
	public void startServer() throws Exception {
		// Started before each test, so the activity's requests get the stub's replies.
		StubServer.start();
	}

	private void open(String imdbId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMDbInfoActivity.class)
				.putExtra(IMDbInfoActivity.INTENT_IMDB_ID, imdbId);
		mActivity = Robolectric.buildActivity(IMDbInfoActivity.class, intent).setup().get();
		waitForLoad();
	}

	private void waitForLoad() throws Exception {
		final View progress = mActivity.findViewById(R.id.IMDbInfoActivity_Title_Progress);
		// The progress view goes GONE when loading ends, which is the signal every test waits on.
		idleUntil(() -> progress.getVisibility() == View.GONE);
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	@Test
	public void aSearchResultsTitleWithItsPosterAndRefreshed() throws Exception {
		open("tt0088763");
		assertEquals("Back to the Future", text(R.id.IMDbInfoActivity_Title_Text));
		String info = text(R.id.IMDbInfoActivity_IMDbViewText);
		// Each field is a label, a newline, then the value; the vote count is given as a whole
		// number.
		for (String field : new String[] { "Back to the Future (1985)", "Genre: \nAdventure, Comedy, Sci-Fi",
				"Director: \nRobert Zemeckis", "8.5/10 (1300000 votes)", "Tagline:\nThirty years in one night.",
				"Runtime: \n116min", "Plot: \nA teenager is sent thirty years into the past",
				"Link: \nhttp://imdb.com/title/tt0088763" }) {
			// The whole text is the failure message, so a mismatch shows what was rendered.
			assertTrue(info, info.contains(field));
		}
		final ImageView poster = (ImageView) mActivity.findViewById(R.id.IMDbInfoActivity_IMDbViewPoster);
		// The poster arrives after the text and is set as a CrossFadeDrawable once loaded.
		idleUntil(() -> poster.getDrawable() instanceof CrossFadeDrawable);

		// Refresh loads the title again, by its id.
		mActivity.findViewById(R.id.IMDbInfoActivity_Title_Refresh).performClick();
		// The loading screen is visible at once, before the looper runs, and hides again once
		// loading is done.
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.IMDbInfoActivity_InformationScreen).getVisibility());
		assertEquals("Loading…", text(R.id.IMDbInfoActivity_InformationScreenText));
		waitForLoad();
		assertEquals(View.GONE, mActivity.findViewById(R.id.IMDbInfoActivity_InformationScreen).getVisibility());
		assertEquals("Back to the Future", text(R.id.IMDbInfoActivity_Title_Text));
	}

	@Test
	public void aSubtitleResultsIdWithoutItsPrefix() throws Exception {
		// OpenSubtitles gives the IMDb id as digits only.
		open("0903747");
		String info = text(R.id.IMDbInfoActivity_IMDbViewText);
		assertTrue(info, info.startsWith("Title: \nBreaking Bad (2008)"));
		assertTrue(info, info.contains("9.5/10 (2100000 votes)"));
		// The bare digits still produce a link with the tt prefix.
		assertTrue(info, info.contains("http://imdb.com/title/tt0903747"));
		assertTrue(info, !info.contains("Director"));
	}
}
