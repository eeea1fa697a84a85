/*
 * Builds a dialog listing every activity the package manager resolves for the given intent, each
 * row showing that app's icon and label. One resolved list backs both the adapter and
 * getIntentForPosition, so a clicked row's position maps straight to its app. A caller attaches a
 * click listener and turns that position into a launchable intent.
 */
package afzkl.development.mVideoPlayer.dialog;

import afzkl.development.libmedia.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the activities that can handle an intent, each with its icon and name.
 */
public class AppPickerDialog extends AlertDialog {

	private Intent mIntent;
	private List<ResolveInfo> mApps;
	private ListView mListView;

	public AppPickerDialog(Context context, Intent intent) {
		super(context);
		mIntent = intent;
		setTitle(R.string.VideoListActivity_Dialog_TitleOpenWith);

		final PackageManager pm = context.getPackageManager();
		mApps = pm.queryIntentActivities(intent, 0);

		final LayoutInflater inflater = LayoutInflater.from(context);
		mListView = new ListView(context);
		mListView.setAdapter(new ArrayAdapter<ResolveInfo>(context, R.layout.dialog_pick_app_item, mApps) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				// A row handed back for reuse is refilled; only a missing row is inflated fresh.
				if (row == null) {
					row = inflater.inflate(R.layout.dialog_pick_app_item, parent, false);
				}
				ResolveInfo info = getItem(position);
				((ImageView) row.findViewById(android.R.id.icon)).setImageDrawable(info.loadIcon(pm));
				((TextView) row.findViewById(android.R.id.text1)).setText(info.loadLabel(pm));
				return row;
			}
		});
		setView(mListView);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}

	/**
	 * The intent aimed at the app of that row; its package is set so it can be stored and used
	 * again later.
	 */
	public Intent getIntentForPosition(int position) {
		ResolveInfo info = mApps.get(position);
		// Copies the stored intent so each call leaves it unchanged, then aims the copy at the
		// chosen activity alone.
		Intent intent = new Intent(mIntent);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		intent.setPackage(info.activityInfo.packageName);
		return intent;
	}
}
