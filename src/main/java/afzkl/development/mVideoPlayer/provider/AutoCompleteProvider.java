/*
 * Serves search-box autocomplete from a fixed list of TV series and film titles stored as raw
 * resources. On the first query, loadSuggestions reads every resource into one static list, sorts
 * it, and keeps it for the life of the process. query then passes the typed text to
 * getSuggestions, which walks the sorted list for case-insensitive prefix matches and builds a
 * three-column cursor. Only suggestion-query URIs produce results; shortcut and unmatched URIs
 * yield null, and every write operation throws.
 */
package afzkl.development.mVideoPlayer.provider;

import afzkl.development.libmedia.R;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.IOUtils;

public class AutoCompleteProvider extends ContentProvider {
	public static final String AUTHORITY = "afzkl.development.mVideoPlayer.old.Search.AutoComplete";
	private static final UriMatcher sURIMatcher = buildUriMatcher();
	/**
	 * Static, so the loaded titles outlive any single provider instance; the initial capacity only
	 * presizes the backing array and caps nothing.
	 */
	private static final ArrayList<String> mSuggestions = new ArrayList<String>(3500);
	private static final int SEARCH_SUGGEST = 0;
	private static final int SHORTCUT_REFRESH = 1;
	/**
	 * Row layout for results: a numeric id, the text shown, and the text put into the search box
	 * when the row is picked; here the last two are always the same title.
	 */
	private static final String[] COLUMNS = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_QUERY };
	private static final String TAG = "AutoCompleteProvider";

	@Override
	public boolean onCreate() {
		return true;

	}

	/**
	 * The bare suggestion path and the path with one trailing segment both map to SEARCH_SUGGEST;
	 * shortcut paths are recognised but query returns null for them.
	 */
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);
		return matcher;
	}

	private synchronized void loadSuggestions() {
		// Loading runs only while the list is empty, so later queries reuse the entries already
		// read; a query that comes while it loads waits for the sorted list.
		if (mSuggestions.isEmpty()) {
			try {
				// The TV series list is decoded as ISO-8859-1 while each film list is UTF-8; each
				// file is split on newline alone, one title per line, and String.split drops
				// trailing empty entries.
				mSuggestions.addAll(Arrays.asList(IOUtils
						.toString(getContext().getResources().openRawResource(R.raw.tv_series), "ISO-8859-1")
						.split("\n")));
				mSuggestions.addAll(Arrays.asList(IOUtils
						.toString(getContext().getResources().openRawResource(R.raw.films2010), "UTF-8").split("\n")));
				mSuggestions.addAll(Arrays.asList(IOUtils
						.toString(getContext().getResources().openRawResource(R.raw.films2009), "UTF-8").split("\n")));
				mSuggestions.addAll(Arrays.asList(IOUtils
						.toString(getContext().getResources().openRawResource(R.raw.films2008), "UTF-8").split("\n")));
				mSuggestions.addAll(Arrays.asList(IOUtils
						.toString(getContext().getResources().openRawResource(R.raw.films2007), "UTF-8").split("\n")));
				mSuggestions.addAll(Arrays.asList(IOUtils
						.toString(getContext().getResources().openRawResource(R.raw.films2006), "UTF-8").split("\n")));
				mSuggestions.addAll(Arrays.asList(IOUtils
						.toString(getContext().getResources().openRawResource(R.raw.films2005), "UTF-8").split("\n")));
				mSuggestions.addAll(Arrays.asList(IOUtils
						.toString(getContext().getResources().openRawResource(R.raw.films2004), "UTF-8").split("\n")));
				mSuggestions.addAll(Arrays.asList(IOUtils
						.toString(getContext().getResources().openRawResource(R.raw.films2003), "UTF-8").split("\n")));
				mSuggestions.addAll(Arrays.asList(IOUtils
						.toString(getContext().getResources().openRawResource(R.raw.films2002), "UTF-8").split("\n")));
				mSuggestions.addAll(Arrays.asList(IOUtils
						.toString(getContext().getResources().openRawResource(R.raw.films2001), "UTF-8").split("\n")));
				mSuggestions.addAll(Arrays.asList(IOUtils
						.toString(getContext().getResources().openRawResource(R.raw.films2000), "UTF-8").split("\n")));

				// Sorting after all files are merged puts titles in String.compareTo order, so
				// results come back in that order and each title's index, used as its row id,
				// stays fixed once loading ends.
				Collections.sort(mSuggestions);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		// Called before matching so the first query pays the read cost; afterwards it only sees a
		// non-empty list and returns.
		loadSuggestions();
		switch (sURIMatcher.match(uri)) {
		case SEARCH_SUGGEST:

			// Requires selectionArgs to be non-null with the typed text at index 0; a null or
			// empty array throws here.
			cursor = getSuggestions(selectionArgs[0]);

			break;
		default:
			break;
		}
		return cursor;
	}

	private MatrixCursor getSuggestions(String query) {
		// Both sides are lower-cased, so a query of "the" matches "The Example" as well as "THE
		// EXAMPLE".
		query = query.toLowerCase();

		MatrixCursor mCursor = new MatrixCursor(COLUMNS);
		for (int i = 0; i < mSuggestions.size(); i++) {
			String suggestion = mSuggestions.get(i);
			if (suggestion.toLowerCase().startsWith(query)) {
				mCursor.addRow(new Object[] { i, suggestion, suggestion });
				// The check runs after adding, so the loop stops once 51 rows are in the cursor;
				// an empty query matches every title and returns the first 51 in sorted order.
				if (mCursor.getCount() > 50)
					break;
			}

		}

		return mCursor;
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
