/*
 * Searches the video library for the query carried by a search intent, shows the matching rows in
 * a list and starts playback or per-video actions from it. onCreate runs init (preferences,
 * tables, image loader picked by list style), then setUpViews, then restoreActivityState, which
 * either reuses the cursor handed over across a configuration change or searches again from the
 * intent. Tapping a row checks whether playback is supported and may show a warning or pass the
 * file to a remembered app. Otherwise it builds a list of the paths that exist on disk from the
 * adapter's cursor and starts the player with a start index and a resume position. Context menu
 * actions update the video table and re-query the list, and returning from the player re-queries
 * it too.
 */
package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.GlobalApplication;
import afzkl.development.mVideoPlayer.adapters.SelectPlaylistDialogAdapter;
import afzkl.development.mVideoPlayer.adapters.VideoListAdapter;
import afzkl.development.mVideoPlayer.classes.ThemeUtils;
import afzkl.development.mVideoPlayer.classes.VideoFileUtils;
import afzkl.development.mVideoPlayer.database.PlaylistTable;
import afzkl.development.mVideoPlayer.database.VideoCursor;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.dialog.AppPickerDialog;
import afzkl.development.mVideoPlayer.dialog.MediaDialog;
import afzkl.development.mVideoPlayer.imageloader.BaseImageLoader;
import afzkl.development.mVideoPlayer.imageloader.PosterLoader;
import afzkl.development.mVideoPlayer.imageloader.ThumbnailLoader;
import afzkl.development.mVideoPlayer.imageloader.bitmapprocessor.SmallPosterProcessor;
import afzkl.development.mVideoPlayer.imageloader.bitmapprocessor.ThumbnailProcessor;
import afzkl.development.mVideoPlayer.utils.DataFolderUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "mVideoPlayer";

	// Context Menu Constants
	private static final int CONTEXTMENU_PLAYFROMBEGINNING = 0;
	private static final int CONTEXTMENU_MARK_WATCHED = 1;
	private static final int CONTEXTMENU_ADD_TO_PLAYLIST = 2;
	private static final int CONTEXTMENU_SEARCHSUBTITLE = 3;
	private static final int CONTEXTMENU_CLEAR_RESUME = 7;
	private static final int CONTEXTMENU_MEDIAINFO = 8;
	private static final int CONTEXTMENU_IMDBSEARCH = 9;
	private static final int CONTEXTMENU_POSTERSEARCH = 10;
	private static final int CONTEXTMENU_OPENWITH = 11;

	// Activity Request Constants
	private static final int REQUEST_PLAYVIDEOS = 20;

	/**
	 * Built once in init for the current list style and passed to every VideoListAdapter this
	 * activity creates, including the one rebuilt from a handed-over cursor.
	 */
	private BaseImageLoader mImageLoader;

	private VideoTable mVideoTable;
	private PlaylistTable mPlaylistTable;
	private VideoListAdapter mAdapter;

	private Dialog mAlertDialog;
	private Dialog mPromptDialog;

	ListView mList;
	ImageButton mTitleHomeButton;
	ImageButton mTitleSearchButton;
	TextView mTitle;
	TextView mEmpty;
	ProgressBar mTitleProgress;
	/**
	 * The query currently shown. It is replaced by the intent extra in onNewIntent or by the
	 * handed-over state, and it is reused for re-queries and as the prefilled text of a new
	 * search.
	 */
	private String mQuery = "";

	/**
	 * These four values are read from the default shared preferences in loadPreferences; an
	 * openWithApp of null or empty means no app has been remembered for unsupported files.
	 */
	public boolean resumeVideoPlayback = true;
	private boolean showHidden = false;
	private boolean playbackSupportWarning = true;
	private String openWithApp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The window pixel format is set before super.onCreate and before the content view is
		// inflated.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_videosearch);

		// The order matters: restoreActivityState needs the image loader from init and the views
		// from setUpViews, because it may build an adapter and set the title straight away.
		init();

		setUpViews();

		restoreActivityState();

	}

	@Override
	public void onNewIntent(Intent intent) {
		// Reached both from restoreActivityState with the launching intent and whenever a new
		// search intent arrives; each call updates the title and starts a fresh background search.
		mQuery = intent.getStringExtra(SearchManager.QUERY);
		mTitle.setText(getString(R.string.SearchActivity_Title_SearchFor, mQuery));

		new SearchTask().execute(mQuery);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		if (mPromptDialog != null) {
			mPromptDialog.dismiss();
		}
		// The cursor is closed only when leaving; on a configuration change the next instance
		// takes it over.
		if (isFinishing() && mAdapter != null) {
			mAdapter.changeCursor(null);
		}
	}

	private void init() {

		loadPreferences();

		mVideoTable = VideoTable.getInstance(getApplicationContext());
		mPlaylistTable = PlaylistTable.getInstance(getApplicationContext());

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The thumbnail loader is used only for the thumbnail list style on API level 5 (Eclair)
		// or later; every other case falls back to the poster loader with a small-poster processor
		// and the no_poster_small drawable as its temporary bitmap.
		if (ThemeUtils.listStyle == ThemeUtils.ListStyle.THUMBNAILS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {

			ThumbnailLoader l = new ThumbnailLoader(getApplicationContext());
			l.setExternalCacheFolder(DataFolderUtils.getExternalFilesDirectory(this, DataFolderUtils.TYPE_THUMBNAILS));
			ThumbnailProcessor p = new ThumbnailProcessor(getResources());
			l.setBitmapProcessor(p);
			l.setTemporaryBitmap(p.getNoThumbBitmap(getResources(), false));

			mImageLoader = l;
		} else {
			mImageLoader = new PosterLoader();
			SmallPosterProcessor p = new SmallPosterProcessor(getResources());
			mImageLoader.setBitmapProcessor(p);
			mImageLoader.setTemporaryBitmap(p.processBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_poster_small)));
		}

	}

	private void setUpViews() {

		GlobalApplication.enableAds(this);

		mList = (ListView) findViewById(R.id.SearchActivity_ListView);
		mEmpty = (TextView) findViewById(R.id.SearchActivity_EmptyView);
		mTitleProgress = (ProgressBar) findViewById(R.id.SearchActivity_Title_Progress);
		mTitleHomeButton = (ImageButton) findViewById(R.id.SearchActivity_Title_Home);
		mTitleSearchButton = (ImageButton) findViewById(R.id.SearchActivity_Title_Search);
		mTitle = (TextView) findViewById(R.id.SearchActivity_Title);

		mTitleHomeButton.setOnClickListener(this);
		mTitleSearchButton.setOnClickListener(this);

		mList.setOnCreateContextMenuListener(mContextMenuListener);
		mList.setOnItemClickListener(mItemClickListerner);

		// AdapterView shows the empty view while the adapter is null or empty, so this text is
		// visible until the first search has produced rows.
		mList.setEmptyView(mEmpty);
		mList.setScrollingCacheEnabled(false);

	}

	private void loadPreferences() {

		// Defaults when a key is missing: resume on, hidden files off, unsupported-file warning
		// on, no remembered open-with app.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		resumeVideoPlayback = prefs.getBoolean("resume_videoplayback", true);
		showHidden = prefs.getBoolean("show_hidden_files", false);

		playbackSupportWarning = prefs.getBoolean("unsupported_file_dialog", true);
		openWithApp = prefs.getString("unsupported_open_with", null);
	}

	private void restoreActivityState() {

		// Holds the RotationDump returned by the previous instance's
		// onRetainNonConfigurationInstance; it is null on a fresh start or when that instance had
		// no adapter yet, and then the search runs again from the intent.
		RotationDump dump = (RotationDump) getLastNonConfigurationInstance();
		if (dump == null) {
			onNewIntent(getIntent());
		} else {
			mQuery = dump.query;
			// The handed-over cursor is wrapped without re-querying; the previous instance did not
			// close it because it was not finishing.
			mAdapter = new VideoListAdapter(this, dump.cursor, mImageLoader);

			mList.setAdapter(mAdapter);
			mTitle.setText(getString(R.string.SearchActivity_Title_SearchFor, mQuery));
		}

	}

	@Override
	public Object onRetainNonConfigurationInstance() {

		// Before the first search has finished there is nothing to hand on, and the next instance
		// searches again.
		if (mAdapter == null) {
			return null;
		}

		RotationDump dump = new RotationDump();

		dump.query = mQuery;
		dump.cursor = (VideoCursor) mAdapter.getCursor();

		return dump;
	}

	private AdapterView.OnItemClickListener mItemClickListerner = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			boolean cont = true;

			// Rows flagged as unsupported go through showWarningOrLaunchPlayback, whose result
			// decides whether the built-in player is started here; supported rows go straight to
			// startPlayback with resume allowed.
			if (mAdapter.getInt("is_playback_supported", position) == 0) {

				cont = showWarningOrLaunchPlayback(mAdapter, position);
			}

			if (cont) {

				startPlayback(mAdapter, position, true);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.SearchActivity_Title_Home:
				finish();
				break;
			case R.id.SearchActivity_Title_Search:
				onSearchRequested();
				break;
		}
	}

	@Override
	public boolean onSearchRequested() {

		// Opens the search UI with the current query prefilled and selected, with no app data and
		// as a local rather than global search; returning true reports the request as handled.
		startSearch(mQuery, true, null, false);

		return true;
	}

	/**
	 * While a search runs, the progress bar takes the place of the search button.
	 */
	private void setProgressVisible(boolean visible) {
		if (visible) {
			mTitleSearchButton.setVisibility(View.GONE);
			mTitleProgress.setVisibility(View.VISIBLE);
		} else {
			mTitleSearchButton.setVisibility(View.VISIBLE);
			mTitleProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Walks the adapter's cursor in the same way as buildPlaybackList below; the only difference
	 * is how the missing-file message is put together.
	 */
	private ArrayList<String> buildPlaybackVideoList(VideoListAdapter mAdapter, int clickedDbId, IntegerObject startFromIndex) {

		ArrayList<String> VideoPathList = new ArrayList<String>();

		int index;

		Cursor c = mAdapter.getCursor();
		// Moving to the first row and then back one places the cursor before the first row, so the
		// moveToNext loop visits every row including the first; on an empty cursor the loop body
		// never runs.
		c.moveToFirst();

		c.moveToPrevious();
		while (c.moveToNext()) {

			File f = new File(c.getString(c.getColumnIndex("path")));
			if (f.exists()) {

				VideoPathList.add(f.getPath());

				if (clickedDbId > -1) {

					if (c.getInt(c.getColumnIndex("_id")) == clickedDbId) {

						index = VideoPathList.indexOf(f.getPath());
						if (index > -1) {
							startFromIndex.setInteger(index);
						}
					}
				}
			} else {
				Toast.makeText(this, f.getName() + " " + getString(R.string.VideoListActivity_ErrorMessage_DoesNotExist),
						Toast.LENGTH_SHORT).show();
			}
		}

		// An empty result is reported to the user here, and callers then skip starting the player.
		if (VideoPathList.isEmpty()) {
			Toast.makeText(this, getString(R.string.VideoListActivity_Information_NoVideosQueue), Toast.LENGTH_SHORT).show();
		}

		return VideoPathList;
	}

	private void refreshListView() {

		// Runs the search synchronously on the calling thread. The adapter keeps its cursor when
		// the search returns null, and nothing is swapped if no adapter exists yet.
		VideoCursor c = mVideoTable.search(mQuery, showHidden);
		if (c != null && mAdapter != null) {
			mAdapter.changeCursor(c);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void addToPlaylist(VideoListAdapter mAdapter, int position) {
		// A one-element list of {path, duration} pairs, the form the list-based addToPlaylist
		// expects.
		ArrayList<String[]> mData = new ArrayList<String[]>();
		String path = mAdapter.getString("path", position);
		String duration = mAdapter.getString("duration", position);
		mData.add(new String[] { path, duration });
		addToPlaylist(mData);
	}

	private void addToPlaylist(final ArrayList<String[]> mData) {
		final ArrayList<String[]> mPlaylists = new ArrayList<String[]>();

		// Entry 0 is the "new playlist" choice with id "-1", so dialog position 0 means create a
		// playlist and positions 1 and up map to the existing playlists read from the table;
		// element 0 of each entry is the playlist name.
		mPlaylists.add(new String[] { getString(R.string.VideoListActivity_Dialog_Item_NewPlaylist), "-1" });

		mPlaylists.addAll(mPlaylistTable.getListOfPlaylistsAsList());

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.VideoListActivity_Dialog_Title_AddToPlaylist);
		dialog.setAdapter(new SelectPlaylistDialogAdapter(this, android.R.id.text1, mPlaylists),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (which == 0) {
							insertIntoNewPlaylist(mData, mPlaylists);
						} else {
							String playlistName = mPlaylists.get(which)[0];

							// Only a one-element list is inserted on this path, and the
							// confirmation always reports one video; lists of other sizes produce
							// no insert here.
							if (mData.size() == 1) {

								insertIntoPlaylist(playlistName, mData.get(0));

								mPlaylistTable.close();
								Toast.makeText(
										SearchActivity.this,
										getResources().getQuantityString(
												R.plurals.VideoListActivity_Information_VideosAddedToPlaylist, 1, 1),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

		dialog.show();
	}

	private int insertIntoPlaylist(String playlistName, String[] data) {

		// The duration string is parsed as an integer, and null or empty becomes 0; for example
		// "5400" is stored as 5400, while a non-numeric string makes Integer.valueOf throw
		// NumberFormatException.
		return mPlaylistTable.insert(data[0], Integer.valueOf((data[1] != null && !data[1].equals("")) ? data[1] : "0"),
				playlistName);
	}

	private void insertIntoNewPlaylist(final ArrayList<String[]> mData, ArrayList<String[]> existing) {

		// Removes the "new playlist" entry from the caller's list itself, so that only real
		// playlist names are collected for the duplicate checks below.
		existing.remove(0);
		final ArrayList<String> existingPlaylists = new ArrayList<String>();
		for (String[] s : existing) {
			existingPlaylists.add(s[0]);
		}

		// Picks the first free default name by appending a counter that starts at 1; with "<new
		// playlist> 1" and "<new playlist> 2" already taken, the loop ends on "<new playlist> 3".
		int count = 1;
		String name;
		do {
			name = getString(R.string.VideoListActivity_Dialog_Item_NewPlaylist) + " " + count++;
		} while (existingPlaylists.contains(name));

		/*
		 * Ask the user for a new playlist name
		 */
		View layout = getLayoutInflater().inflate(R.layout.dialog_new_playlist,
				(ViewGroup) findViewById(R.id.NewPlaylistDialog_Root));

		final EditText mTextField = (EditText) layout.findViewById(R.id.NewPlaylistDialog_EnterName);
		final TextView mValidText = (TextView) layout.findViewById(R.id.NewPlaylistDialog_Validate);
		mTextField.setText(name);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(layout);
		dialog.setTitle(R.string.VideoListActivity_Dialog_Item_NewPlaylist);
		dialog.setPositiveButton(R.string.Global_Button_Ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The name is trimmed before insertion, while the duplicate check in the watcher
				// compares the untrimmed text exactly.
				String playlistName = mTextField.getText().toString().trim();

				if (mData.size() == 1) {

					insertIntoPlaylist(playlistName, mData.get(0));

					mPlaylistTable.close();
					Toast.makeText(SearchActivity.this,
							getResources().getQuantityString(R.plurals.VideoListActivity_Information_VideosAddedToPlaylist, 1, 1),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog.setNegativeButton(R.string.Global_Button_Cancel, null);

		final AlertDialog NameDialog = dialog.create();

		// The positive button is disabled while the typed text exactly matches an existing
		// playlist name. getButton can return null before the dialog is shown, hence the null
		// checks. The prefilled name is set before this watcher is added, but it is already unique
		// from the loop above.
		mTextField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (existingPlaylists.contains(s.toString())) {

					mValidText.setVisibility(View.VISIBLE);
					mValidText.setText(getString(R.string.VideoListActivity_Dialog_NewPlaylist_AlreadyExists, s.toString()));

					Button b = NameDialog.getButton(Dialog.BUTTON_POSITIVE);
					if (b != null) {
						b.setEnabled(false);
					}
				} else {

					mValidText.setVisibility(View.GONE);

					Button b = NameDialog.getButton(Dialog.BUTTON_POSITIVE);
					if (b != null) {
						b.setEnabled(true);
					}

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		NameDialog.show();

	}

	private boolean showWarningOrLaunchPlayback(VideoListAdapter mAdapter, int position) {

		boolean playback = false;

		// The result tells the caller whether to start the built-in player. With the warning on
		// and no remembered app, the dialog is shown and false is returned, because the dialog
		// starts playback itself. With the warning on and an app remembered, that package is
		// launched and false is returned. With the warning off, the result is true.
		if (playbackSupportWarning && (openWithApp == null || openWithApp.equals(""))) {

			showPlaybackWarningDialog(mAdapter, position);
		} else if (playbackSupportWarning && openWithApp != null && !openWithApp.equals("")) {

			String videoPath = mAdapter.getString("path", position);
			String ext = mAdapter.getString("file_extension", position);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setPackage(openWithApp);
			i.setDataAndType(Uri.parse("file://" + videoPath), "video/" + ext);

			List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

			// If the remembered package no longer resolves, the list is empty and the tap does
			// nothing; only an ActivityNotFoundException at launch falls back to the built-in
			// player.
			if (list.size() > 0) {
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e1) {
					playback = true;
				}
			}
		} else {
			playback = true;
		}

		return playback;
	}

	private void showPlaybackWarningDialog(final VideoListAdapter mAdapter, final int adapterPosition) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setTitle(R.string.VideoListActivity_Dialog_Title_UnsupportedFile);

		View layout = getLayoutInflater().inflate(R.layout.dialog_checkbox, (ViewGroup) findViewById(R.id.CheckBoxDialog_Root));
		final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.CheckBoxDialog_CheckBox);
		TextView text = (TextView) layout.findViewById(R.id.CheckBoxDialog_Message);
		text.setText(R.string.VideoListActivity_Dialog_NotPlayable);
		checkBox.setText(R.string.VideoListActivity_Dialog_CheckRememberMyDecision);

		dialog.setView(layout);

		// "Open with" shows an app picker for the view intent. If the checkbox is ticked, the
		// chosen package is saved as unsupported_open_with. The openWithApp field is not updated
		// here, so the saved choice applies once preferences are loaded again by a new instance.
		dialog.setPositiveButton(R.string.VideoListActivity_ContextMenu_OpenWith, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				String videoPath = mAdapter.getString("path", adapterPosition);
				String ext = mAdapter.getString("file_extension", adapterPosition);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse("file://" + videoPath), "video/" + ext);

				final AppPickerDialog pickerDialog = new AppPickerDialog(SearchActivity.this, i);
				pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

						Intent chosenIntent = pickerDialog.getIntentForPosition(position);

						if (checkBox.isChecked()) {
							SharedPreferences customSharedPreference = PreferenceManager
									.getDefaultSharedPreferences(SearchActivity.this);
							SharedPreferences.Editor editor = customSharedPreference.edit();
							editor.putString("unsupported_open_with", chosenIntent.getPackage());
							editor.commit();
						}

						startActivity(chosenIntent);

						pickerDialog.dismiss();

					}
				});

				pickerDialog.show();
			}
		});

		// "No" still plays the file in the built-in player. A ticked checkbox also saves the
		// warning as off and clears the field, so later taps in this instance play directly.
		dialog.setNegativeButton(R.string.Global_Button_No, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (checkBox.isChecked()) {
					SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this);
					SharedPreferences.Editor editor = customSharedPreference.edit();
					editor.putBoolean("unsupported_file_dialog", false);
					editor.commit();
					playbackSupportWarning = false;
				}

				startPlayback(mAdapter, adapterPosition, true);
			}
		});

		dialog.show();
	}

	private void startPlayback(VideoListAdapter mAdapter, int position, boolean resume) {
		// Resume is used only if the row is not marked watched, the resume preference is on and
		// the caller allows it. For example, resume_position 120000 with watched 0 passes 120000,
		// while "play from beginning" passes resume false and therefore 0.
		int databaseId = mAdapter.getInt("_id", position);
		IntegerObject indexToStartFrom = new IntegerObject();
		// Stays 0 if the clicked row's file is missing and so never matched in the list.
		indexToStartFrom.setInteger(0);
		ArrayList<String> VideoPaths = buildPlaybackList(mAdapter, databaseId, indexToStartFrom);

		if (!VideoPaths.isEmpty()) {
			Intent i = new Intent(this, VideoPlayerActivity.class);
			i.putExtra("video_paths", VideoPaths);
			i.putExtra("index_start", indexToStartFrom.getInteger());
			if (mAdapter.getInt("marked_watched", position) != 1 && resumeVideoPlayback && resume) {
				i.putExtra("resume_from", mAdapter.getInt("resume_position", position));
			} else {
				i.putExtra("resume_from", 0);
			}
			// The request code leads to onActivityResult, which re-queries the list so that
			// updated resume points and watched flags show.
			startActivityForResult(i, REQUEST_PLAYVIDEOS);
		}

	}

	/**
	 * Returns the path of every row whose file exists, in cursor order, and sets startFromIndex to
	 * the clicked row's position among those paths. Missing files are skipped with a toast, which
	 * shifts the indices: with rows a (missing), b, c and c clicked, the list is [b, c] and the
	 * index is 1.
	 */
	private ArrayList<String> buildPlaybackList(VideoListAdapter mAdapter, int clickedDbId, IntegerObject startFromIndex) {

		ArrayList<String> VideoPathList = new ArrayList<String>();

		int index;

		Cursor c = mAdapter.getCursor();
		c.moveToFirst();

		c.moveToPrevious();
		while (c.moveToNext()) {

			File f = new File(c.getString(c.getColumnIndex("path")));
			if (f.exists()) {

				VideoPathList.add(f.getPath());

				if (clickedDbId > -1) {

					if (c.getInt(c.getColumnIndex("_id")) == clickedDbId) {

						// indexOf returns the first match, which is the entry just added unless
						// the same path appeared earlier in the cursor, in which case the earlier
						// index is used.
						index = VideoPathList.indexOf(f.getPath());
						if (index > -1) {
							startFromIndex.setInteger(index);
						}
					}
				}
			} else {
				Toast.makeText(this, getString(R.string.VideoListActivity_ErrorMessage_DoesNotExist, f.getName()),
						Toast.LENGTH_SHORT).show();
			}
		}

		if (VideoPathList.isEmpty()) {
			Toast.makeText(this, getString(R.string.VideoListActivity_Information_NoVideosQueue), Toast.LENGTH_SHORT).show();
		}

		return VideoPathList;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean processed = true;

		// The position from the context menu info indexes the same adapter rows that the getters
		// below read.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = menuInfo.position;

		VideoListAdapter mAdapter = (VideoListAdapter) mList.getAdapter();

		switch (item.getItemId()) {
			case CONTEXTMENU_IMDBSEARCH:

				Intent IMDbIntent = new Intent(this, IMDbSearchActivity.class);
				IMDbIntent.putExtra("query", VideoFileUtils.decodeFilename(mAdapter.getString("path", position)));
				startActivity(IMDbIntent);

				break;
			case CONTEXTMENU_MARK_WATCHED:

				// Flips the stored flag, so 1 becomes not watched and any other value becomes
				// watched. The table is closed after the update, and the list is re-queried so the
				// row shows its new state.
				boolean watched = !(mAdapter.getInt("marked_watched", position) == 1);

				mVideoTable.update(null, VideoFileUtils.boolToInt(watched), -1, -1, -1, false, mAdapter.getString("path",
						position));
				mVideoTable.close();

				refreshListView();

				break;
			case CONTEXTMENU_PLAYFROMBEGINNING:

				startPlayback(mAdapter, position, false);

				break;
			case CONTEXTMENU_ADD_TO_PLAYLIST:

				addToPlaylist(mAdapter, position);

				break;
			case CONTEXTMENU_OPENWITH:

				String videoPath = mAdapter.getString("path", position);
				String ext = mAdapter.getString("file_extension", position);
				Intent o = new Intent(Intent.ACTION_VIEW);
				o.setDataAndType(Uri.parse("file://" + videoPath), "video/" + ext);

				// A chooser is always shown here, unlike the remembered-app path used for
				// unsupported files.
				startActivity(Intent.createChooser(o, getString(R.string.VideoListActivity_ContextMenu_OpenWith)));

				break;
			case CONTEXTMENU_POSTERSEARCH:
				Intent i = new Intent(this, PosterSearchActivity.class);
				i.putExtra("query", VideoFileUtils.decodeFilename(mAdapter.getString("path", position)));
				i.putExtra("path", mAdapter.getString("path", position));
				startActivity(i);
				break;
			case CONTEXTMENU_SEARCHSUBTITLE:
				Intent subSearch = new Intent(this, SubtitleSearchActivity.class);
				subSearch.putExtra("query", mAdapter.getString("title", position));
				subSearch.putExtra("video_path", mAdapter.getString("path", position));
				startActivity(subSearch);
				break;
			case CONTEXTMENU_MEDIAINFO:
				new MediaDialog(this, mAdapter.getString("path", position)).show();
				break;
			case CONTEXTMENU_CLEAR_RESUME:
				mVideoTable.update(null, -1, 0, -1, -1, false, mAdapter.getString("path", position));
				mVideoTable.close();
				refreshListView();
				break;
			default:
				processed = false;
				break;
		}

		return processed;
	}

	private View.OnCreateContextMenuListener mContextMenuListener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

			AdapterView.AdapterContextMenuInfo menuInfo1 = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = menuInfo1.position;

			VideoListAdapter mAdapter = (VideoListAdapter) mList.getAdapter();

			// The menu is built per row: "play from beginning" and "clear resume point" appear
			// only when a resume position exists and the row is not watched, and the mark item's
			// label follows the current watched flag.
			int watched = mAdapter.getInt("marked_watched", position);
			int resume = mAdapter.getInt("resume_position", position);

			menu.setHeaderTitle(mAdapter.getString("title", position));

			if (resume > 0 && watched == 0) {
				menu.add(0, CONTEXTMENU_PLAYFROMBEGINNING, 0, R.string.VideoListActivity_ContextMenu_PlayFromBeginning);
			}

			menu.add(0, CONTEXTMENU_ADD_TO_PLAYLIST, 0, R.string.VideoListActivity_ContextMenu_AddToPlaylist);

			menu.add(0, CONTEXTMENU_OPENWITH, 0, R.string.VideoListActivity_ContextMenu_OpenWith);

			if (watched == 0) {
				menu.add(0, CONTEXTMENU_MARK_WATCHED, 0, R.string.VideoListActivity_ContextMenu_MarkAsWatched);
			} else {
				menu.add(0, CONTEXTMENU_MARK_WATCHED, 0, R.string.VideoListActivity_ContextMenu_Unmark);
			}

			menu.add(0, CONTEXTMENU_SEARCHSUBTITLE, 0, R.string.VideoListActivity_ContextMenu_SearchForSubtitle);

			// Poster downloads only apply to the poster list style
			if (ThemeUtils.listStyle == ThemeUtils.ListStyle.POSTERS) {
				menu.add(0, CONTEXTMENU_POSTERSEARCH, 0, R.string.VideoListActivity_ContextMenu_DownloadPoster);
			}

			menu.add(0, CONTEXTMENU_IMDBSEARCH, 0, R.string.VideoListActivity_ContextMenu_SearchOnIMDb);

			if (resume > 0 && watched == 0) {
				menu.add(0, CONTEXTMENU_CLEAR_RESUME, 0, R.string.VideoListActivity_ContextMenu_ClearResumePoint);
			}

			menu.add(0, CONTEXTMENU_MEDIAINFO, 0, R.string.VideoListActivity_ContextMenu_Properties);

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Re-queries after any return from a started activity, whatever the request or result
		// code.
		refreshListView();

	}

	/**
	 * Runs the library search off the main thread; the progress indicator is shown before it
	 * starts and hidden when the result is delivered on the main thread.
	 */
	private class SearchTask extends AsyncTask<String, Void, VideoCursor> {

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
		}

		@Override
		protected VideoCursor doInBackground(String... params) {
			// params[0] is the query passed to execute; the result count is logged only when the
			// debug flag is set and a cursor came back.
			VideoCursor c = mVideoTable.search(params[0], showHidden);
			if (c != null && GlobalApplication.mPrintDebugInfo) {
				Log.d(TAG, "Search For: " + params[0] + " Results: " + c.getCount());
			}
			return c;
		}

		@Override
		protected void onPostExecute(VideoCursor result) {
			// The finished search replaces the adapter instead of swapping the cursor on an
			// existing one, whose cursor is closed first.
			setProgressVisible(false);
			if (mAdapter != null) {
				mAdapter.changeCursor(null);
			}
			// The new adapter is built with whatever cursor came back, null included.
			mAdapter = new VideoListAdapter(SearchActivity.this, result, mImageLoader);
			mList.setAdapter(mAdapter);
		}

	}

	/**
	 * A mutable int holder that lets buildPlaybackList report the start index alongside the path
	 * list it returns.
	 */
	private class IntegerObject {
		private int i = 0;

		public void setInteger(int i) {
			this.i = i;
		}

		public int getInteger() {
			return i;
		}
	}

	/**
	 * Carries the query and the open cursor from one instance to the next across a configuration
	 * change, so the list can be rebuilt without searching again.
	 */
	private class RotationDump {
		VideoCursor cursor;
		String query = "";
	}

}
