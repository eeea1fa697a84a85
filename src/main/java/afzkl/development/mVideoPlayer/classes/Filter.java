package afzkl.development.mVideoPlayer.classes;

import afzkl.development.libmedia.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Single-choice dialog over two parallel arrays: display name i belongs to value i, and the
 * selection is an index into both.
 */
public class Filter {

	/** Interface definition for a callback to be invoked when a filter item is selected. */
	public interface OnSelectionListener {
		/** Called when a filter item has been selected. */
		public void onSelectionChanged(String value, int selectedItem);
	}

	private Context mContext;

	private String[] mListValues;
	private String[] mListDisplayNames;

	private String mTitle = "";
	private int mSelectedItem = 0;

	private OnSelectionListener mSelectionListener;

	private boolean showButtons = false;

	public Filter(Context context, String[] listDisplayNames, String[] listValues) {
		mContext = context;
		mListDisplayNames = listDisplayNames;
		mListValues = listValues;
	}

	// ===========================================================
	// Getters / Setters
	// ===========================================================

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTitle(int resourceId) {
		setTitle(mContext.getString(resourceId));
	}
	
	public void sortArrays() {
		sortArrays(mListDisplayNames, mListValues);
	}
	
	public void setButtonsEnabled(boolean buttons) {
		showButtons = buttons;
	}

	public String[] getValues() {
		return mListValues;
	}

	public String[] getDisplayNames() {
		return mListDisplayNames;
	}

	public int getSelectedPosition() {
		return mSelectedItem;
	}

	public String getSelectedValue() {
		// With an empty value array, index 0 is past the end, so this returns "".
		return (mListValues.length > mSelectedItem ? mListValues[mSelectedItem] : "");
	}

	public void setSelectedPosition(int position, boolean callback) {
		// Positions past the value count are ignored, and so is re-selecting the current index, so
		// the listener only hears of a real change.
		if (position >= mListValues.length || mSelectedItem == position) {
			return;
		}

		mSelectedItem = position;
		if (callback && mSelectionListener != null) mSelectionListener.onSelectionChanged(getSelectedValue(), mSelectedItem);
	}

	public void show() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(mTitle);
		dialog.setSingleChoiceItems(mListDisplayNames, mSelectedItem, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Without buttons a tap commits at once: the listener fires and the dialog closes.
				// With buttons the tap only checks the item; OK takes it and Cancel keeps the index.
				if(!showButtons){
					mSelectedItem = which;
					if (mSelectionListener != null) mSelectionListener.onSelectionChanged(getSelectedValue(), mSelectedItem);
					dialog.dismiss();
				}
			}
		});
		if(showButtons){
			dialog.setPositiveButton(R.string.Global_Button_Ok,new OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					mSelectedItem = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
					if (mSelectionListener != null) mSelectionListener.onSelectionChanged(getSelectedValue(), mSelectedItem);
				
				}
			});
			dialog.setNegativeButton(R.string.Global_Button_Cancel, null);
		}
		dialog.show();
	}

	public void setOnSelectionListener(OnSelectionListener listener) {
		mSelectionListener = listener;
	}

	/** Sort display names and values together by display name. */
	private void sortArrays(String[] keys, String[] values) {
		// Arrays of unequal length are left unsorted and unchanged.
		if (keys.length != values.length) return;

		ArrayList<TwoStrings> mList = new ArrayList<TwoStrings>();
		/* Add both arrays to one List. */
		for (int i = 0; i < keys.length; i++) {
			mList.add(new TwoStrings(keys[i], values[i]));
		}
		// Orders by display name only, in String's case-sensitive natural order.
		Collections.sort(mList);

		/* Make sure all-entry is first. */
		for (int i = 0; i < mList.size(); i++) {
			// Entries whose value is "all" are moved to the front after sorting, whatever their
			// display name.
			if (mList.get(i).value.equals("all")) {
				TwoStrings c = mList.get(i);
				mList.remove(i);
				mList.add(0, c);
			}
		}

		/* Split again. */
		mListDisplayNames = new String[mList.size()];
		// Fresh arrays replace the fields, so arrays handed out earlier by the getters keep the
		// old order.
		mListValues = new String[mList.size()];
		for (int i = 0; i < mList.size(); i++) {
			mListDisplayNames[i] = mList.get(i).displayName;
			mListValues[i] = mList.get(i).value;
		}
	}

	/**
	 * Pairs a display name with its value; comparison uses the display name alone.
	 */
	private class TwoStrings implements Comparable<Object> {
		String displayName, value;

		public TwoStrings(String displayName, String value) {
			this.displayName = displayName;
			this.value = value;
		}

		public int compareTo(Object another) {
			return displayName.compareTo(((TwoStrings) another).displayName);
		}
	}

}
