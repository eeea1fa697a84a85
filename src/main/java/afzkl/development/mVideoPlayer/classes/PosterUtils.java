/*
 * Finds poster images stored beside videos or inside folders, trying the extensions in
 * POSTER_EXTENSIONS in order, jpg before png. A video's poster shares its base name in the same
 * directory, and a folder's poster is folder.jpg or folder.png. getPosterFile picks the folder or
 * video lookup by what the path is on disk, while the two boolean checks only report whether such
 * a file exists.
 */
package afzkl.development.mVideoPlayer.classes;

import java.io.File;
import java.io.FileFilter;
import java.util.Random;

import org.apache.commons.io.FilenameUtils;

public class PosterUtils {
	public static final String[] POSTER_EXTENSIONS = { "jpg", "png" };
	private static final Random RND = new Random();

	public static final boolean videoHasPoster(String mPath) {
		boolean hasPoster = false;

		File mVideo = new File(mPath);
		String posterName = mVideo.getName();
		// For a name starting with a dot, only the text after the last dot is cut, so ".clip.mkv"
		// gives ".clip".
		if (posterName.startsWith(".")) {
			try {
				posterName = posterName.substring(0, posterName.lastIndexOf("."));
			} catch (Exception e) {
			}
		} else
			posterName = FilenameUtils.getBaseName(posterName);

		for (String ext : POSTER_EXTENSIONS) {
			File mPoster = new File(FilenameUtils.getFullPath(mVideo.getPath()) + posterName + "." + ext);
			if (mPoster.exists()) {
				hasPoster = true;
				break;
			}
		}

		return hasPoster;
	}

	public static final boolean folderHasPoster(String mPath) {
		boolean hasPoster = false;

		for (String ext : POSTER_EXTENSIONS) {
			File mPoster = new File(mPath + "/" + "folder" + "." + ext);
			if (mPoster.exists()) {
				hasPoster = true;
				break;
			}
		}
		
		return hasPoster;
	}

	public static final File getPosterFile(String mPath) {
		File file = new File(mPath);
		if (file.isDirectory())
			return getFolderPoster(mPath);
		else if (file.isFile())
			return getVideoPoster(mPath, false);

		// Reached for a path that is neither a directory nor a file, such as one that doesn't
		// exist.
		return null;
	}

	public static final File getFolderPoster(String mFolderPath) {
		File result;

		for (String ext : POSTER_EXTENSIONS) {
			result = new File(mFolderPath, "folder." + ext);
			if (result.exists())
				return result;
		}

		// Fallback when no folder.* file exists: any file under 100 KiB (102400 bytes) whose
		// lowercased name ends in .jpg or .png.
		File[] findFolderJpgs = new File(mFolderPath).listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				boolean r = false;
				if (pathname.length() < (100 * 1024)) {
					String thisName = pathname.getName().toLowerCase();
					for (String ext : POSTER_EXTENSIONS) {
						if (thisName.endsWith("." + ext))
							return true;
					}
				}
				return r;
			}
		});

		// listFiles gives null when the path can't be listed as a directory; otherwise one match
		// is picked at random, so repeated calls may return different files.
		result = findFolderJpgs == null || findFolderJpgs.length <= 0 ? null : findFolderJpgs[RND.nextInt(findFolderJpgs.length)];

		return result;
	}

	public static final File getVideoPoster(String mFilePath, boolean sameNameAsVideoOnly) {

		File mVideo = new File(mFilePath);
		String posterName = mVideo.getName();
		if (posterName.startsWith(".")) {
			try {
				posterName = posterName.substring(0, posterName.lastIndexOf("."));
			} catch (Exception e) {
			}
		} else
			posterName = FilenameUtils.getBaseName(posterName);

		File mPoster = null;

		/* Look for video actual name poster. */
		for (String ext : POSTER_EXTENSIONS) {
			mPoster = new File(FilenameUtils.getFullPath(mVideo.getPath()), posterName + "." + ext);
			if (mPoster.exists())
				return mPoster;
		}

		/* If not 'sameNameAsVideoOnly' look for a 'folder' poster. */
		if (!sameNameAsVideoOnly) {
			// Skipped when sameNameAsVideoOnly is true, so then only an exact base-name match is
			// returned.
			for (String ext : POSTER_EXTENSIONS) {
				mPoster = new File(mVideo.getParent(), "folder." + ext);
				if (mPoster.exists())
					return mPoster;
			}
		}

		return null;
	}

}
