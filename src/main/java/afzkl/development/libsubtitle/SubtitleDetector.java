package afzkl.development.libsubtitle;

import afzkl.development.libsubtitle.parser.MKVParser;
import afzkl.development.libsubtitle.parser.VobSubParser;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * Finds the subtitle tracks of a video: the subtitle files beside it with its base
 * name, the language streams of a VobSub idx/sub pair and the subtitle tracks inside
 * a Matroska file.
 */
public class SubtitleDetector {
	
	/** the extensions of the subtitle files that SubtitleView reads */
	public static final String[] SUB_EXTENSIONS = { "srt", "ssa", "ass", "sub", "idx", "smi" };
	
	public static interface SubtitleDetectorListener {
		void onTracksDetected(ArrayList<SubtitleTrack> tracks);
		void onNoTracksDetected();
	}
	
	private SubtitleDetectorListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	
	public SubtitleDetector(SubtitleDetectorListener listener) {
		mListener = listener;
	}
	
	/**
	 * Looks for the tracks away from the UI thread and reports them on it.
	 */
	public void detectTracks(final String videoPath) {
		new Thread() {
			@Override
			public void run() {
				final ArrayList<SubtitleTrack> tracks = findTracks(videoPath);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (tracks.isEmpty())
							mListener.onNoTracksDetected();
						else
							mListener.onTracksDetected(tracks);
					}
				});
			}
		}.start();
	}
	
	private static ArrayList<SubtitleTrack> findTracks(String videoPath) {
		ArrayList<SubtitleTrack> tracks = new ArrayList<SubtitleTrack>();
		File video = new File(videoPath);
		if (!video.isFile())
			return tracks;
		
		// a name that starts with a dot loses only its last extension
		String name = video.getName();
		String baseName = name.startsWith(".") ? name.substring(0, name.lastIndexOf(".")) : FilenameUtils.getBaseName(name);
		
		for (String ext : SUB_EXTENSIONS) {
			File subtitle = new File(video.getParent(), baseName + "." + ext);
			// the sub of an idx/sub pair is read with its idx
			if (subtitle.exists() && !(ext.equals("sub") && new File(FilenameUtils.removeExtension(subtitle.getPath()) + ".idx").exists()))
				tracks.addAll(fileToSubtitleTracks(subtitle.getPath(), videoPath));
		}
		
		if (name.toLowerCase().endsWith(".mkv")) {
			try {
				tracks.addAll(MKVParser.getTracks(videoPath));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tracks;
	}
	
	/**
	 * @return the tracks of a subtitle file: one for a text file, one for each stream of a
	 * VobSub idx (or of the idx beside a sub), none for a file of another kind
	 */
	public static ArrayList<SubtitleTrack> fileToSubtitleTracks(String subtitlePath, String videoPath) {
		String ext = FilenameUtils.getExtension(subtitlePath).toLowerCase();
		String idxPath = ext.equals("idx") ? subtitlePath : FilenameUtils.removeExtension(subtitlePath) + ".idx";
		
		if (new File(idxPath).isFile() && (ext.equals("idx") || ext.equals("sub"))) {
			try {
				return VobSubParser.getTracks(idxPath);
			} catch (Exception e) {
				e.printStackTrace();
				return new ArrayList<SubtitleTrack>();
			}
		}
		
		ArrayList<SubtitleTrack> tracks = new ArrayList<SubtitleTrack>();
		int format = ext.equals("srt") ? SubtitleTrack.FORMAT_SRT
				: ext.equals("ssa") || ext.equals("ass") ? SubtitleTrack.FORMAT_SSA
				: ext.equals("sub") ? SubtitleTrack.FORMAT_MICRODVD
				: ext.equals("smi") ? SubtitleTrack.FORMAT_SAMI : 0;
		if (format != 0 && new File(subtitlePath).isFile())
			tracks.add(new SubtitleTrack(format, subtitlePath));
		return tracks;
	}
}
