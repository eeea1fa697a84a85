/*
 * Lets the user walk the directory tree and hand a chosen folder or file path back to the calling
 * activity as its result. Intent extras set the selection mode, an optional list of name suffixes
 * and a start directory. onCreate reads these extras, then lists the start directory, the external
 * storage root, or the path kept across a configuration change. Tapping a folder, the back key,
 * refresh and folder creation all go through loadList, which sets mCurrentPath and refills the
 * adapter with rows sorted folders first. In folder mode the OK button returns mCurrentPath; in
 * file mode a result comes only from tapping a file.
 */
package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.classes.VideoFileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class FileBrowserActivity extends ListActivity implements
		View.OnClickListener {

	/**
	 * Holds the rows shown in the list and binds each one to a list_item_folderbrowser view;
	 * loadList refills it by calling clear and then addAll.
	 */
	private class FileListAdapter extends BaseAdapter {

		ArrayList<Row> mData;
		LayoutInflater mInflater;

		public FileListAdapter() {
			mData = new ArrayList<Row>();
			// Uses the enclosing activity's system service, so the adapter can only be built once
			// the activity exists, as setUpViews does.
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addAll(final ArrayList<Row> list) {
			mData.addAll(list);
			// Tells the attached ListView to redraw with the new rows.
			notifyDataSetChanged();
		}

		public void clear() {
			mData.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Row getItem(final int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// The position doubles as the id, so ids are not stable from one directory load to the
			// next.
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View row = convertView;

			// A recycled row view is reused as is; a new one is inflated only when the list has
			// none to give.
			if (row == null) {
				row = mInflater.inflate(R.layout.list_item_folderbrowser, null);
			}

			final Row object = getItem(position);

			final ImageView Icon = (ImageView) row
					.findViewById(R.id.Row_Directory_Browser_Icon);
			final TextView FileName = (TextView) row
					.findViewById(R.id.Row_Directory_Browser_FileName);
			final TextView FilePath = (TextView) row
					.findViewById(R.id.Row_Directory_Browser_FilePath);
			final TextView FileSize = (TextView) row
					.findViewById(R.id.Row_Directory_Browser_FileSize);

			// Anything that is not a regular file gets the folder icon.
			if (object.isFile()) {
				Icon.setImageResource(R.drawable.ic_list_file);
			} else {
				Icon.setImageResource(R.drawable.ic_list_folder);
			}

			FileName.setText(object.getName());
			FilePath.setText(object.getPath());
			// Folders keep an empty size string, so their size field shows blank.
			FileSize.setText(object.getSize());

			return row;
		}

	}

	/**
	 * A snapshot of one file or folder taken when the directory is listed; its name, path and size
	 * are not refreshed later.
	 */
	private class Row implements Comparable<Object> {
		private String Name = "";
		private String Path = "";
		private String Size = "";
		private boolean isFile = false;

		Row(final File file) {
			Path = file.getPath();
			// Takes the text after the last separator, e.g. "/mnt/sdcard/Movies" gives "Movies".
			Name = FilenameUtils.getName(Path);
			if (file.isFile()) {
				// Size is computed and formatted only for regular files, once, through
				// VideoFileUtils.
				Size = VideoFileUtils.fileSizeToString(file.length());
				isFile = true;
			} else {
				isFile = false;
			}
		}

		public String getPath() {
			return this.Path;
		}

		public String getName() {
			return this.Name;
		}

		public String getSize() {
			return this.Size;
		}

		public boolean isFile() {
			return this.isFile;
		}

		@Override
		public String toString() {
			// Lower-casing the name makes the sort order ignore case.
			return Name.toLowerCase();
		}

		@Override
		public int compareTo(final Object another) {
			// Puts folders before files, then orders by lower-cased name. For example, folder "b"
			// against file "a" gives -1, so the folder comes first; folders "Zeta" and "alpha"
			// compare "zeta" with "alpha", so alpha comes first.
			final Row r = (Row) another;
			return isFile() && !r.isFile() ? 1 : !isFile() && r.isFile() ? -1 : this.toString()
					.compareTo(r.toString());
		}
	}

	/**
	 * Intent extra keys; INTENT_RESULT_PATH is also the result key and the key of the retained
	 * state Bundle.
	 */
	public static final String INTENT_EXTRA_FILTER = "filter";
	public static final String INTENT_RESULT_PATH = "path";
	public static final String INTENT_EXTRA_SELECTION_MODE = "mode";
	public static final String INTENT_EXTRA_HOME_DIR = "home_dir";

	/**
	 * Folder mode returns the listed directory through OK; file mode returns a tapped file.
	 */
	public static final int SELECTION_MODE_FOLDER = 0;
	public static final int SELECTION_MODE_FILE = 1;

	Button mOkButton;

	Button mCancelButton;

	TextView mCurrentPathTextView;

	ImageButton mTitleHomeButton;

	ImageButton mTitleRefreshButton;

	TextView mEmptyView;

	/**
	 * Directory currently listed, set by loadList; it stays empty if no storage was mounted at
	 * start.
	 */
	private String mCurrentPath = "";

	/**
	 * Null means no suffix filter, so every visible entry is listed.
	 */
	private String[] mFilter = null;

	private int mSelectionMode = SELECTION_MODE_FOLDER;

	private String mHomeDir = null;

	private FileListAdapter mAdapter;

	private static final int OPTIONSMENU_NEWFOLDER = 0;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directory_browser);

		// Views and the adapter must exist before restoreActivityState calls loadList, and init
		// must run first so the home directory and filter apply to that first load.
		setUpViews();

		init(getIntent());

		restoreActivityState();

	}

	private void setUpViews() {
		mCurrentPathTextView = (TextView) this
				.findViewById(R.id.DirectoryBrowserActivity_CurrentPathTextView);
		mOkButton = (Button) this
				.findViewById(R.id.DirectoryBrowserActivity_OKButton);
		mCancelButton = (Button) this
				.findViewById(R.id.DirectoryBrowserActivity_CancelButton);

		mTitleHomeButton = (ImageButton) findViewById(R.id.FileBrowserActivity_Title_Home);
		mTitleRefreshButton = (ImageButton) findViewById(R.id.FileBrowserActivity_Title_Refresh);
		mEmptyView = (TextView) findViewById(R.id.FileBrowserActivity_EmptyView);

		mOkButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		mTitleHomeButton.setOnClickListener(this);
		mTitleRefreshButton.setOnClickListener(this);

		// Shown in place of the list whenever the adapter has no rows.
		getListView().setEmptyView(mEmptyView);

		mAdapter = new FileListAdapter();
		setListAdapter(mAdapter);
		mCurrentPathTextView.setSelected(true);
	}

	private void init(final Intent intent) {
		// Without extras the defaults stay: folder mode, no filter, no home directory.
		if (intent.getExtras() != null) {
			mSelectionMode = intent.getIntExtra(INTENT_EXTRA_SELECTION_MODE, SELECTION_MODE_FOLDER);
			mFilter = intent.getStringArrayExtra(INTENT_EXTRA_FILTER);
			mHomeDir = intent.getStringExtra(INTENT_EXTRA_HOME_DIR);
		}
	}

	private void restoreActivityState() {
		Bundle data;

		// The Bundle from onRetainNonConfigurationInstance; it is null on a fresh start.
		data = (Bundle) getLastNonConfigurationInstance();

		if (data == null) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// The requested home directory is used only if it exists; otherwise the external
				// storage root is used.
				final String HomeDir = ((mHomeDir != null && new File(mHomeDir).exists()) ? mHomeDir
						: Environment.getExternalStorageDirectory().getPath());

				// loadList returns false if the path names a regular file.
				if (!loadList(HomeDir)) {
					Toast.makeText(
							this,
							getString(R.string.FileBrowserActivity_Error_ErrorOccurred),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// Nothing is loaded here, so the list stays empty and mCurrentPath stays "".
				Toast.makeText(this,
						getString(R.string.FileBrowserActivity_Error_NoSd),
						Toast.LENGTH_LONG).show();
			}
		} else {
			// Resume at the directory that was shown before the configuration change.
			mCurrentPath = data.getString(INTENT_RESULT_PATH);

			if (!loadList(mCurrentPath)) {
				Toast.makeText(
						this,
						getString(R.string.FileBrowserActivity_Error_ErrorOccurred),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only the current path is carried over; the mode, filter and home directory are read
		// again from the intent.
		final Bundle data = new Bundle();

		data.putString(INTENT_RESULT_PATH, mCurrentPath);
		return data;
	}

	@Override
	public void onListItemClick(final ListView parent, final View v,
			final int position, final long id) {
		final Row object = mAdapter.getItem(position);
		// Folders are opened in place.
		if (!object.isFile()) {
			if (!loadList(object.getPath())) {
				Toast.makeText(
						this,
						getString(R.string.FileBrowserActivity_Error_ErrorOccurred),
						Toast.LENGTH_SHORT).show();
			}
		} else if (object.isFile && mSelectionMode == SELECTION_MODE_FILE) {
			// A file is returned only in file mode; in folder mode, tapping a file does nothing.
			this.setResult(Activity.RESULT_OK,
					new Intent().putExtra(INTENT_RESULT_PATH, object.getPath()));
			finish();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back moves up one directory; at the root, or if loading fails, it falls to the default
		// back handling, which leaves the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With mCurrentPath "" (no storage), getParent is null, so back leaves at once.
			final File file = new File(mCurrentPath);
			if (file.getParent() != null) {
				// For example, "/mnt/sdcard/Movies" loads "/mnt/sdcard".
				if (loadList(file.getParent())) {
					return true;
				} else {
					Toast.makeText(
							this,
							getString(R.string.FileBrowserActivity_Error_ErrorOccurred),
							Toast.LENGTH_SHORT).show();
				}
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Load list of files and folders to list view.
	 * 
	 * @param path
	 *            The directory that needs to be loaded
	 * 
	 * @return true if file is a directory and files have been loaded
	 */
	private boolean loadList(final String path) {

		boolean fileLoaded = false;

		// A null or empty path is refused, and the list stays as it was.
		if (path == null || path.length() == 0) {
			return false;
		}

		final File mDir = new File(path);

		// Anything not a regular file is treated as a directory; if listFiles cannot read it, an
		// empty list is shown.
		if (!mDir.isFile()) {
			// Set before listing, so OK, back, refresh and new folder all act on this directory.
			mCurrentPath = mDir.getPath();
			mCurrentPathTextView.setText(mCurrentPath);

			final FileFilter filter = buildFileFilter();

			final ArrayList<Row> mFileList = new ArrayList<Row>();

			// listFiles returns null if the path cannot be listed; that case leaves the row list
			// empty.
			final File[] files = mDir.listFiles(filter);
			if (files != null) {
				for (final File f : files) {
					mFileList.add(new Row(f));
				}
			}

			// Uses Row.compareTo: folders first, then case-insensitive name order.
			Collections.sort(mFileList);

			mAdapter.clear();
			mAdapter.addAll(mFileList);

			getListView().setAdapter(mAdapter);
			fileLoaded = true;
		}
		return fileLoaded;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.DirectoryBrowserActivity_OKButton:
			// In file mode OK only shows a hint, because the result must come from tapping a file.
			if (mSelectionMode == SELECTION_MODE_FILE) {
				Toast.makeText(this, R.string.FileBrowserActivity_SelectFile,
						Toast.LENGTH_LONG).show();
				break;
			}
			// In folder mode, returns the directory currently shown.
			this.setResult(Activity.RESULT_OK,
					new Intent().putExtra(INTENT_RESULT_PATH, mCurrentPath));
			finish();
			break;

		case R.id.DirectoryBrowserActivity_CancelButton:
			// Finishing without setResult leaves the result as RESULT_CANCELED.
			finish();
			break;
		case R.id.FileBrowserActivity_Title_Home:
			finish();
			break;
		case R.id.FileBrowserActivity_Title_Refresh:
			// Re-reads the current directory; a failure here is not reported.
			loadList(mCurrentPath);
			break;
		default:
			break;
		}
	}

	/**
	 * Hidden entries are always dropped. With a suffix list, an entry is kept only if it is a
	 * directory or its name ends in a listed suffix, ignoring case. For example, with {".mp4"},
	 * "Clip.MP4" and folder "Movies" stay, while "notes.txt" and ".thumbs" go.
	 */
	private FileFilter buildFileFilter() {
		FileFilter filter = HiddenFileFilter.VISIBLE;
		if (mFilter != null) {
			final OrFileFilter f = new OrFileFilter();
			f.addFileFilter(new SuffixFileFilter(mFilter, IOCase.INSENSITIVE));
			// Directories pass the filter so the user can still navigate through them.
			f.addFileFilter(DirectoryFileFilter.INSTANCE);
			// The cast is needed because AndFileFilter takes IOFileFilter arguments, while the
			// variable is typed as a plain FileFilter.
			filter = new AndFileFilter((IOFileFilter) filter, f);
		}
		return filter;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The menu is rebuilt each time it opens, so the enabled state follows the directory
		// shown.
		menu.clear();
		// New folder is enabled only when the current directory is writable.
		menu.add(0, OPTIONSMENU_NEWFOLDER, 0,
				R.string.FileBrowserActivity_NewFolder)
				.setIcon(android.R.drawable.ic_menu_add)
				.setEnabled(new File(mCurrentPath).canWrite());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == OPTIONSMENU_NEWFOLDER) {
			final LayoutInflater inflater = getLayoutInflater();
			final View layout = inflater.inflate(
					R.layout.dialog_prompt,
					(ViewGroup) findViewById(R.id.EditTextDialog_layout_root));
			final TextView title = (TextView) layout
					.findViewById(R.id.EditTextDialog_Message);
			final EditText eText = (EditText) layout
					.findViewById(R.id.EditTextDialog_TextBox);

			title.setText(R.string.FileBrowserActivity_FolderName);

			final AlertDialog.Builder NewFolderDialog = new AlertDialog.Builder(
					this);

			NewFolderDialog.setView(layout);

			NewFolderDialog.setTitle(R.string.FileBrowserActivity_NewFolder);

			NewFolderDialog.setPositiveButton(R.string.Global_Button_Ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							dialog.dismiss();
							// Creates the folder under mCurrentPath and reloads so it appears; a
							// failed mkdir leaves the list unchanged with no message.
							newFolder(eText.getText().toString());
							loadList(mCurrentPath);
						}

					});
			NewFolderDialog.setNegativeButton(R.string.Global_Button_Cancel,
					null);
			NewFolderDialog.show();
			handled = true;
		}
		return handled;
	}

	/**
	 * Returns whether mkdir made the folder. An empty name resolves to the current directory
	 * itself, which exists, so the result is false.
	 */
	private boolean newFolder(final String name) {
		boolean result = false;

		try {
			final File folder = new File(mCurrentPath + "/" + name);
			// mkdir makes one level only, so a name whose parent folders are missing fails.
			result = folder.mkdir();
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
