/*
 * A drag is tracked through shared fields. onInterceptTouchEvent, only when a DropListener is set,
 * looks for a down on a row's handle; startDrag then snapshots that row into mDragBitmap and
 * records mDragFrom and the touch offset. From then on onTouchEvent owns the gesture: a move
 * shifts mDragY and scrolls near the edges, an up picks the target row and calls drop, and a
 * cancel just ends the drag. dispatchDraw paints the snapshot over the rows at mDragY.
 */
package afzkl.development.mVideoPlayer.view;

import afzkl.development.libmedia.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged by their handle (the view with id dnd_listview_drag_handle)
 * and dropped on another row. The DropListener gets the old position and the new one, which is
 * meant for the list after the row has been taken out.
 */
public class DnDListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private int mDragBackgroundColor = Color.TRANSPARENT;

	private Bitmap mDragBitmap;
	private Paint mDragPaint = new Paint();
	/**
	 * INVALID_POSITION means no drag is running, so onTouchEvent hands events to ListView.
	 */
	private int mDragFrom = INVALID_POSITION;
	private int mDragY;
	/**
	 * Distance from the row's top to the finger, so the snapshot stays where it was grabbed; a
	 * touch at 130 on a row whose top is 100 gives 30, and the finger at 200 then draws it at 170.
	 */
	private int mDragOffset;

	public DnDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 200 of 255 leaves the floating row slightly see-through.
		mDragPaint.setAlpha(200);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setDragBackgroundColor(int color) {
		mDragBackgroundColor = color;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				// Adapter position minus first visible position gives the child index; position 12
				// with 10 first visible is child 2.
				View row = getChildAt(position - getFirstVisiblePosition());
				View handle = row.findViewById(R.id.dnd_listview_drag_handle);
				if (handle != null) {
					Rect r = new Rect();
					handle.getDrawingRect(r);
					// Moves the handle's rectangle into list coordinates so it can be compared
					// with the touch point.
					offsetDescendantRectToMyCoords(handle, r);
					if (r.contains(x, y)) {
						startDrag(row, position, y);
						// Taking the gesture here sends the following move and up events to
						// onTouchEvent.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private void startDrag(View row, int position, int y) {
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(mDragBitmap);
		// The background goes down first so transparent parts of the row don't let the list show
		// through the snapshot.
		c.drawColor(mDragBackgroundColor);
		row.draw(c);

		mDragFrom = position;
		mDragOffset = y - row.getTop();
		mDragY = row.getTop();
		invalidate();
	}

	private void stopDrag() {
		mDragBitmap.recycle();
		mDragBitmap = null;
		mDragFrom = INVALID_POSITION;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}

		int y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				mDragY = y - mDragOffset;
				// Near the top or bottom edge the list scrolls along
				int edge = getHeight() / 6;
				// With a height of 600 the edge is 100, so each move within 100 px of an edge
				// scrolls 50 px over 50 ms.
				if (y < edge) {
					smoothScrollBy(-edge / 2, 50);
				} else if (y > getHeight() - edge) {
					smoothScrollBy(edge / 2, 50);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				int to = pointToPosition(getWidth() / 2, y);
				if (to == INVALID_POSITION) {
					// Above the list the first visible row is used; any other miss, such as below
					// the last row, uses the last visible row.
					to = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
				}
				// Read before stopDrag, which resets mDragFrom.
				int from = mDragFrom;
				stopDrag();
				if (to != from) {
					mDropListener.drop(from, to);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag();
				break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			// Drawn after the children so the snapshot floats over them, always at x 0.
			canvas.drawBitmap(mDragBitmap, 0, mDragY, mDragPaint);
		}
	}
}
