/*
 * Lists scanned videos from the video table, either as one flat list or as folders that open into
 * their contents. From the list the user can play, rename, delete, mark and queue videos into
 * playlists, and the screen can also run as a picker that returns a file or folder path to its
 * caller. Two ListViews inside a ViewSwitcher take turns, so opening a folder slides the new list
 * in while the old one slides out; getCurrentListView picks the visible one, and most actions read
 * their row from that list's VideoListAdapter. Queries for a new screen run in UpdateListViewTask
 * off the UI thread, while refreshListView swaps the cursor synchronously. The VideoScanner fills
 * the table and reports back through the OnScannerEventListener callbacks, and across rotation the
 * scanner and both cursors travel in a RotationDump. The shared fields videoListMode,
 * mCurrentFolder, selectedFilter and orderBy decide which query each of these paths runs.
 */
package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.GlobalApplication;
import afzkl.development.mVideoPlayer.GlobalExceptionHandler;
import afzkl.development.mVideoPlayer.adapters.SelectPlaylistDialogAdapter;
import afzkl.development.mVideoPlayer.adapters.VideoListAdapter;
import afzkl.development.mVideoPlayer.classes.ShakeListener;
import afzkl.development.mVideoPlayer.classes.ThemeUtils;
import afzkl.development.mVideoPlayer.classes.VideoFileUtils;
import afzkl.development.mVideoPlayer.classes.VideoScanner;
import afzkl.development.mVideoPlayer.classes.VideoScanner.OnScannerEventListener;
import afzkl.development.mVideoPlayer.database.PlaylistTable;
import afzkl.development.mVideoPlayer.database.VideoCursor;
import afzkl.development.mVideoPlayer.database.VideoCursor.Type;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.dialog.AppPickerDialog;
import afzkl.development.mVideoPlayer.dialog.MediaDialog;
import afzkl.development.mVideoPlayer.dialog.WhatIsNewDialog;
import afzkl.development.mVideoPlayer.drawable.FastBitmapDrawable;
import afzkl.development.mVideoPlayer.imageloader.BaseImageLoader;
import afzkl.development.mVideoPlayer.imageloader.PosterLoader;
import afzkl.development.mVideoPlayer.imageloader.ThumbnailLoader;
import afzkl.development.mVideoPlayer.imageloader.bitmapprocessor.SmallPosterProcessor;
import afzkl.development.mVideoPlayer.imageloader.bitmapprocessor.ThumbnailProcessor;
import afzkl.development.mVideoPlayer.utils.DataFolderUtils;
import afzkl.development.mVideoPlayer.view.ComboButton;
import afzkl.development.mVideoPlayer.view.HorizontalSlideLayout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Implements OnClickListener for the three title-bar buttons and OnScannerEventListener, so scan
 * start, progress and finish drive the loading screen and the first list build.
 */
public class VideoListActivity extends Activity implements OnClickListener, OnScannerEventListener {
	
	/**
	 * Options menu item ids. They only have to be distinct from one another, because
	 * onOptionsItemSelected switches on them; the preference and help ids declared further down
	 * belong to the same set.
	 */
	private static final int OPTIONSMENU_BUY_PRO = 13;
	private static final int OPTIONSMENU_WHATS_NEW = 11;
	private static final int OPTIONSMENU_POSTER_SEARCH = 10;
	private static final int OPTIONSMENU_IMDBACTIVITY = 9;
	private static final int OPTIONSMENU_SEARCH_SUBTITLE = 2;
	private static final int OPTIONSMENU_SHOW_SIDEBAR = 0;
	
	/**
	 * Context menu item ids. The video-row menu and the folder-row menu are both handled by one
	 * switch in onContextItemSelected, so every id in this group, including the ones below, must
	 * stay unique across both menus.
	 */
	private static final int CONTEXTMENU_DELETE = 5;
	private static final int CONTEXTMENU_RENAME_VIDEO = 4;
	private static final int CONTEXTMENU_SEARCHSUBTITLE = 3;
	private static final int CONTEXTMENU_ADD_TO_PLAYLIST = 2;
	private static final int CONTEXTMENU_MARK_WATCHED = 1;
	private static final int CONTEXTMENU_PLAYFROMBEGINNING = 0;
	
	private static final int OPTIONMENU_PREFERENCES = 3;
	private static final int OPTIONMENU_HELP = 4;
	
	private static final int CONTEXTMENU_MEDIAINFO = 18;
	private static final int CONTEXTMENU_IMDBSEARCH = 19;
	private static final int CONTEXTMENU_SELECT = 20;
	private static final int CONTEXTMENU_POSTERSEARCH = 21;
	private static final int CONTEXTMENU_OPENWITH = 22;
	private static final int CONTEXTMENU_DELETE_FOLDER = 16;
	private static final int CONTEXTMENU_CLEAR_RESUME = 15;
	private static final int CONTEXTMENU_RENAME_FOLDER = 14;
	private static final int CONTEXTMENU_ADD_ALL_TO_PLAYLIST = 13;
	private static final int CONTEXTMENU_MARK_FOLDER_WATCHED = 17;
	
	/**
	 * Sentinel value of mCurrentFolder meaning no folder is open. getCurrentScreen compares
	 * against it case-insensitively, so it must never collide with a real folder path.
	 */
	private final static String ROOT = "-";
	
	/**
	 * Intent extra read in onCreate. A value of 1 makes the screen pick a video file and 2 makes
	 * it pick a folder; an absent key gives -1, which means normal browsing. The chosen path goes
	 * back to the caller under INTENT_RESULT_EXTRA_KEY_PATH.
	 */
	public static final String INTENT_EXTRA_KEY_SELECTION_MODE = "selection_mode";
	public static final int SELECTION_MODE_FILE = 1;
	public static final int SELECTION_MODE_FOLDER = 2;
	public static final String INTENT_RESULT_EXTRA_KEY_PATH = "path";
	
	/**
	 * Values for the "type" key of the Bundle handed to createAlertDialog and createPromptDialog.
	 * Each value selects which action the positive button performs.
	 */
	private static final int DIALOG_ALERT_TYPE_DELETE_FILE = 1;
	private static final int DIALOG_ALERT_TYPE_DELETE_FOLDER = 2;
	private static final int DIALOG_ALERT_TYPE_CONFIRM_CHANGE_EXT = 3;
	private static final int DIALOG_PROMPT_TYPE_RENAME_FILE = 4;
	private static final int DIALOG_PROMPT_TYPE_RENAME_FOLDER = 5;
	/**
	 * Request code used when launching VideoPlayerActivity. onActivityResult matches on it and
	 * refreshes the list after a RESULT_OK return, so new resume points and watched marks show up.
	 */
	private static final int REQUEST_PLAYVIDEOS = 20;
	
	private static final String TAG = "mVideoPlayer";
	private VideoTable mVideoTable;
	private PlaylistTable mPlaylistTable;
	private VideoScanner mVideoScanner;
	private VideoFileUtils mVideoUtils;
	
	/**
	 * These fields mirror preferences. loadPreferences rewrites them in init and again on every
	 * onResume, so changes made in PreferencesActivity take effect when the user returns.
	 */
	public boolean resumeVideoPlayback = true;
	private boolean showHiddenFiles = false;
	private boolean autoMarkWatched = true;
	/**
	 * videoListMode 0 shows every video in one flat list and 1 shows folders. getCurrentScreen
	 * treats any other value as the flat list. The value is stored as a string under
	 * "video_listing".
	 */
	private int videoListMode = 1;
	/**
	 * Position in the sort spinner. It is passed unchanged to every VideoTable query and is stored
	 * as an int under "order_by".
	 */
	private int orderBy = 0;
	private boolean forceRescan = false;
	private boolean scrollThumb = false;
	private boolean shakeToResume = true;
	private boolean playbackSupportWarning = true;
	/**
	 * Package name of the app the user chose for unsupported files. Null or empty means no app was
	 * chosen, and the warning dialog is shown instead.
	 */
	private String openWithApp = null;
	private boolean slideSidebar = true;
	
	private TextSwitcher mTitleTextFlipper;
	private ProgressBar mTitleProgress;
	private ImageButton mTitleReloadButton;
	private ImageButton mTitleSearchButton;
	private ImageButton mTitlePlaylistButton;
	
	/**
	 * Absolute path of the open folder while inside one; ROOT otherwise. UpdateListViewTask and
	 * refreshListView read it to choose the in-folder query.
	 */
	private String mCurrentFolder = ROOT;
	
	private TextView mGetProVersion;
	private TextView mEmpty1;
	private TextView mEmpty2;
	private ListView mList1;
	private ListView mList2;
	private TextView mLoadingScreenText;
	private TextView mLoadingScreenInfo;
	private TextView mSelectionModeInfo;
	private RelativeLayout mLoadingScreen;
	private ViewSwitcher mListSwitcher;
	private ComboButton mListModeSelector;
	private ComboButton mFilterSelector;
	private Spinner mSortSpinner;
	private Dialog mProgressDialog;
	private Dialog mAlertDialog;
	private Dialog mPromptDialog;
	private HorizontalSlideLayout mSlideLayout;
	/**
	 * -1 means normal browsing; otherwise one of the SELECTION_MODE values. selectedFilter holds
	 * the index of the filter combo item and is passed to every query; it is not persisted, only
	 * carried across rotation.
	 */
	private int selectionMode = -1;
	private int selectedFilter = 0;
	
	private FastBitmapDrawable mDefaultPoster;
	private Bitmap mDefaultPosterBitmap;
	private BaseImageLoader mImageLoader;
	
	/**
	 * Media scanner connection used by the ACTION_PICK return path. It is kept in a field so the
	 * client callbacks can scan the file and then disconnect.
	 */
	private MediaScannerConnection mConnection = null;
	
	private ShakeListener mShakeDetector;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The format is set before super.onCreate and setContentView so the window is created as
		// 32-bit RGBA from the start.
		getWindow().setFormat(PixelFormat.RGBA_8888);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
		
