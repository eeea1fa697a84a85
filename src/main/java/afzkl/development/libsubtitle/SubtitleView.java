package afzkl.development.libsubtitle;

import afzkl.development.libsubtitle.parser.Caption;
import afzkl.development.libsubtitle.parser.SubtitleParser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the captions of a subtitle track in time with a player, whose position it
 * reads ten times a second: the text of the captions shown now, several at once, and
 * the pictures of bitmap subtitles. A positive offset shows the captions later.
 */
public class SubtitleView extends TextView {
	
	public static interface OnSubtitleListener {
		void onParserErrorOccured(Exception e);
		void onParsingStarted();
	}
	
	private static final int UPDATE_INTERVAL = 100;
	
	private MediaPlayerControl mPlayer;
	private OnSubtitleListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	
	private SubtitleTrack mTrack;
	private String mTrackCharset;
	/** the captions of the track, null while it is parsed */
	private ArrayList<Caption> mCaptions;
	private ArrayList<Caption> mLines = new ArrayList<Caption>();
	private ArrayList<Bitmap> mImages = new ArrayList<Bitmap>();
	/** counts the tracks started, so that the result of a replaced one is dropped */
	private int mParsing = 0;
	private boolean mRunning = false;
	
	private int mOffset = 0;
	private String mCharset = SubtitleParser.AUTO_DETECT;
	private int mBorderColor = Color.BLACK;
	private boolean mBorderEnabled = true;
	private float mBorderWidth;
	
	private Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			if (mPlayer != null)
				showLines(mPlayer.getCurrentPosition());
			mHandler.postDelayed(this, UPDATE_INTERVAL);
		}
	};
	
	public SubtitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		setTextColor(Color.WHITE);
		setBorderThickness(40);
		setLocationBottom(16);
	}
	
	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
	}
	
	public void setListener(OnSubtitleListener listener) {
		mListener = listener;
	}
	
	/**
	 * Parses the track away from the UI thread and then shows it, in place of any other
	 * track. The track that is shown already, or parsed now, goes on.
	 */
	public void start(final SubtitleTrack track) {
		mRunning = true;
		if (track == mTrack && mCharset.equals(mTrackCharset)) {
			if (mCaptions != null)
				tick();
			return;
		}
		
		stop();
		mRunning = true;
		mTrack = track;
		mTrackCharset = mCharset;
		final String charset = mCharset;
		final int parsing = mParsing;
		if (mListener != null)
			mListener.onParsingStarted();
		
		new Thread() {
			@Override
			public void run() {
				ArrayList<Caption> captions = null;
				Exception error = null;
				try {
					captions = SubtitleParser.parse(track, charset);
				} catch (Exception e) {
					e.printStackTrace();
					error = e;
				}
				
				final ArrayList<Caption> parsed = captions;
				final Exception parseError = error;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (parsing != mParsing)
							return;
						if (parsed != null) {
							mCaptions = parsed;
							if (mRunning)
								tick();
						} else {
							mTrack = null;
							if (mListener != null)
								mListener.onParserErrorOccured(parseError);
						}
					}
				});
			}
		}.start();
	}
	
	private void tick() {
		mHandler.removeCallbacks(mTicker);
		mHandler.post(mTicker);
	}
	
	public void pause() {
		mRunning = false;
		mHandler.removeCallbacks(mTicker);
	}
	
	public void stop() {
		pause();
		mParsing++;
		mTrack = null;
		mCaptions = null;
		clearLines();
	}
	
	public void seekTo(int position) {
		showLines(position);
	}
	
	public void clearLines() {
		mLines = new ArrayList<Caption>();
		mImages.clear();
		setText("");
	}
	
	private void showLines(int position) {
		if (mCaptions == null)
			return;
		
		ArrayList<Caption> lines = new ArrayList<Caption>();
		for (Caption caption : mCaptions) {
			if (caption.start > position - mOffset)
				break;
			if (position - mOffset < caption.end)
				lines.add(caption);
		}
		
		if (!lines.equals(mLines)) {
			mLines = lines;
			mImages.clear();
			StringBuilder text = new StringBuilder();
			for (Caption line : lines) {
				Bitmap image = line.getImage();
				if (image != null)
					mImages.add(image);
				if (line.text != null)
					text.append(text.length() > 0 ? "\n" : "").append(line.text);
			}
			setText(text);
			invalidate();
		}
	}
	
	/**
	 * @param offset in ms; a positive offset shows the captions later
	 */
	public void setSubtitleOffset(int offset) {
		mOffset = offset;
	}
	
	public int getSubtitleOffset() {
		return mOffset;
	}
	
	/**
	 * @param charset a Java charset name, or "Auto Detect"
	 */
	public void setForcedCharset(String charset) {
		mCharset = charset;
	}
	
	public void setBorderEnabled(boolean enabled) {
		mBorderEnabled = enabled;
		invalidate();
	}
	
	public void setBorderColor(int color) {
		mBorderColor = color;
		invalidate();
	}
	
	/** @param thickness in tenths of a density independent pixel */
	public void setBorderThickness(int thickness) {
		mBorderWidth = thickness / 10f * getResources().getDisplayMetrics().density;
		invalidate();
	}
	
	/** @param location the distance of the text from the bottom, in density independent pixels */
	public void setLocationBottom(int location) {
		setPadding(0, 0, 0, (int) (location * getResources().getDisplayMetrics().density));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth(), height = getHeight();
		
		// a picture is the size of the video frame, fitted into the view
		for (Bitmap image : mImages) {
			float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
			float left = (width - image.getWidth() * scale) / 2, top = (height - image.getHeight() * scale) / 2;
			canvas.drawBitmap(image, null, new RectF(left, top, width - left, height - top), null);
		}
		
		// the outline is the text drawn with a wide stroke, under the text itself
		Layout layout = getLayout();
		if (mBorderEnabled && layout != null) {
			canvas.save();
			canvas.translate(getCompoundPaddingLeft(), height - getExtendedPaddingBottom() - layout.getHeight());
			TextPaint paint = getPaint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(mBorderWidth);
			paint.setColor(mBorderColor);
			layout.draw(canvas);
			paint.setStyle(Paint.Style.FILL);
			canvas.restore();
		}
		super.onDraw(canvas);
	}
}
