/*
 * Renames, deletes and locates a video together with its sidecar files: subtitles and a bookmark
 * beside it, a poster, and a cached thumbnail. It also turns file names, sizes and durations into
 * display text. Sidecar names come from the video's base name, and the thumbnail name comes from
 * an md5 of the video's full path. So the sidecars must be looked up before the video is renamed
 * or deleted, because the thumbnail lookup needs the video to still exist as a file. Rename
 * results go back to the given VideoTable.
 */
package afzkl.development.mVideoPlayer.classes;

import afzkl.development.libmedia.R;
import afzkl.development.libsubtitle.SubtitleDetector;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.imageloader.BaseImageLoader;
import afzkl.development.mVideoPlayer.utils.DataFolderUtils;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.time.DurationFormatUtils;

public class VideoFileUtils {
	
	/**
	 * Both formats are set to GMT in the static block, so a Date built from a millisecond count
	 * prints elapsed time rather than local clock time, e.g. 125000 ms gives "02:05".
	 */
	private static final SimpleDateFormat DURATION_HR = new SimpleDateFormat("HH:mm:ss");
	private static final SimpleDateFormat DURATION_MIN = new SimpleDateFormat("mm:ss");
	
	static {
		DURATION_HR.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		DURATION_MIN.setTimeZone(TimeZone.getTimeZone("GMT+0"));
	}
	
	/**
	 * Used for toasts and to find the thumbnail folder.
	 */
	private Context mContext = null;
	
	public VideoFileUtils(Context context){
		mContext = context;
	}
	
	/**
	 * All sidecars are resolved against the old path before anything is renamed, because
	 * getThumbFile returns null once the old path is no longer a file. Sidecars are renamed only
	 * if the video rename succeeds, and their own rename results are ignored. If the target name
	 * already exists, nothing is touched.
	 */
	public void renameFiles(String videoPath, String newName, VideoTable db){
		File oldVideo = new File(videoPath);
		File[] oldSubtitles = getSubtitleFile(videoPath);
		File oldBookmark = getBookmarkFile(videoPath);
		File oldPoster = PosterUtils.getVideoPoster(videoPath, true);
		File oldThumb = getThumbFile(DataFolderUtils.getExternalFilesDirectory(mContext,DataFolderUtils.TYPE_THUMBNAILS),videoPath);
		
		File newVideo = new File(oldVideo.getParent() + "/" + newName);
		
		File[] newSubtitles = null;
		File newBookmark = null;
		File newPoster = null;
		File newThumb = null;

		if (newVideo.exists()) {
			Toast.makeText(
					mContext,
					R.string.VideoListActivity_RenameFile_ErrorFileExists,
					Toast.LENGTH_LONG).show();
		} else {
			// Each subtitle keeps its own extension and takes the new video's base name in the
			// video's folder, e.g. renaming to "b.mkv" turns "a.srt" and "a.ass" into "b.srt" and
			// "b.ass".
			if (oldSubtitles != null) {
				newSubtitles = new File[oldSubtitles.length];
				
				for (int i=0;i<oldSubtitles.length;i++){
					final String extension = FilenameUtils.getExtension(oldSubtitles[i].getPath());
					String name = newVideo.getName();
						if(name.startsWith(".")) {
						try {
							name = name.substring(0, name.lastIndexOf("."));
						} catch (Exception e) {
						}
					} else {
						name = FilenameUtils.getBaseName(name);
					}

					newSubtitles[i] = new File(FilenameUtils.getFullPath(newVideo.getPath()) +  name + "." + extension);
				}
			}

			if (oldBookmark != null) {
				final String Extension = FilenameUtils.getExtension(oldBookmark.getPath());
					String Name = newVideo.getName();
					if(Name.startsWith(".")) {
						try {
							Name = Name.substring(0, Name.lastIndexOf("."));
						} catch (Exception e) {
						}
					} else {
						Name = FilenameUtils.getBaseName(Name);
					}
					newBookmark = new File(FilenameUtils.getFullPath(newVideo.getPath()) +  Name + "." + Extension);
			}
			
			// The new poster goes into the new video's folder under the video's base name, with
			// the old poster's extension.
			if (oldPoster != null) {
				final String extension = FilenameUtils.getExtension(oldPoster.getPath());
				String name = newVideo.getName();
					if(name.startsWith(".")) {
						try {
							name = name.substring(0, name.lastIndexOf("."));
						} catch (Exception e) {
						}
					} else {
						name = FilenameUtils.getBaseName(name);
					}
					newPoster = new File(FilenameUtils.getFullPath(newVideo.getPath()) +  name + "." + extension);
			}
			
			if (oldThumb != null) {
				final String extension = FilenameUtils.getExtension(oldThumb.getPath());
				String name = newVideo.getName();
					if(name.startsWith(".")) {
						try {
							name = name.substring(0, name.lastIndexOf("."));
						} catch (Exception e) {
						}
					} else {
						name = FilenameUtils.getBaseName(name);
					}
					// Unlike the other sidecars, the thumbnail stays in its own folder; only its
					// name follows the video, as ThumbnailLoader's md5 of the video path.
					newThumb = new File(FilenameUtils.getFullPath(oldThumb.getPath()) + BaseImageLoader.md5(newVideo.getPath()) + "." + extension);
			}

				if(oldVideo.renameTo(newVideo)){
					if (oldSubtitles != null && newSubtitles != null) {
						for (int i=0;i<oldSubtitles.length;i++){
							oldSubtitles[i].renameTo(newSubtitles[i]);
						}
					}
					if (oldBookmark != null && newBookmark != null) {
						oldBookmark.renameTo(newBookmark);
					}
					if (oldPoster != null && newPoster != null) {
						oldPoster.renameTo(newPoster);
					}
					if (oldThumb != null && newThumb != null) {
						oldThumb.renameTo(newThumb);
					}
					// The database row is keyed by the old path and moved to the new path, and
					// this happens only after a successful rename.
					db.update(newVideo.getPath(), -1, -1, -1, -1, false, videoPath);
				} else {
					Toast.makeText(
							mContext,
							mContext.getString(R.string.VideoListActivity_RenameFile_ErrorUnableToRenameVideo),
							Toast.LENGTH_SHORT).show();
				}
		}
	}