		String action = getIntent().getAction();
		// ACTION_PICK turns on file selection. When the intent carries any extras at all, though,
		// the extra below replaces that value and falls back to -1 if its key is missing.
		if(Intent.ACTION_PICK.equals(action)){
			selectionMode = SELECTION_MODE_FILE;
		}
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	selectionMode = extras.getInt(INTENT_EXTRA_KEY_SELECTION_MODE, -1);
        }
		
		// init must run first: restoreState uses mVideoTable, the views, the filter combo and
		// mImageLoader, all of which init creates.
		init();
		
		restoreState();
    }
	
	/**
	 * Loads preferences and shows the first-run dialog, then creates the tables, file utilities,
	 * shake detector and image loader, and finally looks up every view and wires its listener.
	 * Preferences are loaded before the list-mode combo and the sort spinner take their initial
	 * selection from videoListMode and orderBy.
	 */
	private void init(){
		// Set Volume keys to media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
				
		// Load Preferences
		((GlobalApplication)getApplication()).loadPreferences(getApplicationContext());
		// At this point mSlideLayout is still null, so loadPreferences skips its slide setting.
		// The setSlideRightAllowed call after the views are found applies it instead.
		loadPreferences();
		
		// Setup exception handler
		GlobalExceptionHandler mExceptionHandler = GlobalExceptionHandler.getInstance();
		mExceptionHandler.checkAndSendEmail(this);
		
		// Check if dialog should be shown
   		if(WhatIsNewDialog.needsToBeShown(this.getApplicationContext())){
   			WhatIsNewDialog mWhatIsNewDialog = new WhatIsNewDialog(this);
   			mWhatIsNewDialog.show();
   		}
		
		// Initialize classes
		mVideoTable = VideoTable.getInstance(this.getApplicationContext());
		mPlaylistTable = PlaylistTable.getInstance(this.getApplicationContext());
		mVideoUtils = new VideoFileUtils(this);
		mShakeDetector = new ShakeListener(this);
		
		// List style 1 shows thumbnails, otherwise posters are shown
		if(ThemeUtils.listStyle == ThemeUtils.ListStyle.THUMBNAILS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR){
			ThumbnailLoader tl = new ThumbnailLoader(getApplicationContext());
			tl.setExternalCacheFolder(DataFolderUtils.getExternalFilesDirectory(this, DataFolderUtils.TYPE_THUMBNAILS));
			ThumbnailProcessor tp = new ThumbnailProcessor(getResources());
			tl.setBitmapProcessor(tp);
			tl.setTemporaryBitmap(tp.getNoThumbBitmap(getResources(), false));
			tl.setTemporaryBitmapFolder(tp.getNoThumbBitmap(getResources(), true));
			mImageLoader = tl;
		}else{
			mImageLoader = new PosterLoader();
			SmallPosterProcessor sp = new SmallPosterProcessor(getResources());
			mImageLoader.setBitmapProcessor(sp);
			mImageLoader.setTemporaryBitmap(sp.processBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_poster_small)));
		}
		
		GlobalApplication.enableAds(this);
		
		// Initialize views
		mSlideLayout = (HorizontalSlideLayout) findViewById(R.id.VideoListActivity_SlideLayout);
		mTitleProgress = (ProgressBar) findViewById(R.id.VideoListActivity_Title_Progress);
		mTitleReloadButton = (ImageButton) findViewById(R.id.VideoListActivity_Title_Reload);
		mTitleSearchButton = (ImageButton) findViewById(R.id.VideoListActivity_Title_Search);
		mTitlePlaylistButton = (ImageButton) findViewById(R.id.VideoListActivity_Title_Playlist);
		mTitleTextFlipper = (TextSwitcher) findViewById(R.id.VideoListActivity_Title_TextSwitcher);
		mListSwitcher = (ViewSwitcher) findViewById(R.id.VideoListActivity_ListViewSwitcher);
		mSelectionModeInfo = (TextView) findViewById(R.id.VideoListActivity_SelectonModeInfo);
		mLoadingScreen = (RelativeLayout) findViewById(R.id.VideoListActivity_Loading_Root);
		mLoadingScreenText = (TextView) findViewById(R.id.VideoListActivity_Loading_Progress);
		mLoadingScreenInfo = (TextView) findViewById(R.id.VideoListActivity_Loading_ToSlow);
		mGetProVersion = (TextView)findViewById(R.id.VideoListActivity_Loading_GetProVersion);
		mList1 = (ListView) findViewById(R.id.VideoListActivity_ListView1);
		mList2 = (ListView) findViewById(R.id.VideoListActivity_ListView2);
		mEmpty1 = (TextView)findViewById(R.id.VideoListActivity_EmptyView_List1);
		mEmpty2 = (TextView)findViewById(R.id.VideoListActivity_EmptyView_List2);
    	
		mListModeSelector = (ComboButton)findViewById(R.id.VideoListActivity_ComboButton_ListMode);
		mFilterSelector = (ComboButton)findViewById(R.id.VideoListActivity_ComboButton_Filter);
		
		mListModeSelector.addItem(R.string.VideoListActivity_SideBar_Button_Videos);
		mListModeSelector.addItem(R.string.VideoListActivity_SideBar_Button_Folders);
		mListModeSelector.setChecked(videoListMode);
		// A mode change is persisted as a string, because loadPreferences reads it back with
		// Integer.parseInt. The screen then returns to ROOT and shows child 0 with animations
		// cleared before the list is rebuilt, so a mode switch never slides.
		mListModeSelector.setOnSelectionChangeListener(new ComboButton.OnSelectionChangeListener() {
			@Override
			public void onSelectionChanged(int selectedItem) {
				videoListMode = selectedItem;
				SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(VideoListActivity.this);
            	SharedPreferences.Editor editor = customSharedPreference.edit();
            	editor.putString("video_listing", String.valueOf(selectedItem));
            	editor.commit();
            	mCurrentFolder = ROOT;
            	mListSwitcher.setInAnimation(null);
				mListSwitcher.setOutAnimation(null);
				mListSwitcher.setDisplayedChild(0);
				resetListWithNewAdapter(true);
			}
			
		});
		
		// Add Filters
		mFilterSelector.addItem(R.string.VideoListActivity_SideBar_Button_Filter_ShowAll);
		mFilterSelector.addItem(R.string.VideoListActivity_SideBar_Button_Filter_Unfinished);
		mFilterSelector.addItem(R.string.VideoListActivity_SideBar_Button_Filter_Unwatched);
		mFilterSelector.setChecked(selectedFilter);
		// A filter change is not written to preferences; it only rebuilds the current screen's
		// list with a fade-in.
		mFilterSelector.setOnSelectionChangeListener(new ComboButton.OnSelectionChangeListener() {
			@Override
			public void onSelectionChanged(int selectedItem) {
				selectedFilter = selectedItem;
				resetListWithNewAdapter(true);
			}
		});
		
		mSortSpinner = (Spinner) findViewById(R.id.VideoListActivity_Spinner_Sort);
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.VideoListActivity_Sort, R.layout.spinner_sidebar_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSortSpinner.setAdapter(spinnerAdapter);
		mSortSpinner.setSelection(orderBy);
		mSortSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The spinner can report the selection it was given from preferences. When the
				// reported position already equals orderBy, this check skips a needless re-query
				// and preference write.
				if(arg2 != orderBy){
					orderBy = arg2;
					SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(VideoListActivity.this);
	            	SharedPreferences.Editor editor = customSharedPreference.edit();
	            	editor.putInt("order_by", orderBy);
	            	editor.commit();
	            	// Unlike mode and filter changes, a sort change requeries synchronously on the
	            	// UI thread through refreshListView, then fades the rows in.
	            	refreshListView();
	            	animateListView();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		mTitleReloadButton.setOnClickListener(this);
		mTitleSearchButton.setOnClickListener(this);
		mTitlePlaylistButton.setOnClickListener(this);
		mSlideLayout.setSlideRightAllowed(slideSidebar);
		
		// Each list shows its own empty view automatically whenever its adapter has zero rows.
		mList1.setEmptyView(mEmpty1);
		mList2.setEmptyView(mEmpty2);
		
		mList1.setOnCreateContextMenuListener(mContextMenuListener);
		mList2.setOnCreateContextMenuListener(mContextMenuListener);
		
		mList1.setOnItemClickListener(mItemClickListerner);
		mList2.setOnItemClickListener(mItemClickListerner);


		((RelativeLayout)mGetProVersion.getParent()).setOnClickListener(this);
		
		mListSwitcher.setDrawingCacheBackgroundColor(getResources().getColor(R.color.background_dark));
		
		// In selection mode a banner tells the user whether a video or a folder is expected. Other
		// selectionMode values show the banner with no text set here.
		if(selectionMode != -1){
			mSelectionModeInfo.setVisibility(View.VISIBLE);
			if(selectionMode == SELECTION_MODE_FILE){
				mSelectionModeInfo.setText(R.string.VideoListActivity_Information_SelectVideo);
			}else if(selectionMode == SELECTION_MODE_FOLDER){
				mSelectionModeInfo.setText(R.string.VideoListActivity_Information_SelectFolder);
			}
			
		}
		
		// The fast-scroll thumb is only switched on here and is never switched off at runtime, so
		// a preference change needs a new activity to turn it off.
		if(scrollThumb){
			mList1.setFastScrollEnabled(true);
			mList2.setFastScrollEnabled(true);
		}
		
		mShakeDetector.setOnShakeListener(mShakeListener);
		
		mList1.setScrollingCacheEnabled(false);
		mList2.setScrollingCacheEnabled(false);
		
	}
	
	/**
	 * Called by the shake detector, which is only running between onResume and onPause when
	 * shakeToResume is set. It asks LastPlayedShortcutActivity to resume the last video and shows
	 * a toast only when that call returns true.
	 */
	private ShakeListener.OnShakeListener mShakeListener = new ShakeListener.OnShakeListener() {
		@Override
		public void onShake() {
			
			boolean success = LastPlayedShortcutActivity.resumeLastVideo(VideoListActivity.this);
			if(success){
				Toast.makeText(VideoListActivity.this, R.string.LastPlayedShortcutActivity_ResumingLastPlayedVideo, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	public FastBitmapDrawable getDefaultPoster(){
		return mDefaultPoster;
	}
	
	public Bitmap getDefaultPosterBitmap(){
		return mDefaultPosterBitmap;
	}
	
	/**
	 * Builds a Yes/Cancel dialog from the bundle keys title, message, type and path, plus
	 * rename_to for an extension change. A null bundle returns null, and callers check for that. A
	 * type with no matching case still yields a dialog that has only Cancel. The result is kept in
	 * mAlertDialog so onDestroy can dismiss it.
	 */
	private Dialog createAlertDialog(final Bundle b){
		Dialog result = null;
		if(b != null){
			ListView mList = getCurrentListView();
			// The adapter is captured when the dialog is built. refreshListView swaps the cursor
			// into that same adapter, so the empty check after a delete sees the updated row
			// count.
			final VideoListAdapter mAdapter = (VideoListAdapter)mList.getAdapter();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(b.getString("title"));
			builder.setMessage(b.getString("message"));
			
			switch(b.getInt("type")){
			case(DIALOG_ALERT_TYPE_DELETE_FILE):
				builder.setPositiveButton(getString(R.string.Global_Button_Yes), new AlertDialog.OnClickListener(){
					public void onClick(DialogInterface arg0, int arg1) {
						// The file is deleted from storage first. Only when that succeeds is its
						// row removed from the table; on failure a toast is shown and the list
						// stays as it was.
						Boolean Result = mVideoUtils.deleteVideoFile(b.getString("path"));
			    		if(Result){
			    			
			    			
			    			mVideoTable.remove(b.getString("path"));
			    			
			    			// == mAdapter.remove(v);
			    			// but we have to refresh the listview then
			    			refreshListView();
			    			
			    			// Deleting the last video of an open folder leaves that folder empty,
			    			// so the screen slides back to the folder list. This check must come
			    			// after refreshListView so that getCount reflects the new cursor.
			    			if(mAdapter.getCount() == 0 && videoListMode == 1 && !mCurrentFolder.equalsIgnoreCase(ROOT)){
		    					mCurrentFolder = ROOT;
		    					new UpdateListViewTask(Direction.PREVIOUS, false, null).execute(Screen.FOLDERLIST);
			    			}
		    			}else{
		    				Toast.makeText(VideoListActivity.this, R.string.VideoListActivity_ErrorMessage_ErrorRemoveVideo, Toast.LENGTH_LONG).show();
		    			}	
					}
				});
				break;
			case(DIALOG_ALERT_TYPE_DELETE_FOLDER):
				builder.setPositiveButton(getString(R.string.Global_Button_Yes), new AlertDialog.OnClickListener(){
					public void onClick(DialogInterface arg0, int arg1) {
						// Deleting a folder can touch many files, so it runs in DeleteFolderTask
						// behind a progress dialog.
						new DeleteFolderTask().execute(new String[] { b.getString("path")});
					}
				});
				break;
				
			case(DIALOG_ALERT_TYPE_CONFIRM_CHANGE_EXT):
				builder.setPositiveButton(getString(R.string.Global_Button_Yes), new AlertDialog.OnClickListener(){
					public void onClick(DialogInterface arg0, int arg1) {
						// Reached only after the user confirms the extension warning raised from
						// the rename prompt. The rename then goes ahead with the name typed there.
						mVideoUtils.renameFiles(b.getString("path"), b.getString("rename_to"), mVideoTable);
						refreshListView();
					}
				});
				break;
			}
			builder.setNegativeButton(R.string.Global_Button_Cancel, null);
			
			mAlertDialog = builder.create();
			result = mAlertDialog;
		}
		return result;
	}
	
	/**
	 * Same bundle contract as createAlertDialog, plus prompt_text, which fills the edit box. The
	 * OK handler reads the edit box when pressed, not when the dialog is built. The dialog is kept
	 * in mPromptDialog for onDestroy.
	 */
	private Dialog createPromptDialog(final Bundle b){
		Dialog result = null;
		if(b != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(b.getString("title"));
			final View layout = getLayoutInflater().inflate(R.layout.dialog_prompt,
			                               (ViewGroup) findViewById(R.id.EditTextDialog_layout_root));
			
			final EditText textBox = (EditText)layout.findViewById(R.id.EditTextDialog_TextBox);
			TextView message = (TextView)layout.findViewById(R.id.EditTextDialog_Message);
			
			textBox.setText(b.getString("prompt_text"));
			
			message.setText(b.getString("message"));
			
			builder.setView(layout);
			
			switch(b.getInt("type")){
			case(DIALOG_PROMPT_TYPE_RENAME_FILE):
				builder.setPositiveButton(getString(R.string.Global_Button_Ok), new AlertDialog.OnClickListener(){
					public void onClick(DialogInterface arg0, int arg1) {
						// Check for changes in file extension
						
						String oldExtension = FilenameUtils.getExtension(b.getString("path"));
						String newExtension = FilenameUtils.getExtension(textBox.getText().toString());
						
						if(!oldExtension.equals(newExtension)){
							// Show alert, that extension changes
							Bundle newBundle = new Bundle();
							newBundle.putString("title", getString(R.string.VideoListActivity_Dialog_TitleWarning));
							newBundle.putString("path", b.getString("path"));
							newBundle.putString("message", getString(R.string.VideoListActivity_Dialog_ChangeExtension, oldExtension, newExtension));
							newBundle.putString("rename_to", textBox.getText().toString());
							newBundle.putInt("type", DIALOG_ALERT_TYPE_CONFIRM_CHANGE_EXT);
							Dialog d = createAlertDialog(newBundle);
							if(d != null){
								d.show();
							}
						}else{
							mVideoUtils.renameFiles(b.getString("path"), textBox.getText().toString(), mVideoTable);
							refreshListView();
						}
					}
				});
				break;
			case(DIALOG_PROMPT_TYPE_RENAME_FOLDER):
				builder.setPositiveButton(getString(R.string.Global_Button_Ok), new AlertDialog.OnClickListener(){
					public void onClick(DialogInterface arg0, int arg1) {
						// The list is requeried after renameFolder returns, whatever the outcome
						// of the rename.
						mVideoUtils.renameFolder(b.getString("path"), textBox.getText().toString(), mVideoTable);
						refreshListView();
					}
				});
				break;
			}
			builder.setNegativeButton(getString(R.string.Global_Button_Cancel), null);
			
			mPromptDialog = builder.create();
			result = mPromptDialog;
		}
		return result;
	}
	
	/**
	 * Each call makes a new cancelable dialog and overwrites mProgressDialog, so onDestroy only
	 * dismisses the most recent one.
	 */
	private Dialog createProgressDialog(){
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.Global_Information_Working));
		progressDialog.setMessage(getString(R.string.Global_Information_PleaseWait));
		progressDialog.setCancelable(true);
		
		mProgressDialog = progressDialog;
		return mProgressDialog;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Preferences are reread on every resume so settings changed elsewhere apply at once. The
		// shake detector is resumed only when its preference is on, and onPause checks the same
		// flag before pausing it.
		loadPreferences();
		if(shakeToResume){
			mShakeDetector.resume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(shakeToResume){
			mShakeDetector.pause();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the most recent dialog of each kind is dismissed, so a showing dialog does not
		// outlive its activity window.
		if(mAlertDialog != null){
			mAlertDialog.dismiss();
		}
		if(mPromptDialog != null){
			mPromptDialog.dismiss();
		}
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * State handed to the next activity instance across a configuration change. cursors[0] belongs
	 * to mList1 and cursors[1] to mList2, and indexDisplayed records which of the two was visible.
	 */
	private class RotationDump{
		// Define Dump values here
		public VideoCursor[] cursors;
		public VideoScanner videoScanner;
		public int filterSelectedIndex = 0;
		public String currentFolder = ROOT;
		public int indexDisplayed = 0; // 0 = Left, 1 = Right
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		RotationDump d = new RotationDump();
		
		d.filterSelectedIndex = mFilterSelector.getSelectedIndex();
		d.currentFolder = mCurrentFolder;
		
		d.indexDisplayed = mListSwitcher.getDisplayedChild();
		// The array always has two slots. A slot stays null when its list had no adapter yet.
		VideoCursor[] cursors = new VideoCursor[2];
		if(mList1.getAdapter() != null){
			cursors[0] = (VideoCursor)((VideoListAdapter)mList1.getAdapter()).getCursor();
		}
		if(mList2.getAdapter() != null){
			cursors[1] = (VideoCursor)((VideoListAdapter)mList2.getAdapter()).getCursor();
		}
		d.cursors = cursors;
		
		// Detach the scanner listener
		mVideoScanner.setOnScannerEventListener(null);
		d.videoScanner = mVideoScanner;
		
		return d;
	}
	
	/**
     * Restores the scanner and the list adapters after a configuration change,
     * or starts a new scan on first launch.
     */
	private void restoreState(){
        
        // A null result means no instance was retained, so this is a fresh start rather than a
        // rotation.
        Object data = getLastNonConfigurationInstance();
        
        if(data == null){
    		// First time ever we start up the activity
			mVideoScanner = new VideoScanner(mVideoTable);
			mVideoScanner.setOnScannerEventListener(this);
			// runIfNeeded receives the force_rescan preference. The scanner's callbacks then show
			// the loading screen and, once the scan finishes, build the first list.
			reloadList(forceRescan);
			
        }else{
        	// Recovering from configuration changes
        	
        	RotationDump d = (RotationDump)data;
        	mCurrentFolder = d.currentFolder;
        	selectedFilter = d.filterSelectedIndex;
        	mFilterSelector.setChecked(selectedFilter);
        	
        	mVideoScanner = d.videoScanner;
        	mVideoScanner.setOnScannerEventListener(VideoListActivity.this);
        	// If the scan is still going, the loading screen is shown again. onScanFinished will
        	// rebuild the list when the scan ends.
        	if(mVideoScanner.isRunning()){
        		if(GlobalApplication.mPrintDebugInfo){
        			Log.d(TAG, "Scanner was Running!");
        		}
        		onScanStarted();
        	}else{
        		if(d.cursors == null){
                	// We got stopped while scanner was doing it's thing although we never had any cursors
                	// We still need to show the mList1
                	mListSwitcher.setDisplayedChild(0);
                	resetListWithNewAdapter(false);
                	return; // Skip all further processing
                }
        	}
        	
        	// For ROOT the name passed is "-", but updateTopBar uses the name only on the INFOLDER
        	// screen, so the folder list still shows the app title.
        	updateTopBar(new File(mCurrentFolder).getName(), Direction.NONE);
        	
	        // UI
	        mList1.setAdapter(new VideoListAdapter(this, d.cursors[0], mImageLoader));
			mList2.setAdapter(new VideoListAdapter(this, d.cursors[1], mImageLoader));
			
			mListSwitcher.setInAnimation(null);
			mListSwitcher.setOutAnimation(null);
			mListSwitcher.setDisplayedChild(d.indexDisplayed);
	        
			ListView listView = getCurrentListView();
			VideoListAdapter adapter = (VideoListAdapter)listView.getAdapter();
			
			if(adapter == null){
				// The list cursor was null and the adapter could never be built
				// -> build it now
				resetListWithNewAdapter(false);
			}
        }
        
        
	}
	
	
	/**
	 * Posts the work to the UI thread, so it can be called from worker threads such as the one in
	 * addToPlaylist(String). It swaps the reload button for the spinner while work runs, and back
	 * again afterwards.
	 */
	private void setProgressVisible(final boolean progress){
		runOnUiThread(new Runnable() {
			public void run() {
				if(progress){
					mTitleReloadButton.setVisibility(View.GONE);
			        mTitleProgress.setVisibility(View.VISIBLE);
			        
				}else{
					mTitleReloadButton.setVisibility(View.VISIBLE);
			        mTitleProgress.setVisibility(View.GONE);
				}
			}
		});
	}
	
	private void reloadList(boolean forceRescan){
		mVideoScanner.runIfNeeded(forceRescan, this.getApplicationContext());
	}
	
	/**
	 * Reads every preference-backed field, using the defaults shown when a key is missing. The
	 * slide setting is applied only once mSlideLayout exists.
	 */
	private void loadPreferences(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VideoListActivity.this);
		resumeVideoPlayback = prefs.getBoolean("resume_videoplayback", true);
		
		// Folder selection keeps the folder list mode
		if(selectionMode != SELECTION_MODE_FOLDER){
			// The value is stored as a string, as written by the list-mode combo, and converted
			// here with parseInt.
			videoListMode = Integer.parseInt(prefs.getString("video_listing", "1"));
		}
		
		showHiddenFiles = prefs.getBoolean("show_hidden_files", false);
		autoMarkWatched = prefs.getBoolean("auto_mark_watched", true);
		forceRescan = prefs.getBoolean("force_rescan", false);
		orderBy = prefs.getInt("order_by", 0);
		playbackSupportWarning = prefs.getBoolean("unsupported_file_dialog", true);
		openWithApp = prefs.getString("unsupported_open_with", null);
		scrollThumb = prefs.getBoolean("list_scroll_thumb", false);
		shakeToResume = prefs.getBoolean("shake_to_resume", true);
		slideSidebar = prefs.getBoolean("slide_sidebar", true);
		
		if(mSlideLayout != null){
			mSlideLayout.setSlideRightAllowed(slideSidebar);
		}
	}
	
	
	
	/**
	 * NEXT slides a new list in from the right when a folder opens. PREVIOUS slides in from the
	 * left when going back to the folder list. NONE replaces the visible list in place with no
	 * animation.
	 */
	private enum Direction{
		NONE,
		NEXT,
		PREVIOUS
	}
	
	/**
	 * The flat list and the folder list both show the app title; inside a folder the folder name
	 * is shown, and if that name is null the title is empty. NEXT and PREVIOUS fade the title text
	 * through setText, while NONE uses setCurrentText, which changes it without animation.
	 */
	private void updateTopBar(String FolderName, Direction anim) {
		Screen CurrentScreen = getCurrentScreen();
		
		String strText = "";
		
		if((CurrentScreen == Screen.VIDEOLIST) || (CurrentScreen == Screen.FOLDERLIST)){
			strText = getString(R.string.VideoListActivity_TopBar_mVideoPlayer);
		}else if(CurrentScreen == Screen.INFOLDER && FolderName != null){
			strText = FolderName;
		}
		
		if(anim == Direction.NEXT || anim == Direction.PREVIOUS){
			mTitleTextFlipper.setInAnimation(this, android.R.anim.fade_in);
			mTitleTextFlipper.setOutAnimation(this, android.R.anim.fade_out);
			mTitleTextFlipper.setText(strText);
		}else{
			mTitleTextFlipper.setCurrentText(strText);
		}
	}
	
	/**
	 * The three screens. getCurrentScreen derives the current one from videoListMode and
	 * mCurrentFolder.
	 */
	private enum Screen{
		VIDEOLIST,
		FOLDERLIST,
		INFOLDER
	}
	
	private Screen getCurrentScreen(){
		// Examples of the mapping: mode 0 gives VIDEOLIST; mode 1 with "-" gives FOLDERLIST; mode
		// 1 with "/sdcard/Movies" gives INFOLDER; mode 2 falls to VIDEOLIST.
		return (videoListMode == 0) ? Screen.VIDEOLIST : (videoListMode == 1) ? (!(mCurrentFolder.equalsIgnoreCase(ROOT))) ? Screen.INFOLDER : Screen.FOLDERLIST : Screen.VIDEOLIST;
	}
	
	/**
	 * Returns true only when it left a folder for the folder list. onKeyDown uses a false result
	 * to let Back fall through to the default handling.
	 */
	private boolean navigateBackwards(){
		boolean navigated = true;
		if(videoListMode == 1 && getCurrentScreen() == Screen.INFOLDER){
			mCurrentFolder = ROOT;
			new UpdateListViewTask(Direction.PREVIOUS, false, null).execute(Screen.FOLDERLIST);
		}else{
			navigated = false;
		}
		return navigated;
	}
	
	/**
	 * A null-safe type check made before every adapter read. A menu action that arrives for the
	 * other kind of list therefore does nothing.
	 */
	private boolean listTypeEquals(VideoListAdapter a, Type compareType){
		return (a != null  && a.getType() == compareType);
	}
	
	/**
	 * Resets the current ListView with a new adapter
	 * for the currently displayed screen.
	 */
	private void resetListWithNewAdapter(boolean Animate){
		// Always uses Direction.NONE, so the visible list gets a fresh adapter for whichever
		// screen it is currently on.
		switch(getCurrentScreen()){
			case VIDEOLIST:
				new UpdateListViewTask(Direction.NONE, Animate, null).execute(Screen.VIDEOLIST);
				break;
			case INFOLDER:
				new UpdateListViewTask(Direction.NONE, Animate, (new File(mCurrentFolder)).getName()).execute(Screen.INFOLDER);
				break;
			case FOLDERLIST:
				new UpdateListViewTask(Direction.NONE, Animate, null).execute(Screen.FOLDERLIST);
				break;
		}
	}
	
	/**
	 * For ACTION_PICK in file mode, the file is scanned first so the result can carry a content
	 * URI. In every other selection case the chosen path is returned as an extra. With
	 * selectionMode -1 nothing happens.
	 */
	private void performReturn(final String path){
		final Intent i = new Intent();
		
		if(selectionMode == SELECTION_MODE_FILE){
			if(Intent.ACTION_PICK.equals(getIntent().getAction())){
				final Dialog d;
				d = createProgressDialog();
				if(d != null){
					d.show();
				}
				// Scan the file first so a content uri can be returned
				MediaScannerConnectionClient client = new MediaScannerConnectionClient() {
					@Override
					public void onMediaScannerConnected() {
						if(mConnection != null){
							try{
								if(path != null){
									mConnection.scanFile(path, null);
								}else{
									shutdown("");
								}
							}catch(Exception e){
								shutdown("");
							}
						}
					}
					@Override
					public void onScanCompleted(String path, Uri uri) {
						// A null URI becomes "". Uri.parse turns that into an empty Uri, and the
						// result is still RESULT_OK.
						shutdown(uri != null ? uri.toString() : "");
					}
					// Completes the pick: it sets the data URI, disconnects the scanner, closes
					// the progress dialog, then returns RESULT_OK and finishes.
					public void shutdown(String uri){
						i.setData(Uri.parse(uri));
						if(mConnection != null){
							mConnection.disconnect();
						}
						if(d != null){
							d.dismiss();
						}
						setResult(RESULT_OK, i);
						finish();
					}
				};
				MediaScannerConnection connection = new MediaScannerConnection(this, client);
				mConnection = connection;
				connection.connect();
			}else{
				// Reaching this branch means selectionMode came from the intent extras, so they
				// exist. They are echoed back to the caller with the path added.
				i.putExtras(getIntent().getExtras());
				i.putExtra(INTENT_RESULT_EXTRA_KEY_PATH, path);
				setResult(RESULT_OK, i);
				finish();
			}
		}else if(selectionMode == SELECTION_MODE_FOLDER){
			i.putExtras(getIntent().getExtras());
			i.putExtra(INTENT_RESULT_EXTRA_KEY_PATH, path);
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	/**
	 * Handles a tap on a row in either list. A video row either returns its path, in file mode, or
	 * starts playback; an unsupported video first goes through showWarningOrLaunchPlayback, whose
	 * result says whether the built-in player should start. A folder row either returns its path,
	 * in folder mode, or opens the folder with a NEXT slide.
	 */
	private OnItemClickListener mItemClickListerner = new OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			ListView mList = (ListView)parent;
			VideoListAdapter mAdapter = (VideoListAdapter)mList.getAdapter();
			
			if(listTypeEquals(mAdapter, Type.VIDEOLIST)){
    			// Clicked Video
    			
	    		if(selectionMode == SELECTION_MODE_FILE){
	    			performReturn(mAdapter.getString("path", position));
	    		}else{
		    		// Check if video is supported for playback, present selection dialog otherwise
		    		boolean cont = true;
		    		// An is_playback_supported value of 0 marks a file flagged as unsupported; any
		    		// other value plays directly.
		    		if(mAdapter.getInt("is_playback_supported", position) == 0){
		    			cont = showWarningOrLaunchPlayback(mAdapter, position);
		    		}
		    		
		    		if(cont){
		    			startPlayback(mAdapter, position, true);
		    		}
	    		}
    		}else if(listTypeEquals(mAdapter, Type.FOLDERLIST)){
    			if(selectionMode == SELECTION_MODE_FOLDER){
					performReturn(mAdapter.getString("folder", position));
        			
        		}else{
        			// Clicked on Folder
        			mCurrentFolder = mAdapter.getString("folder", position);
        			String FolderName = mAdapter.getString("folder_name", position);
        			new UpdateListViewTask(Direction.NEXT, false, FolderName).execute(Screen.INFOLDER);
        			
        			if(GlobalApplication.mPrintDebugInfo){
        				Log.d(TAG, "Folder Clicked: "+mCurrentFolder);
        			}
	        	}
    		}
		}
	};
	
	private ListView getCurrentListView(){
		return (mListSwitcher.getDisplayedChild() == 0) ? mList1 : mList2;
	}
	
	/**
	 * Builds the menu from the row's flags. Play-from-beginning and clear-resume appear only when
	 * resume_position is above 0 and the video is not watched, and the mark item's label toggles
	 * with the watched flag. Folder rows get a menu only outside selection mode, and the poster
	 * item appears only in poster list style.
	 */
	private View.OnCreateContextMenuListener mContextMenuListener = new View.OnCreateContextMenuListener(){

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info = (android.widget.AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = info.position;
			ListView mList = getCurrentListView();
			VideoListAdapter mAdapter = (VideoListAdapter)mList.getAdapter();
	        
			if(listTypeEquals(mAdapter, Type.VIDEOLIST)){
	    		int watched = mAdapter.getInt("marked_watched", position);
	    		int resume = mAdapter.getInt("resume_position", position);
	    		menu.setHeaderTitle(mAdapter.getString("title", position));
	    		
	    		if(selectionMode == SELECTION_MODE_FILE){
	    			menu.add(0, CONTEXTMENU_SELECT, 0, R.string.VideoListActivity_ContextMenu_Select);
	    		}else{
	    			if(resume > 0 && watched == 0){
	    				menu.add(0, CONTEXTMENU_PLAYFROMBEGINNING, 0, R.string.VideoListActivity_ContextMenu_PlayFromBeginning);
	    			}
	    			
	    			
	    			menu.add(0, CONTEXTMENU_ADD_TO_PLAYLIST, 0, R.string.VideoListActivity_ContextMenu_AddToPlaylist);
	    			menu.add(0, CONTEXTMENU_OPENWITH, 0, R.string.VideoListActivity_ContextMenu_OpenWith);
	    			
	    			if(watched == 0){
	    				menu.add(0, CONTEXTMENU_MARK_WATCHED, 0, R.string.VideoListActivity_ContextMenu_MarkAsWatched);
	    			}else{
	    				menu.add(0, CONTEXTMENU_MARK_WATCHED, 0, R.string.VideoListActivity_ContextMenu_Unmark);
	    			}
	    			menu.add(0, CONTEXTMENU_SEARCHSUBTITLE, 0, R.string.VideoListActivity_ContextMenu_SearchForSubtitle);
	    			
	    			// Poster list style
	    			if(ThemeUtils.listStyle == ThemeUtils.ListStyle.POSTERS){
	    				menu.add(0, CONTEXTMENU_POSTERSEARCH, 0, R.string.VideoListActivity_ContextMenu_DownloadPoster);
	    			}
	    			menu.add(0, CONTEXTMENU_IMDBSEARCH, 0, R.string.VideoListActivity_ContextMenu_SearchOnIMDb);
	    			
	    			if(resume > 0 && watched == 0){
	    				menu.add(0, CONTEXTMENU_CLEAR_RESUME, 0, R.string.VideoListActivity_ContextMenu_ClearResumePoint);
	    			}
	    			menu.add(0, CONTEXTMENU_RENAME_VIDEO, 0, R.string.VideoListActivity_ContextMenu_RenameVideo);
	    			menu.add(0, CONTEXTMENU_DELETE, 0, R.string.VideoListActivity_ContextMenu_DeleteVideo);
	    			
	    			menu.add(0, CONTEXTMENU_MEDIAINFO, 0, R.string.VideoListActivity_ContextMenu_Properties);
	    		}
	    	}else if(listTypeEquals(mAdapter, Type.FOLDERLIST) && selectionMode == -1){
	    			
	    			menu.setHeaderTitle(mAdapter.getString("folder_name", position));
	    			menu.add(0, CONTEXTMENU_ADD_ALL_TO_PLAYLIST, 0, R.string.VideoListActivity_ContextMenu_AddAllToPlaylist);
	    			menu.add(0, CONTEXTMENU_MARK_FOLDER_WATCHED, 0, R.string.VideoListActivity_ContextMenu_MarkFolderWatched);
	    			// Poster list style
	    			if(ThemeUtils.listStyle == ThemeUtils.ListStyle.POSTERS){
	    				menu.add(0, CONTEXTMENU_POSTERSEARCH, 0, R.string.VideoListActivity_ContextMenu_DownloadPoster);
	    			}
	    			menu.add(0, CONTEXTMENU_RENAME_FOLDER, 0, getString(R.string.VideoListActivity_ContextMenu_RenameFolder));
	    			
	    			menu.add(0, CONTEXTMENU_DELETE_FOLDER, 0, R.string.VideoListActivity_ContextMenu_DeleteFolder);
	    	}
		}
		
	};
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// The menu info position indexes the visible list's adapter. Each case rechecks the list
		// type and returns true even when it did nothing, while an unknown id returns false so the
		// framework can handle it.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        int position = menuInfo.position;
        ListView mList = getCurrentListView();
        VideoListAdapter mAdapter = (VideoListAdapter) mList.getAdapter();
        
        Bundle b;
        
        switch(aItem.getItemId()){
        case(CONTEXTMENU_PLAYFROMBEGINNING):
            if(listTypeEquals(mAdapter, Type.VIDEOLIST)){
            	startPlayback(mAdapter, position, false);
            }
			return true;
		case(CONTEXTMENU_MARK_WATCHED):
			if(listTypeEquals(mAdapter, Type.VIDEOLIST)){
				// Toggles the flag: a watched value of 1 unmarks the video, and any other value
				// marks it. The new flag is converted to an int before the update.
				int watched = mAdapter.getInt("marked_watched", position);
				boolean markWatched;
				if(watched == 1){
					markWatched = false;
				}else{
					markWatched = true;
				}
				mVideoTable.update(null, VideoFileUtils.boolToInt(markWatched), -1, -1, -1, false, mAdapter.getString("path", position));
				mVideoTable.close();
				refreshListView();
			}
			return true;
			
			
		case(CONTEXTMENU_CLEAR_RESUME):
			if(listTypeEquals(mAdapter, Type.VIDEOLIST)){
				mVideoTable.update(null, -1, 0, -1, -1, false, mAdapter.getString("path", position));
				mVideoTable.close();
				refreshListView();
			}
			return true;
		case(CONTEXTMENU_ADD_TO_PLAYLIST):
			if(listTypeEquals(mAdapter, Type.VIDEOLIST)){
				addToPlaylist(mAdapter, position);
			}
			return true;
			
		case(CONTEXTMENU_IMDBSEARCH):
			if(listTypeEquals(mAdapter, Type.VIDEOLIST)){
				Intent IMDbIntent = new Intent(this, IMDbSearchActivity.class);
				// decodeFilename turns the file path into the search query text.
				IMDbIntent.putExtra("query", VideoFileUtils.decodeFilename(mAdapter.getString("path", position)));
				startActivity(IMDbIntent);
			}
			return true;
		case(CONTEXTMENU_RENAME_VIDEO):
			if(listTypeEquals(mAdapter, Type.VIDEOLIST)){
				b = new Bundle();
				b.putString("title", getString(R.string.VideoListActivity_Dialog_TitleRename));
				b.putString("path", mAdapter.getString("path", position));
				b.putString("message", getString(R.string.VideoListActivity_Dialog_Rename_NewName));
				// The prompt is prefilled with only the file name, so "/sdcard/Movies/a.avi" gives
				// "a.avi". The extension stays in the name so the rename check can compare it.
				b.putString("prompt_text", (new File(mAdapter.getString("path", position))).getName());
				b.putInt("type", DIALOG_PROMPT_TYPE_RENAME_FILE);
				Dialog d = createPromptDialog(b);
				if(d != null){
					d.show();
				}
			}
			return true;
		case(CONTEXTMENU_RENAME_FOLDER):
			if(listTypeEquals(mAdapter, Type.FOLDERLIST)){
				File oldFolder = new File(mAdapter.getString("folder", position));
				b = new Bundle();
				b.putString("title", getString(R.string.VideoListActivity_Dialog_TitleRenameFolder));
				b.putString("path", mAdapter.getString("folder", position));
				b.putString("message", getString(R.string.VideoListActivity_Dialog_Rename_NewName));
				b.putString("prompt_text", oldFolder.getName());
				b.putInt("type", DIALOG_PROMPT_TYPE_RENAME_FOLDER);
				Dialog d = createPromptDialog(b);
				if(d != null){
					d.show();
				}
			}
			return true;
		case(CONTEXTMENU_DELETE):
			if(listTypeEquals(mAdapter, Type.VIDEOLIST)){
				b = new Bundle();
				b.putString("path", mAdapter.getString("path", position));
				b.putString("title", mAdapter.getString("title", position));
				b.putString("message", getString(R.string.VideoListActivity_Dialog_DeleteVideo));
				b.putInt("type", DIALOG_ALERT_TYPE_DELETE_FILE);
				Dialog d = createAlertDialog(b);
				if(d != null){
					d.show();
				}
			}
			return true;
		case(CONTEXTMENU_DELETE_FOLDER):
			if(listTypeEquals(mAdapter, Type.FOLDERLIST)){
				b = new Bundle();
				b.putString("path", mAdapter.getString("folder", position));
				b.putString("title", mAdapter.getString("folder_name", position));
				b.putString("message", getString(R.string.VideoListActivity_Dialog_DeleteFolder));
				b.putInt("type", DIALOG_ALERT_TYPE_DELETE_FOLDER);
				Dialog d = createAlertDialog(b);
				if(d != null){
					d.show();
				}
			}
			return true;
		case(CONTEXTMENU_MARK_FOLDER_WATCHED):
			if(listTypeEquals(mAdapter, Type.FOLDERLIST)){
				mVideoTable.markFolderAsWatched(mAdapter.getString("folder", position));
			}
			return true;
			
		case(CONTEXTMENU_SEARCHSUBTITLE):
			if(listTypeEquals(mAdapter, Type.VIDEOLIST)){
				Intent SearchSubtitleIntent = new Intent(this, SubtitleSearchActivity.class);
				SearchSubtitleIntent.putExtra("query", mAdapter.getString("title", position));
				SearchSubtitleIntent.putExtra("video_path", mAdapter.getString("path", position));
				startActivity(SearchSubtitleIntent);
			}
			return true;
		case(CONTEXTMENU_ADD_ALL_TO_PLAYLIST):
			if(listTypeEquals(mAdapter, Type.FOLDERLIST)){
				addToPlaylist(mAdapter.getString("folder", position));
			}
			return true;
		case(CONTEXTMENU_MEDIAINFO):
			if(listTypeEquals(mAdapter, Type.VIDEOLIST)){
				new MediaDialog(this, mAdapter.getString("path", position)).show();
			}
			return true;
		case(CONTEXTMENU_POSTERSEARCH):
			if(listTypeEquals(mAdapter, Type.VIDEOLIST)){
				Intent i = new Intent(this, PosterSearchActivity.class);
				i.putExtra("query", VideoFileUtils.decodeFilename(mAdapter.getString("path", position)));
				i.putExtra("path", mAdapter.getString("path", position));
				startActivity(i);
			}else if(listTypeEquals(mAdapter, Type.FOLDERLIST)){
				Intent i = new Intent(this, PosterSearchActivity.class);
				String searchQuery = mAdapter.getString("folder_name", position);
				i.putExtra("query", searchQuery);
				i.putExtra("path", mAdapter.getString("folder", position));
				startActivity(i);
			}
			return true;
		case(CONTEXTMENU_OPENWITH):
			if(listTypeEquals(mAdapter, Type.VIDEOLIST)){
				String videoPath = mAdapter.getString("path", position);
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            
	            
	    		// The chooser receives a file URI typed as video/mp4. The unsupported-file dialog
	    		// instead builds the type from the row's file_extension.
	    		i.setDataAndType(Uri.parse("file://" + videoPath), "video/mp4");
	    		startActivity(Intent.createChooser(i, getString(R.string.VideoListActivity_ContextMenu_OpenWith)));
			}
			return true;
		case(CONTEXTMENU_SELECT):
			if(listTypeEquals(mAdapter, Type.VIDEOLIST)){
				// Returns the path directly, with any incoming extras echoed back. Unlike
				// performReturn, no media scan happens, even for ACTION_PICK.
				Intent i = new Intent();
				if(getIntent().getExtras() != null){
					i.putExtras(getIntent().getExtras());
				}
				i.putExtra(INTENT_RESULT_EXTRA_KEY_PATH, mAdapter.getString("path", position));
				setResult(RESULT_OK, i);
				finish();
			}
			
			return true;
		}
		return false;
	}
	

	/**
	 * A single video becomes one [path, duration] pair, the same shape the folder variant
	 * produces, so both share the dialog below.
	 */
	private void addToPlaylist(VideoListAdapter mAdapter, int position){
		final ArrayList<String[]> mData = new ArrayList<String[]>();
		String path = mAdapter.getString("path", position);
		String duration = mAdapter.getString("duration", position);
		mData.add(new String[] { path, duration });
		addToPlaylist(mData);
	}
	
	/**
	 * Fetches the folder's rows on a worker thread with the current hidden-file and sort settings,
	 * then shows the playlist picker on the UI thread. setProgressVisible is safe to call here
	 * because it posts to the UI thread itself.
	 */
	private void addToPlaylist(final String folderPath){
		new Thread(new Runnable() {
			@Override
			public void run() {
				setProgressVisible(true);
				final ArrayList<String[]> mData = mVideoTable.getDataInFolderAsList(folderPath, showHiddenFiles, orderBy);
				VideoListActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						addToPlaylist(mData);
					}
				});
				setProgressVisible(false);
			}
		}).start();
	}
	
	/**
	 * Index 0 of the picker is a synthetic "new playlist" entry with id "-1", followed by the
	 * existing playlists. One item is inserted synchronously; more than one goes through
	 * AddFolderToPlaylistTask; an empty list adds nothing.
	 */
	private void addToPlaylist(final ArrayList<String[]> mData){
		
		final ArrayList<String[]> mPlaylists = new ArrayList<String[]>();
    	
    	mPlaylists.add(new String[]{getString(R.string.VideoListActivity_Dialog_Item_NewPlaylist), "-1"});
    	mPlaylists.addAll(mPlaylistTable.getListOfPlaylistsAsList());
    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(R.string.VideoListActivity_Dialog_Title_AddToPlaylist);
    	
    	dialog.setAdapter(new SelectPlaylistDialogAdapter(this, android.R.id.text1, mPlaylists), new AlertDialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0){
					// Create new playlist to add videos
					insertIntoNewPlaylist(mData, mPlaylists);
				}else{
					// Element 0 of each playlist entry is its name, and insert uses that name as
					// the key.
					String playlistName = mPlaylists.get(which)[0];
					if(mData.size() == 1){
						insertIntoPlaylist(playlistName, mData.get(0));
						mPlaylistTable.close();
						Toast.makeText(VideoListActivity.this, getResources().getQuantityString(R.plurals.VideoListActivity_Information_VideosAddedToPlaylist, 1, 1), Toast.LENGTH_SHORT).show();
					}else if(mData.size() > 1){
						new AddFolderToPlaylistTask(playlistName).execute(mData);
					}
				}
		    }
		});
    	dialog.show();
	}

	/**
	 * data[0] is the path and data[1] the duration as text. A null or empty duration is stored as
	 * 0, "5400" becomes 5400, and non-numeric text makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private int insertIntoPlaylist(String playlistName, String[] data){
		return mPlaylistTable.insert(data[0], Integer.valueOf((data[1] == null || data[1].equals("")) ? "0" : data[1]), playlistName);
	}
	
	private void insertIntoNewPlaylist(final ArrayList<String[]> mData,final ArrayList<String[]> existing){
		// Removes the synthetic entry at index 0 from the shared list, so duplicate checks compare
		// only real playlist names.
		existing.remove(0);
		final ArrayList<String> existingPlaylists = new ArrayList<String>();
		for(String[] s : existing){
			existingPlaylists.add(s[0]);
		}
		int count = 1;
    	String name = "";
    	// Counts up from 1 until the name is free. With prefix P and existing playlists "P 1" and
    	// "P 2", the loop tries "P 1" and "P 2" and stops at "P 3".
    	do{
    		name = getString(R.string.VideoListActivity_Dialog_Item_NewPlaylist) + " " + count;
    		count++;
    	}while(existingPlaylists.contains(name));
    	
    	final View layout = getLayoutInflater().inflate(R.layout.dialog_new_playlist,
                (ViewGroup) findViewById(R.id.NewPlaylistDialog_Root));
    	
		final EditText mTextField = (EditText) layout.findViewById(R.id.NewPlaylistDialog_EnterName);
		final TextView mValidText = (TextView)layout.findViewById(R.id.NewPlaylistDialog_Validate);
		
		mTextField.setText(name);
		
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setView(layout);
    	dialog.setTitle(R.string.VideoListActivity_Dialog_Item_NewPlaylist);
    	
    	dialog.setPositiveButton(R.string.Global_Button_Ok, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The name is stored trimmed, as the duplicate check below compares it.
				String playlistName = mTextField.getText().toString().trim();
				if(mData.size() == 1){
					insertIntoPlaylist(playlistName, mData.get(0));
					mPlaylistTable.close();
					Toast.makeText(VideoListActivity.this, getResources().getQuantityString(R.plurals.VideoListActivity_Information_VideosAddedToPlaylist, 1, 1), Toast.LENGTH_SHORT).show();
				}else if(mData.size() > 1){
					new AddFolderToPlaylistTask(playlistName).execute(mData);
				}
			}
		});
    	dialog.setNegativeButton(R.string.Global_Button_Cancel, null);
    	
		final AlertDialog NameDialog = dialog.create();
		
		// Disables OK while the trimmed text matches an existing name. getButton can return null
		// before the dialog is shown, hence the null checks. The prefilled name is set before this
		// watcher is added, so it is never checked, but it is unique by construction.
		mTextField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(existingPlaylists.contains(s.toString().trim())){
					mValidText.setVisibility(View.VISIBLE);
					mValidText.setText(getString(R.string.VideoListActivity_Dialog_NewPlaylist_AlreadyExists, s.toString()));
					Button b = NameDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					if(b != null){
						b.setEnabled(false);
					}
				}else{
					mValidText.setVisibility(View.GONE);
					Button b = NameDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					if(b != null){
						b.setEnabled(true);
					}
				}
			}
		});
		NameDialog.show();
	}
	
	/**
	 * Three cases. With the warning on and no saved app, the dialog is shown and false is
	 * returned, so the dialog decides what happens. With the warning on and a saved app, that app
	 * is started if it still resolves, and true is returned only if starting it throws; if it no
	 * longer resolves, false is returned. With the warning off, true is returned and the built-in
	 * player starts.
	 */
	private boolean showWarningOrLaunchPlayback(final VideoListAdapter mAdapter, final int position){
		boolean launch = false;
		
		if(playbackSupportWarning && (openWithApp == null || openWithApp.equals(""))){
			showPlaybackWarningDialog(mAdapter, position);
		}else if(playbackSupportWarning && openWithApp != null && !(openWithApp.equals(""))){
			// Try to open with custom app
			String videoPath = mAdapter.getString("path", position);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setPackage(openWithApp);
            
    		i.setDataAndType(Uri.parse("file://" + videoPath), "video/mp4");
    		
    		// MATCH_DEFAULT_ONLY checks that the saved package still has an activity for this
    		// intent before starting it.
    		List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
    		
    		if(list != null && list.size() > 0){
        		try{
            		startActivity(i);
            	}catch(ActivityNotFoundException e){
            		// Launch standard
            		launch = true;
            	}
    		}
            
		}else{
			launch = true;
		}
		
		return launch;
	}
	
	/**
	 * OK opens an app picker for a file URI typed "video/" plus the row's extension, so "mkv"
	 * gives video/mkv. Picking an app with the box ticked saves its package as
	 * unsupported_open_with. No plays the file in the built-in player and, with the box ticked,
	 * turns the warning off.
	 */
	private void showPlaybackWarningDialog(final VideoListAdapter mAdapter, final int adapterPosition){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setIcon(android.R.drawable.ic_dialog_info);
    	dialog.setTitle(R.string.VideoListActivity_Dialog_Title_UnsupportedFile);
    	
    	final View layout = getLayoutInflater().inflate(R.layout.dialog_checkbox,
                (ViewGroup) findViewById(R.id.CheckBoxDialog_Root));
    	
		final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.CheckBoxDialog_CheckBox);
		TextView mDisplayTextView = (TextView)layout.findViewById(R.id.CheckBoxDialog_Message);
		
		mDisplayTextView.setText(R.string.VideoListActivity_Dialog_NotPlayable);
		checkBox.setText(R.string.VideoListActivity_Dialog_CheckRememberMyDecision);
		
    	dialog.setView(layout);
    	
    	dialog.setPositiveButton(R.string.VideoListActivity_ContextMenu_OpenWith, new AlertDialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Open With...
				String videoPath = mAdapter.getString("path", adapterPosition);
				String ext = mAdapter.getString("file_extension", adapterPosition);
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            
	    		i.setDataAndType(Uri.parse("file://" + videoPath), "video/"+ext);
	    		
	    		final AppPickerDialog pickerDialog = new AppPickerDialog(VideoListActivity.this, i);
	    		pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						Intent chosenIntent = pickerDialog.getIntentForPosition(position);
						if(checkBox.isChecked()){
							SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(VideoListActivity.this);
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
    	dialog.setNegativeButton(R.string.Global_Button_No, new AlertDialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(checkBox.isChecked()){
					SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(VideoListActivity.this);
    				SharedPreferences.Editor editor = customSharedPreference.edit();
    				editor.putBoolean("unsupported_file_dialog", false);
    				editor.commit();
    				
    				// The field is updated as well, because loadPreferences only runs again on the
    				// next resume.
    				playbackSupportWarning = false;
				}
				startPlayback(mAdapter, adapterPosition, true);
			}
    	});
    	dialog.show();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each opening. In selection mode it stays empty, but true is still
		// returned.
		menu.clear();
		if(selectionMode == -1){
			menu.add(0, OPTIONSMENU_SHOW_SIDEBAR, 0, R.string.Global_OptionsMenu_ShowSidebar).setIcon(android.R.drawable.ic_menu_agenda);
			menu.add(0, OPTIONSMENU_IMDBACTIVITY, 0, R.string.Global_OptionsMenu_IMDbSearch).setIcon(android.R.drawable.ic_menu_search);
			menu.add(0, OPTIONMENU_HELP, 0, R.string.Global_OptionsMenu_Help).setIcon(android.R.drawable.ic_menu_help);
			menu.add(0, OPTIONMENU_PREFERENCES, 0, R.string.Global_OptionsMenu_Preferences).setIcon(android.R.drawable.ic_menu_preferences);
			menu.add(0, OPTIONSMENU_WHATS_NEW, 0, R.string.Global_OptionsMenu_WhatsNew).setIcon(android.R.drawable.ic_menu_recent_history);
			
			menu.add(0, OPTIONSMENU_SEARCH_SUBTITLE, 0, R.string.Global_OptionsMenu_SubtitleSearch);
				
			menu.add(0, OPTIONSMENU_POSTER_SEARCH, 0, R.string.Global_OptionsMenu_PosterSearch);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
			case(OPTIONSMENU_SHOW_SIDEBAR):{
				// scrollLeft reveals the sidebar page. onKeyDown treats page 0 as the sidebar
				// being open.
				mSlideLayout.scrollLeft();
				return true;
			}
			case(OPTIONSMENU_IMDBACTIVITY):{
    			Intent i = new Intent(this, IMDbSearchActivity.class);
    			startActivity(i);
	            return true;
	        }
			case(OPTIONSMENU_POSTER_SEARCH):{
    			Intent posterSearch = new Intent(this, PosterSearchActivity.class);
    			startActivity(posterSearch);
	            return true;
	        }
			case(OPTIONSMENU_SEARCH_SUBTITLE):{
				Intent SearchSubtitleIntent = new Intent(this, SubtitleSearchActivity.class);
				startActivity(SearchSubtitleIntent);
				return true;
			}
			case(OPTIONMENU_PREFERENCES):{
				Intent prefs = new Intent(this, PreferencesActivity.class);
				startActivity(prefs);
				return true;
			}
			case(OPTIONMENU_HELP):{
				Intent help = new Intent(this, HelpActivity.class);
				startActivity(help);
    			return true;
    		}
			case(OPTIONSMENU_WHATS_NEW):{
	        	WhatIsNewDialog w = new WhatIsNewDialog(this);
	        	w.show();
	            return true;
	        }
			case(OPTIONSMENU_BUY_PRO):{
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=afzkl.development.mVideoPlayer.pro"));
				try{
					startActivity(goToMarket);
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Queues every existing video in the current cursor and starts at the clicked row. resume_from
	 * carries the saved position only when the row is not watched, the resume preference is on and
	 * resume is true; otherwise it is 0. When the queue is empty, nothing is launched.
	 */
	private void startPlayback(VideoListAdapter mAdapter, int position, boolean resume){
		int databaseId = mAdapter.getInt("_id", position);
		// A mutable holder, so buildPlaybackList can return both the path list and the start
		// index.
		IntegerObject indexToStartFrom = new IntegerObject();
		indexToStartFrom.setInteger(0);
		
		ArrayList<String> videoPaths = buildPlaybackList(mAdapter, databaseId, indexToStartFrom);
		
		if(!videoPaths.isEmpty()){
			Intent i = new Intent(this, VideoPlayerActivity.class);
			i.putExtra("video_paths", videoPaths);
			i.putExtra("index_start", indexToStartFrom.getInteger());
			
			
			// Check if marked watched. If true then don't resume
			if(mAdapter.getInt("marked_watched", position) != 1 && resumeVideoPlayback && resume){
				i.putExtra("resume_from", mAdapter.getInt("resume_position", position));
			}else{
				i.putExtra("resume_from", 0);
			}
			
			startActivityForResult(i, REQUEST_PLAYVIDEOS);
		}
	}
	
	private class IntegerObject{
		private int i;
		public IntegerObject(){
			i = 0;
		}
		public void setInteger(int i){
			this.i = i;
		}
		public int getInteger(){
			return this.i;
		}
	}
	
	/**
	 * Walks all cursor rows and keeps each file that exists, showing a toast for each missing one.
	 * The start index counts only kept files. Example: rows A, B (missing) and C with C clicked
	 * give [A, C] and start index 1.
	 */
	private ArrayList<String> buildPlaybackList(VideoListAdapter mAdapter, int clickedDbId, IntegerObject startFromIndex){
		ArrayList<String> videoPathList = new ArrayList<String>();
		
		Cursor c = mAdapter.getCursor();
		// moveToFirst followed by moveToPrevious leaves the cursor before row 0, so the loop
		// visits every row. On an empty cursor the first moveToNext returns false.
		c.moveToFirst();
		c.moveToPrevious();
		while(c.moveToNext()){
			File f = new File(c.getString(c.getColumnIndex("path")));
			if(f.exists()){
				videoPathList.add(f.getPath());
				
				// Remember the clicked video as starting point
				if(clickedDbId > -1){
					if(c.getInt(c.getColumnIndex("_id")) == clickedDbId){
						// indexOf returns the first equal path, so if two rows share a path the
						// earlier position is used.
						int tmp = videoPathList.indexOf(f.getPath());
						if(tmp > -1){
							startFromIndex.setInteger(tmp);
						}
					}
				}
			}else{
				Toast.makeText(this, getString(R.string.VideoListActivity_ErrorMessage_DoesNotExist, f.getName()), Toast.LENGTH_SHORT).show();
			}
		}
		
		if(videoPathList.isEmpty()){
			Toast.makeText(this, getString(R.string.VideoListActivity_Information_NoVideosQueue), Toast.LENGTH_SHORT).show();
		}
		
		return videoPathList;
	}
	
	/**
	 * Each row fades in over 200 ms. The 0.5 delay staggers each child's start by half a duration,
	 * so a new row begins every 100 ms. It applies only to the visible list.
	 */
	private void animateListView(){
		AlphaAnimation anim = new AlphaAnimation(0, 1);
		anim.setDuration(200);
		LayoutAnimationController controller = new LayoutAnimationController(anim, 0.5f);
		
		getCurrentListView().setLayoutAnimation(controller);
	}
	
	/**
	 * Requeries synchronously for the current screen and swaps the new cursor into the existing
	 * adapter. Nothing changes when the list has no adapter yet; the timing is logged only with
	 * debug output on.
	 */
	private void refreshListView(){
        
		ListView mList = getCurrentListView();
		VideoListAdapter mAdapter = (VideoListAdapter)mList.getAdapter();
		VideoCursor c = null;
        
        long tStart = SystemClock.elapsedRealtime();
		switch(getCurrentScreen()){
		case VIDEOLIST:
			c = mVideoTable.getAllVideos(orderBy, showHiddenFiles, selectedFilter);
			break;
		case FOLDERLIST:
			c = mVideoTable.getDirectories(orderBy, showHiddenFiles, selectedFilter);
			break;
		case INFOLDER:
			c = mVideoTable.getVideosInFolder(mCurrentFolder, orderBy, showHiddenFiles, selectedFilter);
			break;
		}
		
		if(c != null && mAdapter != null){
			mAdapter.changeCursor(c);
			mAdapter.notifyDataSetChanged();
			if(GlobalApplication.mPrintDebugInfo){
				Log.i(TAG, "Refresh ListView: " + String.valueOf(SystemClock.elapsedRealtime() - tStart) + " ms");
			}
		}
		
	}
	
	/**
	 * Back while on page 0 scrolls to page 1, hiding the sidebar. Otherwise it leaves an open
	 * folder if there is one. Only when neither applies does the default handling run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if((keyCode == KeyEvent.KEYCODE_BACK)){
			if(mSlideLayout.getCurrentPage() == 0){
				mSlideLayout.scrollRight();
				return handled;
			}else{
				if(navigateBackwards()){
					return handled;
				}
			}
		}
		
		handled = super.onKeyDown(keyCode, event);
		
		return handled;
		
	}

	@Override
	public void onClick(View v) {
		// Reload forces a full rescan. Search and playlist are blocked with a toast in selection
		// mode so the picker cannot be left through them.
		switch(v.getId()){
		case R.id.VideoListActivity_Title_Reload:
			reloadList(true);
			break;
		case R.id.VideoListActivity_Title_Search:
			if(selectionMode == SELECTION_MODE_FOLDER){
				Toast.makeText(getBaseContext(), R.string.VideoListActivity_Information_SelectFolder, Toast.LENGTH_SHORT).show();
			}else if(selectionMode == SELECTION_MODE_FILE){
				Toast.makeText(getBaseContext(), R.string.VideoListActivity_Information_SelectVideo, Toast.LENGTH_SHORT).show();
			}else{
				onSearchRequested();
			}
			break;
		case R.id.VideoListActivity_Title_Playlist:
			if(selectionMode == SELECTION_MODE_FOLDER){
				Toast.makeText(getBaseContext(), R.string.VideoListActivity_Information_SelectFolder, Toast.LENGTH_SHORT).show();
			}else if(selectionMode == SELECTION_MODE_FILE){
				Toast.makeText(getBaseContext(), R.string.VideoListActivity_Information_SelectVideo, Toast.LENGTH_SHORT).show();
			}else{
				Intent i = new Intent(this, PlaylistActivity.class);
				startActivity(i);
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case(REQUEST_PLAYVIDEOS):
			if(Activity.RESULT_OK == resultCode){
				// Played Video
				if(GlobalApplication.mPrintDebugInfo){
					Log.i(TAG, "onActivityResult(): Play Single Item");
				}
				// The list is refreshed only when playback could have changed row data, through a
				// resume point or an automatic watched mark.
				if(resumeVideoPlayback || autoMarkWatched){
					refreshListView();
				}
			}
			break;
		}
	}
	
	/**
	 * params[0] picks the screen. The query runs in the background and reads the shared fields,
	 * and onPostExecute installs the result. NEXT puts a new adapter on the hidden list and flips
	 * to it. PREVIOUS reuses the hidden list's adapter if it has one, swapping in the new cursor.
	 * NONE replaces the visible list's adapter.
	 */
	private class UpdateListViewTask extends AsyncTask<Screen, Void, VideoCursor>{
		Direction direction = Direction.NONE;
		boolean AnimateListView = false;
		String TopBarText = null;
		
		public UpdateListViewTask(Direction direction, boolean AnimateListView, String TopBarText) {
			this.direction = direction;
			this.AnimateListView = AnimateListView;
			this.TopBarText = TopBarText;
		}
		
		protected void onPreExecute() {
			setProgressVisible(true);
		}
		
		@Override
		protected VideoCursor doInBackground(Screen... params) {
			Screen screen = params[0];
			
			if(screen == Screen.FOLDERLIST){
				return mVideoTable.getDirectories(orderBy, showHiddenFiles, selectedFilter);
			}else if(screen == Screen.INFOLDER && !mCurrentFolder.equalsIgnoreCase(ROOT)){
				return mVideoTable.getVideosInFolder(mCurrentFolder, orderBy, showHiddenFiles, selectedFilter);
			}else if(screen == Screen.VIDEOLIST){
				return mVideoTable.getAllVideos(orderBy, showHiddenFiles, selectedFilter);
			}else{
				return null;
			}
			
		}
		
		protected void onPostExecute(VideoCursor c) {
			// Hides the loading screen that onScanStarted showed, whatever the query result.
			if(mLoadingScreen != null){
				mLoadingScreen.setVisibility(View.GONE);
			}
			
			updateTopBar(TopBarText, direction);
			
			// A null cursor, or one with no columns, leaves the lists untouched, resets the folder
			// to ROOT and asks the user to reload.
			if(c != null && c.getColumnCount() > 0){
				VideoListAdapter mAdapter = new VideoListAdapter(VideoListActivity.this, c, mImageLoader);
				
				ListView mListView;
				if(direction == Direction.NONE){
					mListView = getCurrentListView();
				}else{
					// For a slide, the hidden child is filled and then made visible. If child 0 is
					// showing, mList2 is filled and child 1 is shown.
					mListView = (mListSwitcher.getDisplayedChild() == 0) ? mList2 : mList1;
				}
				
				switch(direction){
					case NEXT:
						mListSwitcher.setInAnimation(VideoListActivity.this, R.anim.in_from_right);
						mListSwitcher.setOutAnimation(VideoListActivity.this, R.anim.out_to_left);
						mListView.setAdapter(mAdapter);
						
						mListSwitcher.setDisplayedChild(mListSwitcher.getDisplayedChild() != 0? 0 : 1);
						break;
					
					case PREVIOUS:
						mListSwitcher.setInAnimation(VideoListActivity.this, R.anim.in_from_left);
						mListSwitcher.setOutAnimation(VideoListActivity.this, R.anim.out_to_right);
						
						if(mListView.getAdapter() != null){
							mAdapter = (VideoListAdapter)mListView.getAdapter();
							mAdapter.changeCursor(c);
						}else{
							mListView.setAdapter(mAdapter);
						}
						
						mListSwitcher.setDisplayedChild(mListSwitcher.getDisplayedChild() != 0? 0 : 1);
						break;
					
					default:
						mListSwitcher.setInAnimation(null);
						mListSwitcher.setOutAnimation(null);
						mListView.setAdapter(mAdapter);
						break;
				}
				
				if(AnimateListView){
					animateListView();
				}
			}else{
				mCurrentFolder = ROOT;
				Toast.makeText(VideoListActivity.this, R.string.VideoListActivity_ErrorMessage_TryReload, Toast.LENGTH_LONG).show();
			}
			
			setProgressVisible(false);
		}
		
    }

	@Override
	public void onProgressUpdate(int progress, int total) {
		String strItemsTotal = Integer.toString(total);
		String strItemsCurrent = Integer.toString(progress);
		// With the loading string L, progress 12 of 40 shows "L\n(12 / 40)".
		mLoadingScreenText.setText(getString(R.string.Global_Information_Loading)+"\n"+"("+strItemsCurrent+" / "+strItemsTotal+")");	
	}
	
	@Override
	public void onScanFinished() {
		// When the scan ends, the current screen is rebuilt without animation. A toast follows if
		// external storage is not mounted.
		resetListWithNewAdapter(false);
		if(!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))){
			// SDcard not accessable!
			Toast.makeText(this, R.string.VideoListActivity_ErrorMessage_NoSDcard, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onScanStarted() {
		mLoadingScreen.setVisibility(View.VISIBLE);
		mLoadingScreenText.setText(getString(R.string.Global_Information_Searching));
		mLoadingScreenInfo.setVisibility(View.VISIBLE);
		
		setProgressVisible(true);
	}
	
	/**
	 * params[0] is the folder path. Each file is deleted, and its row is removed only on success.
	 * The result is a plural message for the failure count, or null when every file was deleted.
	 * Example: 5 files with 3 deleted passes 2 as both the quantity and the format argument.
	 */
	private class DeleteFolderTask extends AsyncTask<String, Void, String>{
		
		Dialog d;
		
		@Override
		protected void onPreExecute() {
			d = createProgressDialog();
			if(d != null){
				d.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// The rows are fetched with the same hidden-file and sort settings as the visible
			// list.
			ArrayList<String[]> VideoFiles = mVideoTable.getDataInFolderAsList(params[0], showHiddenFiles, orderBy);
			
			int CountFilesDeleted = 0;
			
			for (String[] Video : VideoFiles){
				Boolean DeleteResult = mVideoUtils.deleteVideoFile(Video[0]);
				if(DeleteResult){
					mVideoTable.remove(Video[0]);
		    		CountFilesDeleted++;
				}
			}
			if(CountFilesDeleted < VideoFiles.size()){
				return getResources().getQuantityString(R.plurals.VideoListActivity_ErrorMessage_UnableToDelete, VideoFiles.size() - CountFilesDeleted, VideoFiles.size() - CountFilesDeleted);
			}else{
				return null;
			}
		}
		
		protected void onPostExecute(String result) {
			if(result != null){
				Toast.makeText(VideoListActivity.this, result, Toast.LENGTH_LONG).show();
			}
			if(d != null){
				d.dismiss();
			}
			
			refreshListView();
		}
		
	}
	
	/**
	 * Inserts each [path, duration] pair into the named playlist in the background, closes the
	 * table, then shows the count. The count is the number of pairs processed, not the values
	 * insert returned.
	 */
	private class AddFolderToPlaylistTask extends AsyncTask<ArrayList<String[]>, Void, Integer>{
		
		private String mPlaylistName = "";
		
		public AddFolderToPlaylistTask(String playlistName) {
			mPlaylistName = playlistName;
		}
		
		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
		}

		@Override
		protected Integer doInBackground(ArrayList<String[]>... data) {
			ArrayList<String[]> mData = data[0];
			int count = 0;
			for(String[] s : mData){
				insertIntoPlaylist(mPlaylistName, s);
				count++;
			}
			mPlaylistTable.close();
			return count;
		}
		
		protected void onPostExecute(Integer result) {
			setProgressVisible(false);
			Toast.makeText(VideoListActivity.this, getResources().getQuantityString(R.plurals.VideoListActivity_Information_VideosAddedToPlaylist, result, result), Toast.LENGTH_SHORT).show();
		}
		
	}


}
