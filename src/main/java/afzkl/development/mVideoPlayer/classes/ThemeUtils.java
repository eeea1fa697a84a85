/*
 * Integer codes for theme and list-style choices, with the current list style held in one mutable
 * static field.
 */
package afzkl.development.mVideoPlayer.classes;

public final class ThemeUtils {

	public static final class Theme {
		public static final int LIGHT = 0;
		public static final int DARK = 1;
	}

	public static final class ListStyle {
		public static final int POSTERS = 0;
		public static final int THUMBNAILS = 1;
		public static final int CLEAN_SIMPLE = 2;
	}

	public static int listStyle = ListStyle.POSTERS;
}