	/**
	 * Returns true only when the folder was renamed on disk and the stored paths were rewritten
	 * from dirPath to the new folder path.
	 */
	public boolean renameFolder(String dirPath, String newName, VideoTable db){
		boolean renamed = false;
		File oldFolder = new File(dirPath);
		File newFolder = new File(oldFolder.getParent() + "/" + newName);
		
		if(newFolder.exists()){
			Toast.makeText(
					mContext,
					R.string.VideoListActivity_RenameFile_ErrorFileExists,
					Toast.LENGTH_LONG).show();
		} else if (!oldFolder.renameTo(newFolder)) {
			Toast.makeText(
					mContext,
					R.string.VideoListActivity_RenameFolder_ErrorUnableToRenameFolder,
					Toast.LENGTH_SHORT).show();
		} else {
			db.updateFolderPath(dirPath, newFolder.getPath());
			renamed = true;
		}
		return renamed;
	}
	
	/**
	 * Sidecars are resolved before the video is deleted, since getThumbFile needs the video to
	 * still be a file. Subtitles, bookmark and thumbnail are removed only when the video delete
	 * returned true. Returns false if the video was missing or could not be deleted.
	 */
	public boolean deleteVideoFile(String FilePath){
		
		File videoFile = new File(FilePath);
		File bookmarkFile = getBookmarkFile(FilePath);
		File[] subtitleFiles = getSubtitleFile(FilePath);
		File posterFile = PosterUtils.getVideoPoster(FilePath, true);
		File thumbFile = getThumbFile(DataFolderUtils.getExternalFilesDirectory(mContext,DataFolderUtils.TYPE_THUMBNAILS),FilePath);
		boolean result = false;
		
		if (videoFile.exists()) {
			result = videoFile.delete();
		}
		
		if (subtitleFiles != null && result) {
			for (File f : subtitleFiles) {
				f.delete();
			}
		}
		
		if (bookmarkFile != null && result) {
			bookmarkFile.delete();
		}
		
		if (thumbFile != null && result) {
			thumbFile.delete();
		}
		
		if (posterFile != null) { //The poster is deleted even if the video wasn't
			posterFile.delete();
		}
		
		return result;
	}
	
