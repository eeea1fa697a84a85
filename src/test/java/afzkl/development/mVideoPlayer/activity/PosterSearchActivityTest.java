package afzkl.development.mVideoPlayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.classes.VideoFileUtils;
import afzkl.development.mVideoPlayer.imageloader.BaseImageLoader;
import afzkl.development.mVideoPlayer.postersearch.PosterImage;
import afzkl.development.mVideoPlayer.utils.DataFolderUtils;
import afzkl.development.mVideoPlayer.view.Gallery3D;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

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

	private PosterSearchActivity mActivity;
	private ListView mList;
	private Gallery3D mGallery;
	private ViewSwitcher mSwitcher;

	@Before
	public void startServer() throws Exception {
		StubServer.start();
	}

	private static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(condition.call());
	}

	private void open(Intent intent) throws Exception {
		mActivity = Robolectric.buildActivity(PosterSearchActivity.class, intent).setup().get();
		mList = (ListView) mActivity.findViewById(R.id.PosterSearchActivity_ListView);
		mGallery = (Gallery3D) mActivity.findViewById(R.id.PosterSearchActivity_PosterGallery);
		mSwitcher = (ViewSwitcher) mActivity.findViewById(R.id.PosterSearchActivity_SearchResultSwitcher);
		waitForSearch();
	}

	private void waitForSearch() throws Exception {
		final View progress = mActivity.findViewById(R.id.PosterSearchActivity_Title_Progress);
		idleUntil(() -> progress.getVisibility() == View.GONE);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Each result as the list shows it: title, year and number of posters. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < mList.getAdapter().getCount(); i++) {
			View row = mList.getAdapter().getView(i, null, mList);
			rows.add(text(row, R.id.Row_VideoListActivity_Title) + ", " + text(row, R.id.Row_VideoListActivity_Row2_Text1)
					+ ", " + text(row, R.id.Row_VideoListActivity_Row2_Text2));
		}
		return rows;
	}

	/** Opens a result's posters and waits for the preview of the first. */
	private void openPosters(int position) throws Exception {
		shadowOf(mList).performItemClick(position);
		final ImageView preview = (ImageView) mActivity.findViewById(R.id.PosterSearchActivity_PreviewPoster);
		idleUntil(() -> preview.getDrawable() != null);
	}

	/** A tap on the preview opens the selected poster's menu; then the entry with that text. */
	private void usePoster(String entry) throws Exception {
		mActivity.findViewById(R.id.PosterSearchActivity_PreviewPoster).performClick();
		pick(entry);
	}

	private void pick(String entry) throws Exception {
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (entry.equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(null, i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(entry + " is not in the menu");
	}

	private File cached(PosterImage poster) {
		return new File(DataFolderUtils.getExternalFilesDirectory(mActivity, DataFolderUtils.TYPE_POSTERS),
				BaseImageLoader.md5(poster.getSmallestImage().toString()) + ".jpg");
	}

	@Test
	public void aVideosPosterFoundAndCopiedBesideIt() throws Exception {
		File video = new File(mFolder.newFolder("Series"), "Breaking.Bad.S01E01.720p.mkv");
		FileUtils.writeByteArrayToFile(video, new byte[64]);
		// As the library's context menu starts it for a video.
		open(new Intent(RuntimeEnvironment.getApplication(), PosterSearchActivity.class)
				.putExtra("query", VideoFileUtils.decodeFilename(video.getPath())).putExtra("path", video.getPath()));
		assertEquals("Posters: Breaking Bad", text(mActivity.getWindow().getDecorView(), R.id.PosterSearchActivity_Title_Text));
		assertEquals(Arrays.asList("Breaking Bad, 2008, 3 posters"), rows());
		assertEquals("Search results (1)", text(mActivity.getWindow().getDecorView(), R.id.PosterSearchActivity_ListView_Header));

		openPosters(0);
		assertEquals(1, mSwitcher.getDisplayedChild());
		assertEquals("Breaking Bad (3)", text(mActivity.getWindow().getDecorView(), R.id.PosterSearchActivity_GalleryHeader));
		assertEquals(3, mGallery.getAdapter().getCount());

		usePoster("Use for " + video.getName());
		File poster = new File(video.getParent(), "Breaking.Bad.S01E01.720p.jpg");
		File cached = cached((PosterImage) mGallery.getSelectedItem());
		assertTrue(FileUtils.contentEquals(cached, poster));
		assertEquals("Poster saved", ShadowToast.getTextOfLatestToast());

		// Back returns to the list.
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, mSwitcher.getDisplayedChild());
	}

	@Test
	public void aFoldersPosterFromTheFilmsJoinedByIMDbId() throws Exception {
		File folder = mFolder.newFolder("The Matrix");
		// As the library's context menu starts it for a folder.
		open(new Intent(RuntimeEnvironment.getApplication(), PosterSearchActivity.class)
				.putExtra("query", folder.getName()).putExtra("path", folder.getPath()));
		// TMDb sends each film twice, first without its posters; the IMDb id joins the two.
		assertEquals(Arrays.asList("The Matrix, 1999, 3 posters", "The Matrix Reloaded, 2003, 2 posters",
				"The Matrix Revolutions, 2003, 2 posters"), rows());

		openPosters(0);
		usePoster("Use for The Matrix");
		assertTrue(FileUtils.contentEquals(cached((PosterImage) mGallery.getSelectedItem()), new File(folder, "folder.jpg")));
	}

	@Test
	public void bothSitesFromTheSearchDialogAndTheMenus() throws Exception {
		ActivityController<PosterSearchActivity> controller = Robolectric.buildActivity(PosterSearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PosterSearchActivity.class)).setup();
		mActivity = controller.get();
		mList = (ListView) mActivity.findViewById(R.id.PosterSearchActivity_ListView);
		mGallery = (Gallery3D) mActivity.findViewById(R.id.PosterSearchActivity_PosterGallery);
		// From the options menu the screen opens empty; the search dialog then hands it a query.
		assertEquals(0, mList.getAdapter().getCount());
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "the"));
		waitForSearch();
		List<String> rows = rows();
		Collections.sort(rows);
		assertEquals(Arrays.asList("Back to the Future, 1985, 2 posters", "The Matrix Reloaded, 2003, 2 posters",
				"The Matrix Revolutions, 2003, 2 posters", "The Matrix, 1999, 3 posters", "The Simpsons, 1989, 1 poster"), rows);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int simpsons = rows().indexOf("The Simpsons, 1989, 1 poster");
		mList.showContextMenuForChild(mList.getChildAt(simpsons));
		pick("Open in browser");
		Intent browser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://thetvdb.com/?tab=series&id=71663", browser.getDataString());
		mList.showContextMenuForChild(mList.getChildAt(simpsons));
		pick("IMDb info");
		Intent info = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(IMDbInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("tt0096697", info.getStringExtra(IMDbInfoActivity.INTENT_IMDB_ID));

		openPosters(simpsons);
		usePoster("Open in browser");
		assertTrue(shadowOf(mActivity).getNextStartedActivity().getDataString().endsWith("/banners/posters/71663-1.jpg"));

		// The poster for a video picked in the library's picker mode, which hands back the
		// extras it was given and the video's path.
		PosterImage poster = (PosterImage) mGallery.getSelectedItem();
		File video = new File(mFolder.newFolder("Simpsons"), "Simpsons.avi");
		FileUtils.writeByteArrayToFile(video, new byte[64]);
		usePoster("Use for a video…");
		Intent picker = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(VideoListActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(1, picker.getIntExtra("selection_mode", 0));
		shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtras(picker).putExtra("path", video.getPath()));
		assertTrue(FileUtils.contentEquals(cached(poster), new File(video.getParent(), "Simpsons.jpg")));
		usePoster("Use for a folder…");
		picker = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(2, picker.getIntExtra("selection_mode", 0));
		shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtras(picker).putExtra("path", video.getParent()));
		assertTrue(FileUtils.contentEquals(cached(poster), new File(video.getParent(), "folder.jpg")));

		shadowOf(mActivity).clickMenuItem(1);
		assertEquals(0, DataFolderUtils.getExternalFilesDirectory(mActivity, DataFolderUtils.TYPE_POSTERS).list().length);
	}
}
