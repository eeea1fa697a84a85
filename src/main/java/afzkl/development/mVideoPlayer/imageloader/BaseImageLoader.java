/*
 * Loads bitmaps for ImageViews off the UI thread and keeps them in memory by id. loadImage first
 * checks a 10-entry access-ordered hard cache, then a soft-reference cache that receives entries
 * evicted from the hard one. On a miss, forceLoadImage puts a LoadingDrawable into the view that
 * holds the placeholder and a weak link to a new BitmapLoaderTask, and the task calls the
 * subclass's doInAsyncTask in the background. When it finishes, the task runs the optional
 * BitmapProcessor, caches the result and shows it only if the view still holds that task's
 * LoadingDrawable. Each load restarts a 10 second timer that empties both caches.
 */
package afzkl.development.mVideoPlayer.imageloader;

import afzkl.development.mVideoPlayer.drawable.CrossFadeDrawable;
import afzkl.development.mVideoPlayer.drawable.FastBitmapDrawable;
import afzkl.development.mVideoPlayer.imageloader.bitmapprocessor.BitmapProcessor;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseImageLoader {

	protected static final String LOG_TAG = "mVideoPlayer";

	// Number of items to keep strongly referenced.
	private final static int HARD_CACHE_CAPACITY = 10;

	// Number of ms to wait before clearing caches.
	private final static int DELAY_BEFORE_PURGE = 10 * 1000;

	protected static final int CROSS_FADE_DURATION = 200;

	protected Bitmap mDefaultImageBitmap = null;

	protected BitmapProcessor mBitmapProcessor;

	public void setBitmapProcessor(BitmapProcessor b) {
		mBitmapProcessor = b;
	}

	public void setTemporaryBitmap(Bitmap b) {
		mDefaultImageBitmap = b;
	}

	public Bitmap getTemporaryBitmap() {
		return mDefaultImageBitmap;
	}
	
	public void loadImage(String url, ImageView imageView) {
		loadImage(url, url, imageView);

	}
	
	/**
	 * The id is the cache key and the url is what doInAsyncTask loads. The purge timer is reset
	 * before the lookup, so a list that keeps loading keeps its caches. On a hit, a pending task
	 * for another id on this view is cancelled before the bitmap is set, so that task can't
	 * overwrite it later.
	 */
	public void loadImage(String url, String id, ImageView imageView) {
		resetPurgeTimer();
		Bitmap b = getBitmapFromCache(id);
		if (b == null) {
			forceLoadImage(url, id, imageView);
		} else {
			cancelPotentialLoading(id, imageView);
			imageView.setImageBitmap(b);
		}
	}

	/**
	 * A null id shows the placeholder and starts nothing. Otherwise a task starts only when the
	 * view isn't already loading this same id. The LoadingDrawable is set before execute so that
	 * cancelPotentialLoading and onPostExecute can find the task through the view.
	 */
	protected void forceLoadImage(String url, String id, ImageView imageView) {
		if(id == null) {
			imageView.setImageBitmap(mDefaultImageBitmap);
		} else if (cancelPotentialLoading(id, imageView)) {
			BitmapLoaderTask task = new BitmapLoaderTask(imageView);
			LoadingDrawable downloadingDrawable = new LoadingDrawable(
					mDefaultImageBitmap, task);
			imageView.setImageDrawable(downloadingDrawable);
			task.execute(url, id);
		}
	}

	/**
	 * Returns false only when the view already has a task loading the same id, e.g. a second
	 * request for "a" while "a" loads. A task for "b" is cancelled and true is returned, as it is
	 * when the view has no task. The task's id is set only once doInBackground runs, so a task
	 * still queued has a null id and is also cancelled.
	 */
	protected static boolean cancelPotentialLoading(String id,
			ImageView imageView) {
		BitmapLoaderTask bitmapDownloaderTask = getBitmapLoaderTask(imageView);

		if (bitmapDownloaderTask != null) {
			String bitmapId = bitmapDownloaderTask.id;
			if ((bitmapId == null) || (!bitmapId.equals(id))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				// The same image is already being loaded.
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Finds the task through the view's current drawable. Gives null for a null view, for a
	 * drawable that isn't a LoadingDrawable, or for a task already collected through the weak
	 * reference.
	 */
	private static BitmapLoaderTask getBitmapLoaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();

			if (drawable instanceof LoadingDrawable) {
				LoadingDrawable downloadingDrawable = (LoadingDrawable) drawable;
				return downloadingDrawable.getBitmapLoaderTask();
			}
		}
		return null;
	}

	protected abstract Bitmap doInAsyncTask(String url, String id);


	/**
	 * Runs one load for one view; the weak reference keeps the task from holding the view alive.
	 */
	protected class BitmapLoaderTask extends AsyncTask<String, Void, Bitmap> {
		
		private String uri;
		private String id;
		
		private final WeakReference<ImageView> imageViewReference;

		public BitmapLoaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Kept on the task so cancelPotentialLoading can compare ids and onPostExecute can
			// cache under this id.
			uri = params[0];
			id = params[1];
			return doInAsyncTask(uri, id);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled result is dropped, so it is neither processed nor cached.
			if (isCancelled()) {
				bitmap = null;
			}

			if(mBitmapProcessor != null && bitmap != null) {
				bitmap = mBitmapProcessor.processBitmap(bitmap,id);
			}

			// Cached even if the view has moved on, so a later request for this id hits the cache;
			// a null bitmap is ignored.
			addBitmapToCache(id, bitmap);


			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				// A collected view gives null here, which never equals this, so nothing is set.
				BitmapLoaderTask bitmapDownloaderTask = getBitmapLoaderTask(imageView);
				// Change bitmap only if this process is still associated with it
				if (this == bitmapDownloaderTask) {
					setBitmapToImageView(bitmap, imageView, id);
				}
			}
		}

	}

	/**
	 * With a placeholder, cross-fades from it to the loaded bitmap over CROSS_FADE_DURATION ms.
	 * The view is the drawable's callback so it redraws during the fade. A null result shows the
	 * placeholder.
	 */
	protected void setBitmapToImageView(Bitmap bitmap, ImageView imageView,
			String id) {
		if (bitmap != null) {

			if (mDefaultImageBitmap != null) {
				CrossFadeDrawable transition = new CrossFadeDrawable(
						mDefaultImageBitmap, bitmap);
				transition.setCallback(imageView);
				transition.setCrossFadeEnabled(true);
				imageView.setImageDrawable(transition);

				transition.startTransition(CROSS_FADE_DURATION);
			} else {
				imageView.setImageBitmap(bitmap);
			}

		} else {
			imageView.setImageBitmap(mDefaultImageBitmap);
		}
	}

	/**
	 * Placeholder drawable that also marks the view as loading; the task link is weak, so a
	 * finished task can be collected while the drawable stays shown.
	 */
	protected static class LoadingDrawable extends FastBitmapDrawable {
		private final WeakReference<BitmapLoaderTask> bitmapLoaderTaskReference;

		public LoadingDrawable(Bitmap bitmap, BitmapLoaderTask bitmapDecodeTask) {
			super(bitmap);
			bitmapLoaderTaskReference = new WeakReference<BitmapLoaderTask>(
					bitmapDecodeTask);
		}

		public BitmapLoaderTask getBitmapLoaderTask() {
			return bitmapLoaderTaskReference.get();
		}
	}

	@SuppressWarnings("serial")
	private final HashMap<String, Bitmap> sHardBitmapCache = new LinkedHashMap<String,Bitmap> (HARD_CACHE_CAPACITY/2,0.75f,true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			if (size() > HARD_CACHE_CAPACITY) {
				// Entries push-out of hard reference cache are transferred to
				// soft reference cache
				sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(
						eldest.getValue()));
				return true;
			} else
				return false;
		}
	};

	/**
	 * Holds entries pushed out of the hard cache; the garbage collector may clear them, and
	 * getBitmapFromCache drops cleared ones.
	 */
	private final ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			HARD_CACHE_CAPACITY / 2);

	private void addBitmapToCache(String id, Bitmap bitmap) {
		if (bitmap != null) {
			// The hard map isn't thread-safe, so each access here locks on it.
			synchronized (sHardBitmapCache) {
				sHardBitmapCache.put(id, bitmap);
			}
		}
	}

	/**
	 * Checks the hard cache, then the soft cache; a null id always misses. A soft-cache hit stays
	 * in the soft cache and isn't moved back.
	 */
	protected Bitmap getBitmapFromCache(String id) {
		if (id == null)
			return null;
		Bitmap bitmap = null;
		synchronized (sHardBitmapCache) {
			bitmap = sHardBitmapCache.get(id);
			if (bitmap != null) {
				// Bitmap found in hard cache
				// Move element to the end, so that it is removed last
				sHardBitmapCache.remove(id);
				sHardBitmapCache.put(id, bitmap);
				return bitmap;
			}
		}

		// Then try the soft reference cache
		SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(id);
		if (bitmapReference != null) {
			bitmap = bitmapReference.get();
			if (bitmap != null) {
				// Bitmap found in soft cache
				return bitmap;
			} else {
				// Soft reference has been Garbage Collected
				sSoftBitmapCache.remove(id);
			}
		}

		return null;
	}

	/**
	 * Also run by the purge timer, on the thread of purgeHandler.
	 */
	public void clearCache() {
		sHardBitmapCache.clear();
		sSoftBitmapCache.clear();
	}

	/**
	 * The Handler binds to the looper of the thread that constructs the loader, and purger runs
	 * there.
	 */
	private final Handler purgeHandler = new Handler();

	private final Runnable purger = new Runnable() {
		public void run() {
			clearCache();
		}
	};

	/**
	 * Removing the pending purge first leaves only one countdown, so the caches empty 10 s after
	 * the most recent load.
	 */
	protected void resetPurgeTimer() {
		purgeHandler.removeCallbacks(purger);
		purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
	}

	/**
	 * Hex of the MD5 of s, using the platform default charset: two digits a byte (0x0a becomes
	 * "0a"), 32 characters. Returns "" if MD5 is unavailable.
	 */
	public final static String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

}
