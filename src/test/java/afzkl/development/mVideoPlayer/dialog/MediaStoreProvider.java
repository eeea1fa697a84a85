package afzkl.development.mVideoPlayer.dialog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;

/**
 * Stands in for the device's media store in the tests: it knows one external video, row 7 at
 * PATH, and answers a query for that row's URI or for its _data. LAST is the cursor it gave last.
 */
public class MediaStoreProvider extends ContentProvider {
	public static String PATH;
	public static Cursor LAST;

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		HashMap<String, Object> video = new HashMap<String, Object>();
		video.put(MediaStore.MediaColumns._ID, 7);
		video.put(MediaStore.MediaColumns.DATA, PATH);
		video.put(MediaStore.Video.VideoColumns.DURATION, 3725000);
		video.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");

		Uri external = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		MatrixCursor c = new MatrixCursor(projection);
		LAST = c;
		if (uri.equals(Uri.withAppendedPath(external, "7"))
				|| uri.equals(external) && (MediaStore.MediaColumns.DATA + "='" + PATH.replace("'", "''") + "'").equals(selection)) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				row[i] = video.get(projection[i]);
			c.addRow(row);
		}
		return c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "video/mp4";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
