/*
 * Loads video thumbnails in the background, optionally backed by a folder of JPEG files named by
 * the MD5 of the url. doInAsyncTask reads that folder when setExternalCacheFolder was given an
 * existing one. Otherwise, or when no file is found, it extracts a thumbnail through ThumbUtils
 * and writes it back to the folder. Ids that name a directory use a separate folder placeholder
 * instead of the default one, both while loading and when the result is null.
 */
package afzkl.development.mVideoPlayer.imageloader;

import afzkl.development.mVideoPlayer.classes.ThumbUtils;
import afzkl.development.mVideoPlayer.drawable.CrossFadeDrawable;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailLoader extends BaseImageLoader {

	File mCacheFolder = null;
	ContentResolver mContentResolver;
	boolean mCacheEnabled = false;

	Bitmap mTempBitmapFolder = null;

	/**
	 * Only the content resolver is kept; it is passed to ThumbUtils for extraction.
	 */
	public ThumbnailLoader(Context context) {
		mContentResolver = context.getContentResolver();
	}

	public void setTemporaryBitmapFolder(Bitmap b) {
		mTempBitmapFolder = b;
	}

	public Bitmap getTemporaryBitmapFolder() {
		return mTempBitmapFolder;
	}

	@Override
	protected void forceLoadImage(String url, String id, ImageView imageView) {
		boolean isDirectory = (id != null && new File(id).isDirectory());
		if (id == null) {
			imageView.setImageBitmap((isDirectory ? mTempBitmapFolder : mDefaultImageBitmap));
		} else if (cancelPotentialLoading(id, imageView)) {
			// Same flow as the base version, but the LoadingDrawable shows the folder placeholder
			// for a directory id.
			BitmapLoaderTask task = new BitmapLoaderTask(imageView);
			LoadingDrawable downloadingDrawable = new LoadingDrawable(
					(isDirectory ? mTempBitmapFolder : mDefaultImageBitmap), task);
			imageView.setImageDrawable(downloadingDrawable);
			task.execute(url, id);
		}
	}

	/**
	 * The disk cache is enabled only if the folder exists at this call. A folder created later
	 * stays unused until this is called again.
	 */
	public void setExternalCacheFolder(File f) {
		mCacheFolder = f;
		mCacheEnabled = (mCacheFolder != null && mCacheFolder.exists());
	}

	private Bitmap loadFromCache(String url) {
		Bitmap bitmap = null;
		// The name is the MD5 hex of the url plus ".jpg", so each url maps to one file that
		// createNewThumbnail also writes.
		File file = new File(mCacheFolder, md5(url) + ".jpg");
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.getPath());
		}
		return bitmap;
	}

	private Bitmap createNewThumbnail(String url) {
		Bitmap mThumbnail = null;

		// Below API level Eclair nothing is extracted, and null is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			mThumbnail = ThumbUtils.extractVideoThumbnail(url,
					mContentResolver,mBitmapProcessor.getDensity());
		}

		// Nothing is cached when nothing was extracted, so a later load tries again.
		if (mCacheEnabled && mThumbnail != null) {
			FileOutputStream sOut = null;
			try {
				sOut = new FileOutputStream(new File(
						mCacheFolder, md5(url) + ".jpg"));
				// Quality 100 keeps the saved JPEG as close as possible to the extracted bitmap.
				// Write errors are only printed, and the bitmap is still returned.
				mThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, sOut);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sOut != null) {
					try {
						sOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return mThumbnail;
	}

	@Override
	protected Bitmap doInAsyncTask(String url, String id) {
		Bitmap mThumbnail = null;
		// Only the disk cache is checked here; loadImage already checked the memory caches before
		// starting the task.
		if (mCacheEnabled) {
			mThumbnail = loadFromCache(url);
		}

		if (mThumbnail == null) {
			mThumbnail = createNewThumbnail(url);
		}

		return mThumbnail;

	}

	@Override
	protected void setBitmapToImageView(Bitmap bitmap, ImageView imageView,
			String id) {
		// Picks the same placeholder that forceLoadImage showed, so the cross-fade starts from the
		// image already on screen.
		boolean isDirectory = (id != null && new File(id).isDirectory());
		Bitmap defaultBitmap = (isDirectory ? mTempBitmapFolder
				: mDefaultImageBitmap);
		if (bitmap != null) {

			if (defaultBitmap != null) {
				CrossFadeDrawable transition = new CrossFadeDrawable(
						defaultBitmap, bitmap);
				transition.setCallback(imageView);
				transition.setCrossFadeEnabled(true);
				imageView.setImageDrawable(transition);

				transition.startTransition(CROSS_FADE_DURATION);
			} else {
				imageView.setImageBitmap(bitmap);
			}

		} else {
			imageView.setImageBitmap(defaultBitmap);
		}
	}

}
