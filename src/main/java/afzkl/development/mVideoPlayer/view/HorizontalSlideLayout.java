package afzkl.development.mVideoPlayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Two pages side by side: the sidebar (page 0, as wide as its layout_width) and the content
 * (page 1, the full width), shown first. A horizontal swipe moves between them; the swipe to the
 * right that reveals the sidebar only works while it is allowed.
 */
public class HorizontalSlideLayout extends ViewGroup {

	private static final int SNAP_DURATION = 300;

	private Scroller mScroller;
	private int mTouchSlop;

	private int mCurrentPage = 1;
	private boolean mSlideRightAllowed = true;

	private boolean mDragging = false;
	private float mDownX;
	private float mDownY;
	private float mLastMotionX;

	public HorizontalSlideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSlideRightAllowed(boolean allowed) {
		mSlideRightAllowed = allowed;
	}

	/**
	 * Shows the sidebar.
	 */
	public void scrollLeft() {
		snapToPage(0);
	}

	/**
	 * Shows the content.
	 */
	public void scrollRight() {
		snapToPage(1);
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childWidth = width;
			// The content always fills the view, the sidebar keeps its own width.
			if (i == 0 && child.getLayoutParams().width >= 0) {
				childWidth = Math.min(child.getLayoutParams().width, width);
			}
			child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		// A new layout keeps the current page in place, unless it is moving or being dragged.
		if (mScroller.isFinished() && !mDragging) {
			scrollTo(getPageX(mCurrentPage), 0);
		}
	}

	private int getPageX(int page) {
		return page < getChildCount() ? getChildAt(page).getLeft() : 0;
	}

	private void snapToPage(int page) {
		mCurrentPage = page;
		int dx = getPageX(page) - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	/**
	 * A drag starts once the finger has moved further sideways than up or down: to the left only
	 * from the sidebar, to the right only when sliding right is allowed.
	 */
	private void checkStartDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			if ((dx > 0 && mSlideRightAllowed) || (dx < 0 && mCurrentPage == 0)) {
				mDragging = true;
				mLastMotionX = ev.getX();
				mScroller.abortAnimation();
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging) {
					checkStartDrag(ev);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging) {
					checkStartDrag(ev);
				} else {
					int x = getScrollX() + (int) (mLastMotionX - ev.getX());
					mLastMotionX = ev.getX();
					scrollTo(Math.max(0, Math.min(x, getPageX(1))), 0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					// Whichever page shows more than half wins.
					snapToPage(getScrollX() < getPageX(1) / 2 ? 0 : 1);
					mDragging = false;
				}
				break;
		}
		return true;
	}
}
