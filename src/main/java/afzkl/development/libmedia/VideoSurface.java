package afzkl.development.libmedia;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController.MediaPlayerControl;

/**
 * A SurfaceView that owns a MediaPlayer, as the platform's VideoView does. start, pause and
 * seekTo may come before the video is prepared; they are applied once it is.
 */
public class VideoSurface extends SurfaceView implements MediaPlayerControl, SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {
	private static final String TAG = "VideoSurface";

	/** Codes 0 to 3 of the setting video_view_mode, in this order. */
	public static enum ViewMode {
		NORMAL, ZOOM, STRETCH, ORIGINAL_SIZE
	}

	private MediaPlayer mPlayer;
	private SurfaceHolder mHolder;
	private String mPath;
	private boolean mPrepared = false;
	private boolean mStartWhenPrepared = false;
	private int mSeekWhenPrepared = -1;
	private int mBufferPercentage = 0;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private ViewMode mViewMode = ViewMode.NORMAL;

	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

	public VideoSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/** A file path, an http or rtsp address or a content URI. */
	public void setVideoPath(String path) {
		mPath = path;
		mSeekWhenPrepared = -1;
		release();
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnVideoSizeChangedListener(this);
			mPlayer.setOnBufferingUpdateListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.setOnCompletionListener(mOnCompletionListener);
			mPlayer.setDataSource(getContext(), Uri.parse(path));
			if (mHolder != null)
				mPlayer.setDisplay(mHolder);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setScreenOnWhilePlaying(true);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "Unable to open " + path, e);
			release();
		}
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
		mBufferPercentage = 0;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		if (mOnPreparedListener != null)
			mOnPreparedListener.onPrepared(mp);
		// A seek given before prepare is the latest one, so it comes after the listener's
		if (mSeekWhenPrepared >= 0) {
			mp.seekTo(mSeekWhenPrepared);
			mSeekWhenPrepared = -1;
		}
		if (mStartWhenPrepared)
			mp.start();
	}

	/** The player sets no error listener: the error is logged and the player let go. */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "Playback error " + what + ", " + extra + ": " + mPath);
		release();
		mStartWhenPrepared = false;
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mBufferPercentage = percent;
		if (mOnBufferingUpdateListener != null)
			mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		requestLayout();
	}

	@Override
	public void start() {
		if (mPrepared)
			mPlayer.start();
		mStartWhenPrepared = true;
	}

	@Override
	public void pause() {
		if (isPlaying())
			mPlayer.pause();
		mStartWhenPrepared = false;
	}

	/** A negative position seeks to the start; before prepare it is no seek. */
	@Override
	public void seekTo(int position) {
		if (mPrepared)
			mPlayer.seekTo(Math.max(position, 0));
		else if (position >= 0)
			mSeekWhenPrepared = position;
	}

	@Override
	public boolean isPlaying() {
		return mPrepared && mPlayer.isPlaying();
	}

	@Override
	public int getCurrentPosition() {
		return mPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {
		return mPrepared ? mPlayer.getDuration() : -1;
	}

	@Override
	public int getBufferPercentage() {
		return mBufferPercentage;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return mPlayer != null ? mPlayer.getAudioSessionId() : 0;
	}

	/** Releases the player; a later setVideoPath opens the next video. */
	public void stopPlayback() {
		release();
		mStartWhenPrepared = false;
	}

	public void cleanUp() {
		stopPlayback();
		getHolder().removeCallback(this);
	}

	public void setViewMode(ViewMode mode) {
		mViewMode = mode;
		requestLayout();
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		if (mVideoWidth > 0 && mVideoHeight > 0) {
			// Compares the aspect ratios: true when the video is wider than the given space
			boolean wider = mVideoWidth * height > width * mVideoHeight;
			switch (mViewMode) {
			case NORMAL:
				// Fits inside, keeping the aspect ratio
				if (wider)
					height = width * mVideoHeight / mVideoWidth;
				else
					width = height * mVideoWidth / mVideoHeight;
				break;
			case ZOOM:
				// Fills the space, keeping the aspect ratio; the parent centres and crops it
				if (wider)
					width = height * mVideoWidth / mVideoHeight;
				else
					height = width * mVideoHeight / mVideoWidth;
				break;
			case ORIGINAL_SIZE:
				width = mVideoWidth;
				height = mVideoHeight;
				break;
			case STRETCH:
				break;
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		if (mPlayer != null)
			mPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		if (mPlayer != null)
			mPlayer.setDisplay(null);
	}
}
