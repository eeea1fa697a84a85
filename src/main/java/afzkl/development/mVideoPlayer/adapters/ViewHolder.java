/*
 * Holds the child views of one video list row, found under the base view given to the constructor.
 * Each getter calls findViewById on first use and keeps the result in its field, so later calls
 * return the cached view. A lookup that returns null is tried again on the next call.
 */
package afzkl.development.mVideoPlayer.adapters;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.view.StateIndicator;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
	/**
	 * Root of the row layout. Every getter searches beneath it, so it must be the inflated row
	 * that holds these ids.
	 */
	View Base;
	ImageView mPoster = null;
	StateIndicator mStateIndicator;
	TextView mTitle = null;
	TextView mRow2Text1 = null, mRow2Text2 = null;
	TextView mRow3 = null, mRow4 = null;
	View mRow2Divider = null;
	ImageView mIcon = null;

	ViewHolder(View Base) {
		this.Base = Base;
	}

	public ImageView getPosterView() {
		if (mPoster == null) {
			mPoster = (ImageView) Base
					.findViewById(R.id.Row_VideoListActivity_Image);
		}
		return mPoster;
	}

	public StateIndicator getStateIndicator() {
		if (mStateIndicator == null) {
			mStateIndicator = (StateIndicator) Base
					.findViewById(R.id.Row_VideoListActivity_StateIndicator);
		}
		return mStateIndicator;
	}

	public TextView getTitleView() {
		if (mTitle == null) {
			mTitle = (TextView) Base
					.findViewById(R.id.Row_VideoListActivity_Title);
		}
		return mTitle;
	}

	public TextView getRow2Text1() {
		if (mRow2Text1 == null) {
			mRow2Text1 = (TextView) Base
					.findViewById(R.id.Row_VideoListActivity_Row2_Text1);
		}
		return mRow2Text1;
	}

	public TextView getRow2Text2() {
		if (mRow2Text2 == null) {
			mRow2Text2 = (TextView) Base
					.findViewById(R.id.Row_VideoListActivity_Row2_Text2);
		}
		return mRow2Text2;
	}

	public TextView getRow3() {
		if (mRow3 == null) {
			mRow3 = (TextView) Base
					.findViewById(R.id.Row_VideoListActivity_Row3);
		}
		return mRow3;
	}

	public TextView getRow4() {
		if (mRow4 == null) {
			mRow4 = (TextView) Base
					.findViewById(R.id.Row_VideoListActivity_Row4);
		}
		return mRow4;
	}

	public ImageView getIcon() {
		if (mIcon == null) {
			mIcon = (ImageView) Base
					.findViewById(R.id.Row_VideoListActivity_RightIcon);
		}
		return mIcon;
	}

	/**
	 * Unlike the other getters, this one makes no cast, so a view of any type with this id is
	 * accepted.
	 */
	public View getRow2Divider() {
		if (mRow2Divider == null) {
			mRow2Divider = Base
					.findViewById(R.id.Row_VideoListActivity_Row2_Divider);
		}
		return mRow2Divider;
	}
}
