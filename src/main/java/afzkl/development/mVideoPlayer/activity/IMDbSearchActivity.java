/*
 * Runs an IMDb search for the query carried by a search Intent and lists the results grouped under
 * section headers. SearchTask parses the results on a background thread and builds a
 * SeparatedListAdapter holding one SectionAdapter per non-empty result group. Tapping a result row
 * opens IMDbInfoActivity with that row's ID. On a configuration change, buildListDump flattens the
 * adapter into an ordered header-to-results map and restoreState rebuilds the adapter from it, so
 * nothing is fetched again. The last query is kept in a static field shared by all instances and
 * is reused by refresh and the search dialog.
 */
package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.GlobalApplication;
import afzkl.development.mVideoPlayer.imdb.IMDbConfig;
import afzkl.development.mVideoPlayer.imdb.IMDbSearchLink;
import afzkl.development.mVideoPlayer.imdb.IMDbSearchParser;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IMDbSearchActivity extends Activity implements View.OnClickListener {

	private SeparatedListAdapter mAdapter;
	/**
	 * Static, so it outlives a recreated activity; restoreState uses it to retitle restored
	 * results.
	 */
	private static String mQuery = null;
	
	ListView mResultList;
	TextView mInfoText;
	TextView mEmptyHeader;
	ProgressBar mProgress;
	ImageButton mRefreshButton;
	ImageButton mHomeButton;
	ImageButton mSearchButton;
	TextView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imdb_search);
		init();
		// Must follow init, because it uses mResultList and mTitle.
		restoreState();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Also called by restoreState with the launching Intent. Each call replaces the shared
		// query and starts a new search.
		mQuery = intent.getStringExtra(SearchManager.QUERY);
		new SearchTask().execute(mQuery);
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the search UI pre-filled with the last query with the text selected, with no app
		// data, and as a search local to this app rather than a global one.
		startSearch(mQuery, true, null, false);
		return true;
	}

	private void init() {		
		GlobalApplication.enableAds(this);
		mResultList = (ListView) findViewById(R.id.IMDbActivity_ListView);
		mInfoText = (TextView) findViewById(R.id.IMDbActivity_InfoText);
		mEmptyHeader = (TextView) findViewById(R.id.IMDbActivity_ListHeader);
		mProgress = (ProgressBar) findViewById(R.id.IMDbSearchActivity_Title_Progress);
		mHomeButton = (ImageButton) findViewById(R.id.IMDbSearchActivity_Title_Home);
		mRefreshButton = (ImageButton) findViewById(R.id.IMDbSearchActivity_Title_Refresh);
		mSearchButton = (ImageButton) findViewById(R.id.IMDbSearchActivity_Title_Search);
		mTitle = (TextView) findViewById(R.id.IMDbSearchActivity_Title_Text);
		mResultList.setEmptyView(findViewById(R.id.IMDbSearchActivity_EmptyView));
		mResultList.setOnItemClickListener(mItemClickListener);
		mHomeButton.setOnClickListener(this);
		mRefreshButton.setOnClickListener(this);
		mSearchButton.setOnClickListener(this);
	}
	
	private void setProgressVisible(boolean visible) {
		if(visible) {
			mRefreshButton.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
		} else {
			mRefreshButton.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
		}
	}
	
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position counts headers and result rows together. Headers are disabled through
			// isEnabled, so a click always lands on a result row and getItem returns an
			// IMDbSearchLink rather than a header String.
			final IMDbSearchLink mLink = (IMDbSearchLink) mAdapter.getItem(position);
			Intent viewIMDB = new Intent(IMDbSearchActivity.this, IMDbInfoActivity.class);
			viewIMDB.putExtra(IMDbInfoActivity.INTENT_IMDB_ID, mLink.getIMDbId());
			startActivity(viewIMDB);
		}
		
	};	
	
	@SuppressWarnings("unchecked")
	private void restoreState() {
		LinkedHashMap<String, ArrayList<IMDbSearchLink>> mData;		
		// The keys are the header texts in display order and the values are each section's result
		// list, as written by buildListDump.
		mData = (LinkedHashMap<String, ArrayList<IMDbSearchLink>>) getLastNonConfigurationInstance();
		if (mData != null) {
			mAdapter = new SeparatedListAdapter(IMDbSearchActivity.this);
			Iterator<?> iterator = mData.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String,ArrayList<IMDbSearchLink>> entry = (Map.Entry<String,ArrayList<IMDbSearchLink>>) iterator.next();
				// Passing resource 0 has no effect on rows, because SectionAdapter.getView
				// inflates list_item_imdb itself.
				SectionAdapter a = new SectionAdapter(IMDbSearchActivity.this, 0, entry.getValue());
				mAdapter.addSection(entry.getKey(), a);
			}
			mResultList.setAdapter(mAdapter);
			if(mQuery != null){
				mTitle.setText(getString(R.string.IMDbSearchActivity_SearchFor, mQuery));
			}
		} else {
			// First start with nothing retained: a search runs only if the Intent carries a query,
			// otherwise the list stays empty.
			if(getIntent().getStringExtra(SearchManager.QUERY) != null) {
				onNewIntent(getIntent());
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return buildListDump();
	}

	private LinkedHashMap<String, ArrayList<IMDbSearchLink>> buildListDump() {
		LinkedHashMap<String, ArrayList<IMDbSearchLink>> mData = new LinkedHashMap<String, ArrayList<IMDbSearchLink>>();
		// Headers and Sections are filled together by addSection, so walking Headers by index
		// yields the sections in display order.
		if(mAdapter != null && mAdapter.Headers != null) {
			for (int i = 0; i < mAdapter.Headers.getCount(); i++) {
				String section = mAdapter.Headers.getItem(i);
				mData.put(section, mAdapter.Sections.get(section).mData);
			}
		}
		else {
			// Null makes the next instance take the fresh-start path in restoreState.
			mData = null;
		}
		return mData;
	}

	private class SearchTask extends
			AsyncTask<String, String, SeparatedListAdapter> {

		@Override
		protected void onPostExecute(SeparatedListAdapter result) {
			// The no-results message is set in every case, so an empty list no longer reports that
			// a search is running.
			mInfoText.setText(R.string.Global_Information_NoResults);
			// The result is null only for a null query, in which case the adapter emptied in
			// onPreExecute stays in place.
			if (result != null) {
				mAdapter = result;
				mResultList.setAdapter(mAdapter);
			}
			setProgressVisible(false);
		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
			// Clearing the old adapter empties the list while the new search runs.
			if (mAdapter != null) {
				mAdapter.clear();
			}
			mInfoText.setText(R.string.Global_Information_Searching);
			mTitle.setText(getString(R.string.IMDbSearchActivity_SearchFor, mQuery));
		}

		@Override
		protected SeparatedListAdapter doInBackground(String... params) {
			if (params[0] == null) {
				return null;
			}
			String q = params[0];
			SeparatedListAdapter res;
			IMDbSearchParser mParser = new IMDbSearchParser(getApplicationContext());
			// A failed download (-1) is shown to the user. An IOException is only logged, and
			// whatever results the parser holds, none after a failure, are still read below.
			try {
				if (mParser.search(q) == -1)
					showErrorMessage(getString(R.string.Global_Error_TryAgain));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The array is indexed by the SECTION_ constants; groups that are null or empty get no
			// section.
			List<IMDbSearchLink>[] results = mParser.getSearchResultsDivided();
			res = new SeparatedListAdapter(IMDbSearchActivity.this);
			if (results != null) {
				// Sections are added in a fixed order and only when non-empty, so header positions
				// shift with the results. For example, with only exact and partial matches,
				// position 0 is the "Exact Matches" header.
				if (results[IMDbSearchLink.SECTION_POPULAR_TITLES] != null && results[IMDbSearchLink.SECTION_POPULAR_TITLES].size() > 0) {
					SectionAdapter a = new SectionAdapter(IMDbSearchActivity.this, R.layout.list_item_imdb, results[IMDbSearchLink.SECTION_POPULAR_TITLES]);
					res.addSection("Popular Titles", a);
				}
				if (results[IMDbSearchLink.SECTION_EXACT_MATCHES] != null && results[IMDbSearchLink.SECTION_EXACT_MATCHES].size() > 0) {
					SectionAdapter a = new SectionAdapter(IMDbSearchActivity.this, R.layout.list_item_imdb, results[IMDbSearchLink.SECTION_EXACT_MATCHES]);
					res.addSection("Exact Matches", a);
				}
				if (results[IMDbSearchLink.SECTION_PARTIAL_MATCHES] != null && results[IMDbSearchLink.SECTION_PARTIAL_MATCHES].size() > 0) {
					SectionAdapter a = new SectionAdapter(IMDbSearchActivity.this, R.layout.list_item_imdb, results[IMDbSearchLink.SECTION_PARTIAL_MATCHES]);
					res.addSection("Partial Matches", a);
				}
				if (results[IMDbSearchLink.SECTION_APPROX_MATCHES] != null && results[IMDbSearchLink.SECTION_APPROX_MATCHES].size() > 0) {
					SectionAdapter a = new SectionAdapter(IMDbSearchActivity.this, R.layout.list_item_imdb, results[IMDbSearchLink.SECTION_APPROX_MATCHES]);
					res.addSection("Approximated Matches", a);
				}
			}
			return res;
		}

		private void showErrorMessage(final String error) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(IMDbSearchActivity.this, error,
							Toast.LENGTH_LONG).show();
	
				}
			});
		}
		
		private void redirectToTitle(final String id, final String pageContent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent(IMDbSearchActivity.this, IMDbInfoActivity.class);
					i.putExtra(IMDbInfoActivity.INTENT_IMDB_ID, id);
					i.putExtra(IMDbInfoActivity.INTENT_IMDB_PAGE_SOURCE, pageContent);
					startActivity(i);
				}
			});
		}
	}

	
	/**
	 * mData keeps the list the adapter was built from so buildListDump can retain it. A List that
	 * is not an ArrayList makes the cast throw ClassCastException.
	 */
	public class SectionAdapter extends ArrayAdapter<IMDbSearchLink> {
		LayoutInflater mInflater = getLayoutInflater();
		ArrayList<IMDbSearchLink> mData;
		
		public SectionAdapter(Context context, int resource,
				List<IMDbSearchLink> objects) {
			super(context, resource, objects);
			mData = (ArrayList<IMDbSearchLink>) objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// ListView recycles a view only for positions of the same view type, so a reused
			// convertView is always an earlier result row, never a header.
			if (row == null) {
				row = mInflater.inflate(R.layout.list_item_imdb, null);
			}
			final IMDbSearchLink obj = this.getItem(position);
			TextView title = (TextView) row.findViewById(R.id.IMDbActivity_RowTitle);
			TextView caption = (TextView) row.findViewById(R.id.IMDbActivity_RowCaption);
			// The title line reads "Title (Year)" and the caption shows the title's URL.
			title.setText(obj.getTitle() + " (" + obj.getYear() + ")");
			caption.setText(IMDbConfig.getTitleUrl(obj.getIMDbId(), 0));
			return row;
		}
	}
	
	/**
	 * Flattens the sections into one list in which each section contributes a header row followed
	 * by its items. For example, with section A holding 2 items and section B holding 3, position
	 * 0 is header A, positions 1–2 are A's items, position 3 is header B, positions 4–6 are B's
	 * items, and the count is 7.
	 */
	public class SeparatedListAdapter extends BaseAdapter {

		public static final int TYPE_SECTION_HEADER = 0;

		public final Map<String, SectionAdapter> Sections = new LinkedHashMap<String, SectionAdapter>();
		public final ArrayAdapter<String> Headers;
		
		public SeparatedListAdapter(Context context) {
			Headers = new ArrayAdapter<String>(context, R.layout.list_item_imdbheader);
		}
		
		public void clear() {
			Sections.clear();
			Headers.clear();
			notifyDataSetChanged();
		}

		public void addSection(String section, SectionAdapter adapter) {
			Headers.add(section);
			Sections.put(section, adapter);
		}

		@Override
		public Object getItem(int position) {
			for (Object section : this.Sections.keySet()) {
				SectionAdapter adapter = Sections.get(section);
				// The size includes the header row. For getItem(4) in the A/B example: A's size is
				// 3 and 4 is not below it, so position becomes 1, and in B that gives B's item 0.
				int size = adapter.getCount() + 1;

				if (position == 0)
					return (section);
				if (position < size)
					return (adapter.getItem(position - 1));

				position -= size;
			}
			// Positions past the last row give null.
			return (null);
		}

		@Override
		public int getCount() {
			int total = 0;
			for (SectionAdapter adapter : Sections.values())
				total += adapter.getCount() + 1;
			return (total);
		}

		@Override
		public int getViewTypeCount() {
			// One type for all headers plus each section's own type count. SectionAdapter keeps
			// the default of one, so two sections give 3 types.
			int total = 1;
			for (SectionAdapter adapter : Sections.values())
				total += adapter.getViewTypeCount();
			return (total);
		}

		@Override
		public int getItemViewType(int position) {
			// Headers are type 0 and each section's rows get their own offset type. In the A/B
			// example, position 4 falls in B and gets type 2.
			int type = 1;
			for (Object section : this.Sections.keySet()) {
				SectionAdapter adapter = Sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0)
					return (TYPE_SECTION_HEADER);
				if (position < size)
					return (type + adapter.getItemViewType(position - 1));

				position -= size;
				type += adapter.getViewTypeCount();
			}
			// Out-of-range positions give -1.
			return (-1);
		}

		/**
		 * Returning false makes ListView ask isEnabled for each row, which is how headers become
		 * unclickable.
		 */
		public boolean areAllItemsEnabled() {
			return (false);
		}

		@Override
		public boolean isEnabled(int position) {
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int sectionnum = 0;
			for (Object section : this.Sections.keySet()) {
				SectionAdapter adapter = Sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0)
					return Headers.getView(sectionnum, convertView, parent);
				if (position < size)
					return (adapter.getView(position - 1, convertView, parent));

				position -= size;
				sectionnum++;
			}
			return (null);
		}

		@Override
		public long getItemId(int position) {
			// The ID is just the flat position, so it changes whenever sections change.
			return (position);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.IMDbSearchActivity_Title_Home:
			finish();
			break;
		case R.id.IMDbSearchActivity_Title_Refresh:
			// Reruns the shared query. A null query only clears the list.
			new SearchTask().execute(mQuery);
			break;
		case R.id.IMDbSearchActivity_Title_Search:
			onSearchRequested();
			break;
		default:break;
		}
	}
}
