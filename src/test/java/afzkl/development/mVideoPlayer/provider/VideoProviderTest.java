/*
 * Writes three rows straight into table_videos through DatabaseHelper, then queries them through
 * VideoProvider the way the live folder and the player do: first a filtered, sorted list, then one
 * row by id.
 */
package afzkl.development.mVideoPlayer.provider;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import afzkl.development.mVideoPlayer.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class VideoProviderTest {

	/**
	 * Fills just the columns the queries use and returns the row id from SQLiteDatabase.insert,
	 * which is -1 if the insert fails.
	 */
	private long addVideo(SQLiteDatabase db, String path, String title, int hidden) {
		ContentValues v = new ContentValues();
		v.put("path", path);
		v.put("title", title);
		v.put("folder", "/sdcard/Movies");
		v.put("folder_name", "Movies");
		v.put("file_hidden", hidden);
		return db.insert("table_videos", null, v);
	}

	@Test
	public void answersTheLiveFolderAndThePlayer() {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		addVideo(db, "/sdcard/Movies/b.mkv", "b", 0);
		long id = addVideo(db, "/sdcard/Movies/a.avi", "a", 0);
		// Marked hidden, so the selection file_hidden = 0 leaves it out.
		addVideo(db, "/sdcard/Movies/.c.mp4", ".c", 1);
		helper.close();
		Robolectric.setupContentProvider(VideoProvider.class, VideoProvider.AUTHORITY);

		// The live folder's query: visible videos by title
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VideoProvider.Videos.CONTENT_URI,
				new String[] { "_id", "title" }, "file_hidden = 0", null, "title ASC");
		// b and a remain, and title ASC puts a first.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("a", c.getString(c.getColumnIndex("title")));
		c.close();

		// The player's query for the path of one video
		Uri uri = ContentUris.withAppendedId(VideoProvider.Videos.CONTENT_URI, id);
		c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { "path" }, null, null, null);
		c.moveToFirst();
		assertEquals("/sdcard/Movies/a.avi", c.getString(c.getColumnIndex("path")));
		c.close();
	}
}
