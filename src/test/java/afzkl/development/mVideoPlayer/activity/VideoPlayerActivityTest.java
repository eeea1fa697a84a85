/*
 * Robolectric tests drive VideoPlayerActivity through intents, touches, keys, menu items and
 * dialogs, then check the player, its views, the preferences and the database rows it leaves
 * behind. Each clip is a small file in a temporary folder whose duration is registered with
 * ShadowMediaPlayer, and play() starts the activity and keeps its controller in mController so
 * later lifecycle steps reach the newest activity. Simulated time moves only when idle() advances
 * the main looper, so every check on seeks, timers or hidden widgets follows an idle call. setUp
 * resets the VideoTable singleton before any test touches the database.
 */
package afzkl.development.mVideoPlayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.database.DatabaseHelper;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.dialog.MediaStoreProvider;
import afzkl.development.mVideoPlayer.provider.VideoProvider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
	/**
	 * Holds the clips and the .srt and .bkm files written beside them, which the activity finds by
	 * the clip's folder and base name; JUnit gives each test a fresh folder.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private Context mContext;
	/**
	 * Path of the 600000 ms clip made in setUp, which the elapsed-time widget shows as 10:00.
	 */
	private String mClip;
	/**
	 * Replaced by every play call, so pause, resume and configuration changes act on the last
	 * activity started.
	 */
	private ActivityController<VideoPlayerActivity> mController;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		// The table is a singleton; each test has its own application and database
		Field instance = VideoTable.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// 600000 ms is ten minutes, long enough for the 20000 ms seeks and the 240000 ms bookmark
		// used below.
		mClip = video("clip.mp4", 600000);
	}

	/**
	 * Writes 2048 zero bytes so the file exists, then registers a MediaInfo with the given
	 * duration and a preparation delay of 0 under that path, so the shadow player prepares it on
	 * the next looper pass.
	 */
	private String video(String name, int duration) throws Exception {
		File file = new File(mFolder.getRoot(), name);
		FileUtils.writeByteArrayToFile(file, new byte[2048]);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
		return file.getPath();
	}

	/**
	 * Only Boolean and String values are handled; any other type reaches the String cast and
	 * throws. commit writes at once, so an activity started next reads the value.
	 */
	private void pref(String key, Object value) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		if (value instanceof Boolean)
			e.putBoolean(key, (Boolean) value);
		else
			e.putString(key, (String) value);
		e.commit();
	}

	/**
	 * Advances the main looper clock by ms and runs every message that falls due, including
	 * delayed hide and repeat timers.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private VideoPlayerActivity play(Intent intent) {
		// setup runs create, start, postCreate, resume and makes the activity visible; the idle(0)
		// that follows runs messages posted during start-up, such as the zero-delay preparation of
		// the clip.
		mController = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
		idle(0);
		return mController.get();
	}

	/**
	 * Builds the extras a library launch reads: the path list, the playlist flag, start index 0
	 * and the resume position in ms.
	 */
	private Intent library(boolean playlist, int resume, String... paths) {
		ArrayList<String> list = new ArrayList<String>();
		for (String p : paths)
			list.add(p);
		return new Intent(mContext, VideoPlayerActivity.class).putExtra("video_paths", list)
				.putExtra("is_playlist", playlist).putExtra("index_start", 0).putExtra("resume_from", resume);
	}

	private static void touch(Activity a, int action, float x, float y, long down) {
		// Every event of one gesture must share the same down time; eventTime is taken fresh, and
		// the event goes back to the pool after dispatch.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void key(Activity a, int code) {
		// Sends a down then an up, since some handlers act on one and some on the other.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** The switcher shows its text in one of its two children. */
	private boolean informs(VideoPlayerActivity a, int text) {
		// Returns true once either child matches, so a message still held by the child that is not
		// on screen also counts.
		for (int i = 0; i < a.mInformationWidget.getChildCount(); i++)
			if (((TextView) a.mInformationWidget.getChildAt(i)).getText().toString().equals(mContext.getString(text)))
				return true;
		return false;
	}

	private static void complete(VideoPlayerActivity a) {
		// For the 600000 ms clip this seeks to 599500, and the 1000 ms idle carries playback past
		// the end so the completion handling runs.
		a.mVideo.seekTo(a.mVideo.getDuration() - 500);
		idle(1000);
	}

	/** Runs the main looper until the subtitle view shows the text; parsing runs on its own thread. */
	private static String subtitle(VideoPlayerActivity a, String text) throws InterruptedException {
		// At most 200 rounds of a 10 ms sleep plus 10 ms of looper time, about 2 s of real time;
		// the text is returned whatever it is, so a timeout shows the actual text in the
		// assertion.
		for (int i = 0; i < 200 && !a.mSubtitleView.getText().toString().equals(text); i++) {
			Thread.sleep(10);
			idle(10);
		}
		return a.mSubtitleView.getText().toString();
	}

	/**
	 * Columns are 0 resume_position, 1 marked_watched and 2 last_played; the caller closes the
	 * cursor, and the getters fail if the path has no row.
	 */
	private Cursor row(String path) {
		Cursor c = new DatabaseHelper(mContext).getReadableDatabase()
				.rawQuery("SELECT resume_position, marked_watched, last_played FROM table_videos WHERE path=?", new String[] { path });
		c.moveToFirst();
		return c;
	}

	@Test
	public void playsTheLibraryVideoFromItsResumePoint() {
		VideoPlayerActivity a = play(library(false, 42000, mClip));
		assertTrue(a.mVideo.isPlaying());
		// The resume_from extra of 42000 becomes the start position, and the seek bar max equals
		// the 600000 ms duration.
		assertEquals(42000, a.mVideo.getCurrentPosition());
		assertEquals(600000, a.mVideoSeekBar.getMax());
		assertEquals("clip.mp4", a.mVideoNameView.getText().toString());
		assertEquals("1 of 1", a.mVideoCountView.getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void playsAFileAMediaStoreVideoOrAStreamThatAnotherAppSends() throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(mClip)), "video/mp4");
		// The file URI must reach this activity through its manifest filter before the test sends
		// it explicitly.
		assertEquals(VideoPlayerActivity.class.getName(),
				mContext.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		VideoPlayerActivity a = play(view.setClassName(mContext, VideoPlayerActivity.class.getName()));
		assertTrue(a.mVideo.isPlaying());
		assertEquals("clip.mp4", a.mVideoNameView.getText().toString());

		// The fake media store provider is given the clip's path, and the content URI for row 7
		// must resolve to it.
		MediaStoreProvider.PATH = mClip;
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		a = play(new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7"), mContext, VideoPlayerActivity.class));
		assertEquals(mClip, a.mVideoPaths.get(0));
		assertTrue(a.mVideo.isPlaying());

		String stream = "http://localhost/movies/My%20Clip.mp4";
		// A 300000 ms stream with a 100 ms preparation delay, so the loading message shows until
		// idle(200) lets it prepare; the %20 in the URI is shown as a space in the title.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(300000, 100));
		a = play(new Intent(Intent.ACTION_VIEW, Uri.parse(stream), mContext, VideoPlayerActivity.class));
		assertTrue(informs(a, R.string.Global_Information_Loading));
		idle(200);
		assertTrue(a.mVideo.isPlaying());
		assertEquals("My Clip.mp4", a.mVideoNameView.getText().toString());
	}

	@Test
	public void playsALiveFolderRowFromItsPosition() {
		// The row URI is the provider's content URI, the inserted id and then 30000, which becomes
		// the start position; getType supplies the MIME type the intent filter matches on.
		int id = VideoTable.getInstance(mContext).insert(mClip, 600000, true);
		Uri row = Uri.parse(VideoProvider.Videos.CONTENT_URI + "/" + id + "/30000");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(row, mContext.getContentResolver().getType(row));
		assertEquals(VideoPlayerActivity.class.getName(),
				mContext.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		VideoPlayerActivity a = play(view.setClassName(mContext, VideoPlayerActivity.class.getName()));
		assertEquals("clip.mp4", a.mVideoNameView.getText().toString());
		assertEquals(30000, a.mVideo.getCurrentPosition());
	}

	@Test
	public void aRotationKeepsThePlayerGoing() {
		VideoPlayerActivity a = play(library(false, 42000, mClip));
		Configuration rotated = new Configuration(a.getResources().getConfiguration());
		// Flips portrait and landscape; the controller keeps the same instance only when the
		// activity handles the change itself rather than being recreated.
		rotated.orientation = rotated.orientation == Configuration.ORIENTATION_PORTRAIT
				? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		mController.configurationChange(rotated);
		assertTrue(mController.get() == a);
		assertTrue(a.mVideo.isPlaying());
	}

	@Test
	public void anIntentWithoutVideoShowsAnErrorAndCloses() {
		// No extras and no data: the activity shows the bad URI toast and finishes.
		VideoPlayerActivity a = play(new Intent(mContext, VideoPlayerActivity.class));
		assertTrue(a.isFinishing());
		assertEquals(mContext.getString(R.string.VideoPlayerActivity_Error_BadURI), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savesTheResumePointLastPlayedAndWatchedMark() {
		// The row must exist before play so that pausing updates it.
		VideoTable.getInstance(mContext).insert(mClip, 600000, true);
		VideoPlayerActivity a = play(library(false, 0, mClip));
		// After 5000 ms of playback, pausing stores 5000 as the resume point and a non-zero
		// last_played time.
		idle(5000);
		mController.pause();
		Cursor c = row(mClip);
		assertEquals(5000, c.getInt(0));
		assertTrue(c.getLong(2) > 0);
		c.close();

		mController.resume();
		a.mPlayPauseButton.performClick();
		complete(a);
		assertTrue(a.isFinishing());
		mController.pause();
		c = row(mClip);
		// Once the video plays to its end the resume point goes back to 0 and the watched flag
		// becomes 1.
		assertEquals(0, c.getInt(0));
		assertEquals(1, c.getInt(1));
		c.close();
	}

	@Test
	public void theEndOfAVideoExitsPlaysTheNextOrRepeats() throws Exception {
		String second = video("second.mp4", 300000);
		VideoPlayerActivity a = play(library(false, 0, mClip, second));
		// With no playback_complete_action set, the end of the first video closes the player even
		// though a second path is listed.
		complete(a);
		assertTrue(a.isFinishing());

		// Action 1 moves to the next path, and the idle(0) lets it prepare before it plays.
		pref("playback_complete_action", "1");
		a = play(library(false, 0, mClip, second));
		complete(a);
		assertEquals("second.mp4", a.mVideoNameView.getText().toString());
		idle(0);
		assertTrue(a.mVideo.isPlaying());

		// Action 2 restarts the same video, so the position is back under 1000 ms.
		pref("playback_complete_action", "2");
		a = play(library(false, 0, mClip));
		complete(a);
		assertTrue(a.mVideo.isPlaying());
		assertTrue(a.mVideo.getCurrentPosition() < 1000);
	}

	@Test
	public void aPlaylistGoesOnToItsNextVideoAndRepeatsAll() throws Exception {
		String second = video("second.mp4", 300000);
		pref("playback_complete_action", "1");
		// With the playlist flag and action 1 the end of the last entry wraps to the first: 1 of
		// 2, then 2 of 2, then 1 of 2 again, and the player stays open.
		VideoPlayerActivity a = play(library(true, 0, mClip, second));
		complete(a);
		idle(0);
		assertEquals("2 of 2", a.mVideoCountView.getText().toString());
		complete(a);
		idle(0);
		assertEquals("1 of 2", a.mVideoCountView.getText().toString());
		assertTrue(a.mVideo.isPlaying());
		assertFalse(a.isFinishing());
	}

	@Test
	public void theMediaControllerShowsOnATapAndDrivesPlayback() throws Exception {
		String second = video("second.mp4", 300000);
		// Starts at 100000 ms so that a 20000 ms rewind in either direction stays inside the clip.
		VideoPlayerActivity a = play(library(false, 100000, mClip, second));
		long down = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, 150, 200, down);
		// Down and up at one spot with no move is a tap, which shows the controller.
		touch(a, MotionEvent.ACTION_UP, 150, 200, down);
		assertTrue(a.mMediaController.isShown());

		a.mPlayPauseButton.performClick();
		assertFalse(a.mVideo.isPlaying());
		assertTrue(informs(a, R.string.VideoPlayerActivity_Information_Paused));

		int position = a.mVideo.getCurrentPosition();
		a.mFastForwardButton.performClick();
		idle(0);
		// Each fast-forward click adds 20000 ms, and each rewind takes 20000 ms away: two rewinds
		// from position + 20000 give position - 20000.
		assertEquals(position + 20000, a.mVideo.getCurrentPosition());
		a.mRewindButton.performClick();
		idle(0);
		a.mRewindButton.performClick();
		idle(0);
		assertEquals(position - 20000, a.mVideo.getCurrentPosition());

		// Held, fast-forward repeats every 150 ms until the finger is lifted
		a.mFastForwardButton.performLongClick();
		// From position - 20000 to position + 40000 is three 20000 ms steps during the 400 ms
		// hold; the second idle(400) after the lift must add no more.
		idle(400);
		// The up event goes to the button itself, which ends the repeating seek.
		a.mFastForwardButton.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 0, 0, 0));
		idle(400);
		assertEquals(position + 40000, a.mVideo.getCurrentPosition());

		a.mVideoSeekBar.setProgress(3000);
		// The seek happens on release of the bar, so setProgress alone would not move playback.
		a.mSeekBarListener.onStopTrackingTouch(a.mVideoSeekBar);
		idle(0);
		assertEquals(3000, a.mVideo.getCurrentPosition());
		// Rewinding past the start goes to the start
		a.mRewindButton.performClick();
		// 3000 - 20000 would be negative, so the position stops at 0.
		idle(0);
		assertEquals(0, a.mVideo.getCurrentPosition());

		a.mPlayPauseButton.performClick();
		assertTrue(a.mVideo.isPlaying());

		a.mNextButton.performClick();
		assertEquals("second.mp4", a.mVideoNameView.getText().toString());
		a.mPreviousButton.performClick();
		assertEquals("clip.mp4", a.mVideoNameView.getText().toString());

		// With no input for 3000 ms the controller hides again.
		idle(3000);
		assertFalse(a.mMediaController.isShown());
	}

	@Test
	public void aSwipeSeeksWhenTheFingerIsLifted() {
		VideoPlayerActivity a = play(library(false, 100000, mClip));
		a.mPlayPauseButton.performClick();
		int position = a.mVideo.getCurrentPosition();
		long down = SystemClock.uptimeMillis();
		// A horizontal drag from x 50 to x 150 in two 50 px moves; the moves alone do not seek.
		touch(a, MotionEvent.ACTION_DOWN, 50, 200, down);
		touch(a, MotionEvent.ACTION_MOVE, 100, 200, down);
		touch(a, MotionEvent.ACTION_MOVE, 150, 200, down);
		assertEquals(position, a.mVideo.getCurrentPosition());
		touch(a, MotionEvent.ACTION_UP, 150, 200, down);
		idle(0);
		// The lift seeks once by the 100 px distance times gestureSeekMultiplicator.
		assertEquals(position + 100 * a.gestureSeekMultiplicator, a.mVideo.getCurrentPosition());
	}

	@Test
	public void theTouchZonesOpenVolumeBrightnessAndBookmarks() {
		VideoPlayerActivity a = play(library(false, 0, mClip));
		long down = SystemClock.uptimeMillis();
		// Holding a finger down for 1000 ms shows the zone labels, with Volume in the upper-left;
		// lifting clears them.
		touch(a, MotionEvent.ACTION_DOWN, 150, 200, down);
		idle(1000);
		assertEquals(mContext.getString(R.string.Global_OptionsMenu_Volume), a.mTouchUpperLeft.getText().toString());
		touch(a, MotionEvent.ACTION_UP, 150, 200, down);
		assertEquals("", a.mTouchUpperLeft.getText().toString());

		a.mTouchUpperLeft.performClick();
		assertTrue(a.mVolumeView.isShown());
		// Opening brightness hides the volume bar, so only one of the two panels shows at a time.
		a.mTouchUpperRight.performClick();
		assertTrue(a.mBrightnessController.isShown());
		assertFalse(a.mVolumeView.isShown());
		// The lower-left zone pauses playback and starts BookmarkActivity for result with request
		// code 10 and the clip's path.
		a.mTouchLowerLeft.performClick();
		assertFalse(a.mVideo.isPlaying());
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BookmarkActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(10, started.requestCode);
		assertEquals(mClip, started.intent.getStringExtra("video_path"));
	}

	@Test
	public void theBrightnessBarSetsTheWindowAndIsSavedOnHide() {
		VideoPlayerActivity a = play(library(false, 0, mClip));
		// Menu item 3 toggles the brightness panel.
		shadowOf(a).clickMenuItem(3);
		assertTrue(a.mBrightnessController.isShown());
		a.mBrightnessSeekBar.setProgress(60);
		// Progress 60 on the bar gives a window brightness of 0.6.
		assertEquals(0.6f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		shadowOf(a).clickMenuItem(3);
		assertFalse(a.mBrightnessController.isShown());
		// Hiding the panel saves the last progress under brightness_value.
		assertEquals(60, PreferenceManager.getDefaultSharedPreferences(mContext).getInt("brightness_value", -1));
	}

	@Test
	public void theVolumeKeysSetTheVolumeAndShowTheBarAWhile() {
		AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// The music stream starts at 5 so that one press has a known result in each direction.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		VideoPlayerActivity a = play(library(false, 0, mClip));
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The bar shows the volume as a percentage of the stream maximum in integer division: 6 *
		// 100 / max.
		assertEquals(6 * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), a.mVolumeBar.getProgress());
		assertTrue(a.mVolumeView.isShown());
		// The bar shown by a volume key hides again within 2500 ms.
		idle(2500);
		assertFalse(a.mVolumeView.isShown());

		pref("invert_volume_buttons", true);
		a = play(library(false, 0, mClip));
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		// Volume is 6 after the first part; with the buttons inverted, volume up lowers it to 5.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void theKeyLockBlocksTouchesAndTheCameraKeyLockAlsoBlocksTheMenu() {
		VideoPlayerActivity a = play(library(false, 0, mClip));
		// Menu item 6 toggles the key lock; while it is on, a tap no longer shows the controller.
		shadowOf(a).clickMenuItem(6);
		long down = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, 150, 200, down);
		touch(a, MotionEvent.ACTION_UP, 150, 200, down);
		assertFalse(a.mMediaController.isShown());
		assertTrue(informs(a, R.string.VideoPlayerActivity_Information_Locked));
		shadowOf(a).clickMenuItem(6);
		assertTrue(informs(a, R.string.VideoPlayerActivity_Information_Unlocked));

		Menu menu = new RoboMenu(mContext);
		// The first centre press leaves the prepared menu empty, and the second gives back all 10
		// items.
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		a.onPrepareOptionsMenu(menu);
		assertEquals(0, menu.size());
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		a.onPrepareOptionsMenu(menu);
		assertEquals(10, menu.size());
	}

	@Test
	public void theZoomDialogSetsAndKeepsTheViewMode() {
		VideoPlayerActivity a = play(library(false, 0, mClip));
		// Menu item 7 opens a dialog with four view modes; choosing index 2 closes it and stores
		// "2" under video_view_mode.
		shadowOf(a).clickMenuItem(7);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, shadowOf(dialog).getItems().length);
		shadowOf(dialog).clickOnItem(2);
		assertFalse(dialog.isShowing());
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(mContext).getString("video_view_mode", "0"));
	}

	@Test
	public void theSeekToDialogSeeksToTheChosenTime() {
		VideoPlayerActivity a = play(library(false, 0, mClip));
		// Menu item 12 opens the seek dialog; with a 10-minute clip the hour picker is gone, and 5
		// minutes means 300000 ms.
		shadowOf(a).clickMenuItem(12);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View minutes = dialog.findViewById(R.id.SeekToDialog_NumberPicker_Minute);
		((EditText) minutes.findViewById(R.id.NumberPicker_Input)).setText("5");
		assertEquals(View.GONE, dialog.findViewById(R.id.SeekToDialog_NumberPicker_Hour).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// Rounding the position down to whole seconds lets the check ignore any sub-second part.
		assertEquals(300000, a.mVideo.getCurrentPosition() / 1000 * 1000);
	}

	@Test
	public void theWidgetsShowTheClockTheElapsedTimeAndTheBattery() {
		VideoPlayerActivity a = play(library(false, 0, mClip));
		mContext.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 5));
		idle(1000);
		assertEquals("60%", a.mBatteryWidget.getText().toString());
		// After 1000 ms of the 600000 ms clip the elapsed widget reads 00:01 / 10:00.
		assertEquals("00:01 / 10:00", a.mElapsedTimeWidget.getText().toString());
		assertTrue(a.mCurrentTimeWidget.getText().toString().matches("\\d\\d:\\d\\d"));
		// The clock widget is hidden until the controller shows, which the fast-forward click
		// brings about.
		assertFalse(a.mCurrentTimeWidget.isShown());
		a.mFastForwardButton.performClick();
		assertTrue(a.mCurrentTimeWidget.isShown());
		assertTrue(a.mBatteryWidget.isShown());
	}

	@Test
	public void theRingerIsMutedWhilePlayingWhereTheSettingSays() {
		// With mute_all_volumes set the ring stream is muted while playing and unmuted when the
		// activity pauses.
		pref("mute_all_volumes", true);
		AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		play(library(false, 0, mClip));
		assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
		mController.pause();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
	}

	@Test
	public void theHardwareKeysPlayPauseSeekAndSkipWithHapticFeedback() throws Exception {
		String second = video("second.mp4", 300000);
		// With trackball_action set to 2 the media next key seeks by 20000 ms, while the right
		// d-pad key moves to the next video.
		pref("trackball_action", "2");
		VideoPlayerActivity a = play(library(false, 100000, mClip, second));
		key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(a.mVideo.isPlaying());
		// The play/pause key also gives haptic feedback through the vibrator.
		assertTrue(shadowOf((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		int position = a.mVideo.getCurrentPosition();
		key(a, KeyEvent.KEYCODE_MEDIA_NEXT);
		idle(0);
		assertEquals(position + 20000, a.mVideo.getCurrentPosition());
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("second.mp4", a.mVideoNameView.getText().toString());
		// The headset hook key toggles playback back on.
		key(a, KeyEvent.KEYCODE_HEADSETHOOK);
		idle(0);
		assertTrue(a.mVideo.isPlaying());
	}

	@Test
	public void thePreferencesOpenAndTheVideoReloadsPausedOnReturn() {
		VideoPlayerActivity a = play(library(false, 0, mClip));
		// After 4000 ms of playback, menu item 2 opens PreferencesActivity.
		idle(4000);
		shadowOf(a).clickMenuItem(2);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Going through stop and restart reloads the video paused at 4000 ms and rereads
		// preferences, so the battery widget turned off meanwhile becomes GONE.
		mController.pause().stop();
		pref("widget_battery", false);
		mController.restart().start().resume();
		idle(0);
		assertFalse(a.mVideo.isPlaying());
		assertEquals(4000, a.mVideo.getCurrentPosition());
		assertEquals(View.GONE, a.mBatteryWidget.getVisibility());
	}

	@Test
	public void backClosesTheControllerThenThePlayer() {
		VideoPlayerActivity a = play(library(false, 0, mClip));
		a.mFastForwardButton.performClick();
		// The first back press hides the controller opened by the fast-forward click; the second
		// finishes the activity and shows the exiting text in the elapsed-time widget.
		key(a, KeyEvent.KEYCODE_BACK);
		assertFalse(a.mMediaController.isShown());
		assertFalse(a.isFinishing());
		key(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
		assertEquals(mContext.getString(R.string.VideoPlayerActivity_Information_Exiting), a.mElapsedTimeWidget.getText().toString());
	}

	@Test
	public void theSubtitleBesideTheVideoLoadsWithIt() throws Exception {
		// A clip.srt beside clip.mp4 loads on its own, and a start at 1500 ms falls inside its
		// 1000 to 4000 ms cue.
		FileUtils.writeStringToFile(new File(mFolder.getRoot(), "clip.srt"), SRT, "UTF-8");
		VideoPlayerActivity a = play(library(false, 1500, mClip));
		assertEquals("Hello there", subtitle(a, "Hello there"));
	}

	@Test
	public void theTrackDialogOpensAFileTurnsSubtitlesOffAndPicksATrack() throws Exception {
		FileUtils.writeStringToFile(new File(mFolder.getRoot(), "clip.srt"), SRT, "UTF-8");
		File other = new File(mFolder.getRoot(), "other.srt");
		FileUtils.writeStringToFile(other, "1\n00:00:00,000 --> 00:09:00,000\nOther\n", "UTF-8");
		VideoPlayerActivity a = play(library(false, 1500, mClip));
		subtitle(a, "Hello there");

		// Menu item 10 lists the tracks: item 0 opens a file, item 1 turns subtitles off, and item
		// 2 is the external file found beside the clip.
		shadowOf(a).clickMenuItem(10);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Track 1 - [External] (SRT)", dialog.getItems()[2].toString());
		dialog.clickOnItem(0);
		ShadowActivity.IntentForResult browser = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(FileBrowserActivity.class.getName(), browser.intent.getComponent().getClassName());
		// The file browser opens in the clip's folder, and its result path loads other.srt, whose
		// single cue covers the first nine minutes.
		assertEquals(mFolder.getRoot().getPath(), browser.intent.getStringExtra("home_dir"));
		shadowOf(a).receiveResult(browser.intent, Activity.RESULT_OK, new Intent().putExtra("path", other.getPath()));
		assertEquals("Other", subtitle(a, "Other"));

		shadowOf(a).clickMenuItem(10);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("", subtitle(a, ""));
		shadowOf(a).clickMenuItem(10);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("Hello there", subtitle(a, "Hello there"));
	}

	@Test
	public void theSyncOffsetIsAppliedAndSavedForTheVideo() throws Exception {
		FileUtils.writeStringToFile(new File(mFolder.getRoot(), "clip.srt"), SRT, "UTF-8");
		VideoTable.getInstance(mContext).insert(mClip, 600000, true);
		VideoPlayerActivity a = play(library(false, 1500, mClip));
		subtitle(a, "Hello there");
		// Menu item 0 opens the sync dialog, which starts at an offset of 0.
		shadowOf(a).clickMenuItem(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText offset = (EditText) dialog.findViewById(R.id.Id_Subtitle_Sync_EditText);
		assertEquals("0", offset.getText().toString());
		offset.setText("3000");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Shifting the cues by 3000 ms either way takes 1500 ms out of the 1000 to 4000 ms cue, so
		// the view empties.
		assertEquals("", subtitle(a, ""));
		// The offset is stored against the clip's path, which is why the row is inserted before
		// play.
		assertEquals(3000, VideoTable.getInstance(mContext).querySubtitleOffset(mClip));
	}

	@Test
	public void theBookmarksOpenAndATapReturnsToThatTime() throws Exception {
		// Each line of the .bkm file is a time in ms and a name separated by a semicolon; row 1 is
		// Chase at 240000.
		FileUtils.writeStringToFile(new File(mFolder.getRoot(), "clip.bkm"), "90000;Opening\n240000;Chase", "UTF-8");
		VideoPlayerActivity a = play(library(false, 0, mClip));
		shadowOf(a).clickMenuItem(1);
		// Opening bookmarks from menu item 1 pauses the player.
		assertFalse(a.mVideo.isPlaying());
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		BookmarkActivity bookmarks = Robolectric.buildActivity(BookmarkActivity.class, started.intent).setup().get();
		// A floating window leaves the player paused, not stopped and reloaded
		assertTrue(bookmarks.getWindow().isFloating());
		ListView list = (ListView) bookmarks.findViewById(R.id.BookmarkActivity_ListView);
		list.performItemClick(null, 1, 0);
		assertTrue(bookmarks.isFinishing());
		// The bookmark's result is passed back by hand, and the player then seeks to 240000 and
		// plays again.
		shadowOf(a).receiveResult(started.intent, shadowOf(bookmarks).getResultCode(), shadowOf(bookmarks).getResultIntent());
		idle(0);
		assertTrue(a.mVideo.isPlaying());
		assertEquals(240000, a.mVideo.getCurrentPosition());
	}

	/**
	 * Two cues: Hello there from 1000 to 4000 ms and Second line from 5000 to 8000 ms.
	 */
	private static final String SRT = "1\n00:00:01,000 --> 00:00:04,000\nHello there\n\n2\n00:00:05,000 --> 00:00:08,000\nSecond line\n";
}
