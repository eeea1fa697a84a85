/*
 * Plays a list of video paths taken from the launching intent on a VideoSurface, overlaid with a
 * media controller, a subtitle view, brightness and volume panels, and clock, elapsed-time and
 * battery widgets. onCreate loads preferences, resolves the paths, binds the views and calls
 * startPlayback. After that, onPrepared seeks to the stored start point and onCompletion chooses
 * between playing the next video, repeating or exiting. Key, click, touch, gesture and menu input
 * share helpers such as seekTo, pausePlayback and resumePlayback. A self-rescheduling
 * onEverySecond runnable, posted in onResume and removed in onStop, auto-hides panels and
 * refreshes the widgets and seek bar. Resume position and subtitle offset are stored per path
 * through VideoTable.
 */
package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;
import afzkl.development.libmedia.VideoSurface;
import afzkl.development.libmedia.VideoSurface.ViewMode;
import afzkl.development.libsubtitle.SubtitleDetector;
import afzkl.development.libsubtitle.SubtitleTrack;
import afzkl.development.libsubtitle.SubtitleView;
import afzkl.development.libsubtitle.font.FontUtils;
import afzkl.development.libsubtitle.parser.MKVParser;
import afzkl.development.libsubtitle.utils.LangaugeUtils;
import afzkl.development.mVideoPlayer.GlobalApplication;
import afzkl.development.mVideoPlayer.classes.GestureListener;
import afzkl.development.mVideoPlayer.classes.VideoFileUtils;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.provider.VideoProvider;
import afzkl.development.mVideoPlayer.view.NumberPicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

/**
 * Acts as its own click, completion, prepared and buffering listener, and as the ViewFactory that
 * builds the information widget's TextViews. The warning suppression covers deprecated calls used
 * below, such as managedQuery, setBackgroundDrawable and SCREEN_DIM_WAKE_LOCK.
 */
