/*
 * Robolectric tests that work the preferences screen through its click listeners, dialogs and
 * result intents, then check what ends up in the default SharedPreferences, the app's data folders
 * and the library database. setUp resets the library tables and builds a new activity for each
 * test. Most tests go through click, which runs a preference's listener and lets the main looper
 * settle. browse adds the round trip through a child screen: it checks which screen was launched
 * and hands back an OK result with one extra. Settings are read only after these steps, because
 * the screen writes them from listeners and dialog buttons.
 */
package afzkl.development.mVideoPlayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.GlobalApplication;
import afzkl.development.mVideoPlayer.LibraryFixture;
import afzkl.development.mVideoPlayer.database.PlaylistTable;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.dialog.AppPickerDialog;
import afzkl.development.mVideoPlayer.dialog.ColorPickerDialog;
import afzkl.development.mVideoPlayer.utils.DataFolderUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	private Application mApp;
	/**
	 * The default preferences the screen writes to; the tests read them back to see what each
	 * action stored.
	 */
	private SharedPreferences mSettings;
	/**
	 * Built with setup(), so it is created, started and resumed, with its preference hierarchy
	 * inflated, before each test runs.
	 */
	private PreferencesActivity mPrefs;

	@Before
	public void setUp() throws Exception {
		// Resets the library tables before the activity is built, so the wipe and database tests
		// start from known rows.
		LibraryFixture.resetTables();
		mApp = RuntimeEnvironment.getApplication();
		mSettings = PreferenceManager.getDefaultSharedPreferences(mApp);
		mPrefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	}

	/**
	 * Runs the preference's listener directly instead of tapping a view. The assert requires the
	 * listener to return true, which reports the click as handled.
	 */
	private void click(String key) {
		Preference preference = mPrefs.findPreference(key);
		assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
		// Runs the main looper for 100 ms, so work posted by the listener, such as showing a
		// dialog, is done before the caller inspects it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Returns the launch request so callers can check what was sent to the child screen. The
	 * result is delivered with RESULT_OK and one extra, as if the child screen had finished with
	 * that choice. For example, browse("download_path", FileBrowserActivity.class, "path",
	 * "/sdcard/subs") expects the file browser and hands back path=/sdcard/subs.
	 */
	private IntentForResult browse(String key, Class<? extends Activity> screen, String extra, String value) {
		click(key);
		IntentForResult started = shadowOf(mPrefs).getNextStartedActivityForResult();
		// Fails unless the next activity started for a result is the expected screen, compared by
		// class name.
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		// receiveResult passes the result to the activity's onActivityResult together with the
		// original request intent.
		shadowOf(mPrefs).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(extra, value));
		return started;
	}

	@Test
	public void holdsEverySettingTheAppReadsWithItsDefaults() {
		// findPreference returns null for any key missing from the inflated hierarchy, and the
		// assert then names that key in its message.
		String[] keys = { "debug_info", "adfree_key", "list_style", "download_path", "video_directories",
				"subtitle_color_v2", "widgets_color_v2", "subtitle_border_color", "subtitle_font",
				"subtitle_font_folder", "unsupported_open_with", "unsupported_file_dialog", "subtitle_encoding",
				"remove_database", "wipe_video_data", "wipe_playlist", "empty_thumb_cache", "empty_poster_cache",
				"resume_videoplayback", "show_hidden_files", "auto_mark_watched", "force_rescan", "respect_nomedia",
				"list_scroll_thumb", "shake_to_resume", "slide_sidebar", "swipe_to_seek", "swipe_speed",
				"touch_zones", "trackball_action", "enable_subtitles", "playback_complete_action",
				"clock_time_format", "pause_on_click_v2", "screen_orientation", "save_brightness",
				"haptic_feedback", "mute_all_volumes", "ff_rw_speed", "invert_volume_buttons", "video_view_mode",
				"widget_textsize", "widget_clock", "widget_elapsedtime", "widget_battery", "auto_hide_visuals",
				"subtitle_font_size", "subtitle_border", "subtitle_border_thickness", "subtitle_location" };
		for (String key : keys) {
			assertNotNull(key, mPrefs.findPreference(key));
		}
		// The screen stores its defaults, which are the code's own.
		assertEquals(25, mSettings.getInt("swipe_speed", 0));
		assertEquals(18, mSettings.getInt("subtitle_font_size", 0));
		assertEquals(40, mSettings.getInt("subtitle_border_thickness", 0));
		// Each value is read with its own typed getter, because SharedPreferences throws
		// ClassCastException when a value is read as the wrong type. The fallbacks 0 and null make
		// a missing default fail the check.
		assertEquals("1", mSettings.getString("list_style", null));
		assertEquals("Auto Detect", mSettings.getString("subtitle_encoding", null));
		assertEquals("20000", mSettings.getString("ff_rw_speed", null));
		assertEquals("24", mSettings.getString("clock_time_format", null));
		assertEquals("12", mSettings.getString("widget_textsize", null));
		assertEquals("16", mSettings.getString("subtitle_location", null));
		// The boolean fallbacks are the opposite of the expected values, so each check passes only
		// if the default was actually written.
		assertTrue(mSettings.getBoolean("resume_videoplayback", false));
		assertFalse(mSettings.getBoolean("show_hidden_files", true));
	}

	@Test
	public void videoDirectoriesComeBackFromTheirScreen() {
		// The screen sends the external storage root in the "paths" extra, and it stores the path
		// that comes back under video_directories.
		IntentForResult started = browse("video_directories", VideoDirectoriesActivity.class, "paths", "/sdcard/Movies");
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), started.intent.getStringExtra("paths"));
		assertEquals("/sdcard/Movies", mSettings.getString("video_directories", null));
	}

	@Test
	public void colourPickersStoreTheColourOnOk() {
		// Keys and their expected default colours are paired by index.
		String[] keys = { "subtitle_color_v2", "widgets_color_v2", "subtitle_border_color" };
		int[] defaults = { Color.WHITE, Color.WHITE, Color.BLACK };
		for (int i = 0; i < keys.length; i++) {
			click(keys[i]);
			// The latest dialog is the one opened by click; the cast fails if the preference
			// opened some other dialog.
			ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
			assertEquals(defaults[i], picker.getColor());
			// Nothing is stored before OK, so the picker's starting colour comes from a default
			// and not from a stored value.
			assertFalse(mSettings.contains(keys[i]));
			picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Lets work posted by the button click run before the setting is read.
			shadowOf(Looper.getMainLooper()).idle();
			// OK with the colour unchanged stores the default. The fallback 1 is neither WHITE nor
			// BLACK, so the check fails if nothing was written.
			assertEquals(defaults[i], mSettings.getInt(keys[i], 1));
		}
	}

	@Test
	public void subtitleFontFolderFromTheBrowserAndFontFromTheList() {
		IntentForResult started = browse("subtitle_font_folder", FileBrowserActivity.class, "path", "/sdcard/fonts");
		// The file browser is launched with the "mode" extra set to 0; the fallback of -1 makes
		// the check fail if the extra is missing.
		assertEquals(0, started.intent.getIntExtra("mode", -1));
		assertEquals("/sdcard/fonts", mSettings.getString("subtitle_font_folder", null));

		click("subtitle_font");
		AlertDialog fonts = ShadowAlertDialog.getLatestAlertDialog();
		// Picking the fourth entry of the font list stores "Serif".
		shadowOf(fonts).clickOnItem(3);
		assertEquals("Serif", mSettings.getString("subtitle_font", null));
	}

	@Test
	public void downloadFolderFromTheBrowserIsStoredAndShown() {
		browse("download_path", FileBrowserActivity.class, "path", "/sdcard/subs");
		assertEquals("/sdcard/subs", mSettings.getString("download_path", null));
		// The summary is updated along with the stored value, so the chosen folder shows on the
		// screen.
		assertEquals("/sdcard/subs", mPrefs.findPreference("download_path").getSummary());
	}

	@Test
	public void appForUnsupportedFilesIsPickedAndReset() {
		click("unsupported_open_with");
		// Clicking the first row of the app picker stores a package name; in this test that is the
		// app's own package.
		AppPickerDialog picker = (AppPickerDialog) ShadowDialog.getLatestDialog();
		((ListView) shadowOf(picker).getView()).performItemClick(null, 0, 0);
		assertEquals(mApp.getPackageName(), mSettings.getString("unsupported_open_with", null));

		// Once a value is set, the same preference opens an AlertDialog, and its OK button removes
		// the setting.
		click("unsupported_open_with");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mSettings.contains("unsupported_open_with"));
	}

	@Test
	public void emptyingACacheEmptiesOnlyItsFolder() throws Exception {
		// Both folders are under the app's external files area. One file goes into each, so the
		// test can show that emptying one cache leaves the other alone.
		File thumbs = DataFolderUtils.getExternalFilesDirectory(mApp, DataFolderUtils.TYPE_THUMBNAILS);
		File posters = DataFolderUtils.getExternalFilesDirectory(mApp, DataFolderUtils.TYPE_POSTERS);
		FileUtils.writeStringToFile(new File(thumbs, "a.jpg"), "thumb", "UTF-8");
		FileUtils.writeStringToFile(new File(posters, "b.jpg"), "poster", "UTF-8");

		click("empty_poster_cache");
		// Emptying the poster cache removes its file and keeps the thumbnail file.
		assertEquals(0, posters.list().length);
		assertEquals(1, thumbs.list().length);
		click("empty_thumb_cache");
		assertEquals(0, thumbs.list().length);
	}

	@Test
	public void databaseTablesAreWipedAndTheDatabaseRemoved() {
		// One row in each table for the same path, so the playlist wipe can be checked against the
		// video row it must leave alone.
		VideoTable videos = VideoTable.getInstance(mApp);
		PlaylistTable playlists = PlaylistTable.getInstance(mApp);
		videos.insert("/sdcard/Alpha.avi", 1000, true);
		playlists.insert("/sdcard/Alpha.avi", 1000, "Films");

		click("wipe_playlist");
		// The wipe reports its result in a toast whose text is the string resource.
		assertEquals(mPrefs.getString(R.string.PreferencesActivity_PlaylistTableWiped), ShadowToast.getTextOfLatestToast());
		assertEquals(0, playlists.getListOfPlaylistsAsList().size());
		assertEquals(1, videos.getDataAsList().size());

		click("wipe_video_data");
		assertEquals(0, videos.getDataAsList().size());

		// Removing the database deletes the file itself, checked at its path in the app's database
		// folder.
		click("remove_database");
		assertFalse(mApp.getDatabasePath("mVideoPlayer_database").exists());
	}

	@Test
	public void adFreeKeyNotInTheListIsRefused() {
		click("adfree_key");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.AdfreeDialog_EnterCode)).setText("not-a-key");
		// Setting the text is enough to update the status line to the invalid-key message in red,
		// before OK is pressed.
		TextView valid = (TextView) dialog.findViewById(R.id.AdfreeDialog_ValidCode);
		assertEquals(mPrefs.getString(R.string.AdfreeDialog_InvalidKey), valid.getText().toString());
		assertEquals(mPrefs.getResources().getColor(R.color.red), valid.getCurrentTextColor());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK still stores the typed text. Reloading the preferences into the application then
		// shows that the stored text does not make the app ad-free.
		assertEquals("not-a-key", mSettings.getString("adfree_key", null));
		((GlobalApplication) mApp).loadPreferences(mApp);
		assertFalse(GlobalApplication.isAdfree());
	}

	@Test
	public void changingTheListStyleAsksForARestart() {
		((ListPreference) mPrefs.findPreference("list_style")).setValue("0");
		// Setting the value directly, with no dialog, is enough for the screen to show the restart
		// toast.
		assertEquals(mPrefs.getString(R.string.Global_Information_RestartApp), ShadowToast.getTextOfLatestToast());
	}
}
