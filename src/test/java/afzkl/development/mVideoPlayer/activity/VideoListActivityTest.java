/*
 * Exercises the video library screen end to end under Robolectric, on a library that
 * LibraryFixture builds in a temporary folder holding Films/Alpha.mp4, Films/Beta.mp4 and
 * Series/Gamma.S01E02.avi. Preferences are written before the activity starts, so its first load
 * sees them. The tests act through clicks, context menus, dialogs, the back key, touches and
 * sensor events. They then wait with idleUntil for background loads before checking row texts,
 * stored preferences, VideoTable and PlaylistTable contents, files on disk and the intents the
 * screen starts.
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
import static afzkl.development.mVideoPlayer.LibraryFixture.titles;
import static afzkl.development.mVideoPlayer.LibraryFixture.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.LibraryFixture;
import afzkl.development.mVideoPlayer.database.PlaylistTable;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.dialog.MediaDialog;
import afzkl.development.mVideoPlayer.dialog.WhatIsNewDialog;
import afzkl.development.mVideoPlayer.imageloader.BaseImageLoader;
import afzkl.development.mVideoPlayer.utils.DataFolderUtils;
import afzkl.development.mVideoPlayer.view.HorizontalSlideLayout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

	/**
	 * A JUnit rule, so the folder exists before setUp runs and is removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context app;
	private SharedPreferences prefs;
	/**
	 * These are the files the fixture creates. Tests compare them with intent extras and check
	 * whether they exist after a rename or delete.
	 */
	private File alpha, beta, gamma;

	@Before
	public void setUp() throws Exception {
		// The library is built before any activity starts, so the first scan finds it.
		LibraryFixture.library(tmp.getRoot());
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		alpha = new File(tmp.getRoot(), "Films/Alpha.mp4");
		beta = new File(tmp.getRoot(), "Films/Beta.mp4");
		gamma = new File(tmp.getRoot(), "Series/Gamma.S01E02.avi");
	}

	/**
	 * Passing a null intent gives a plain launch, not one of the picker modes tested at the end.
	 */
	private VideoListActivity start() throws Exception {
		return startLibrary(null).get();
	}

	/**
	 * A thumbnail's name is the md5 of the video's full path plus ".jpg". A renamed video's
	 * thumbnail must therefore move to the hash of its new path, which the rename test checks.
	 */
	private File thumb(File video) {
		return new File(DataFolderUtils.getExternalFilesDirectory(app, DataFolderUtils.TYPE_THUMBNAILS),
				BaseImageLoader.md5(video.getPath()) + ".jpg");
	}

	/**
	 * getNextStartedActivity takes intents off the shadow's queue, so successive calls return the
	 * activities in the order they were started.
	 */
	private Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void scannedVideosAreListedWithTheirThumbnails() throws Exception {
		ListView list = shownList(start());
		// Titles drop only the last extension: "Gamma.S01E02.avi" is listed as "Gamma.S01E02".
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma.S01E02"), titles(list));
		View b = row(list, "Beta");
		assertEquals("0hr 2min", text(b, R.id.Row_VideoListActivity_Row2_Text1));
		assertEquals(app.getString(R.string.VideoListActivity_ListView_SubtitleYes), text(b, R.id.Row_VideoListActivity_Row2_Text2));
		assertEquals(app.getString(R.string.VideoListActivity_ListView_PlayFromBeginning), text(b, R.id.Row_VideoListActivity_Row3));
		// Row4 joins the extension and the size in bytes with " | ".
		assertEquals("mp4 | 36 bytes", text(b, R.id.Row_VideoListActivity_Row4));
		assertEquals(app.getString(R.string.VideoListActivity_ListView_SubtitleNo),
				text(row(list, "Alpha"), R.id.Row_VideoListActivity_Row2_Text2));
		// The device's player can't open Gamma: its duration comes from the file's header.
		assertEquals("0hr 0min", text(row(list, "Gamma.S01E02"), R.id.Row_VideoListActivity_Row2_Text1));
		// Thumbnails are written in the background; the wait ends once both files exist and are
		// non-empty.
		idleUntil(() -> thumb(alpha).length() > 0 && thumb(beta).length() > 0);
	}

	@Test
	public void foldersOpenAndCloseAndTheModeIsKept() throws Exception {
		// "1" lists folders instead of videos; the mode switch later stores "0" for the flat list.
		prefs.edit().putString("video_listing", "1").commit();
		final VideoListActivity a = start();
		assertEquals(Arrays.asList("Films", "Series"), titles(shownList(a)));
		// A folder row counts its videos: Films holds Alpha and Beta.
		assertEquals("2 videos", text(row(shownList(a), "Films"), R.id.Row_VideoListActivity_Row2_Text2));

		click(shownList(a), "Films");
		idleUntil(() -> titles(shownList(a)).equals(Arrays.asList("Alpha", "Beta")));
		TextSwitcher title = (TextSwitcher) a.findViewById(R.id.VideoListActivity_Title_TextSwitcher);
		assertEquals("Films", ((TextView) title.getCurrentView()).getText().toString());

		// Back inside a folder is consumed (it returns true) and returns to the folder list
		// instead of leaving the screen.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idleUntil(() -> titles(shownList(a)).equals(Arrays.asList("Films", "Series")));

		((ViewGroup) a.findViewById(R.id.VideoListActivity_ComboButton_ListMode)).getChildAt(0).performClick();
		// The first child of the list-mode button brings back all three videos and stores "0".
		idleUntil(() -> titles(shownList(a)).size() == 3);
		assertEquals("0", prefs.getString("video_listing", null));
	}

	@Test
	public void filtersShowTheUnfinishedAndTheUnwatched() throws Exception {
		final VideoListActivity a = start();
		// Alpha gets 1 and Beta gets 5000 in different columns. The filter results below show the
		// effect: filter 1 keeps only Beta, and filter 2 hides Alpha but keeps Beta and Gamma.
		VideoTable.getInstance(app).update(null, 1, -1, -1, -1, false, alpha.getPath());
		VideoTable.getInstance(app).update(null, -1, 5000, -1, -1, false, beta.getPath());
		ViewGroup filter = (ViewGroup) a.findViewById(R.id.VideoListActivity_ComboButton_Filter);

		filter.getChildAt(1).performClick();
		idleUntil(() -> titles(shownList(a)).equals(Arrays.asList("Beta")));
		filter.getChildAt(2).performClick();
		idleUntil(() -> titles(shownList(a)).equals(Arrays.asList("Beta", "Gamma.S01E02")));
		filter.getChildAt(0).performClick();
		idleUntil(() -> titles(shownList(a)).size() == 3);
	}

	@Test
	public void sortOrderIsAppliedAndStored() throws Exception {
		final VideoListActivity a = start();
		Spinner sort = (Spinner) a.findViewById(R.id.VideoListActivity_Spinner_Sort);
		// The spinner position is used as the order constant itself, so ORDER_BY_DURATION_DESC is
		// both the selection index and the stored "order_by" value.
		assertEquals(8, sort.getCount());
		sort.setSelection(VideoTable.ORDER_BY_DURATION_DESC);
		// Beta is longer than Alpha, and Gamma's zero duration puts it last.
		idleUntil(() -> titles(shownList(a)).equals(Arrays.asList("Beta", "Alpha", "Gamma.S01E02")));
		assertEquals(VideoTable.ORDER_BY_DURATION_DESC, prefs.getInt("order_by", 0));
	}

	@Test
	public void reloadScansAgainShowingItsProgress() throws Exception {
		final VideoListActivity a = start();
		// Delta appears only after the first scan, so only the reload can find it.
		playable(video(new File(tmp.getRoot(), "Films"), "Delta.mp4", 90000), 90000);
		a.findViewById(R.id.VideoListActivity_Title_Reload).performClick();
		idleUntil(() -> titles(shownList(a)).contains("Delta"));
		// After the reload, the progress text still reads "(4 / 4)": four files counted out of
		// four.
		assertEquals(app.getString(R.string.Global_Information_Loading) + "\n(4 / 4)",
				((TextView) a.findViewById(R.id.VideoListActivity_Loading_Progress)).getText().toString());
	}

	@Test
	public void reloadWhileTheStorageIsUnmountedKeepsItsVideos() throws Exception {
		final VideoListActivity a = start();
		// With storage unmounted the reload stops with a toast and keeps the listed entries, so
		// Gamma stays even though its folder is gone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		FileUtils.deleteDirectory(gamma.getParentFile());
		a.findViewById(R.id.VideoListActivity_Title_Reload).performClick();
		idleUntil(() -> app.getString(R.string.VideoListActivity_ErrorMessage_NoSDcard).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma.S01E02"), titles(shownList(a)));
	}

	/**
	 * Moves from x=10 to x=280 in 40-pixel steps at a fixed y and timestamp, then idles so the
	 * layout can react.
	 */
	private void swipeRight(View v) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		for (int x = 40; x <= 280; x += 40) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 300, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 280, 300, 0));
		idleUntil(() -> true);
	}

	@Test
	public void sidebarOpensFromTheMenuAndBySwipeWhereAllowed() throws Exception {
		// With "slide_sidebar" off, a swipe leaves page 1 (the list). The menu item then opens
		// page 0 (the sidebar).
		prefs.edit().putBoolean("slide_sidebar", false).commit();
		ActivityController<VideoListActivity> c = startLibrary(null);
		VideoListActivity a = c.get();
		HorizontalSlideLayout slide = (HorizontalSlideLayout) a.findViewById(R.id.VideoListActivity_SlideLayout);
		swipeRight(slide);
		assertEquals(1, slide.getCurrentPage());

		// onPrepareOptionsMenu fills the RoboMenu; the item is found by its title and selected as
		// a tap would.
		Menu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(app.getString(R.string.Global_OptionsMenu_ShowSidebar))) {
				a.onOptionsItemSelected(menu.getItem(i));
			}
		}
		assertEquals(0, slide.getCurrentPage());
		// Back first closes an open sidebar and is consumed.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, slide.getCurrentPage());

		prefs.edit().putBoolean("slide_sidebar", true).commit();
		// The pause and resume make the activity pick up the changed preference; after that, a
		// swipe opens the sidebar.
		c.pause().resume();
		swipeRight(slide);
		assertEquals(0, slide.getCurrentPage());
	}

	@Test
	public void playsTheListAsItsQueueAndResumesAfterwards() throws Exception {
		VideoListActivity a = start();
		// A click queues the whole shown list and starts at the clicked row: Beta is index 1 of
		// [Alpha, Beta, Gamma].
		click(shownList(a), "Beta");
		Intent play = nextStarted(a);
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(Arrays.asList(alpha.getPath(), beta.getPath(), gamma.getPath()), play.getStringArrayListExtra("video_paths"));
		assertEquals(1, play.getIntExtra("index_start", -1));
		assertEquals(0, play.getIntExtra("resume_from", -1));

		// The player stores where it stopped and returns; the list shows the resume point.
		VideoTable.getInstance(app).update(null, -1, 5000, -1, -1, true, beta.getPath());
		// Returning a result reloads the list, and Beta's row shows 5000 ms as "0min 5sec".
		shadowOf(a).receiveResult(play, Activity.RESULT_OK, new Intent());
		idleUntil(() -> text(row(shownList(a), "Beta"), R.id.Row_VideoListActivity_Row3)
				.equals(app.getString(R.string.VideoListActivity_ListView_Resume) + " 0min 5sec"));
		click(shownList(a), "Beta");
		// The stored position is now passed as resume_from instead of 0.
		assertEquals(5000, nextStarted(a).getIntExtra("resume_from", -1));
	}

	/**
	 * Gives Beta a stored 5000 ms position, then applies filter 1, so the list holds Beta alone.
	 */
	private VideoListActivity startWithBetaResumable() throws Exception {
		VideoListActivity a = start();
		VideoTable.getInstance(app).update(null, -1, 5000, -1, -1, true, beta.getPath());
		((ViewGroup) a.findViewById(R.id.VideoListActivity_ComboButton_Filter)).getChildAt(1).performClick();
		idleUntil(() -> titles(shownList(a)).equals(Arrays.asList("Beta")));
		return a;
	}

	@Test
	public void playFromTheBeginning() throws Exception {
		VideoListActivity a = startWithBetaResumable();
		// Play-from-beginning queues only that video, with resume_from 0 despite the stored 5000.
		contextMenu(shownList(a), "Beta", app.getString(R.string.VideoListActivity_ContextMenu_PlayFromBeginning));
		Intent play = nextStarted(a);
		assertEquals(Arrays.asList(beta.getPath()), play.getStringArrayListExtra("video_paths"));
		assertEquals(0, play.getIntExtra("resume_from", -1));
	}

	@Test
	public void clearTheResumePoint() throws Exception {
		final VideoListActivity a = startWithBetaResumable();
		contextMenu(shownList(a), "Beta", app.getString(R.string.VideoListActivity_ContextMenu_ClearResumePoint));
		// Once its resume point is cleared, Beta no longer passes filter 1, so the list becomes
		// empty.
		idleUntil(() -> titles(shownList(a)).isEmpty());
	}

	@Test
	public void markWatchedAndUnmark() throws Exception {
		final VideoListActivity a = start();
		contextMenu(shownList(a), "Alpha", app.getString(R.string.VideoListActivity_ContextMenu_MarkAsWatched));
		idleUntil(() -> text(row(shownList(a), "Alpha"), R.id.Row_VideoListActivity_Row3)
				.equals(app.getString(R.string.VideoListActivity_ListView_MarkedWatched)));
		contextMenu(shownList(a), "Alpha", app.getString(R.string.VideoListActivity_ContextMenu_Unmark));
		idleUntil(() -> text(row(shownList(a), "Alpha"), R.id.Row_VideoListActivity_Row3)
				.equals(app.getString(R.string.VideoListActivity_ListView_PlayFromBeginning)));
	}

	@Test
	public void addToANewPlaylistThenToTheExistingOne() throws Exception {
		VideoListActivity a = start();
		contextMenu(shownList(a), "Alpha", app.getString(R.string.VideoListActivity_ContextMenu_AddToPlaylist));
		// Item 0 creates a playlist. Its name box is prefilled with the new-playlist label plus "
		// 1".
		pick(dialog(), 0);
		String name = ((EditText) dialog().findViewById(R.id.NewPlaylistDialog_EnterName)).getText().toString();
		assertEquals(app.getString(R.string.VideoListActivity_Dialog_Item_NewPlaylist) + " 1", name);
		press(AlertDialog.BUTTON_POSITIVE);

		contextMenu(shownList(a), "Beta", app.getString(R.string.VideoListActivity_ContextMenu_AddToPlaylist));
		// Item 1 is now the playlist just made, so Beta is appended after Alpha.
		pick(dialog(), 1);
		assertEquals(Arrays.asList(alpha.getPath(), beta.getPath()), PlaylistTable.getInstance(app).getPlaylistAsList(name));

		// The name is checked as it is stored, trimmed
		contextMenu(shownList(a), "Gamma.S01E02", app.getString(R.string.VideoListActivity_ContextMenu_AddToPlaylist));
		pick(dialog(), 0);
		((EditText) dialog().findViewById(R.id.NewPlaylistDialog_EnterName)).setText(name + " ");
		// The trimmed name matches the existing playlist, so the positive button stays disabled.
		assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
	}

	@Test
	public void searchesStartWithTheVideo() throws Exception {
		// With list_style "0" loaded into the application, the query for "Gamma.S01E02" is
		// "Gamma".
		prefs.edit().putString("list_style", "0").commit();
		((afzkl.development.mVideoPlayer.GlobalApplication) app).loadPreferences(app);
		VideoListActivity a = start();
		contextMenu(shownList(a), "Gamma.S01E02", app.getString(R.string.VideoListActivity_ContextMenu_SearchOnIMDb));
		Intent imdb = nextStarted(a);
		assertEquals(IMDbSearchActivity.class.getName(), imdb.getComponent().getClassName());
		assertEquals("Gamma", imdb.getStringExtra("query"));

		contextMenu(shownList(a), "Alpha", app.getString(R.string.VideoListActivity_ContextMenu_SearchForSubtitle));
		Intent subtitles = nextStarted(a);
		assertEquals(SubtitleSearchActivity.class.getName(), subtitles.getComponent().getClassName());
		assertEquals("Alpha", subtitles.getStringExtra("query"));
		// The subtitle search also receives the video's full path.
		assertEquals(alpha.getPath(), subtitles.getStringExtra("video_path"));

		contextMenu(shownList(a), "Alpha", app.getString(R.string.VideoListActivity_ContextMenu_DownloadPoster));
		Intent poster = nextStarted(a);
		assertEquals(PosterSearchActivity.class.getName(), poster.getComponent().getClassName());
		assertEquals("Alpha", poster.getStringExtra("query"));
		assertEquals(alpha.getPath(), poster.getStringExtra("path"));
	}

	@Test
	public void renameWarnsOfANewExtensionAndTakesTheFilesBesideAlong() throws Exception {
		final VideoListActivity a = start();
		File bookmarks = new File(tmp.getRoot(), "Films/Alpha.bkm");
		FileUtils.writeStringToFile(bookmarks, "", "UTF-8");
		// The thumbnail must exist before the rename for the test to prove that the rename moves
		// it.
		idleUntil(() -> thumb(alpha).exists());

		contextMenu(shownList(a), "Alpha", app.getString(R.string.VideoListActivity_ContextMenu_RenameVideo));
		((EditText) dialog().findViewById(R.id.EditTextDialog_TextBox)).setText("Alpha 2.mkv");
		// A new extension is not applied at once: the first OK opens a confirmation naming "mp4"
		// and "mkv", and the second OK confirms it.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.VideoListActivity_Dialog_ChangeExtension, "mp4", "mkv"),
				((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		press(AlertDialog.BUTTON_POSITIVE);

		File renamed = new File(tmp.getRoot(), "Films/Alpha 2.mkv");
		assertTrue(renamed.exists());
		assertFalse(alpha.exists());
		// The bookmark file sharing Alpha's base name is renamed along with it.
		assertTrue(new File(tmp.getRoot(), "Films/Alpha 2.bkm").exists());
		assertTrue(thumb(renamed).exists());
		idleUntil(() -> titles(shownList(a)).contains("Alpha 2"));
	}

	@Test
	public void deleteRemovesTheVideoAndTheFilesBeside() throws Exception {
		final VideoListActivity a = start();
		// Waiting for the thumbnail lets the test prove that the delete removes it.
		idleUntil(() -> thumb(beta).exists());
		contextMenu(shownList(a), "Beta", app.getString(R.string.VideoListActivity_ContextMenu_DeleteVideo));
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(beta.exists());
		assertFalse(new File(tmp.getRoot(), "Films/Beta.srt").exists());
		assertFalse(thumb(beta).exists());
		idleUntil(() -> titles(shownList(a)).equals(Arrays.asList("Alpha", "Gamma.S01E02")));
	}

	@Test
	public void propertiesAndOpenWith() throws Exception {
		VideoListActivity a = start();
		contextMenu(shownList(a), "Alpha", app.getString(R.string.VideoListActivity_ContextMenu_Properties));
		// Properties opens a MediaDialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof MediaDialog);

		contextMenu(shownList(a), "Alpha", app.getString(R.string.VideoListActivity_ContextMenu_OpenWith));
		Intent chooser = nextStarted(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Open-with wraps a view intent that carries a file URI and a MIME type taken from the
		// extension.
		assertEquals(Uri.parse("file://" + alpha.getPath()), view.getData());
		assertEquals("video/mp4", view.getType());
	}

	@Test
	public void unsupportedFileCanBePlayedHereFromNowOn() throws Exception {
		VideoListActivity a = start();
		click(shownList(a), "Gamma.S01E02");
		// Gamma is not played directly: the first click asks about it as an unsupported file.
		assertEquals(app.getString(R.string.VideoListActivity_Dialog_Title_UnsupportedFile),
				shadowOf(dialog()).getTitle().toString());
		((CheckBox) dialog().findViewById(R.id.CheckBoxDialog_CheckBox)).setChecked(true);
		// The negative button plays it here anyway, from index 2. The checked box stores
		// "unsupported_file_dialog" as false, so the next click goes straight to the player.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, nextStarted(a).getIntExtra("index_start", -1));
		assertFalse(prefs.getBoolean("unsupported_file_dialog", true));

		click(shownList(a), "Gamma.S01E02");
		assertEquals(VideoPlayerActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	/**
	 * Depth-first search that returns the first ListView in the view tree, or null if there is
	 * none. Used to reach the app list inside a dialog.
	 */
	private ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	@Test
	public void unsupportedFileOpensWithTheAppChosenAndRemembered() throws Exception {
		VideoListActivity a = start();
		click(shownList(a), "Gamma.S01E02");
		((CheckBox) dialog().findViewById(R.id.CheckBoxDialog_CheckBox)).setChecked(true);
		// The positive button shows the app list. Because the box is checked, the package of the
		// picked app is stored in "unsupported_open_with".
		press(AlertDialog.BUTTON_POSITIVE);
		ListView apps = findList(dialog().getWindow().getDecorView());
		apps.performItemClick(null, 0, 0);
		Intent chosen = nextStarted(a);
		assertEquals(Uri.parse("file://" + gamma.getPath()), chosen.getData());
		assertEquals(chosen.getPackage(), prefs.getString("unsupported_open_with", null));

		// After onResume, the next click sends ACTION_VIEW to the stored package.
		a.onResume();
		click(shownList(a), "Gamma.S01E02");
		Intent again = nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, again.getAction());
		assertEquals(chosen.getPackage(), again.getPackage());
	}

	@Test
	public void folderMenuAddsAllToAPlaylist() throws Exception {
		prefs.edit().putString("video_listing", "1").commit();
		VideoListActivity a = start();
		// Dialogs already shown are counted first, so the wait looks only for the two new ones.
		final int shown = ShadowDialog.getShownDialogs().size();
		contextMenu(shownList(a), "Films", app.getString(R.string.VideoListActivity_ContextMenu_AddAllToPlaylist));
		// The menu, then the playlists once the folder's videos are read.
		idleUntil(() -> ShadowDialog.getShownDialogs().size() == shown + 2);
		pick(dialog(), 0);
		// Item 0 is a new playlist; the positive button accepts the default " 1" name.
		press(AlertDialog.BUTTON_POSITIVE);
		// The table is read once the task has told that the videos are added, as it closes the table
		final String added = app.getResources().getQuantityString(R.plurals.VideoListActivity_Information_VideosAddedToPlaylist, 2, 2);
		// The toast uses the plural for 2, the number of videos in Films.
		idleUntil(() -> added.equals(ShadowToast.getTextOfLatestToast()));
		String name = app.getString(R.string.VideoListActivity_Dialog_Item_NewPlaylist) + " 1";
		assertEquals(2, PlaylistTable.getInstance(app).getPlaylistAsList(name).size());
	}

	@Test
	public void folderMenuMarksItsVideosWatched() throws Exception {
		prefs.edit().putString("video_listing", "1").commit();
		VideoListActivity a = start();
		contextMenu(shownList(a), "Series", app.getString(R.string.VideoListActivity_ContextMenu_MarkFolderWatched));
		// After Series is marked watched, the hide-watched query still returns Films' two videos.
		Cursor unwatched = VideoTable.getInstance(app).getAllVideos(0, false, VideoTable.FILTER_HIDE_WATCHED);
		assertEquals(2, unwatched.getCount());
	}

	@Test
	public void folderMenuRenamesTheFolder() throws Exception {
		prefs.edit().putString("video_listing", "1").commit();
		final VideoListActivity a = start();
		contextMenu(shownList(a), "Films", app.getString(R.string.VideoListActivity_ContextMenu_RenameFolder));
		((EditText) dialog().findViewById(R.id.EditTextDialog_TextBox)).setText("Movies");
		press(AlertDialog.BUTTON_POSITIVE);
		// The rename moves the directory on disk, and the list is read again as Movies and Series.
		assertTrue(new File(tmp.getRoot(), "Movies/Alpha.mp4").exists());
		idleUntil(() -> titles(shownList(a)).equals(Arrays.asList("Movies", "Series")));
	}

	@Test
	public void folderMenuDeletesItsVideos() throws Exception {
		prefs.edit().putString("video_listing", "1").commit();
		final VideoListActivity a = start();
		contextMenu(shownList(a), "Films", app.getString(R.string.VideoListActivity_ContextMenu_DeleteFolder));
		press(AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> titles(shownList(a)).equals(Arrays.asList("Series")));
		assertFalse(alpha.exists());
		assertFalse(beta.exists());
	}

	@Test
	public void folderMenuSearchesPosters() throws Exception {
		prefs.edit().putString("video_listing", "1").putString("list_style", "0").commit();
		((afzkl.development.mVideoPlayer.GlobalApplication) app).loadPreferences(app);
		VideoListActivity a = start();
		contextMenu(shownList(a), "Films", app.getString(R.string.VideoListActivity_ContextMenu_DownloadPoster));
		Intent poster = nextStarted(a);
		assertEquals(PosterSearchActivity.class.getName(), poster.getComponent().getClassName());
		assertEquals("Films", poster.getStringExtra("query"));
		// A folder's path is passed with a trailing "/", and its name becomes the query.
		assertEquals(new File(tmp.getRoot(), "Films").getPath() + "/", poster.getStringExtra("path"));
	}

	@Test
	public void pickerReturnsTheChosenVideoOrFolder() throws Exception {
		// Mode 1 picks a video and sends the "id" extra back in the result; mode 2 picks a folder.
		Intent pickVideo = new Intent().putExtra("selection_mode", 1).putExtra("id", 7);
		VideoListActivity a = startLibrary(pickVideo).get();
		click(shownList(a), "Beta");
		// A pick finishes the screen at once with RESULT_OK and the chosen path.
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(beta.getPath(), shadowOf(a).getResultIntent().getStringExtra("path"));
		assertEquals(7, shadowOf(a).getResultIntent().getIntExtra("id", 0));

		a = startLibrary(pickVideo).get();
		contextMenu(shownList(a), "Alpha", app.getString(R.string.VideoListActivity_ContextMenu_Select));
		assertEquals(alpha.getPath(), shadowOf(a).getResultIntent().getStringExtra("path"));

		a = startLibrary(new Intent().putExtra("selection_mode", 2)).get();
		click(shownList(a), "Series");
		assertEquals(new File(tmp.getRoot(), "Series").getPath() + "/", shadowOf(a).getResultIntent().getStringExtra("path"));
	}

	/** The device's media store: it scans a file into a content URI. */
	public static class MediaScannerStandIn extends ContentProvider {
		/**
		 * Ignores its arguments and returns a Bundle holding a fixed content URI under
		 * EXTRA_STREAM; the other operations return null, 0 or true.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/video/media/7"));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void pickReturnsTheContentUri() throws Exception {
		// Registered under the media store's authority, so the picker's calls to the media store
		// reach the class above.
		Robolectric.setupContentProvider(MediaScannerStandIn.class, MediaStore.AUTHORITY);
		final VideoListActivity a = startLibrary(new Intent(Intent.ACTION_PICK)).get();
		click(shownList(a), "Alpha");
		// With ACTION_PICK the result's data is the content URI from the provider, not the path.
		// It arrives asynchronously, so the test waits for the finish.
		idleUntil(() -> a.isFinishing());
		assertEquals(Uri.parse("content://media/external/video/media/7"), shadowOf(a).getResultIntent().getData());
	}

	@Test
	public void shakeResumesTheLastPlayedVideo() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before the start so the activity can find it.
		shadowOf(sensors).addSensor(accelerometer);
		VideoListActivity a = start();
		VideoTable.getInstance(app).update(null, -1, 5000, -1, -1, true, beta.getPath());

		shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 30, 30, 30 }).build());
		Intent play = nextStarted(a);
		assertEquals(new ArrayList<String>(Arrays.asList(beta.getPath())), play.getStringArrayListExtra("video_paths"));
		assertEquals(5000, play.getIntExtra("resume_from", -1));
	}

	@Test
	public void whatIsNewShowsOnceForAVersion() throws Exception {
		start();
		assertTrue(ShadowDialog.getLatestDialog() instanceof WhatIsNewDialog);
		// reset clears the shadow's record of dialogs; the second start must not show the dialog
		// again.
		ShadowDialog.reset();
		start();
		assertFalse(ShadowDialog.getLatestDialog() instanceof WhatIsNewDialog);
	}

	@Test
	public void crashReportsAreOfferedByMail() throws Exception {
		// A ".stacktrace" file in the files folder makes the start offer a report.
		File report = new File(app.getFilesDir(), "stack-1.stacktrace");
		FileUtils.writeStringToFile(report, "java.lang.RuntimeException", "UTF-8");
		VideoListActivity a = start();
		// The crash dialog opened before the what's new dialog.
		AlertDialog offer = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(app.getString(R.string.CrashReporterClass_Dialog_Title), shadowOf(offer).getTitle().toString());
		// Accepting the offer starts an ACTION_SEND chooser and deletes the report.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> true);
		Intent chooser = nextStarted(a);
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertFalse(report.exists());
	}
}
