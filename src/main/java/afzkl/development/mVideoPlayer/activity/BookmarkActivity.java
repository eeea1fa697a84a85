package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.classes.VideoFileUtils;
import afzkl.development.mVideoPlayer.view.DnDListView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class BookmarkActivity extends Activity implements View.OnClickListener {
	/** Bundle Constants **/
	public static final String INTENT_EXTRA_VIDEO_PATH = "video_path";
	public static final String INTENT_RESULT_POSITION = "position";
	public static final String INTENT_EXTRA_CURRENT_POSITION = "current_position";
	
	/** Options Menu identifiers **/
	private static final int OPTIONSMENU_DELETE_ALL = 0;
	private static final int OPTIONSMENU_IMPORT = 1;
	private static final int OPTIONSMENU_EXPORT = 2;
	
	/** Context Menu identifiers **/
	private static final int CONTEXTMENU_DELETE = 0;
	private static final int CONTEXTMENU_EDIT = 1;
	private static final int CONTEXTMENU_MOVE_UP = 2;
	private static final int CONTEXTMENU_MOVE_DOWN = 3;
	
	/** References to the UI **/
	private ImageButton mTitleHomeButton; // Home button
	private TextView mHeaderAddBookmark; // 'Add Bookmark' header
	private TextView mHeaderBookmarks; // 'Bookmarks' header
	private EditText mTimeField; // edit text for the time
	private EditText mLabelField; // edit text for the label
	private Button mAddSaveButton; // add/save button
	private Button mCancelButton; // cancel button
	private DnDListView mBookmarkList; // bookmark listview
	private TextView mEmpty; // empty view
	
	/** Other **/
	private BookmarkAdapter mAdapter; // bookmark list adapter
	private String mVideoPath; // path of the video
	private int mPlayPosition; // position when bookmark was launched
	private boolean mKeepBookmarkFile = false; // the bookmark file exists but could not be read
	
	/** Save Some data on orientation change **/
	private static class RotationDump {
		public Bookmark editBookmark = null;
		public ArrayList<Bookmark> bookmarkList = null;
		public boolean keepBookmarkFile = false;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// Create activity
    	getWindow().setFormat(PixelFormat.RGBA_8888);    	
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_bookmarks);
        setUpViews();
        init(getIntent());
        // Must run after setUpViews and init, because it uses the views and relies on mVideoPath
        // and mPlayPosition being set.
        restoreActivityState();
    }
    
    /**
     * Retains the edited bookmark and the bookmark list
     * across a configuration change
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	RotationDump dump = new RotationDump();
    	// The save button's tag holds the bookmark being edited and is null in add mode; that tag
    	// is the whole edit state carried across the rotation.
    	dump.editBookmark = (Bookmark) mAddSaveButton.getTag();
    	// The list is passed by reference; the new adapter made in restoreActivityState wraps this
    	// same list object.
    	dump.bookmarkList = mAdapter.getList();
    	dump.keepBookmarkFile = mKeepBookmarkFile;
    	return dump;
    }
	
    /**
     * Restores the dumps / or if fresh start
     * lists bookmarks from file
     */
    private void restoreActivityState() {
    	// Non-null only when the activity is recreated after a configuration change and
    	// onRetainNonConfigurationInstance returned a RotationDump.
    	RotationDump data = (RotationDump) this.getLastNonConfigurationInstance();
    	
    	// Not a restart? load from file
    	if(data == null) {
    		// Fill bookmark list
    		File file = VideoFileUtils.getBookmarkFile(mVideoPath);
    		// With no bookmark file, the empty adapter from setUpViews stays in place.
    		if(file != null) {
    			ArrayList<Bookmark> bookmarks = parseBookmarks(file.getPath());
    			// A file that can't be read keeps the empty adapter, and onPause leaves the file as
    			// it is.
    			mKeepBookmarkFile = bookmarks == null;
    			if(!mKeepBookmarkFile) {
    				mAdapter = new BookmarkAdapter(bookmarks);
    				mBookmarkList.setAdapter(mAdapter);
    			}
    		}
    		
    		// set the time field
    		mTimeField.setText(VideoFileUtils.formatDuration(mPlayPosition));
    	}
    	// is a restart, restore old state
    	else {
    		// Create new adapter and set old bookmarks
    		mAdapter = new BookmarkAdapter(data.bookmarkList);
    		mBookmarkList.setAdapter(mAdapter);
    		mKeepBookmarkFile = data.keepBookmarkFile;
    		
    		// Set the add / edit state
    		if(data.editBookmark != null) {
    			Bookmark b = data.editBookmark;
    			
    			mHeaderAddBookmark.setText(R.string.BookmarkActivity_Header_EditBookmark);
    			mTimeField.setText(b.getPositionString());
    			mLabelField.setText(b.getLabel());
    			mAddSaveButton.setText(R.string.Global_Button_Save);
    			mCancelButton.setEnabled(true);
    			mAddSaveButton.setTag(b);
    		}
    	}
    }
    
    /**
     * Saves the bookmark list
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	// Runs on every pause, unless the file could not be read. An empty list deletes the bookmark
    	// file instead of writing it.
    	if(!mKeepBookmarkFile)
    		saveBookmarks(VideoFileUtils.getBookmarkPath(mVideoPath));
    }
    
    /**
     * On activity result, gets the file path chosen and
     * concatenates the resulting list with the current one.
     * (Used for import)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(requestCode == 100 && resultCode == RESULT_OK) {
    		// Imported bookmarks are appended after the current ones and duplicates are kept. The
    		// list is changed directly, so the adapter must be notified by hand.
    		ArrayList<Bookmark> bookmarks = parseBookmarks(data.getStringExtra("path"));
    		if(bookmarks != null) {
    			mAdapter.getList().addAll(bookmarks);
    			mAdapter.notifyDataSetChanged();
    		}
    	}
    }
	
	/**
	 * Loads references for the UI
	 * and sets up onClickListeners where necessary
	 * adapter, contextmenu, etc
	 */
    private void setUpViews() {
    	getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    	
    	// texts / etc
    	mTitleHomeButton = (ImageButton) findViewById(R.id.BookmarkActivity_Title_Home);
    	mHeaderAddBookmark = (TextView) findViewById(R.id.BookmarkActivity_Header_AddBookmark);
    	mHeaderBookmarks = (TextView) findViewById(R.id.BookmarkActivity_Header_Bookmarks);
    	
    	// fields
    	mTimeField = (EditText) findViewById(R.id.BookmarkActivity_Field_Time);
    	mLabelField = (EditText) findViewById(R.id.BookmarkActivity_Field_Label);
    	
    	// buttons
    	mAddSaveButton = (Button) findViewById(R.id.BookmarkActivity_AddSaveButton);
    	mCancelButton = (Button) findViewById(R.id.BookmarkActivity_CancelButton);
    	
    	// list and emptyView
    	mBookmarkList = (DnDListView) findViewById(R.id.BookmarkActivity_ListView);
    	mEmpty = (TextView) findViewById(R.id.BookmarkActivity_EmptyView);
    	// The empty view is shown while the adapter has no items.
    	mBookmarkList.setEmptyView(mEmpty);
    	
    	// disable cancel until edit visible
    	mCancelButton.setEnabled(false);
    	
    	// set onclicklisteners
    	mAddSaveButton.setOnClickListener(this);
    	mCancelButton.setOnClickListener(this);
    	mTitleHomeButton.setOnClickListener(this);
    	
    	// init the list adapter
    	mAdapter = new BookmarkAdapter();
    	mBookmarkList.setAdapter(mAdapter);
    	
    	// set listviews listeners
    	mBookmarkList.setOnCreateContextMenuListener(mContextMenuListener);
    	mBookmarkList.setOnItemClickListener(mClickListener);
    	mBookmarkList.setDropListener(mDropListener);
    	    	
		mBookmarkList.setDragBackgroundColor(getResources().getColor(R.color.background_sidebar_dark));
    
    }
    
    /**
     * Initiate some data from the intent
     * that launched this activity
     */
    private void init(Intent intent) {
    	if(intent.getExtras() != null) {
    		mVideoPath = intent.getStringExtra(INTENT_EXTRA_VIDEO_PATH);
    		// The position is in milliseconds and defaults to 0. Without extras, mVideoPath stays
    		// null.
    		mPlayPosition = intent.getIntExtra(INTENT_EXTRA_CURRENT_POSITION, 0);
    	}
    	
    }
    
    /**
     * OnCreateContextMenuListener implementation
     * Creates a menu when longclicking on list item
     * allowing editing and removing
     */
    private View.OnCreateContextMenuListener mContextMenuListener = new View.OnCreateContextMenuListener() {
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
			// menu header with item info
			menu.setHeaderTitle(mAdapter.getItem(info.position).getPositionString());
			menu.setHeaderIcon(R.drawable.ic_dialog_time);
			
			// items of the menu
			menu.add(0, CONTEXTMENU_EDIT, 0, R.string.BookmarkActivity_ContextMenu_Edit);
			menu.add(0, CONTEXTMENU_DELETE, 0, R.string.BookmarkActivity_ContextMenu_Delete);
		}
    };
    
    /**
     * OnItemClickListener implementation
     * When an item is clicked, a result is sent back
     * to the main activity to position itself
     */
    private AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Set the result to the main activity
			// and finish the activity
			setResult(RESULT_OK, new Intent().putExtra(INTENT_RESULT_POSITION, mAdapter.getItem(position).getPosition()));
			finish();
		}
	};
	
	/**
	 * DnDListView's DropListener implementation
	 * On an item drop, adjusted the bookmark accordingly in the list
	 */
	private DnDListView.DropListener mDropListener = new DnDListView.DropListener() {

		public void drop(int from, int to) {
			Bookmark item = mAdapter.getItem(from);

			// Removal is by identity, so `to` is applied to the list after the item has been taken
			// out.
			mAdapter.remove(item);
			mAdapter.add(to, item);
		}
	};
	
	/**
	 * Parses the bookmarks and returns the list provided
	 * on succesful parse
	 * @param bookmarkPath 
	 * @return list of parsed bookmarks, or null when the file can't be read
	 */
	private ArrayList<BookmarkActivity.Bookmark> parseBookmarks(String bookmarkPath) {
		String bookmarkFile = "";
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
		// Pattern: position;label per line
		Pattern pattern = Pattern.compile("(\\d+);(.*)");
		try {
			bookmarkFile = FileUtils.readFileToString(new File(bookmarkPath));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		// Match the pattern to get position on first group, label on second
		Matcher matcher = pattern.matcher(bookmarkFile);
		
		// loop through all matches and add them to a new bookmark item
    	while (matcher.find()) {
    		try {
				// Digit runs too large for an int throw NumberFormatException; that match is
				// skipped and parsing continues.
				bookmarks.add(new Bookmark(matcher.group(2), (Integer.parseInt(matcher.group(1)))));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
    	}
    	
    	return bookmarks;
	}
	
	/**
	 * Saves the current bookmark list
	 * @param bookmarkPath path of the bookmark file to save to
	 * @return false when writing the file failed
	 */
	private boolean saveBookmarks(String bookmarkPath) {
		if(!mAdapter.isEmpty()) {
			StringBuilder text = new StringBuilder();
			for(Bookmark b : mAdapter.getList()) {
				// Writes one "position;label" line per bookmark, with the position in
				// milliseconds, so parseBookmarks can read it back.
				text.append((b.getPosition() + ";" + b.getLabel() + "\n"));
			}
			
			// trim drops the trailing newline after the last entry.
			String content = text.toString().trim();
			
			try {
				// A null encoding makes commons-io use the platform default charset.
				FileUtils.writeStringToFile(new File(bookmarkPath), content, (String) null);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		// if the file exists in the first place, delete it
		else {
			// Deleting the file keeps a cleared list from reloading stale bookmarks on the next
			// start.
			if(new File(bookmarkPath).exists())
				try {
					new File(bookmarkPath).delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return true;
	}
	

	/**
	 * Validates the time field times format
	 * hh:mm:ss or mm:ss
	 * @param position string of the time
	 * @return result of validation
	 */
	private boolean isValidFormat(String position) {
		// Define pattern and match it
		Pattern pattern = Pattern.compile("^((\\d{2}):)?(\\d{2}):(\\d{2})$");
		Matcher matcher = pattern.matcher(position.trim());
		// init result
		boolean result = false;
		int hr = 0, min = 0, sec = 0;
		
		if(matcher.find()) {
			// Hours are optional and default to 0.
			if(matcher.group(2) != null)
				hr = Integer.parseInt(matcher.group(2));

			min = Integer.parseInt(matcher.group(3));
			sec = Integer.parseInt(matcher.group(4));
			
			if(hr < 24 && min < 60 && sec < 60)
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Parse the time field string to actual playable time
	 * @param position time string
	 * @return Millisecond integer
	 */
	private int parseTimeString(String position) {
		// Define pattern and match it
		Pattern pattern = Pattern.compile("((\\d{2}):)?(\\d{2}):(\\d{2})");
		Matcher matcher = pattern.matcher(position.trim());
		
		int millis = 0, hr = 0, min = 0, sec = 0;
		
		if(matcher.find()) {			
			if(matcher.group(2) != null)
				hr = Integer.parseInt(matcher.group(2));

			min = Integer.parseInt(matcher.group(3));
			sec = Integer.parseInt(matcher.group(4));
			
			// Example: "01:02:03" -> 3600000 + 120000 + 3000 = 3723000 ms. "02:03" -> 123000 ms.
			// 23:59:59 gives 86399000, well within int range.
			millis = (hr * 3600 * 1000) + (min * 60 * 1000) + sec * 1000;
		}
		
		return millis;
	}
	
	/**
	 * OnClickListener implementation
	 * Handles the buttons clicks
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.BookmarkActivity_Title_Home:
			this.finish();
			break;
		case R.id.BookmarkActivity_AddSaveButton: {
			Button b = (Button) v;
			
			// Is the button to add a new bookmark (on default form)
			if(b.getText().toString().equals(getString(R.string.Global_Button_Add))) {
				// Get the time string
				String position = mTimeField.getText().toString();
				
				// if not in the right format, show an error
				if(!isValidFormat(position)) {
					Toast.makeText(this, R.string.BookmarkActivity_Error_BadFormat, Toast.LENGTH_LONG).show();
					return;
				}
				
				// all okay, parse the time
				int bookmarkTime = parseTimeString(position);
				
				// Add the bookmark to list
				mAdapter.add(new Bookmark(mLabelField.getText().toString().trim(), bookmarkTime));
				
				// saved!
				Toast.makeText(this, R.string.BookmarkActivity_Info_Saved, Toast.LENGTH_SHORT).show();
			}
			// nope, edit mode
			else {
				// Get the bookmark that is stored in the button's tag
				Bookmark bookmark = (Bookmark) mAddSaveButton.getTag();
				
				if(bookmark != null) {
					// Get the time string
					String position = mTimeField.getText().toString();
					
					// if not in the right format, show an error
					if(!isValidFormat(position)) {
						Toast.makeText(this, R.string.BookmarkActivity_Error_BadFormat, Toast.LENGTH_LONG).show();
						return;
					}
					
					// all okay, parse the time
					int bookmarkTime = parseTimeString(position);
					
					// set the new times and label
					bookmark.setLabel(mLabelField.getText().toString().trim());
					// The bookmark is the same object held in the list, so it is changed in place;
					// notifyDataSetChanged below refreshes the rows.
					bookmark.setPosition(bookmarkTime);
					
					// update adapter
					mAdapter.notifyDataSetChanged();
					
					// saved!
					Toast.makeText(this, R.string.BookmarkActivity_Info_Saved, Toast.LENGTH_SHORT).show();
					
					// clear the cancel - restore the add state
					mCancelButton.performClick();
				}
			}
		}
			break;
		case R.id.BookmarkActivity_CancelButton:
			// Cancel was pressed, restore default add state
			
			// Restore texts, fields and buttons
			mHeaderAddBookmark.setText(R.string.BookmarkActivity_Header_AddBookmark);
			mTimeField.setText("");
			mLabelField.setText("");
			mAddSaveButton.setText(R.string.Global_Button_Add);
			mCancelButton.setEnabled(false);
			// A null tag marks add mode for onRetainNonConfigurationInstance.
			mAddSaveButton.setTag(null);
			break;
		}
	}
	
	/**
	 * On contextitem selected, just local bookmark modifying.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = menuInfo.position;
		switch(item.getItemId()) {
		case CONTEXTMENU_DELETE:
			// delete a single item; deleting the one being edited ends the edit
			if(mAdapter.getItem(position) == mAddSaveButton.getTag())
				mCancelButton.performClick();
			mAdapter.remove(menuInfo.position);
			return true;
		case CONTEXTMENU_EDIT: {
			// tag the bookmark to save button as original variable
			Bookmark bookmark = mAdapter.getItem(position);
			
			// Set add/update header, set bookmark fields
			// change text and enable cancel button.
			mHeaderAddBookmark.setText(R.string.BookmarkActivity_Header_EditBookmark);
			mTimeField.setText(bookmark.getPositionString());
			mLabelField.setText(bookmark.getLabel());
			mAddSaveButton.setText(R.string.Global_Button_Save);
			mCancelButton.setEnabled(true);
			mAddSaveButton.setTag(bookmark);
			
			return true;
		}
		case CONTEXTMENU_MOVE_UP: {
			// get the bookmark at the position, remove it and readd it
			// one index up
			Bookmark bookmark = mAdapter.getItem(position);
			// Bookmark does not override equals, so this removes this exact object, even when
			// another bookmark has the same label and position.
			mAdapter.remove(bookmark);
			mAdapter.add(position - 1, bookmark);
			
			return true;
		}
		case CONTEXTMENU_MOVE_DOWN: {
			// get the bookmark at the position, remove it and readd it
			// one index down
			Bookmark bookmark = mAdapter.getItem(position);
			mAdapter.remove(bookmark);
			mAdapter.add(position + 1, bookmark);
			
			return true;
		}
		default:
			return false;
		}
	}
	
	/**
	 * On item selected from the options menu
	 * Item clear all
	 * Item load from
	 * Item save to
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case OPTIONSMENU_DELETE_ALL:
			// clear adapter
			mAdapter.clear();
			break;
		case OPTIONSMENU_IMPORT: {
			// load bookmarks from a chosen file
			Intent intent = new Intent(this, FileBrowserActivity.class);
			intent.putExtra("mode", FileBrowserActivity.SELECTION_MODE_FILE);
			intent.putExtra("filter", new String[]{".bkm"});
			this.startActivityForResult(intent, 100);
			break;
		}
		case OPTIONSMENU_EXPORT: {
			// export the bookmarks to external storage
			String name = FilenameUtils.getBaseName(mVideoPath) + "_bookmarks";
			File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + name + ".bkm");
			if(saveBookmarks(file.getPath()))
				Toast.makeText(this, getString(R.string.BookmarkActivity_Info_SavedAs, file.getPath()), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, R.string.Global_Error_TryAgain, Toast.LENGTH_LONG).show();
			break;
		}
		}
		
		return false;
	}
	
	/**
	 * On preparing the options menu,
	 * add items and disable items that require a non
	 * empty adapter
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		menu.add(0, OPTIONSMENU_DELETE_ALL, 0, R.string.Global_OptionsMenu_DeleteAll).setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, OPTIONSMENU_IMPORT, 0, R.string.Global_OptionsMenu_Import).setIcon(android.R.drawable.ic_menu_set_as);
		// Export is disabled for an empty list because saveBookmarks would delete the target
		// instead of writing it.
		menu.add(0, OPTIONSMENU_EXPORT, 0, R.string.Global_OptionsMenu_Export).setIcon(android.R.drawable.ic_menu_save).setEnabled(!mAdapter.isEmpty());
		return true;
	}
	
	
	/**
	 * Represents a bookmark
	 * Stores the label, position and positionstring
	 */
    private static class Bookmark {
    	private String mLabel = "";
    	private String mPositionString= "";
    	private int mPosition = 0;
    	
        public Bookmark(String label, int position) {
        	mLabel = label;
        	// The formatted string is recomputed whenever the position changes, so the two stay
        	// consistent.
        	mPosition = position;
        	mPositionString = VideoFileUtils.formatDuration(mPosition);
        }

        public String getLabel() {
			return mLabel;
		}

		public void setLabel(String label) {
			this.mLabel = label;
		}

		public int getPosition() {
			return mPosition;
		}

		public String getPositionString() {
			return mPositionString;
		}
		
		public void setPosition(int position) {
			this.mPosition = position;
			this.mPositionString = VideoFileUtils.formatDuration(mPosition);
		}
    }
    
    /**
     * Standard custom adapter
     * Holds the data and returns a view for the bookmark
     * the view holds the bookmark position and label
     * The adapter also updates the bookmark count in the header
     */
    private class BookmarkAdapter extends BaseAdapter {
    	private ArrayList<Bookmark> mList;
    	private LayoutInflater mInflater;
		
		public BookmarkAdapter() {
			mList = new ArrayList<Bookmark>();
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * The list is used as given, not copied.
		 */
		public BookmarkAdapter(ArrayList<Bookmark> list) {
			mList = list;
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.notifyDataSetChanged();
		}
    	
		public void add(Bookmark bookmark) {
			mList.add(bookmark);
			this.notifyDataSetChanged();
		}
		
		public void add(int location, Bookmark bookmark) {
			mList.add(location, bookmark);
			this.notifyDataSetChanged();
		}
		
		public void remove(int position) {
			mList.remove(position);
			this.notifyDataSetChanged();
		}
		
		public void remove(Bookmark bookmark) {
			mList.remove(bookmark);
			this.notifyDataSetChanged();
		}
		
		public void clear() {
			mList.clear();
			this.notifyDataSetChanged();
		}
		
		public boolean isEmpty() {
			return mList.isEmpty();
		}
		
		public ArrayList<Bookmark> getList() {
			return mList;
		}

		public int getCount() {
			return mList.size();
		}

		public Bookmark getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View oldView, ViewGroup parent) {
			View row = oldView;
			
			Bookmark bookmark = getItem(position);
			
			if(row == null)
				row = mInflater.inflate(R.layout.list_item_bookmark, null);
			
			TextView title = (TextView) row.findViewById(R.id.BookmarkActivity_RowTitle);
			TextView caption = (TextView) row.findViewById(R.id.BookmarkActivity_RowCaption);
			
			// if the bookmark has a label, set the title to label
			// caption to position - else set title to position only
			// hide caption.
			if(!bookmark.getLabel().equals("")) {
				title.setText(bookmark.getLabel());
				caption.setText(bookmark.getPositionString());
				// Rows are recycled, so the caption's visibility must be reset here; a reused row
				// may still have it GONE.
				caption.setVisibility(View.VISIBLE);
			}
			else {
				title.setText(bookmark.getPositionString());
				caption.setVisibility(View.GONE);
			}
			
			return row;
		}
		
		/**
		 * Every mutator calls this, so the header count always matches the list size; the
		 * constructor calls it too, so the count shows as soon as an adapter is created.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			mHeaderBookmarks.setText(getString(R.string.BookmarkActivity_Header_Bookmarks) + " (" + mList.size() + ")");
		}
    }
}
