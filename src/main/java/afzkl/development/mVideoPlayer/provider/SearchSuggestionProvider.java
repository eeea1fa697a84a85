/*
 * Feeds the search box with suggestions drawn from the app's video database instead of a fixed
 * list. onCreate obtains the VideoTable and reads the show_hidden_files preference once. query
 * then passes the typed text, a column mapping and that flag to VideoTable.getSuggestions. Only
 * suggestion-query URIs return a cursor; other URIs return null and writes throw.
 */
package afzkl.development.mVideoPlayer.provider;

import afzkl.development.mVideoPlayer.database.VideoTable;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

public class SearchSuggestionProvider extends ContentProvider {

	public static final String AUTHORITY = "afzkl.development.mVideoPlayer.old.Search.SearchSuggestion";
	private static final UriMatcher sURIMatcher = buildUriMatcher();
	private static final int SEARCH_SUGGEST = 0;
	private static final int SHORTCUT_REFRESH = 1;
	private static final String[] COLUMNS = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_QUERY };
	private static final String TAG = "SearchSuggestionProvider";
	private VideoTable mDb;
	/**
	 * Fixed in onCreate, so a later change to the preference is not seen by this instance.
	 */
	private boolean searchHiddenFiles = false;

	@Override
	public boolean onCreate() {
		mDb = VideoTable.getInstance(getContext());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		searchHiddenFiles = sp.getBoolean("show_hidden_files", false);
		return true;
	}

	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);
		return matcher;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		// Shortcut-refresh URIs are matched but fall to default, so they, like unmatched URIs, get
		// a null cursor.
		switch (sURIMatcher.match(uri)) {
		case SEARCH_SUGGEST:

			// Typed text comes from selectionArgs[0], so the array must be non-null and non-empty.
			// The three source columns are listed in the same order as the three names in COLUMNS,
			// with title appearing twice for the display and query columns.
			cursor = mDb.getSuggestions(selectionArgs[0], new String[] { "_id",
					"title", "title" }, COLUMNS, searchHiddenFiles);

			break;
		default:
			break;
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
