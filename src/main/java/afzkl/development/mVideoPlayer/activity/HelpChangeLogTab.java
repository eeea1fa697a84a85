/*
 * Reuses the FAQ tab's WebView, cache and styling, but reads the change log raw resource instead.
 */
package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Displays a tab with Change Log details.
 * 
 */
public class HelpChangeLogTab extends HelpFaqTab {
	
	@Override
	protected void loadFaq() {
		try {
			// The HTML is read only when nothing was retained across a configuration change.
			if (mCache == null || mCache.length() == 0) {
				final InputStream in = getResources().openRawResource(R.raw.changelog);
				try {
					mCache = IOUtils.toString(in);
				} finally {
					IOUtils.closeQuietly(in);
				}
				// Styling runs only right after a fresh read, so retained text is not styled
				// twice.
				applyStyling();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		mWebView.loadDataWithBaseURL(null, mCache, "text/html", "UTF-8", null);
	}

}
