/*
 * Shows the help screen as three tabs (FAQ, change log and about), each run as its own activity
 * inside the TabHost. onCreate sets the window format, asks for the indeterminate progress
 * feature, sets the layout, turns on ads through GlobalApplication, wires the title buttons and
 * then builds the tabs. The Home title button closes the screen, and the Search button starts the
 * platform search request.
 */
package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.GlobalApplication;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * Activity used to display the help screen as a tab layout.
 * 
 */

public class HelpActivity extends TabActivity implements View.OnClickListener {

	/**
	 * Tags that name each tab inside the TabHost.
	 */
	private static final String TAG_FAQ = "faq";
	private static final String TAG_CHANGELOG = "changelog";
	private static final String TAG_ABOUT = "about";

	ImageButton mTitleHomeButton;
	ImageButton mTitleSearchButton;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);
		// Must come before setContentView; the platform throws if a window feature is requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_help);

		GlobalApplication.enableAds(this);

		mTitleHomeButton = (ImageButton) findViewById(R.id.HelpActivity_Title_Home);
		mTitleSearchButton = (ImageButton) findViewById(R.id.HelpActivity_Title_Search);
		mTitleHomeButton.setOnClickListener(this);
		mTitleSearchButton.setOnClickListener(this);

		setUpTabs();
	}

	/**
	 * Set up tab layout and indicator views.
	 */
	private void setUpTabs() {
		// Tabs appear in the order they are added, so index 0 makes the FAQ tab open first.
		setUpFaqTab();
		setUpChangeLogTab();
		setUpAboutTab();
		setDefaultTab(0);
	}

	/**
	 * Set up FAQ tab.
	 */
	private void setUpFaqTab() {
		final TabHost tabHost = getTabHost();
        final Intent faqIntent = new Intent(this, HelpFaqTab.class);
        // Marks the intent as tab content; the TabHost starts HelpFaqTab inside this activity.
        faqIntent.addCategory(Intent.CATEGORY_TAB);

		tabHost.addTab(tabHost
				.newTabSpec(TAG_FAQ)
				.setIndicator(
						buildIndicator(R.string.HelpActivity_Tab_FAQ))
				.setContent(faqIntent));
	}
	
	/**
	 * Set up Change Log tab.
	 */
	private void setUpChangeLogTab() {
		final TabHost tabHost = getTabHost();
		final Intent changeLogIntent = new Intent(this, HelpChangeLogTab.class);
		changeLogIntent.addCategory(Intent.CATEGORY_TAB);
		
		tabHost.addTab(tabHost
				.newTabSpec(TAG_CHANGELOG)
				.setIndicator(
						buildIndicator(R.string.HelpActivity_Tab_Changelog))
				.setContent(changeLogIntent));
	}

	/**
	 * Set up About tab.
	 */
	private void setUpAboutTab() {
		final TabHost tabHost = getTabHost();
		final Intent aboutIntent = new Intent(this, HelpAboutTab.class);
		aboutIntent.addCategory(Intent.CATEGORY_TAB);

		tabHost.addTab(tabHost
				.newTabSpec(TAG_ABOUT)
				.setIndicator(
						buildIndicator(R.string.HelpActivity_Tab_About))
				.setContent(aboutIntent));
	}

	/**
	 * Build tab indicators.
	 * 
	 * @param resid
	 *            String resource id
	 * @return the tab indicator view
	 */
	private View buildIndicator(final int resid) {
		// The tab widget is passed as parent only for layout parameters; attachToRoot is false
		// because the TabHost attaches the indicator itself.
		final TextView indicator = (TextView) getLayoutInflater().inflate(
				R.layout.tab_indicator, getTabWidget(), false);
		indicator.setText(resid);

		return indicator;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.HelpActivity_Title_Home:
			finish();
			break;
		case R.id.HelpActivity_Title_Search:
			// Opens the platform search UI through the default search request.
			onSearchRequested();
			break;
		default:
			break;
		}
	}

}