	/**
	 * Returns null rather than a File when no bookmark exists on disk.
	 */
	public static File getBookmarkFile(String mVideoPath){
		File mBookmarkFile = null;
		
		mBookmarkFile = new File(getBookmarkPath(mVideoPath));

		if (!mBookmarkFile.exists()) {
			mBookmarkFile = null;
		}
		
		return mBookmarkFile;
	}
	
	/**
	 * Builds the path without checking the disk, e.g. "/sdcard/Movies/film.mkv" gives
	 * "/sdcard/Movies/film.bkm". For a name starting with a dot, text after the last dot is cut,
	 * so ".clip.avi" gives ".clip.bkm".
	 */
	public static String getBookmarkPath(String videoPath){
		File Video = new File(videoPath);
		
		String bookmarkFileName = Video.getName();
		
		if(bookmarkFileName.startsWith(".")) {
			try {
				bookmarkFileName = bookmarkFileName.substring(0, bookmarkFileName.lastIndexOf("."));
			} catch (Exception e) {
			}
		} else {
			bookmarkFileName = FilenameUtils.getBaseName(bookmarkFileName);
		}
		
		File Bookmark = new File(FilenameUtils.getFullPath(Video.getPath()) + bookmarkFileName + ".bkm");
		
		return Bookmark.getPath();
	}
	
