/*
 * Searches TMDb for a query on one background thread, then fetches each hit's images on worker
 * threads, at most three alive at once. The search thread posts the hit count, then each hit with
 * its posters emptied. The worker threads then post a copy of each hit carrying its images, and
 * finally the search thread posts HANDLER_DONE with SITE_TMDB.
 */
package afzkl.development.mVideoPlayer.postersearch.sites;

import afzkl.development.mVideoPlayer.jtmdb.TMDb;
import afzkl.development.mVideoPlayer.postersearch.PosterImage;
import afzkl.development.mVideoPlayer.postersearch.PosterResult;
import afzkl.development.mVideoPlayer.postersearch.PosterSearchManager;

import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;

public class TMDbPosterSearch extends AbstractSearchSite{
	
	private static final int MAX_RUNNING_THREADS = 3;
	
	@Override
	public void search(String query) {
		isDone = false;
		new TMDbSearchThread(query).start();
	}

	private void sendResult(PosterResult result){
		Message m = Message.obtain(mHandler);
		m.what = HANDLER_RESULT;
		m.obj = result;
		mHandler.sendMessage(m);
	}
	
	private class TMDbSearchThread extends Thread{

		String mQuery;

		public TMDbSearchThread(String query) {
			mQuery = query;
		}

		@Override
		public void run() {
			
			ArrayList<PosterResult> mResults = TMDb.search(mQuery);
			
			Message msg = Message.obtain(mHandler);
			msg.what = HANDLER_COUNT;
			msg.arg1 = mResults.size();
			mHandler.sendMessage(msg);
						
			// Hits go out first without posters so they can be listed before any image lookup
			// ends. The later copies keep the same type and id, so PosterSearchManager merges
			// their posters into these entries.
			for(PosterResult r : mResults){
				r.getPosters().clear();
				sendResult(r);
			}
			
			runThreads(mResults);
									
			// Set before HANDLER_DONE is posted so the listener's check sees this searcher
			// finished. runThreads returns only once every poster thread has ended, so DONE is
			// queued after their results.
			isDone = true;
			msg = Message.obtain(mHandler);
			msg.what = HANDLER_DONE;
			msg.arg1 = PosterSearchManager.SITE_TMDB;
			mHandler.sendMessage(msg);
		}
		
		private void runThreads(ArrayList<PosterResult> mResults){
			ArrayList<TMDbPosterThread> mThreads = new ArrayList<TMDbPosterThread>();
			
			//Add a poster thread for each result
			for (PosterResult r : mResults){
				mThreads.add(new TMDbPosterThread(r.copy()));
			}
			
			// Polls every 100 ms, dropping ended threads and starting at most one NEW thread per
			// pass while fewer than three are alive. With five hits, the first three passes start
			// one thread each, and the rest wait for one to end. An empty list skips the loop.
			while(!mThreads.isEmpty()){
				
				int runningThreads = 0;
				ArrayList<TMDbPosterThread> toRemove = new ArrayList<TMDbPosterThread>();
				
				//remove terminated threads from the list of the threads
				for (TMDbPosterThread t : mThreads){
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
					for(TMDbPosterThread t : mThreads){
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
	
	private class TMDbPosterThread extends Thread{
		
		PosterResult mResult;
		
		public TMDbPosterThread(PosterResult r){
			mResult = r;
		}
		
		@Override
		public void run() {
			ArrayList<PosterImage> posters = TMDb.getImages(mResult.getId());
			mResult.addAllPosters(posters);
			sendResult(mResult);
		}
	}
}
