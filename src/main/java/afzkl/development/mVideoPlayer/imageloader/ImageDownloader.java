package afzkl.development.mVideoPlayer.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Images downloaded from their url. With the external cache on, the downloaded file is kept as it
 * came, as <cache>/<md5(url)>.jpg, and read from there the next time.
 */
public class ImageDownloader extends BaseImageLoader {

	private boolean mExternalCacheEnabled = false;
	private File mCacheFolder;

	public void setExternalCacheEnabled(boolean enabled, File folder) {
		mExternalCacheEnabled = enabled;
		mCacheFolder = folder;
	}

	@Override
	protected Bitmap doInAsyncTask(String url, String id) {
		try {
			File file = mExternalCacheEnabled ? new File(mCacheFolder, md5(url) + ".jpg") : null;
			byte[] data;
			if (file != null && file.exists()) {
				data = FileUtils.readFileToByteArray(file);
			} else {
				data = IOUtils.toByteArray(new URL(url));
				if (file != null)
					FileUtils.writeByteArrayToFile(file, data);
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
