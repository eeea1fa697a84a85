/*
 * Runs a three-tab screen for subtitles. The search tab sends a text and a language to
 * OpenSubtitlesApi, the latest tab fetches and parses an RSS feed, and the downloaded tab lists
 * zip files in the download folder. Tapping any row opens a context menu: download through
 * DownloadFile, open the page, show IMDb info, delete, or pair with a video. Pairing writes one
 * entry of a zip beside the video, under the video's base name. Two AsyncTasks do the network
 * work, and rotation state passes between onRetainNonConfigurationInstance and restoreState.
 */
package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.GlobalApplication;
import afzkl.development.mVideoPlayer.classes.DownloadFile;
import afzkl.development.mVideoPlayer.classes.Filter;
import afzkl.development.mVideoPlayer.classes.VideoFileUtils;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.imageloader.ImageDownloader;
import afzkl.development.mVideoPlayer.imageloader.bitmapprocessor.SmallPosterProcessor;
import afzkl.development.mVideoPlayer.subsearch.OpenSubtitlesApi;
import afzkl.development.mVideoPlayer.subsearch.SubSearchResult;
import afzkl.development.mVideoPlayer.xmlrpc.XMLRPCException;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.SAXException;

/**
 * Listens for its own title-bar buttons and tab changes. Tab indexes 0, 1 and 2 are search, latest
 * and downloaded, in the order setUpTabs adds them. onClick, getCurrentListView and SearchTask's
 * constructor all depend on that order.
 */
public class SubtitleSearchActivity extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener {
	/**
	 * Activity to search for subtitles online, and find downloaded subtitles.
	 */
	
	private class RotationDump{
		/**
		 * Carries state across a configuration change. The downloader object itself is handed over
		 * and registered again. The latest-list and search tasks are not handed over; only the fact
		 * that they were running is kept, and restoreState starts new ones.
		 */
		public DownloadFile mDownloader;
		/**
		 * These are the adapters' own list objects, handed to the new instance's adapters without
		 * being copied.
		 */
		public ArrayList<LatestRow> mLatestResults;
		public ArrayList<SubSearchResult> mSearchResults;
		public boolean mDataTaskWasRunning = false;
		public boolean mSearchTaskWasRunning = false;
		public String mSearchQuery = null;
		public String mVideoPath = null;
		/**
		 * A position in mLatestFilter, not a language value; restoreState passes it back to
		 * setSelectedPosition.
		 */
		public int mLatestSelectedLanguage = 0;
	}
	
	/**
	 * Option item ids, matched in onOptionsItemSelected's switch, so they must stay distinct.
	 */
	private static final int OPTIONSMENU_PREFERENCES = 0;
	private static final int OPTIONSMENU_DELETE_ALL = 2;
	private static final int OPTIONSMENU_FILTER_SEARCH = 3;
	private static final int OPTIONSMENU_FILTER_LATEST = 4;
	
	/**
	 * Context item ids, matched in onContextItemSelected's switch, so they must stay distinct.
	 */
	private static final int CONTEXTMENU_OPEN = 0;
	private static final int CONTEXTMENU_IMDB = 1;
	private static final int CONTEXTMENU_DOWNLOAD = 2;
	private static final int CONTEXTMENU_SEARCHFOR = 4;
	private static final int CONTEXTMENU_PAIR_WITH_VIDEO = 5;
	private static final int CONTEXTMENU_DELETE = 6;
	private static final int CONTEXTMENU_PAIR_WITH = 7;
	
	/**
	 * Matched in onActivityResult to recognise the video picked for pairing.
	 */
	private static final int REQUEST_CODE_SELECT_VIDEO = 1000;
	
	private static final String TAG_SEARCH_TAB = "search";
	private static final String TAG_LATEST_TAB = "latest";
	private static final String TAG_DOWNLOADED_TAB = "downloaded";
	
	/**
	 * Extras read by onNewIntent: the search text, and the path of the video the subtitle is meant
	 * for.
	 */
	public static final String INTENT_EXTRA_QUERY = "query";
	public static final String INTENT_EXTRA_VIDEO = "video_path";
	
	private static final String TAG = "mVideoPlayer";
	
	/**
	 * The last query searched. It is compared with result movie names to decide whether to offer
	 * the search-for item.
	 */
	private String mSearchQuery = null;
	/**
	 * Taken from an intent only while still null, so later searches keep the first video. It
	 * enables the pair-with item when the file exists.
	 */
	private String mVideoPath = null;
	/**
	 * This folder is both scanned for zip files and used as the download target.
	 */
	private String mDownloadPath;
	private VideoTable mDb;
	private OpenSubtitlesApi mOsApi;
	/**
	 * At most one search runs at a time, because searchForSubtitle drops requests while this task
	 * is pending or running.
	 */
	private SearchTask mSearchTask;
	/**
	 * Replaced on each refresh or language change; a running one is cancelled first.
	 */
	private LoadLatestTask mLoadLatest;
	/**
	 * Kept so it can be unregistered in onDestroy and handed to the next instance on rotation.
	 */
	private DownloadFile mDownloader;
	
	private ListView mSearchResultList;
	private SearchListAdapter mSearchAdapter;
	private TextView mSearchEmptyView;	
	
	private ListView mLatestResultList;
	private LatestListAdapter mLatestAdapter;
	private TextView mLatestEmptyView;
	
	private ListView mDownloadedResultList;
	private DownloadedListAdapter mDownloadedAdapter;
	private TextView mDownloadedEmptyView;
	
	private ImageButton mTitleHomeButton;
	private ImageButton mTitleRefreshButton;
	private ImageButton mTitleSearchButton;
	private ProgressBar mTitleProgress;
	
