package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Displays a tab with FAQ items.
 * 
 */
public class HelpFaqTab extends Activity {

	WebView mWebView;

	protected String mCache = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses HTML that was already styled before a configuration change. This skips both
		// re-reading it and applying the style block a second time.
		mCache = (String) getLastNonConfigurationInstance();

		mWebView = new WebView(this);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		setContentView(mWebView);

		loadFaq();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mCache;
	}

	/**
	 * Loads html faq text from the faq raw resource.
	 */
	protected void loadFaq() {
		try {
			// The resource is read and styled only when no non-empty cache exists. If reading
			// fails, mCache stays null and an empty page is loaded.
			if (mCache == null || mCache.length() == 0) {
				final InputStream in = getResources().openRawResource(R.raw.faq);
				try {
					mCache = IOUtils.toString(in);
				} finally {
					IOUtils.closeQuietly(in);
				}
				applyStyling();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		// With a base URL the data is not read as a URL, so the '#' of the style's colours is not
		// taken as a fragment.
		mWebView.loadDataWithBaseURL(null, mCache, "text/html", "UTF-8", null);
	}

	/**
	 * Apply styling to the loaded html code.
	 */
	protected void applyStyling() {
		final String headerColor = colorToHexString(0xffdcdcdc);
		final String whiteColor = colorToHexString(this.getResources().getColor(
				R.color.primary_text_dark));
		final String style = "\n" + "<style type=\"text/css\">"
				+ "p{color: " + whiteColor + ";font-size: 11pt;}"
				+ "ul{color: " + whiteColor + ";font-size: 11pt;}"
				+ "h3{color: " + headerColor + ";font-size: 12pt;}"
				+ "h4{color: " + headerColor + ";font-size: 12pt;}"
				+ "h1{color: " + headerColor + ";font-size: 15pt;}"
				+ "a{color: #3c7dae;}" + "</style>";

		// The style block goes right after "</title>", and 8 is that tag's length. If there is no
		// title tag, lastIndexOf gives -1, so the block lands at index 7.
		final int i = mCache.lastIndexOf("</title>") + 8;
		mCache = new StringBuffer(mCache).insert(i, style).toString();
	}

	private String colorToHexString(final int color) {
		// Masks off the alpha byte, for example 0xffdcdcdc becomes "#dcdcdc".
		return "#" + Integer.toHexString(0x00ffffff & color);
	}

}
