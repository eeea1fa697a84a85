/*
 * Binds a VideoCursor to rows for either a folder list or a video list. The fill method follows
 * the cursor's type, while the row layout follows the list style read from ThemeUtils when the
 * adapter is built. Column indexes are cached in the protected fields by updateCursorColumns,
 * which runs in the constructor and in changeCursor before the cursor is swapped. Images go
 * through the shared BaseImageLoader, and folder rows in thumbnail style need it to be a
 * ThumbnailLoader. Resume progress is shown only if the "resume_videoplayback" preference was on
 * at construction.
 */
package afzkl.development.mVideoPlayer.adapters;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.classes.ThemeUtils;
import afzkl.development.mVideoPlayer.database.VideoCursor;
import afzkl.development.mVideoPlayer.drawable.CircleDrawable;
import afzkl.development.mVideoPlayer.imageloader.BaseImageLoader;
import afzkl.development.mVideoPlayer.imageloader.ThumbnailLoader;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

/*This cursor adapter handles both types of video lists, folder and video.
 * It provides a holder for the views and binds the appropriate cursor to it.
 * 
 */
public class VideoListAdapter extends CursorAdapter{
	
	/**
	 * Cached column indexes of the current cursor; a folder cursor sets only some of them, and the
	 * rest keep whatever an earlier video cursor set, or 0.
	 */
	protected int title;
	protected int duration;
	protected int subtitle;
	protected int watched;
	protected int extension;
	protected int resume; 
	protected int duration_string;
	protected int resume_string;
	protected int size_string;
	protected int is_supported;
	protected int folder;
	protected int video_count;
	
	private LayoutInflater mInflater;
	/**
	 * Read once in the constructor, so a later change to the preference does not reach an existing
	 * adapter.
	 */
	private boolean resumePlaybackEnabled = true;
	private BaseImageLoader mImageLoader;
	private int listStyle = ThemeUtils.listStyle;
	private int subAvailable;
	private int subNotAvailable;
	
	public VideoListAdapter(Context context, VideoCursor c, BaseImageLoader imageLoader) {
		super(context, c);
		resumePlaybackEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("resume_videoplayback", true);
		mInflater = LayoutInflater.from(context);
		mImageLoader = imageLoader;
		Resources r = context.getResources();
		// Subtitle text colors for video rows; folder rows always use the available color for
		// their count line.
		subAvailable = r.getColor(R.color.video_list_subtitle_available_dark);
		subNotAvailable = r.getColor(R.color.video_list_subtitle_not_available_dark);
		updateCursorColumns(c);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		Resources res = context.getResources();
		switch (((VideoCursor) cursor).getCursorType()) {
		case FOLDERLIST:
			buildFolderRow(holder, res, (VideoCursor)cursor);
		break;
		case VIDEOLIST:
			buildVideoRow(holder, res, (VideoCursor)cursor);
		break;
		}
	}

	

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = null;
		
		// Both cursor types share one layout per style, so only the style chooses what to inflate.
		if(listStyle == ThemeUtils.ListStyle.CLEAN_SIMPLE) {
			v = mInflater.inflate(R.layout.list_item_videolist_simple, parent, false);
			ViewHolder holder = new ViewHolder(v);
			v.setTag(holder);
		}
		else if(listStyle == ThemeUtils.ListStyle.THUMBNAILS) {
			v = mInflater.inflate(R.layout.list_item_videolist_thumbs, parent, false);
			ViewHolder holder = new ViewHolder(v);
			v.setTag(holder);
		}
		else if (listStyle == ThemeUtils.ListStyle.POSTERS) {
			v = mInflater.inflate(R.layout.list_item_videolist_posters, parent,false);
			ViewHolder holder = new ViewHolder(v);
			v.setTag(holder);
		}

