/*
 * Relays a site search's events from worker threads to an OnResultListener through one Handler.
 * Subclasses post count, result and done messages, and the callback turns each into the matching
 * listener call.
 */
package afzkl.development.mVideoPlayer.postersearch.sites;

import afzkl.development.mVideoPlayer.postersearch.PosterResult;

import android.os.Handler;
import android.os.Message;

public abstract class AbstractSearchSite {
	
	protected static final int HANDLER_RESULT = 0;
	protected static final int HANDLER_COUNT = 1;
	protected static final int HANDLER_DONE = 2;
	
	/**
	 * Starts true, so a searcher never started reads as completed to the manager's completion
	 * check.
	 */
	protected boolean isDone = true;
	
	protected OnResultListener mResultsListener;
	
	/**
	 * Built without a Looper, so it binds to the constructing thread's Looper, and listener calls
	 * run there, not on search threads.
	 */
	protected Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean isHandled = true;
			switch(msg.what){
			case HANDLER_RESULT:
				PosterResult r = (PosterResult)msg.obj;
				// A null listener, set when a newer search replaces this searcher, makes the
				// message a no-op.
				if(mResultsListener != null)
					mResultsListener.onResultRetrieved(r);
				break;
			case HANDLER_COUNT:
				int count = msg.arg1;
				if(mResultsListener != null)
					mResultsListener.onResultsCounted(count);
				break;
			case HANDLER_DONE:
				if(mResultsListener != null)
					mResultsListener.onSearchDone(msg.arg1);
				break;
			default:
				isHandled = false;
				break;
			}
			return isHandled;
		}
	});
	
	public void setOnResultListener(OnResultListener listener){
		this.mResultsListener = listener;
	}
	
	public boolean isSearchComepleted(){
		return isDone;
	}

	public abstract void search(String query);
	
	public interface OnResultListener{
		public void onResultRetrieved(PosterResult result);
		public void onResultsCounted(int numResults);
		public void onSearchDone(int site);
	}
}
