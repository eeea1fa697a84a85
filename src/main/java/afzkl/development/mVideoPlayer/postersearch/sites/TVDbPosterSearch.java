/*
 * Searches TheTVDB series for a query on a background thread and fetches each series' posters on
 * worker threads, at most three alive at once. The search thread posts the series count, runs the
 * poster threads, then posts HANDLER_DONE with SITE_TVDB. Results are posted only from poster
 * threads, and only when they hold posters. One TheTVDB instance in mTVDb is shared by the search
 * thread and every poster thread.
 */
package afzkl.development.mVideoPlayer.postersearch.sites;

import afzkl.development.mVideoPlayer.postersearch.PosterImage;
import afzkl.development.mVideoPlayer.postersearch.PosterResult;
import afzkl.development.mVideoPlayer.postersearch.PosterSearchManager;
import afzkl.development.mVideoPlayer.thetvdb.TheTVDB;

import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class TVDbPosterSearch extends AbstractSearchSite {
	
	private static final int MAX_RUNNING_THREADS = 3;
	
	TheTVDB mTVDb;

	@Override
	public void search(String query) {
		isDone = false;
		new TVDbSearchThread(query).start();
	}

	private class TVDbSearchThread extends Thread {

		private String mQuery;

		public TVDbSearchThread(String query) {
			mQuery = query;
		}

		@Override
		public void run() {

			// Created on this object's first search and then reused.
			if (mTVDb == null)
				mTVDb = new TheTVDB();

			ArrayList<PosterResult> mResults = mTVDb.searchSeries(mQuery);

			Message msg = Message.obtain(mHandler);
			msg.what = HANDLER_COUNT;
			msg.arg1 = mResults.size();
			mHandler.sendMessage(msg);
			
			runThreads(mResults);
									
			// Set before posting DONE so the listener's completion check sees this searcher
			// finished. runThreads has waited for every poster thread, so their results are queued
			// ahead.
			isDone = true;
			msg = Message.obtain(mHandler);
			msg.what = HANDLER_DONE;
			msg.arg1 = PosterSearchManager.SITE_TVDB;
			mHandler.sendMessage(msg);
		}
		
		private void runThreads(ArrayList<PosterResult> mResults){
			ArrayList<TVDbPosterThread> mThreads = new ArrayList<TVDbPosterThread>();
			
			//Add a poster thread for each result
			for (PosterResult r : mResults){
				mThreads.add(new TVDbPosterThread(r));
			}
			
			// Same throttle as the TMDb search: a 100 ms poll, and at most one new start per pass
			// below three alive threads.
			while(!mThreads.isEmpty()){
				
				int runningThreads = 0;
				ArrayList<TVDbPosterThread> toRemove = new ArrayList<TVDbPosterThread>();
				
				//remove terminated threads from the list of the threads
				for (TVDbPosterThread t : mThreads){
					if(t.getState() == State.TERMINATED)
						toRemove.add(t);
				}
				mThreads.removeAll(toRemove);
				
				//Count running threads
				for (Thread t : mThreads){
					if(t.isAlive())
						runningThreads++;
				}
				
				//Start the next new thread if below the limit
				if(runningThreads < MAX_RUNNING_THREADS){
					for(TVDbPosterThread t : mThreads){
						if(t.getState() == State.NEW){
							t.start();
							break;
						}
					}
				}
				
				SystemClock.sleep(100);
			}
		}

	}

	private class TVDbPosterThread extends Thread {

		PosterResult mResult;

		public TVDbPosterThread(PosterResult r) {
			mResult = r;
		}

		@Override
		public void run() {
			ArrayList<PosterImage> posters = new ArrayList<PosterImage>();
			// On any of the three failures, the trace is printed and posters stays empty.
			try {
				posters.addAll(mTVDb.getPosters(mResult.getId()));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			mResult.addAllPosters(posters);
			// Results without posters are never posted, yet they were included in the earlier
			// HANDLER_COUNT total.
			if(mResult.getPosterCount() > 0)
				sendResult(mResult);
		}

		private void sendResult(PosterResult result) {
			Message m = Message.obtain(mHandler);
			m.what = HANDLER_RESULT;
			m.obj = result;
			mHandler.sendMessage(m);
		}
	}

}
