/*
 * Finds video files under the configured folders on a background thread and keeps VideoTable in
 * step with them. New paths are probed for duration and inserted, known paths are updated, and
 * when storage is mounted any row not found in the walk is removed. runIfNeeded reads the
 * preferences and starts a thread only if none is alive. The walk itself runs only when forced or
 * when the table is empty. Progress and start/finish events go through a Handler to the listener
 * on the thread that created the scanner.
 */
package afzkl.development.mVideoPlayer.classes;

import afzkl.development.libmedia.DurationRetriver;
import afzkl.development.mVideoPlayer.GlobalApplication;
import afzkl.development.mVideoPlayer.database.VideoTable;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class VideoScanner {

	private static final int HANDLER_MESSAGE_START = 0;
	private static final int HANDLER_MESSAGE_UPDATE_PROGRESS = 1;
	private static final int HANDLER_MESSAGE_FINNISHED = 2;
	
	private VideoTable mVideoTable;
	
	/* Interface for scanner events*/
	public interface OnScannerEventListener {
		public void onProgressUpdate(int scanned, int total);
		public void onScanStarted();
		public void onScanFinished();
	}
	
	private OnScannerEventListener mListener;
	
	
	public static final String[] VIDEO_EXTENSIONS = new String[] { ".mp4", ".m4v", ".3gp", ".3g2", ".avi", ".wmv", ".mkv", ".flv", 
																   ".divx", ".rmvb", ".mov", ".webm"
																 };
	
	private ArrayList<File> mVideoFolders;
	
	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread
	 * constructing VideoScanner, and listener calls run there. For progress, arg1 is the 1-based
	 * count of handled paths and arg2 the total.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			
			case HANDLER_MESSAGE_START:
				if(GlobalApplication.mPrintDebugInfo) Log.d("mVideoPlayer", "Scan Started");
				if(mListener!=null) mListener.onScanStarted();
				break;
				
			case HANDLER_MESSAGE_UPDATE_PROGRESS:
				if(mListener!=null){
					mListener.onProgressUpdate(msg.arg1, msg.arg2);
				}
				break;
				
			case HANDLER_MESSAGE_FINNISHED:
				if(GlobalApplication.mPrintDebugInfo) Log.d("mVideoPlayer", "Scan Fininshed");
				if(mListener!=null) mListener.onScanFinished();
				break;
			}
		}
	};
	
	private ScannerThread mScannerThread = null;
	
	/**
	 * Read by Scanner.handleDirectory on the scanner thread; runIfNeeded sets it from preferences
	 * before starting that thread.
	 */
	private boolean respectNoMedia = true;
	
	public void setRespectNoMedia(boolean respect){
		respectNoMedia = respect;
	}
	
	public boolean getRespectNoMedia(){
		return respectNoMedia;
	}
	
	public void setOnScannerEventListener(OnScannerEventListener listener){
		mListener = listener;
	}	
	
	/**
	 * Splits on ";", e.g. "/sdcard/Movies;/sdcard/DCIM" gives two folders. A null string leaves
	 * the list empty, and run then falls back to external storage.
	 */
	private void parseVideoFolders(String folders){
		mVideoFolders = new ArrayList<File>();
		if(folders != null){
			for(String s : folders.split(";")){
				mVideoFolders.add(new File(s));
			}
		}
	}
	
	public boolean isRunning(){
		return mScannerThread != null ? mScannerThread.isAlive() : false;
	}
	
	public VideoScanner(VideoTable DatabaseTable) {
		mVideoTable = DatabaseTable;
	} 	
	
	public void runIfNeeded(boolean forceRun, Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		setRespectNoMedia(prefs.getBoolean("respect_nomedia", true));
		// Defaults to the external storage root when the preference is unset.
		parseVideoFolders(prefs.getString("video_directories", Environment.getExternalStorageDirectory().getAbsolutePath()));	
		
		/* Start scanner thread if it's not running*/
		if(mScannerThread == null || !mScannerThread.isAlive()){			
			mScannerThread = new ScannerThread(forceRun);
			mScannerThread.start();
		}
	}
	
	/* Search media files in background thread*/
	private class ScannerThread extends Thread{
		
		boolean forceRun = false;
		
		public ScannerThread(boolean forceRun) {
			this.forceRun = forceRun;
		}

		/**
		 * Filled by the walk with absolute paths; the Scanner skips duplicates, so overlapping
		 * folders add each video once.
		 */
		private ArrayList<String> mVideoPaths = new ArrayList<String>();
		
		/* Clean up the database before scanning*/		
		private void doBeforeScan(){
			/* Remove Files that no longer exist*/
			if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))mVideoTable.removeNonExistingVideos();
		}		
		
		/* Runs the scan in the background */
		@Override
		public void run(){
			Scanner mScanner = new Scanner(null,new SuffixFileFilter(VIDEO_EXTENSIONS,IOCase.INSENSITIVE));
				
			doBeforeScan();
			
			if(mVideoFolders == null || mVideoFolders.isEmpty()){
				mVideoFolders = new ArrayList<File>();
				mVideoFolders.add(Environment.getExternalStorageDirectory());
			}
				
			// When not forced and the table already has rows, the walk is skipped, but the finish
			// message below is still sent.
			if(this.forceRun || mVideoTable.isTableEmpty()){				
				mHandler.sendEmptyMessage(HANDLER_MESSAGE_START);
				
					for(File f : mVideoFolders){
						mScanner.search(f, mVideoPaths);
					}
				
				mVideoPaths.trimToSize();
				
				/* Paths of videos that are already in the database*/
				ArrayList<String> mExistingPaths = mVideoTable.getDataAsList();
				
				for(int i=0;i<mVideoPaths.size();i++){
					String mPath = mVideoPaths.get(i);
					int mDuration = -1;
					if(!mExistingPaths.contains(mPath)){

						boolean isSupported = false;
						
						// A path counts as supported only if MediaPlayer prepares it and reports
						// at least 1 ms. The player is released in finally even when prepare
						// throws.
						MediaPlayer mPlayer = new MediaPlayer();
						try {
							mPlayer.setDataSource(mPath);
							mPlayer.prepare();
							mDuration = mPlayer.getDuration();
							isSupported = mDuration >= 1;
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							mPlayer.release();
						}

						// When MediaPlayer gives no positive duration, the file-based retriever is
						// tried. Its -1 result is stored as 0, and such rows keep isSupported
						// false.
						if(mDuration <= 0){
							int duration = (int) DurationRetriver.tryGetDuration(new File(mPath));
							mDuration = duration == -1 ? 0 : duration;
						}
						
						mVideoTable.insert(mPath, mDuration ,isSupported);
					} else {
						mVideoTable.update(mPath,-1,-1,-1,mDuration, false, mPath);
					}

					Message msg = mHandler.obtainMessage();
					msg.what = HANDLER_MESSAGE_UPDATE_PROGRESS;
					msg.arg1 = i+1;
					msg.arg2 = mVideoPaths.size();

					mHandler.sendMessage(msg);
				}
				
				// Runs after all inserts, with every path found in this walk; an unmounted storage
				// hides its videos from the walk, so they are kept.
				if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
					mVideoTable.removeNonSelectedVideos(mVideoPaths);
				}
				// The table is closed only after a walk; the skipped-scan path leaves it as is.
				mVideoTable.close();
			}

			mHandler.sendEmptyMessage(HANDLER_MESSAGE_FINNISHED);
		}
	}
	
	/**
	 * Passing null as the directory filter with depth -1 walks every subdirectory at any depth;
	 * only handleDirectory can prune a subtree.
	 */
	private class Scanner extends DirectoryWalker{
		
		public Scanner(IOFileFilter dirFilter,IOFileFilter fileFilter){
			super(dirFilter, fileFilter,-1);
		}
		
		/**
		 * An IOException ends the walk for this folder, but paths already collected are kept and
		 * returned.
		 */
		public ArrayList<String> search(File startDirectory, ArrayList<String> results){
			try {
				walk(startDirectory, results);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected boolean handleDirectory(File directory, int depth, Collection results) {
			// Returning false skips the directory and everything under it. DirectoryWalker also
			// calls this for the start folder, so a .nomedia there hides the whole configured
			// folder.
			return !respectNoMedia || !new File(directory,".nomedia").exists();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void handleFile(File file, int depth, Collection results) {
			if(!results.contains(file.getAbsolutePath())){
				results.add(file.getAbsolutePath());
			}
		}
	}
}
