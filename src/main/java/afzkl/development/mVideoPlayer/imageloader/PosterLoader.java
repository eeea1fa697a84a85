/*
 * Loads poster images from files: loadImage maps the given url to a poster file through
 * PosterUtils, uses its path as both source and cache id, and the background step decodes that
 * file.
 */
package afzkl.development.mVideoPlayer.imageloader;

import afzkl.development.mVideoPlayer.classes.PosterUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

public class PosterLoader extends BaseImageLoader {
	

	@Override
	public void loadImage(String url, ImageView imageView) {
		File poster = PosterUtils.getPosterFile(url);
		// With no poster file the path is null, and forceLoadImage shows the placeholder without
		// starting a task.
		url = (poster != null ? poster.getPath() : null);
		super.loadImage(url, imageView);
	}
	
	@Override
	protected Bitmap doInAsyncTask(String url, String id) {
		
		return BitmapFactory.decodeFile(url);
	}
	
}
