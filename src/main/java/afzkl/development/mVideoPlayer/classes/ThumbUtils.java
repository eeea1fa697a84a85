package afzkl.development.mVideoPlayer.classes;

import afzkl.development.mVideoPlayer.imageloader.bitmapprocessor.ThumbnailProcessor;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

/**
 * Thumbnails of videos: the media store's thumbnail when the video is in it, else a frame of the
 * video itself.
 */
public class ThumbUtils {

	/**
	 * A frame of the video, scaled to the thumbnail width (ThumbnailProcessor.WIDTH dp) with its
	 * aspect kept, or null when there is none.
	 */
	public static Bitmap extractVideoThumbnail(String path, ContentResolver cr, float density) {
		Bitmap frame = null;

		Cursor c = null;
		try {
			c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Video.Media._ID }, MediaStore.Video.Media.DATA + " = ?",
					new String[] { path }, null);
			if (c != null && c.moveToFirst()) {
				frame = MediaStore.Video.Thumbnails.getThumbnail(cr, c.getLong(0),
						MediaStore.Video.Thumbnails.MINI_KIND, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		if (frame == null) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				frame = retriever.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (frame == null || frame.getWidth() == 0) {
			return null;
		}

		int width = (int) (ThumbnailProcessor.WIDTH * density);
		int height = Math.max(1, frame.getHeight() * width / frame.getWidth());
		Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
		if (scaled != frame) {
			frame.recycle();
		}
		return scaled;
	}
}
