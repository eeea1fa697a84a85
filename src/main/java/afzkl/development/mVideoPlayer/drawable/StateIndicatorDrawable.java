/*
 * A two-colour gradient drawable used as a state indicator, rounded on one side. getStateColor
 * picks the colour pair for a colour code and theme, which can then be passed to the constructor,
 * and applayCornerRadius sets which side gets the 4 dp rounding. The context is kept only to read
 * the screen density for those radii.
 */
package afzkl.development.mVideoPlayer.drawable;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

public class StateIndicatorDrawable extends GradientDrawable{
	
	/**
	 * Colour codes accepted by getStateColor.
	 */
	public static final int COLOR_RED 		= 0;
	public static final int COLOR_ORANGE 	= 1;
	public static final int COLOR_YELLOW 	= 2;
	public static final int COLOR_GREEN 	= 3;
	public static final int COLOR_BLUE 		= 4;
	public static final int COLOR_PURPLE 	= 5;
	
	
	private Context mContext;
	
	public StateIndicatorDrawable (Context context ,GradientDrawable.Orientation orientation, int[] colors) {
		super(orientation, colors);
		
		mContext = context;
	}
	
	/**
	 * Radii are in pixels, so both values are scaled by density; at density 2 the rounded corners
	 * get 8 px and the others a near-zero radius. The array holds x and y radii for top-left,
	 * top-right, bottom-right and bottom-left, in that order.
	 */
	public void applayCornerRadius(boolean inverse) {
		float multi = mContext.getResources().getDisplayMetrics().density;
		
		float none = 0.0001F * multi;
		float some = 4F * multi;
		
		if (inverse) {
			// Rounded on the right side
			this.setCornerRadii(new float[] {none,none,some,some,some,some,none,none});
		} else {
			// Rounded on the left side
			this.setCornerRadii(new float[] {some,some,none,none,none,none,some,some});
		}
	}
	
	/**
	 * Start and end colours for each state, one set per theme; getStateColor returns these arrays
	 * themselves, so a change to one is seen by every caller.
	 */
	private static final class StateColor {
		/* Light */
		public static final int[] 	RED_LIGHT 		= {0xFFD33333,0xFFDA1414};
		public static final int[] 	ORANGE_LIGHT 	= {0xFFE4B61E,0xFFD1A71D};
		public static final int[] 	YELLOW_LIGHT 	= {0xFFC9D220,0xFFB7BE2B};
		public static final int[] 	GREEN_LIGHT 	= {0xFFA4CE48,0xFF94B944};
		public static final int[] 	BLUE_LIGHT 		= {0xFF3FACFF,0xFF3CA4F2};
		public static final int[] 	PURPLE_LIGHT 	= {0xFFA51ED3,0xFF9F0ED0};
		
		/* Dark */
		public static final int[] 	RED_DARK 		= {0xFFC63D3D,0xFFB03B3B};
		public static final int[] 	ORANGE_DARK 	= {0xFFCBA527,0xFFB59322};
		public static final int[] 	YELLOW_DARK 	= {0xFFB4BC23,0xFFA9B02A};
		public static final int[] 	GREEN_DARK 		= {0xFF95BC42,0xFF89AC3E};
		public static final int[] 	BLUE_DARK 		= {0xFF3C7DAE,0xFF37719D};
		public static final int[] 	PURPLE_DARK 	= {0xFF7B1F99,0xFF6E1D89};
	}
	
	/**
	 * Theme 0 selects the light pairs and 1 the dark ones; an unknown colour gives that theme's
	 * green, and an unknown theme gives light green whatever the colour.
	 */
	public static int[] getStateColor(int color, int theme) {
		int[] stateColor;
		
		switch (theme) {
			case 0: // Light theme
				switch (color) {
					case COLOR_RED:
						stateColor = StateColor.RED_LIGHT;
						break;
					case COLOR_ORANGE:
						stateColor = StateColor.ORANGE_LIGHT;
						break;
					case COLOR_YELLOW:
						stateColor = StateColor.YELLOW_LIGHT;
						break;
					case COLOR_GREEN:
						stateColor = StateColor.GREEN_LIGHT;
						break;
					case COLOR_BLUE:
						stateColor = StateColor.BLUE_LIGHT;
						break;
					case COLOR_PURPLE:
						stateColor = StateColor.PURPLE_LIGHT;
						break;
					default:
						stateColor = StateColor.GREEN_LIGHT;
						break;
				}
				break;
			case 1: // Dark theme
				switch (color) {
					case COLOR_RED:
						stateColor = StateColor.RED_DARK;
						break;
					case COLOR_ORANGE:
						stateColor = StateColor.ORANGE_DARK;
						break;
					case COLOR_YELLOW:
						stateColor = StateColor.YELLOW_DARK;
						break;
					case COLOR_GREEN:
						stateColor = StateColor.GREEN_DARK;
						break;
					case COLOR_BLUE:
						stateColor = StateColor.BLUE_DARK;
						break;
					case COLOR_PURPLE:
						stateColor = StateColor.PURPLE_DARK;
						break;
					default:
						stateColor = StateColor.GREEN_DARK;
						break;
				}
				break;
			default:
				stateColor = StateColor.GREEN_LIGHT;
				break;
		}
		return stateColor;
	}
}
