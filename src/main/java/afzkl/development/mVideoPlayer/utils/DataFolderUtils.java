package afzkl.development.mVideoPlayer.utils;

import android.content.Context;

import java.io.File;

/**
 * The app's own data folders, one for each type.
 */
public class DataFolderUtils {

	public static final String TYPE_THUMBNAILS = "thumbnails";
	public static final String TYPE_POSTERS = "posters";

	/**
	 * The folder of that type on the external storage, or in the internal files folder when there
	 * is no external storage. It is made if missing.
	 */
	public static File getExternalFilesDirectory(Context context, String type) {
		File dir = context.getExternalFilesDir(type);
		if (dir == null) {
			dir = new File(context.getFilesDir(), type);
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
