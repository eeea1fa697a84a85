/*
 * Turns a cover image into a small list poster the same way as the large one. The source is scaled
 * into an inset of the gloss frame, the frame is drawn over it, and the output matches the frame's
 * size.
 */
package afzkl.development.mVideoPlayer.imageloader.bitmapprocessor;

import afzkl.development.libmedia.R;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class SmallPosterProcessor extends BitmapProcessor {

	public SmallPosterProcessor(float screenDensity, Bitmap frame) {
		super(screenDensity, frame);
		init();
	}
	
	public SmallPosterProcessor(Resources res) {
		super(res, R.drawable.list_poster_gloss);
		init();
	}
	
	private void init() {
		mPaint.setAntiAlias(true);
	}

	@Override
	public Bitmap processBitmap(Bitmap source, String key) {

		Bitmap mOutput = null;

		if (source != null && mFrame != null) {
			mOutput = Bitmap.createBitmap(mFrame.getWidth(),
					mFrame.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(mOutput);

			Rect src = new Rect(0, 0, source.getWidth(),
					source.getHeight());
			// The insets match the large poster except for 3dp at the top. At density 2 the
			// picture fills (8, 6) to (width-8, height-10).
			Rect dst = new Rect(dpToPx(4.0f),
					dpToPx(3.0f), mFrame.getWidth()
							- dpToPx(4.0f), mFrame.getHeight()
							- dpToPx(5.0f));

			c.drawBitmap(source, src, dst, mPaint);
			c.drawBitmap(mFrame, 0.0f, 0.0f, mPaint);

			// The source is recycled once drawn, so callers must not use it after a non-null
			// result.
			source.recycle();
		}

		return mOutput;

	}

	private Paint mPaint = new Paint();

}
