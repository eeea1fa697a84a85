/*
 * Shows a two-level browser of saved playlists. A ViewSwitcher holds one list of all playlists and
 * a second list of one playlist's entries, and the child on display decides what menus and clicks
 * act on. UpdateListViewTask loads either level off the UI thread, then puts the cursor into the
 * list that matches the adapter's type, updates the title and switches the child. Context-menu
 * edits go straight to the shared PlaylistTable, and refreshListView then queries the displayed
 * list again. Playback skips files that no longer exist and starts VideoPlayerActivity, and
 * RotationDump carries the cursors and view state across configuration changes.
 */
package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.GlobalApplication;
import afzkl.development.mVideoPlayer.adapters.PlaylistAdapter;
import afzkl.development.mVideoPlayer.classes.VideoFileUtils;
import afzkl.development.mVideoPlayer.database.PlaylistCursor;
import afzkl.development.mVideoPlayer.database.PlaylistCursor.PlaylistType;
import afzkl.development.mVideoPlayer.database.PlaylistTable;
import afzkl.development.mVideoPlayer.view.StateIndicator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistActivity extends Activity implements View.OnClickListener {

	/**
	 * Marker for the top level: when mCurrentPlaylist equals it, the list of all playlists is
	 * meant, UpdateListViewTask loads all playlists, and setTopBarText shows a localized title
	 * instead.
	 */
	private static final String ROOT = "-";

	/**
	 * Ids 0 to 3 are offered only on the list of playlists (LIST type), and onContextItemSelected
	 * checks that type again before acting.
	 */
	private static final int CONTEXTMENU_PLAY_PLAYLIST = 0;
	private static final int CONTEXTMENU_CHANGE_COLOR = 1;
	private static final int CONTEXTMENU_RENAME = 2;
	private static final int CONTEXTMENU_DELETE = 3;

	/**
	 * Ids 10 to 14 are for entries of one playlist (PLAYLIST type), kept apart from 0 to 3 so one
	 * switch in onContextItemSelected can serve both menus.
	 */
	private static final int CONTEXTMENU_PLAY = 10;
	private static final int CONTEXTMENU_MOVE_UP = 11;
	private static final int CONTEXTMENU_MOVE_DOWN = 12;
	private static final int CONTEXTMENU_REMOVE = 13;
	private static final int CONTEXTMENU_SEARCH = 14;

	/**
	 * onPrepareOptionsMenu rebuilds the options menu each time it opens, adding play all and
	 * shuffle only while a playlist's entries are shown.
	 */
	private static final int OPTIONSMENU_PLAY_ALL = 2;
	private static final int OPTIONSMENU_SHUFFLE = 3;
	private static final int OPTIONSMENU_PREFERENCES = 4;
	private static final int OPTIONSMENU_HELP = 5;

	/**
	 * Child 0 holds mList1 (all playlists) and child 1 holds mList2 (one playlist's entries);
	 * getCurrentListView and the load task rely on this order.
	 */
	ViewSwitcher mViewSwitcher;

	ListView mList1;
	ListView mList2;
	TextSwitcher mTitleSwitcher;

	TextView mEmpty1;
	TextView mEmpty2;

	ImageButton mTitleHomeButton;
	ImageButton mTitleRefreshButton;
	ImageButton mTitleSearchButton;
	ProgressBar mTitleProgress;

	PlaylistTable mPlaylistTable;

	/**
	 * Name of the playlist shown in mList2, or ROOT; it changes only when a load finishes, not
	 * when one starts, and refresh and shuffle act on it.
	 */
	private String mCurrentPlaylist = ROOT;
	
	/**
	 * Filled by loadPreferences before setUpViews decides on fast scrolling.
	 */
	private boolean scrollThumb = false;

	VideoFileUtils mUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set pixel format to RGBA_8888.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_playlists);

		// Views must be found before restoreActivityState uses them, and init must run first so
		// the load task it may start can reach mPlaylistTable.
		setUpViews();
		init();

		restoreActivityState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving closes both lists' cursors; on a configuration change the next instance takes
		// them over.
		if (isFinishing()) {
			if (mList1.getAdapter() != null) {
				((PlaylistAdapter) mList1.getAdapter()).getCursor().close();
			}
			if (mList2.getAdapter() != null) {
				((PlaylistAdapter) mList2.getAdapter()).getCursor().close();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void init() {

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// One table object for the whole app; the context-menu actions below call close() on it
		// after each change, and later queries still go through this same instance.
		mPlaylistTable = PlaylistTable.getInstance(getApplicationContext());
		mUtils = new VideoFileUtils(this);
	}

	private void setUpViews() {

		// The preference is read first so the fast-scroll check at the end of this method sees it.
		loadPreferences();

		// Try to enable ads.
		GlobalApplication.enableAds(this);

		mTitleProgress = (ProgressBar) findViewById(R.id.PlaylistActivity_Title_Progress);
		mTitleHomeButton = (ImageButton) findViewById(R.id.PlaylistActivity_Title_Home);
		mTitleRefreshButton = (ImageButton) findViewById(R.id.PlaylistActivity_Title_Refresh);
		mTitleSearchButton = (ImageButton) findViewById(R.id.PlaylistActivity_Title_Search);
		mTitleSwitcher = (TextSwitcher) findViewById(R.id.PlaylistActivity_Title_TextSwitcher);

		mList1 = (ListView) findViewById(R.id.PlaylistActivity_ListView1);
		mList2 = (ListView) findViewById(R.id.PlaylistActivity_ListView2);

		mEmpty1 = (TextView) findViewById(R.id.PlaylistActivity_EmptyView_List1);
		mEmpty2 = (TextView) findViewById(R.id.PlaylistActivity_EmptyView_List2);

		mViewSwitcher = (ViewSwitcher) findViewById(R.id.PlaylistActivity_ListViewSwitcher);

		// Each list shows its own empty text when it has no rows.
		mList1.setEmptyView(mEmpty1);
		mList2.setEmptyView(mEmpty2);

		// Both lists share one click listener and one context-menu listener, which branch on the
		// adapter's type rather than on which list was touched.
		mList1.setOnItemClickListener(mItemClickListener);
		mList2.setOnItemClickListener(mItemClickListener);

		mList1.setOnCreateContextMenuListener(mContextMenuListener);
		mList2.setOnCreateContextMenuListener(mContextMenuListener);

		mTitleHomeButton.setOnClickListener(this);
		mTitleRefreshButton.setOnClickListener(this);
		mTitleSearchButton.setOnClickListener(this);
		
		if(scrollThumb){
			mList1.setFastScrollEnabled(true);
			mList2.setFastScrollEnabled(true);
		}
	}

	private void loadPreferences() {

		scrollThumb = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("list_scroll_thumb", false);
	}

	/**
	 * Called from onCreate() to restore the last activity state.
	 */
	private void restoreActivityState() {

		// Non-null only after a configuration change in which the previous instance returned a
		// RotationDump.
		RotationDump dump = (RotationDump) getLastNonConfigurationInstance();

		if (dump == null) {

			mCurrentPlaylist = ROOT;
			// Fresh start: load all playlists in the background, with no row animation and no
			// slide.
			new UpdateListViewTask(false, false).execute(mCurrentPlaylist);

		} else {

			// Restoring shows the title without animation, and setting the displayed child makes
			// getCurrentListView pick the same list as before.
			mCurrentPlaylist = dump.currentPlaylist;
			setTopBarText(mCurrentPlaylist, false);
			mViewSwitcher.setDisplayedChild(dump.indexDisplayed);

			// Either slot is null when that list had no adapter; the handed-on cursors are wrapped
			// in new adapters without being queried again.
			if (dump.cursors != null) {

				if (dump.cursors[0] != null) {

					PlaylistAdapter mAdapter = new PlaylistAdapter(this,
							dump.cursors[0]);
					mList1.setAdapter(mAdapter);
				}

				if (dump.cursors[1] != null) {

					PlaylistAdapter mAdapter = new PlaylistAdapter(this,
							dump.cursors[1]);
					mList2.setAdapter(mAdapter);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {// On screen rotation.

		// Before the first load has finished there is nothing to hand on, and the next instance
		// loads again.
		if (mList1.getAdapter() == null) {
			return null;
		}

		RotationDump dump = new RotationDump();

		dump.currentPlaylist = mCurrentPlaylist;
		dump.indexDisplayed = mViewSwitcher.getDisplayedChild();

		// Slot 0 is mList1's cursor and slot 1 is mList2's, the order restoreActivityState reads
		// them in.
		PlaylistCursor[] cursors = new PlaylistCursor[2];

		if (mList1.getAdapter() != null) {
			cursors[0] = (PlaylistCursor) ((PlaylistAdapter) mList1
					.getAdapter()).getCursor();
		}

		if (mList2.getAdapter() != null) {
			cursors[1] = (PlaylistCursor) ((PlaylistAdapter) mList2
					.getAdapter()).getCursor();
		}

		dump.cursors = cursors;

		return dump;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		// Adapter of the displayed list; it is null before the first load finishes, and
		// listTypeEquals then rejects it, so play all and shuffle do nothing.
		PlaylistAdapter mAdapter = (PlaylistAdapter) getCurrentListView()
				.getAdapter();

		switch (item.getItemId()) {

		case OPTIONSMENU_PREFERENCES:
			Intent prefsIntent = new Intent(this, PreferencesActivity.class);
			startActivity(prefsIntent);
			break;

		case OPTIONSMENU_PLAY_ALL:

			if (listTypeEquals(mAdapter, PlaylistType.PLAYLIST)) {
				// A null start path makes playback begin at the first existing file.
				playPlaylist(mAdapter, null);
			}

			break;

		case OPTIONSMENU_SHUFFLE:

			if (listTypeEquals(mAdapter, PlaylistType.PLAYLIST)) {
				// While the entries list is displayed, mCurrentPlaylist names the playlist being
				// shown, so this shuffles that playlist.
				new ShufflePlaylistTask().execute(mCurrentPlaylist);
			}

			break;

		case OPTIONSMENU_HELP:
			Intent helpIntent = new Intent(this, HelpActivity.class);
			startActivity(helpIntent);
			break;

		default:
			handled = false;
			break;
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Clearing and rebuilding on every open keeps the items in step with whichever list is
		// displayed.
		menu.clear();

		ListView mList = getCurrentListView();
		PlaylistAdapter mAdapter = (PlaylistAdapter) mList.getAdapter();

		if (listTypeEquals(mAdapter, PlaylistType.PLAYLIST)) {

			// Checking if cursor is empty to set needed option enabled status
			boolean cursorEmpty = mAdapter.isEmpty();

			menu.add(0, OPTIONSMENU_PLAY_ALL, 0,
					R.string.Global_OptionsMenu_PlayAll).setIcon(
					R.drawable.ic_menu_play_clip).setEnabled(!cursorEmpty);

			menu.add(0, OPTIONSMENU_SHUFFLE, 0,
					R.string.Global_OptionsMenu_ShufflePlaylist).setIcon(
					R.drawable.ic_menu_shuffle).setEnabled(!cursorEmpty);

		}

		menu.add(0, OPTIONSMENU_PREFERENCES, 0,
				R.string.Global_OptionsMenu_Preferences).setIcon(
				android.R.drawable.ic_menu_preferences);

		menu.add(0, OPTIONSMENU_HELP, 0, R.string.Global_OptionsMenu_Help)
				.setIcon(android.R.drawable.ic_menu_help);

		return true;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.PlaylistActivity_Title_Home:
			finish();
			break;

		case R.id.PlaylistActivity_Title_Refresh:
			// Reloads the current level without a slide, but with the row animation replayed.
			new UpdateListViewTask(true, false).execute(mCurrentPlaylist);
			break;

		case R.id.PlaylistActivity_Title_Search:
			onSearchRequested();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Intercept back key (hardware back button) if the second list
		// (Playlist) is currently displayed to switch to the first list
		// (All Playlists).
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& getCurrentListView() == mList2) {
			// Back from the entries list loads all playlists with a slide, and the switch to child
			// 0 happens when that load finishes. Returning true keeps the activity from finishing
			// in the meantime.
			new UpdateListViewTask(false, true).execute(ROOT);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private ListView getCurrentListView() {

		return (mViewSwitcher.getDisplayedChild() == 0) ? mList1 : mList2;
	}

	private boolean listTypeEquals(PlaylistAdapter adapter,
			PlaylistType compareType) {

		// A null adapter, meaning nothing has loaded yet, yields false, so every caller guarded by
		// this does nothing.
		return (adapter != null && adapter.getType() == compareType);
	}

	/**
	 * Set the progress bar (top right) visible.
	 * 
	 * @param visible
	 *            the progress bar visible or not.
	 */
	private void setProgressVisible(boolean visible) {

		// The progress bar takes the refresh button's place; both tasks show it in onPreExecute
		// and hide it in onPostExecute.
		if (visible) {
			mTitleRefreshButton.setVisibility(View.GONE);
			mTitleProgress.setVisibility(View.VISIBLE);

		} else {
			mTitleRefreshButton.setVisibility(View.VISIBLE);
			mTitleProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Set the switchable title text.
	 * 
	 * @param text
	 *            the text
	 * @param animate
	 *            if animation should be used or not
	 */
	private void setTopBarText(String text, boolean animate) {

		// ROOT is shown as the localized title, and any other playlist name is shown as it is.
		if (text.equals(ROOT)) {
			text = getString(R.string.PlaylistActivity_Title_Playlists);
		}

		if (animate) {
			mTitleSwitcher.setInAnimation(this, android.R.anim.fade_in);
			mTitleSwitcher.setOutAnimation(this, android.R.anim.fade_out);

			mTitleSwitcher.setText(text);

		} else {
			// setCurrentText swaps the text without animation, as used when restoring after
			// rotation.
			mTitleSwitcher.setCurrentText(text);
		}
	}

	private void refreshListView() {

		ListView mList = getCurrentListView();
		PlaylistAdapter mAdapter = (PlaylistAdapter) mList.getAdapter();

		PlaylistCursor c = null;

		// mList1 gets the list of all playlists again, and mList2 gets the entries of
		// mCurrentPlaylist again.
		if (mList == mList1)
			c = mPlaylistTable.getListOfPlaylists();
		else if (mList == mList2)
			c = mPlaylistTable.getPlaylist(mCurrentPlaylist);

		// Nothing changes when the displayed list has no adapter yet or the query returned null.
		if (c != null && mAdapter != null) {
			mAdapter.changeCursor(c);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Apply list animation at the next display of the list contents.
	 */
	private void animateListView() {

		// Each row fades in from transparent and scales from 40% to full size, both over 200 ms,
		// sharing one interpolator.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(200);
		set.addAnimation(animation);

		animation = new ScaleAnimation(0.4f, 1.0f, 0.4f, 1.0f, 0.5f, 0.5f);
		animation.setDuration(200);
		set.addAnimation(animation);

		// The delay is a fraction of the 200 ms duration, so each row starts 100 ms after the one
		// before; for example, row 2 starts at 200 ms and finishes at 400 ms.
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		// Takes effect the next time the list lays out its rows, such as after refresh or a cursor
		// change.
		getCurrentListView().setLayoutAnimation(controller);
	}

	/**
	 * Plays the existing files of the list, starting at the given path if
	 * found.
	 */
	private void playPlaylist(ArrayList<String> list, String startAt) {

		ArrayList<String> playlist = new ArrayList<String>();

		// The index to start playback at.
		int startIndex = 0;

		// The amount of paths that where dead and thus not added.
		int deadPaths = 0;

		// Missing files are counted and dropped, and the rest keep their order.
		for (String path : list) {

			// Check if video file does not exist (anymore).
			if (!new File(path).exists()) {
				deadPaths++;
				continue;
			}

			playlist.add(path);
		}

		// A single toast is shown however many files are missing.
		if (deadPaths > 0)
			Toast
					.makeText(
							this,
							getString(R.string.PlaylistActivity_Information_FilesDoNotExist),
							Toast.LENGTH_LONG).show();

		if (!playlist.isEmpty()) {

			if (startAt != null) {

				// The start index is counted in the filtered list. For example, with [a, b
				// missing, c] and startAt c, the list becomes [a, c] and startIndex is 1. If
				// startAt is missing or absent, playback starts at 0, and if the path appears
				// twice, the last match wins.
				for (int i = 0; i < playlist.size(); i++) {

					String path = playlist.get(i);

					if (startAt.equals(path)) {
						startIndex = i;
					}
				}
			}

			// VideoPlayerActivity receives the filtered paths, a playlist flag and the start index
			// as extras.
			Intent i = new Intent(this, VideoPlayerActivity.class);
			i.putStringArrayListExtra("video_paths", playlist);
			i.putExtra("is_playlist", true);
			i.putExtra("index_start", startIndex);
			startActivity(i);
		}

		else {

			Toast
					.makeText(
							this,
							R.string.PlaylistActivity_Information_NoVideosToBePlayed,
							Toast.LENGTH_SHORT).show();
		}
	}

	private void playPlaylist(PlaylistAdapter adapter, String startAt) {

		Cursor c = adapter.getCursor();
		// Moving to the first row and then one step back puts the cursor before the first row,
		// wherever it was left, so the loop below visits every row from the start; on an empty
		// cursor the loop never runs.
		c.moveToFirst();
		c.moveToPrevious();

		ArrayList<String> playlist = new ArrayList<String>();

		final int index = c.getColumnIndex("path");

		while (c.moveToNext()) {

			playlist.add(c.getString(index));
		}

		playPlaylist(playlist, startAt);
	}

	private void playPlaylist(String playlistName) {

		// Fetches the named playlist's paths straight from the table, so a playlist can be played
		// from the top level without opening it.
		ArrayList<String> playlist = mPlaylistTable
				.getPlaylistAsList(playlistName);

		playPlaylist(playlist, null);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = true;

		final PlaylistAdapter mAdapter = (PlaylistAdapter) getCurrentListView()
				.getAdapter();

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();

		// Row that was long-pressed; mContextMenuListener built the menu from the same displayed
		// list.
		final int position = info.position;

		switch (item.getItemId()) {

		case CONTEXTMENU_PLAY_PLAYLIST:
			// Every case checks the adapter type again, so an id from one menu does nothing if the
			// displayed list has changed type.
			if (listTypeEquals(mAdapter, PlaylistType.LIST)) {
				playPlaylist(mAdapter.getString(
						"playlist_name", position));
			}
			break;

		case CONTEXTMENU_CHANGE_COLOR:

			if (listTypeEquals(mAdapter, PlaylistType.LIST)) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);

				dialog.setTitle(R.string.PlaylistActivity_ContextMenu_ChangeColor);
				// The color names come from a string array resource, and the tapped row's index
				// (which) is stored as the playlist's color, the same index ColorDialogAdapter
				// passes to StateIndicator for that row.
				dialog.setAdapter(new ColorDialogAdapter(this,
						android.R.id.text1, Arrays.asList(getResources()
								.getStringArray(
										R.array.PlaylistActivity_Colors_Strings))),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// position was captured when the menu was chosen, so the name is
								// read from the adapter only after a color is tapped.
								mPlaylistTable.setPlaylistColor(mAdapter
										.getString(
												"playlist_name",
												position), which);

								refreshListView();
								dialog.dismiss();
							}
						});
				dialog.show();
			}
			break;

		case CONTEXTMENU_DELETE:

			if (listTypeEquals(mAdapter, PlaylistType.LIST)) {

				mPlaylistTable.deletePlaylist(mAdapter.getString(
						"playlist_name", position));
				mPlaylistTable.close();

				refreshListView();
			}
			break;

		case CONTEXTMENU_RENAME:

			if (listTypeEquals(mAdapter, PlaylistType.LIST)) {

				final String name = mAdapter.getString(
						"playlist_name", position);

				final ArrayList<String> existingPlaylists = new ArrayList<String>();

				// The first element of each row is taken as a playlist name; the names are
				// collected once to flag duplicates while the user types.
				for (String[] s : mPlaylistTable.getListOfPlaylistsAsList()) {
					existingPlaylists.add(s[0]);
				}

				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater
						.inflate(
								R.layout.dialog_new_playlist,
								(ViewGroup) findViewById(R.id.NewPlaylistDialog_Root));

				final EditText mTextField = (EditText) layout
						.findViewById(R.id.NewPlaylistDialog_EnterName);
				final TextView mValidText = (TextView) layout
						.findViewById(R.id.NewPlaylistDialog_Validate);

				// The text is set before the watcher is attached, so the unchanged current name
				// leaves OK enabled; typing the same name again disables it, because that name is
				// in existingPlaylists.
				mTextField.setText(name);

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setView(layout);
				dialog
						.setTitle(R.string.PlaylistActivity_Dialog_Title_RenamePlaylist);
				dialog.setPositiveButton(R.string.Global_Button_Ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The typed name is trimmed and passed before the old name.
								String playlistName = mTextField.getText().toString().trim();
								mPlaylistTable.renamePlaylist(playlistName,
										name);
								mPlaylistTable.close();

								refreshListView();
							}
						});
				dialog.setNegativeButton(R.string.Global_Button_Cancel, null);

				// The dialog is created before the watcher so the watcher can reach its OK button;
				// getButton returns null until the dialog is shown, hence the null checks.
				final AlertDialog NameDialog = dialog.create();

				mTextField.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// The check uses trimmed, case-sensitive text; for example, " Mix "
						// matches an existing "Mix", but "mix" does not.
						if (existingPlaylists.contains(s.toString().trim())) {
							mValidText.setVisibility(View.VISIBLE);
							mValidText
									.setText(getString(R.string.VideoListActivity_Dialog_NewPlaylist_AlreadyExists, s.toString()));

							Button b = NameDialog
									.getButton(AlertDialog.BUTTON_POSITIVE);

							if (b != null) {
								b.setEnabled(false);
							}
						} else {
							mValidText.setVisibility(View.GONE);

							Button b = NameDialog
									.getButton(AlertDialog.BUTTON_POSITIVE);

							if (b != null) {
								b.setEnabled(true);
							}
						}
					}
				});

				NameDialog.show();
			}
			break;

		case CONTEXTMENU_PLAY:
			if (listTypeEquals(mAdapter, PlaylistType.PLAYLIST)) {
				// Plays the whole playlist, starting at the long-pressed entry's path.
				playPlaylist(mAdapter, mAdapter.getString(
						"path", position));
			}
			break;

		case CONTEXTMENU_REMOVE:
			if (listTypeEquals(mAdapter, PlaylistType.PLAYLIST)) {
				// The entry is removed by its row id, so duplicate paths in one playlist are told
				// apart.
				mPlaylistTable.delete(mAdapter.getInt("_id",
						position));
				mPlaylistTable.close();
				refreshListView();
			}
			break;

		case CONTEXTMENU_MOVE_UP:
			if (listTypeEquals(mAdapter, PlaylistType.PLAYLIST)) {
				// The table gets the entry's id, its order_number and its playlist's name, and
				// does the swap itself.
				mPlaylistTable
						.moveUp(mAdapter.getInt("_id",
								position),
								mAdapter.getInt(
										"order_number",
										position), mAdapter.getString(
										"playlist_name",
										position));
				mPlaylistTable.close();

				refreshListView();
			}
			break;

		case CONTEXTMENU_MOVE_DOWN:
			if (listTypeEquals(mAdapter, PlaylistType.PLAYLIST)) {
				mPlaylistTable
						.moveDown(mAdapter.getInt("_id",
								position),
								mAdapter.getInt(
										"order_number",
										position), mAdapter.getString(
										"playlist_name",
										position));
				mPlaylistTable.close();

				refreshListView();
			}
			break;

		case CONTEXTMENU_SEARCH:

			if (listTypeEquals(mAdapter, PlaylistType.PLAYLIST)) {

				// Opens SearchActivity with the entry's title as the search query.
				Intent sIntent = new Intent(this, SearchActivity.class);
				sIntent.setAction(Intent.ACTION_SEARCH);
				sIntent.putExtra(SearchManager.QUERY, mAdapter.getString(
						"title", position));
				startActivity(sIntent);
			}
			break;

		default:
			handled = false;
			break;
		}

		return handled;
	}

	/**
	 * Loads one level and shows it. The animate flag replays the row animation, and the slide flag
	 * picks the switcher's slide direction: from the left when returning to all playlists, from
	 * the right when opening a playlist.
	 */
	private class UpdateListViewTask extends
			AsyncTask<String, Void, PlaylistCursor> {

		private boolean mAnimate = false;
		private boolean mSlide = false;
		private String mPlaylist;

		public UpdateListViewTask(boolean animate, boolean slide) {
			super();
			mAnimate = animate;
			mSlide = slide;
		}

		@Override
		protected void onPreExecute() {

			setProgressVisible(true);
		}

		@Override
		protected PlaylistCursor doInBackground(String... playlist) {

			// The name is kept with the task, and onPostExecute makes it the current playlist on
			// the UI thread as it titles the bar with the list just loaded. ROOT loads all
			// playlists, and any other value loads that playlist's entries.
			mPlaylist = playlist[0];

			return (playlist[0].equals(ROOT)) ? mPlaylistTable
					.getListOfPlaylists() : mPlaylistTable.getPlaylist(playlist[0]);
		}

		@Override
		protected void onPostExecute(PlaylistCursor c) {

			setProgressVisible(false);
			mCurrentPlaylist = mPlaylist;
			setTopBarText(mCurrentPlaylist, true);

			// A null or columnless cursor leaves both lists and the displayed child unchanged,
			// though the title and mCurrentPlaylist have already moved to the requested name.
			if (c != null && c.getColumnCount() > 0) {

				PlaylistAdapter mAdapter = new PlaylistAdapter(
						PlaylistActivity.this, c);

				// PlaylistAdapter derives the type from the cursor, so the data decides which list
				// receives it and which child is shown.
				switch (mAdapter.getType()) {

				case LIST:

					// The first list keeps its adapter and only swaps the cursor, and changeCursor
					// closes the previous one. The second list gets a new adapter each time, after
					// closing the old one's cursor.
					if (mList1.getAdapter() != null) {
						mAdapter = (PlaylistAdapter) mList1.getAdapter();
						mAdapter.changeCursor(c);

					} else {
						mList1.setAdapter(mAdapter);
					}

					if (mSlide) {

						mViewSwitcher.setInAnimation(PlaylistActivity.this,
								R.anim.in_from_left);

						mViewSwitcher.setOutAnimation(PlaylistActivity.this,
								R.anim.out_to_right);

					} else {
						mViewSwitcher.setInAnimation(null);
						mViewSwitcher.setOutAnimation(null);
					}

					mViewSwitcher.setDisplayedChild(0);
					break;

				case PLAYLIST:

					// The previous playlist's cursor is closed before its adapter is replaced.
					if (mList2.getAdapter() != null) {
						((PlaylistAdapter) mList2.getAdapter()).getCursor().close();
					}
					mList2.setAdapter(mAdapter);

					if (mSlide) {

						mViewSwitcher.setInAnimation(PlaylistActivity.this,
								R.anim.in_from_right);

						mViewSwitcher.setOutAnimation(PlaylistActivity.this,
								R.anim.out_to_left);

					} else {
						mViewSwitcher.setInAnimation(null);
						mViewSwitcher.setOutAnimation(null);
					}

					mViewSwitcher.setDisplayedChild(1);
					break;
				}

				if (mAnimate) {// Render animation.
					animateListView();
				}
			}
		}
	}

	/**
	 * Shuffles the named playlist in the table off the UI thread; on success the displayed list is
	 * queried again and the rows animate, and on failure an error toast is shown.
	 */
	private class ShufflePlaylistTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return mPlaylistTable.shufflePlaylist(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {
				refreshListView();
				animateListView();

			} else {
				Toast.makeText(PlaylistActivity.this, R.string.Global_Error_TryAgain,
						Toast.LENGTH_LONG).show();
			}

			setProgressVisible(false);
		}
	}

	/**
	 * Tapping a playlist opens its entries with a slide, and tapping an entry plays the whole
	 * playlist starting from that entry.
	 */
	private OnItemClickListener mItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			PlaylistAdapter mAdapter = (PlaylistAdapter) parent.getAdapter();

			if (listTypeEquals(mAdapter, PlaylistType.LIST)) {
				// Present playlist contents.
				new UpdateListViewTask(false, true).execute(mAdapter.getString(
						"playlist_name", position));

			} else if (listTypeEquals(mAdapter, PlaylistType.PLAYLIST)) {
				// Play selected playlist contents.
				playPlaylist(mAdapter, mAdapter.getString(
						"path", position));
			}
		}
	};

	/**
	 * Builds the long-press menu from the displayed list's adapter and the pressed row, with one
	 * set of items per adapter type.
	 */
	private OnCreateContextMenuListener mContextMenuListener = new OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {

			PlaylistAdapter mAdapter = (PlaylistAdapter) getCurrentListView()
					.getAdapter();

			int position = ((AdapterContextMenuInfo) menuInfo).position;

			if (listTypeEquals(mAdapter, PlaylistType.LIST)) {

				menu.setHeaderTitle(mAdapter.getString(
						"playlist_name", position));
				menu.add(0, CONTEXTMENU_PLAY_PLAYLIST, 0,
						R.string.PlaylistActivity_ContextMenu_Play);
				menu.add(0, CONTEXTMENU_CHANGE_COLOR, 0,
						R.string.PlaylistActivity_ContextMenu_ChangeColor);
				menu.add(0, CONTEXTMENU_RENAME, 0,
						R.string.PlaylistActivity_ContextMenu_Rename);
				menu.add(0, CONTEXTMENU_DELETE, 0,
						R.string.PlaylistActivity_ContextMenu_Delete);

			} else if (listTypeEquals(mAdapter, PlaylistType.PLAYLIST)) {

				menu.setHeaderTitle(mAdapter.getString(
						"title", position));

				menu.add(0, CONTEXTMENU_PLAY, 0,
						R.string.PlaylistActivity_ContextMenu_Play);

				// Move up is left out for the first row and move down for the last; with 3 rows,
				// row 0 gets only down, row 2 only up, and row 1 both.
				if (position > 0)
					menu.add(0, CONTEXTMENU_MOVE_UP, 0,
							R.string.PlaylistActivity_ContextMenu_MoveUp);

				if (position < mAdapter.getCount() - 1)
					menu.add(0, CONTEXTMENU_MOVE_DOWN, 0,
							R.string.PlaylistActivity_ContextMenu_MoveDown);

				menu.add(0, CONTEXTMENU_REMOVE, 0,
						R.string.PlaylistActivity_ContextMenu_RemoveFromPlaylist);
				menu.add(0, CONTEXTMENU_SEARCH, 0,
						R.string.PlaylistActivity_ContextMenu_Search);
			}
		}
	};

	/**
	 * Handed from one instance to the next by onRetainNonConfigurationInstance; the defaults match
	 * a fresh start at the top level.
	 */
	private class RotationDump {

		public PlaylistCursor[] cursors;
		public String currentPlaylist = ROOT;
		public int indexDisplayed = 0;
	}

	/**
	 * List adapter for displaying playlist {@link String} colors
	 */
	private class ColorDialogAdapter extends ArrayAdapter<String> {

		public ColorDialogAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * android.widget.ArrayAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a row only when there is none to reuse; rows handed back are updated in
			// place.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.list_dialog_colors, null);
			}

			TextView text = ((TextView) convertView
					.findViewById(android.R.id.text1));
			text.setText(this.getItem(position));

			StateIndicator indicator = ((StateIndicator) convertView
					.findViewById(R.id.ColorListDialog_StateIndicator));

			// The row position doubles as the color index, matching the which value stored by the
			// color dialog.
			indicator.setColor(position, 0, true);

			return convertView;
		}
	}
}
