/*
 * Shows the app's release notes from a raw HTML resource in a dialog with one close button.
 * needsToBeShown compares the current version code with the one stored in shared preferences and
 * records the new one as it answers.
 */
package afzkl.development.mVideoPlayer.dialog;

import afzkl.development.libmedia.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Html;

import org.apache.commons.io.IOUtils;

/**
 * Shows what is new in this version of the app (raw/what_is_new).
 */
public class WhatIsNewDialog extends AlertDialog {

	private static final String PREF_SHOWN_VERSION = "what_is_new_version";

	public WhatIsNewDialog(Context context) {
		super(context);
		setTitle(R.string.Global_OptionsMenu_WhatsNew);
		setIcon(android.R.drawable.ic_dialog_info);

		// If the resource can't be read, the dialog shows an empty message instead of failing.
		CharSequence text = "";
		try {
			text = Html.fromHtml(IOUtils.toString(context.getResources().openRawResource(R.raw.what_is_new)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		setMessage(text);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.Global_Button_Close),
				(DialogInterface.OnClickListener) null);
	}

	/**
	 * True the first time it is asked for each version of the app, false after that.
	 */
	public static boolean needsToBeShown(Context context) {
		// When the package lookup fails, version stays 0 and is compared and stored like any
		// other.
		int version = 0;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getInt(PREF_SHOWN_VERSION, -1) == version) {
			return false;
		}
		// The version is stored before returning true, so a second call for the same version
		// returns false even if the dialog was never shown.
		prefs.edit().putInt(PREF_SHOWN_VERSION, version).commit();
		return true;
	}
}
