// Stand-in for the ad SDK's AdView: a plain View that layouts can inflate. It loads and shows no ads.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private AdRequest mRequest;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** It shows nothing, so it takes no room from the screen's own views. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void loadAd(AdRequest request) {
		mRequest = request;
	}

	public void stopLoading() {
		mRequest = null;
	}
}
