/*
 * Draws a pie wedge that starts at twelve o'clock and sweeps clockwise, filled with a radial
 * gradient from the first to the second colour of its pair. The constructor sizes it to 14
 * density-independent pixels, setArcProgress sets the sweep, and onBoundsChange rebuilds the
 * gradient whenever the size changes.
 */
package afzkl.development.mVideoPlayer.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleDrawable extends Drawable  {
	private static final int MINIUM_ARC_SWEEP = 75;
	private static final float SIZE = 14;
	
    private Paint mPaint;
    
    /**
     * A full circle until setArcProgress is called.
     */
    private int mArcSweepAngle = 360;
    private int[] mArcColor = ArcColors.GREEN;
    
	public CircleDrawable(Resources res, int[] arcColor) {
		init();
		
		// Assigned before setBounds, which triggers onBoundsChange and reads these colours.
		mArcColor = arcColor;
		
		int size = (int)(res.getDisplayMetrics().density * SIZE);
		setBounds(0,0,size,size);
	}

	private void init() {
	    mPaint  = new Paint();
	    mPaint.setAntiAlias(true);
	}
	
	public static final class ArcColors {
		public static final int[] GREEN = {0xFFB6DE5F,0xFF56721C};
		public static final int[] ORANGE = {0xFFEDCA30,0xFFB09418};
		public static final int[] BLUE = {0xFF3984C2,0xFF205D8E};
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		
		canvas.drawArc(new RectF(r), -90, mArcSweepAngle, true, mPaint);
	}
	
	/**
	 * Maps progress in 0..1 to degrees, never below 75: 0.5 gives 180, while 0.1 gives 36, which
	 * is raised to 75. Returns this for chaining.
	 */
	public CircleDrawable setArcProgress(float progress) {
        mArcSweepAngle = (int)(360F * progress);
        mArcSweepAngle = Math.max(mArcSweepAngle, MINIUM_ARC_SWEEP);

        invalidateSelf();
        
        return this;
    }

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}
	
	@Override
	public int getIntrinsicHeight() {
		return getBounds().height();
	}

	@Override
	public int getIntrinsicWidth() {
		return getBounds().width();
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		
		// The gradient is centred and its radius is half the width; CLAMP keeps the outer colour
		// beyond it.
		int cx = bounds.width() / 2;
		int cy = bounds.height() / 2;
		
		RadialGradient gr = 
			new RadialGradient(cx, cy, cx, mArcColor[0], mArcColor[1], Shader.TileMode.CLAMP);
		
		mPaint.setShader(gr);
	}

}
