/*
 * Shows a dialog describing one video file, given its path. The constructor inflates the layout,
 * adds a Close button whose clicks come back to onClick, sets the title and binds the views, then
 * calls LoadData to fill them. Name, folder, size and modification time come from the file itself.
 * Duration, MIME type and thumbnail come from the MediaStore video row whose data column equals
 * the path, looked up first in external and then in internal storage. With no such row, duration
 * and type show the "no information" string and the thumbnail and its divider are hidden.
 */
package afzkl.development.mVideoPlayer.dialog;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.classes.VideoFileUtils;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MediaDialog extends AlertDialog implements DialogInterface.OnClickListener{
	
	// Layout
	private TextView NameView;
	private TextView LocationView;
	private TextView SizeView;
	private TextView ModifiedView;
	private TextView DurationView;
	private TextView MimeTypeView;
	private ImageView ThumbnailView;
	private View DividerView;
	
	private String mFilePath = "";
	
	/**
	 * Used for string resources and the content resolver; it must be assigned before LoadData
	 * runs.
	 */
	private Context mContext;
	
	public MediaDialog(Context context, String Path) {
		super(context);
		
		mFilePath = Path;
		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
	              Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_mediainfo, null);
		setView(layout);
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.Global_Button_Close), this);
		
		setTitle(getTitle(mFilePath));
		setIcon(android.R.drawable.ic_dialog_info);
		
		NameView = (TextView)layout.findViewById(R.id.MediaDialog_NameText);
		LocationView = (TextView)layout.findViewById(R.id.MediaDialog_LocationText);
		SizeView = (TextView)layout.findViewById(R.id.MediaDialog_SizeText);
		ModifiedView = (TextView)layout.findViewById(R.id.MediaDialog_ModifiedText);
		DurationView = (TextView)layout.findViewById(R.id.MediaDialog_DurationText);
		MimeTypeView = (TextView)layout.findViewById(R.id.MediaDialog_TypeText);
		ThumbnailView = (ImageView)layout.findViewById(R.id.MediaDialog_Tumbnail);
		DividerView = layout.findViewById(R.id.MediaDialog_Divider);
		
		// Runs last because LoadData writes into the views bound just above.
		LoadData(mFilePath);
	}
	
	@Override
	protected void onCreate(Bundle savedInstaceState) {
		super.onCreate(savedInstaceState);
	}
	
    private void LoadData(String Path) {
    	File video = new File(Path);
    	
    	// Uses the default pattern and locale, so the modification time reads in the device's
    	// usual date and time style.
    	SimpleDateFormat sdf = new SimpleDateFormat();
    	
    	
    	// Get the Duration and MimeType from MediaStore.Video.
    	String 		Duration 	= mContext.getString(R.string.Global_Information_NoInformationFound);
    	String		MimeType  	= mContext.getString(R.string.Global_Information_NoInformationFound);
    	Bitmap		Thumbnail	= null;
    	
    	// Gives either null or a cursor with at least one row, which this method must close.
    	Cursor mCursor = getInfoFromMediaProvider();
    	
    	if (mCursor != null) {
			mCursor.moveToFirst();
			
			int d_column = mCursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
			int m_column = mCursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
			
			Duration 	= formatDuration( mCursor.getInt(d_column) );
			MimeType	= mCursor.getString(m_column);
			
			// Read before the cursor is closed, because getThumbnail takes the row's _ID from it.
			Thumbnail   = getThumbnail(mContext, mCursor);
			mCursor.close();
    	}
    	
    	// Set the UI
        NameView.setText(video.getName());
        LocationView.setText(video.getParent());
		SizeView.setText(VideoFileUtils.fileSizeToString(video.length()));
		ModifiedView.setText(sdf.format(video.lastModified()));
		DurationView.setText(Duration);
		MimeTypeView.setText(MimeType);
		
		// The divider is shown or hidden together with the thumbnail, so no divider remains when
		// there is no image.
		if (Thumbnail != null) {
			ThumbnailView.setImageBitmap(Thumbnail);
			ThumbnailView.setVisibility(View.VISIBLE);
			DividerView.setVisibility(View.VISIBLE);
		} else {
			ThumbnailView.setVisibility(View.GONE);
			DividerView.setVisibility(View.GONE);
		}
    }
    
    /**
     * Asks MediaStore for the mini thumbnail of the video whose _ID is in the cursor's current
     * row, at full sample size; returns null when none is produced or the lookup throws.
     */
    private static Bitmap getThumbnail(Context mContext, Cursor mCursor) {
		Bitmap bitmap = null;

		try {
			ContentResolver crThumb = mContext.getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;

			long id = mCursor.getLong(mCursor.getColumnIndex(MediaStore.MediaColumns._ID));
			
			bitmap = MediaStore.Video.Thumbnails.getThumbnail(crThumb, id, MediaStore.Video.Thumbnails.MINI_KIND, options);

		} catch (Exception e) {
		}
		
		return bitmap;
	}
    
    /**
     * Matches the data column to the path and queries the external video collection, then the
     * internal one if the first gave no rows. An empty cursor is closed before moving on, and null
     * means neither collection knows the file.
     */
    private Cursor getInfoFromMediaProvider() {
    	
    	String[] Projection = new String[] {
			    MediaStore.MediaColumns._ID,
			    MediaStore.Video.VideoColumns.DURATION,
			    MediaStore.MediaColumns.MIME_TYPE
		};
    	
    	ContentResolver resolver = mContext.getContentResolver();
    	Cursor mCursorExternal = null;
    	
    	// Doubling apostrophes keeps the quoted literal intact, e.g. Bob's.mp4 becomes Bob''s.mp4.
    	String where = MediaStore.MediaColumns.DATA + "='" + escapeApostrophe(mFilePath) + "'" ;
    	
    	// Search in the external storage
    	if (resolver != null) {
    		mCursorExternal = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Projection, 
    				where, null, null);
    	}

    	// Fall back to the internal storage
    	if ((mCursorExternal == null) || (mCursorExternal.getCount() <= 0)) {
    		if (mCursorExternal != null) mCursorExternal.close();
    		Cursor mCursorInternal = resolver.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, Projection, 
    				where, null, null);
    		
    		if ((mCursorInternal != null) && (mCursorInternal.getCount() > 0)) {
    			mCursorExternal = mCursorInternal;
    		} else {
    			if (mCursorInternal != null) mCursorInternal.close();
    			mCursorExternal = null;
    		}
    		
    	}
    	return mCursorExternal;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				dialog.dismiss();
				break;
		}
	}
	
	/**
	 * Strips the last extension: "clip.final.mp4" gives "clip.final". A name whose only dot is
	 * first, like ".hidden", is kept whole because lastIndexOf returns 0.
	 */
	private String getTitle(String Path) {
    	String tName = new File(Path).getName();
    	
    	if (tName.contains(".") && tName.lastIndexOf(".") > 0)
    		tName = tName.substring(0, tName.lastIndexOf("."));

    	return tName;
    }
    
    /**
     * Adds the hour field only from one hour up: 83000 ms gives "01:23", 5025000 ms gives
     * "01:23:45". The GMT zone keeps the local offset from shifting the epoch-based Date.
     */
    private String formatDuration(int MilliSeconds) {
    	SimpleDateFormat timeFormat;
    	
    	if (MilliSeconds >= 3600000) {
    		timeFormat = new SimpleDateFormat("HH:mm:ss");
    	} else {
    		timeFormat = new SimpleDateFormat("mm:ss");
    	}

    	timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return timeFormat.format(new Date(MilliSeconds));
    }
    
    private String escapeApostrophe(String s) {
        return s == null ? null : s.replaceAll("'", "''");
    }
	
}
