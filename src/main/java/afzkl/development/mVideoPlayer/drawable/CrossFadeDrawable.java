package afzkl.development.mVideoPlayer.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Fades from one bitmap to another once startTransition is called. The second bitmap fades in
 * over the first; with cross-fading enabled the first also fades out at the same time.
 */
public class CrossFadeDrawable extends Drawable {

	private final Bitmap mFrom;
	private final Bitmap mTo;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private boolean mCrossFade = false;
	private long mStartTime = -1;
	private int mDuration = 0;

	public CrossFadeDrawable(Bitmap from, Bitmap to) {
		mFrom = from;
		mTo = to;
	}

	public void setCrossFadeEnabled(boolean enabled) {
		mCrossFade = enabled;
	}

	public void startTransition(int durationMillis) {
		mDuration = durationMillis;
		mStartTime = SystemClock.uptimeMillis();
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		// Before the start only the first bitmap shows, at the end only the second.
		float progress = 0F;
		if (mStartTime >= 0) {
			progress = mDuration > 0
					? Math.min(1F, (SystemClock.uptimeMillis() - mStartTime) / (float) mDuration)
					: 1F;
		}

		int alpha = (int) (255 * progress);
		if (progress < 1F) {
			mPaint.setAlpha(mCrossFade ? 255 - alpha : 255);
			canvas.drawBitmap(mFrom, null, getBounds(), mPaint);
		}
		if (progress > 0F) {
			mPaint.setAlpha(alpha);
			canvas.drawBitmap(mTo, null, getBounds(), mPaint);
		}

		if (mStartTime >= 0 && progress < 1F) {
			invalidateSelf();
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return mTo.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mTo.getHeight();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
