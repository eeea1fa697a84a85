/*
 * Robolectric tests of the subtitle screen and its three tabs: search results, a feed of the
 * latest subtitles, and the zips already downloaded. setUp starts StubServer, keeps the base
 * address it returns and resets the library tables. The config's shadows let the platform's own
 * tab code run and parse XML with the JDK's SAX parser. Static helpers drive the UI: column reads
 * row texts, tap opens a row's context menu and picks an entry, option runs the options menu, and
 * choose ticks a language and confirms. zip and video build files on disk and rows in the video
 * table. Results, feeds and downloads finish in the background, so tests wait with idleUntil
 * before checking them.
 */
package afzkl.development.mVideoPlayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static afzkl.development.mVideoPlayer.LibraryFixture.dialog;
import static afzkl.development.mVideoPlayer.LibraryFixture.idleUntil;
import static afzkl.development.mVideoPlayer.LibraryFixture.pick;
import static afzkl.development.mVideoPlayer.LibraryFixture.press;
import static afzkl.development.mVideoPlayer.LibraryFixture.shownList;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.LibraryFixture;
import afzkl.development.mVideoPlayer.database.VideoCursor;
import afzkl.development.mVideoPlayer.database.VideoTable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import stubserver.StubServer;

/**
 * The four shadows listed in Config replace Robolectric's defaults for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SubtitleSearchActivityTest.RealTabActivity.class, SubtitleSearchActivityTest.RealTabHost.class,
		SubtitleSearchActivityTest.RealTabSpec.class, SubtitleSearchActivityTest.JdkXml.class })
public class SubtitleSearchActivityTest {

	/**
	 * Robolectric's own TabActivity and TabHost shadows are fakes, with a TabHost of their own and
	 * no tab content. These replace them and implement nothing, so the platform's code runs.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Empty like the two shadows above, so TabSpec also runs the platform's own code.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** The platform's Xml.parse runs on the native expat library, which Robolectric lacks: the JDK's parser does its work. */
	@Implements(Xml.class)
	public static class JdkXml {
		/**
		 * Has the same signature as the platform's Xml.parse, so Robolectric calls it in its
		 * place.
		 */
		@Implementation
		protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// Namespace awareness makes the reader pass local names and namespace URIs to the
				// handler's element callbacks.
				factory.setNamespaceAware(true);
				XMLReader reader = factory.newSAXParser().getXMLReader();
				InputSource source = new InputSource(in);
				// Xml.Encoding names use underscores, such as UTF_8 or ISO_8859_1, while
				// InputSource takes charset names with hyphens, such as UTF-8.
				source.setEncoding(encoding.name().replace('_', '-'));
				reader.setContentHandler(handler);
				reader.parse(source);
			} catch (ParserConfigurationException e) {
				// A parser setup failure is wrapped, because the method declares only IOException
				// and SAXException.
				throw new SAXException(e);
			}
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// The base address StubServer.start returns; expected links are built from it, and the source
	// property is set back to it after a test changes it.
	private String base;
	// The folder under external storage where downloads are saved and where the downloaded tab
	// looks for zips.
	private File downloads;

	@Before
	public void setUp() throws Exception {
		base = StubServer.start();
		LibraryFixture.resetTables();
		// Files created by earlier tests in this folder are not removed here.
		downloads = new File(Environment.getExternalStorageDirectory(), "download/subtitles");
	}

	/** The texts of one view in each row that the list shows. */
	static List<String> column(ListView list, int id) throws Exception {
		// A condition that is already true makes this call a settle step before the rows are read.
		idleUntil(() -> true);
		List<String> texts = new ArrayList<String>();
		// Only rows that currently have child views are read, so a long list yields only its
		// laid-out rows.
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(LibraryFixture.text(list.getChildAt(i), id));
		return texts;
	}

	// Returns the resource id the row's icon drawable was created from, for comparison with a flag
	// drawable id; position indexes child views, not adapter items.
	static int flag(ListView list, int position, int id) {
		return shadowOf(((ImageView) list.getChildAt(position).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static List<String> items(AlertDialog dialog) {
		List<String> items = new ArrayList<String>();
		// Reads entries through the list's adapter, so entries that are off screen are counted
		// too, unlike in column.
		for (int i = 0; i < dialog.getListView().getCount(); i++)
			items.add(dialog.getListView().getItemAtPosition(i).toString());
		return items;
	}

	/** Taps a row, which opens its context menu, and picks the entry with that text. */
	static void tap(ListView list, int position, String entry) throws Exception {
		idleUntil(() -> true);
		// The position is passed as both the position and the id of the click.
		list.performItemClick(list.getChildAt(position), position, position);
		pick(dialog(), entry);
	}

	/** Opens the options menu and picks the entry with that text. */
	static void option(Activity activity, int title) throws Exception {
		// A new RoboMenu is filled by onPrepareOptionsMenu, and titles are compared with the
		// resolved string. If nothing matches, the test fails with that title as its message.
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
				activity.onOptionsItemSelected(menu.getItem(i));
				idleUntil(() -> true);
				return;
			}
		}
		fail(activity.getString(title));
	}

	/** Ticks an entry of the shown language filter and presses OK. */
	static void choose(String language) throws Exception {
		pick(dialog(), language);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	static void tab(SubtitleSearchActivity activity, int index) throws Exception {
		// Clicks the tab's indicator view, so the switch goes through the platform's tab host
		// code; the tests use index 1 for the latest feed and 2 for the downloaded files.
		activity.getTabWidget().getChildTabViewAt(index).performClick();
		idleUntil(() -> true);
	}

	static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/** The screen as a video's context menu opens it: a search for the title, for that video. */
	static SubtitleSearchActivity search(String query, String videoPath) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SubtitleSearchActivity.class);
		i.putExtra(SubtitleSearchActivity.INTENT_EXTRA_QUERY, query);
		i.putExtra(SubtitleSearchActivity.INTENT_EXTRA_VIDEO, videoPath);
		// setup() creates, starts and resumes the activity, so its search starts from the intent's
		// extras as soon as it opens.
		return Robolectric.buildActivity(SubtitleSearchActivity.class, i).setup().get();
	}

	// Arguments alternate entry name and text, so zip(f, "a.srt", "a") gives one entry a.srt
	// containing "a". An odd count throws ArrayIndexOutOfBoundsException on the missing text. The
	// parent folders are created first.
	static File zip(File file, String... namesAndTexts) throws IOException {
		file.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			out.putNextEntry(new ZipEntry(namesAndTexts[i]));
			out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
		}
		out.close();
		return file;
	}

	/** A video in the library's table. */
	File video(String name) throws IOException {
		// Each video gets a new folder of its own, so the folder query in hasSubtitle finds only
		// this video and paired files are written beside it.
		File video = new File(tmp.newFolder(), name);
		// The file gets 100 zero bytes, so it exists with content.
		FileUtils.writeByteArrayToFile(video, new byte[100]);
		VideoTable.getInstance(RuntimeEnvironment.getApplication()).insert(video.getPath(), -1, true);
		return video;
	}

	// Queries the table for the video's folder and reads the subtitle column of the row whose path
	// matches exactly; 1 means a subtitle is recorded. A video missing from the table ends in an
	// AssertionError.
	static boolean hasSubtitle(File video) {
		VideoCursor c = VideoTable.getInstance(RuntimeEnvironment.getApplication())
				.getVideosInFolder(FilenameUtils.getFullPath(video.getPath()), 0, true, 0);
		int column = c.getColumnIndex(VideoTable.COLUMN_SUBTITLE);
		while (c.moveToNext()) {
			if (c.getString(c.getColumnIndex(VideoTable.COLUMN_PATH)).equals(video.getPath())) {
				boolean has = c.getInt(column) == 1;
				c.close();
				return has;
			}
		}
		throw new AssertionError(video + " is not in the library");
	}

	@Test
	public void opensFromAVideoTheLibraryMenuAndTheSearchDialog() throws Exception {
		LibraryFixture.library(tmp.getRoot());
		LibraryFixture.video(new File(tmp.getRoot(), "Films"), "Back to the Future.mp4", 60000);
		VideoListActivity library = LibraryFixture.startLibrary(null).get();
		// Choosing the subtitle search entry only records the start intent; the next line replays
		// it into a new activity, because Robolectric does not start activities by itself.
		LibraryFixture.contextMenu(shownList(library), "Back to the Future",
				library.getString(R.string.VideoListActivity_ContextMenu_SearchForSubtitle));
		SubtitleSearchActivity fromVideo = Robolectric.buildActivity(SubtitleSearchActivity.class,
				shadowOf(library).getNextStartedActivity()).setup().get();
		ListView found = list(fromVideo, R.id.SubtitleSearchActivity_SubtitleSearchListView);
		// Opened from a video, the screen searches at once for the video's title, shows three tabs
		// and lists one matching file.
		idleUntil(() -> found.getCount() == 1);
		assertEquals(3, fromVideo.getTabWidget().getTabCount());
		assertEquals(Arrays.asList("back.to.the.future.eng.srt"), column(found, R.id.SubtitleSearchActivity_Row_FileName));

		// Opened from the options menu, the screen has no query, so its list stays empty until a
		// search intent arrives through newIntent, which calls onNewIntent.
		option(library, R.string.Global_OptionsMenu_SubtitleSearch);
		ActivityController<SubtitleSearchActivity> fromMenu = Robolectric.buildActivity(SubtitleSearchActivity.class,
				shadowOf(library).getNextStartedActivity()).setup();
		ListView list = list(fromMenu.get(), R.id.SubtitleSearchActivity_SubtitleSearchListView);
		assertEquals(0, list.getCount());
		fromMenu.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "breaking bad"));
		idleUntil(() -> list.getCount() == 1);
		assertEquals(Arrays.asList("Breaking.Bad.S01E01.720p.HDTV.x264"), column(list, R.id.SubtitleSearchActivity_Row_Title));
	}

	@Test
	public void searchesByTitleInTheStoredLanguage() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("sub_search_language", "swe").commit();
		// The stored language code "swe" is used for the search, and the row shows the language
		// name and the Swedish flag.
		ListView list = list(search("The Matrix", null), R.id.SubtitleSearchActivity_SubtitleSearchListView);
		idleUntil(() -> list.getCount() == 1);
		assertEquals(Arrays.asList("The.Matrix.1999.720p.BluRay.x264"), column(list, R.id.SubtitleSearchActivity_Row_Title));
		assertEquals(Arrays.asList("Swedish"), column(list, R.id.SubtitleSearchActivity_Row_Language));
		assertEquals(Arrays.asList("the.matrix.swe.srt"), column(list, R.id.SubtitleSearchActivity_Row_FileName));
		assertEquals(R.drawable.ic_flag_swedish, flag(list, 0, R.id.SubtitleSearchActivity_Row_Icon));
	}

	@Test
	public void languageFilterIsStoredAndSearchesAgain() throws Exception {
		SubtitleSearchActivity activity = search("The Matrix", null);
		ListView list = list(activity, R.id.SubtitleSearchActivity_SubtitleSearchListView);
		// With no stored language, the search returns two results.
		idleUntil(() -> list.getCount() == 2);

		option(activity, R.string.Global_OptionsMenu_LanguageFilter);
		// The filter's first entry is All.
		assertEquals("All", items(dialog()).get(0));
		choose("English");
		idleUntil(() -> list.getCount() == 1);
		assertEquals(Arrays.asList("English"), column(list, R.id.SubtitleSearchActivity_Row_Language));
		// Choosing English stores its three-letter code and runs the search again, which leaves
		// one result.
		assertEquals("eng", PreferenceManager.getDefaultSharedPreferences(activity).getString("sub_search_language", null));
	}

	@Test
	public void latestTabShowsTheFeedOfTheChosenLanguage() throws Exception {
		// Built with no intent, so the search tab stays empty and the test works only on the feed.
		SubtitleSearchActivity activity = Robolectric.buildActivity(SubtitleSearchActivity.class).setup().get();
		ListView list = list(activity, R.id.SubtitleSearchActivity_LatestSubtitlesListView);
		tab(activity, 1);
		idleUntil(() -> list.getCount() == 3);
		assertEquals(Arrays.asList("Breaking.Bad.S01E01.720p.HDTV.x264", "The.Matrix.1999.720p.BluRay.x264",
				"Back.to.the.Future.1985.DVDRip.XviD"), column(list, R.id.subtitleRelease));
		assertEquals(Arrays.asList("English", "English", "English"), column(list, R.id.subtitle_language_text));
		assertEquals(R.drawable.ic_flag_english, flag(list, 0, R.id.language_icon));

		// Select language picks the feed's language; switching to Swedish reloads the list with
		// the single Swedish item and its flag.
		option(activity, R.string.Global_OptionsMenu_SelectLanguage);
		choose("Swedish");
		idleUntil(() -> list.getCount() == 1);
		assertEquals(Arrays.asList("Swedish"), column(list, R.id.subtitle_language_text));
		assertEquals(R.drawable.ic_flag_swedish, flag(list, 0, R.id.language_icon));
	}

	@Test
	public void latestTabShowsFeedItemsWithoutAKnownLanguage() throws Exception {
		// A feed file under the temporary root; the system property below points the subtitle
		// source at the root through a file: URL.
		File feed = new File(tmp.getRoot(), "rss/0/english");
		// The expected columns show how titles are split: "English - A.Release" gives English and
		// A.Release, a title with no dash gives an empty language and the whole title, and
		// "Klingon - B.Release" shows the unknown word in lower case.
		FileUtils.writeStringToFile(feed, "<rss><channel>"
				+ "<item><title>English - A.Release</title><link>l/subs/1/</link><description>d</description></item>"
				+ "<item><title>No.Dash.Release</title><link>l/subs/2/</link><description>d</description></item>"
				+ "<item><title>Klingon - B.Release</title><link>l/subs/3/</link><description>d</description></item>"
				+ "</channel></rss>", "UTF-8");
		System.setProperty("mvideoplayer.subtitlesource", "file:" + tmp.getRoot().getPath());
		try {
			SubtitleSearchActivity activity = Robolectric.buildActivity(SubtitleSearchActivity.class).setup().get();
			ListView list = list(activity, R.id.SubtitleSearchActivity_LatestSubtitlesListView);
			tab(activity, 1);
			idleUntil(() -> list.getCount() == 3);
			assertEquals(Arrays.asList("A.Release", "No.Dash.Release", "B.Release"), column(list, R.id.subtitleRelease));
			assertEquals(Arrays.asList("English", "", "klingon"), column(list, R.id.subtitle_language_text));
		} finally {
			System.setProperty("mvideoplayer.subtitlesource", base);
		}
	}

	@Test
	public void downloadsASearchResultAndAFeedItemIntoTheDownloadFolder() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("sub_search_language", "swe").commit();
		// The stored language narrows the search to the one Swedish result.
		SubtitleSearchActivity activity = search("The Matrix", null);
		ListView results = list(activity, R.id.SubtitleSearchActivity_SubtitleSearchListView);
		idleUntil(() -> results.getCount() == 1);

		tap(results, 0, "Download");
		File zip = new File(downloads, "The.Matrix.1999.720p.BluRay.x264.zip");
		// The toast names the zip, which is saved in the download folder as the release name plus
		// .zip.
		idleUntil(() -> ("Download complete:\n" + zip.getPath()).equals(ShadowToast.getTextOfLatestToast()));
		// Takes the ProgressDialog from all shown dialogs and waits for it to close, so the
		// download has finished before the zip is opened.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof ProgressDialog).findFirst().get();
		idleUntil(() -> !progress.isShowing());
		assertNotNull(new ZipFile(zip).getEntry("the.matrix.swe.srt"));

		ListView latest = list(activity, R.id.SubtitleSearchActivity_LatestSubtitlesListView);
		tab(activity, 1);
		idleUntil(() -> latest.getCount() == 3);
		// The first feed item is downloaded the same way, into a zip named after its release.
		tap(latest, 0, "Download");
		File feedZip = new File(downloads, "Breaking.Bad.S01E01.720p.HDTV.x264.zip");
		idleUntil(() -> ("Download complete:\n" + feedZip.getPath()).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(new ZipFile(feedZip).getEntry("breaking.bad.s01e01.eng.srt"));
	}

	@Test
	public void imdbInfoOfASearchResultAndOfAFeedItem() throws Exception {
		SubtitleSearchActivity activity = search("Back to the Future", null);
		ListView results = list(activity, R.id.SubtitleSearchActivity_SubtitleSearchListView);
		idleUntil(() -> results.getCount() == 1);
		// The info entry starts IMDbInfoActivity with the id taken from the search result; the
		// feed item's entry below does the same with that item's id.
		tap(results, 0, "IMDb info");
		Intent info = shadowOf((Activity) activity).getNextStartedActivity();
		assertEquals(IMDbInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("0088763", info.getStringExtra("imdb_id"));

		ListView latest = list(activity, R.id.SubtitleSearchActivity_LatestSubtitlesListView);
		tab(activity, 1);
		idleUntil(() -> latest.getCount() == 3);
		tap(latest, 0, "IMDb info");
		assertEquals("0903747", shadowOf((Activity) activity).getNextStartedActivity().getStringExtra("imdb_id"));
	}

	@Test
	public void feedItemOpensInTheBrowser() throws Exception {
		SubtitleSearchActivity activity = Robolectric.buildActivity(SubtitleSearchActivity.class).setup().get();
		ListView latest = list(activity, R.id.SubtitleSearchActivity_LatestSubtitlesListView);
		tab(activity, 1);
		idleUntil(() -> latest.getCount() == 3);
		// The second feed item's link is viewed with ACTION_VIEW: the server base, the item's subs
		// path and its release name.
		tap(latest, 1, "Open in browser");
		Intent view = shadowOf((Activity) activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(base + "/subs/2/The.Matrix.1999.720p.BluRay.x264", view.getDataString());
	}

	@Test
	public void downloadedTabListsZipsNewestFirstAndDeletesThem() throws Exception {
		// Modification times are set explicitly so the newer file lists first. "new.ZIP" shows
		// that the extension check ignores case, and notes.txt shows that other files are left
		// out.
		zip(new File(downloads, "old.zip"), "a.srt", "a").setLastModified(1000000L);
		zip(new File(downloads, "new.ZIP"), "b.srt", "b").setLastModified(2000000L);
		FileUtils.writeStringToFile(new File(downloads, "notes.txt"), "not a zip", "UTF-8");
		SubtitleSearchActivity activity = Robolectric.buildActivity(SubtitleSearchActivity.class).setup().get();
		ListView list = list(activity, R.id.SubtitleSearchActivity_DownloadedSubtitlesListView);
		tab(activity, 2);
		assertEquals(Arrays.asList("new.ZIP", "old.zip"), column(list, R.id.Row_Directory_Browser_FileName));

		// Delete file removes the top row and its file on disk.
		tap(list, 0, "Delete file");
		assertEquals(Arrays.asList("old.zip"), column(list, R.id.Row_Directory_Browser_FileName));
		assertFalse(new File(downloads, "new.ZIP").exists());

		// Delete all also removes a zip added after the tab was filled, and it leaves the text
		// file.
		zip(new File(downloads, "other.zip"), "c.srt", "c");
		option(activity, R.string.Global_OptionsMenu_DeleteAll);
		assertEquals(0, list.getCount());
		assertEquals(Arrays.asList("notes.txt"), Arrays.asList(downloads.list()));
	}

	@Test
	public void pairsAZipWithTheVideoItWasSearchedFor() throws Exception {
		File video = video("The Matrix.avi");
		assertFalse(hasSubtitle(video));
		// The zip holds one subtitle and an .nfo file. The .nfo is not offered as a choice, so the
		// subtitle is paired without a question.
		zip(new File(downloads, "matrix.zip"), "The.Matrix.1999.srt", "1\n00:00:01,000 --> 00:00:02,000\nHello\n", "info.nfo", "x");
		SubtitleSearchActivity activity = search("The Matrix", video.getPath());
		ListView list = list(activity, R.id.SubtitleSearchActivity_DownloadedSubtitlesListView);
		tab(activity, 2);

		tap(list, 0, "Pair with The Matrix.avi");
		// The subtitle is renamed after the video, keeps its own .srt extension and is written
		// beside the video, and the table then records a subtitle.
		File subtitle = new File(video.getParentFile(), "The Matrix.srt");
		assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHello\n", FileUtils.readFileToString(subtitle, "UTF-8"));
		assertEquals("Subtitle paired with the video", ShadowToast.getTextOfLatestToast());
		assertTrue(hasSubtitle(video));
	}

	@Test
	public void asksBeforeOverwritingAndWhichFileOfSeveral() throws Exception {
		File video = video("film.mkv");
		// An existing film.srt beside the video makes the screen ask before it overwrites.
		File old = new File(video.getParentFile(), "film.srt");
		FileUtils.writeStringToFile(old, "old", "UTF-8");
		zip(new File(downloads, "film.zip"), "film.en.srt", "english", "film.sv.sub", "swedish");
		SubtitleSearchActivity activity = search("film", video.getPath());
		ListView list = list(activity, R.id.SubtitleSearchActivity_DownloadedSubtitlesListView);
		tab(activity, 2);

		tap(list, 0, "Pair with film.mkv");
		assertEquals("The video already has a subtitle. Overwrite it?", shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		// After OK, both subtitle entries of the zip are offered as choices.
		assertEquals(Arrays.asList("film.en.srt", "film.sv.sub"), items(dialog()));
		pick(dialog(), "film.sv.sub");
		// Picking the .sub writes film.sub, so the old .srt, which has a different extension,
		// stays as it was.
		assertEquals("swedish", FileUtils.readFileToString(new File(video.getParentFile(), "film.sub"), "UTF-8"));
		assertEquals("old", FileUtils.readFileToString(old, "UTF-8"));
	}

	@Test
	public void pairsWithAVideoChosenInTheLibrary() throws Exception {
		LibraryFixture.library(tmp.getRoot());
		File alpha = new File(tmp.getRoot(), "Films/Alpha.mp4");
		zip(new File(downloads, "alpha.zip"), "alpha.srt", "alpha");
		SubtitleSearchActivity activity = Robolectric.buildActivity(SubtitleSearchActivity.class).setup().get();
		ListView list = list(activity, R.id.SubtitleSearchActivity_DownloadedSubtitlesListView);
		tab(activity, 2);

		// With no video in the intent, pairing asks the library for one through an activity
		// started for a result.
		tap(list, 0, "Pair with a video…");
		Intent picker = shadowOf((Activity) activity).peekNextStartedActivityForResult().intent;
		VideoListActivity library = LibraryFixture.startLibrary(picker).get();
		LibraryFixture.click(shownList(library), "Alpha");
		// The library's result code and intent are handed back to the subtitle screen, which
		// writes Alpha.srt beside the video and records it in the table.
		shadowOf((Activity) activity).receiveResult(picker, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
		assertEquals("alpha", FileUtils.readFileToString(new File(tmp.getRoot(), "Films/Alpha.srt"), "UTF-8"));
		assertTrue(hasSubtitle(alpha));
	}

	@Test
	public void preferencesFromTheMenuAndHomeCloses() throws Exception {
		SubtitleSearchActivity activity = Robolectric.buildActivity(SubtitleSearchActivity.class).setup().get();
		option(activity, R.string.Global_OptionsMenu_Preferences);
		assertEquals(PreferencesActivity.class.getName(),
				shadowOf((Activity) activity).getNextStartedActivity().getComponent().getClassName());
		// The Home view in the title bar finishes the screen.
		activity.findViewById(R.id.SubtitleSearchActivity_Title_Home).performClick();
		assertTrue(activity.isFinishing());
	}
}
