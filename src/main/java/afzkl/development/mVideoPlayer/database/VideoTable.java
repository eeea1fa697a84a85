/*
 * Keeps one SQLite table of video file records for the player and turns its rows into lists of
 * videos, folders, search results and single values. A single shared instance holds the database
 * helper and the current database handle. Every method first reopens the database if the handle is
 * missing or closed. Most read and bulk methods close it again before returning, while insert,
 * update, remove, getSuggestions and getLastPlayed leave it open. Writes derive file-based columns
 * (title, folder, size, date, hidden flag, subtitle presence) from the file on disk, and list
 * reads copy rows into a VideoCursor with readable size and duration strings, so the raw cursor
 * can be closed first.
 */
package afzkl.development.mVideoPlayer.database;

import afzkl.development.libmedia.mkv.MatroskaHeaderParser;
import afzkl.development.mVideoPlayer.classes.VideoFileUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class VideoTable {
	
	/**
	 * Column layout of folder rows; the order must match the Object[] built in buildFolderCursor,
	 * since values are added by position.
	 */
	private static final String[] FOLDER_COLUMNS = {
		VideoTable.COLUMN_ID,
		VideoTable.COLUMN_FOLDER,
		VideoTable.COLUMN_FOLDER_NAME,
		VideoTable.COLUMN_PATH,
		VideoTable.COLUMN_IS_PLAYBACK_SUPPORTED,
		VideoTable.CURSOR_COLUMN_FOLDER_SIZE,
		VideoTable.CURSOR_COLUMN_FOLDER_DURATION,
		VideoTable.CURSOR_COLUMN_VIDEO_COUNT
	};
	
	/**
	 * Column layout of video rows; the order must match the Object[] built in buildVideoCursor,
	 * where the three readable strings follow the raw columns.
	 */
	private static final String[] VIDEO_COLUMNS = {
		VideoTable.COLUMN_ID,
		VideoTable.COLUMN_PATH,
		VideoTable.COLUMN_TITLE,
		VideoTable.COLUMN_EXTENSION,
		VideoTable.COLUMN_SUBTITLE,
		VideoTable.COLUMN_WATCHED,
		VideoTable.COLUMN_RESUME,
		VideoTable.COLUMN_DURATION,
		VideoTable.COLUMN_IS_PLAYBACK_SUPPORTED,
		VideoTable.CURSOR_COLUMN_RESUME_READABLE,
		VideoTable.CURSOR_COLUMN_SIZE_READABLE,
		VideoTable.CURSOR_COLUMN_DURATION_READABLE
	};
	
	/**
	 * Aliases of the SUM expressions in the getDirectories SQL, read back by buildFolderCursor and
	 * used for sorting by getOrderByFolder, so all three places must use the same text.
	 */
	private static final String QUERY_COLUMN_FOLDER_SIZE = "folder_size";
	private static final String QUERY_COLUMN_FOLDER_DURATION = "folder_duration";
	
	/**
	 * Created on the first getInstance call and kept after that, so the context from that first
	 * call is the one the helper holds.
	 */
	private static VideoTable mInstance = null;
	
	public static final String TABLE_NAME = "table_videos";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PATH = "path";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_FOLDER_NAME = "folder_name";
	public static final String COLUMN_FOLDER = "folder";
	public static final String COLUMN_EXTENSION = "file_extension";
	public static final String COLUMN_SUBTITLE = "has_subtitle";
	public static final String COLUMN_WATCHED = "marked_watched";
	public static final String COLUMN_RESUME = "resume_position";
	public static final String COLUMN_SUBTITLE_OFFSET = "subtitle_offset";
	public static final String COLUMN_SIZE = "file_size";
	public static final String COLUMN_DURATION = "duration";
	public static final String COLUMN_DATE = "date_modified";
	public static final String COLUMN_LAST_PLAYED = "last_played";
	// extra:
	public static final String COLUMN_IS_PLAYBACK_SUPPORTED = "is_playback_supported";
	public static final String COLUMN_HIDDEN = "file_hidden";
	// cursor columns:
	public static final String CURSOR_COLUMN_RESUME_READABLE = "video_resume_readable";
	public static final String CURSOR_COLUMN_SIZE_READABLE = "video_size_readable";
	public static final String CURSOR_COLUMN_DURATION_READABLE = "video_duration_readable";
	public static final String CURSOR_COLUMN_FOLDER_SIZE = "folder_size_readable";
	public static final String CURSOR_COLUMN_FOLDER_DURATION = "folder_duration_readable";
	public static final String CURSOR_COLUMN_VIDEO_COUNT = "video_count";
	
	// order by:
	public static final int ORDER_BY_TITLE_ASC = 0;
	public static final int ORDER_BY_TITLE_DESC = 1;
	public static final int ORDER_BY_DATE_ASC = 2;
	public static final int ORDER_BY_DATE_DESC = 3;
	public static final int ORDER_BY_SIZE_ASC = 4;
	public static final int ORDER_BY_SIZE_DESC = 5;
	public static final int ORDER_BY_DURATION_ASC = 6;
	public static final int ORDER_BY_DURATION_DESC = 7;
	
	// filter
	public static final int FILTER_SHOW_ALL = 0;
	public static final int FILTER_SHOW_UNFINISHED = 1;
	public static final int FILTER_HIDE_WATCHED = 2;
	
	/**
	 * Owns the database connection; closing it through close() also ends the handle in mDatabase,
	 * which later calls detect with isOpen and reopen.
	 */
	private DatabaseHelper mDatabaseHelper = null;
	/**
	 * Null until open() runs; methods test both null and isOpen before using it.
	 */
	private SQLiteDatabase mDatabase = null;
	
	protected VideoTable(Context context){
		this.mDatabaseHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Lazily creates the single instance; later calls ignore the context they pass.
	 */
	public static VideoTable getInstance(Context context){
		if (mInstance == null){
			mInstance = new VideoTable(context);
		}
		return mInstance;
	}
	
	/**
	 * getWritableDatabase may throw, and callers that open lazily let that exception escape
	 * instead of catching it.
	 */
	public void open() throws SQLiteException{
		this.mDatabase = this.mDatabaseHelper.getWritableDatabase();
	}
	
	/**
	 * Closing the helper closes the database it handed out, so the next call on this table reopens
	 * it through open().
	 */
	public void close(){
		if (this.mDatabaseHelper != null){
			try {
				this.mDatabaseHelper.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * inserts a new video record into the database
	 * @param path the full path to the video file
	 * @param duration optional. pass -1 if you don't need it.
	 * @param isSupported optional, pass false if you don't want to set it.
	 * @return the new row id or -1 if a failure occured
	 */
	public int insert(String path, int duration, boolean isSupported){
		// File-derived columns come from the file on disk at call time; playback state starts at
		// zero for a fresh record.
		ContentValues values = this.buildContentValues(path);
		values.put(COLUMN_RESUME, 0);
		values.put(COLUMN_WATCHED, 0);
		values.put(COLUMN_SUBTITLE_OFFSET, 0);
		
		values.put(COLUMN_IS_PLAYBACK_SUPPORTED, isSupported);
		// -1 is the sentinel for an unknown duration, so the column is left out and keeps its
		// table default.
		if (duration != -1){
			values.put(COLUMN_DURATION, duration);
		}
		
		int id = -1;
		if (this.mDatabase == null || !this.mDatabase.isOpen()){
			this.open();
		}
		try {
			// SQLiteDatabase.insert returns -1 on failure; the long row id is cast to int, and an
			// exception also leaves id at -1.
			id = (int)this.mDatabase.insert(VideoTable.TABLE_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * update on or more columns in the database
	 * @param path
	 * @param markWatched
	 * @param resumePoint
	 * @param subtitleOffset
	 * @param duration
	 * @param updateLastPlayed
	 * @param selection the full path of the video file to be updated
	 * @return the number of rows updated
	 */
	public int update(String path, int markWatched, int resumePoint, int subtitleOffset, int duration, boolean updateLastPlayed, String selection){
		// Only parameters that differ from their sentinel are written: null for path, -1 for the
		// ints, false for updateLastPlayed; the rest keep their stored values.
		ContentValues values = new ContentValues();
		
		// build content based on parameters
		if (path != null){
			// A new path recomputes every file-derived column from the file at that path, which is
			// how a moved file gets its new title, folder and size.
			values.putAll(this.buildContentValues(path));
		}
		if (markWatched != -1){
			// Stored as a boolean, so 1 marks watched and any other value except -1 clears it; for
			// example 0 or 2 both store false.
			values.put(VideoTable.COLUMN_WATCHED, markWatched == 1);
		}
		if (resumePoint != -1){
			values.put(VideoTable.COLUMN_RESUME, resumePoint);
		}
		if (subtitleOffset != -1){
			values.put(VideoTable.COLUMN_SUBTITLE_OFFSET, subtitleOffset);
		}
		if (duration != -1){
			values.put(VideoTable.COLUMN_DURATION, duration);
		}
		if (updateLastPlayed){
			values.put(VideoTable.COLUMN_LAST_PLAYED, System.currentTimeMillis());
		}
		
		int rowsAffected = 0; 
		if (this.mDatabase == null || !this.mDatabase.isOpen()){
			this.open();
		}
		try {
			// selection is the current stored path, matched exactly; if no row has that path, 0 is
			// returned and nothing changes.
			rowsAffected = this.mDatabase.update(VideoTable.TABLE_NAME, values, VideoTable.COLUMN_PATH + "=?", new String[]{ selection });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rowsAffected;
	}
	
	/**
	 * removes the video path from the database
	 * @param selection the full path of the video file
	 * @return number of rows affected
	 */
	public int remove(String selection){
		// A null path returns -1 without touching the database, the same value returned when the
		// delete throws.
		if (selection == null){
			return -1;
		}
		int delete = -1;
		if (this.mDatabase == null || !this.mDatabase.isOpen()){
			this.open();
		}
		try {
			delete = this.mDatabase.delete(VideoTable.TABLE_NAME, VideoTable.COLUMN_PATH + "=?", new String[]{ selection });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return delete;
	}
	
	/**
	 * searches video titles containing the query term
	 * @param search the query term
	 * @param returnHidden
	 * @return a cursor
	 */
	public VideoCursor search(String search, boolean returnHidden){
		String where = "(" + COLUMN_TITLE + " LIKE ?)";
		// The term is bound as a parameter and wrapped in % on both sides, so "cat" matches titles
		// with "cat" anywhere in them.
		String[] whereArgs = new String[]{ "%" + search + "%" };
		if (!returnHidden){
			where += " AND " + COLUMN_HIDDEN + " = 0";
		}
		
		if (this.mDatabase == null || !this.mDatabase.isOpen()){
			this.open();
		}
		VideoCursor cursor = null;
		Cursor c = null;
		try {
			c = this.mDatabase.query(VideoTable.TABLE_NAME, new String[]{ 
					VideoTable.COLUMN_ID,
					VideoTable.COLUMN_PATH,
					VideoTable.COLUMN_TITLE,
					VideoTable.COLUMN_EXTENSION,
					VideoTable.COLUMN_SUBTITLE,
					VideoTable.COLUMN_WATCHED,
					VideoTable.COLUMN_RESUME,
					VideoTable.COLUMN_SIZE,
					VideoTable.COLUMN_DURATION,
					VideoTable.COLUMN_IS_PLAYBACK_SUPPORTED
				}, where, whereArgs, null, null, this.getOrderByVideo(VideoTable.ORDER_BY_TITLE_ASC));
			// The rows are copied into a VideoCursor so the raw cursor and the database can be
			// closed in finally while the result stays readable.
			cursor = this.buildVideoCursor(c, VideoCursor.Type.VIDEOLIST);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				this.close();
				c.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
		return cursor;
	}
	
	/**
	 * utility to get search suggestions from database
	 * @param search
	 * @param columns
	 * @param asColumns
	 * @param returnHidden
	 * @return
	 */
	public Cursor getSuggestions(String search, String[] columns, String[] asColumns, boolean returnHidden){
		Cursor c = null;
		
		// Each source column needs an alias at the same index; mismatched lengths skip the query
		// and return null.
		if (columns.length == asColumns.length){
			if (this.mDatabase == null || !this.mDatabase.isOpen()){
				this.open();
			}
			
			// Builds SELECT col AS alias, ... from the paired arrays; for example columns {title,
			// path} with aliases {a, b} give "SELECT title As a, path AS b".
			String sql = "SELECT " + columns[0] + " As " + asColumns[0];
			for (int i = 1; i < columns.length; i++) {
				sql += (", " + columns[i] + " AS " + asColumns[i]);
			}
			sql += (" FROM " + TABLE_NAME + " WHERE (" + VideoTable.COLUMN_TITLE + " LIKE ?)");
			if (!returnHidden){
				sql += " AND " + VideoTable.COLUMN_HIDDEN + "= 0";
			}
			// Sorting uses the second alias, so at least two columns must be passed or the array
			// index fails outside the try.
			sql += " ORDER BY " + asColumns[1] + " ASC;";			
			
			try {
				// Unlike search, the term gets only a trailing %, so it matches titles that start
				// with it.
				c = this.mDatabase.rawQuery(sql, new String[]{ search + "%" });
				// getCount makes the cursor run the query now, so a bad statement fails inside
				// this try; the database is left open because the returned cursor still reads from
				// it.
				c.getCount();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return c;
	}
	
	/**
	 * get videos within a folder
	 * @param folder
	 * @param orderBy
	 * @param returnHidden
	 * @param filter
	 * @return a videoList
	 */
	public VideoCursor getVideosInFolder(String folder, int orderBy, boolean returnHidden, int filter){
		// The folder is escaped inline with sqlEscapeString instead of a bound argument and must
		// equal the stored folder value, which ends in a separator.
		String where = VideoTable.COLUMN_FOLDER + " = " + DatabaseUtils.sqlEscapeString(folder);
		
		if (!returnHidden){
			where += " AND " + VideoTable.COLUMN_HIDDEN + " = 0";
		}
		
		// SHOW_UNFINISHED keeps videos with a resume point and not marked watched; HIDE_WATCHED
		// keeps all unwatched ones; any other value adds no condition.
		switch (filter){
			case VideoTable.FILTER_SHOW_UNFINISHED:
				where += " AND " + VideoTable.COLUMN_RESUME + " > 0 AND " + VideoTable.COLUMN_WATCHED + " = 0";
				break;
			case VideoTable.FILTER_HIDE_WATCHED:
				where += " AND " + VideoTable.COLUMN_WATCHED + " = 0";
				break;
			default:
				break;
		}
		
		if (this.mDatabase == null || !this.mDatabase.isOpen()){
			this.open();
		}
		
		VideoCursor cursor = null;
		Cursor c = null;
		try {
			c = this.mDatabase.query(VideoTable.TABLE_NAME, new String[]{ 
					VideoTable.COLUMN_ID,
					VideoTable.COLUMN_PATH,
					VideoTable.COLUMN_TITLE,
					VideoTable.COLUMN_EXTENSION,
					VideoTable.COLUMN_SUBTITLE,
					VideoTable.COLUMN_WATCHED,
					VideoTable.COLUMN_RESUME,
					VideoTable.COLUMN_SIZE,
					VideoTable.COLUMN_DURATION,
					VideoTable.COLUMN_IS_PLAYBACK_SUPPORTED
				}, where, null, null, null, 
				this.getOrderByVideo(orderBy));
			// Copying into a VideoCursor lets the finally block close both the database and the
			// raw cursor before the result is returned.
			cursor = this.buildVideoCursor(c, VideoCursor.Type.VIDEOLIST);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			this.close();
			if (c != null){
				try {
					c.close();
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
		}
		
		return cursor;
	}
	
	/**
	 * get all videos
	 * @param orderBy the order as defined by the static constants in this class
	 * @param hidden pass true if hidden videos should be returned aswell
	 * @param filter
	 * @return a videoCursor containing all videos in the database
	 */
	public VideoCursor getAllVideos(int orderBy, boolean hidden, int filter){
		// where stays null when hidden videos are wanted, and the filter clause is merged below,
		// so both null means every row is returned.
		String where = null;
		String filterWhere = null;
		if (!hidden){
			where = VideoTable.COLUMN_HIDDEN + " = 0";
		}
		
		switch (filter){
			case VideoTable.FILTER_SHOW_UNFINISHED:
				filterWhere = VideoTable.COLUMN_RESUME + " > 0 AND " + VideoTable.COLUMN_WATCHED + " = 0";
				break;
			case VideoTable.FILTER_HIDE_WATCHED:
				filterWhere = VideoTable.COLUMN_WATCHED + " = 0";
				break;
			default:
				break;
		}
		
		// Joins the two optional clauses; for example hidden false with HIDE_WATCHED gives
		// "file_hidden = 0 AND marked_watched = 0".
		if (where == null && filterWhere != null){
			where = filterWhere;
		}else if (where != null && filterWhere != null){
			where += (" AND " + filterWhere);
		}
		
		if (this.mDatabase == null || !this.mDatabase.isOpen()){
			this.open();
		}
		
		VideoCursor cursor = null;
		Cursor c = null;
		try {
			c = this.mDatabase.query(VideoTable.TABLE_NAME, new String[]{ 
					VideoTable.COLUMN_ID,
					VideoTable.COLUMN_PATH,
					VideoTable.COLUMN_TITLE,
					VideoTable.COLUMN_EXTENSION,
					VideoTable.COLUMN_SUBTITLE,
					VideoTable.COLUMN_WATCHED,
					VideoTable.COLUMN_RESUME,
					VideoTable.COLUMN_SIZE,
					VideoTable.COLUMN_DURATION,
					VideoTable.COLUMN_IS_PLAYBACK_SUPPORTED
				}, where, null, null, null, 
				this.getOrderByVideo(orderBy));
			cursor = this.buildVideoCursor(c, VideoCursor.Type.VIDEOLIST);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			this.close();
			if (c != null){
				try {
					c.close();
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
		}
		
		return cursor;
	}
	
	/**
	 * get a list of folders containing videos
	 * @param orderBy
	 * @param returnHidden
	 * @param filter
	 * @return a videoCursor containing all folders
	 */
	public VideoCursor getDirectories(int orderBy, boolean returnHidden, int filter){
		Log.d("mVideoPlayer", String.valueOf(filter));
		// Here the clauses are built as raw SQL text, so an empty string means no WHERE, and the
		// first clause must carry the WHERE keyword itself.
		String where = "";
		if (!returnHidden){
			where = " WHERE " + VideoTable.COLUMN_HIDDEN + "= 0";
		}
		String filterWhere = "";
		switch (filter){
		case VideoTable.FILTER_SHOW_UNFINISHED:
			filterWhere = VideoTable.COLUMN_RESUME + " > 0 AND " + VideoTable.COLUMN_WATCHED + " = 0";
			break;
		case VideoTable.FILTER_HIDE_WATCHED:
			filterWhere = VideoTable.COLUMN_WATCHED + " = 0";
			break;
		default:
			break;
		}
		// With both parts present the result is " WHERE file_hidden= 0 AND marked_watched = 0";
		// with only the filter, it gets its own WHERE.
		if (where.equals("") && !filterWhere.equals("")){
			where = " WHERE " + filterWhere;
		}else if (!where.equals("") && !filterWhere.equals("")){
			where += (" AND " + filterWhere);
		}
		
		// Groups rows by folder and sums size and duration per group; _id, folder_name, path and
		// is_playback_supported are not aggregated, so SQLite takes them from one row of each
		// group. The aliases must match the QUERY_COLUMN constants and CURSOR_COLUMN_VIDEO_COUNT.
		String sql = "SELECT _id, folder, folder_name, path, is_playback_supported, SUM(file_size) AS folder_size, SUM(duration) AS folder_duration, COUNT(folder) AS video_count FROM " + TABLE_NAME + where + " GROUP BY " + COLUMN_FOLDER + " ORDER BY " + this.getOrderByFolder(orderBy) + ";";
		if (this.mDatabase == null || !this.mDatabase.isOpen()){
			this.open();
		}
		VideoCursor cursor = null;
		Cursor c = null;
		try {
			c = this.mDatabase.rawQuery(sql, null);
			// buildFolderCursor turns each group into one row with a readable total size, total
			// duration and video count.
			cursor = this.buildFolderCursor(c, VideoCursor.Type.FOLDERLIST);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			this.close();
			if (c != null){
				try {
					c.close();
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
		}
		
		return cursor;
	}

	/**
	 * determins if the table is empty or not
	 * @return true if the table is empty
	 */
	public boolean isTableEmpty(){
		Cursor c = null;
		if (this.mDatabase == null || !this.mDatabase.isOpen()){
			this.open();
		}
		try {
			// COUNT always yields exactly one row, so the table is empty when that count is 0.
			String sql = "SELECT COUNT(_id) AS CountRows FROM " + VideoTable.TABLE_NAME + ";";
			c = this.mDatabase.rawQuery(sql, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the query failed, rows stays 0 and the table is reported as empty.
		int rows = 0;
		if (c != null && c.getCount() > 0){
			c.moveToFirst();
			rows = c.getInt(c.getColumnIndex("CountRows"));
		}
		
		try {
			this.close();
			c.close();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		return rows == 0;
	}
	
	/**
	 * returns a list of all video paths in the database.
	 * @return a list containing all file paths
	 */
	public ArrayList<String> getDataAsList(){
		Cursor c = null;
		if (this.mDatabase == null || !this.mDatabase.isOpen()){
			this.open();
		}
		
		try {
			c = this.mDatabase.query(VideoTable.TABLE_NAME, new String[]{VideoTable.COLUMN_PATH}, 
					null, null, null, null, this.getOrderByVideo(VideoTable.ORDER_BY_TITLE_ASC));
			// getCount makes the cursor run the query and fill its window before close() in
			// finally shuts the database, so the loop below reads rows that were already fetched.
			c.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			this.close();
		}
		
		// Paths come out in case-insensitive title order; an empty table gives an empty list, not
		// null.
		ArrayList<String> pathList = new ArrayList<String>();
		if (c != null && c.getCount() > 0){
			while (c.moveToNext()) {
				pathList.add(c.getString(c.getColumnIndex(VideoTable.COLUMN_PATH)));
			}
		}
		if (c != null){
			c.close();
		}
		return pathList;
	}
	
	/**
	 * get a list of all videos (path and duration) within a folder
	 * @param folder the folder to search in
	 * @param returnHidden
	 * @param orderBy
	 * @return a list of string arrays in this format { path, duration }
	 */
	public ArrayList<String[]> getDataInFolderAsList(String folder, boolean returnHidden, int orderBy){
		// The folder is bound as a parameter and must match the stored folder text exactly,
		// trailing separator included.
		String where = VideoTable.COLUMN_FOLDER + " = ?";
		if (!returnHidden){
			where += " AND " + VideoTable.COLUMN_HIDDEN + " = 0";
		}
		Cursor c = null;
		if (this.mDatabase == null || !this.mDatabase.isOpen()){
			this.open();
		}
		ArrayList<String[]> videoList = null;
		try {
			c = this.mDatabase.query(VideoTable.TABLE_NAME, new String[]{VideoTable.COLUMN_PATH, VideoTable.COLUMN_DURATION}, 
					where, new String[]{ folder }, null, null, this.getOrderByVideo(orderBy));
			// Forces the query to run before the database is closed in finally, so the rows can
			// still be read afterwards.
			c.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			this.close();
		}
		// Each entry is {path, duration}, with the duration read as a string; a failed query
		// leaves the list empty.
		videoList = new ArrayList<String[]>();
		if (c != null){
			int pathColumn = c.getColumnIndex(VideoTable.COLUMN_PATH);
			int durationColumn = c.getColumnIndex(VideoTable.COLUMN_DURATION);
			while (c.moveToNext()){
				videoList.add(new String[]{c.getString(pathColumn), c.getString(durationColumn)});
			}
			c.close();
		}
		
		return videoList;
	}
	
	/**
	 * queries the subtitle offset for a given video from the database
	 * @param videoPath
	 * @return subtitle offset or 0
	 */
	public int querySubtitleOffset(String videoPath){
		Cursor c = null;

		if (this.mDatabase == null || !this.mDatabase.isOpen()){
			this.open();
		}
		try {
			c = this.mDatabase.query(VideoTable.TABLE_NAME, 
					new String[]{ VideoTable.COLUMN_SUBTITLE_OFFSET }, 
					VideoTable.COLUMN_PATH + "=?", new String[]{ videoPath }, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Defaults to 0 when the query fails or no row has this path; the cursor and database are
		// closed on both branches.
		int offset = 0;
		if (c != null && c.moveToFirst()){
			offset = c.getInt(c.getColumnIndex(VideoTable.COLUMN_SUBTITLE_OFFSET));
			if (c != null){
				c.close();
			}
			this.close();
		}else{
			if (c != null){
				c.close();
			}
			this.close();
		}
		return offset;
	}
	
	/**
	 * queries the database for the last played video
	 * @return a cursor with a single entry
	 */
	public Cursor getLastPlayed(){
		if (this.mDatabase == null || !this.mDatabase.isOpen()){
			this.open();
		}
		// Sorting by last_played descending with LIMIT 1 returns at most one row; the caller must
		// close the returned cursor, and the database stays open for it.
		String sql = "SELECT _id, " + COLUMN_PATH + ", " + COLUMN_WATCHED + ", " + COLUMN_RESUME + " FROM " + TABLE_NAME + " ORDER BY " + COLUMN_LAST_PLAYED + " DESC LIMIT 1;";
		Cursor c = null;
		try {
			c =  this.mDatabase.rawQuery(sql, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * marks all videos within specified folder as watched
	 * @param folderName
	 * @return
	 */
	public int markFolderAsWatched(String folderName){
		ContentValues vals = new ContentValues();
		vals.put(COLUMN_WATCHED, 1);
		if (this.mDatabase == null || !this.mDatabase.isOpen()){
			this.open();
		}
		int updated = 0;
		try {
			// Matches the stored folder text exactly and returns how many videos were marked; 0
			// when none match or the update throws.
			updated = this.mDatabase.update(TABLE_NAME, vals, VideoTable.COLUMN_FOLDER + "=?", new String[]{ folderName });
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			this.close();
		}
		return updated;
	}
	
	/**
	 * replaces oldFolderPath with newFolderPath in every video path
	 * @param oldFolderPath
	 * @param newFolderPath
	 */
	public void updateFolderPath(String oldFolderPath, String newFolderPath){
		Cursor c = null;
		if (this.mDatabase == null || !this.mDatabase.isOpen()){
			this.open();
		}
		try {
			// Selects every video whose stored folder equals oldFolderPath, which therefore needs
			// the same trailing separator that buildContentValues stores.
			c = this.mDatabase.query(TABLE_NAME, new String[]{COLUMN_PATH}, 
					COLUMN_FOLDER + " = ?", 
					new String[]{ oldFolderPath }, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (c != null && c.getCount() > 0){
			while (c.moveToNext()) {
				String path = c.getString(c.getColumnIndex(COLUMN_PATH));
				String fileName = new File(path).getName();
				// Adds the separator once, so later rows reuse the already extended value.
				if (!newFolderPath.endsWith("/")){
					newFolderPath += "/";
				}
				String newFilePath = newFolderPath + fileName;
				// Passes the new path as path and the old one as selection, so update rebuilds
				// title, folder and size from the file at the new location. For example
				// "/sdcard/a/x.mkv" moved to "/sdcard/b" becomes "/sdcard/b/x.mkv".
				this.update(newFilePath, -1, -1, -1, -1, false, path);
			}
		}
		if (c != null){
			c.close();
		}
		this.close();
	}
	
	/**
	 * removes videos from database whose paths don't exist anymore
	 */
	public void removeNonExistingVideos(){
		Cursor c = null;
		try {
			if (this.mDatabase == null || !this.mDatabase.isOpen()){
				this.open();
			}
			c = this.mDatabase.query(VideoTable.TABLE_NAME, new String[]{VideoTable.COLUMN_PATH}, null, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (c != null && c.getCount() > 0){
			StringBuilder removeBuilder = new StringBuilder();
			while (c.moveToNext()){
				String tmpPath = c.getString(c.getColumnIndex(VideoTable.COLUMN_PATH));
				File file = new File(tmpPath);
				if (!file.exists()){
					// Each missing file adds an escaped equality test; two missing files give
					// "path='/a.mkv' OR path='/b.mkv' OR ", which is trimmed below.
					removeBuilder.append(COLUMN_PATH + "=" + DatabaseUtils.sqlEscapeString(tmpPath) + " OR ");
				}
			}
			c.close();
			String removeString = removeBuilder.toString();
			// Drops the trailing " OR " so the list forms a valid WHERE clause.
			if (removeString.endsWith(" OR ")){
				removeString = removeString.substring(0, removeString.lastIndexOf(" OR "));
			}
			if (removeString.length() > 0){
				// A single DELETE removes every missing path at once; when all files exist, the
				// string is empty and nothing runs.
				String sql = "DELETE FROM " + VideoTable.TABLE_NAME + " WHERE " + removeString + " ;";
				try {
					if (this.mDatabase == null || !this.mDatabase.isOpen()){
						this.open();
					}
					this.mDatabase.execSQL(sql);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (c != null){
			c.close();
		}
		this.close();
	}
	
	/**
	 * removes all videos from the database, except those specified in the list.
	 * <b>CAUTION: videos won't be added to the database. use with care!</b>
	 * @param list
	 */
	public void removeNonSelectedVideos(ArrayList<String> list){
		if (this.mDatabase == null || !this.mDatabase.isOpen()){
			this.open();
		}
		// Builds one AND chain of path != conditions, so a row survives only if its path is in the
		// list; {"/a", "/b"} gives "path != '/a' AND path != '/b'".
		String conditions = "";
		for (int i = 0; i < list.size(); i++) {
			String path = DatabaseUtils.sqlEscapeString(list.get(i));
			if (i == list.size() - 1){
				conditions += (VideoTable.COLUMN_PATH + " != " + path);
			}else{
				conditions += (VideoTable.COLUMN_PATH + " != " + path + " AND ");
			}
		}
		// An empty list builds no conditions, so nothing is deleted and the database is left open.
		if (conditions.length() != 0){
			String sql = "DELETE FROM " + VideoTable.TABLE_NAME + " WHERE " + conditions + " ;";
			try {
				this.mDatabase.execSQL(sql);
				this.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/* Utilities */
	
	/**
	 * creates the <b>ContentValues</b> for databaes insertion, based on a video path
	 * @param path
	 * @return
	 */
	private ContentValues buildContentValues(String path){
		ContentValues values = new ContentValues();
		File video = new File(path);
		File parent = video.getParentFile();
		
		// A file counts as hidden if it or its parent directory is hidden; a path without a parent
		// checks only the file.
		boolean isHidden = video.isHidden();
		if (!isHidden){
			isHidden = (parent == null ? false : parent.isHidden());
		}
		// Date last modified
		long date = video.lastModified();
		// size
		long size = video.length();
		
		values.put(COLUMN_PATH, path);
		values.put(COLUMN_TITLE, this.getTitle(path));
		// getFullPath keeps the trailing separator, so "/sdcard/movies/x.mkv" stores folder
		// "/sdcard/movies/"; queries by folder must use the same form.
		values.put(COLUMN_FOLDER, FilenameUtils.getFullPath(path));
		// parent is dereferenced here, so the path must contain a directory part.
		values.put(COLUMN_FOLDER_NAME, parent.getName());
		// The extension is lowercased, so "X.MKV" and "x.mkv" both store "mkv".
		values.put(COLUMN_EXTENSION, FilenameUtils.getExtension(path).toLowerCase());
		values.put(COLUMN_DATE, date);
		values.put(COLUMN_SIZE, size);
		values.put(COLUMN_HIDDEN, isHidden);
		
		// An external subtitle file found by VideoFileUtils counts first; only .mkv files without
		// one are opened to look for embedded subtitle tracks.
		boolean hasSubtitle = VideoFileUtils.getSubtitleFile(path) != null;
		// If the Matroska parser throws, the exception is printed and hasSubtitle stays false.
		if (path.toLowerCase().endsWith(".mkv") && !hasSubtitle){
			try {
				MatroskaHeaderParser mParser = new MatroskaHeaderParser(path);
				mParser.readFile();
				hasSubtitle = mParser.hasSubtitles();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		values.put(COLUMN_SUBTITLE, hasSubtitle);
		return values;
	}
	
	/**
	 * gets a file title based on the filename
	 * @param path
	 * @return
	 */
	private String getTitle(String path){
		String tName = new File(path).getName();
		// Removes the last extension only: "movie.part1.mkv" gives "movie.part1", while ".nomedia"
		// keeps its full name because its only dot is at index 0.
		if (tName.contains(".") && tName.lastIndexOf(".") > 0){
			tName = tName.substring(0, tName.lastIndexOf("."));
		}
		return tName;
	}
	
	/**
	 * Maps an ORDER_BY constant to an ORDER BY clause for single videos; titles sort
	 * case-insensitively, and an unknown value yields null, which query() treats as no ordering.
	 */
	private String getOrderByVideo(int orderBy){
		String order_by = null;
		switch (orderBy){
			case ORDER_BY_TITLE_ASC:
				order_by = COLUMN_TITLE + " COLLATE NOCASE ASC";
				break;
			case ORDER_BY_TITLE_DESC:
				order_by = COLUMN_TITLE + " COLLATE NOCASE DESC";
				break;
			case ORDER_BY_DATE_ASC:
				order_by = COLUMN_DATE + " ASC";
				break;
			case ORDER_BY_DATE_DESC:
				order_by = COLUMN_DATE + " DESC";
				break;
			case ORDER_BY_SIZE_ASC:
				order_by = COLUMN_SIZE + " ASC";
				break;
			case ORDER_BY_SIZE_DESC:
				order_by = COLUMN_SIZE + " DESC";
				break;
			case ORDER_BY_DURATION_ASC:
				order_by = COLUMN_DURATION + " ASC";
				break;
			case ORDER_BY_DURATION_DESC:
				order_by = COLUMN_DURATION + " DESC";
				break;
		}
		return order_by;
	}
	
	/**
	 * Same mapping for grouped folder rows: titles sort by folder name, and size and duration sort
	 * by the summed aliases from getDirectories instead of per-file columns.
	 */
	private String getOrderByFolder(int orderBy){
		String order_by = null;
		switch (orderBy){
			case ORDER_BY_TITLE_ASC:
				order_by = COLUMN_FOLDER_NAME + " COLLATE NOCASE ASC";
				break;
			case ORDER_BY_TITLE_DESC:
				order_by = COLUMN_FOLDER_NAME + " COLLATE NOCASE DESC";
				break;
			case ORDER_BY_DATE_ASC:
				order_by = COLUMN_DATE + " ASC";
				break;
			case ORDER_BY_DATE_DESC:
				order_by = COLUMN_DATE + " DESC";
				break;
			case ORDER_BY_SIZE_ASC:
				order_by = QUERY_COLUMN_FOLDER_SIZE + " ASC";
				break;
			case ORDER_BY_SIZE_DESC:
				order_by = QUERY_COLUMN_FOLDER_SIZE + " DESC";
				break;
			case ORDER_BY_DURATION_ASC:
				order_by = QUERY_COLUMN_FOLDER_DURATION + " ASC";
				break;
			case ORDER_BY_DURATION_DESC:
				order_by = QUERY_COLUMN_FOLDER_DURATION + " DESC";
				break;
		}
		return order_by;
	}
	
	/* cursor builder */
	
	private VideoCursor buildFolderCursor(Cursor cursor, VideoCursor.Type type){
		// A null source cursor gives a null result; otherwise the VideoCursor is sized from the
		// source row count and filled row by row.
		VideoCursor c = null;
		if (cursor == null){
			c = null;
		}else{
			c = new VideoCursor(FOLDER_COLUMNS, cursor.getCount(), type);
			
			// Column indexes are looked up once by name before the loop; the size and duration
			// names are the aliases from the GROUP BY query.
			int id = cursor.getColumnIndex(COLUMN_ID);
			int dir = cursor.getColumnIndex(VideoTable.COLUMN_FOLDER);
			int dir_name = cursor.getColumnIndex(VideoTable.COLUMN_FOLDER_NAME);
			int path = cursor.getColumnIndex(VideoTable.COLUMN_PATH);
			int foldersize = cursor.getColumnIndex(QUERY_COLUMN_FOLDER_SIZE);
			int duration = cursor.getColumnIndex(QUERY_COLUMN_FOLDER_DURATION);
			int count = cursor.getColumnIndex(CURSOR_COLUMN_VIDEO_COUNT);
			int is_supported = cursor.getColumnIndex(VideoTable.COLUMN_IS_PLAYBACK_SUPPORTED);
			while (cursor.moveToNext()) {
				// Values follow FOLDER_COLUMNS by position; summed bytes become a readable size
				// string and summed duration a readable duration through VideoFileUtils.
				Object[] row = new Object[]{
						cursor.getInt(id),
						cursor.getString(dir),
						cursor.getString(dir_name),
						cursor.getString(path),
						cursor.getInt(is_supported),
						VideoFileUtils.fileSizeToString(cursor.getLong(foldersize)),
						VideoFileUtils.formatDurationEasy(cursor.getInt(duration), false),
						cursor.getInt(count)
				};
				c.addRow(row);
			}
		}
		return c;
	}
	
	/**
	 * Copies each video row into a new VideoCursor, adding readable resume, size and duration
	 * strings after the raw values; a null source gives null.
	 */
	private VideoCursor buildVideoCursor(Cursor cursor, VideoCursor.Type type){
		VideoCursor c;
		if (cursor == null){
			c = null;
		}else{
			c = new VideoCursor(VIDEO_COLUMNS, cursor.getCount(), type);
			
			int id = cursor.getColumnIndex(COLUMN_ID);
			int path = cursor.getColumnIndex(VideoTable.COLUMN_PATH);
			int title = cursor.getColumnIndex(VideoTable.COLUMN_TITLE);
			int ext = cursor.getColumnIndex(VideoTable.COLUMN_EXTENSION);
			int subtitle = cursor.getColumnIndex(VideoTable.COLUMN_SUBTITLE);
			int watched = cursor.getColumnIndex(VideoTable.COLUMN_WATCHED);
			int resume = cursor.getColumnIndex(VideoTable.COLUMN_RESUME);
			int size = cursor.getColumnIndex(VideoTable.COLUMN_SIZE);
			int duraton = cursor.getColumnIndex(VideoTable.COLUMN_DURATION);
			int is_supported = cursor.getColumnIndex(VideoTable.COLUMN_IS_PLAYBACK_SUPPORTED);
			while (cursor.moveToNext()) {
				// The order must match VIDEO_COLUMNS; resume is formatted with the flag set to
				// true and duration with false, and raw size is kept only in its readable form.
				Object[] row = new Object[]{
						cursor.getInt(id),
						cursor.getString(path),
						cursor.getString(title),
						cursor.getString(ext),
						cursor.getInt(subtitle),
						cursor.getInt(watched),
						cursor.getInt(resume),
						cursor.getInt(duraton),
						cursor.getInt(is_supported),
						VideoFileUtils.formatDurationEasy(cursor.getInt(resume), true),
						VideoFileUtils.fileSizeToString(cursor.getLong(size)),
						VideoFileUtils.formatDurationEasy(cursor.getInt(duraton), false)
				};
				c.addRow(row);
			}
		}
		return c;
	}
}
