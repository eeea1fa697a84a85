// Stand-in for the ad SDK's AdView: an empty RelativeLayout, as the SDK's view is, that layouts can inflate. It loads and shows no ads.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	private AdRequest mRequest;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		mRequest = request;
	}

	public void stopLoading() {
		mRequest = null;
	}
}
