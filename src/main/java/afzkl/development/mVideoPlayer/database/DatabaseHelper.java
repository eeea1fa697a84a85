/*
 * Manages the app's SQLite database of videos and playlists through SQLiteOpenHelper. onCreate
 * builds table_videos and table_playlists. onUpgrade walks an older schema forward one version at
 * a time and, if it cannot reach version 6, drops and rebuilds both tables, which loses their
 * rows. Version 3 data is moved out of table_data by copying each row under new column names.
 * Helpers let callers delete the whole database file, rebuild one table, or escape quotes for
 * hand-built SQL.
 */
package afzkl.development.mVideoPlayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "mVideoPlayer_database";
	public static final int DATABASE_VERSION = 6;

	private Context mContext;

	private static final String TAG = "mVideoPlayer";

	/**
	 * Full version 6 layout of table_videos; last_played and is_playback_supported are the columns
	 * that onUpgrade adds in its version 4 and 5 steps.
	 */
	private static final String CREATE_TABLE_DATA =
			"CREATE TABLE IF NOT EXISTS table_videos ( _id INTEGER "
					+ "PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL, title TEXT NOT NULL, "
					+ "folder TEXT NOT NULL, folder_name TEXT NOT NULL, file_extension TEXT, "
					+ "date_modified INTEGER, has_subtitle BOOLEAN, marked_watched BOOLEAN, "
					+ "resume_position INTEGER, file_size INTEGER, file_hidden BOOLEAN, "
					+ "subtitle_offset INTEGER, duration INTEGER, last_played INTEGER, "
					+ "is_playback_supported BOOLEAN );";

	private static final String CREATE_TABLE_PLAYLIST =
			"CREATE TABLE IF NOT EXISTS table_playlists (_id INTEGER PRIMARY "
					+ "KEY AUTOINCREMENT, order_number INTEGER, playlist_name "
					+ "TEXT NOT NULL, path TEXT NOT NULL, title TEXT NOT NULL, "
					+ "file_extension TEXT, file_size INTEGER, duration INTEGER, "
					+ "color INTEGER );";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;

	}

	/**
	 * Doubles every single quote so the text can sit inside a quoted SQL literal, e.g. Bob's
	 * becomes Bob''s; null is returned as null.
	 */
	public static String escapeQuery(String string) {
        return string == null ? null : string.replaceAll("'", "''");
    }

	public boolean deleteDatabase() {
		return mContext.deleteDatabase(DATABASE_NAME);
	}

	/**
	 * Returns true only when the drop, rebuild and close all finish without an exception; any
	 * exception is printed and gives false.
	 */
	public boolean dropTable(String table) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL("DROP TABLE IF EXISTS " + table);
			// onCreate uses CREATE TABLE IF NOT EXISTS, so only the dropped table comes back,
			// empty, while the other keeps its rows.
			onCreate(db);
			close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "Create Database");
		db.execSQL(CREATE_TABLE_DATA);
		db.execSQL(CREATE_TABLE_PLAYLIST);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,
			int oldVersion,
				int newVersion) {
		Log.d(TAG, "Upgrade Database");
		Log.d(TAG, "onUpgrade() from " + oldVersion + " to "
				+ newVersion);
		// version records how far the fall-through steps got; each step raises it only when its
		// SQL succeeds.
		int version = oldVersion;
		// Cases fall through so each step upgrades one version further.
		switch (version) {
			case 3:
				try {
					db.execSQL("DROP TABLE IF EXISTS table_playlist");
				} catch (SQLiteException e1) {
					e1.printStackTrace();
				}
				try {
					db.execSQL(CREATE_TABLE_PLAYLIST);
				} catch (SQLiteException e1) {
					e1.printStackTrace();
				}
				// Gives false when table_data has no rows, so this step leaves version at 3.
				if(upgradeFromVer3toVer4(db)) {
					version = 4;
				}
			case 4:
					String sql = "ALTER TABLE table_videos ADD last_played INTEGER;";
					try {
						db.execSQL(sql);
						version = 5;
					}catch (SQLException e) {
						e.printStackTrace();
					}
			case 5:
				String sqlPlaybackSupported = "ALTER TABLE table_videos ADD is_playback_supported BOOLEAN;";
				try {
					db.execSQL(sqlPlaybackSupported);
					// A null where clause makes update touch every row, so rows that existed
					// before this step get is_playback_supported set to true.
					ContentValues val = new ContentValues();
					val.put("is_playback_supported", true);
					db.update("table_videos", val, null, null);
					version = 6;
				}catch (SQLException e) {
					e.printStackTrace();
				}
				break;
			// Any old version other than 3, 4 or 5 lands here unchanged, so the check below wipes
			// the tables; for example oldVersion 2 stays 2.
			default:
					break;
		}
		Log.d(TAG, "After upgrade logic, at version " + version);

		// Reaching 6 means the schema matches CREATE_TABLE_DATA; otherwise both tables are dropped
		// and onCreate builds empty ones.
		if (version != 6) {
			Log.w(TAG, "Destroying old data during upgrade");
			db.execSQL("DROP TABLE IF EXISTS table_videos");
			db.execSQL("DROP TABLE IF EXISTS table_playlists");
			onCreate(db);
		}

	}

	/**
	 * Copies rows from table_data into a new table_videos in the version 4 layout, which lacks
	 * last_played and is_playback_supported so the later steps can add them. Returns true only
	 * when rows existed and were copied; the cursor is closed on each return path.
	 */
	private boolean upgradeFromVer3toVer4(SQLiteDatabase db) {
		Cursor oldData = db.query("table_data", null, null, null, null, null,
				null);
		if(oldData != null && oldData.getCount() != 0) {
			// DATA EXISTS
			// Drop old table.
			try {
				db.execSQL("DROP TABLE IF EXISTS table_data");
			}catch (SQLiteException e) {
				e.printStackTrace();
				oldData.close();
				return false;
			}
			// Create new table
			try {
				db.execSQL(
						"CREATE TABLE IF NOT EXISTS table_videos ( _id INTEGER "
								+ "PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL, title TEXT NOT NULL, "
								+ "folder TEXT NOT NULL, folder_name TEXT NOT NULL, file_extension TEXT, "
								+ "date_modified INTEGER, has_subtitle BOOLEAN, marked_watched BOOLEAN, "
								+ "resume_position INTEGER, file_size INTEGER, file_hidden BOOLEAN, "
								+ "subtitle_offset INTEGER, duration INTEGER );");
			}catch (SQLiteException e) {
				e.printStackTrace();
				oldData.close();
				return false;
			}
			// ...then copy data.
			int column_path = oldData.getColumnIndex("video_path");
			int column_title = oldData.getColumnIndex("video_title");
			int column_folder = oldData.getColumnIndex("video_dir");
			int column_folder_name = oldData.getColumnIndex("video_dir_name");
			int column_extension = oldData.getColumnIndex("video_extension");
			int column_date = oldData.getColumnIndex("date_modified");
			int column_subtitle = oldData.getColumnIndex("video_subtitle");
			int column_watched = oldData.getColumnIndex("video_watched");
			int column_resume = oldData.getColumnIndex("video_resume");
			int column_size = oldData.getColumnIndex("video_size");
			int column_hidden = oldData.getColumnIndex("file_hidden");
			int colummn_sub_offset = oldData.getColumnIndex("subtitle_offset");
			int column_duration = oldData.getColumnIndex("video_duration");
			while (oldData.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("path", oldData.getString(column_path));
				values.put("title", oldData.getString(column_title));
				values.put("folder", oldData.getString(column_folder));
				values.put("folder_name", oldData.getString(column_folder_name));
				values.put("file_extension", oldData.getString(column_extension));
				values.put("date_modified", oldData.getLong(column_date));
				values.put("has_subtitle", oldData.getInt(column_subtitle));
				values.put("marked_watched", oldData.getInt(column_watched));
				values.put("resume_position", oldData.getInt(column_resume));
				values.put("file_size", oldData.getLong(column_size));
				values.put("file_hidden", oldData.getInt(column_hidden));
				values.put("subtitle_offset",
						oldData.getInt(colummn_sub_offset));
				values.put("duration", oldData.getInt(column_duration));
				db.insert("table_videos", null, values);
			}
			oldData.close();
			return true;
		}else{
			if (oldData != null) oldData.close();
			return false;
		}
	}

}
