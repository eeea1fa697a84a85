package afzkl.development.mVideoPlayer.database;

import afzkl.development.mVideoPlayer.classes.VideoFileUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FilenameUtils;

/**
 * Singleton access to the playlist table. Each row is one file in one playlist. A playlist has no
 * row of its own: it exists only while rows carry its name.
 */
public class PlaylistTable
{

	private static final String TAG = "mVideoPlayer";

	public static final String TABLE_NAME = "table_playlists";

	/*table columns*/
	public static final String COLUMN_ID = "_id";
	/**
	 * Position of a file within its playlist. Reads sort on it ascending, and a new file gets the
	 * current maximum plus one.
	 */
	public static final String COLUMN_ORDER_NR = "order_number";
	public static final String COLUMN_PLAYLIST_NAME = "playlist_name";
	public static final String COLUMN_PATH = "path";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_EXTENSION = "file_extension";
	public static final String COLUMN_SIZE = "file_size";
	public static final String COLUMN_DURATION = "duration";
	/**
	 * Meant to hold the same value on every row of a playlist: setPlaylistColor updates all rows,
	 * and insert copies the color already stored for that name.
	 */
	public static final String COLUMN_COLOR = "color";

	/*Helper columns*/
	public static final String CURSOR_COLUMN_PLAYLIST_DURATION = "folder_duration_readable";
	public static final String CURSOR_COLUMN_PLAYLIST_SIZE = "folder_size_readable";
	public static final String CURSOR_COLUMN_DURATION_READABLE = "video_duration_readable";
	public static final String CURSOR_COLUMN_SIZE_READABLE = "video_size_readable";
	public static final String CURSOR_COLUMN_VIDEO_COUNT = "video_count";

	/*Query columns extra*/
	private static final String QUERY_COLUMN_PLAYLIST_SIZE = "folder_size";
	private static final String QUERY_COLUMN_PLAYLIST_DURATION = "folder_duration";

	/**
	 * Order must match the row arrays built in buildListOfPlaylistsCursor, because MatrixCursor
	 * maps values to columns by position.
	 */
	private static final String[] PLAYLISTS_COLUMNS = {COLUMN_ID,
														COLUMN_PLAYLIST_NAME,
														COLUMN_COLOR,
														CURSOR_COLUMN_PLAYLIST_DURATION,
														CURSOR_COLUMN_VIDEO_COUNT};

	/**
	 * Order must match the row arrays built in buildPlaylistCursor. Color comes before the two
	 * readable strings, and size comes before duration.
	 */
	private static final String[] SINGLE_PLAYLIST_COLUMNS = {COLUMN_ID,
																COLUMN_ORDER_NR,
																COLUMN_PLAYLIST_NAME,
																COLUMN_PATH,
																COLUMN_TITLE,
																COLUMN_EXTENSION,
																COLUMN_COLOR,
																CURSOR_COLUMN_SIZE_READABLE,
																CURSOR_COLUMN_DURATION_READABLE};

	private static PlaylistTable mInstance;

	private Context mContext = null;

	private DatabaseHelper mDatabaseHelper = null;

	private SQLiteDatabase mDatabase = null;

	protected PlaylistTable(Context context)
	{
		mContext = context;
		mDatabaseHelper = new DatabaseHelper(mContext);
	}

	/**
	 * The context of the first caller is kept for the lifetime of the instance; later contexts are
	 * ignored.
	 */
	public static PlaylistTable getInstance(Context context)
	{
		if (mInstance == null)
			mInstance = new PlaylistTable(context);
		return mInstance;
	}

	/**
	 * Also serves to reopen after close(); the other methods call it whenever mDatabase is null or
	 * no longer open.
	 */
	public void open() throws SQLiteException
	{
		mDatabase = mDatabaseHelper.getWritableDatabase();
	}

