package afzkl.development.mVideoPlayer.dialog;

import afzkl.development.libmedia.R;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks an ARGB colour with one slider per channel (alpha, red, green, blue), each bar tinted in
 * its channel's colour. The old colour is shown beside the new one.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

	private static final int[] CHANNEL_TINTS = { Color.GRAY, Color.RED, Color.GREEN, Color.BLUE };

	private SeekBar[] mChannels = new SeekBar[4];
	private View mNewColor;

	public ColorPickerDialog(Context context, int color) {
		super(context);

		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
		setView(layout);

		LinearLayout picker = (LinearLayout) layout.findViewById(R.id.ColorPickerDialog_ColorPickerView);
		int[] values = { Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < mChannels.length; i++) {
			SeekBar bar = new SeekBar(context);
			bar.setMax(255);
			bar.setProgress(values[i]);
			bar.getProgressDrawable().mutate().setColorFilter(CHANNEL_TINTS[i], PorterDuff.Mode.MULTIPLY);
			picker.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			mChannels[i] = bar;
		}

		layout.findViewById(R.id.ColorPickerDialog_OldColor).setBackgroundColor(color);
		mNewColor = layout.findViewById(R.id.ColorPickerDialog_NewColor);
		mNewColor.setBackgroundColor(color);

		// Listening starts once every bar is there, since each change reads all four.
		for (SeekBar bar : mChannels) {
			bar.setOnSeekBarChangeListener(this);
		}
	}

	/**
	 * With the alpha slider hidden, the colour keeps the alpha it started with.
	 */
	public void setAlphaSliderVisible(boolean visible) {
		mChannels[0].setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public int getColor() {
		return Color.argb(mChannels[0].getProgress(), mChannels[1].getProgress(),
				mChannels[2].getProgress(), mChannels[3].getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mNewColor.setBackgroundColor(getColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }
}
