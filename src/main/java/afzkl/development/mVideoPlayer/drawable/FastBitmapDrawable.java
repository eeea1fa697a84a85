/*
 * Wraps a bitmap and draws it unscaled at the canvas origin, reporting the bitmap's pixel size as
 * both intrinsic and minimum size. A null bitmap draws nothing and reports zero sizes.
 */
package afzkl.development.mVideoPlayer.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class FastBitmapDrawable extends Drawable {
    /**
     * Stays null until setAntiAlias is called, and drawBitmap accepts a null paint.
     */
    private Paint mPaint    = null;
    
    private final Bitmap mBitmap;

    public FastBitmapDrawable(Bitmap b) {
        mBitmap = b;
    }

    @Override
    public void draw(Canvas canvas) {
    	if (mBitmap != null)
    		canvas.drawBitmap(mBitmap, 0F, 0F, mPaint);
    }
    
    /**
     * Creates the paint on first call; later calls reuse it and only change the flag.
     */
    public void setAntiAlias(boolean aa) {
    	if (mPaint == null) {
    		mPaint = new Paint();
    	}
    	mPaint.setAntiAlias(aa);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent, so views do not treat it as covering what lies beneath.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
    
    @Override
    public int getIntrinsicWidth() {
    	return mBitmap != null ? mBitmap.getWidth() : 0;
    }

    @Override
    public int getIntrinsicHeight() {
    	return mBitmap != null ? mBitmap.getHeight() : 0;
    }
    
    @Override
    public int getMinimumWidth() {
    	return mBitmap != null ? mBitmap.getWidth() : 0;
    }

    @Override
    public int getMinimumHeight() {
    	return mBitmap != null ? mBitmap.getHeight() : 0;
    }
    
    public Bitmap getBitmap() {
    	return mBitmap;
    }
}
