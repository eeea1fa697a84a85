package afzkl.development.libsubtitle.parser;

import android.graphics.Bitmap;

/**
 * One cue of a subtitle track, shown from start to end (ms of the video).
 */
public class Caption implements Comparable<Caption> {
	
	public int start;
	public int end;
	public String text;
	
	public Caption(int start, int end, String text) {
		this.start = start;
		this.end = end;
		this.text = text;
	}
	
	/**
	 * @return the picture of a bitmap subtitle, the size of the video frame, or null for text
	 */
	public Bitmap getImage() {
		return null;
	}

	@Override
	public int compareTo(Caption another) {
		return start < another.start ? -1 : start > another.start ? 1 : 0;
	}
}