@SuppressWarnings("deprecation")
public class VideoPlayerActivity extends Activity implements
		View.OnClickListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, ViewSwitcher.ViewFactory {

	private static final String TAG = "mVideoPlayer";
	
	/**
	 * Filled by the static block at the end of the class and used only by extractVideoPaths to
	 * sort content URIs. URIs matching neither registered pattern return NO_MATCH and take the
	 * default branch there.
	 */
	private static UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Codes returned by mUriMatcher.match; they must differ from each other and from
	 * UriMatcher.NO_MATCH.
	 */
	private static final int URI_TYPE_MEDIA_PROVIDER = 1;
	private static final int URI_TYPE_MVP_PROVIDER = 2;

	/**
	 * Values parsed from the "trackball_action" preference; they decide whether DPAD left/right do
	 * nothing, seek by ffRwSpeed or skip to the previous or next path.
	 */
	private static final int TRACKBALL_NOTHING = 0;
	private static final int TRACKBALL_SEEK = 1;
	private static final int TRACKBALL_SKIP = 2;

	/**
	 * Values parsed from the "playback_complete_action" preference. In playlist mode onCompletion
	 * treats END_PLAY_NEXT and END_REPEAT alike, restarting the whole list once its last entry
	 * ends.
	 */
	private static final int END_EXIT = 0;
	private static final int END_PLAY_NEXT = 1;
	private static final int END_REPEAT = 2;

	/**
	 * Extra keys read by extractVideoPaths: the path list, the playlist flag, the start index and
	 * a resume position in milliseconds.
	 */
	public static final String INTENT_VIDEO_PATHS = "video_paths";
	public static final String INTENT_IS_PLAYLIST = "is_playlist";
	public static final String INTENT_INDEX_START = "index_start";
	public static final String INTENT_RESUME_FROM = "resume_from";

	/**
	 * Each id is both the id given to menu.add in onPrepareOptionsMenu and the case key in
	 * onOptionsItemSelected, so every value must be distinct.
	 */
	private static final int OPTIONSMENU_SYNC = 0;
	private static final int OPTIONSMENU_BOOKMARKS = 1;
	private static final int OPTIONSMENU_PREFERENCES = 2;
	private static final int OPTIONSMENU_BRIGHTNESS = 3;
	private static final int OPTIONSMENU_KEYLOCK = 6;
	private static final int OPTIONSMENU_VIDEOZOOM = 7;
	private static final int OPTIONSMENU_EXIT = 8;
	private static final int OPTIONSMENU_SUBTITLETRACK = 10;
	private static final int OPTIONSMENU_VOLUME = 11;
	private static final int OPTIONSMENU_SEEK_TO = 12;

	/**
	 * Delay in ms between repeated jumps while fast-forward or rewind is held. With ffRwSpeed at
	 * 20000, 1000/150 ≈ 6.7 jumps per second move about 133 s of video per real second.
	 */
	private static final int LONG_CLICK_SEEK_SPEED = 150;

	private AudioManager mAudioManager;

	/**
	 * View and helper references are bound in init and setUpViews. loadPreferences(false) runs
	 * before either, so that pass touches only plain fields.
	 */
	VideoSurface mVideo;
	Handler mHandler;
	SeekBar mVideoSeekBar, mBrightnessSeekBar, mVolumeBar;
	GestureListener mGestureDetector;
	TextView mElapsedTimeWidget, mCurrentTimeWidget, mVideoNameView,
			mLargePositionWidget, mVideoCountView;
	LinearLayout mBrightnessController, mVolumeView;
	RelativeLayout mMediaController;
	ImageButton mPlayPauseButton, mRewindButton, mFastForwardButton,
			mNextButton, mPreviousButton;
	Button mTouchUpperLeft, mTouchUpperRight, mTouchLowerLeft;
	SubtitleView mSubtitleView;
	
	PowerManager.WakeLock mWakeLock;
	PowerManager mPowerManager;
	TextSwitcher mInformationWidget;
	TextView mBatteryWidget;
	
	VideoTable mDb;

	/**
	 * Replaced wholesale by extractVideoPaths and can become null when the intent's extras lack
	 * the path list; onCreate checks for that. mCurrentVideoIndex indexes into this list.
	 */
	ArrayList<String> mVideoPaths = new ArrayList<String>();
	int mCurrentVideoIndex = 0;

	boolean mIsPlaylist = false;
	
	/**
	 * onEverySecond formats the clock widget with the 24-hour pattern only when clockTimeFormat is
	 * exactly 24; every other value uses the 12-hour pattern.
	 */
	SimpleDateFormat mDateFormat24Hr = new SimpleDateFormat("HH:mm");
	SimpleDateFormat mDateFormat12Hr = new SimpleDateFormat("h:mm a");

	/**
	 * Tracks found for the current path, kept sorted. currentSubtitleTrack indexes into this list,
	 * and -1 means no track is selected.
	 */
	ArrayList<SubtitleTrack> mSubtitleTracks = new ArrayList<SubtitleTrack>();

	/**
	 * Formatted duration set in onPrepared and shown after " / " in the elapsed-time widget; the
	 * track-change helpers reset it to "".
	 */
	String videoLength = "";
	/**
	 * Position in ms that onPrepared seeks to. onPause stores the last non-zero position here so a
	 * later startPlayback resumes there. The track-change helpers reset it to -1, and
	 * extractVideoPaths takes the intent's resume value only while it is still -1.
	 */
	int pointToStartPlayback = -1;
	/**
	 * Milliseconds of video per pixel of horizontal scroll, recomputed by
	 * calculateSeekMultiplicator on prepare and on configuration change.
	 */
	long gestureSeekMultiplicator = 15;
	/**
	 * True from startPlayback until onPrepared; while set, onRestart does not load the path again.
	 */
	boolean isPreparingForPlayback = false;
	/**
	 * elapsedRealtime of the latest user action. onEverySecond hides the media controller once it
	 * is more than 2000 ms old.
	 */
	long lastActionTime = 0;
	/**
	 * Stays 0 until a hardware volume key is pressed; onEverySecond hides an auto-hiding volume
	 * panel more than 1000 ms after the last press.
	 */
	long lastVolumeButtonClick = 0;
	/**
	 * Time the information text was last set; onEverySecond clears a non-empty text after 3000 ms.
	 */
	long informationTextTimer = 0;
	/**
	 * controlsLocked blocks most touch and key input. menuButtonLocked is set only when the lock
	 * comes from the camera or DPAD-center key, and it then also empties the options menu.
	 */
	boolean controlsLocked = false;
	boolean menuButtonLocked = false;
	boolean wasPaused = false;
	/**
	 * Starts at 480 and is replaced by the real width in init and onConfigurationChanged. It
	 * divides video duration and seek-bar ranges when turning scroll distance into seek time,
	 * brightness or volume.
	 */
	int displayWidth = 480;
	int currentSubtitleTrack = -1;
	/**
	 * Maximum music-stream step, used to turn the 0–100 volume bar into a stream volume during
	 * swipes.
	 */
	int maxVolume = 0;
	/**
	 * Set by the long-click listener and cleared by the buttons' touch listeners on ACTION_UP or
	 * ACTION_CANCEL; mRunnable keeps reposting itself while either flag is set.
	 */
	boolean mFastForward = false;
	boolean mRewind = false;
	
	/**
	 * Repeating step for a held fast-forward or rewind button. Each run stamps lastActionTime so
	 * onEverySecond does not hide the controller, jumps by ffRwSpeed, shows the new position and
	 * reposts itself after LONG_CLICK_SEEK_SPEED.
	 */
	private final Runnable mRunnable = new Runnable() {
		public void run() {
			lastActionTime = SystemClock.elapsedRealtime();
			if(mFastForward) {
				seekForward();
				showPositionWidget(mVideo.getCurrentPosition());
				mHandler.postDelayed(this, LONG_CLICK_SEEK_SPEED);
			} else if(mRewind) {
				seekBackward();
				showPositionWidget(mVideo.getCurrentPosition());
				mHandler.postDelayed(this, LONG_CLICK_SEEK_SPEED);
			} else {
				hidePositionWidget();
			}
			
		}
	};

	/** Preference Options **/
	private boolean swipeToSeek = true;
	/**
	 * These defaults hold only until loadPreferences runs, which then applies its own default for
	 * each key, such as true for "enable_subtitles".
	 */
	private boolean touchZones = true;
	private boolean loadSubtitleByDefault = false;
	private boolean pauseOnClick = false;
	private boolean widgetClock = false;
	private boolean widgetBattery = false;
	private boolean widgetElapsedTime = false;
	private boolean autoHideWidgets = true;
	private boolean muteAllVolumes = false;
	private boolean saveBrightness = true;
	private boolean autoMarkWatched = true;
	private boolean hapticFeedback = true;
	private boolean invertVolumeButtons = false;

	/**
	 * ffRwSpeed is the jump in ms for each fast-forward or rewind step. swipeSpeedPercentage
	 * scales the ms-per-pixel value in calculateSeekMultiplicator, so 25 means a quarter of it.
	 */
	private int ffRwSpeed = 20000;
	private int swipeSpeedPercentage = 25;
	private ViewMode videoViewMode = ViewMode.NORMAL;
	private int endAction = END_EXIT;
	private int trackballAction = TRACKBALL_SEEK;
	/**
	 * 0 requests landscape, 1 portrait, and any other value follows the sensor.
	 */
	private int screenOrientation = 0;
	/**
	 * A stored preference value of 0 is replaced by the system TIME_12_24 setting. If that setting
	 * is missing, the value stays 0, which onEverySecond treats as 12-hour.
	 */
	private int clockTimeFormat = 24;
	/**
	 * Brightness seek-bar progress on a 0–100 scale; -1 means no value has been saved under
	 * "brightness_value".
	 */
	private int savedBrightnessValue = -1;
	private int widgetTextColor = 0xFFFFFFFF;
	private float widgetTextSize = 0;
	/** Preference Options End **/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here. loadPreferences(false) comes first because screenOrientation is
		// needed and the views are not yet bound. init precedes setUpViews, which reads
		// mAudioManager. loadPreferences(true) comes last because it styles the bound views.
		super.onCreate(savedInstanceState);
		if(GlobalApplication.mPrintDebugInfo)
			Log.i(TAG, "onCreate()");
		
		setContentView(R.layout.activity_video_player);

		// load preferences
		loadPreferences(false);

		// Same mapping as in onRestart: 0 landscape, 1 portrait, anything else sensor.
		switch (screenOrientation) {
		case 0:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		}

		// initialize and prepare
		init();
		setUpViews();

		// finish() does not end this method, so the calls below still run. startPlayback's null
		// and bounds check keeps them from reading a missing path.
		if (mVideoPaths == null || mVideoPaths.isEmpty()) {
			showToast(getString(R.string.VideoPlayerActivity_Error_BadURI), Toast.LENGTH_LONG);
			finish();
		}

		// Second pass applies the view-dependent settings (view mode, subtitle style, widget size,
		// colour and visibility) now that setUpViews has bound the views.
		loadPreferences(true);

		// start video playback
		startPlayback(true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(GlobalApplication.mPrintDebugInfo)
			Log.i(TAG, "onStart()");
	}

	/**
	 * Runs when returning from another activity, such as the preferences screen opened from the
	 * menu. It re-reads every setting and reapplies the orientation, then reloads the current path
	 * paused. onPrepared then seeks to the position onPause stored in pointToStartPlayback.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(GlobalApplication.mPrintDebugInfo)
			Log.i(TAG, "onRestart()");

		loadPreferences(true);

		switch (screenOrientation) {
		case 0:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		}

		// While the earlier load is still preparing, loading the path again is skipped and that
		// pending onPrepared is left to finish.
		if (!isPreparingForPlayback)
			startPlayback(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(GlobalApplication.mPrintDebugInfo)
			Log.i(TAG, "onResume()");

		// Paired with the unregisterReceiver in onPause; the receiver updates the battery widget
		// text.
		registerReceiver(batteryInfoReciever, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Removing first keeps onEverySecond from being queued twice when onResume follows onPause
		// without an onStop in between.
		mVideo.removeCallbacks(onEverySecond);
		mVideo.postDelayed(onEverySecond, 1000);

		muteVolumes();
		
		// Keeps the screen on, at least dimmed, until onPause releases the lock; any exception
		// from acquire is ignored.
		try {
			mWakeLock.acquire();
		} catch(Exception e) {
			
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(GlobalApplication.mPrintDebugInfo)
			Log.i(TAG, "onPause()");

		// Pauses silently (no message, no vibration) and records whether the video was already
		// paused before that.
		wasPaused = !mVideo.isPlaying();
		pausePlayback(false, false);

		try {
			unregisterReceiver(batteryInfoReciever);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only a position above 0 is kept, so an unprepared player reporting 0 does not wipe the
		// resume point.
		if (mVideo.getCurrentPosition() > 0)
			pointToStartPlayback = mVideo.getCurrentPosition();

		try {
			// Only single, non-playlist videos with a known duration and a started position save
			// progress. The current position and duration are passed with -1 in the other numeric
			// slots.
			if(!mIsPlaylist && mVideo.getDuration() > 0 && mVideo.getCurrentPosition() > 0) {
				mDb.update(null, -1, mVideo.getCurrentPosition(), -1, mVideo.getDuration(), true, mVideoPaths.get(mCurrentVideoIndex));
				mDb.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		// Release and unmute mirror the acquire and mute done in onResume.
		try {
			mWakeLock.release();
		} catch (Exception e) {
		}
		unmuteVolumes();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(GlobalApplication.mPrintDebugInfo)
			Log.i(TAG, "onStop()");
		
		// Stops the once-a-second ticker and pauses subtitle rendering; onResume reposts the
		// ticker.
		mVideo.removeCallbacks(onEverySecond);
		mSubtitleView.pause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(GlobalApplication.mPrintDebugInfo)
			Log.i(TAG, "onDestroy()");
		
		// Stops subtitle rendering before the video surface is cleaned up.
		mSubtitleView.stop();
		mVideo.cleanUp();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation changes the screen width, so the swipe multiplier is recomputed. For example, a
		// 90-minute video (5,400,000 ms) on an 800 px wide screen at 25% gives 1687 ms per pixel.
		displayWidth = getResources().getDisplayMetrics().widthPixels;
		calculateSeekMultiplicator(mVideo.getDuration());
		mVideo.requestLayout();
	}
	
	private void init() {
		// Gathers system services, screen width and the gesture detector, then resolves the video
		// paths from the intent. The Handler is created here, on the UI thread, so mRunnable runs
		// there too.
		mAudioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		displayWidth = getResources().getDisplayMetrics().widthPixels;
		mGestureDetector = new GestureListener(this, mGestureListener);
		lastActionTime = SystemClock.elapsedRealtime();
		
		// Turns off the hardware button backlight during playback; showMediaController turns it to
		// full again while the controller is visible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			LayoutParams lp = getWindow().getAttributes();
			lp.buttonBrightness = LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
			getWindow().setAttributes(lp);
		}

		mDb = VideoTable.getInstance(getApplicationContext());

		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// SCREEN_DIM_WAKE_LOCK keeps the screen from turning off while it is held between onResume
		// and onPause.
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
		mHandler = new Handler();

		extractVideoPaths(getIntent());
	}
	
	private void setUpViews() {
		// Binds every widget from the layout and wires the listeners. The information
		// TextSwitcher's factory is this activity's makeView, which reads widgetTextSize and
		// widgetTextColor already set by loadPreferences(false).
		mElapsedTimeWidget = (TextView) findViewById(R.id.VideoPlayerActivity_ElapsedTimeWidget);
		mBatteryWidget = (TextView) findViewById(R.id.VideoPlayerActivity_BatteryWidget);
		mInformationWidget = (TextSwitcher) findViewById(R.id.VideoPlayerActivity_InformationWidget);
		mCurrentTimeWidget = (TextView) findViewById(R.id.VideoPlayerActivity_ClockWidget);
		mLargePositionWidget = (TextView) findViewById(R.id.VideoPlayerActivity_LargePositionWidget);

		mInformationWidget.setInAnimation(getApplicationContext(), android.R.anim.fade_in);
		mInformationWidget.setOutAnimation(getApplicationContext(), android.R.anim.fade_out);
		mInformationWidget.setFactory(this);
		
		mSubtitleView = (SubtitleView) findViewById(R.id.VideoPlayerActivity_SubtitleView);

		mPlayPauseButton = (ImageButton) findViewById(R.id.media_controller_button_playpause);
		mRewindButton = (ImageButton) findViewById(R.id.media_controller_button_rewind);
		mFastForwardButton = (ImageButton) findViewById(R.id.media_controller_button_fastforward);
		mPreviousButton = (ImageButton) findViewById(R.id.media_controller_button_previous);
		mNextButton = (ImageButton) findViewById(R.id.media_controller_button_next);

		mTouchUpperLeft = (Button) findViewById(R.id.VideoPlayerActivity_TouchZone_UpperLeft);
		mTouchUpperRight = (Button) findViewById(R.id.VideoPlayerActivity_TouchZone_UpperRight);
		mTouchLowerLeft = (Button) findViewById(R.id.VideoPlayerActivity_TouchZone_LowerLeft);

		mVideo = (VideoSurface) findViewById(R.id.VideoPlayerActivity_VideoView);
		mVideoSeekBar = (SeekBar) findViewById(R.id.media_controller_seekbar);
		mBrightnessSeekBar = (SeekBar) findViewById(R.id.VideoPlayerActivity_BrightnessSeekBar);
		mVolumeView = (LinearLayout) findViewById(R.id.VideoPlayerActivity_VolumeControl);
		mVolumeBar = (SeekBar) findViewById(R.id.VideoPlayerActivity_VolumeBar);
		
		// Maps the system brightness (0–255) to the 0–100 bar by subtracting 30 and scaling by
		// 100/225. For example, 255 gives 100 and 128 gives 98*100/225 = 43, while values below 30
		// come out negative. The bar's listener is attached only further down, so this does not
		// yet change the window brightness.
		try {
			int value = (Settings.System.getInt(getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS) - 30) * 100 / 225;
			mBrightnessSeekBar.setProgress(value);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		mBrightnessController = (LinearLayout) findViewById(R.id.VideoPlayerActivity_BrightnessControl);
		mMediaController = (RelativeLayout) findViewById(R.id.media_controller);
		mVideoNameView = (TextView) findViewById(R.id.media_controller_info_name);
		mVideoCountView = (TextView) findViewById(R.id.media_controller_info_count);

		mMediaController.setOnClickListener(this);
		mPlayPauseButton.setOnClickListener(this);
		mRewindButton.setOnClickListener(this);
		mFastForwardButton.setOnClickListener(this);
		mPreviousButton.setOnClickListener(this);
		mNextButton.setOnClickListener(this);
		mTouchUpperLeft.setOnClickListener(this);
		mTouchUpperRight.setOnClickListener(this);
		mTouchLowerLeft.setOnClickListener(this);

		// Thumb offsets adjust where each bar's thumb is drawn relative to its track.
		mVideoSeekBar.setThumbOffset(0);
		mBrightnessSeekBar.setThumbOffset(1);
		mVolumeBar.setThumbOffset(1);

		mVideoSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
		mVideo.setOnCompletionListener(this);
		mVideo.setOnPreparedListener(this);
		mVideo.setOnBufferingUpdateListener(this);
		mBrightnessSeekBar.setOnSeekBarChangeListener(mSeekBarListener);

		mVolumeBar.setOnSeekBarChangeListener(mSeekBarListener);

		// Runs after the brightness listener is attached, so a saved value also overrides the
		// window brightness through setBrightness.
		if (saveBrightness && savedBrightnessValue != -1)
			mBrightnessSeekBar.setProgress(savedBrightnessValue);

		// Shows the music volume as a percentage, e.g. 7 of 15 steps gives 7*100/15 = 46.
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int percentage = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max;
		mVolumeBar.setProgress(percentage);
		// The tag records whether the volume panel should stay open: false lets onEverySecond
		// auto-hide it after a key press, true keeps it until dismissed. onEverySecond casts the
		// tag to Boolean, so it must be set here before the first tick.
		mVolumeView.setTag(false);
		
		// The subtitle view reads timing from mVideo and reports parsing start or failure through
		// the information text.
		mSubtitleView.setMediaPlayer(mVideo);
		mSubtitleView.setListener(new SubtitleView.OnSubtitleListener() {
			@Override
			public void onParserErrorOccured(Exception e) {
				setInformationText(getString(R.string.VideoPlayerActivity_Information_ParsingFailed));
			}
			
			@Override
			public void onParsingStarted() {
				setInformationText(getString(R.string.VideoPlayerActivity_Information_LoadingSubtitle));
			}
		});
		
		// Releasing or cancelling a touch ends the repeat loop that a long click started.
		// Returning false leaves the event to the button, so normal clicks and long clicks still
		// fire.
		mFastForwardButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
					mFastForward = false;
				return false;
			}
		});
		
		mRewindButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
					mRewind = false;
				return false;
			}
		});
		
		// A long click on either button starts mRunnable's repeating seek.
		mFastForwardButton.setOnLongClickListener(mLongClickListener);
		mRewindButton.setOnLongClickListener(mLongClickListener);
		// The touch-zone buttons start with no background or text, yet they remain clickable; a
		// long press shows them with labels.
		hideTouchZones();
	}

	private void loadPreferences(boolean initialized) {
		// With initialized false, only plain fields are set, which is all onCreate can do before
		// views exist. With true, the subtitle view, video surface and widgets are also styled.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		swipeToSeek = prefs.getBoolean("swipe_to_seek", true);
		swipeSpeedPercentage = prefs.getInt("swipe_speed", 25);
		touchZones = prefs.getBoolean("touch_zones", true);
		// List preferences are stored as strings and parsed here, so a non-numeric stored value
		// throws NumberFormatException.
		trackballAction = Integer.parseInt(prefs.getString("trackball_action", "1"));
		loadSubtitleByDefault = prefs.getBoolean("enable_subtitles", true);
		endAction = Integer.parseInt(prefs.getString("playback_complete_action", "0"));
		
		// A clock format of 0 means following the system: TIME_12_24 then supplies 12 or 24.
		clockTimeFormat = Integer.parseInt(prefs.getString("clock_time_format", "24"));
		if(clockTimeFormat == 0) {
			try {
				clockTimeFormat = Settings.System.getInt(getContentResolver(),
						Settings.System.TIME_12_24);
			} catch (SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		pauseOnClick = prefs.getBoolean("pause_on_click_v2", false);
		screenOrientation = Integer.parseInt(prefs.getString("screen_orientation", "0"));

		saveBrightness = prefs.getBoolean("save_brightness", true);
		autoMarkWatched = prefs.getBoolean("auto_mark_watched", true);
		hapticFeedback = prefs.getBoolean("haptic_feedback", true);
		muteAllVolumes = prefs.getBoolean("mute_all_volumes", false);
		savedBrightnessValue = prefs.getInt("brightness_value", -1);
		ffRwSpeed = Integer.valueOf(prefs.getString("ff_rw_speed", "20000"));
		invertVolumeButtons = prefs.getBoolean("invert_volume_buttons", false);

		// Indexes 0–3 map to the view modes in the same order as the zoom dialog's list; any other
		// index leaves videoViewMode as it was.
		switch (Integer.valueOf(prefs.getString("video_view_mode", "0"))) {
		case 0:
			videoViewMode = ViewMode.NORMAL;
			break;
		case 1:
			videoViewMode = ViewMode.ZOOM;
			break;
		case 2:
			videoViewMode = ViewMode.STRETCH;
			break;
		case 3:
			videoViewMode = ViewMode.ORIGINAL_SIZE;
			break;
		default:
			break;
		}

		widgetTextSize = Float.valueOf(prefs.getString("widget_textsize", "12"));
		widgetTextColor = prefs.getInt("widgets_color_v2", 0xFFFFFFFF);

		// This pass needs mVideo, mSubtitleView and the widget views bound by setUpViews.
		if (initialized) {
			mVideo.setViewMode(videoViewMode);

			widgetClock = prefs.getBoolean("widget_clock", true);
			widgetElapsedTime = prefs.getBoolean("widget_elapsedtime", true);
			widgetBattery = prefs.getBoolean("widget_battery", true);
			autoHideWidgets = prefs.getBoolean("auto_hide_visuals", true);
			
			mSubtitleView.setForcedCharset(prefs.getString("subtitle_encoding", "Auto Detect"));
			mSubtitleView.setTextSize(prefs.getInt("subtitle_font_size", 18));
			mSubtitleView.setTextColor(prefs.getInt("subtitle_color_v2", 0xFFFFFFFF));
			mSubtitleView.setBorderEnabled(prefs.getBoolean("subtitle_border", true));
			mSubtitleView.setBorderColor(prefs.getInt("subtitle_border_color", 0xFF000000));
			mSubtitleView.setBorderThickness(prefs.getInt("subtitle_border_thickness", 40));
			String fontFolder = prefs.getString("subtitle_font_folder", "-");
			// Resolves the chosen subtitle font by name, with the font folder passed alongside,
			// and applies its typeface.
			mSubtitleView.setTypeface(FontUtils.getFontByName(prefs.getString("subtitle_font", "-"), this, fontFolder).getTypeface());
			
			// A non-numeric subtitle location is caught and leaves the previous location in place.
			try {
				int locationFromBottom = Integer.parseInt(prefs.getString("subtitle_location", "16"));
				mSubtitleView.setLocationBottom(locationFromBottom);
			} catch(Exception e) { e.printStackTrace(); }
			
			mCurrentTimeWidget.setTextSize(widgetTextSize);
			mElapsedTimeWidget.setTextSize(widgetTextSize);
			mBatteryWidget.setTextSize(widgetTextSize);

			mCurrentTimeWidget.setTextColor(widgetTextColor);
			mElapsedTimeWidget.setTextColor(widgetTextColor);
			mBatteryWidget.setTextColor(widgetTextColor);

			// With auto-hide on, enabled widgets start hidden and showWidgets fades them in with
			// the controls. With auto-hide off, an enabled widget stays visible all the time.
			if (widgetClock && !autoHideWidgets)
				mCurrentTimeWidget.setVisibility(View.VISIBLE);
			else {
				mCurrentTimeWidget.setVisibility(View.GONE);
			}

			if (widgetElapsedTime && !autoHideWidgets)
				mElapsedTimeWidget.setVisibility(View.VISIBLE);
			else
				mElapsedTimeWidget.setVisibility(View.GONE);

			if (widgetBattery && !autoHideWidgets)
				mBatteryWidget.setVisibility(View.VISIBLE);
			else
				mBatteryWidget.setVisibility(View.GONE);
		}
	}

	private void extractVideoPaths(Intent intent) {
		// Extras are tried first. The intent's data URI is used only when no path list arrived,
		// and it is resolved into exactly one path according to its scheme.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mVideoPaths = extras.getStringArrayList(INTENT_VIDEO_PATHS);
			mIsPlaylist = extras.getBoolean(INTENT_IS_PLAYLIST, false);
			mCurrentVideoIndex = extras.getInt(INTENT_INDEX_START);
			
			// A resume point already held (for example from onPause) takes precedence over the one
			// in the intent.
			if (pointToStartPlayback == -1)
				pointToStartPlayback = extras.getInt(INTENT_RESUME_FROM);
		}

		if ((mVideoPaths == null || mVideoPaths.isEmpty())
				&& intent.getData() != null && intent.getScheme() != null) {
			
			if(GlobalApplication.mPrintDebugInfo)
				Log.d(TAG, "Intent Data:" + getIntent().getDataString());
			
			String FilePath = null;
			
			// http and rtsp URIs are passed on to the player as full strings.
			if (intent.getScheme().equals("http")) {
				FilePath = intent.getDataString();
			} else if (intent.getScheme().equals("rtsp")) {
				FilePath = intent.getDataString();
			} else if (intent.getScheme().equals("file")) {
				File check = new File(getIntent().getData().getPath());
				if (check.exists())
						FilePath = getIntent().getData().getPath();
			} else if (intent.getScheme().equals("content")) {
				switch (mUriMatcher.match(getIntent().getData())) {
					case URI_TYPE_MEDIA_PROVIDER:
						Log.d(TAG, "Uri Type: Media Provider");
						try {
							// For a media-store URI, the DATA column of the row holds the file's
							// path on disk.
							Cursor cursor = managedQuery(getIntent().getData(), new String[] {
									MediaStore.Video.Media.DATA }, null, null, null);
							cursor.moveToFirst();
							int idx = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
							FilePath = cursor.getString(idx);
							cursor.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
						
					case URI_TYPE_MVP_PROVIDER:
						Log.d(TAG, "Uri Type: mVideoPlayer Provider");
						// This app's own URI has the form videos/<id>/<position>. For example,
						// videos/12/90000 looks up row 12's "path" column and sets the start point
						// to 90000 ms.
						try {
							pointToStartPlayback = Integer.parseInt(getIntent().getData().getLastPathSegment());
							Uri old = getIntent().getData();
							Uri uri = ContentUris.withAppendedId(VideoProvider.Videos.CONTENT_URI, Long.parseLong(old.getPathSegments().get(1)));
							Cursor cursor = managedQuery(uri, new String[] {
									"path" }, null, null, null);
							cursor.moveToFirst();
							FilePath = cursor.getString(cursor.getColumnIndex("path"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					break;
						
					// An unrecognised content URI is treated as a file path if that file exists.
					default:
						Log.d(TAG, "Uri Type: Unknown");
						File check = new File(getIntent().getData().getPath());
						if (check.exists()) {
							FilePath = getIntent().getData().getPath();
						}
						break;
					}
				}

			// Ends with a single entry: the resolved path, or the raw data string when nothing
			// resolved, so the list is never empty once the intent carried data.
			mVideoPaths = new ArrayList<String>();
			if (FilePath != null) {
				mVideoPaths.add(FilePath);
			} else {
				mVideoPaths.add(getIntent().getDataString());
			}
		}
	}
	
	private void startPlayback(boolean start) {
		if(GlobalApplication.mPrintDebugInfo)
			Log.d(TAG, "startPlayback()");
		
		// Marks the result RESULT_OK for whichever activity started this one.
		setResult(Activity.RESULT_OK);
		
		// Stays true until onPrepared runs for the path set below.
		isPreparingForPlayback = true;

		if (mVideoPaths != null && mCurrentVideoIndex < mVideoPaths.size()) {
			// Network paths can take a while to buffer, so a loading message is shown until
			// resumePlayback clears it.
			if (mVideoPaths.get(mCurrentVideoIndex).toLowerCase().startsWith("http://") ||
				mVideoPaths.get(mCurrentVideoIndex).toLowerCase().startsWith("rtsp://")) {
				setInformationText(getString(R.string.Global_Information_Loading));
			}

			// For a local file the plain name is shown. Otherwise the last segment is URL-decoded,
			// so "My%20Clip.mp4" displays as "My Clip.mp4".
			File currentVideo = new File(mVideoPaths.get(mCurrentVideoIndex));
			if (currentVideo.exists()) {
				mVideoNameView.setText(currentVideo.getName());
			} else {
				try {
					mVideoNameView.setText(URLDecoder.decode(currentVideo.getName()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Shows the 1-based position in the list, e.g. index 1 of 5 paths reads "2 <Of> 5".
			mVideoCountView.setText((mCurrentVideoIndex + 1) + " "
					+ getString(R.string.VideoPlayerActivity_Information_Of) + " "
					+ mVideoPaths.size());
			mVideo.setVideoPath(mVideoPaths.get(mCurrentVideoIndex));

			// start is false only from onRestart; the path loads paused, and onPrepared still
			// seeks to pointToStartPlayback.
			if (start) {
				resumePlayback(false);
			} else {
				pausePlayback(true, false);
			}
			
			startSubtitle();
		}
	}

	/**
	 * Does nothing unless subtitles are enabled. With no tracks yet, it starts detection for the
	 * current path. The detector's callback stores and sorts the tracks, selects the first and
	 * calls this method again, which then skips detection and starts that track.
	 */
	private void startSubtitle() {
		if (loadSubtitleByDefault) {
			if (mSubtitleTracks.isEmpty()) {
				SubtitleDetector mDetector = new SubtitleDetector(new SubtitleDetector.SubtitleDetectorListener() {
					@Override
					public void onTracksDetected(
							ArrayList<SubtitleTrack> tracks) {
						// The detector's list replaces the old list object instead of being merged
						// into it.
						mSubtitleTracks = tracks;
						Collections.sort(mSubtitleTracks);
						
						if(!mSubtitleTracks.isEmpty())
							currentSubtitleTrack = 0;
						
						startSubtitle();
					}
					
					@Override
					public void onNoTracksDetected() {
					}
				});
				
				mDetector.detectTracks(mVideoPaths.get(mCurrentVideoIndex));
			}
			
			// The offset stored for this path is reapplied on every call, so a saved sync value
			// survives track changes.
			int subtitleOffset = mDb.querySubtitleOffset(mVideoPaths.get(mCurrentVideoIndex));
			mSubtitleView.setSubtitleOffset(subtitleOffset);
			
			if(!mSubtitleTracks.isEmpty() && currentSubtitleTrack >= 0 && currentSubtitleTrack < mSubtitleTracks.size()) {
				mSubtitleView.start(mSubtitleTracks.get(currentSubtitleTrack));
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(GlobalApplication.mPrintDebugInfo)
			Log.i(TAG, "OnActivityResult()");
		// bookmarks
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			int position = data.getExtras().getInt("position");
			seekTo(position);
			resumePlayback(false);
			startSubtitle();
			
			if (widgetElapsedTime) {
				String elapsedTime = VideoFileUtils.formatDuration(mVideo.getCurrentPosition());
				mElapsedTimeWidget.setText(elapsedTime + " / " + videoLength);
			}
		} else
		// subtitle tracks
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			// Request 100 is the file browser opened from the subtitle-track dialog. New tracks
			// are sorted and appended, and the first new one is selected: with 3 existing tracks,
			// index 3 becomes current.
			String path = data.getStringExtra("path");
			ArrayList<SubtitleTrack> tracks = SubtitleDetector.fileToSubtitleTracks(path, mVideoPaths.get(mCurrentVideoIndex));
			if(!tracks.isEmpty()) {
				Collections.sort(tracks);
				int index = mSubtitleTracks.size();
				
				mSubtitleTracks.addAll(tracks);
				currentSubtitleTrack = index;
				startSubtitle();
			} else {
				Log.d(TAG, "No new subtitle tracks identified.");
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press counts as activity and delays the controller's auto-hide.
		lastActionTime = SystemClock.elapsedRealtime();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (onBackKeyPressed())
				return true;
			break;

		case KeyEvent.KEYCODE_SEARCH:
			return true;

		case KeyEvent.KEYCODE_CAMERA:
		// Closes an open brightness or volume panel first; only with neither open does the key
		// toggle the lock, and that lock also disables the menu.
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (mBrightnessController.isShown()) {
				hideBrightnessControl();
			} else if (mVolumeView.isShown()) {
				hideVolumeBar(true);
			} else {
				toggleKeyLock(true);
			}
			return true;

		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			if (!isLocked()) {
				if (mVideo.isPlaying()) {
					pausePlayback(true, true);
				} else {
					resumePlayback(true);
				}
			}
			return true;

		// Media next and previous seek by ffRwSpeed within the current video; they do not change
		// entries in the list.
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			seekForward();
			return true;

		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			seekBackward();
			return true;

		// Ignored while the volume panel is open. With the brightness panel open it lowers
		// brightness by 5; otherwise it follows trackballAction unless controls are locked.
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (!mVolumeView.isShown()) {
				if (mBrightnessController.isShown()) {
					mBrightnessSeekBar.setProgress(mBrightnessSeekBar.getProgress() - 5);
				} else if (trackballAction != TRACKBALL_NOTHING && !isLocked()) {
					if (trackballAction == TRACKBALL_SEEK)
						seekBackward();
					else if (trackballAction == TRACKBALL_SKIP) {
						if (hasPrev()) {
							playPrev();
						}
					}
				}
			}
			return true;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (!mVolumeView.isShown()) {
				if (mBrightnessController.isShown()) {
					mBrightnessSeekBar.setProgress(mBrightnessSeekBar.getProgress() + 5);
				} else if (trackballAction != TRACKBALL_NOTHING && !isLocked()) {
					if (trackballAction == TRACKBALL_SEEK)
						seekForward();
					else if (trackballAction == TRACKBALL_SKIP) {
						if (hasNext()) {
							playNext();
						}
					}
				}
			}
			return true;

		// Marks the panel as auto-hiding and records the press time for onEverySecond;
		// invertVolumeButtons swaps the two directions.
		case KeyEvent.KEYCODE_VOLUME_UP:
			lastVolumeButtonClick = SystemClock.elapsedRealtime();
			mVolumeView.setTag(false);
			if(!invertVolumeButtons) {
				volumeUp();
				return true;
			} else {
				volumeDown();
				return true;
			}

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			lastVolumeButtonClick = SystemClock.elapsedRealtime();
			mVolumeView.setTag(false);
			if(!invertVolumeButtons) {
				volumeDown();
				return true;
			} else {
				volumeUp();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean onBackKeyPressed() {
		// Returns true to consume the key. While locked, the key is consumed and only the lock
		// message appears. An open panel is closed. With nothing open, the video is paused,
		// "exiting" is shown, and false lets the default back handling finish the activity.
		if (!isLocked()) {
			if (mMediaController.isShown() || mBrightnessController.isShown()
					|| mVolumeView.isShown()) {
				if (mMediaController.isShown())
					hideMediaController(true);
				if (mBrightnessController.isShown())
					hideBrightnessControl();
				if (mVolumeView.isShown())
					hideVolumeBar(true);

			} else {
				mVideo.pause();
				mElapsedTimeWidget.setVisibility(View.VISIBLE);
				mElapsedTimeWidget.setText(getString(R.string.VideoPlayerActivity_Information_Exiting));
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// Touch zones act only when enabled and unlocked. Upper-left toggles a volume panel that
		// stays open, upper-right toggles brightness, and lower-left pauses and opens bookmarks
		// with request code 10.
		lastActionTime = SystemClock.elapsedRealtime();
		switch (v.getId()) {
		case R.id.media_controller_button_rewind:
			seekBackward();
			break;

		case R.id.media_controller_button_previous:
			if (hasPrev())
				playPrev();
			break;

		case R.id.media_controller_button_playpause:
			if (mVideo.isPlaying()) {
				pausePlayback(true, false);
			} else {
				resumePlayback(false);
			}
			break;

		case R.id.media_controller_button_next:
			if (hasNext())
				playNext();
			break;

		case R.id.media_controller_button_fastforward:
			seekForward();
			break;

		case R.id.VideoPlayerActivity_TouchZone_UpperLeft:
			if (touchZones && !isLocked()) {
				mVolumeView.setTag(true);
				if (!mVolumeView.isShown()) {
					showVolumeBar(true);
				} else {
					hideVolumeBar(true);
				}
			}
			break;

		case R.id.VideoPlayerActivity_TouchZone_UpperRight:
			if (touchZones && !isLocked()) {
				if (mBrightnessController.isShown()) {
					hideBrightnessControl();
				} else {
					showBrightnessControl();
				}
			}
			break;

		case R.id.VideoPlayerActivity_TouchZone_LowerLeft:
			if (touchZones && !isLocked()) {
				pausePlayback(true, false);
				Intent intent = new Intent(this, BookmarkActivity.class);
				intent.putExtra("video_path", mVideoPaths.get(mCurrentVideoIndex));
				intent.putExtra("current_position", mVideo.getCurrentPosition());
				startActivityForResult(intent, 10);
			}
			break;
		}
	}
	
	/* ViewFactory */
	@Override
	public View makeView() {
		// Builds each child of the information TextSwitcher, centred and styled with the widget
		// text size and colour.
		TextView v = new TextView(this);
        v.setGravity(Gravity.CENTER_HORIZONTAL);
        v.setTextSize(widgetTextSize);
        v.setTextColor(widgetTextColor);
        return v;
	}
	
	
	/* MediaPlayer Callback */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if(GlobalApplication.mPrintDebugInfo)
			Log.i(TAG, "Buffering Update: " + percent + "%");
		// Maps buffered percent onto the seek bar, whose maximum is the duration in ms: 40% of a
		// 600,000 ms video sets the secondary progress to 240,000.
		float fraction = (Float.valueOf(percent) / 100);
		mVideoSeekBar.setSecondaryProgress((int) (mVideoSeekBar.getMax() * fraction));
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Once duration is known, this sets the swipe multiplier, the length label and the seek
		// bar range, then jumps to the stored start point and ends the preparing state.
		calculateSeekMultiplicator(mp.getDuration());
		
		if(GlobalApplication.mPrintDebugInfo)
			Log.d(TAG, "Gesture Seek Multiplicator: " + gestureSeekMultiplicator);
		
		videoLength = VideoFileUtils.formatDuration(mVideo.getDuration());
		mVideoSeekBar.setMax(mVideo.getDuration());
		seekTo(pointToStartPlayback);
		mVideoSeekBar.setProgress(pointToStartPlayback);
		isPreparingForPlayback = false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// For a single video the stored position is reset to 0. The second argument is 1 when
		// autoMarkWatched is on and -1 otherwise.
		if(!mIsPlaylist && mp.getDuration() > 0) {
			if(autoMarkWatched) {
				mDb.update(null, 1, 0, -1, -1, true, mVideoPaths.get(mCurrentVideoIndex));
			} else {
				mDb.update(null, -1, 0, -1, -1, true, mVideoPaths.get(mCurrentVideoIndex));
			}
			
			mDb.close();
		}
		
		// In a playlist the next entry plays when there is one. After the last entry, END_EXIT
		// finishes the activity and the other two actions restart the list from index 0.
		if (mIsPlaylist) {
			if (hasNext()) {
				playNext();
			} else {
				switch (endAction) {
				case END_EXIT:
					mVideo.stopPlayback();
					mElapsedTimeWidget.setVisibility(View.VISIBLE);
					mElapsedTimeWidget.setText(getString(R.string.VideoPlayerActivity_Information_Exiting));
					finish();
					break;

				case END_PLAY_NEXT:
				case END_REPEAT:
					repeatAll();
					break;

				default:
					break;
				}
			}
		} else {
			// For a non-playlist, END_PLAY_NEXT advances when more paths were passed and otherwise
			// exits, while END_REPEAT replays the same video.
			switch (endAction) {
			case END_EXIT:
				mVideo.stopPlayback();
				mElapsedTimeWidget.setVisibility(View.VISIBLE);
				mElapsedTimeWidget.setText(getString(R.string.VideoPlayerActivity_Information_Exiting));
				finish();
				break;

			case END_PLAY_NEXT:
				if (hasNext()) {
					playNext();
				} else {
					mVideo.stopPlayback();
					mElapsedTimeWidget.setVisibility(View.VISIBLE);
					mElapsedTimeWidget.setText(getString(R.string.VideoPlayerActivity_Information_Exiting));
					finish();
				}
				break;

			case END_REPEAT:
				repeatCurrent();
				break;

			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case OPTIONSMENU_BOOKMARKS: {
				pausePlayback(true, false);
				Intent intent = new Intent(this, BookmarkActivity.class);
				intent.putExtra("video_path", mVideoPaths.get(mCurrentVideoIndex));
				intent.putExtra("current_position", mVideo.getCurrentPosition());
				startActivityForResult(intent, 10);
				return true;
			}
			
			case OPTIONSMENU_PREFERENCES:
				Intent intent = new Intent(this, PreferencesActivity.class);
				startActivity(intent);
				return true;
	
			case OPTIONSMENU_BRIGHTNESS: {
				if (mBrightnessController.isShown()) {
					hideBrightnessControl();
				} else {
					showBrightnessControl();
				}
				return true;
			}
	
			case OPTIONSMENU_KEYLOCK: {
				toggleKeyLock(false);
				return true;
			}
			
			case OPTIONSMENU_VIDEOZOOM: {
				// The dialog preselects the current mode. A choice applies at once and is saved as
				// the same "video_view_mode" index string that loadPreferences reads.
				AlertDialog.Builder zoomDialog = new AlertDialog.Builder(this);
				zoomDialog.setTitle(getString(R.string.Global_OptionsMenu_VideoZoom));
	
				int checkedItem = 0;
				switch (videoViewMode) {
				case NORMAL:
					checkedItem = 0;
					break;
				case ZOOM:
					checkedItem = 1;
					break;
				case STRETCH:
					checkedItem = 2;
					break;
				case ORIGINAL_SIZE:
					checkedItem = 3;
					break;
				}
	
				zoomDialog.setSingleChoiceItems(getResources().getStringArray(R.array.PreferencesActivity_VideoViewMode_Strings), checkedItem,
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									videoViewMode = ViewMode.NORMAL;
									break;
								case 1:
									videoViewMode = ViewMode.ZOOM;
									break;
								case 2:
									videoViewMode = ViewMode.STRETCH;
									break;
								case 3:
									videoViewMode = ViewMode.ORIGINAL_SIZE;
									break;
	
								default:
									break;
								}
	
								mVideo.setViewMode(videoViewMode);
	
								SharedPreferences customSharedPreference = PreferenceManager
										.getDefaultSharedPreferences(VideoPlayerActivity.this);
								SharedPreferences.Editor editor = customSharedPreference
										.edit();
								editor.putString("video_view_mode",
										String.valueOf(which));
								editor.commit();
	
								dialog.dismiss();
							}
						});
	
				zoomDialog.show();
				return true;
			}
	
			case OPTIONSMENU_EXIT:
				// The activity is told to finish, then the video is paused and the exiting text
				// shown while it closes.
				finish();
				mVideo.pause();
				mElapsedTimeWidget.setVisibility(View.VISIBLE);
				mElapsedTimeWidget.setText(getString(R.string.VideoPlayerActivity_Information_Exiting));
				return true;
			
			case OPTIONSMENU_SYNC: {
				// Pauses, then shows the current subtitle offset for editing. OK stores a parsed
				// integer for this path, while non-numeric input shows an error and keeps the old
				// offset. Reset stores 0.
				pausePlayback(true, false);
				
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.dialog_subtitle_sync, (ViewGroup) findViewById(R.id.Id_Subtitle_Sync_root));
				final EditText eText = (EditText) layout.findViewById(R.id.Id_Subtitle_Sync_EditText);
				eText.setText(String.valueOf(mSubtitleView.getSubtitleOffset()));
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(layout);
				builder.setTitle(getString(R.string.VideoPlayerActivity_Dialog_Title_SubtitleOffset));
				builder.setIcon(R.drawable.ic_dialog_time);
				builder.setPositiveButton(getString(R.string.Global_Button_Ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int timeToDelay;
								try {
									timeToDelay = Integer.parseInt(eText.getText().toString());
								} catch(NumberFormatException e) {
									showToast(getString(R.string.VideoPlayerActivity_Error_BadNumber), Toast.LENGTH_LONG);
									return;
								}
								
								mSubtitleView.setSubtitleOffset(timeToDelay);
								mDb.update(null, -1, -1, timeToDelay, -1, false, mVideoPaths.get(mCurrentVideoIndex));
								mDb.close();
							}
						});
				builder.setNeutralButton(R.string.Global_Button_Reset,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mSubtitleView.setSubtitleOffset(0);
								mDb.update(null, -1, -1, 0, -1, false, mVideoPaths.get(mCurrentVideoIndex));
								mDb.close();
							}
						});
				builder.setNegativeButton(getString(R.string.Global_Button_Cancel), null);
				builder.show();
				return true;
			}
			
			case OPTIONSMENU_SUBTITLETRACK:
				showSubtitleTrackDialog();
				return true;
				
			case OPTIONSMENU_VOLUME:
				// Opening the volume panel from the menu sets the tag true, so it stays until
				// dismissed.
				mVolumeView.setTag(true);
				if (!mVolumeView.isShown()) {
					showVolumeBar(true);
				} else {
					hideVolumeBar(true);
				}
				return true;
				
			case OPTIONSMENU_SEEK_TO:
				showSeekToDialog();
				return true;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time so labels and enabled states follow the current state.
		// With the menu locked and controls still locked, it stays empty. A lock set from the menu
		// itself leaves the menu available for unlocking.
		menu.clear();
		
		if (menuButtonLocked) {
			menu.close();
			if (isLocked()) {
				return true;
			}
		}

		menu.add(0, OPTIONSMENU_SUBTITLETRACK, 0,
				R.string.Global_OptionsMenu_SubtitleTrack).setIcon(
				R.drawable.ic_menu_dialog).setEnabled(loadSubtitleByDefault);
		
		menu.add(0, OPTIONSMENU_BRIGHTNESS, 0,
				R.string.Global_OptionsMenu_Brightness).setIcon(
				android.R.drawable.ic_menu_view);
		
		// Bookmarks are offered only when the current path exists as a local file.
		menu.add(0, OPTIONSMENU_BOOKMARKS, 0,
				R.string.Global_OptionsMenu_Bookmarks).setIcon(
				R.drawable.ic_menu_bookmarks).setEnabled(new File(mVideoPaths.get(mCurrentVideoIndex)).exists());
		
		menu.add(0, OPTIONSMENU_VIDEOZOOM, 0,
				R.string.Global_OptionsMenu_VideoZoom).setIcon(
				android.R.drawable.ic_menu_zoom);
		
		menu.add(0, OPTIONSMENU_KEYLOCK, 0,
				controlsLocked ? R.string.Global_OptionsMenu_UnlockControls
						: R.string.Global_OptionsMenu_LockControls).setIcon(
				controlsLocked ? R.drawable.ic_menu_keylock_unlock
						: R.drawable.ic_menu_keylock_lock);
		
		menu.add(0, OPTIONSMENU_EXIT, 0, R.string.Global_OptionsMenu_Exit);
		menu.add(0, OPTIONSMENU_PREFERENCES, 0, R.string.Global_OptionsMenu_Preferences);
		menu.add(0, OPTIONSMENU_SEEK_TO, 0, R.string.Global_OptionsMenu_SeekToPosition);
		menu.add(0, OPTIONSMENU_VOLUME, 0, R.string.Global_OptionsMenu_Volume);
		
		// Subtitle offset is enabled only when subtitles are on and a track is selected.
		menu.add(0, OPTIONSMENU_SYNC, 0, R.string.Global_OptionsMenu_SubtitleOffset)
				.setEnabled(!mSubtitleTracks.isEmpty() && currentSubtitleTrack != -1 && loadSubtitleByDefault);
		
		return true;
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false suppresses the search UI, matching the consumed SEARCH key in onKeyDown.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		lastActionTime = SystemClock.elapsedRealtime();
		// Lifting a finger always removes the large position display left by a swipe or seek-bar
		// drag.
		if(event.getAction() == MotionEvent.ACTION_UP) {
			hidePositionWidget();
		}
		
		// Events reach the gesture detector when a panel is open, or when unlocked. A DOWN while
		// locked calls isLocked, which shows the lock message, and the event is then consumed
		// without gestures.
		if (mBrightnessController.isShown() || mVolumeView.isShown()
				|| (event.getAction() == MotionEvent.ACTION_DOWN && !isLocked())
				|| (event.getAction() != MotionEvent.ACTION_DOWN && !controlsLocked)) {
			return mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * message shows "paused" in the information text; HapticFeedback adds a short vibration. The
	 * button then shows the play icon.
	 */
	private void pausePlayback(boolean message, boolean HapticFeedback) {
		if (HapticFeedback)
			performHapticFeedback();

		mVideo.pause();
		if (message)
			setInformationText(getString(R.string.VideoPlayerActivity_Information_Paused));
		mPlayPauseButton.setImageResource(R.drawable.media_button_play);
	}

	private void resumePlayback(boolean HapticFeedback) {
		if (HapticFeedback)
			performHapticFeedback();

		// Starting playback also clears any information text, such as the loading or paused
		// message.
		mVideo.start();
		if (mInformationWidget.isShown())
			hideInformationText();
		mPlayPauseButton.setImageResource(R.drawable.media_button_pause);
	}

	private void seekTo(int position) {
		// Old subtitle lines are cleared before the jump so they do not linger; the player, seek
		// bar and subtitle timeline then move together.
		mSubtitleView.clearLines();
		
		mVideo.seekTo(position);
		mVideoSeekBar.setProgress(position);
		mSubtitleView.seekTo(position);
	}

	private void toggleKeyLock(boolean disableMenuButton) {
		// Unlocking always clears the menu lock too. Locking hides the controller and disables the
		// menu only when asked to.
		if (controlsLocked) {
			controlsLocked = false;
			menuButtonLocked = false;
			setInformationText(getString(R.string.VideoPlayerActivity_Information_Unlocked));
		} else {
			controlsLocked = true;
			if (disableMenuButton)
				menuButtonLocked = true;
			setInformationText(getString(R.string.VideoPlayerActivity_Information_Locked));
			if (mMediaController.isShown())
				hideMediaController(true);
		}
	}

	/**
	 * Not a pure check: while locked it also shows the lock message and the widgets, so each
	 * blocked input gives feedback.
	 */
	private boolean isLocked() {
		if (controlsLocked) {
			setInformationText(getString(R.string.VideoPlayerActivity_Information_Locked));
			showWidgets();
			return true;
		}
		return false;
	}

	private void performHapticFeedback() {
		if (hapticFeedback) {
			try {
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				// Pattern {0, 30} starts at once and vibrates 30 ms; repeat -1 plays it once.
				vibrator.vibrate(new long[] { 0, 30 }, -1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showToast(final String Message, final int Length) {
		// Posts the toast to the UI thread, so callers on any thread may use it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(VideoPlayerActivity.this, Message, Length).show();
			}
		});
	}

	/**
	 * Only the ring stream is muted, in onResume, and unmuted in onPause when the preference is
	 * on.
	 */
	private void muteVolumes() {
		if (muteAllVolumes) {
			if(GlobalApplication.mPrintDebugInfo)
				Log.d(TAG, "Mute Volumes");
			mAudioManager.setStreamMute(AudioManager.STREAM_RING, true);
		}
	}

	private void unmuteVolumes() {
		if (muteAllVolumes) {
			if(GlobalApplication.mPrintDebugInfo)
				Log.d(TAG, "Unmute Volumes");
			mAudioManager.setStreamMute(AudioManager.STREAM_RING, false);
		}
	}
	
	private void setInformationText(String text) {
		// The timestamp lets onEverySecond clear the text 3000 ms later.
		informationTextTimer = SystemClock.elapsedRealtime();
		mInformationWidget.setText(text);
	}
	
	private void hideInformationText() {
		// An empty text is what onEverySecond treats as nothing showing. The widgets are hidden
		// too, unless the controller is visible.
		mInformationWidget.setText("");
        hideWidgets();
	}
	
	/**
	 * Hiding the controller also turns off the button backlight and fades out auto-hidden widgets.
	 */
	private void hideMediaController(boolean Animation) {
		if (Animation)
			mMediaController.startAnimation(AnimationUtils.loadAnimation(this, R.anim.media_controller_out));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			LayoutParams lp = getWindow().getAttributes();
			lp.buttonBrightness = LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
			getWindow().setAttributes(lp);
		}

		mMediaController.setVisibility(View.GONE);
		hideWidgets();
	}

	/**
	 * Showing the controller sets the button backlight to full and fades in auto-hidden widgets.
	 */
	private void showMediaController(boolean Animation) {
		if (Animation)
			mMediaController.startAnimation(AnimationUtils.loadAnimation(this, R.anim.media_controller_in));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			LayoutParams lp = getWindow().getAttributes();
			lp.buttonBrightness = LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			getWindow().setAttributes(lp);
		}

		mMediaController.setVisibility(View.VISIBLE);
		showWidgets();
	}

	private void showPositionWidget(String position) {
		if (!mLargePositionWidget.isShown())
			mLargePositionWidget.setVisibility(View.VISIBLE);

		mLargePositionWidget.setText(position);
	}

	private void showPositionWidget(int position) {
		showPositionWidget(VideoFileUtils.formatDuration(position));
	}

	private void hidePositionWidget() {
		if (mLargePositionWidget.isShown())
			mLargePositionWidget.setVisibility(View.GONE);
	}

	/**
	 * Works only in auto-hide mode; each enabled widget not already visible fades in.
	 */
	private void showWidgets() {
		if (autoHideWidgets) {
			if (widgetClock && !mCurrentTimeWidget.isShown()) {
				mCurrentTimeWidget.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				mCurrentTimeWidget.setVisibility(View.VISIBLE);
			}
			if (widgetElapsedTime && !mElapsedTimeWidget.isShown()) {
				mElapsedTimeWidget.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				mElapsedTimeWidget.setVisibility(View.VISIBLE);
			}
			if (widgetBattery && !mBatteryWidget.isShown()) {
				mBatteryWidget.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				mBatteryWidget.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideWidgets() {
		// Widgets stay visible while the controller is shown, because the two appear together.
		if ((autoHideWidgets && !mMediaController.isShown())) {
			if (widgetClock && mCurrentTimeWidget.isShown()) {
				mCurrentTimeWidget.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
				mCurrentTimeWidget.setVisibility(View.GONE);
			}
			if (widgetElapsedTime && mElapsedTimeWidget.isShown()) {
				mElapsedTimeWidget.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
				mElapsedTimeWidget.setVisibility(View.GONE);
			}
			if (widgetBattery && mBatteryWidget.isShown()) {
				mBatteryWidget.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
				mBatteryWidget.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The volume panel is closed first, so only one panel is open at a time.
	 */
	private void showBrightnessControl() {
		if (mVolumeView.isShown())
			hideVolumeBar(true);
		mBrightnessController.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
		mBrightnessController.setVisibility(View.VISIBLE);
	}

	private void hideBrightnessControl() {
		// Saves the current progress under "brightness_value", which loadPreferences reads into
		// savedBrightnessValue for the next launch.
		SharedPreferences customSharedPreference = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = customSharedPreference.edit();
		editor.putInt("brightness_value", mBrightnessSeekBar.getProgress());
		editor.commit();

		mBrightnessController.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_top));
		mBrightnessController.setVisibility(View.GONE);
	}

	/**
	 * Closes the brightness panel first; when the panel is already visible, nothing is animated
	 * again.
	 */
	private void showVolumeBar(boolean animation) {
		if (mBrightnessController.isShown())
			hideBrightnessControl();
		
		if (!mVolumeView.isShown()) {
			if (animation)
				mVolumeView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
			mVolumeView.setVisibility(View.VISIBLE);
		}
	}

	private void hideVolumeBar(boolean animation) {
		if (mVolumeView.isShown()) {
			if (animation)
				mVolumeView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_top));
			mVolumeView.setVisibility(View.GONE);
		}
	}

	private void showTouchZones(boolean animation) {
		// Shown on a long press and hidden again on the next onUp, so the zones are visible only
		// while the finger is down.
		mTouchUpperLeft.setBackgroundResource(R.drawable.touch_zone_button);
		mTouchUpperLeft.setText(R.string.Global_OptionsMenu_Volume);
		mTouchUpperRight.setBackgroundResource(R.drawable.touch_zone_button);
		mTouchUpperRight.setText(R.string.Global_OptionsMenu_Brightness);
		mTouchLowerLeft.setBackgroundResource(R.drawable.touch_zone_button);
		mTouchLowerLeft.setText(R.string.Global_OptionsMenu_Bookmarks);

		if (animation) {
			mTouchUpperLeft.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			mTouchUpperRight.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			mTouchLowerLeft.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		}
	}

	private void hideTouchZones() {
		mTouchUpperLeft.setBackgroundDrawable(null);
		mTouchUpperLeft.setText("");
		mTouchUpperRight.setBackgroundDrawable(null);
		mTouchUpperRight.setText("");
		mTouchLowerLeft.setBackgroundDrawable(null);
		mTouchLowerLeft.setText("");
	}

	/**
	 * Shows the controller without animation, then jumps ffRwSpeed ms ahead: from 65,000 with
	 * 20,000 the target is 85,000.
	 */
	private void seekForward() {
		if (!mMediaController.isShown())
			showMediaController(false);

		this.seekTo(mVideo.getCurrentPosition() + ffRwSpeed);
	}

	/**
	 * Jumps ffRwSpeed ms back from the current position, e.g. 65,000 to 45,000.
	 */
	private void seekBackward() {
		if (!mMediaController.isShown())
			showMediaController(false);

		this.seekTo(mVideo.getCurrentPosition() - ffRwSpeed);
	}

	private void volumeDown() {
		// Steps the music stream down one level without a sound, then shows the result as a
		// percentage on the bar: 6 of 15 gives 40.
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int percentage = current * 100 / max;
		mVolumeBar.setProgress(percentage);
		showVolumeBar(true);
	}

	private void volumeUp() {
		// Steps the music stream up one level without a sound, then shows the result on the bar
		// the same way volumeDown does.
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int percentage = current * 100 / max;
		mVolumeBar.setProgress(percentage);
		showVolumeBar(true);
	}

	private void playNext() {
		// Resets seek bar, elapsed text, start point, length and subtitle state before advancing,
		// so startPlayback loads the next path fresh and subtitle detection runs again for it.
		if (hasNext()) {
			mVideo.stopPlayback();
			mVideoSeekBar.setProgress(0);
			mElapsedTimeWidget.setText("00:00");

			pointToStartPlayback = -1;
			videoLength = "";

			mSubtitleView.stop();
			currentSubtitleTrack = -1;
			mSubtitleTracks.clear();
			
			mCurrentVideoIndex++;
			startPlayback(true);
		}
	}

	private void playPrev() {
		// Same reset as playNext, but steps back one entry.
		if (hasPrev()) {
			mVideo.stopPlayback();
			mVideoSeekBar.setProgress(0);
			mElapsedTimeWidget.setText("00:00");
			pointToStartPlayback = -1;
			
			mSubtitleView.stop();
			currentSubtitleTrack = -1;
			mSubtitleTracks.clear();

			videoLength = "";
			
			mCurrentVideoIndex--;
			startPlayback(true);
		}
	}

	private void repeatAll() {
		// Same reset as playNext, then goes back to index 0 and starts the list again.
		mVideo.stopPlayback();
		mVideoSeekBar.setProgress(0);
		mElapsedTimeWidget.setText("00:00");
		pointToStartPlayback = -1;
		
		mSubtitleView.stop();
		currentSubtitleTrack = -1;
		mSubtitleTracks.clear();

		videoLength = "";
		
		mCurrentVideoIndex = 0;
		seekTo(0);
		startPlayback(true);
	}

	private void repeatCurrent() {
		// Replays the current source without reloading it, so subtitle tracks and the length label
		// are kept.
		mVideo.pause();
		this.seekTo(0);
		mElapsedTimeWidget.setText("00:00");
		mVideo.start();
	}

	/**
	 * With 3 paths, indices 0 and 1 have a next entry and index 2 does not.
	 */
	private boolean hasNext() {
		return mCurrentVideoIndex < mVideoPaths.size() - 1;
	}

	private boolean hasPrev() {
		return mCurrentVideoIndex > 0;
	}
	
	private void showSubtitleTrackDialog() {
		// Two fixed entries, "open file" and "disable", come before the tracks, so dialog item =
		// track index + 2. The current track 0 preselects item 2, and -1 preselects "disable".
		ArrayList<String> mTracks = new ArrayList<String>();
		mTracks.add(getString(R.string.VideoPlayerActivity_SubtitleTrack_OpenFile));
		mTracks.add(getString(R.string.VideoPlayerActivity_SubtitleTrack_Disable));
		
		for(int i=0;i<mSubtitleTracks.size(); i++) {
			SubtitleTrack track = mSubtitleTracks.get(i);
			
			String title = "";
			title += getString(R.string.VideoPlayerActivity_SubtitleTrack_Track) + " ";
	        title += String.valueOf(i+1) + " - ";
	        
	        // 10: embedded Matroska track, 9: SUB/IDX track
	        if(track.subtitleFormat == SubtitleTrack.FORMAT_MATROSKA) {
	        	title += "[" + LangaugeUtils.languageCodeToName(track.languageCode) + "]";
	        	title += " (" + MKVParser.subCodecToString(track.codecID) + ")";
	        	
	        } else if(track.subtitleFormat == SubtitleTrack.FORMAT_VOBSUB) {
	        	title += "[" + LangaugeUtils.languageCodeToName(track.languageCode) + "]";
	        	title += " (SUB/IDX)";
	        
	        } else if (track.subtitlePath != null){
	        	title += "[External]";
	        	title += " (" + FilenameUtils.getExtension(track.subtitlePath).toUpperCase() + ")";
	        }
	        
	        mTracks.add(title);
		}
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.VideoPlayerActivity_Dialog_SubtitleTrack_Title);
		dialog.setSingleChoiceItems(
				mTracks.toArray(new String[mTracks.size()]),
						currentSubtitleTrack == -1 ? 1 : currentSubtitleTrack + 2,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Item 0 opens the file browser for a subtitle file
										// (result code 100). Item 1 stops subtitles. Any other
										// item selects track which-2. Picking the already active
										// track only dismisses the dialog.
										int subTrack = which - 2;
										if(which == 0) {
											Intent browser = new Intent(VideoPlayerActivity.this, FileBrowserActivity.class);
											browser.putExtra("mode", FileBrowserActivity.SELECTION_MODE_FILE);
											browser.putExtra("filter", SubtitleDetector.SUB_EXTENSIONS);
											browser.putExtra("home_dir", new File(mVideoPaths.get(mCurrentVideoIndex)).getParent());
											startActivityForResult(browser, 100);
										} else if(currentSubtitleTrack != subTrack) {
											if(which < 2) {
												mSubtitleView.stop();
												currentSubtitleTrack = -1;
											} else
												currentSubtitleTrack = subTrack;
											
											startSubtitle();
										}
										dialog.dismiss();
									}
		});
		dialog.show();
	}
	
	private void showSeekToDialog() {
		// Picker ranges follow the duration. For 5,400,000 ms, hours run 0–1 with minutes and
		// seconds 0–59. For 150,000 ms the hour picker is hidden, minutes run 0–2 and seconds
		// 0–59. For 45,000 ms, seconds run 0–45.
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_seek_to, (ViewGroup) findViewById(R.id.SeekToDialog_Root));
		
		final NumberPicker mHourPicker = (NumberPicker) layout.findViewById(R.id.SeekToDialog_NumberPicker_Hour);
		final NumberPicker mMinutePicker = (NumberPicker) layout.findViewById(R.id.SeekToDialog_NumberPicker_Minute);
		final NumberPicker mSecondPicker = (NumberPicker) layout.findViewById(R.id.SeekToDialog_NumberPicker_Second);
		
		int duration = mVideo.getDuration();
		int hr = 0;
		if(duration < 60*60*1000)
			mHourPicker.setVisibility(View.GONE);
		else
			hr = duration / (60*60*1000);
		
		int min = hr < 1 ? duration / (60*1000) : 59;
		int sec = min < 1 ? duration / 1000 : 59;
		
		mHourPicker.setRange(0, hr);
		mMinutePicker.setRange(0, min);
		mSecondPicker.setRange(0, sec);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(getString(R.string.SeekToDialog_Title));
		builder.setIcon(R.drawable.ic_dialog_time);
		builder.setPositiveButton(getString(R.string.Global_Button_Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Converts the picked time to ms: 1:02:03 gives 3,600,000 + 120,000 +
						// 3,000 = 3,723,000.
						int position = mHourPicker.getCurrent() * 60 * 60 * 1000;
						position += mMinutePicker.getCurrent() * 60 * 1000;
						position += mSecondPicker.getCurrent() * 1000;
						mVideoSeekBar.setProgress(position);
						seekTo(position);
					}
				});
		builder.setNegativeButton(getString(R.string.Global_Button_Cancel), null);
		builder.show();
	}
	
	private void setBrightness(int brightness) {
		// Sets a window-only brightness override from 0–100 progress, e.g. 40 becomes 0.4; the
		// system brightness setting is left alone.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness / 100f;
		getWindow().setAttributes(lp);
	}

	private final long calculateSeekMultiplicator(long duration) {
		// ms per pixel is truncated to an integer, then scaled by the swipe percentage: 5,400,000
		// ms over 800 px at 25% gives 1687. Results below 1 become 2, e.g. a 1000 ms clip on 800
		// px gives 0.25 → 2.
		float msPerPixel = (int) ((float) duration / (float) displayWidth);
		gestureSeekMultiplicator = (long) (((float) swipeSpeedPercentage / 100) * msPerPixel);
		if (gestureSeekMultiplicator < 1)
			gestureSeekMultiplicator = 2;
		return gestureSeekMultiplicator;
	}
	
	
	/* Listener Objects */
	private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if(R.id.media_controller_button_fastforward == v.getId()) {
				mFastForward = true;
				mHandler.post(mRunnable);
			} else if(R.id.media_controller_button_rewind == v.getId()) {
				mRewind = true;
				mHandler.post(mRunnable);
			}
			
			return true;
		}
	};
	
 	/**
 	 * One listener serves three bars, chosen by view id. The video bar seeks only when the drag
 	 * ends, showing the position while dragging.
 	 */
 	SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
			switch (seekBar.getId()) {
			case R.id.media_controller_seekbar:
				seekTo(seekBar.getProgress());
				hidePositionWidget();
				break;
			}
		}

		// Touching the volume bar marks the panel to stay open.
		public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
			switch (seekBar.getId()) {
			case R.id.VideoPlayerActivity_VolumeBar:
				mVolumeView.setTag(true);
				break;
			}
		}

		public void onProgressChanged(android.widget.SeekBar seekBar,
				int progress, boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.media_controller_seekbar:
				if (fromUser) {
					lastActionTime = SystemClock.elapsedRealtime();
					showPositionWidget(progress);
				}
				break;

			// Brightness reacts to any change, including programmatic ones, and is floored at 5:
			// progress 3 becomes 5, or 0.05 window brightness.
			case R.id.VideoPlayerActivity_BrightnessSeekBar:
				savedBrightnessValue = progress;
				if (savedBrightnessValue < 5)
					savedBrightnessValue = 5;
				setBrightness(savedBrightnessValue);
				break;

			// Only user drags change the stream: 50% of a 15-step maximum gives 50*15/100 = 7.
			case R.id.VideoPlayerActivity_VolumeBar:
				if(fromUser) {
					int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					int volume = progress * max / 100;
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				}
				break;
			}
		}
	};

	GestureListener.OnGestureListener mGestureListener = new GestureListener.OnGestureListener() {
		// seekTo holds the target of a horizontal swipe. onDown resets it to -1, onScroll
		// accumulates it, and onUp applies it. lastUpdateValue throttles updates to the large
		// position display.
		private int seekTo = -1;
		private int lastUpdateValue = 0;
		
		@Override
		public boolean onUp(MotionEvent e) {
			hideTouchZones();
			// A pending swipe target is applied only on release, so the video seeks once per
			// swipe.
			if (seekTo != -1) {
				VideoPlayerActivity.this.seekTo(seekTo);
				seekTo = -1;
				return true;
			}

			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A tap closes any open controls. With none open, it toggles play/pause when
			// pauseOnClick is set, and otherwise shows the controller.
			if(mMediaController.isShown() || mBrightnessController.isShown() || mVolumeView.isShown()) {
				if (mMediaController.isShown())
					hideMediaController(true);
				if (mBrightnessController.isShown())
					hideBrightnessControl();
				if (mVolumeView.isShown())
					hideVolumeBar(true);
			} else {
				if (pauseOnClick) {
					if (mVideo.isPlaying()) {
						pausePlayback(true, true);
					} else {
						resumePlayback(true);
					}
				} else {
					showMediaController(true);
				}
			}

			return true;
		}
		
		@Override
		public void onShowPress(MotionEvent e) { }

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			float disX = Math.abs(distanceX);
			float disY = Math.abs(distanceY);
			boolean handled = false;

			if (swipeToSeek) {
				if (mBrightnessController.isShown()) {
					// The pixels per step come from integer division: 480 px over 100 gives 4. A
					// 20 px scroll to the left (distanceX +20) lowers brightness by 5.
					mBrightnessSeekBar.setProgress(mBrightnessSeekBar.getProgress()
							- (int) (distanceX / (displayWidth / mBrightnessSeekBar.getMax())));
					handled = true;
				} else if (mVolumeView.isShown()) {
					int progress = mVolumeBar.getProgress()
							- (int) (distanceX / (displayWidth / mVolumeBar.getMax()));
					mVolumeBar.setProgress(progress);
					// Converts the bar's percentage to a stream step; the stream is set and the
					// panel pinned only when the step changes.
					int volume = maxVolume * progress / 100;

					if (volume != mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
								AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
						mVolumeView.setTag(true);
					}

					handled = true;
				} else {
					if (isLocked())
						return true;

					// Mostly horizontal scrolls seek. distanceX is negative when the finger moves
					// right, so a 10 px right move with multiplier 1687 advances the target 16,870
					// ms. Fractions of a pixel are truncated to 0.
					if (disX > disY) {
						hideVolumeBar(true);
						if (!mMediaController.isShown())
							showMediaController(false);
						
						if (seekTo == -1)
							seekTo = VideoPlayerActivity.this.mVideo.getCurrentPosition();

						int move = (int) distanceX * (int) gestureSeekMultiplicator;

						seekTo -= move;
						if (seekTo < 0)
							seekTo = 0;
						else if (seekTo > mVideo.getDuration())
							seekTo = mVideo.getDuration();
						
						// The position display refreshes only after the target has moved more than
						// 1000 ms from the last value shown.
						int delta = seekTo - lastUpdateValue;
						if(delta > 1000 || delta < -1000) {
							lastUpdateValue = seekTo;
							showPositionWidget(seekTo);
						}
						
						mVideoSeekBar.setProgress(seekTo);
					}
					// Mostly vertical scrolls are reported as handled but change nothing.
					handled = true;
				}
			}

			return handled;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// A long press reveals the touch-zone labels while touch zones are enabled.
			if (touchZones)
				showTouchZones(true);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			boolean handled = false;
			if (!isLocked() && !mBrightnessController.isShown() && !mVolumeView.isShown()) {
				if (e1 == null || e2 == null)
					return handled;
				int y1 = (int) e1.getY();
				int y2 = (int) e2.getY();
				int x1 = (int) e1.getX();
				int x2 = (int) e2.getX();

				int distanceX = x2 - x1;
				int distanceY = y2 - y1;

				// Only a mostly vertical downward fling of more than 20 px toggles the controller;
				// upward or horizontal flings are left unhandled.
				if (Math.abs(distanceY) > Math.abs(distanceX) && y2 - y1 > 20) {
					if (mMediaController != null
							&& mMediaController.isShown()) {
						hideMediaController(true);
					} else {
						showMediaController(true);
					}

					handled = true;
				}
			}
			return handled;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			seekTo = -1;
			return true;
		}
	};
	
	/* Scheduler */
	private Runnable onEverySecond = new Runnable() {
		@Override
		public void run() {
			// Runs on mVideo's message queue and reposts itself each second. It hides the idle
			// controller unless the seek bar is pressed, closes an auto-hiding volume panel,
			// clears stale information text, refreshes the widgets and moves the seek bar with
			// playback.
			long realTime = SystemClock.elapsedRealtime();
			if (mMediaController.isShown() && !mVideoSeekBar.isPressed()
					&& realTime - lastActionTime > 2000) {
				hideMediaController(true);
			}
			
			// The panel closes only when it was opened by a volume key (tag false), after at least
			// one key press, more than 1000 ms later.
			if (mVolumeView.isShown() && !(Boolean)mVolumeView.getTag()
					&& lastVolumeButtonClick > 0 && 
					realTime - lastVolumeButtonClick > 1000) {
				hideVolumeBar(true);
			}
			
			if (!((TextView)mInformationWidget.getCurrentView()).getText().equals("")
					&& SystemClock.elapsedRealtime() - informationTextTimer > 3000) {
				hideInformationText();
			}
			
			if (widgetElapsedTime) {
				String elapsedTime = VideoFileUtils.formatDuration(mVideo.getCurrentPosition());
				mElapsedTimeWidget.setText(elapsedTime + " / " + videoLength);
			}
			
			if (widgetClock) {
				if (clockTimeFormat == 24)
					mCurrentTimeWidget.setText(mDateFormat24Hr.format(new Date()));
				else
					mCurrentTimeWidget.setText(mDateFormat12Hr.format(new Date()));
			}
			
			// The seek bar is not moved while the user drags it or is touching the screen, so it
			// does not fight a drag or swipe.
			if(mVideo.isPlaying() && !mVideoSeekBar.isPressed() && !mGestureDetector.isTouching())
				mVideoSeekBar.setProgress(mVideo.getCurrentPosition());
			
			mVideo.postDelayed(onEverySecond, 1000);
		}
	};

	private BroadcastReceiver batteryInfoReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// The level is scaled to a percentage using the reported scale, e.g. level 45 of
				// scale 100 gives "45%".
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				
				if (widgetBattery) {
					mBatteryWidget.setText(String.valueOf(level * 100 / scale) + "%");
				}
			}
		}
	};

	static {
		mUriMatcher.addURI("media", "*/video/media/#", URI_TYPE_MEDIA_PROVIDER);
		mUriMatcher.addURI("afzkl.development.mVideoPlayer.old", "videos/#/#", URI_TYPE_MVP_PROVIDER);	
	}
}
