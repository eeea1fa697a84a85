package afzkl.development.mVideoPlayer.imageloader.bitmapprocessor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Base for processors that draw a downloaded image into a frame. The frame may stay null, and
 * subclasses then return null.
 */
public abstract class BitmapProcessor {
	
	public abstract Bitmap processBitmap(Bitmap source, String key);
	
	protected BitmapProcessor(Resources res, int frameId) {
		mScreenDensity = res.getDisplayMetrics().density;
		// -1 means no frame resource, so mFrame stays null.
		if( frameId != -1 )
			mFrame = BitmapFactory.decodeResource(res, frameId);
	}
	
	protected BitmapProcessor(float screenDensity, Bitmap frame) {
		mScreenDensity = screenDensity;
		mFrame = frame;
	}
	
	public float getDensity() {
		return mScreenDensity;
	}
	
	public Bitmap processBitmap(Bitmap source) {
		return processBitmap(source, null);
	}

	/**
	 * Convenience method to convert a dp value to a pixel value based on the
	 * screen density
	 * 
	 * @param dp
	 * @return
	 */
	protected final int dpToPx(final float dp) {
		// Truncates toward zero: 3.5 dp at density 1.5 is 5.25, giving 5 px.
		return (int) (dp * mScreenDensity);
	}
	
	protected float mScreenDensity;
	protected Bitmap mFrame;
	
}
