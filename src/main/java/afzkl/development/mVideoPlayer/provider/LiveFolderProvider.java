/*
 * Exposes the library's non-hidden videos as a live folder, one row per video with a status line
 * and a playback URI. query sends the single "videos" path to loadData, which reads the video
 * provider sorted by title and turns each record into a row. An unmatched URI or a failure returns
 * the shared error cursor instead. That error cursor is created statically, but its row is only
 * added in onCreate, because the message strings need a Context.
 */
package afzkl.development.mVideoPlayer.provider;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.classes.VideoFileUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.LiveFolders;

public class LiveFolderProvider extends ContentProvider {

	public static final String AUTHORITY = "afzkl.development.mVideoPlayer.old.LiveFolder";
	public static final Uri VIDEOS_URI = Uri.parse("content://" + AUTHORITY + "/videos");
	
	private static final int TYPE_VIDEOS_URI = 0;

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	private static final String[] CURSOR_COLUMNS = { LiveFolders._ID, LiveFolders.NAME,
			LiveFolders.DESCRIPTION, LiveFolders.INTENT };
	private static final String[] CURSOR_ERROR_COLUMNS = { LiveFolders._ID, LiveFolders.NAME,
			LiveFolders.DESCRIPTION };
	private static Object[] ERROR_MESSAGE_ROW = null;
	private static MatrixCursor mErrorCursor = null;

	static {
		URI_MATCHER.addURI(AUTHORITY, "videos", TYPE_VIDEOS_URI);

		mErrorCursor = new MatrixCursor(CURSOR_ERROR_COLUMNS);
	}

	@Override
	public boolean onCreate() {
		// Id -1 marks the placeholder row, which carries a name and a description but has no
		// intent column.
		ERROR_MESSAGE_ROW = new Object[] { -1,
				getContext().getString(R.string.VideoLiveFolder_Error_NoVideosFound),
				getContext().getString(R.string.VideoLiveFolder_Error_NothingInDb) };

		mErrorCursor.addRow(ERROR_MESSAGE_ROW);

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int uriType = URI_MATCHER.match(uri);
		switch (uriType) {
			case UriMatcher.NO_MATCH: { // No match!

				return mErrorCursor;

			}
			default: {
				try {

				
				// Throwable is caught so that errors escaping loadData's own Exception handler
				// still come back as the error cursor rather than reaching the caller.
				return loadData(); } catch (Throwable tr) {
					return mErrorCursor;
				}
			}
		}
	}

	public MatrixCursor loadData() {
		// Set the column names.
		MatrixCursor mc = new MatrixCursor(CURSOR_COLUMNS);

		Object[] row = new Object[4];
		Cursor mCursor = null;
		try {
			// Only rows with file_hidden = 0 are read, already sorted by title, so the folder
			// keeps that order.
			mCursor = getContext().getContentResolver().query(VideoProvider.Videos.CONTENT_URI,
					new String[] { "_id", "title", "resume_position", "marked_watched" },
					"file_hidden = 0", null, "title ASC");
			while (mCursor.moveToNext()) {
				String title = mCursor.getString(mCursor.getColumnIndex("title"));
				long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
				int resume = mCursor.getInt(mCursor.getColumnIndex("resume_position"));

				int watched = mCursor.getInt(mCursor.getColumnIndex("marked_watched"));
				String desc="";
				// By default the play URI ends in /0, starting from the beginning; only the resume
				// branch replaces that last segment.
				Uri intent = Uri.parse(VideoProvider.Videos.CONTENT_URI + "/" + id + "/0");

				// Watched takes priority over a stored position: a watched video with resume 90000
				// still gets the marked-watched text and the /0 URI. An unwatched video with id 7
				// and resume 90000 gets the formatted position in its description and the URI
				// ending /7/90000.
				if (watched == 1) {
					desc = getContext().getString(R.string.VideoListActivity_ListView_MarkedWatched);

				} else if (resume>0){
					// Resume from the stored position
					desc = getContext().getString(R.string.VideoListActivity_ListView_Resume) + " "
							+ VideoFileUtils.formatDurationEasy(resume, true);
					intent = Uri.parse(VideoProvider.Videos.CONTENT_URI + "/" + id + "/"
							+ resume);
				} else {
					desc = getContext().getString(R.string.VideoListActivity_ListView_PlayFromBeginning);
				}
				row[0] = id;
				row[1] = title;
				row[2] = desc;
				row[3] = intent;

				// Now add them

				mc.addRow(row);
			}

		} catch (Exception e) {

			e.printStackTrace();
			// On failure the partly built cursor is replaced by the error cursor; when the query
			// simply finds no visible videos, an empty cursor is returned, not the error row.
			mc = mErrorCursor;
		} finally {
			// Closed in finally so the source cursor is released whether rows were built or an
			// exception switched the result.
			if (mCursor != null) mCursor.close();
		}
		// Return the cursor
		return mc;
	}

	// This is a live folder, it is for querying only
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not Allowed!");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Not Allowed!");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not Allowed!");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
