/*
 * Content provider over table_videos, opened through DatabaseHelper in onCreate. The static block
 * teaches URI_MATCHER three URI shapes, and query and getType both switch on the match: query
 * reads the readable database, getType answers with a directory or item MIME type. Insert, update
 * and delete always throw UnsupportedOperationException.
 */
package afzkl.development.mVideoPlayer.provider;

import afzkl.development.mVideoPlayer.database.DatabaseHelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Read-only access to table_videos: videos for all rows, videos/<id> for one row. The live
 * folder's videos/<id>/<position> links are typed here as one video.
 */
public class VideoProvider extends ContentProvider {

	public static final String AUTHORITY = "afzkl.development.mVideoPlayer.old";

	private static final String TABLE_NAME = "table_videos";

	public static final class Videos {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.afzkl.mvideoplayer.video";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.afzkl.mvideoplayer.video";
	}

	private static final int TYPE_VIDEOS = 0;
	private static final int TYPE_VIDEO_ID = 1;
	/**
	 * getType accepts this match, but query falls to its default case and throws
	 * IllegalArgumentException for it.
	 */
	private static final int TYPE_VIDEO_ID_POSITION = 2;

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URI_MATCHER.addURI(AUTHORITY, "videos", TYPE_VIDEOS);
		URI_MATCHER.addURI(AUTHORITY, "videos/#", TYPE_VIDEO_ID);
		// "#" matches digits only, so videos/abc gets NO_MATCH.
		URI_MATCHER.addURI(AUTHORITY, "videos/#/#", TYPE_VIDEO_ID_POSITION);
	}

	private DatabaseHelper mDatabaseHelper;

	@Override
	public boolean onCreate() {
		mDatabaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		switch (URI_MATCHER.match(uri)) {
			case TYPE_VIDEOS:
				return mDatabaseHelper.getReadableDatabase().query(TABLE_NAME, projection, selection,
						selectionArgs, null, null, sortOrder);
			case TYPE_VIDEO_ID:
				// The caller's selection and selectionArgs are dropped here; videos/42 becomes
				// "_id = ?" bound to "42".
				return mDatabaseHelper.getReadableDatabase().query(TABLE_NAME, projection, "_id = ?",
						new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
			case TYPE_VIDEOS:
				return Videos.CONTENT_TYPE;
			case TYPE_VIDEO_ID:
			case TYPE_VIDEO_ID_POSITION:
				return Videos.CONTENT_ITEM_TYPE;
			default:
				// An unknown URI gets null here, while query throws for it.
				return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Not Allowed!");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not Allowed!");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not Allowed!");
	}
}
