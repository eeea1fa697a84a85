package afzkl.development.mVideoPlayer.view;

import afzkl.development.mVideoPlayer.drawable.StateIndicatorDrawable;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The colour badge of a playlist, drawn with a StateIndicatorDrawable.
 */
public class StateIndicator extends View {

	public StateIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * color is one of the StateIndicatorDrawable.COLOR_* values and theme 0 (light) or 1 (dark);
	 * rounded gives the badge its rounded left side.
	 */
	public void setColor(int color, int theme, boolean rounded) {
		StateIndicatorDrawable d = new StateIndicatorDrawable(getContext(),
				GradientDrawable.Orientation.TOP_BOTTOM,
				StateIndicatorDrawable.getStateColor(color, theme));
		if (rounded) {
			d.applayCornerRadius(false);
		}
		setBackgroundDrawable(d);
	}
}
