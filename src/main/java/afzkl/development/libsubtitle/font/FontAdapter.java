/*
 * Backs a list widget with Font objects, drawing each row's name in that font's own typeface.
 */
package afzkl.development.libsubtitle.font;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists fonts, each name shown in its own typeface.
 */
public class FontAdapter extends ArrayAdapter<Font> {
	
	public FontAdapter(Context context, ArrayList<Font> fonts) {
		super(context, android.R.layout.simple_list_item_1, fonts);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// simple_list_item_1 is a bare TextView, so the row can be cast; setting text here
		// replaces the adapter's default toString label.
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).getName());
		view.setTypeface(getItem(position).getTypeface());
		return view;
	}
}
