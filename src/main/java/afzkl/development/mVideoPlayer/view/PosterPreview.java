package afzkl.development.mVideoPlayer.view;

import afzkl.development.mVideoPlayer.imageloader.BaseImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.URL;

/**
 * Shows the image of a URL. The image is read from <cache folder>/<md5(url)>.jpg, the file the
 * poster downloads share, and downloaded into it when it is not there yet.
 */
public class PosterPreview extends ImageView {

	private File mCacheFolder;
	private String mUrl;

	public PosterPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChacheFolder(File folder) {
		mCacheFolder = folder;
	}

	public void setImage(String url) {
		mUrl = url;
		new LoadTask().execute(url);
	}

	private class LoadTask extends AsyncTask<String, Void, Bitmap> {
		private String mTaskUrl;

		@Override
		protected Bitmap doInBackground(String... params) {
			mTaskUrl = params[0];
			File file = new File(mCacheFolder, BaseImageLoader.md5(mTaskUrl) + ".jpg");
			try {
				if (!file.exists()) {
					FileUtils.copyURLToFile(new URL(mTaskUrl), file);
				}
				return BitmapFactory.decodeFile(file.getPath());
			} catch (Exception e) {
				e.printStackTrace();
				// A broken download is not kept
				file.delete();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Only the last image asked for is shown
			if (bitmap != null && mTaskUrl.equals(mUrl)) {
				setImageBitmap(bitmap);
			}
		}
	}
}
