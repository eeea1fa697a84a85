/*
 * Builds the help activity and finds its three tabs by tag. The FAQ and changelog tabs are
 * activities whose web views were given HTML with a base URL; the about tab shows the name,
 * version and an about text. Each tab's content intent is built here into its own activity, so its
 * views can be inspected.
 */
package afzkl.development.mVideoPlayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.libmedia.R;

import android.content.Intent;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Test
	public void showsFaqChangelogAndAboutTabs() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ShadowTabHost tabs = shadowOf(help.getTabHost());

		// The FAQ tab's content is an intent for HelpFaqTab, and its indicator is a plain
		// TextView.
		Intent faqIntent = shadowOf(tabs.getSpecByTag("faq")).getContentAsIntent();
		assertEquals(HelpFaqTab.class.getName(), faqIntent.getComponent().getClassName());
		assertEquals("FAQ", ((TextView) shadowOf(tabs.getSpecByTag("faq")).getIndicatorAsView()).getText().toString());
		HelpFaqTab faq = Robolectric.buildActivity(HelpFaqTab.class, faqIntent).setup().get();
		// Loaded with a base URL, as loadData would read the styles' '#' as the start of a fragment.
		String page = shadowOf(faq.mWebView).getLastLoadDataWithBaseURL().data;
		// The style block follows the title, and its '#' colour is kept whole.
		assertTrue(page.contains("</title>\n<style type=\"text/css\">p{color: #dcdcdc;"));
		assertTrue(page.contains("Video directories"));

		TabSpec changelog = tabs.getSpecByTag("changelog");
		HelpChangeLogTab log = Robolectric.buildActivity(HelpChangeLogTab.class, shadowOf(changelog).getContentAsIntent()).setup().get();
		// The changelog page is checked only for its heading.
		assertTrue(shadowOf(log.mWebView).getLastLoadDataWithBaseURL().data.contains("<h1>Changelog</h1>"));

		TabSpec about = tabs.getSpecByTag("about");
		HelpAboutTab aboutTab = Robolectric.buildActivity(HelpAboutTab.class, shadowOf(about).getContentAsIntent()).setup().get();
		// The about tab fills the version, name and description into separate text views.
		assertEquals("Version 1.0", ((TextView) aboutTab.findViewById(R.id.HelpAboutTab_VersionText)).getText().toString());
		assertEquals("mVideoPlayer", ((TextView) aboutTab.findViewById(R.id.HelpAboutTab_AppName)).getText().toString());
		assertTrue(((TextView) aboutTab.findViewById(R.id.HelpAboutTab_AboutText)).getText().toString().startsWith("mVideoPlayer plays"));
	}
}
