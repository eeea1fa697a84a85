package afzkl.development.mVideoPlayer.view;

import afzkl.development.libmedia.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A number between min and max with an increment button above and a decrement button below the
 * field, each wrapping around at the ends. The field can also be typed into.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener {

	private EditText mInput;

	private int mMin = 0;
	private int mMax = 0;
	private int mCurrent = 0;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		mInput = (EditText) findViewById(R.id.NumberPicker_Input);
		findViewById(R.id.NumberPicker_Increment).setOnClickListener(this);
		findViewById(R.id.NumberPicker_Decrement).setOnClickListener(this);
		updateView();
	}

	public void setRange(int min, int max) {
		mMin = min;
		mMax = max;
		mCurrent = min;
		updateView();
	}

	/**
	 * The typed value, kept within the range; text that is not a number gives the last value.
	 */
	public int getCurrent() {
		try {
			mCurrent = Math.max(mMin, Math.min(mMax, Integer.parseInt(mInput.getText().toString().trim())));
		} catch (NumberFormatException e) {
			// Keeps the last value
		}
		return mCurrent;
	}

	@Override
	public void onClick(View v) {
		int current = getCurrent();
		if (v.getId() == R.id.NumberPicker_Increment) {
			current = current >= mMax ? mMin : current + 1;
		} else {
			current = current <= mMin ? mMax : current - 1;
		}
		mCurrent = current;
		updateView();
	}

	private void updateView() {
		mInput.setText(String.valueOf(mCurrent));
		mInput.setSelection(mInput.getText().length());
	}
}
