/*
 * Reads the default shared preferences into static flags (debug logging, list style, ad-free
 * status) when the application starts, then installs the crash handler. Ad-free status is true
 * when the app runs under the pro package name or the stored key is accepted by AdFreeKeys.
 * enableAds reads only that static flag, so loadPreferences must have run before an activity calls
 * it.
 */
package afzkl.development.mVideoPlayer;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.classes.AdFreeKeys;
import afzkl.development.mVideoPlayer.classes.ThemeUtils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class GlobalApplication extends Application {

	private static final String TAG = "mVideoPlayer";

	public static boolean mPrintDebugInfo = false;

	private static boolean mIsAdfree = false;
	
	GlobalExceptionHandler mExceptionHandler;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Runs before any activity exists, so the static flags that enableAds and ThemeUtils rely
		// on are set by the time screens are built.
		this.loadPreferences(this);
		
		// Init the custom exception catcher
		init();
	}
	
	private void init() {
		mExceptionHandler = GlobalExceptionHandler.getInstance();
		mExceptionHandler.init(getApplicationContext());
	}
	
	public void loadPreferences(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		mPrintDebugInfo = prefs.getBoolean("debug_info", false);
		
		String ad_key = prefs.getString("adfree_key", "No Key");
		
		// The preference is stored as a string, so it is parsed here; the default "1" gives style
		// 1.
		ThemeUtils.listStyle = Integer.parseInt(prefs.getString("list_style", "1"));
		
		// If we are on full version or Key is accepted
		mIsAdfree = isProVersion() || AdFreeKeys.keyAccepted(ad_key);
	}
	
	public boolean isProVersion() {
		// Only the package name decides this, so a pro install is ad-free without any key.
		return this.getPackageName().equals("afzkl.development.mVideoPlayer.pro");
	}
	
	public static boolean isAdfree() {
		return mIsAdfree;
	}
	
    /**
     * Looks for a view with id adView in the activity's current layout; if there is none, nothing
     * happens. Ad-free stops loading, otherwise each call requests a new ad.
     */
    public static void enableAds(Activity activity) {
    	
    	AdView adView = null;
    	
		try {
    		adView = (AdView) activity.findViewById(R.id.adView);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	if (adView != null) {
    		
    		if (isAdfree()) {
    			
    			if (mPrintDebugInfo) Log.d(TAG, "Ad-free key accepted");
    			
    			adView.stopLoading();
    		} else {
    			
    			if (mPrintDebugInfo) Log.d(TAG, "Ad-free not accepted");
    			
    			adView.loadAd(new AdRequest());
    		}
    	}
    }
}
