package afzkl.development.mVideoPlayer.view;

import afzkl.development.libmedia.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A column of mutually exclusive buttons, one per addItem call, indexed in the order they were
 * added. Only a pick by the user reports to the OnSelectionChangeListener.
 */
public class ComboButton extends LinearLayout implements View.OnClickListener {

	private int mSelectedIndex = -1;
	private OnSelectionChangeListener mListener;

	public interface OnSelectionChangeListener {
		void onSelectionChanged(int selectedItem);
	}

	public ComboButton(Context context) {
		this(context, null);
	}

	public ComboButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void addItem(int stringResId) {
		RadioButton button = new RadioButton(getContext());
		button.setButtonDrawable(null);
		button.setGravity(Gravity.CENTER);
		button.setText(stringResId);
		button.setOnClickListener(this);
		addView(button, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		updateBackgrounds();
	}

	/**
	 * The first button gets the top shape, the last the bottom shape, the others the center one.
	 */
	private void updateBackgrounds() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			int background = R.drawable.btn_combo_center;
			if (i == 0) {
				background = R.drawable.btn_combo_top;
			} else if (i == count - 1) {
				background = R.drawable.btn_combo_bottom;
			}
			getChildAt(i).setBackgroundResource(background);
		}
	}

	/**
	 * Selects without calling the listener.
	 */
	public void setChecked(int index) {
		mSelectedIndex = index;
		for (int i = 0; i < getChildCount(); i++) {
			((RadioButton) getChildAt(i)).setChecked(i == index);
		}
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		int index = indexOfChild(v);
		boolean changed = index != mSelectedIndex;
		setChecked(index);
		if (changed && mListener != null) {
			mListener.onSelectionChanged(index);
		}
	}
}
