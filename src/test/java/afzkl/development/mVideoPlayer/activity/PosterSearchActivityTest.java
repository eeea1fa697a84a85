/*
 * Tests the poster search screen end to end against the stub server. Searches are started from the
 * library's context menu, from an intent that carries a path, and from the search dialog. The
 * tests check the result list, the poster gallery and the menu on the previewed poster. Helpers
 * run the flow in order: open() waits for a search to end, openPosters() shows a result's gallery
 * and waits for the first preview, and usePoster() picks an entry from the preview's menu.
 * cached() names the downloaded copy of the selected poster, so saved files can be compared with
 * it byte for byte. showsPoster() starts a fresh library to see whether a row ended up showing a
 * poster.
 */
package afzkl.development.mVideoPlayer.activity;

import static afzkl.development.mVideoPlayer.LibraryFixture.click;
import static afzkl.development.mVideoPlayer.LibraryFixture.contextMenu;
import static afzkl.development.mVideoPlayer.LibraryFixture.dialog;
import static afzkl.development.mVideoPlayer.LibraryFixture.idleUntil;
import static afzkl.development.mVideoPlayer.LibraryFixture.pick;
import static afzkl.development.mVideoPlayer.LibraryFixture.playable;
import static afzkl.development.mVideoPlayer.LibraryFixture.press;
import static afzkl.development.mVideoPlayer.LibraryFixture.row;
import static afzkl.development.mVideoPlayer.LibraryFixture.shownList;
import static afzkl.development.mVideoPlayer.LibraryFixture.startLibrary;
import static afzkl.development.mVideoPlayer.LibraryFixture.text;
import static afzkl.development.mVideoPlayer.LibraryFixture.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.GlobalApplication;
import afzkl.development.mVideoPlayer.LibraryFixture;
import afzkl.development.mVideoPlayer.drawable.CrossFadeDrawable;
import afzkl.development.mVideoPlayer.drawable.FastBitmapDrawable;
import afzkl.development.mVideoPlayer.imageloader.BaseImageLoader;
import afzkl.development.mVideoPlayer.postersearch.PosterImage;
import afzkl.development.mVideoPlayer.utils.DataFolderUtils;
import afzkl.development.mVideoPlayer.view.Gallery3D;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PosterSearchActivityTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private GlobalApplication mApp;
	private ActivityController<PosterSearchActivity> mController;
	private PosterSearchActivity mActivity;
	private ListView mList;
	private Gallery3D mGallery;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		LibraryFixture.library(mFolder.getRoot());
		mApp = (GlobalApplication) RuntimeEnvironment.getApplication();
		// The library offers the poster search, and shows the posters, in its poster style.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("list_style", "0").commit();
		// Reloads the preferences into the application after the commit, so the new style is in
		// effect before any activity starts.
		mApp.loadPreferences(mApp);
	}

	private void open(Intent intent) throws Exception {
		mController = Robolectric.buildActivity(PosterSearchActivity.class, intent).setup();
		mActivity = mController.get();
		mList = (ListView) mActivity.findViewById(R.id.PosterSearchActivity_ListView);
		mGallery = (Gallery3D) mActivity.findViewById(R.id.PosterSearchActivity_PosterGallery);
		waitForSearch();
	}

	private void waitForSearch() throws Exception {
		final View progress = mActivity.findViewById(R.id.PosterSearchActivity_Title_Progress);
		// A GONE progress view marks the end of a search, so every open and newIntent is followed
		// by this wait.
		idleUntil(() -> progress.getVisibility() == View.GONE);
	}

	/** The poster search that the library's context menu starts for a row. */
	private Intent searchFromLibrary(String row) throws Exception {
		// Starts the library with no intent, in its normal browsing mode. The intent returned is
		// the one its menu entry starts.
		VideoListActivity library = startLibrary(null).get();
		contextMenu(shownList(library), row, mApp.getString(R.string.VideoListActivity_ContextMenu_DownloadPoster));
		return shadowOf(library).getNextStartedActivity();
	}

	private String shown(int id) {
		// Looks in the whole window, so it finds the title, the headers and the gallery header
		// alike.
		return text(mActivity.getWindow().getDecorView(), id);
	}

	/** Each result as the list shows it: title, year and number of posters. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < mList.getAdapter().getCount(); i++) {
			View row = mList.getAdapter().getView(i, null, mList);
			// Each row joins title, year and poster count, as in "Breaking Bad, 2008, 3 posters".
			rows.add(text(row, R.id.Row_VideoListActivity_Title) + ", " + text(row, R.id.Row_VideoListActivity_Row2_Text1)
					+ ", " + text(row, R.id.Row_VideoListActivity_Row2_Text2));
		}
		return rows;
	}

	/** Opens a result's posters and waits for the preview of the first. */
	private void openPosters(int position) throws Exception {
		shadowOf(mList).performItemClick(position);
		final ImageView preview = (ImageView) mActivity.findViewById(R.id.PosterSearchActivity_PreviewPoster);
		// The preview is filled asynchronously. Waiting for a drawable means usePoster and
		// cached() act on a selection that has loaded.
		idleUntil(() -> preview.getDrawable() != null);
	}

	/** A tap on the preview opens the selected poster's menu; then the entry with that text. */
	private void usePoster(String entry) throws Exception {
		mActivity.findViewById(R.id.PosterSearchActivity_PreviewPoster).performClick();
		// The preview's menu is the latest dialog, and the entry is chosen by its visible text.
		pick((AlertDialog) ShadowDialog.getLatestDialog(), entry);
	}

	private File cached() {
		// The name is the md5 of the text of the selected poster's smallest image, plus .jpg,
		// inside the posters data folder.
		return new File(DataFolderUtils.getExternalFilesDirectory(mActivity, DataFolderUtils.TYPE_POSTERS),
				BaseImageLoader.md5(((PosterImage) mGallery.getSelectedItem()).getSmallestImage().toString()) + ".jpg");
	}

	/** Whether the library shows a poster on the row, not the placeholder. */
	private boolean showsPoster(String row) throws Exception {
		VideoListActivity library = startLibrary(null).get();
		final ImageView poster = (ImageView) row(shownList(library), row).findViewById(R.id.Row_VideoListActivity_Image);
		// While it loads, the row shows the placeholder drawable that holds the loading task.
		idleUntil(() -> !(poster.getDrawable() instanceof FastBitmapDrawable));
		// Once loading is over, a CrossFadeDrawable counts as a shown poster, and anything else
		// counts as no poster.
		return poster.getDrawable() instanceof CrossFadeDrawable;
	}

	@Test
	public void aVideosPosterCopiedBesideItAndShownInTheLibrary() throws Exception {
		// The file is made through the LibraryFixture helpers video() and playable(), and its
		// library row is named without the extension.
		File video = playable(video(new File(mFolder.getRoot(), "Series"), "Breaking.Bad.S01E01.720p.mp4", 60000), 60000);
		open(searchFromLibrary("Breaking.Bad.S01E01.720p"));
		assertEquals("Posters: Breaking Bad", shown(R.id.PosterSearchActivity_Title_Text));
		assertEquals(Arrays.asList("Breaking Bad, 2008, 3 posters"), rows());
		assertEquals("Search results (1)", shown(R.id.PosterSearchActivity_ListView_Header));

		openPosters(0);
		ViewSwitcher switcher = (ViewSwitcher) mActivity.findViewById(R.id.PosterSearchActivity_SearchResultSwitcher);
		// Child 1 shows the chosen result's gallery, and child 0 is the result list.
		assertEquals(1, switcher.getDisplayedChild());
		assertEquals("Breaking Bad (3)", shown(R.id.PosterSearchActivity_GalleryHeader));
		assertEquals(3, mGallery.getAdapter().getCount());

		// "Use for" plus the file name saves the poster beside the video, under the video's base
		// name with .jpg.
		usePoster("Use for " + video.getName());
		File poster = new File(video.getParent(), "Breaking.Bad.S01E01.720p.jpg");
		assertTrue(FileUtils.contentEquals(cached(), poster));
		assertEquals("Poster saved", ShadowToast.getTextOfLatestToast());

		// A poster that is there already is overwritten only when the user says so.
		FileUtils.writeStringToFile(poster, "older poster", "UTF-8");
		// With a file already in place, the same entry asks first, and the file stays unchanged
		// until the positive button is pressed.
		usePoster("Use for " + video.getName());
		assertEquals("older poster", FileUtils.readFileToString(poster, "UTF-8"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(FileUtils.contentEquals(cached(), poster));

		// Back returns to the list.
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, switcher.getDisplayedChild());

		assertTrue(showsPoster("Breaking.Bad.S01E01.720p"));
		// Alpha got no poster, so it still shows none.
		assertFalse(showsPoster("Alpha"));
	}

	@Test
	public void aFoldersPosterFromTheFilmsJoinedByIMDbId() throws Exception {
		File folder = new File(mFolder.getRoot(), "The Matrix");
		playable(video(folder, "The.Matrix.mp4", 60000), 60000);
		// This video_listing value makes the library show the folder as the "The Matrix" row,
		// which is the row the search starts from.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("video_listing", "1").commit();
		open(searchFromLibrary("The Matrix"));
		// TMDb sends each film twice, first without its posters; the IMDb id joins the two.
		assertEquals(Arrays.asList("The Matrix, 1999, 3 posters", "The Matrix Reloaded, 2003, 2 posters",
				"The Matrix Revolutions, 2003, 2 posters"), rows());

		openPosters(0);
		usePoster("Use for The Matrix");
		// A folder's poster is saved inside it as folder.jpg.
		assertTrue(FileUtils.contentEquals(cached(), new File(folder, "folder.jpg")));
		assertTrue(showsPoster("The Matrix"));
	}

	@Test
	public void aSecondVideosSearchOffersThatVideo() throws Exception {
		File first = video(mFolder.getRoot(), "Fringe.S01E01.mp4", 60000);
		File second = video(mFolder.getRoot(), "Lakeside.Summer.mp4", 60000);
		// The second intent replaces both the query and the path in the running activity, so the
		// poster below goes beside the second video.
		open(new Intent(mApp, PosterSearchActivity.class).putExtra("query", "fringe").putExtra("path", first.getPath()));
		mController.newIntent(new Intent(mApp, PosterSearchActivity.class).putExtra("query", "lakeside")
				.putExtra("path", second.getPath()));
		waitForSearch();
		assertEquals(Arrays.asList("Lakeside Summer, 2012, 1 poster"), rows());
		// A film without an IMDb id has no IMDb info.
		mList.showContextMenuForChild(mList.getChildAt(0));
		// The result's context menu holds a single entry.
		assertEquals(1, dialog().getListView().getCount());
		// Dismissed so that the later latest-dialog lookups find the poster menu and not this one.
		dialog().dismiss();

		openPosters(0);
		usePoster("Use for Lakeside.Summer.mp4");
		assertTrue(FileUtils.contentEquals(cached(), new File(mFolder.getRoot(), "Lakeside.Summer.jpg")));
	}

	@Test
	public void bothSitesFromTheSearchDialogAndTheMenus() throws Exception {
		// From the options menu the screen opens empty; the search dialog then hands it a query.
		open(new Intent(mApp, PosterSearchActivity.class));
		assertEquals(0, mList.getAdapter().getCount());
		mController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "the"));
		waitForSearch();
		List<String> rows = rows();
		// Sorted so that the check does not depend on the order in which the results are listed.
		Collections.sort(rows);
		assertEquals(Arrays.asList("Back to the Future, 1985, 2 posters", "The Matrix Reloaded, 2003, 2 posters",
				"The Matrix Revolutions, 2003, 2 posters", "The Matrix, 1999, 3 posters", "The Simpsons, 1989, 1 poster"), rows);

		// The position is looked up in the unsorted rows, because the list's children follow the
		// adapter's order.
		int simpsons = rows().indexOf("The Simpsons, 1989, 1 poster");
		mList.showContextMenuForChild(mList.getChildAt(simpsons));
		pick((AlertDialog) ShadowDialog.getLatestDialog(), "Open in browser");
		Intent browser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://thetvdb.com/?tab=series&id=71663", browser.getDataString());
		mList.showContextMenuForChild(mList.getChildAt(simpsons));
		pick((AlertDialog) ShadowDialog.getLatestDialog(), "IMDb info");
		Intent info = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(IMDbInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("tt0096697", info.getStringExtra(IMDbInfoActivity.INTENT_IMDB_ID));

		openPosters(simpsons);
		usePoster("Open in browser");
		// For a poster, Open in browser opens the image itself; only the end of the address is
		// checked.
		assertTrue(shadowOf(mActivity).getNextStartedActivity().getDataString().endsWith("/banners/posters/71663-1.jpg"));

		// The poster for a video, then for a folder, picked in the library's picker mode.
		usePoster("Use for a video…");
		// This entry starts the library in picker mode. The library's result is handed back
		// through receiveResult, and the poster is then saved beside the picked video as
		// Alpha.jpg.
		Intent picker = shadowOf(mActivity).getNextStartedActivity();
		VideoListActivity library = startLibrary(picker).get();
		click(shownList(library), "Alpha");
		shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, shadowOf(library).getResultIntent());
		File films = new File(mFolder.getRoot(), "Films");
		assertTrue(FileUtils.contentEquals(cached(), new File(films, "Alpha.jpg")));

		usePoster("Use for a folder…");
		// The folder variant saves folder.jpg inside the folder that was picked.
		picker = shadowOf(mActivity).getNextStartedActivity();
		library = startLibrary(picker).get();
		click(shownList(library), "Films");
		shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, shadowOf(library).getResultIntent());
		assertTrue(FileUtils.contentEquals(cached(), new File(films, "folder.jpg")));

		// Menu item 1 is expected to clear the poster cache, which leaves the posters folder
		// empty.
		shadowOf(mActivity).clickMenuItem(1);
		assertEquals(0, DataFolderUtils.getExternalFilesDirectory(mActivity, DataFolderUtils.TYPE_POSTERS).list().length);
	}
}
