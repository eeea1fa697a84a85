/*
 * Fills the About tab with the installed version name, a paid or free app title chosen by
 * GlobalApplication.isAdfree(), and HTML text read from the about raw resource. All three are set
 * once, from onCreate through loadAbout.
 */
package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.GlobalApplication;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import org.apache.commons.io.IOUtils;

/**
 * Displays a tab with app version and about text.
 * 
 */
public class HelpAboutTab extends Activity {

	private TextView mAboutText;
	private TextView mVersionText;

	private TextView mAppNameText;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_about);

		mAboutText = (TextView) findViewById(R.id.HelpAboutTab_AboutText);
		mVersionText = (TextView) findViewById(R.id.HelpAboutTab_VersionText);
		mAppNameText = (TextView) findViewById(R.id.HelpAboutTab_AppName);

		loadAbout();
	}

	/**
	 * Loads html about text from html file.
	 */
	private void loadAbout() {
		PackageInfo pi = null;

		try {
			// Flag 0 asks only for basic package info, which includes versionName.
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the package lookup failed, the label ends with the literal text "null".
		mVersionText
				.setText(getString(R.string.HelpActivity_Version)
						+ " "
						+ ((pi != null) ? pi.versionName : "null"));

		if (GlobalApplication.isAdfree()) {
			mAppNameText.setText(R.string.HelpActivity_AppNamePro);
		} else {
			mAppNameText.setText(R.string.HelpActivity_AppNameFree);
		}

		// Stays empty if reading or parsing the resource fails, so the tab then shows no about
		// text.
		CharSequence about = "";
		try {
			// Black font tags are changed to light grey #DCDCDC before the HTML is turned into
			// styled text.
			about = Html
					.fromHtml(IOUtils
							.toString(
									getResources()
											.openRawResource(R.raw.about))
							.replace("<font color=\"black\">",
									"<font color=\"#DCDCDC\">"));
		} catch (final Exception e) {
			e.printStackTrace();
		}

		mAboutText.setText(about);
	}

}
