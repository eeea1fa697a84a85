/*
 * Stores an int preference picked with a SeekBar in a dialog, and shifts the range so the bar runs
 * from 0 to max minus min. The constructor reads min from this library's styleable and max from
 * the android namespace. onSetInitialValue loads the starting value, or persists one.
 * onCreateDialogView places the bar at the current value, and onProgressChanged mirrors the bar in
 * the text. onDialogClosed writes the value back only on a positive result that the change
 * listener accepts.
 */
package afzkl.development.mVideoPlayer.view;

import afzkl.development.libmedia.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference that stores an int between the attribute min and android:max, picked with a
 * SeekBar in its dialog.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private int mMin;
	private int mMax;
	private int mValue;

	private SeekBar mSeekBar;
	private TextView mValueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
		mMin = a.getInt(R.styleable.SeekBarPreference_min, 0);
		a.recycle();
		// max is read straight from the android: attribute, 100 when absent, while min comes from
		// this library's own styleable, 0 when absent.
		mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
		mValue = mMin;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, mMin);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			mValue = getPersistedInt(mValue);
		} else {
			// With no default in the XML, min is stored, so a later restore finds a persisted
			// value.
			mValue = defaultValue != null ? (Integer) defaultValue : mMin;
			persistInt(mValue);
		}
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 10, 10, 10);

		mValueText = new TextView(getContext());
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		mValueText.setTextSize(24);
		layout.addView(mValueText);

		mSeekBar = new SeekBar(getContext());
		// The bar works in offsets from min: with min 10 and max 50 it runs 0 to 40, and a stored
		// value of 25 sits at progress 15.
		mSeekBar.setMax(mMax - mMin);
		mSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(mSeekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		mSeekBar.setProgress(mValue - mMin);
		mValueText.setText(String.valueOf(mValue));
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Progress is turned back into the stored range by adding min; the value is kept and
			// persisted only if callChangeListener accepts it, otherwise mValue stays as it was.
			int value = mSeekBar.getProgress() + mMin;
			if (callChangeListener(value)) {
				mValue = value;
				persistInt(value);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Shows the real value, not the offset, while dragging; nothing is persisted until the
		// dialog closes with a positive result.
		mValueText.setText(String.valueOf(progress + mMin));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }
}
