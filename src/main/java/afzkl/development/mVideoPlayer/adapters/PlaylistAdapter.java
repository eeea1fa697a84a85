/*
 * Binds a PlaylistCursor to list rows in two modes: the list of playlists (LIST) and the videos
 * inside one playlist (PLAYLIST). newView picks the row layout from the cursor's type and tags it
 * with a ViewHolder. bindView reads that tag and dispatches on the same type to buildListRow or
 * buildPlaylistRow, which look up columns by name and fill the holder. Resources and strings come
 * from the held PlaylistActivity, so bindView needs registrer to have set one. getString and
 * getInt read a single column at a given row by moving the adapter's cursor.
 */
package afzkl.development.mVideoPlayer.adapters;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.activity.PlaylistActivity;
import afzkl.development.mVideoPlayer.database.PlaylistCursor;
import afzkl.development.mVideoPlayer.database.PlaylistCursor.PlaylistType;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class PlaylistAdapter extends CursorAdapter {

	private LayoutInflater mInflater;
	/**
	 * Supplies resources in bindView and strings in buildPlaylistRow; unregistrer clears it and
	 * registrer sets it again.
	 */
	private PlaylistActivity mActivity;

	public PlaylistAdapter(PlaylistActivity context, Cursor c) {
		super(context, c);
		mActivity = context;
		mInflater = LayoutInflater.from(mActivity);
	}

	public void unregistrer() {
		mActivity = null;
	}

	public void registrer(PlaylistActivity context) {
		mActivity = context;
	}

	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		Resources res = mActivity.getResources();
		// Dispatches on the same type test that newView used, so each holder is filled for the
		// layout it was built from.
		switch (((PlaylistCursor) cursor).getType()) {
			case LIST:
				buildListRow(holder, (PlaylistCursor)cursor, res);
			break;
			case PLAYLIST:
				buildPlaylistRow(holder, (PlaylistCursor)cursor, res);
			break;
		}
	}
	
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = null;
		if (((PlaylistCursor) cursor).getType() == PlaylistType.LIST) {
			v = mInflater.inflate(R.layout.list_item_playlist_list, parent,false);
			ViewHolder holder = new ViewHolder(v);
			v.setTag(holder);
		} else {
			v = mInflater.inflate(R.layout.list_item_playlist_in_playlist,parent, false);
			ViewHolder holder = new ViewHolder(v);
			v.setTag(holder);
		}
		return v;
	}
	
	
	public void buildListRow(ViewHolder holder, PlaylistCursor c, Resources res) {
		// Column indexes are looked up by name on every bind rather than cached.
		int title = c.getColumnIndex("playlist_name");
		int video_count = c.getColumnIndex("video_count");
		int folder_duration = c.getColumnIndex("folder_duration_readable");
		int color = c.getColumnIndex("color");

		holder.getTitleView().setText(c.getString(title));
		holder.getIcon().setVisibility(View.VISIBLE);
		int count = c.getInt(video_count);
		// The count both picks the plural form and fills its placeholder, and the result is parsed
		// as HTML so markup in the string is rendered.
		holder.getRow2Text1().setText(Html.fromHtml(res.getQuantityString(R.plurals.PlaylistActivity_ListView_VideoCount, count, count)));
		holder.getRow2Text2().setText(c.getString(folder_duration));
		holder.getStateIndicator().setColor(c.getInt(color), 1, true);
	}
	public void buildPlaylistRow(ViewHolder holder, PlaylistCursor c, Resources res) {
		
		int title = c.getColumnIndex("title");
		int extension = c.getColumnIndex("file_extension");
		int size = c.getColumnIndex("video_size_readable");
		int video_duration = c.getColumnIndex("video_duration_readable");
		int color = c.getColumnIndex("color");
		
		holder.getTitleView().setText(c.getString(title));
		// The duration is wrapped in <b>, so the runtime label followed by a value such as 1:30:00
		// renders with only the value in bold.
		holder.getRow2Text1().setText(Html.fromHtml(mActivity.getString(R.string.PlaylistActivity_ListView_Runtime) + " <b>" + c.getString(video_duration)+ "</b>"), TextView.BufferType.SPANNABLE);
		// Joins extension and readable size, e.g. "mkv | 700 MB".
		holder.getRow2Text2().setText(c.getString(extension) + " | " + c.getString(size));
		holder.getStateIndicator().setColor(c.getInt(color), 1, true);
	}
	
	
	
	//Database related methods
	public String getString(String Column, int position) {
		String string;
		Cursor c = getCursor();
		string = "";
		try {
			// Moves the shared cursor itself, so later reads start from this row; any exception,
			// such as an unknown column, is printed and "" is returned.
			c.moveToPosition(position);
			string = c.getString(c.getColumnIndex(Column));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return string;
	}
	
	public int getInt(String Column, int position) {
		Cursor c = getCursor();
		// Stays 0 when the move or the read throws.
		int i = 0;
		try {
			c.moveToPosition(position);
			i = c.getInt(c.getColumnIndex(Column));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}
	
	public PlaylistType getType() {
		return ((PlaylistCursor) getCursor()).getType();
	}
	

}