	private Filter mSearchFilter;
	private Filter mLatestFilter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window format is set before super.onCreate and before the content view is inflated.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_subtitle_search);
		// init builds the filters and adapters that restoreState uses, so it must run first.
		init();
		restoreState();
	}
	
	@Override
	protected void onNewIntent(Intent i) {
	 	// Reached from the launching intent, the refresh button and the search-for menu item. The
	 	// last two pass an intent that carries only the query.
	 	mSearchQuery = i.getStringExtra(INTENT_EXTRA_QUERY);
	 	if(mVideoPath == null){
	 		mVideoPath = i.getStringExtra(INTENT_EXTRA_VIDEO);
	 	}
		// Uses the current search-language value. A null or empty query makes searchForSubtitle do
		// nothing.
		searchForSubtitle(mSearchQuery, mSearchFilter.getSelectedValue());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The downloader keeps its dialog on this activity until it is destroyed; a rotation
		// registers it again in restoreState.
		if(mDownloader != null){
			mDownloader.unRegistrer();
		}
		// Cancels the feed load and the search so they do not keep running for a finished
		// activity. A rotation starts them again in restoreState.
		if(mLoadLatest != null && mLoadLatest.isRunning()){
			mLoadLatest.cancel(true);
		}
		if(mSearchTask != null && mSearchTask.isRunning()){
			mSearchTask.cancel(true);
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		// Opens the system search with the current query preselected, as an application search
		// rather than a global one.
		startSearch(mSearchQuery, true, null, false);
		return true;
	}
	
	private void restoreState(){
		Object data = getLastNonConfigurationInstance();
		// Null means a fresh start rather than a rotation. The launching intent is then handled
		// only if it has extras.
		if(data == null){
			Bundle extras = getIntent().getExtras();
			if(extras != null){
				onNewIntent(getIntent());
			}
		} else {
			RotationDump dump = (RotationDump) data;
			mLatestFilter.setSelectedPosition(dump.mLatestSelectedLanguage, false);
			mSearchQuery = dump.mSearchQuery;
			mVideoPath = dump.mVideoPath;
			mDownloader = dump.mDownloader;
			if(mDownloader != null){
				if(GlobalApplication.mPrintDebugInfo){
					Log.d(TAG, "Restoring Downloader");
				}
				mDownloader.registrer(this);
			}
			if(mSearchAdapter != null && dump.mSearchResults != null){
				mSearchAdapter.setList(dump.mSearchResults);			
			}
			if(mLatestAdapter != null && dump.mLatestResults != null){
				mLatestAdapter.setList(dump.mLatestResults);
			}
			// The retained tasks were cancelled in onDestroy, so the load for the same language and
			// the search for the same query are started again here.
			if(dump.mDataTaskWasRunning){
				mLoadLatest = new LoadLatestTask();
				mLoadLatest.execute(mLatestFilter.getSelectedValue());
			}
			if(dump.mSearchTaskWasRunning){
				searchForSubtitle(mSearchQuery, mSearchFilter.getSelectedValue());
			}
		}	
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		RotationDump dump = new RotationDump();
		dump.mLatestSelectedLanguage = mLatestFilter.getSelectedPosition();
		dump.mSearchQuery = mSearchQuery;
		dump.mVideoPath = mVideoPath;
		dump.mDownloader = mDownloader;
		// onRetainNonConfigurationInstance runs before onDestroy, so these flags are read before
		// onDestroy cancels the tasks. That is what allows a load or search that was cancelled by
		// a rotation to be restarted.
		dump.mDataTaskWasRunning = mLoadLatest != null && mLoadLatest.isRunning();
		dump.mSearchTaskWasRunning = mSearchTask != null && mSearchTask.isRunning();
		if(mSearchAdapter != null){
			dump.mSearchResults = mSearchAdapter.getList();
		}
		if(mLatestAdapter != null){
			dump.mLatestResults = mLatestAdapter.getList();
		}
		return dump;
	}
	
	public void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Both a missing key and an empty stored string fall back to download/subtitles on
		// external storage.
		mDownloadPath = prefs.getString("download_path",Environment.getExternalStorageDirectory().toString() +"/download/subtitles");
		if(mDownloadPath.length() == 0){
			mDownloadPath = Environment.getExternalStorageDirectory().toString() +"/download/subtitles";
		}
	}
	
	private void init(){
		loadPreferences();
		setUpTabs();
		GlobalApplication.enableAds(this);
		mDb = VideoTable.getInstance(getApplicationContext());
		mOsApi = new OpenSubtitlesApi();
		mSearchAdapter = new SearchListAdapter();
		mLatestAdapter = new LatestListAdapter();
		mDownloadedAdapter = new DownloadedListAdapter();
		
		mSearchEmptyView = (TextView) findViewById(R.id.SubtitleSearchActivity_SearchEmptyView);
		mSearchResultList = (ListView)findViewById(R.id.SubtitleSearchActivity_SubtitleSearchListView);
		
		mLatestEmptyView = (TextView) findViewById(R.id.SubtitleSearchActivity_LatestInformationText);
		mLatestResultList = (ListView) findViewById(R.id.SubtitleSearchActivity_LatestSubtitlesListView);
		
		mDownloadedResultList = (ListView) findViewById(R.id.SubtitleSearchActivity_DownloadedSubtitlesListView);
		mDownloadedEmptyView = (TextView) findViewById(R.id.SubtitleSearchActivity_DownloadedEmptyView);
		
		mTitleHomeButton = (ImageButton) findViewById(R.id.SubtitleSearchActivity_Title_Home);
		mTitleRefreshButton = (ImageButton) findViewById(R.id.SubtitleSearchActivity_Title_Refresh);
		mTitleSearchButton = (ImageButton) findViewById(R.id.SubtitleSearchActivity_Title_Search);
		mTitleProgress = (ProgressBar) findViewById(R.id.SubtitleSearchActivity_Title_Progress);
		
		mTitleHomeButton.setOnClickListener(this);
		mTitleRefreshButton.setOnClickListener(this);
		mTitleSearchButton.setOnClickListener(this);
		
		mSearchResultList.setOnItemClickListener(mItemClickListerner);
		mLatestResultList.setOnItemClickListener(mItemClickListerner);
		mDownloadedResultList.setOnItemClickListener(mItemClickListerner);
		
		mSearchResultList.setOnCreateContextMenuListener(mContextMenuListener);
		mLatestResultList.setOnCreateContextMenuListener(mContextMenuListener);
		mDownloadedResultList.setOnCreateContextMenuListener(mContextMenuListener);
		
		mDownloadedResultList.setEmptyView(mDownloadedEmptyView);
		mLatestResultList.setEmptyView(mLatestEmptyView);
		mSearchResultList.setEmptyView(mSearchEmptyView);
		
		// Display names and values come from parallel resource arrays. sortArrays is called before
		// any position is set on the filter.
		mSearchFilter = new Filter(
				this, 
				getResources().getStringArray(R.array.SubtitleSearchActivity_Languages_Strings), 
				getResources().getStringArray(R.array.SubtitleSearchActivity_Languages_Values));
		mSearchFilter.setTitle(R.string.SubtitleSearchActivity_Dialog_Title_SelectLanguage);
		mSearchFilter.setButtonsEnabled(true);
		mSearchFilter.sortArrays();
		mLatestFilter = new Filter(
				this,
				getResources().getStringArray(R.array.LatestSubtitlesActivity_Languages_Strings),
				getResources().getStringArray(R.array.LatestSubtitlesActivity_Languages_Values));
		mLatestFilter.setTitle(R.string.SubtitleSearchActivity_Dialog_Title_SelectLanguage);
		mLatestFilter.setButtonsEnabled(true);
		mLatestFilter.sortArrays();
		
		mSearchResultList.setAdapter(mSearchAdapter);
		mLatestResultList.setAdapter(mLatestAdapter);
		mDownloadedResultList.setAdapter(mDownloadedAdapter);
		
		// Saves the new language under sub_search_language, which init reads back on the next
		// start, and reruns the current query if there is one.
		mSearchFilter.setOnSelectionListener(new Filter.OnSelectionListener() {
			@Override
			public void onSelectionChanged(String value, int position) {
				// save this to pref
				SharedPreferences customSharedPreference =
					    PreferenceManager.getDefaultSharedPreferences(SubtitleSearchActivity.this);
				SharedPreferences.Editor editor = customSharedPreference.edit();
				editor.putString("sub_search_language", value);
				editor.commit();
				// update search results
				if(mSearchQuery != null && !mSearchQuery.equals("")){
					searchForSubtitle(mSearchQuery,mSearchFilter.getSelectedValue());
				}
			}
		});
		// Changing the feed language cancels a running load and starts a new one for the new
		// value.
		mLatestFilter.setOnSelectionListener(new Filter.OnSelectionListener() {
			@Override
			public void onSelectionChanged(String value, int position) {
				if (mLoadLatest != null && mLoadLatest.isRunning()) {
					mLoadLatest.cancel(true);
				}
				mLoadLatest = new LoadLatestTask();
				mLoadLatest.execute(mLatestFilter.getSelectedValue());	
			}
		});	
		
		// If the stored language is not among the filter values, indexOf gives -1 and the filter's
		// selection is left as it is.
		String langId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("sub_search_language", "all");
		int position = ArrayUtils.indexOf(mSearchFilter.getValues(), langId);
		if(position >= 0){
			mSearchFilter.setSelectedPosition(position, false);
		}
		// The latest feed starts on english when that value exists. restoreState may then replace
		// it with the saved position.
		position = ArrayUtils.indexOf(mLatestFilter.getValues(), "english");
		if(position >= 0){
			mLatestFilter.setSelectedPosition(position, false);
		}
	}
	
	private void setUpTabs(){
		// The tab layout is inflated into the tab content view before the tabs refer to its ids.
		LayoutInflater.from(this).inflate(R.layout.tabs_subtitlesearch, getTabHost().getTabContentView(), true);
		setUpSearchTab();
		setUpLatestTab();
		setUpDownloadedTab();
		// The change listener is attached only after all three tabs are added.
		getTabHost().setOnTabChangedListener(this);
		setDefaultTab(0);
	}
	private void setUpSearchTab(){
		TabHost host = getTabHost();
		host.addTab(host.newTabSpec(TAG_SEARCH_TAB).setIndicator(buildIndicator(R.string.SubtitleSearchActivity_Tab_Search)).setContent(R.id.SubtitleSearchActivity_TabSearch));
	}
	private void setUpLatestTab(){
		TabHost host = getTabHost();
		host.addTab(host.newTabSpec(TAG_LATEST_TAB).setIndicator(buildIndicator(R.string.SubtitleSearchActivity_Tab_Latest)).setContent(R.id.SubtitleSearchActivity_TabLatest));
	}
	private void setUpDownloadedTab(){
		TabHost host = getTabHost();
		host.addTab(host.newTabSpec(TAG_DOWNLOADED_TAB).setIndicator(buildIndicator(R.string.SubtitleSearchActivity_Tab_Downloaded)).setContent(R.id.SubtitleSearchActivity_TabDownloaded));
	}
	
	/**
	 * Turns to appropriate GUI elements on or off depending on the boolean given.
	 */
	private void setProgressVisible(boolean vis){
		// The refresh button and the progress bar share one place, so exactly one of them is
		// visible.
		if(vis){
			mTitleRefreshButton.setVisibility(View.GONE);
			mTitleProgress.setVisibility(View.VISIBLE);
		} else {
			mTitleRefreshButton.setVisibility(View.VISIBLE);
			mTitleProgress.setVisibility(View.GONE);
		}
	}
	
	private View buildIndicator(int textRes) {
		final TextView indicator =
				(TextView) getLayoutInflater().inflate(R.layout.tab_indicator,getTabWidget(), false);
		indicator.setText(textRes);
		return indicator;
	}
	
	private ListView getCurrentListView(){
		ListView list;
		// Indexes follow the order in which setUpTabs adds the tabs. Any other index falls back to
		// the search list.
		switch (getTabHost().getCurrentTab()) {
			case 0:
				list = this.mSearchResultList;
				break;
			case 1:
				list = this.mLatestResultList;
				break;
			case 2:
				list = this.mDownloadedResultList;
				break;
			default:
				list = this.mSearchResultList;
				break;
		}
		return list;
	}
	
	/**
	 * Pre-Checks the inputs to see if they are legal.
	 * If they are it starts an AsyncTask to make
	 * the search over the net.
	 */	
	private void searchForSubtitle(String SearchText,String Language) {
		if(SearchText != null && Language != null){
			if(SearchText.length() != 0 && Language.length() != 0){
				// For example, " The Matrix " with "ENG" becomes query "The+Matrix" and language
				// "eng".
				String languageId = Language.toLowerCase().trim();
				String query = SearchText.trim().replace(" ", "+");
				// only start a new search if none is pending or running
				if(mSearchTask == null || !mSearchTask.isRunning()){
					// Creating the task also switches to the search tab, through SearchTask's
					// constructor.
					mSearchTask = new SearchTask();
					mSearchTask.execute(query, languageId);
				}
			}
		}
	}
	
	private ArrayList<DownloadedRow> getDownloadedSubtitles(String path){
		ArrayList<DownloadedRow> mList = new ArrayList<DownloadedRow>();
		File dir = new File(path);
		// listFiles returns null when the folder is missing or unreadable, which gives an empty
		// list.
		File[] files = dir.listFiles();
		if(files != null){
			for (File f : files) {
				// Only top-level files are scanned. The zip extension is matched in any case, so
				// "a.ZIP" counts.
				if(FilenameUtils.getExtension(f.getPath()).equalsIgnoreCase("zip")){
					mList.add(new DownloadedRow(f.getAbsolutePath()));
				}
			}
		}		
		// DownloadedRow.compareTo orders rows by modification time, newest first.
		Collections.sort(mList);
		return mList;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_SELECT_VIDEO:
				if(resultCode == RESULT_OK){
					// Reads the chosen video path and the zip path from the result's extras. A
					// cancelled pick does nothing.
					checkIfSubtitleExists(data.getStringExtra("path"),data.getStringExtra("zip_path"));
				}
				break;
		}
	}
	
	private void pairWithVideo(DownloadedRow obj){
		// Opens the video list in file selection mode; its result comes back to onActivityResult
		// under REQUEST_CODE_SELECT_VIDEO.
		Intent i = new Intent(this, VideoListActivity.class);
		i.putExtra("selection_mode", VideoListActivity.SELECTION_MODE_FILE);
		i.putExtra("zip_path", obj.getPath());
		startActivityForResult(i, REQUEST_CODE_SELECT_VIDEO);
	}
	
	private void checkIfSubtitleExists(final String videoPath, final String zipPath){
		// first check if video already has subtitle
		if(VideoFileUtils.getSubtitleFile(videoPath) != null){
			// An existing subtitle is overwritten only after the user confirms. Cancel closes the
			// dialog and changes nothing.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setTitle(R.string.SubtitleSearchActivity_Dialog_Title_Warning);
			dialog.setMessage(R.string.SubtitleSearchActivity_Information_SubtitleAlreadyExists);
			dialog.setPositiveButton(R.string.Global_Button_Yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prepareExtract(videoPath, zipPath);
				}
			});
			dialog.setNegativeButton(R.string.Global_Button_Cancel, null);
			dialog.show();
		} else {
			prepareExtract(videoPath, zipPath);
		}
	}
	
	private void prepareExtract(final String videoPath,final String zipPath){
		ZipFile zipFile = null;
		final ArrayList<ZipEntry> filesInside = new ArrayList<ZipEntry>();
		try {
			// If the zip cannot be opened, the IOException is printed, filesInside stays empty and
			// the last branch runs.
			zipFile = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
			    ZipEntry entry = entries.nextElement();
			    // Directories and names ending in ".nfo" (case-sensitive) are skipped. A zip with
			    // one subtitle and one nfo file is therefore extracted without a prompt.
			    if(!entry.isDirectory()){
			    	if(!entry.getName().endsWith(".nfo")){
			    		filesInside.add(entry);
			    	}
			    }
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// more than one file inside so ask user to select one
		if(filesInside.size() > 1){
			// The zip is kept open so the dialog callback can still read from it after this method
			// returns, and closed when the dialog goes away, picked or cancelled.
			final ZipFile finalZipFile = zipFile;
			String[] fileNames = new String[filesInside.size()];
			for (int i = 0; i < filesInside.size(); i++) {
				fileNames[i] = filesInside.get(i).getName();
			}
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.SubtitleSearchActivity_Dialog_Title_MulpleFilesInside);
			// No item is preselected (-1). which indexes filesInside directly, because fileNames
			// was built in the same order.
			dialog.setSingleChoiceItems(fileNames, -1, new AlertDialog.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	// Extraction must run before dismiss, because dismissing fires the listener
			    	// that closes the zip.
			    	extractSubtitle(finalZipFile, filesInside.get(which), videoPath);
			        dialog.dismiss(); // dismiss the alertbox after chose option
			    }
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					IOUtils.closeQuietly(finalZipFile);
				}
			});
			dialog.show();
		} else if(!filesInside.isEmpty()){
			// only one file lets automatically extract in silence :D
			extractSubtitle(zipFile, filesInside.get(0), videoPath);
			IOUtils.closeQuietly(zipFile);
		} else {
			// An empty or unreadable zip is closed with no message to the user.
			IOUtils.closeQuietly(zipFile);
		}
	}
	
	private boolean extractSubtitle(ZipFile zipFile, ZipEntry toExtract, String videoPath){
		// For videoPath "/sdcard/movies/film.mkv" and entry "subs/film.eng.srt", the output is
		// "/sdcard/movies/film.srt". It uses the video's folder and base name with the entry's
		// last extension, and an existing file there is overwritten.
		String videoBaseName = FilenameUtils.getBaseName(videoPath);
		String videoBasePath = FilenameUtils.getFullPath(videoPath);
		String subtitleExtension = FilenameUtils.getExtension(toExtract.getName());
		try {
			// copyInputStream closes both streams.
			copyInputStream(zipFile.getInputStream(toExtract),
					new BufferedOutputStream(new FileOutputStream(videoBasePath+videoBaseName+"."+subtitleExtension)));
			Toast.makeText(SubtitleSearchActivity.this, R.string.SubtitleSearchActivity_Information_SuccessfullyPaired, Toast.LENGTH_LONG).show();
			// The toast and the database update for videoPath happen only after the copy finished
			// without throwing.
			mDb.update(videoPath, -1, -1, -1, -1, false, videoPath);
			mDb.close();			
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1, then closes both streams. If an exception
	 * is thrown, both streams are still closed, and the exception is passed on.
	 */
	private static void copyInputStream(InputStream in, OutputStream out) throws IOException{
		byte[] buffer = new byte[1024];
	    int len;
	    try {
		    while((len = in.read(buffer)) >= 0)
		      out.write(buffer, 0, len);
		    in.close();
		    out.close();
	    } finally {
		    IOUtils.closeQuietly(in);
		    IOUtils.closeQuietly(out);
	    }
	}
	
	private View.OnCreateContextMenuListener mContextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
			// position is the row index in the list that raised the menu. The switch uses that
			// list's id to pick the adapter.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = info.position;
			ListView mList = (ListView) v;
			switch (mList.getId()) {
			case R.id.SubtitleSearchActivity_SubtitleSearchListView:
				menu.setHeaderTitle(mSearchAdapter.getItem(position).getMovieName());
				menu.add(0, CONTEXTMENU_DOWNLOAD, 0, getString(R.string.SubtitleSearchActivity_ContextMenu_Download));
				menu.add(0, CONTEXTMENU_IMDB, 0, getString(R.string.SubtitleSearchActivity_ContextMenu_IMDbInfo));
				// The search-for item is offered only when the result's movie name differs from
				// the current query, ignoring case.
				if(!mSearchAdapter.getItem(position).getMovieName().equalsIgnoreCase(mSearchQuery)){
					menu.add(0, CONTEXTMENU_SEARCHFOR, 0, getString(R.string.SubtitleSearchActivity_ContextMenu_SearchFor,mSearchAdapter.getItem(position).getMovieName()));
				}
				break;
			case R.id.SubtitleSearchActivity_LatestSubtitlesListView:
				// A position beyond the adapter adds no items, and no header.
				if (position <= mLatestAdapter.getCount() - 1) {
					menu.setHeaderTitle(mLatestAdapter.getItem(position).getTitle());
					menu.add(0, CONTEXTMENU_OPEN, 0, getString(R.string.SubtitleSearchActivity_ContextMenu_OpenInBrowser));
					menu.add(0, CONTEXTMENU_IMDB, 0, getString(R.string.SubtitleSearchActivity_ContextMenu_IMDbInfo));
					menu.add(0, CONTEXTMENU_DOWNLOAD, 0,  getString(R.string.SubtitleSearchActivity_ContextMenu_Download));
				}
				break;
			case R.id.SubtitleSearchActivity_DownloadedSubtitlesListView:
				if (position <= mDownloadedAdapter.getCount() - 1) {
					menu.setHeaderTitle(mDownloadedAdapter.getItem(position).getName());
					// The pair-with item names the video file. It appears only when mVideoPath
					// points to an existing file.
					if (mVideoPath != null && new File(mVideoPath).exists()) {
						menu.add(0, CONTEXTMENU_PAIR_WITH, 0, getString(R.string.SubtitleSearchActivity_ContextMenu_PairWith,new File(mVideoPath).getName()));
					}
					menu.add(0, CONTEXTMENU_PAIR_WITH_VIDEO, 0, R.string.SubtitleSearchActivity_ContextMenu_PairWithVideo);
					menu.add(0, CONTEXTMENU_DELETE, 0, R.string.SubtitleSearchActivity_ContextMenu_DeleteFile);
				}
				break;
			default:
				break;
			}
		};
	};

	private AdapterView.OnItemClickListener mItemClickListerner = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// A tap opens the same context menu as a long press, so every row action goes through
			// onContextItemSelected.
			v.showContextMenu();
		}
	};
	
	@Override
	public void onTabChanged(String tabId) {
		if (tabId.equals(TAG_DOWNLOADED_TAB)) {
			// The downloaded list is rescanned from disk each time its tab is shown, so it is
			// never part of the rotation state.
			mDownloadedAdapter.setList(getDownloadedSubtitles(mDownloadPath));
		} else if (tabId.equals(TAG_LATEST_TAB)) {
			// An empty latest list triggers a load. performClick runs onClick, which sees the
			// latest tab as current and takes its branch.
			if(mLatestResultList.getAdapter() == null || mLatestResultList.getAdapter().isEmpty()){
				mTitleRefreshButton.performClick();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.SubtitleSearchActivity_Title_Home:
				finish();
				break;
			case R.id.SubtitleSearchActivity_Title_Refresh:
				 switch (getTabHost().getCurrentTab()) {
					case 0:
						// Reruns the last query through onNewIntent; with no query yet, nothing
						// starts.
						onNewIntent(new Intent().putExtra(INTENT_EXTRA_QUERY, mSearchQuery));
						break;
					case 1:
						if (mLoadLatest != null && mLoadLatest.isRunning()) {
							mLoadLatest.cancel(true);
						}
						mLoadLatest = new LoadLatestTask();
						mLoadLatest.execute(mLatestFilter.getSelectedValue());
						break;
					case 2:
						// Rescans the download folder.
						onTabChanged(TAG_DOWNLOADED_TAB);
						break;
					default:
						break;
				}
				break;
			case R.id.SubtitleSearchActivity_Title_Search:
				onSearchRequested();
				break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		int position = menuInfo.position;
		// The adapter is chosen from the current tab, not from the list that raised the menu.
		// inSearch is false on both the latest and the downloaded tab.
		ListView mList = getCurrentListView();
		boolean inSearch;
		inSearch = mList.getId() == R.id.SubtitleSearchActivity_SubtitleSearchListView;
		switch (aItem.getItemId()) {
			case CONTEXTMENU_OPEN:
				// Only the latest list offers this item, so mLatestAdapter is indexed directly.
				Intent viewIntent = new Intent("android.intent.action.VIEW",Uri.parse(mLatestAdapter.getItem(position).getLink()));
				startActivity(viewIntent);
				break;
			case CONTEXTMENU_IMDB:
				Intent viewIMDB = new Intent(this, IMDbInfoActivity.class);
				if (inSearch) {
					viewIMDB.putExtra("imdb_id", mSearchAdapter.getItem(position).getImdbId());
				} else {
					viewIMDB.putExtra("imdb_id", mLatestAdapter.getItem(position).getIMDbId());
				}
				startActivity(viewIMDB);
				break;
			case CONTEXTMENU_DOWNLOAD:
				try {
					if (inSearch) {
						// The file goes into mDownloadPath, named after the release name or the
						// feed title plus ".zip". It starts only when canDownload returns true.
						mDownloader = new DownloadFile(
								new URL(mSearchAdapter.getItem(position).getDownloadLink()), 
								new File(mDownloadPath),
								mSearchAdapter.getItem(position).getReleaseName(), 
								".zip",
								this);
					} else {
						mDownloader = new DownloadFile(
								new URL(mLatestAdapter.getItem(position).getDownloadLink()), 
								new File(mDownloadPath),
								mLatestAdapter.getItem(position).getTitle(), ".zip",
								this);
					}
					if (mDownloader.canDownload()) {
						mDownloader.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case CONTEXTMENU_SEARCHFOR:
				onNewIntent(new Intent().putExtra(INTENT_EXTRA_QUERY, mSearchAdapter.getItem(position).getMovieName()));
				break;
			case CONTEXTMENU_PAIR_WITH:
				// Pairs the chosen zip with the video the activity was opened for, after the
				// overwrite check.
				checkIfSubtitleExists(mVideoPath, mDownloadedAdapter.getItem(position).getPath());
				break;
			case CONTEXTMENU_PAIR_WITH_VIDEO:	
				pairWithVideo(mDownloadedAdapter.getItem(position));
				break;
			case CONTEXTMENU_DELETE:
				try {
					DownloadedRow r = mDownloadedAdapter.getItem(position);
					new File(r.getPath()).delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The list is rescanned even when the delete failed, so it shows what is really on
				// disk.
				onTabChanged(TAG_DOWNLOADED_TAB);
				break;
			default:
				return false;
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// clear menu so it's not picking up views from other tabs
		menu.clear();
		// Each check asks getCurrentListView, so only the current tab's item is added; Preferences
		// is added on every tab.
		if (getCurrentListView().getId() == R.id.SubtitleSearchActivity_SubtitleSearchListView) {
			menu.add(0, OPTIONSMENU_FILTER_SEARCH, 0,R.string.Global_OptionsMenu_LanguageFilter)
					.setIcon(R.drawable.ic_menu_filter);
		}
		if (getCurrentListView().getId() == R.id.SubtitleSearchActivity_LatestSubtitlesListView) {
			menu.add(0,OPTIONSMENU_FILTER_LATEST, 0, R.string.Global_OptionsMenu_SelectLanguage)
					.setIcon(R.drawable.ic_menu_filter);
		}
		if (getCurrentListView().getId() == R.id.SubtitleSearchActivity_DownloadedSubtitlesListView) {
			menu.add(0, OPTIONSMENU_DELETE_ALL, 0, R.string.Global_OptionsMenu_DeleteAll)
					.setIcon(android.R.drawable.ic_menu_delete);
		}
		menu.add(0, OPTIONSMENU_PREFERENCES, 0, getString(R.string.Global_OptionsMenu_Preferences))
				.setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case OPTIONSMENU_PREFERENCES:
				startActivity(new Intent(this, PreferencesActivity.class));
				break;
			case OPTIONSMENU_DELETE_ALL:
				// Rescans the folder instead of reading the adapter, so every top-level zip
				// present now is deleted, including any added since the list was shown.
				ArrayList<DownloadedRow> mList = getDownloadedSubtitles(mDownloadPath);
				for (DownloadedRow r : mList) {
					new File(r.getPath()).delete();
				}
				onTabChanged(TAG_DOWNLOADED_TAB);
				break;
			case OPTIONSMENU_FILTER_SEARCH:
				mSearchFilter.show();
				break;
			case OPTIONSMENU_FILTER_LATEST:
				mLatestFilter.show();
				break;
			default:
				return false;
		}
		return true;
	}
	
	/**
	 * Fetches the latest-subtitles feed for one language value on a worker thread and replaces the
	 * latest list with the parsed rows.
	 */
	private class LoadLatestTask extends AsyncTask<String, String, ArrayList<LatestRow>> {
		@Override
		protected void onPreExecute() {
			mLatestEmptyView.setText(R.string.Global_Information_Loading);
			setProgressVisible(true);
			// Clearing the old adapter's list makes the empty view, now reading Loading, show
			// during the fetch.
			mLatestAdapter.clear();
		}

		@Override
		protected ArrayList<LatestRow> doInBackground(String... params) {
			String Language = params[0];
			LatestRssParser xml = null;
			ArrayList<LatestRow> mDataList = new ArrayList<LatestRow>();
			try {
				// For " English" the address is the feed host followed by "/rss/0/english". The
				// host comes from the mvideoplayer.subtitlesource system property or its built-in
				// default.
				xml = new LatestRssParser(System.getProperty("mvideoplayer.subtitlesource", "http://www.subtitlesource.org") + "/rss/0/"+ Language.toLowerCase().trim());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			try {
				// If the URL was malformed, xml is still null here and the call throws
				// NullPointerException, which the last catch reports. Rows are added only after a
				// whole parse returns, so any failure gives an empty list.
				mDataList.addAll(xml.Parse());
			} catch (IOException e) {
				e.printStackTrace();
				showErrorMessage(getString(R.string.Global_Error_NoNetworkConnection));
			} catch (SAXException e) {
				e.printStackTrace();
				showErrorMessage(getString(R.string.SubtitleSearchActivity_Error_ErrorParsing));
			} catch (NullPointerException e) {
				e.printStackTrace();
				showErrorMessage(getString(R.string.SubtitleSearchActivity_Error_SomethingWenWrong));
			}
			return mDataList;
		}
		
		private void showErrorMessage(final String message){
			// doInBackground runs on a worker thread, so the toast is posted to the UI thread.
			SubtitleSearchActivity.this.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					Toast.makeText(SubtitleSearchActivity.this, message, Toast.LENGTH_LONG).show();
				}
			});
		}
		
		@Override
		protected void onPostExecute(ArrayList<LatestRow> result) {
			// A new adapter is built on each load, and with it a new ImageDownloader.
			mLatestAdapter = new LatestListAdapter();
			mLatestAdapter.setList(result);
			mLatestResultList.setAdapter(mLatestAdapter);
			if (mLatestAdapter.isEmpty()) {
				mLatestEmptyView.setText(R.string.Global_Information_NoResults);
			}
			setProgressVisible(false);
		}

		public boolean isRunning(){
			// PENDING counts as running, so a task that is created but not started still blocks a
			// new search or is cancelled.
			return (this.getStatus() == AsyncTask.Status.PENDING || this.getStatus() == AsyncTask.Status.RUNNING); 
		}	
	}

	private class SearchTask extends AsyncTask<String, String, ArrayList<SubSearchResult>> {
		public SearchTask() {
			// Switching to the search tab happens as soon as the task is created, before execute.
			getTabHost().setCurrentTab(0);
		}

		@Override
		protected void onPreExecute() {
			mSearchAdapter.clear();
			mSearchEmptyView.setText(R.string.Global_Information_Searching);
			setProgressVisible(true);
		}

		/**
		 * Call the web service over the net.
		 */
		@Override
		protected ArrayList<SubSearchResult> doInBackground(String... params) {
			String searchText = params[0];
			String languageId = params[1];
			ArrayList<SubSearchResult> mResultList = null;
			try {
				// UnknownHostException is caught before IOException because it is a subclass of
				// it. Each error becomes a toast through publishProgress, and the result stays
				// null.
				mResultList = mOsApi.search(getApplicationContext(), searchText,languageId);
			} catch (UnknownHostException e) {
				this.publishProgress(getApplicationContext().getString(R.string.Global_Error_NoNetworkConnection));
				e.printStackTrace();
			} catch (IOException e) {
				this.publishProgress(getApplicationContext().getString(R.string.SubtitleSearchActivity_Error_ErrorFetchingData));
				e.printStackTrace();
			} catch (XMLRPCException e) {
				this.publishProgress(getApplicationContext().getString(R.string.SubtitleSearchActivity_Error_ErrorParsing) + "\n\n" + e.toString());
				e.printStackTrace();
			}
			return mResultList;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Runs on the UI thread, so it can show the error toast that doInBackground cannot.
			Toast.makeText(SubtitleSearchActivity.this, progress[0],Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPostExecute(ArrayList<SubSearchResult> result) {
			// On failure the old adapter, cleared in onPreExecute, stays, and the list shows the
			// empty view with the no-results text. On success a new adapter replaces it.
			mSearchEmptyView.setText(R.string.Global_Information_NoResults);
			if (result != null) {
				mSearchAdapter = new SearchListAdapter();
				mSearchAdapter.setList(result);
				mSearchResultList.setAdapter(mSearchAdapter);
			}
			setProgressVisible(false);
		}

		public boolean isRunning() {
			return (this.getStatus() == AsyncTask.Status.PENDING || this.getStatus() == AsyncTask.Status.RUNNING);
		}
	}

	/**
	 * Shows the rows from getDownloadedSubtitles. It has no getList, since the downloaded tab is
	 * rebuilt from disk rather than carried across rotation.
	 */
	private class DownloadedListAdapter extends BaseAdapter { 
		
		private ArrayList<DownloadedRow> mList = new ArrayList<DownloadedRow>();
		private LayoutInflater mInflater = getLayoutInflater();
		/**
		 * One drawable shared by every row.
		 */
		private Drawable icon = getResources().getDrawable(R.drawable.ic_list_zip);
		
		DownloadedListAdapter() {	
			// constructor / empty
		}
		
		public void setList(ArrayList<DownloadedRow> list) {
			mList = list;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public DownloadedRow getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if(row == null){
				// Rows are inflated once and reused through convertView. Each call sets all four
				// views, so no stale value remains.
				row = mInflater.inflate(R.layout.list_item_folderbrowser, null);
			}
			TextView title = (TextView) row.findViewById(R.id.Row_Directory_Browser_FileName);
			TextView path = (TextView) row.findViewById(R.id.Row_Directory_Browser_FilePath);
			TextView size = (TextView) row.findViewById(R.id.Row_Directory_Browser_FileSize);
			ImageView icon = (ImageView) row.findViewById(R.id.Row_Directory_Browser_Icon);
		
			DownloadedRow r = getItem(position);
			title.setText(r.getName());
			path.setText(r.getPath());
			size.setText(r.getSize());
			// The local ImageView named icon shadows the field, so this.icon is the drawable.
			icon.setImageDrawable(this.icon);
			
			return row;
		}
		
	}
	
	private class DownloadedRow implements Comparable<Object>{
		private String name = "";
		private String path = "";
		private String size = "";
		private long date = 0;
		
		/**
		 * Reads name, size and modification time once, at construction. A missing file gives
		 * length 0 and date 0.
		 */
		public DownloadedRow(String path) {
			File f = new File(path);
			this.path = f.getAbsolutePath();
			this.name = f.getName();
			this.size = VideoFileUtils.fileSizeToString(f.length());
			this.date = f.lastModified();
		}
		
		public String getName() {
			return this.name;
		}
		public String getPath() {
			return this.path;
		}
		public String getSize() {
			return this.size;
		}
		// newest first
		@Override
		public int compareTo(Object another) {
			DownloadedRow o = (DownloadedRow)another;
			// Returns 1 when the other row is newer, so for dates 200 and 100 the row dated 200
			// sorts first.
			return o.date > this.date ? 1 : (o.date < this.date ? -1 : 0);
		}
	}

	private class LatestListAdapter extends BaseAdapter {
		private ArrayList<LatestRow> mData = new ArrayList<LatestRow>();
		private ImageDownloader mImageDownloader = new ImageDownloader();
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public LatestListAdapter() {
			// set a processor for the image downloader
			SmallPosterProcessor p = new SmallPosterProcessor(getResources()); 
			mImageDownloader.setBitmapProcessor(p);
			mImageDownloader.setTemporaryBitmap(p.processBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_poster_available)));
		}

		public void setList(ArrayList<LatestRow> list) {
			mData = list;
			this.notifyDataSetChanged();
		}

		public ArrayList<LatestRow> getList() {
			return mData;
		}

		public void clear() {
			mData.clear();
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public LatestRow getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = mInflater.inflate(R.layout.list_item_latestsubtitles,	null);
			}
			LatestRow mRow = getItem(position);

			// get views
			TextView title = (TextView) row.findViewById(R.id.subtitleRelease);
			TextView language = (TextView) row.findViewById(R.id.subtitle_language_text);
			ImageView flagIcon = (ImageView) row.findViewById(R.id.language_icon);
			ImageView poster = (ImageView) row.findViewById(R.id.poster);

			title.setText(mRow.getTitle());
			mImageDownloader.loadImage(mRow.getPosterLink(), poster);
			language.setText(mRow.getLanguage());

			// Only these eight ids have a flag. For any other id the flag view's image is not set
			// here.
			String lang = mRow.getLanguageId();
			int dId = -1;
			if (lang.equals("english")) {
				dId = R.drawable.ic_flag_english;
			} else if (lang.equals("swedish")) {
				dId = R.drawable.ic_flag_swedish;
			} else if (lang.equals("danish")) {
				dId = R.drawable.ic_flag_danish;
			} else if (lang.equals("norwegian")) {
				dId = R.drawable.ic_flag_norwegian;
			} else if (lang.equals("finnish")) {
				dId = R.drawable.ic_flag_finnish;
			} else if (lang.equals("icelandic")) {
				dId = R.drawable.ic_flag_icelandic;
			} else if (lang.equals("spanish")) {
				dId = R.drawable.ic_flag_spanish;
			} else if (lang.equals("french")) {
				dId = R.drawable.ic_flag_french;
			}

			if (dId != -1) {
				flagIcon.setImageResource(dId);
			}
			return row;
		}
	}
	
	/**
	 * One feed item. Title, link and description arrive through setters that derive the other
	 * fields. Fields start empty, except PosterLink, which starts null.
	 */
	private class LatestRow {
		private String Title = "";
		private String Link = "";
		private String Language = "";
		private String LanguageId = "";
		private String IMDbId = "";
		private String DownloadLink = "";
		private String PosterLink = null;

		/**
		 * A field-by-field copy is needed because LatestRssParser fills one shared instance for
		 * every item.
		 */
		public LatestRow Copy() {
			LatestRow o = new LatestRow();
			o.Title = this.Title;
			o.Link = this.Link;
			o.Language = this.Language;
			o.PosterLink = this.PosterLink;
			o.DownloadLink = this.DownloadLink;
			o.IMDbId = this.IMDbId;
			o.LanguageId = this.LanguageId;
			return o;
		}

		public String getTitle() {
			return Title;
		}

		public String getLink() {
			return Link;
		}

		public String getLanguage() {
			return Language;
		}

		public String getLanguageId() {
			return LanguageId;
		}

		public String getIMDbId() {
			return IMDbId;
		}

		public String getDownloadLink() {
			return DownloadLink;
		}

		public String getPosterLink() {
			return PosterLink;
		}

		/**
		 * Splits a title such as "English - Some.Release" at the first "-". That gives LanguageId
		 * "english" and Title "Some.Release". A prefix among mLatestFilter's values picks its
		 * localized display name; any other prefix is shown as the LanguageId. A title without
		 * "-" has an empty language and stays whole.
		 */
		public void setTitle(final String Title) {
			this.LanguageId = Title.substring(0, Math.max(Title.indexOf("-"), 0)).trim().toLowerCase();
			String[] values = mLatestFilter.getValues();
			String[] locals = mLatestFilter.getDisplayNames();

			int pos = ArrayUtils.indexOf(values, this.LanguageId);

			this.Language = pos >= 0 ? locals[pos] : this.LanguageId;
			this.Title = Title.substring(Title.indexOf("-") + 1).trim();
		}

		public void setLink(String Link) {
			String subID = "";
			// Takes the digits between "subs/" and the next "/". A link ending in
			// "/subs/1234/name" gives the download path "/download/zip/1234" on the feed host.
			// Without a match, the download link ends in "/download/zip/".
			Pattern p = Pattern.compile("(?<=subs/)\\d+(?=/)");
			Matcher m = p.matcher(Link);
			if (m.find()) {
				subID = Link.substring(m.start(), m.end());
			}
			this.DownloadLink = System.getProperty("mvideoplayer.subtitlesource", "http://www.subtitlesource.org") + "/download/zip/"
					+ subID;
			this.Link = Link;
		}

		/**
		 * PosterLink is the first img src value found in the description, or null when there is
		 * none. IMDbId is the run of digits after "poster/", or empty when there is none.
		 */
		public void setDescription(String Description) {
			// The lazy match stops at the first closing quote after src=".
			Pattern p = Pattern.compile("(?<=<img\\ssrc=\").*?(?=\")");
			Matcher m = p.matcher(Description);
			if (m.find()) {
				this.PosterLink = m.group();
			} else {
				this.PosterLink = null;
			}
			m = Pattern.compile("(?<=poster/)\\d+(?=.)").matcher(Description);
			if (m.find()) {
				this.IMDbId = m.group();
			} else {
				this.IMDbId = "";
			}
		}
	}

	/**
	 * Reads the feed into a string, escapes the description bodies, then runs an android.sax parse
	 * that collects one LatestRow per rss/channel/item element.
	 */
	private class LatestRssParser {
		URL url;
		private static final String ITEM = "item";
		private static final String TITLE = "title";
		private static final String LINK = "link";
		private static final String DESCRIPTION = "description";

		LatestRssParser(String address) throws MalformedURLException {
			this.url = new URL(address);
		}

		public List<LatestRow> Parse() throws IOException, SAXException,NullPointerException {
			final List<LatestRow> ResultList = new ArrayList<LatestRow>();
			// One row is shared by all items and never reset, so a field missing from an item
			// keeps the previous item's value. The item end listener stores a copy of it.
			final LatestRow currentMessage = new LatestRow();
			RootElement root = new RootElement("rss");
			Element item = root.getChild("channel").getChild(ITEM);
			item.setEndElementListener(new EndElementListener() {
				public void end() {
					ResultList.add(currentMessage.Copy());
				}
			});
			item.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					currentMessage.setTitle(body);
				}
			});
			item.getChild(LINK).setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					currentMessage.setLink(body);
				}
			});
			item.getChild(DESCRIPTION).setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							currentMessage.setDescription(body);
						}
					});
			// The response text, as rewritten by escapeXml, is parsed from its bytes as UTF-8.
			InputStream is = new ByteArrayInputStream(ReadXmlAndProcess(this.url).getBytes());
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
			return ResultList;
		}

		private String ReadXmlAndProcess(URL feedUrl) throws IOException,UnknownHostException {
			URLConnection urlc = feedUrl.openConnection();
			// IOUtils.toString reads the whole response body before any parsing starts.
			String html = IOUtils.toString(urlc.getInputStream());
			return escapeXml(html);
		}

		/**
		 * Makes each description body parse as plain text. Its contents are unescaped and then
		 * escaped again, so markup that arrived raw becomes entities and text that was already
		 * escaped is not escaped twice. For example, "<img src=\"p\">" becomes "&lt;img
		 * src=&quot;p&quot;&gt;", "a &amp; b" stays "a &amp; b", and "a & b" becomes "a &amp; b".
		 * The SAX parser then turns the entities back, so setDescription sees the original markup
		 * as a string.
		 */
		private String escapeXml(String s) {
			// DOTALL lets a body span several lines; the lazy match ends at the first closing
			// description tag.
			Pattern p = Pattern.compile("(?<=\\<description\\>).*?(?=\\</description\\>)", Pattern.DOTALL);
			Matcher m = p.matcher(s);
			int start = 0;
			ArrayList<Bundle> mEscapeList = new ArrayList<Bundle>();
			while (m.find(start)) {
				String result = s.substring(m.start(), m.end());
				Bundle b = new Bundle();
				b.putString("original", result);
				b.putString("replacement", StringEscapeUtils.escapeXml(StringEscapeUtils.unescapeXml(result)));
				mEscapeList.add(b);
				// The next search starts after this body, so the bodies are collected in document
				// order.
				start = m.end();
			}

			// Each collected body is replaced by its escaped form wherever that text occurs in the
			// response.
			for (Bundle b : mEscapeList) {
				s = s.replace(b.getString("original"),
						b.getString("replacement"));
			}
			return s;
		}
	}
	
	private class SearchListAdapter extends BaseAdapter {
		ArrayList<SubSearchResult> mData = new ArrayList<SubSearchResult>();
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public SearchListAdapter() {

		}

		public void setList(ArrayList<SubSearchResult> list) {
			mData = list;
			this.notifyDataSetChanged();
		}
		
		/**
		 * Checks the list directly. It is true right after clear, so the empty view shows while a
		 * search runs.
		 */
		@Override
		public boolean isEmpty(){
			return mData.isEmpty();
		}

		public void clear() {
			mData.clear();
			this.notifyDataSetChanged();
		}

		public ArrayList<SubSearchResult> getList() {
			return mData;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public SubSearchResult getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			SearchViewHolder holder;
			if (row == null) {
				row = mInflater.inflate(R.layout.list_item_subtilesearch, null);
				// A holder is created once per inflated row and kept as its tag, so recycled rows
				// skip this setup.
				holder = new SearchViewHolder(row);
				row.setTag(holder);
			} else {
				holder = (SearchViewHolder) row.getTag();
			}
			SubSearchResult cRow = getItem(position);
			holder.getTitleView().setText(cRow.getReleaseName());
			holder.getLanguageView().setText(cRow.getLanguageName());
			holder.getFileNameView().setText(cRow.getSubFileName());
			// The result supplies the flag resource id, so no language mapping is done here.
			holder.getIconView().setImageResource(cRow.getFlagResourceId());
			return row;
		}

		/**
		 * Looks up each child view on its first use and caches it for the row.
		 */
		private class SearchViewHolder {
			View Base;

			ImageView Icon = null;
			TextView Title = null;
			TextView Language = null;
			TextView Filename = null;

			public SearchViewHolder(View Base) {
				this.Base = Base;
			}

			public ImageView getIconView() {
				if (Icon == null) {
					Icon = (ImageView) Base.findViewById(R.id.SubtitleSearchActivity_Row_Icon);
				}
				return Icon;
			}

			public TextView getTitleView() {
				if (Title == null) {
					Title = (TextView) Base.findViewById(R.id.SubtitleSearchActivity_Row_Title);
				}
				return Title;
			}

			public TextView getLanguageView() {
				if (Language == null) {
					Language = (TextView) Base.findViewById(R.id.SubtitleSearchActivity_Row_Language);
				}
				return Language;
			}

			public TextView getFileNameView() {
				if (Filename == null) {
					Filename = (TextView) Base.findViewById(R.id.SubtitleSearchActivity_Row_FileName);
				}
				return Filename;
			}
		}
	}
}
