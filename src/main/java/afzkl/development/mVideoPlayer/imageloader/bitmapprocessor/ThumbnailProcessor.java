/*
 * Builds fixed-size list thumbnails. The picture, or a placeholder, is stretched into the inner
 * area of a nine-patch frame. A folder badge is added for directories, and the frame is painted on
 * top last.
 */
package afzkl.development.mVideoPlayer.imageloader.bitmapprocessor;

import afzkl.development.libmedia.R;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.io.File;

public class ThumbnailProcessor extends BitmapProcessor {

	public static final int WIDTH = 95;
	public static final int HEIGHT = 73;

	
	public ThumbnailProcessor(Resources res) {
		super(res, -1);
		// The super call passes -1, so no frame bitmap is decoded. This nine-patch field hides the
		// base class's mFrame, which stays null.
		mFrame = (NinePatchDrawable) res.getDrawable(R.drawable.thumb_frame);
		mFolderIcon = BitmapFactory.decodeResource(res, R.drawable.ic_folder_small);
	}

	@Override
	public Bitmap processBitmap(Bitmap source, String path) {
		Bitmap mOutput = null;

		if (source != null && mFrame != null) {
			
			boolean addFolderIcon = path != null && new File(path).isDirectory();
			
			// Output is 95 x 73 dp, which is 190 x 146 px at density 2.0.
			mOutput = Bitmap.createBitmap(dpToPx(WIDTH),
					dpToPx(HEIGHT), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(mOutput);	
			
			// Bounds must be set before reading the padding. The padding then shrinks the bounds
			// into the inner rect that the whole source is stretched into.
			mFrame.setBounds(0, 0, mOutput.getWidth(), mOutput.getHeight());
			Rect padding = new Rect();
			mFrame.getPadding(padding);

			Rect innerRect = new Rect(mFrame.getBounds());

			innerRect.left += padding.left;
			innerRect.right -= padding.right;
			innerRect.top += padding.top;
			innerRect.bottom -= padding.bottom;
			
			c.drawBitmap(source, null, innerRect, mPaint);
			
			// Directory paths get the folder icon at its own pixel size, anchored to the inner
			// rect's bottom-right corner.
			if( addFolderIcon ) {
				
				Rect r = new Rect();
				
				r.bottom = innerRect.bottom;
				r.right = innerRect.right;
				r.left = r.right - mFolderIcon.getWidth();
				r.top = r.bottom - mFolderIcon.getHeight();
				
				c.drawBitmap(mFolderIcon, null, r, mPaint);
				
			}
			
			// The frame is painted last so its border overlays the picture and the icon.
			mFrame.draw(c);
		
			source.recycle();

		}

		return mOutput;
	}
	
	/**
	 * Builds the placeholder thumbnail by filling the same inner rect with the no_thumb
	 * nine-patch. It needs no source and recycles nothing.
	 */
	public Bitmap getNoThumbBitmap(Resources res, boolean addFolderIcon) {
		
		NinePatchDrawable bg = (NinePatchDrawable) res.getDrawable(R.drawable.no_thumb);
		Bitmap mOutput = Bitmap.createBitmap(dpToPx(WIDTH),
				dpToPx(HEIGHT), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(mOutput);	
		
		mFrame.setBounds(0, 0, mOutput.getWidth(), mOutput.getHeight());
		Rect padding = new Rect();
		mFrame.getPadding(padding);

		Rect innerRect = new Rect(mFrame.getBounds());

		innerRect.left += padding.left;
		innerRect.right -= padding.right;
		innerRect.top += padding.top;
		innerRect.bottom -= padding.bottom;
		
		bg.setBounds(innerRect);
		bg.draw(c);
		
		if( addFolderIcon ) {
			
			Rect r = new Rect();
			
			r.bottom = innerRect.bottom;
			r.right = innerRect.right;
			r.left = r.right - mFolderIcon.getWidth();
			r.top = r.bottom - mFolderIcon.getHeight();
			
			c.drawBitmap(mFolderIcon, null, r, mPaint);
		}
		
		mFrame.draw(c);
		
		return mOutput;
		
	}
	
	private Paint mPaint = new Paint();
	private NinePatchDrawable mFrame;
	private Bitmap mFolderIcon;

}
