package afzkl.development.mVideoPlayer.postersearch;

import afzkl.development.mVideoPlayer.postersearch.sites.AbstractSearchSite;
import afzkl.development.mVideoPlayer.postersearch.sites.TMDbPosterSearch;
import afzkl.development.mVideoPlayer.postersearch.sites.TVDbPosterSearch;

import java.util.ArrayList;

import org.apache.commons.lang.ArrayUtils;

/**
 * Runs poster searches on the chosen sites and merges their results into the caller's list,
 * matching by IMDb id. It reports progress and completion to the listener.
 */
public class PosterSearchManager implements AbstractSearchSite.OnResultListener{
	
	/**
	 * Sites are picked by exact value in the varargs, not by bit test. So each site must be passed
	 * as its own argument; a combined value like SITE_TMDB | SITE_TVDB matches neither.
	 */
	public static final int SITE_TMDB = 1;
	public static final int SITE_TVDB = 1 << 1;	
	
	private OnSearchEventListener mListener;	
	private ArrayList<PosterResult> mResults;
	
	private int numExpectedResults = 0;
	
	private TMDbPosterSearch mTMDbSearch;
	private TVDbPosterSearch mTVDbSearch;
	
	/**
	 * The caller's list is filled in place. Each search gets new site searchers; those of an
	 * earlier search that still runs report to no one, so its results and its end are dropped.
	 */
	public void search(ArrayList<PosterResult> resultsList, String query, int... sites){
		mResults = resultsList;
		numExpectedResults = 0;
		if(shouldSearchSite(SITE_TMDB, sites)){
			if(mTMDbSearch != null)
				mTMDbSearch.setOnResultListener(null);
			mTMDbSearch = new TMDbPosterSearch();
			mTMDbSearch.setOnResultListener(this);
			mTMDbSearch.search(query);
		}
		if(shouldSearchSite(SITE_TVDB, sites)){
			if(mTVDbSearch != null)
				mTVDbSearch.setOnResultListener(null);
			mTVDbSearch = new TVDbPosterSearch();
			mTVDbSearch.setOnResultListener(this);
			mTVDbSearch.search(query);
		}
	}
	
	public boolean shouldSearchSite(int whichSite, int[] sites){
		return (ArrayUtils.indexOf(sites, whichSite) != -1);
	}
	
	public void setOnSearchEventListener(OnSearchEventListener listener){
		mListener = listener;
	}

	@Override
	public void onResultsCounted(int numResults) {
		// Each site adds its own count, e.g. TMDb 5 plus TVDb 4 gives a total of 9.
		this.numExpectedResults += numResults;
		if(mListener != null)
			mListener.onProgressUpdate(mResults.size(), numExpectedResults);
	}

	@Override
	public void onResultRetrieved(PosterResult result) {
		PosterResult alreadyInList = alreadyInList(result);
		if(alreadyInList != null){
			// Type 3 results also overwrite title and year; all other types only contribute
			// posters.
			if(result.getType() == 3){
				alreadyInList.addAllPosters(result.getPosters());
				alreadyInList.setTitle(result.getTitle());
				alreadyInList.setYear(result.getYear());
			}else
				alreadyInList.addAllPosters(result.getPosters());
			// A merged result is not a new entry, so the total shrinks by one. In the example
			// above, one shared id takes 9 to 8, so retrieved can still reach total. A site's own
			// result sent again with its posters (as TMDb does) was counted once and keeps it.
			if(alreadyInList.getType() != result.getType() || !alreadyInList.getId().equals(result.getId()))
				numExpectedResults--;
		}else
			mResults.add(result);
		if(mListener != null){
			mListener.onResultsUpdate(mResults);
			mListener.onProgressUpdate(mResults.size(), numExpectedResults);
		}
	}

	@Override
	public void onSearchDone(int site) {
		//Only send onSearchComplete, when all search threads are done.
		if((mTMDbSearch == null || mTMDbSearch.isSearchComepleted()) && (mTVDbSearch == null || mTVDbSearch.isSearchComepleted())){
			if(mListener != null)
				mListener.onSearchCompleted();
		}
	}
	
	/**
	 * Returns the first entry with the same IMDb id, or the same site's result sent again (same
	 * type and site id). Other results without an IMDb id never match, so each one is added
	 * separately.
	 */
	private PosterResult alreadyInList(PosterResult newResult){
		for (PosterResult r : mResults){
			if(r.getImdbId() != null && newResult.getImdbId() != null)
				if(r.getImdbId().equals(newResult.getImdbId()))
					return r;
			if(r.getType() == newResult.getType() && r.getId().equals(newResult.getId()))
				return r;
		}
		return null;
	}
	
	public static interface OnSearchEventListener{
		public void onSearchCompleted();
		public void onResultsUpdate(ArrayList<PosterResult> resultsList);
		public void onProgressUpdate(int retrieved, int total);
	}
}
