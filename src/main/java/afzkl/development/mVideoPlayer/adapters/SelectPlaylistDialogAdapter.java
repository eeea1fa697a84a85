/*
 * Shows String pairs, a label at index 0 and a color written as decimal text at index 1, next to a
 * StateIndicator swatch, hiding the swatch on row 0.
 */
package afzkl.development.mVideoPlayer.adapters;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.view.StateIndicator;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SelectPlaylistDialogAdapter extends ArrayAdapter<String[]> {
	Activity mContext;
	public SelectPlaylistDialogAdapter(Context context, int textViewResourceId,
			List<String[]> objects) {
		super(context, textViewResourceId, objects);
		// The cast requires an Activity context because getView inflates rows through the
		// Activity's getLayoutInflater.
		mContext = (Activity) context;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null) {
			view = mContext.getLayoutInflater().inflate(R.layout.list_dialog_colors, null);
		}
		
		TextView text = (TextView) view.findViewById(android.R.id.text1);
		StateIndicator color = (StateIndicator) view.findViewById(R.id.ColorListDialog_StateIndicator);
		
		text.setText(getItem(position)[0]);

		// Row 0 hides its swatch and its index 1 is never parsed; every other row needs a valid
		// integer there or parseInt throws.
		if (position == 0) {
			color.setVisibility(View.INVISIBLE);
		} else {
			color.setVisibility(View.VISIBLE);
			color.setColor(Integer.parseInt(getItem(position)[1]), 0, true);
		}
		
		return view;
	}
}
