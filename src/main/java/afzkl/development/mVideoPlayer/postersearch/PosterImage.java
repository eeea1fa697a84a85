package afzkl.development.mVideoPlayer.postersearch;

import java.net.URL;
import java.util.EnumMap;

/**
 * One poster of a search result, at the sizes its site offers.
 */
public class PosterImage {

	/**
	 * Ordered from the smallest size to the largest.
	 */
	public enum Size {
		COVER, ORIGINAL
	}

	private String mId;
	private EnumMap<Size, URL> mImages = new EnumMap<Size, URL>(Size.class);

	public PosterImage(String id) {
		mId = id;
	}

	public void setImage(Size size, URL url) {
		mImages.put(size, url);
	}

	/**
	 * The image of the smallest size that is set, or null if none is.
	 */
	public URL getSmallestImage() {
		for (URL url : mImages.values())
			return url;
		return null;
	}

	/**
	 * The image of the largest size that is set, or null if none is.
	 */
	public URL getLargestImage() {
		URL largest = null;
		for (URL url : mImages.values())
			largest = url;
		return largest;
	}
}
