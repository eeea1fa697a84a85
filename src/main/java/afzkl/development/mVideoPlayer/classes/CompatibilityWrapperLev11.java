/*
 * Switches one view to a software layer, which turns off hardware-accelerated drawing for it.
 */
package afzkl.development.mVideoPlayer.classes;

import android.view.View;

public class CompatibilityWrapperLev11 {

	public static void disableHwAccl(View view) {
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

}
