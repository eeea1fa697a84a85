/*
 * Holds a display name with its Typeface, both set in the constructor and only read afterwards.
 */
package afzkl.development.libsubtitle.font;

import android.graphics.Typeface;

public class Font {
	
	private String mName;
	private Typeface mTypeface;
	
	public Font(String name, Typeface typeface) {
		mName = name;
		mTypeface = typeface;
	}
	
	public String getName() {
		return mName;
	}
	
	public Typeface getTypeface() {
		return mTypeface;
	}
}
