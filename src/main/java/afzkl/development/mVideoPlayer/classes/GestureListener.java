/*
 * Wraps Android's gesture detection: every touch event first goes to the base detector. Its action
 * then updates a touching flag. On a lift it also calls the listener's onUp, whose result is ORed
 * into the returned value.
 */
package afzkl.development.mVideoPlayer.classes;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A GestureDetector that also reports the lifting of the finger (onUp) and knows whether a finger
 * is down.
 */
public class GestureListener extends GestureDetector {

	private OnGestureListener mListener;
	private boolean mTouching = false;

	public interface OnGestureListener extends GestureDetector.OnGestureListener {
		boolean onUp(MotionEvent e);
	}

	public GestureListener(Context context, OnGestureListener listener) {
		super(context, listener);
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTouching = true;
				break;
			case MotionEvent.ACTION_UP:
				mTouching = false;
				handled |= mListener.onUp(ev);
				break;
			// Cancel clears the flag without calling onUp, so onUp fires only for a real lift.
			case MotionEvent.ACTION_CANCEL:
				mTouching = false;
				break;
		}
		return handled;
	}

	public boolean isTouching() {
		return mTouching;
	}
}
