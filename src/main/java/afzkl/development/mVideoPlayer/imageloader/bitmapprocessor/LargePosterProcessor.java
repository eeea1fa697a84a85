/*
 * Turns a cover image into a large list poster by scaling the source into an inset area of a gloss
 * frame bitmap and painting the frame over it, so the output is exactly the frame's size. The
 * frame is decoded from a resource in the Resources constructor or passed in ready-made.
 */
package afzkl.development.mVideoPlayer.imageloader.bitmapprocessor;

import afzkl.development.libmedia.R;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class LargePosterProcessor extends BitmapProcessor {

	public LargePosterProcessor(float screenDensity, Bitmap frame) {
		super(screenDensity, frame);
		init();
	}
	
	public LargePosterProcessor(Resources res) {
		super(res, R.drawable.list_poster_gloss_large);
		init();
	}
	
	private void init() {
		mPaint.setAntiAlias(true);
	}

	@Override
	public Bitmap processBitmap(Bitmap source, String key) {

		Bitmap mOutput = null;

		// A null source or a missing frame makes the method return null without touching the
		// source.
		if (source != null && mFrame != null) {
			mOutput = Bitmap.createBitmap(mFrame.getWidth(),
					mFrame.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(mOutput);

			Rect src = new Rect(0, 0, source.getWidth(),
					source.getHeight());
			// Insets are 4dp left and right, 3.5dp top and 5dp bottom. At density 1.5 that is 6,
			// 5, 6 and 7 px, because dpToPx truncates 5.25 and 7.5.
			Rect dst = new Rect(dpToPx(4.0f),
					dpToPx(3.5f), mFrame.getWidth()
							- dpToPx(4.0f), mFrame.getHeight()
							- dpToPx(5.0f));

			c.drawBitmap(source, src, dst, mPaint);
			c.drawBitmap(mFrame, 0.0f, 0.0f, mPaint);

			source.recycle();
		}

		return mOutput;

	}

	private Paint mPaint = new Paint();

}
