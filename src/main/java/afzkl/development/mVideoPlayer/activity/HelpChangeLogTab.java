package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;

import org.apache.commons.io.IOUtils;

/**
 * Displays a tab with Change Log details.
 * 
 */
public class HelpChangeLogTab extends HelpFaqTab {
	
	/**
	 * Same flow as the FAQ tab but reads the changelog resource. It shares the retained cache and
	 * the styling from HelpFaqTab.
	 */
	@Override
	protected void loadFaq() {
		try {
			if (mCache == null || mCache.length() == 0) {
				mCache = IOUtils.toString(getResources().openRawResource(
						R.raw.changelog));
				applyStyling();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		mWebView.loadData(mCache, "text/html", "UTF-8");
	}

}