	/**
	 * Tries every extension in SubtitleDetector.SUB_EXTENSIONS next to the video, in that list's
	 * order. Returns null, not an empty array, when none exist, and every caller here checks for
	 * null.
	 */
	public static File[] getSubtitleFile(String mVideoPath){
		File video = new File(mVideoPath);
		
		String subtitleName = video.getName();
		
		if(subtitleName.startsWith(".")) {
			try {
				subtitleName = subtitleName.substring(0, subtitleName.lastIndexOf("."));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			subtitleName = FilenameUtils.getBaseName(subtitleName);
		}
		
		ArrayList<File> subs = new ArrayList<File>();
		
		for (String ext : SubtitleDetector.SUB_EXTENSIONS) {
			final File subtitle = new File(FilenameUtils.getFullPath(video.getPath()) + subtitleName +"."+ ext);
			if (subtitle.exists()) {
				subs.add(subtitle);
			}
		}
		
		return !subs.isEmpty()
				? subs.toArray(new File[subs.size()])
				: null;
	}
	
	/**
	 * Only a path that is currently a regular file can match; directories and missing videos give
	 * null even if a cached image remains.
	 */
	public static File getThumbFile(File thumbPath, String mPath){
		
		File f = new File(mPath);
				
		if (f.isFile()) {
			// ThumbnailLoader caches the thumbnail as md5(path).jpg.
			String name = BaseImageLoader.md5(mPath);
			File file = new File(thumbPath.getAbsoluteFile(), name+".jpg");
		
			if (file.exists()) {
				return file;
			}
		}
		return null;
		
		}

	/**
	 * Gives a display title. A TV episode is cut before its sNNeNN tag, e.g.
	 * "Show.Name.S01E02.720p.mkv" gives "Show Name". Otherwise a scene-style name loses its
	 * release group and quality tags. Any other name just loses its extension.
	 */
	public static String decodeFilename(String fileName) {
		
		String name = new File(fileName).getName();
		
		// Regex to determine if the filename is a scene release
		// Scene release file names usually have the year, resolution and the video codec listed
		Pattern sceneRelease = Pattern.compile("(.*)-(\\w+)\\.(\\w+)");
		
		Pattern tvSerie = Pattern.compile("(.*?)(s\\d{2}e\\d{2}).*",Pattern.CASE_INSENSITIVE);
		
		Matcher m = tvSerie.matcher(name);
		
		if (m.find()) {
			name = m.group(1).replace(".", " ").trim();
			
		} else {
			
			m = sceneRelease.matcher(name);
			
			// The extension check keeps the hyphenated group right before the extension. For
			// "Movie.Title.2010.720p.BluRay.x264-GRP.mkv", group 3 is "mkv" and group 1 is
			// "Movie.Title.2010.720p.BluRay.x264". Once the tags are removed and dots become
			// spaces, that gives "Movie Title 2010".
			if (m.find() && m.group(3).trim().equals(FilenameUtils.getExtension(name))) {
				name = m.group(1);
				
				name = name.replaceAll("(?i)x264", "");
				name = name.replaceAll("(?i)1080p", "");
				name = name.replaceAll("(?i)x264", "");
				name = name.replaceAll("(?i)bluray", "");
				name = name.replaceAll("(?i)bdrip", "");
				name = name.replaceAll("(?i)dvdrip", "");
				name = name.replaceAll("(?i)xvid", "");
				name = name.replaceAll("(?i)hdtv", "");
				name = name.replaceAll("(?i)pdtv", "");
				name = name.replaceAll("(?i)720p", "");
				
				name = name.replace(".", " ").trim();

			} else {
				//Just in case that the filename starts with a dot, for example '.hidden_file.avi'
				if(name.startsWith(".")) {
					name = name.substring(1);
				}
				name = FilenameUtils.getBaseName(name);
			}
		}
		return name;
	}

	public static int boolToInt(boolean state) {
		return state ? 1 : 0;
	}

	/**
	 * Picks the largest unit whose value is strictly above 1. Exactly 1024 bytes prints "1024
	 * bytes". 1536 bytes is 1.5 KB, which rounds to "2 KB" with no decimals. Only GB keeps up to
	 * two decimals, e.g. 1610612736 bytes gives "1.5 GB". The decimal separator follows the
	 * default locale.
	 */
	public static String fileSizeToString(long mFileSize) {
		
		NumberFormat fmt = NumberFormat.getNumberInstance();
		fmt.setMaximumFractionDigits(0);
        fmt.setGroupingUsed(false);
		
        double size = (1.0 * mFileSize);
        double val = (1.0 * mFileSize) / (1024.0 * 1024.0 * 1024.0);
        String sizeString ="";
        
		if (val > 1.0) {
			fmt.setMaximumFractionDigits(2);
			sizeString = fmt.format(val) + " GB";
		} else {

			val = size / (1024.0 * 1024.0);
			if (val > 1.0) {
				sizeString = fmt.format(val) + " MB";
			} else {

				val = size / 1024.0;
				if (val > 1.0) {
					sizeString = fmt.format(val) + " KB";
				} else {
					val = size;
					sizeString = fmt.format(val) + " bytes";
				}
			}
		}
		
		return sizeString;
	}

	/**
	 * Hours appear only from one hour up, e.g. 3725000 ms gives "01:02:05" and 3599000 gives
	 * "59:59".
	 */
	public static String formatDuration(int milli) {
		SimpleDateFormat timeFormat = milli >= 60 * 60 * 1000
				? DURATION_HR
				: DURATION_MIN;
		return timeFormat.format(new Date(milli));
	}
	
	/**
	 * With seconds set, values strictly above one hour drop the seconds, e.g. 3725000 gives "1hr
	 * 2min", while exactly 3600000 gives "60min 0sec". Without seconds, 125000 gives "0hr 2min".
	 * No zero padding is used.
	 */
	public static String formatDurationEasy(int milli, boolean seconds) {
		
		String result;
		if (seconds) {
			if (milli > 60*60*1000) {
				result = DurationFormatUtils.formatDuration(milli, "H'hr' m'min'", false);
			} else {
				result = DurationFormatUtils.formatDuration(milli, "m'min' s'sec'", false);
			}
		} else {
			result = DurationFormatUtils.formatDuration(milli, "H'hr' m'min'", false);
		}
		
		return result;
	}
}
