/*
 * Stores preferences, runs the application's onCreate, and checks three things: that the list
 * style and the debug flag land in static fields, that an invalid ad-free key leaves the app not
 * ad-free, and that an activity's ad view then has a request.
 */
package afzkl.development.mVideoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.activity.HelpActivity;
import afzkl.development.mVideoPlayer.classes.ThemeUtils;

import android.preference.PreferenceManager;

import com.google.ads.AdView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalApplicationTest {

	/**
	 * The default handler as it was before the test, so it can be put back afterwards and no
	 * handler set during the test carries into later tests.
	 */
	private final Thread.UncaughtExceptionHandler mPrevious = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(mPrevious);
	}

	@Test
	public void startLoadsSettingsAndShowsAdsWithoutValidKey() throws Exception {
		GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
		// commit writes the values before onCreate runs, so onCreate reads these rather than
		// defaults.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("list_style", "0")
				.putBoolean("debug_info", true).putString("adfree_key", "not-a-key").commit();

		app.onCreate();

		assertEquals(0, ThemeUtils.listStyle);
		assertTrue(GlobalApplication.mPrintDebugInfo);
		assertFalse(GlobalApplication.isAdfree());

		AdView ad = (AdView) Robolectric.buildActivity(HelpActivity.class).setup().get().findViewById(R.id.adView);
		// The request field is private and is read by reflection; a non-null value means an ad was
		// requested, because the key was rejected.
		Field request = AdView.class.getDeclaredField("mRequest");
		request.setAccessible(true);
		assertNotNull(request.get(ad));
	}
}