		return v;
	}
	
	private void buildVideoRow(ViewHolder holder, Resources res, VideoCursor c) {
		holder.getTitleView().setText(c.getString(title));
		// "path" is looked up by name on each bind instead of being cached with the other indexes.
		String path = c.getString(c.getColumnIndex("path"));
		boolean supported = false;
		switch (listStyle) {
		// Posters load for every row, while thumbnails load only when is_playback_supported is 1
		// and otherwise show the loader's placeholder bitmap.
		case ThemeUtils.ListStyle.POSTERS:{ //Posters
			ImageView poster = holder.getPosterView();
			poster.setVisibility(View.VISIBLE);
			mImageLoader.loadImage(path, poster);
			break;
		}
		case ThemeUtils.ListStyle.THUMBNAILS:{ //Thumbnails
			if (c.getInt(is_supported) == 1) {
				supported = true;
			}
			ImageView thumb = holder.getPosterView();
			thumb.setVisibility(View.VISIBLE);
			if(supported){
				mImageLoader.loadImage(path, thumb);
			}
			else{
				thumb.setImageBitmap(mImageLoader.getTemporaryBitmap());				
			}
			break;
		}
		}
		holder.getRow2Text1().setText(c.getString(duration_string));

		if (c.getInt(subtitle) == 1) {
			holder.getRow2Text2().setTextColor(subAvailable);
			holder.getRow2Text2().setText(R.string.VideoListActivity_ListView_SubtitleYes);
		} else {
			holder.getRow2Text2().setTextColor(subNotAvailable);
			holder.getRow2Text2().setText(R.string.VideoListActivity_ListView_SubtitleNo);
		}

		// A watched mark takes precedence over any resume position; resume is shown only when
		// enabled and the stored position is above 0.
		if (c.getInt(watched) == 1) {
			holder.getIcon().setImageDrawable(new CircleDrawable(res, CircleDrawable.ArcColors.BLUE));
			holder.getRow3().setText(R.string.VideoListActivity_ListView_MarkedWatched);
		} else {
			if (resumePlaybackEnabled && c.getInt(resume) > 0) {
				// Arc progress is resume over duration in float, e.g. 30000 / 120000 gives 0.25;
				// integer division would give 0.
				holder.getIcon().setImageDrawable(new CircleDrawable(res, CircleDrawable.ArcColors.ORANGE).setArcProgress((float)c.getInt(resume) / (float)c.getInt(duration)));
				holder.getRow3().setText(res.getString(R.string.VideoListActivity_ListView_Resume) + " " + c.getString(resume_string));
			} else {
				holder.getIcon().setImageDrawable(new CircleDrawable(res, CircleDrawable.ArcColors.GREEN));
				holder.getRow3().setText(R.string.VideoListActivity_ListView_PlayFromBeginning);
			}
		}
		holder.getRow4().setText(c.getString(extension) + " | " + c.getString(size_string));
		// Row4 is made visible explicitly on every video bind.
		holder.getRow4().setVisibility(View.VISIBLE);
	}
	
	private void buildFolderRow(ViewHolder holder, Resources res, VideoCursor c) {
		holder.getTitleView().setText(c.getString(title));
		String folderPath = c.getString(folder);
		boolean supported = false;
		
		switch (listStyle) {
		case ThemeUtils.ListStyle.POSTERS:{ //Posters
			ImageView poster = holder.getPosterView();
			poster.setVisibility(View.VISIBLE);
			mImageLoader.loadImage(folderPath, poster);
			break;
		}
		case ThemeUtils.ListStyle.THUMBNAILS:{ //Thumbnails
			if (c.getInt(is_supported) == 1) {
				supported = true;
			}
			ImageView thumb = holder.getPosterView();
			thumb.setVisibility(View.VISIBLE);
			if(supported){
				String filePath = c.getString(c.getColumnIndex("path"));
				// Passes both the row's file path and its folder path to the loader, along with
				// the target view.
				mImageLoader.loadImage(filePath, folderPath, thumb);
			}
			else{
				// The cast requires the loader to be a ThumbnailLoader whenever the thumbnails
				// style shows folder rows.
				thumb.setImageBitmap(((ThumbnailLoader)mImageLoader).getTemporaryBitmapFolder());
			}
			break;
		}
		}
		holder.getRow2Text1().setText(c.getString(duration_string));

		holder.getRow2Text2().setTextColor(subAvailable);
		// The video count selects the plural form and fills it, e.g. 3 picks the plural text with
		// "3".
		holder.getRow2Text2().setText(res.getQuantityString(R.plurals.VideoListActivity_ListView_VideoCount, c.getInt(video_count), c.getInt(video_count)));

		// Row3 shows the full folder path, while the title shows folder_name.
		holder.getRow3().setText(c.getString(folder));
		holder.getRow4().setText(res.getString(R.string.VideoListActivity_ListView_Folder) + " | " + c.getString(size_string));
	}

	//Database related methods
	public String getString(String Column, int position) {
		String string;
		Cursor c = getCursor();
		string = "";
		try {
			// Same behavior as getString in PlaylistAdapter: it moves the shared cursor and
			// returns "" if anything throws.
			c.moveToPosition(position);
			string = c.getString(c.getColumnIndex(Column));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return string;
	}

	public int getInt(String Column, int position) {
		Cursor c = getCursor();
		int i = 0;
		try {
			c.moveToPosition(position);
			i = c.getInt(c.getColumnIndex(Column));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}
	
	public VideoCursor.Type getType() {
		return ((VideoCursor)getCursor()).getCursorType();
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		// Indexes are updated before super.changeCursor, which swaps the cursor and can refresh
		// the list, so rows bound afterward read the new cursor's columns.
		updateCursorColumns((VideoCursor)cursor);
		super.changeCursor(cursor);
	}
	private void updateCursorColumns(VideoCursor c) {
		// A null cursor leaves the old indexes in place.
		if (c != null) {
			switch (c.getCursorType()) {
			case FOLDERLIST:
				folder = c.getColumnIndex("folder");
				title = c.getColumnIndex("folder_name");
				size_string = c.getColumnIndex("folder_size_readable");
				video_count = c.getColumnIndex("video_count");
				duration_string = c.getColumnIndex("folder_duration_readable");
				is_supported = c.getColumnIndex("is_playback_supported");
				break;
			case VIDEOLIST:
				title = c.getColumnIndex("title");
				extension = c.getColumnIndex("file_extension");
				subtitle = c.getColumnIndex("has_subtitle");
				watched = c.getColumnIndex("marked_watched");
				duration = c.getColumnIndex("duration");
				resume = c.getColumnIndex("resume_position");
				resume_string = c.getColumnIndex("video_resume_readable");
				size_string = c.getColumnIndex("video_size_readable");
				duration_string = c.getColumnIndex("video_duration_readable");
				is_supported = c.getColumnIndex("is_playback_supported");
				break;
			}
		}
	}
}