	/**
	 * Closing the helper also closes mDatabase, so the next call to any method that checks
	 * isOpen() reopens it.
	 */
	public void close()
	{
		if (mDatabaseHelper != null)
		{
			try
			{
				mDatabaseHelper.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Add a file to a playlist.
	 * @param path - The full path to the file.
	 * @param duration - The duration of the media file
	 * @param playlistname - The name of the playlist.
	 * @return the row id of the inserted file, or -1 if failed.
	 */
	public int insert(String path, int duration, String playlistname)
	{
		ContentValues values = buildContentValues(path);
		// -1 marks an unknown duration, and the column is then left unset.
		if (duration != -1)
			values.put(COLUMN_DURATION, duration);
		values.put(COLUMN_PLAYLIST_NAME, playlistname);
		int orderNr = 0;
		// These defaults apply only when the lookup below returns nothing.
		int Color = 4;
		// This lookup opens the database when needed, so mDatabase is usable for the insert that
		// follows.
		Bundle b = getLastOrderNumberAndColor(playlistname);
		if (b != null)
		{
			// Example: if the highest order number in the playlist is 4, the new file gets 5.
			orderNr = b.getInt("order_nr") + 1;
			Color = b.getInt("color");
		}
		values.put(COLUMN_ORDER_NR, orderNr);
		values.put(COLUMN_COLOR, Color);
		int result = -1;
		try
		{
			result = (int) mDatabase.insert(TABLE_NAME, null, values);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (result == -1)
			Log.d(TAG, "Could not insert " + path + " into the playlist " + playlistname);
		return result;
	}

	/**
	 * Delete a file from a playlist.
	 * @param id - The row id of the file to be deleted.
	 * @return the number of rows removed, or -1 if failed.
	 */
	public int delete(int id)
	{
		if (mDatabase == null || !mDatabase.isOpen())
			open();

		int result = -1;
		try
		{
			// The rows after it in its playlist move up one, so no gap remains where the row was.
			mDatabase.execSQL("UPDATE " + TABLE_NAME + " SET " + COLUMN_ORDER_NR + " = " + COLUMN_ORDER_NR + " - 1 WHERE " + COLUMN_PLAYLIST_NAME + " = (SELECT " + COLUMN_PLAYLIST_NAME + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " = ?) AND " + COLUMN_ORDER_NR + " > (SELECT " + COLUMN_ORDER_NR + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " = ?);", new Object[]{id, id});
			result = mDatabase.delete(TABLE_NAME, COLUMN_ID + " = " + id, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Delete a playlist.
	 * @param playlistname - The name of the playlist to delete.
	 * @return the number of rows removed, or -1 if failed.
	 */
	public int deletePlaylist(String playlistname)
	{
		// The name is escaped because it is spliced into a quoted SQL literal.
		playlistname = DatabaseHelper.escapeQuery(playlistname);

		if (mDatabase == null || !mDatabase.isOpen())
			open();

		int result = -1;
		try
		{
			result = mDatabase.delete(TABLE_NAME, COLUMN_PLAYLIST_NAME + "='" + playlistname + "'", null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Get a cursor containing the names of all current playlists.
	 * @return a playlist cursor if successful, or null if failed.
	 */
	public PlaylistCursor getListOfPlaylists()
	{
		if (mDatabase == null || !mDatabase.isOpen())
			open();

		Cursor cursor = null;
		PlaylistCursor c = null;

		// Grouping by name gives one row per playlist, and COUNT gives its number of files. _id,
		// path and color are not aggregated, so SQLite takes them from one row of each group.
		String sql = "SELECT " + COLUMN_ID + ", " + COLUMN_PLAYLIST_NAME + ", " + COLUMN_PATH + ", " + COLUMN_COLOR + ", SUM(" + COLUMN_SIZE + ") AS " + QUERY_COLUMN_PLAYLIST_SIZE + ", SUM(" + COLUMN_DURATION + ") AS " + QUERY_COLUMN_PLAYLIST_DURATION + ", COUNT(" + COLUMN_PLAYLIST_NAME + ") AS " + CURSOR_COLUMN_VIDEO_COUNT + " FROM " + TABLE_NAME + " GROUP BY " + COLUMN_PLAYLIST_NAME + " ORDER BY " + COLUMN_PLAYLIST_NAME + " ASC;";
		try
		{
			cursor = mDatabase.rawQuery(sql, null);

			c = buildListOfPlaylistsCursor(cursor, PlaylistCursor.PlaylistType.LIST);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The rows have already been copied into the PlaylistCursor, so both the source cursor
			// and the database can be closed before returning.
			close();
			if (cursor != null)
				cursor.close();
		}
		return c;
	}

	/**
	 * Get all files in a playlist
	 * @param playlistname - The name of the playlist.
	 * @return a playlist cursor if successful, or null if failed.
	 */
	public PlaylistCursor getPlaylist(String playlistname)
	{
		playlistname = DatabaseHelper.escapeQuery(playlistname);

		if (mDatabase == null || !mDatabase.isOpen())
			open();

		Cursor cursor = null;
		PlaylistCursor c = null;

		String[] COLUMNS = {COLUMN_ID,
							COLUMN_ORDER_NR,
							COLUMN_PLAYLIST_NAME,
							COLUMN_PATH,
							COLUMN_TITLE,
							COLUMN_EXTENSION,
							COLUMN_SIZE,
							COLUMN_DURATION,
							COLUMN_COLOR};
		try
		{
			cursor = mDatabase.query(TABLE_NAME, COLUMNS, COLUMN_PLAYLIST_NAME + " = '" + playlistname + "'", null, null, null, COLUMN_ORDER_NR + " ASC");

			c = buildPlaylistCursor(cursor, PlaylistCursor.PlaylistType.PLAYLIST);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close();
			if (cursor != null)
				cursor.close();
		}
		return c;
	}

	/**
	 * Move a file up by one order position.
	 * @param currentId - The row id of the file to update.
	 * @param orderNr - The current order position of the file.
	 * @param playlistname The name of the playlist.
	 * @return 1 if successful, -1 if failed.
	 */
	public int moveUp(int currentId, int orderNr, String playlistname)
	{
		playlistname = DatabaseHelper.escapeQuery(playlistname);

		if (mDatabase == null || !mDatabase.isOpen())
			open();

		int Id = -1;
		Cursor c = null;
		try
		{
			// The neighbour is the row in the same playlist whose order number is exactly one
			// lower. If there is none, nothing changes and -1 is returned.
			c = mDatabase.query(TABLE_NAME, new String[]{COLUMN_ID}, COLUMN_ORDER_NR + "=" + (orderNr - 1) + " AND " + COLUMN_PLAYLIST_NAME + "='" + playlistname + "'", null, null, null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (c != null)
		{
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				Id = c.getInt(c.getColumnIndex(COLUMN_ID));
			}
			c.close();
		}
		if (Id > -1)
		{
			// Swap the two positions. Example: moving order 3 up sets this row to 2 and the
			// neighbour from 2 to 3.
			ContentValues val = new ContentValues();
			val.put(COLUMN_ORDER_NR, orderNr - 1);
			mDatabase.update(TABLE_NAME, val, COLUMN_ID + "=" + currentId, null);
			val.clear();
			val.put(COLUMN_ORDER_NR, orderNr);
			mDatabase.update(TABLE_NAME, val, COLUMN_ID + "=" + Id, null);
			return 1;
		}
		else
			return -1;
	}

	/**
	 * Move a file down by one order position.
	 * @param currentId - The row id of the file to update.
	 * @param orderNr - The current order position of the file.
	 * @param playlistname The name of the playlist.
	 * @return 1 if successful, -1 if failed.
	 */
	public int moveDown(int currentId, int orderNr, String playlistname)
	{
		playlistname = DatabaseHelper.escapeQuery(playlistname);

		if (mDatabase == null || !mDatabase.isOpen())
			open();

		int Id = -1;
		Cursor c = null;
		try
		{
			// The neighbour is the row whose order number is exactly one higher; without one,
			// nothing changes.
			c = mDatabase.query(TABLE_NAME, new String[]{COLUMN_ID}, COLUMN_ORDER_NR + "=" + (orderNr + 1) + " AND " + COLUMN_PLAYLIST_NAME + "='" + playlistname + "'", null, null, null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (c != null)
		{
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				Id = c.getInt(c.getColumnIndex(COLUMN_ID));
			}
			c.close();
		}
		if (Id > -1)
		{
			ContentValues val = new ContentValues();
			val.put(COLUMN_ORDER_NR, orderNr + 1);
			mDatabase.update(TABLE_NAME, val, COLUMN_ID + "=" + currentId, null);
			val.clear();
			val.put(COLUMN_ORDER_NR, orderNr);
			mDatabase.update(TABLE_NAME, val, COLUMN_ID + "=" + Id, null);
			return 1;
		}
		else
			return -1;
	}

	/**
	 * Rename a playlist.
	 * @param newPlaylistName - The new playlist name.
	 * @param oldPlaylistName - The old playlist name.
	 * @return the number of rows updated, or -1 if failed.
	 */
	public int renamePlaylist(String newPlaylistName, String oldPlaylistName)
	{
		// Only the old name is escaped, since it goes into the WHERE literal; the new name is
		// passed through ContentValues as a bound value.
		oldPlaylistName = DatabaseHelper.escapeQuery(oldPlaylistName);

		if (mDatabase == null || !mDatabase.isOpen())
			open();

		ContentValues values = new ContentValues();
		values.put(COLUMN_PLAYLIST_NAME, newPlaylistName);
		int result = -1;
		try
		{
			result = mDatabase.update(TABLE_NAME, values, COLUMN_PLAYLIST_NAME + "='" + oldPlaylistName + "'", null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Shuffle the order of files in a playlist.
	 * @param playlistname The name of the playlist.
	 * @return true if successful, false if failed.
	 */
	public boolean shufflePlaylist(String playlistname)
	{
		playlistname = DatabaseHelper.escapeQuery(playlistname);

		if (mDatabase == null || !mDatabase.isOpen())
			open();
		Cursor c;
		try
		{
			c = mDatabase.query(TABLE_NAME, new String[]{COLUMN_ID}, COLUMN_PLAYLIST_NAME + "='" + playlistname + "'", null, null, null, COLUMN_ORDER_NR + " ASC");
			// getCount makes the cursor run the query, so a failure is caught here rather than in
			// the loop below.
			c.getCount();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			close();
			return false;
		}
		ArrayList<Integer> Playlist = new ArrayList<Integer>();
		int id = c.getColumnIndex(COLUMN_ID);
		while (c.moveToNext())
		{
			Playlist.add(c.getInt(id));
		}
		c.close();

		// Renumbering from 0 also closes any gaps. Example: ids [7, 9, 12] shuffled to [12, 7, 9]
		// get order numbers 0, 1 and 2.
		Collections.shuffle(Playlist);
		ContentValues v = new ContentValues();
		for (int i = 0; i < Playlist.size(); i++)
		{
			v.clear();
			v.put(COLUMN_ORDER_NR, i);
			try
			{
				mDatabase.update(TABLE_NAME, v, COLUMN_ID + "=" + String.valueOf(Playlist.get(i)), null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		close();
		return true;
	}

	/**
	 * Get a list of all playlists.
	 * @return a list of all playlists.
	 */
	public ArrayList<String[]> getListOfPlaylistsAsList()
	{
		ArrayList<String[]> playlists = new ArrayList<String[]>();
		if (mDatabase == null || !mDatabase.isOpen())
			open();

		Cursor c = null;
		String sql = "SELECT " + COLUMN_PLAYLIST_NAME + ", " + COLUMN_COLOR + " FROM " + TABLE_NAME + " GROUP BY " + COLUMN_PLAYLIST_NAME + " ORDER BY " + COLUMN_PLAYLIST_NAME + " ASC;";
		try
		{
			c = mDatabase.rawQuery(sql, null);
			int name = c.getColumnIndex(COLUMN_PLAYLIST_NAME);
			int color = c.getColumnIndex(COLUMN_COLOR);

			while (c.moveToNext())
			{
				// Color is returned as a string in each [name, color] pair.
				playlists.add(new String[]{c.getString(name), c.getString(color)});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close();
			if (c != null)
				c.close();
		}
		return playlists;
	}

	/**
	 * Get a playlist as a list of file paths.
	 * @return the playlist
	 */
	public ArrayList<String> getPlaylistAsList(String playlistname)
	{
		playlistname = DatabaseHelper.escapeQuery(playlistname);

		ArrayList<String> playlist = new ArrayList<String>();
		if (mDatabase == null || !mDatabase.isOpen())
			open();

		Cursor c = null;
		try
		{
			c = mDatabase.query(TABLE_NAME, new String[]{COLUMN_PATH}, COLUMN_PLAYLIST_NAME + " = '" + playlistname + "'", null, null, null, COLUMN_ORDER_NR + " ASC");
			int path = c.getColumnIndex(COLUMN_PATH);
			while (c.moveToNext())
			{
				playlist.add(c.getString(path));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close();
			if (c != null)
				c.close();
		}
		return playlist;
	}

	/**
	 * Get the color of a playlist.
	 * @param playlistname the name of the playlist.
	 */
	public int getPlaylistColor(String playlistname)
	{
		// Returned when the playlist has no rows or the query fails.
		int Color = 3;
		Cursor c = null;
		if (mDatabase == null || !mDatabase.isOpen())
			open();
		try
		{
			// The name is a bound argument here, so it is passed unescaped, unlike in the methods
			// that splice it into the SQL.
			c = mDatabase.query(TABLE_NAME, new String[]{COLUMN_COLOR}, COLUMN_PLAYLIST_NAME + "=?", new String[]{playlistname}, null, null, null, "1");
			c.moveToFirst();
			Color = c.getInt(c.getColumnIndex(COLUMN_COLOR));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
				c.close();
			close();
		}
		return Color;
	}

	/**
	 * Set a color for a playlist.
	 * @param PlaylistName the name of the playlist.
	 * @param Color the color
	 */
	public void setPlaylistColor(String PlaylistName, int Color)
	{
		PlaylistName = DatabaseHelper.escapeQuery(PlaylistName);

		ContentValues values = new ContentValues();
		values.put(COLUMN_COLOR, Color);
		if (mDatabase == null || !mDatabase.isOpen())
			open();
		try
		{
			mDatabase.update(TABLE_NAME, values, COLUMN_PLAYLIST_NAME + "='" + PlaylistName + "'", null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close();
		}
	}

	/*Private helpers*/

	/**
	 * Build a cursor containing information about a list of playlists.
	 */
	private PlaylistCursor buildListOfPlaylistsCursor(Cursor cursor, PlaylistCursor.PlaylistType cursortype)
	{
		PlaylistCursor c = null;

		if (cursor == null)
			return c;
		else
			c = new PlaylistCursor(PLAYLISTS_COLUMNS, cursor.getCount(), cursortype);

		Object[] row;

		int id = cursor.getColumnIndex(COLUMN_ID);
		int playlist_name = cursor.getColumnIndex(COLUMN_PLAYLIST_NAME);
		int duration = cursor.getColumnIndex(QUERY_COLUMN_PLAYLIST_DURATION);
		int count = cursor.getColumnIndex(CURSOR_COLUMN_VIDEO_COUNT);
		int color = cursor.getColumnIndex(COLUMN_COLOR);

		while (cursor.moveToNext())
		{
			// Values must follow the order of PLAYLISTS_COLUMNS; the summed duration is turned
			// into a readable string here.
			row = new Object[]
			{
				cursor.getInt(id),
				cursor.getString(playlist_name),
				cursor.getInt(color),
				VideoFileUtils.formatDurationEasy(cursor.getInt(duration), false),
				cursor.getInt(count)
			};

			c.addRow(row);
		}
		return c;
	}

	/**
	 * Build a cursor containing information about a playlist.
	 */
	private PlaylistCursor buildPlaylistCursor(Cursor cursor, PlaylistCursor.PlaylistType cursortype)
	{
		PlaylistCursor c = null;
		if (cursor == null)
			return c;
		else
			c = new PlaylistCursor(SINGLE_PLAYLIST_COLUMNS, cursortype);

		Object[] row;

		int id = cursor.getColumnIndex(COLUMN_ID);
		int order_nr = cursor.getColumnIndex(COLUMN_ORDER_NR);
		int playlist_name = cursor.getColumnIndex(COLUMN_PLAYLIST_NAME);
		int path = cursor.getColumnIndex(COLUMN_PATH);
		int title = cursor.getColumnIndex(COLUMN_TITLE);
		int ext = cursor.getColumnIndex(COLUMN_EXTENSION);
		int size = cursor.getColumnIndex(COLUMN_SIZE);
		int duration = cursor.getColumnIndex(COLUMN_DURATION);
		int color = cursor.getColumnIndex(COLUMN_COLOR);

		while (cursor.moveToNext())
		{
			// Values must follow the order of SINGLE_PLAYLIST_COLUMNS, not the order of the query
			// columns.
			row = new Object[]
			{
				cursor.getInt(id),
				cursor.getInt(order_nr),
				cursor.getString(playlist_name),
				cursor.getString(path),
				cursor.getString(title),
				cursor.getString(ext),
				cursor.getInt(color),
				VideoFileUtils.fileSizeToString(cursor.getLong(size)),
				VideoFileUtils.formatDurationEasy(cursor.getInt(duration), false)
			};

			c.addRow(row);
		}
		return c;
	}

	/**
	 * Get the order number and color from the last entry of a playlist.
	 */
	private Bundle getLastOrderNumberAndColor(String playlistname)
	{
		Bundle b = null;

		// An aggregate without GROUP BY always yields exactly one row, even for a playlist with no
		// entries, so b is non-null whenever the query succeeds.
		String sql = "SELECT MAX(" + COLUMN_ORDER_NR + ") AS LastOrderNr, " + COLUMN_COLOR + " FROM " + TABLE_NAME + " WHERE " + COLUMN_PLAYLIST_NAME + " = ?;";
		Cursor c = null;
		if (mDatabase == null || !mDatabase.isOpen())
			open();
		try
		{
			// The name is bound, so it must arrive unescaped; insert passes it as given.
			c = mDatabase.rawQuery(sql, new String[]{playlistname});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			b = new Bundle();
			b.putInt("order_nr", c.getInt(c.getColumnIndex("LastOrderNr")));
			b.putInt("color", c.getInt(c.getColumnIndex(COLUMN_COLOR)));
			c.close();
		}
		return b;
	}

	/**
	 * Helper routine for building ContentVales used for insert.
	 */
	private ContentValues buildContentValues(String Path)
	{
		ContentValues values = new ContentValues();

		File video = new File(Path);
		// Java's File.length() returns 0 when the path does not exist or cannot be read.
		long size = video.length();

		values.put(COLUMN_PATH, Path);
		values.put(COLUMN_TITLE, getTitle(Path));
		// The extension is stored in lower case, e.g. "Movie.MKV" gives "mkv".
		values.put(COLUMN_EXTENSION, FilenameUtils.getExtension(Path).toLowerCase());
		values.put(COLUMN_SIZE, size);
		return values;
	}

	private String getTitle(String Path)
	{
		String tName = new File(Path).getName();
		// A dot at index 0 does not count as an extension separator, so ".hidden" stays whole,
		// while "clip.part.mp4" becomes "clip.part".
		if (tName.contains(".") && tName.lastIndexOf(".") > 0)
			tName = tName.substring(0, tName.lastIndexOf("."));
		return tName;
	}
}
