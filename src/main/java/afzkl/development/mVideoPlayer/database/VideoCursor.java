/*
 * An in-memory cursor of rows that also carries a fixed tag, set by either constructor, telling
 * callers whether its rows describe folders or videos.
 */
package afzkl.development.mVideoPlayer.database;

import android.database.MatrixCursor;

public class VideoCursor extends MatrixCursor
{

	private Type mCursorType = Type.VIDEOLIST;

	public Type getCursorType()
	{
		return this.mCursorType;
	}

	/**
	 * initialCapacity only presizes the row storage; rows are still added afterwards.
	 */
	public VideoCursor(String[] columnNames, int initialCapacity, Type type)
	{
		super(columnNames, initialCapacity);
		mCursorType = type;
	}

	public VideoCursor(String[] columnNames, Type type)
	{
		super(columnNames);
		mCursorType = type;
	}

	public enum Type
	{
		FOLDERLIST,
		VIDEOLIST
	}
}
