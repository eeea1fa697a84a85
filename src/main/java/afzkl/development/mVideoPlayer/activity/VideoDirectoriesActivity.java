/*
 * Lets the user edit a ';'-separated list of video directories that arrives in the "paths" extra
 * and goes back as a "paths" result when OK is pressed. Each directory is a row in the inner
 * adapter. Rows are added from the text field, which the user can type into or fill from a folder
 * browser started for a result. Tapping a row opens a context menu whose only entry deletes it.
 * The adapter's ArrayList is handed to the framework so the edits survive configuration changes,
 * and Cancel finishes without setting any result.
 */
package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class VideoDirectoriesActivity extends ListActivity implements View.OnClickListener{

	/**
	 * Item id of the single context-menu entry; onContextItemSelected switches on it to delete a
	 * row.
	 */
	private static final int CONTEXTMENU_DELETE = 0;
	
	/**
	 * Raw ';'-separated string taken from the starting intent; it stays "" when the intent carries
	 * no extras at all.
	 */
	String valueWhenStarted = "";
	
	Button okBtn = null, cancelBtn = null;
	ImageButton addBtn = null ;
	Button browserButton =null;
	EditText addTextField = null;
	
	/**
	 * Owns the editable rows; its ArrayList is both the object retained across configuration
	 * changes and the source of the OK result.
	 */
	ListAdapter mAdapter = new ListAdapter();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preference_video_directories);
		
		addBtn = (ImageButton) this.findViewById(R.id.VideoDirectoriesActivity_AddDirButton);
		okBtn = (Button) this.findViewById(R.id.VideoDirectoriesActivity_OK_Button);
		cancelBtn = (Button) this.findViewById(R.id.VideoDirectoriesActivity_Cancel_Button);
		addTextField = (EditText) this.findViewById(R.id.VideoDirectoriesActivity_AddDirTextField);
		browserButton = (Button) this.findViewById(R.id.VideoDirectoriesActivity_BrowserButton);
		
		addBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		browserButton.setOnClickListener(this);		

		
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			valueWhenStarted = extra.getString("paths");
			// A blank incoming value is replaced by the external storage root, so the list then
			// starts with that single directory.
			if (valueWhenStarted.trim().length() == 0) {
				valueWhenStarted = Environment.getExternalStorageDirectory().getPath();
			}
		}

		// Restoring first means a list carried over a configuration change wins over the intent
		// extra, even when it was emptied. The extra is split in only when nothing was carried
		// over, e.g. "/a;/b" becomes the rows "/a" and "/b".
		restoreList();
		if (getLastNonConfigurationInstance() == null) {
			mAdapter.getData().addAll(Arrays.asList(valueWhenStarted.split(";")));
		}
		setListAdapter(mAdapter);

		getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo _menuInfo) {
				AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) _menuInfo;
				// The menu header shows the pressed path; ListView supplies AdapterContextMenuInfo
				// whose position indexes the adapter's list.
				menu.setHeaderTitle(mAdapter.getItem(menuInfo.position));
				menu.add(0, CONTEXTMENU_DELETE, 0, getString(R.string.VideoDirectoriesActivity_ContextMenu_Delete));
			}
		});		

	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands over the live list itself; restoreList in the next instance copies its elements
		// into that instance's fresh adapter.
		return mAdapter.getData();
	}
	
	private void restoreList() {
		Object data = getLastNonConfigurationInstance();
		if (data != null) {
			@SuppressWarnings({ "unchecked" })
			Collection<String> collection = (Collection<String>) data;
			mAdapter.getData().addAll(collection);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case CONTEXTMENU_DELETE:{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				// Uses the int overload of remove, so exactly the row at the pressed position is
				// dropped.
				mAdapter.getData().remove(info.position);
				mAdapter.notifyDataSetChanged();
				break;
			}
			default:
				handled = super.onContextItemSelected(item);
		}
		return handled;

	}
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// A plain tap opens the same context menu as a long press, so a row can be deleted with a
		// single tap.
		v.showContextMenu();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.VideoDirectoriesActivity_BrowserButton:{				
				Intent browser = new Intent(this, FileBrowserActivity.class);
				browser.putExtra("mode", FileBrowserActivity.SELECTION_MODE_FOLDER);
				// Request code 1 is matched in onActivityResult, which only fills the text field;
				// the chosen folder still has to be added with the add button.
				startActivityForResult(browser, 1);
				break;
			}
			case R.id.VideoDirectoriesActivity_AddDirButton:{				
				// An empty field adds nothing and shows a toast instead.
				if (addTextField.getText().length() != 0) {
					// Trimming and turning backslashes into slashes happen before the duplicate
					// check, so " C:\v " is stored as "C:/v" and then counts as a duplicate of an
					// existing "C:/v".
					String str = addTextField.getText().toString().trim().replace("\\", "/");
					if (!(mAdapter.getData().contains(str))) {
						mAdapter.getData().add(str);
						mAdapter.notifyDataSetChanged();
						addTextField.setText("");
					} else {
						// The toast quotes the field's raw text, and the field is left filled so
						// the user can edit it.
						Toast.makeText(this, getString(R.string.VideoDirectoriesActivity_Information_IsAlreadyInList, addTextField.getText().toString()), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, getString(R.string.VideoDirectoriesActivity_Information_NoPathEntered), Toast.LENGTH_SHORT).show();
				}			
				break;
			}			
			case R.id.VideoDirectoriesActivity_OK_Button:{

				String p;
				StringBuilder paths = new StringBuilder();
				// Every row gets a trailing ';', e.g. ["/a", "/b"] builds "/a;/b;", and the last
				// ';' is stripped just below to give "/a;/b".
				for (String s : mAdapter.getData()) {
					paths.append(s +";");
				}
				p = paths.toString();

				if (p.endsWith(";")) {					
					p = StringUtils.removeEnd(p, ";");
				}
				// An emptied list returns the external storage root instead of an empty string,
				// matching the fallback applied on start.
				if (p.trim().length() == 0) {
					p = Environment.getExternalStorageDirectory().getPath();
				}

				Intent newPaths = new Intent();
				newPaths.putExtra("paths", p);
				
				Toast.makeText(this, R.string.VideoDirectoriesActivity_Toast_ReloadList , Toast.LENGTH_LONG).show();
				
				// The caller reads the "paths" extra from this RESULT_OK intent.
				setResult(RESULT_OK, newPaths);
				finish();
				break;
			}			
			case R.id.VideoDirectoriesActivity_Cancel_Button:{
				// Finishing without setResult leaves the caller with RESULT_CANCELED, so the
				// original paths are kept.
				finish();
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:{
				if (resultCode == RESULT_OK) {
					// The folder browser returns its choice in the "path" extra.
					addTextField.setText(data.getExtras().getString("path"));
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the help entry that onOptionsItemSelected opens.
		menu.add(0, 0, 0, getString(R.string.Global_OptionsMenu_Help))
		.setIcon(android.R.drawable.ic_menu_help);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case 0:{
				startActivity(new Intent(this, HelpActivity.class));
				handled = true;
				break;
			}
			default:{
				handled = false;
				break;
			}
		}
		return handled;
	}
	
	
	/**
	 * A list backed by a plain ArrayList that the activity mutates directly through getData,
	 * calling notifyDataSetChanged itself after each change.
	 */
	private class ListAdapter extends BaseAdapter {
		private ArrayList<String> mPaths = new ArrayList<String>();		

	    public void setData(ArrayList<String> files) {
	    	mPaths = files;
	        notifyDataSetChanged();
	    }
	    
	    public ArrayList<String> getData() {
	    	return mPaths;
	    }
		
		public int getCount() {
			return mPaths.size();
		}

		public String getItem(int pos) {
			return mPaths.get(pos);
		}

		public long getItemId(int pos) {
			return 0;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given; the cast requires the list_item_videofolder
			// layout's root to be a TextView.
			TextView row = (TextView) convertView;
			if (row == null) {
				row = (TextView) getLayoutInflater().inflate(R.layout.list_item_videofolder, parent, false);
			}
			row.setText(getItem(pos));
			return row;
		}
		
	}

}
