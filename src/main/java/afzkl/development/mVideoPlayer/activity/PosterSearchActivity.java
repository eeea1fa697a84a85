/*
 * Searches TVDB and TMDB for posters matching a query, shows the results in a list and, on
 * selection, one result's posters in a 3D gallery with a preview, then copies a chosen cached
 * poster beside a video file or into a folder. A search hands the list adapter's own list to
 * PosterSearchManager, and the listener callbacks only refresh views, so results reach the screen
 * through that shared list. A video or folder comes either from the intent's path or from
 * VideoListActivity, which returns the path together with the poster id it was given. That id, the
 * MD5 of the poster's smallest image URL, names the file the copy expects in mCacheDir. Across
 * rotation the lists, query, path and shown view are kept in a RotationDump instead of searching
 * again.
 */
package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.GlobalApplication;
import afzkl.development.mVideoPlayer.classes.PosterUtils;
import afzkl.development.mVideoPlayer.imageloader.ImageDownloader;
import afzkl.development.mVideoPlayer.imageloader.bitmapprocessor.LargePosterProcessor;
import afzkl.development.mVideoPlayer.imageloader.bitmapprocessor.SmallPosterProcessor;
import afzkl.development.mVideoPlayer.postersearch.PosterImage;
import afzkl.development.mVideoPlayer.postersearch.PosterResult;
import afzkl.development.mVideoPlayer.postersearch.PosterSearchManager;
import afzkl.development.mVideoPlayer.utils.DataFolderUtils;
import afzkl.development.mVideoPlayer.view.Gallery3D;
import afzkl.development.mVideoPlayer.view.PosterPreview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class PosterSearchActivity extends Activity implements View.OnClickListener,
		View.OnCreateContextMenuListener, PosterSearchManager.OnSearchEventListener {

	private final static String TAG = "mVideoPlayer";

	/** Intent extra keys. */
	public static final String INTENT_EXTRA_QUERY = "query";
	public static final String INTENT_EXTRA_PATH = "path";

	// Request Codes
	private static final int REQUEST_CODE_SELECT_VIDEO = 100;
	private static final int REQUEST_CODE_SELECT_FOLDER = 101;

	// Menu Item IDs
	private static final int OPTIONSMENU_CLEARCACHE = 1;
	/**
	 * List and gallery context menus use one id space, so each of these values must stay distinct
	 * from the others.
	 */
	private static final int CONTEXTMENU_OPEN_IN_BROWSER = 0;
	private static final int CONTEXTMENU_OPEN_IMAGE_IN_BROWSER = 1;
	private static final int CONTEXTMENU_USE_FOR_VIDEO = 2;
	private static final int CONTEXTMENU_USE_FOR_FOLDER = 3;
	private static final int CONTEXTMENU_IMDB_INFO = 4;
	private static final int CONTEXTMENU_USE_FOR = 5;

	private ImageButton mTitleHomeButton = null;
	private ImageButton mTitleRefreshButton = null;
	private ImageButton mTitleSearchButton = null;

	private ViewSwitcher mViewSwitcher = null;
	private ListView mListView = null;
	private Gallery3D mGalleryView = null;
	private PosterListAdapter mListAdapter = null;
	private GalleryAdapter mGalleryAdapter = null;
	private TextView mListHeader = null;
	private TextView mGalleryHeader = null;
	private PosterSearchManager mSearchManager = null;
	private PosterPreview mPosterPreview = null;

	private ProgressBar mTitleProgress = null;

	private RelativeLayout mSearchScreen = null;
	private ProgressBar mPosterProgress = null;

	private TextView mTitleText = null;
	private String mSearchQuery = null;

	/**
	 * Video file or folder from the launching intent, offered as the "use for" target; null when
	 * none was given.
	 */
	private String mPath = null;

	/**
	 * Poster cache folder shared by both adapters' downloaders and the preview, and emptied by the
	 * clear-cache menu item.
	 */
	private File mCacheDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Asks for a 32-bit window pixel format before the content view is attached.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poster_search);
		// init must come before setUpViews, which reads mGalleryAdapter's placeholder bitmap and
		// mCacheDir; restoreState comes last because it writes into the views.
		init();
		setUpViews();
		restoreState();
	}

	@Override
	protected void onNewIntent(Intent i) {
		mSearchQuery = i.getStringExtra(INTENT_EXTRA_QUERY);
		// A later intent with a path replaces the video or folder offered under "use for". The
		// search dialog's intent has none, so the path stays for a search from the dialog.
		if (i.getStringExtra(INTENT_EXTRA_PATH) != null) {
			mPath = i.getStringExtra(INTENT_EXTRA_PATH);
		}
		search(mSearchQuery);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Creates empty adapters and the search manager with this activity as its listener;
	 * restoreState may replace both adapters afterwards.
	 */
	private void init() {
		mGalleryAdapter = new GalleryAdapter();
		mListAdapter = new PosterListAdapter(new ArrayList<PosterResult>());

		mCacheDir = DataFolderUtils.getExternalFilesDirectory(getApplication(),
				DataFolderUtils.TYPE_POSTERS);
		
		mSearchManager = new PosterSearchManager();
		mSearchManager.setOnSearchEventListener(this);

	}

	private void setUpViews() {
		GlobalApplication.enableAds(this);
		mTitleHomeButton = (ImageButton) findViewById(R.id.PosterSearchActivity_Title_Home);
		mTitleRefreshButton = (ImageButton) findViewById(R.id.PosterSearchActivity_Title_Refresh);
		mTitleSearchButton = (ImageButton) findViewById(R.id.PosterSearchActivity_Title_Search);
		mTitleText = (TextView) findViewById(R.id.PosterSearchActivity_Title_Text);

		mTitleProgress = (ProgressBar) findViewById(R.id.PosterSearchActivity_Title_Progress);

		mViewSwitcher = (ViewSwitcher) findViewById(R.id.PosterSearchActivity_SearchResultSwitcher);
		mListView = (ListView) findViewById(R.id.PosterSearchActivity_ListView);
		mGalleryView = (Gallery3D) findViewById(R.id.PosterSearchActivity_PosterGallery);

		mSearchScreen = (RelativeLayout) findViewById(R.id.PosterSearchActivity_SearchingInfo);
		mPosterProgress = (ProgressBar) findViewById(R.id.PosterSearchActivity_DownloadPosterProgressBar);

		mListHeader = (TextView) findViewById(R.id.PosterSearchActivity_ListView_Header);
		mGalleryHeader = (TextView) findViewById(R.id.PosterSearchActivity_GalleryHeader);
		mPosterPreview = (PosterPreview) findViewById(R.id.PosterSearchActivity_PreviewPoster);

		mTitleHomeButton.setOnClickListener(this);
		mTitleRefreshButton.setOnClickListener(this);
		mTitleSearchButton.setOnClickListener(this);

		mListView.setEmptyView(findViewById(R.id.PosterSearchActivity_EmptyViewList));
		mListView.setScrollingCacheEnabled(false);

		mGalleryView.setUnselectedRotate(40.0F);
		// Each gallery item's width is taken from the large placeholder bitmap.
		mGalleryView.setItemWidth(mGalleryAdapter.getNoImageBitmap().getWidth());

		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(mItemClickListener);

		mListView.setOnCreateContextMenuListener(this);
		mGalleryView.setOnItemClickListener(mItemClickListener);
		mGalleryView.setOnCreateContextMenuListener(this);
		mGalleryView.setOnItemSelectedListener(mGalleryItemSelectedListener);

		mGalleryView.setAdapter(mGalleryAdapter);
		// Selection callbacks are not sent while the gallery is flinging, so the preview is
		// updated only once the gallery settles on an item.
		mGalleryView.setCallbackDuringFling(false);

		mPosterPreview.setOnClickListener(this);
		mPosterPreview.setChacheFolder(mCacheDir);
	}

	/**
	 * With no retained instance, a search runs only if the launching intent carries a query,
	 * reusing onNewIntent. Otherwise the retained lists are wrapped in new adapters, because the
	 * old adapters belong to the destroyed activity instance.
	 */
	private void restoreState() {
		Object o = getLastNonConfigurationInstance();
		if (o == null) {
			if (getIntent().getStringExtra(INTENT_EXTRA_QUERY) != null) {
				onNewIntent(getIntent());
			}
		} else {

			RotationDump dump = (RotationDump) o;

			mSearchQuery = dump.searchQuery;
			mPath = dump.path;
			mListAdapter = new PosterListAdapter(dump.mListData);
			mGalleryAdapter = new GalleryAdapter();
			mGalleryAdapter.setList(dump.mGalleryData);

			mGalleryView.setAdapter(mGalleryAdapter);
			mListView.setAdapter(mListAdapter);
			mGalleryHeader.setText(dump.galleryHeaderText);
			mViewSwitcher.setDisplayedChild(dump.displayedView);
		}

		// The header count always matches the adapter now in place, whether it came from restore
		// or is empty.
		mListHeader.setText(getString(R.string.PosterSearchActivity_Header_SearchResults)
				+ " (" + mListAdapter.getCount() + ")");
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		RotationDump dump = new RotationDump();

		dump.mGalleryData = mGalleryAdapter.getList();
		dump.mListData = mListAdapter.getList();
		dump.displayedView = mViewSwitcher.getDisplayedChild();
		dump.searchQuery = mSearchQuery;
		dump.path = mPath;
		dump.galleryHeaderText = mGalleryHeader.getText().toString();

		return dump;
	}

	/**
	 * Carries state across a configuration change. The lists are passed by reference, so the new
	 * instance shows the same result and poster objects without a new search.
	 */
	private class RotationDump {
		public ArrayList<PosterImage> mGalleryData;
		public ArrayList<PosterResult> mListData;
		public int displayedView = 0;
		public String searchQuery = "";
		public String path = null;
		public String galleryHeaderText = "";
	}

	/**
	 * Title-bar busy state: the spinner takes the refresh button's place, so refresh cannot be
	 * pressed while a search is running.
	 */
	private void setProgressVisible(boolean visible) {
		if (visible) {
			mTitleRefreshButton.setVisibility(View.GONE);
			mTitleProgress.setVisibility(View.VISIBLE);
		} else {
			mTitleRefreshButton.setVisibility(View.VISIBLE);
			mTitleProgress.setVisibility(View.GONE);
		}
	}

	private void setHorizontalProgressVisible(boolean visible) {
		if (visible) {
			mPosterProgress.setVisibility(View.VISIBLE);
		} else {
			mPosterProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back pressed while the gallery (child 1) is shown slides back to the list and consumes
		// the key. In every other case it falls through to default and is left to the activity.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mViewSwitcher.getDisplayedChild() == 1) {
				mViewSwitcher.setInAnimation(
						getApplicationContext(), R.anim.in_from_left);
				mViewSwitcher.setOutAnimation(
						getApplicationContext(), R.anim.out_to_right);
				mViewSwitcher.setDisplayedChild(0);
				break;
			}
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.PosterSearchActivity_Title_Home:
			finish();
			break;
		case R.id.PosterSearchActivity_Title_Refresh:
			// Refresh repeats the last query only while the list is shown; in the gallery it does
			// nothing.
			switch (mViewSwitcher.getDisplayedChild()) {
			case 0:
				search(mSearchQuery);
				break;
			case 1:
				break;
			}
			break;
		case R.id.PosterSearchActivity_Title_Search:
			onSearchRequested();
			break;
		case R.id.PosterSearchActivity_PreviewPoster:
			try {
				// Tapping the preview opens the context menu of the selected gallery item.
				// getSelectedView returns null when nothing is selected, so the exception is
				// caught and printed.
				mGalleryView.getSelectedView().showContextMenu();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the search dialog prefilled with the current query and with that text selected.
		startSearch(mSearchQuery, true, null, false);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, OPTIONSMENU_CLEARCACHE, 0,
				R.string.Global_OptionsMenu_ClearCache).setIcon(
				android.R.drawable.ic_menu_delete);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OPTIONSMENU_CLEARCACHE:
			try {
				// Deletes the contents of the poster cache but keeps the folder itself.
				FileUtils.cleanDirectory(mCacheDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

		return false;
	}

	/**
	 * A null or empty query is ignored, which leaves the current results in place. Otherwise the
	 * view returns to the list without animation and the searching screen is shown.
	 */
	private void search(String searchText) {
		if (searchText == null || searchText.equals("")) {
			return;
		}

		if (mViewSwitcher.getDisplayedChild() == 1) {
			mViewSwitcher.setInAnimation(null);
			mViewSwitcher.setOutAnimation(null);
			mViewSwitcher.setDisplayedChild(0);
		}

		mPosterProgress.setProgress(0);
		// Max 0 resets the horizontal bar until onProgressUpdate reports a positive maximum.
		mPosterProgress.setMax(0);
		mSearchScreen.setVisibility(View.VISIBLE);

		mTitleText.setText(getString(R.string.PosterSearchActivity_Title_SearchFor, searchText));
		// A fresh adapter and list for every search keep results from the previous query out of
		// the new one. The manager receives that same list to fill.
		mListAdapter = new PosterListAdapter(new ArrayList<PosterResult>());
		mListView.setAdapter(mListAdapter);
		mSearchManager.search(mListAdapter.getList(), searchText, PosterSearchManager.SITE_TVDB, PosterSearchManager.SITE_TMDB);
		setProgressVisible(true);
	}

	/**
	 * Starts VideoListActivity in file-selection mode and passes the poster id along;
	 * onActivityResult receives it back as "id" with the chosen "path".
	 */
	private void pairWithVideo(PosterImage poster) {
		Intent i = new Intent(this, VideoListActivity.class);
		i.putExtra("selection_mode", VideoListActivity.SELECTION_MODE_FILE);
		i.putExtra("id", ImageDownloader
				.md5(poster.getSmallestImage().toString()));
		startActivityForResult(i, REQUEST_CODE_SELECT_VIDEO);
	}

	/**
	 * Copies the cached poster to a video after checking the cache file. A file that is missing or
	 * shorter than 100 bytes counts as corrupt; for example, a 0-byte download ends in the error
	 * toast. If the video already has a poster, the copy happens only after the user confirms
	 * overwriting it.
	 */
	private void checkIfPosterExists(final String videoPath, String posterId) {
		final File posterFile = new File(mCacheDir.getAbsolutePath() + "/"
				+ posterId + ".jpg");

		boolean ok = true;

		if (!posterFile.exists()
				|| (posterFile.exists() && posterFile.length() < 100)) {
			ok = false;
		}

		if (ok) {
			if (PosterUtils.videoHasPoster(videoPath)) {
				if (GlobalApplication.mPrintDebugInfo) {
					Log.d(TAG, "The file already has a poster.");
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle(R.string.PosterSearchActivity_Dialog_Title_Warning);
				dialog.setMessage(R.string.PosterSearchActivity_Dialog_Message_OverwriteFile);

				dialog.setPositiveButton(R.string.Global_Button_Yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								copyAndRename(posterFile, new File(videoPath));
							}
						});
				dialog.setNegativeButton(R.string.Global_Button_Cancel, null);
				dialog.show();
			} else {
				copyAndRename(posterFile, new File(videoPath));
			}
		} else {
			if (GlobalApplication.mPrintDebugInfo) {
				Log.d(TAG, "Poster File: " + posterFile.getPath());
			}
			Toast.makeText(getBaseContext(),
					R.string.PosterSearchActivity_Error_CorruptFile, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Copies the poster to its place for the target. A directory gets "folder.jpg" inside it. A
	 * file gets its base name plus ".jpg" in the same folder, so "/v/Movie.mkv" gets
	 * "/v/Movie.jpg". A path that is neither a file nor a directory returns without any toast.
	 */
	private void copyAndRename(File posterFile, File videoFile) {
		String newVideoName = null;
		String folder = null;
		if (videoFile.isDirectory()) {
			folder = videoFile.getPath();
			String filename = "folder";

			try {
				FileUtils.copyFile(posterFile, new File(folder + "/"
						+ filename + ".jpg"));
			} catch (IOException e) {
				Toast.makeText(getBaseContext(),
						R.string.PosterSearchActivity_Error_OperationFailed,
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return;
			}
		} else if (videoFile.isFile()) {
			folder = videoFile.getParent();
			String filename = videoFile.getName();
			// Manual stripping cuts at the last dot, so ".show.mkv" becomes ".show".
			if (filename.startsWith(".")) { // names starting with a dot: strip the extension manually
				try {
					newVideoName = filename.substring(0,
							filename.lastIndexOf("."));
				} catch (Exception e) {
					newVideoName = filename;
				}
			} else {
				newVideoName = FilenameUtils.getBaseName(filename);
			}
			try {
				FileUtils.copyFile(posterFile, new File(folder + "/"
						+ newVideoName + ".jpg"));
			} catch (IOException e) {
				Toast.makeText(getBaseContext(),
						R.string.PosterSearchActivity_Error_OperationFailed,
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return;
			}

		} else {
			return;
		}

		Toast.makeText(getBaseContext(),
				R.string.PosterSearchActivity_Information_Success, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Same as pairWithVideo, but VideoListActivity is in folder-selection mode and the result
	 * comes back under REQUEST_CODE_SELECT_FOLDER.
	 */
	private void pairWithFolder(PosterImage poster) {
		Intent i = new Intent(this, VideoListActivity.class);
		i.putExtra("selection_mode", VideoListActivity.SELECTION_MODE_FOLDER);
		i.putExtra("id", ImageDownloader
				.md5(poster.getSmallestImage().toString()));
		startActivityForResult(i, REQUEST_CODE_SELECT_FOLDER);
	}

	/**
	 * Works like checkIfPosterExists with the same corrupt-file rule, except that the
	 * existing-poster check and the warning text are for folders.
	 */
	private void checkIfFolderPosterExists(final String folderPath,
			String posterId) {
		final File posterFile = new File(mCacheDir.getAbsolutePath() + "/"
				+ posterId + ".jpg");
		if (!posterFile.exists()
				|| (posterFile.exists() && posterFile.length() < 100)) {
			if (GlobalApplication.mPrintDebugInfo) {
				Log.d(TAG, "Poster File: " + posterFile.getPath());
			}
			Toast.makeText(getBaseContext(),
					R.string.PosterSearchActivity_Error_CorruptFile, Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (PosterUtils.folderHasPoster(folderPath)) {
			if (GlobalApplication.mPrintDebugInfo) {
				Log.d(TAG, "The folder already has a poster.");
			}
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setTitle(R.string.PosterSearchActivity_Dialog_Title_Warning);
			dialog.setMessage(R.string.PosterSearchActivity_Dialog_Message_OverwriteFileFolder);

			dialog.setPositiveButton(R.string.Global_Button_Yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							copyAndRename(posterFile, new File(folderPath));
						}
					});
			dialog.setNegativeButton(R.string.Global_Button_Cancel, null);
			dialog.show();
		} else {
			copyAndRename(posterFile, new File(folderPath));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled selection returns without doing anything. A successful one must carry both
		// "path" and "id".
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == REQUEST_CODE_SELECT_VIDEO) {
			checkIfPosterExists(data.getStringExtra("path"),
					data.getStringExtra("id"));
		} else if (requestCode == REQUEST_CODE_SELECT_FOLDER) {
			checkIfFolderPosterExists(data.getStringExtra("path"),
					data.getStringExtra("id"));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Both the list and the gallery register this activity, so the view decides which menu to
		// build; the position indexes that view's adapter.
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = adapterMenuInfo.position;
		if (v == mListView) {
			menu.setHeaderTitle(mListAdapter.getItem(position).getTitle());
			menu.add(0, CONTEXTMENU_OPEN_IN_BROWSER, 0,
					R.string.PosterSearchActivity_ContextMenu_OpenInBrowser);
			// IMDb info needs an IMDb id, which a result may lack.
			if (mListAdapter.getItem(position).getImdbId() != null)
				menu.add(0, CONTEXTMENU_IMDB_INFO, 0,
						R.string.PosterSearchActivity_ContextMenu_IMDbInfo);
		} else if (v == mGalleryView) {
			menu.setHeaderTitle(R.string.PosterSearchActivity_Header_Poster);
			
			// The "use for" entry appears only when an intent path was given and still exists; its
			// label shows that file or folder's name.
			if (mPath != null) {
				if (new File(mPath).exists()) {
					menu.add(0,
							CONTEXTMENU_USE_FOR,
							0,
							getString(R.string.PosterSearchActivity_ContextMenu_UseFor, new File(mPath).getName()));
				}
			}

			menu.add(0, CONTEXTMENU_USE_FOR_VIDEO, 0,
					R.string.PosterSearchActivity_ContextMenu_UseForVideo);
			menu.add(0, CONTEXTMENU_USE_FOR_FOLDER, 0,
					R.string.PosterSearchActivity_ContextMenu_UseForFolder);
			menu.add(0, CONTEXTMENU_OPEN_IMAGE_IN_BROWSER, 0,
					R.string.PosterSearchActivity_ContextMenu_OpenInBrowser);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The item id also decides which adapter the position belongs to: browser and IMDb items
		// came from the list menu, the others from the gallery menu.
		int position = menuInfo.position;
		switch (item.getItemId()) {
		case CONTEXTMENU_OPEN_IN_BROWSER:
			// Opens the result's web link in whatever app handles ACTION_VIEW for that URI.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse(mListAdapter.getItem(position).getWeblink()));
			startActivity(i);
			break;
		case CONTEXTMENU_OPEN_IMAGE_IN_BROWSER:
			Intent j = new Intent(Intent.ACTION_VIEW, Uri
					.parse(mGalleryAdapter.getItem(position).getLargestImage()
							.toString()));
			startActivity(j);
			break;
		case CONTEXTMENU_IMDB_INFO:
			Intent viewIMDB = new Intent(this, IMDbInfoActivity.class);
			viewIMDB.putExtra("imdb_id",
					mListAdapter.getItem(position).getImdbId());
			startActivity(viewIMDB);
			break;
		case CONTEXTMENU_USE_FOR_VIDEO:
			pairWithVideo(mGalleryAdapter.getItem(position));
			break;
		case CONTEXTMENU_USE_FOR_FOLDER:
			pairWithFolder(mGalleryAdapter.getItem(position));
			break;
		case CONTEXTMENU_USE_FOR:
			// Whether mPath is a file or a folder is checked again at selection time. If it is now
			// neither, nothing happens. The id is the MD5 of the smallest image URL, matching the
			// id pairWithVideo sends.
			if (mPath != null) {
				File f = new File(mPath);

				if (f.isFile()) {
					checkIfPosterExists(
							mPath,
							ImageDownloader.md5(mGalleryAdapter.getItem(
									position).getSmallestImage().toString()));
				} else if (f.isDirectory()) {
					checkIfFolderPosterExists(mPath, ImageDownloader
							.md5(mGalleryAdapter.getItem(position)
									.getSmallestImage().toExternalForm()));
				}
			}

			break;
		}
		return false;
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A list click puts the result's posters into a new gallery adapter, sets the header
			// to the title and count, for example "Alien (12)", and slides to the gallery. A
			// gallery click only refreshes the preview.
			if (parent == mListView) {
				PosterResult r = mListAdapter.getItem(position);
				mGalleryAdapter = new GalleryAdapter();
				mGalleryAdapter.setList(r.getPosters());
				mGalleryView.setAdapter(mGalleryAdapter);
				mGalleryAdapter.notifyDataSetChanged();
				mGalleryHeader.setText(r.getTitle() + " ("
						+ r.getPosterCount() + ")");
				mViewSwitcher.setInAnimation(getApplicationContext(),
						R.anim.in_from_right);
				mViewSwitcher.setOutAnimation(getApplicationContext(),
						R.anim.out_to_left);
				mViewSwitcher.setDisplayedChild(1);

			} else if (parent == mGalleryView) {
				mPosterPreview.setImage(mGalleryAdapter.getItem(position)
						.getSmallestImage().toString());
			}
		}
	};

	/**
	 * Keeps the preview on the gallery's selected poster, using its smallest image URL. Because of
	 * setCallbackDuringFling(false), this runs once a fling settles.
	 */
	private AdapterView.OnItemSelectedListener mGalleryItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position,
				long id) {
			mPosterPreview.setImage(mGalleryAdapter.getItem(position)
					.getSmallestImage().toString());
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Feeds the gallery with PosterImage items. Its downloader scales images with
	 * LargePosterProcessor, caches them in mCacheDir and shows the processed large no-poster image
	 * until a download arrives.
	 */
	public class GalleryAdapter extends BaseAdapter {
		ArrayList<PosterImage> mPosters = new ArrayList<PosterImage>();
		ImageDownloader mImageDownloader = new ImageDownloader();
		LayoutInflater mInflater = getLayoutInflater();

		public GalleryAdapter() {
			LargePosterProcessor p = new LargePosterProcessor(
					getResources());
			mImageDownloader.setBitmapProcessor(p);
			mImageDownloader.setTemporaryBitmap(p.processBitmap(BitmapFactory
					.decodeResource(getResources(), R.drawable.no_poster_large)));
			mImageDownloader.setExternalCacheEnabled(true, mCacheDir);
		}

		public Bitmap getNoImageBitmap() {
			return mImageDownloader.getTemporaryBitmap();
		}

		/**
		 * Keeps the given list itself rather than a copy, so RotationDump and this adapter share
		 * one list.
		 */
		public void setList(ArrayList<PosterImage> list) {
			this.mPosters = list;
			notifyDataSetChanged();
		}
		
		public ArrayList<PosterImage> getList() {
			return mPosters;
		}

		@Override
		public int getCount() {
			return mPosters.size();
		}

		@Override
		public PosterImage getItem(int position) {
			return mPosters.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled ImageView when there is one. The downloader fills the view
			// asynchronously from the smallest image URL.
			ImageView view = (ImageView) convertView;
			PosterImage poster = this.getItem(position);
			if (view == null) {
				view = (ImageView) mInflater.inflate(
						R.layout.grid_item_poster, null);
			}
			String url = null;
			// A poster without a smallest image leaves url null; the exception is printed and the
			// null url is passed to loadImage.
			try {
				url = poster.getSmallestImage().toString();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			mImageDownloader.loadImage(url, view);
			return view;
		}

	}

	/**
	 * Feeds the result list. mData is the list the search manager fills, so a notifyDataSetChanged
	 * call is enough to show new results. Thumbnails use SmallPosterProcessor and the small
	 * no-poster placeholder.
	 */
	public class PosterListAdapter extends BaseAdapter {
		ArrayList<PosterResult> mData;
		LayoutInflater mInflater;
		private ImageDownloader mImageDownloader = new ImageDownloader();

		public PosterListAdapter(ArrayList<PosterResult> list) {
			mData = list;
			mInflater = getLayoutInflater();
			SmallPosterProcessor p = new SmallPosterProcessor(
					getResources());
			mImageDownloader.setBitmapProcessor(p);
			mImageDownloader.setTemporaryBitmap(p.processBitmap(BitmapFactory
					.decodeResource(getResources(), R.drawable.no_poster_small)));
			mImageDownloader.setExternalCacheEnabled(true, mCacheDir);
		}

		public ArrayList<PosterResult> getList() {
			return mData;
		}

		public void setList(ArrayList<PosterResult> list) {
			this.mData = list;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Standard row recycling: a new row gets a ViewHolder stored as its tag, and a
			// recycled row reuses that holder.
			View row = convertView;
			PosterResult mResult = getItem(position);
			ViewHolder holder = null;

			if (row == null) {
				row = this.mInflater.inflate(
						R.layout.list_item_videolist_posters, null);

				holder = new ViewHolder(row);

				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			holder.getTitleView().setText(mResult.getTitle());
			String year = mResult.getYear();
			// An empty or missing year shows the "unknown year" text instead.
			holder.getRow2Text1().setText(
					(year == null || year.equals("")) ? getString(R.string.PosterSearchActivity_List_UnknownYear)
							: year);
			// Plural text chosen and filled with the poster count, for example the "one" form for
			// a count of 1.
			holder.getRow2Text2().setText(getResources()
					.getQuantityString(R.plurals.PosterSearchActivity_List_Posters,
							mResult.getPosterCount(), mResult.getPosterCount()));
			holder.getRow2Text2().setTextColor(
					getResources().getColor(
							R.color.video_list_subtitle_available_dark));
			holder.getRow3().setText(mResult.getWeblink());
			// The row layout's fourth line is not used here, so it is always hidden.
			holder.getRow4().setVisibility(View.GONE);
			// The first poster's smallest image serves as the thumbnail. A result with no posters
			// shows the placeholder directly, because getPosters().get(0) would fail on an empty
			// list.
			if (mResult.getPosterCount() > 0) {
				this.mImageDownloader.loadImage(mResult.getPosters().get(0)
						.getSmallestImage().toString(), holder.getPosterView());
			} else {
				holder.getPosterView().setImageBitmap(
						mImageDownloader.getTemporaryBitmap());
			}
			return row;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public PosterResult getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

	/**
	 * Looks up each child view of a row the first time it is requested and caches it, so repeated
	 * binding of a recycled row skips findViewById.
	 */
	private class ViewHolder {
		View Base;
		ImageView mPoster = null;
		TextView mTitle = null;
		TextView mRow2Text1 = null;
		TextView mRow2Text2 = null;
		TextView mRow3 = null;
		TextView mRow4 = null;

		ViewHolder(View Base) {
			this.Base = Base;
			this.mPoster = null;
			this.mTitle = null;
			this.mRow2Text1 = null;
			this.mRow2Text2 = null;
			this.mRow3 = null;
			this.mRow4 = null;
		}

		public ImageView getPosterView() {
			if (mPoster == null) {
				mPoster = (ImageView) Base
						.findViewById(R.id.Row_VideoListActivity_Image);
			}
			return mPoster;
		}

		public TextView getTitleView() {
			if (mTitle == null) {
				mTitle = (TextView) Base
						.findViewById(R.id.Row_VideoListActivity_Title);
			}
			return mTitle;
		}

		public TextView getRow2Text1() {
			if (mRow2Text1 == null) {
				mRow2Text1 = (TextView) Base
						.findViewById(R.id.Row_VideoListActivity_Row2_Text1);
			}
			return mRow2Text1;
		}

		public TextView getRow2Text2() {
			if (mRow2Text2 == null) {
				mRow2Text2 = (TextView) Base
						.findViewById(R.id.Row_VideoListActivity_Row2_Text2);
			}
			return mRow2Text2;
		}

		public TextView getRow3() {
			if (mRow3 == null) {
				mRow3 = (TextView) Base
						.findViewById(R.id.Row_VideoListActivity_Row3);
			}
			return mRow3;
		}

		public TextView getRow4() {
			if (mRow4 == null) {
				mRow4 = (TextView) Base
						.findViewById(R.id.Row_VideoListActivity_Row4);
			}
			return mRow4;
		}

	}

	@Override
	public void onProgressUpdate(int progress, int max) {
		// Updates that report no maximum are ignored. The searching screen stays up until progress
		// goes above zero; for example, (0, 5) shows the bar at 0 of 5, and (1, 5) also hides the
		// searching screen.
		if (max > 0) {
			mPosterProgress.setMax(max);
			mPosterProgress.setProgress(progress);
			setHorizontalProgressVisible(true);
			if (progress > 0) {
				mSearchScreen.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResultsUpdate(ArrayList<PosterResult> results) {
		// The manager has already added the new results to the adapter's list, so only a refresh
		// and an updated header count are needed.
		mListAdapter.notifyDataSetChanged();
		mListHeader.setText(getString(R.string.PosterSearchActivity_Header_SearchResults)
				+ " (" + mListAdapter.getCount() + ")");
	}

	@Override
	public void onSearchCompleted() {
		// Clears every busy indicator, including the searching screen when no progress above zero
		// was ever reported.
		setHorizontalProgressVisible(false);
		setProgressVisible(false);
		mSearchScreen.setVisibility(View.GONE);
		mListHeader.setText(getString(R.string.PosterSearchActivity_Header_SearchResults)
				+ " (" + mListAdapter.getCount() + ")");
	}

}
