/*
 * Shows the details of one IMDb title. The title ID comes from the launching Intent, LoadTask
 * parses the title on a background thread, and formatForUi renders its fields as HTML text while
 * ImageDownloader fetches the poster. init must run before setUpViews, because setUpViews puts the
 * placeholder poster built by init into the poster view. A loaded title is handed to the next
 * instance through onRetainNonConfigurationInstance, so after a configuration change the title is
 * redrawn without parsing it again.
 */
package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.GlobalApplication;
import afzkl.development.mVideoPlayer.imageloader.ImageDownloader;
import afzkl.development.mVideoPlayer.imageloader.bitmapprocessor.BitmapProcessor;
import afzkl.development.mVideoPlayer.imageloader.bitmapprocessor.LargePosterProcessor;
import afzkl.development.mVideoPlayer.imdb.IMDbConfig;
import afzkl.development.mVideoPlayer.imdb.IMDbTitle;
import afzkl.development.mVideoPlayer.imdb.IMDbTitleParser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class IMDbInfoActivity extends Activity implements View.OnClickListener {
	
	/** Intent string for the ID of the IMDb title. */
	public final static String INTENT_IMDB_ID = "imdb_id";
	
	/** Optional Intent string for the source of the IMDb title page that was already downloaded. */
	public final static String INTENT_IMDB_PAGE_SOURCE = "imdb_page_source";
	
	/** Root IMDb info view. */
	ScrollView mIMDbView;
	
	/** Text of IMDb view. */
	TextView mIMDbViewText;
	
	/** IMDb poster view. */
	ImageView mIMDbViewPoster;
	
	/** Text of information screen. */
	TextView mInformationText;
	
	/** Screen telling user information. */
	RelativeLayout mInformationScreen;
	
	/** Progress bar showing while data is loaded. */
	ProgressBar mTitleProgress;
	
	/** Button to refresh. */
	ImageButton mTitleRefreshButton;
	
	/** Button to redirect home. */
	ImageButton mTitleHomeButton;
	
	/** Button to search. */
	ImageButton mTitleSearchButton;
	
	/** Text in title bar. */
	TextView mTitleText;
	
	/** Link of the title. */
	String mLink = "";
	
	/** ID of the parsed IMDb title. */
	String mIMDbID = "";
	
	/** Source of the IMDb title. */
	String mPage = null;
	
	/** Loaded title. */
	IMDbTitle mTitle;
	
	/**
	 * Placeholder poster decoded from the bundled drawable and passed through the large-poster
	 * processor; it is shown before any poster loads.
	 */
	Bitmap mDefaultPoster;
	
	ImageDownloader mImageDownloader;
	
	/**
	 * Applied to the placeholder in init and handed to the downloader, so downloaded posters go
	 * through the same processing.
	 */
	BitmapProcessor mBitmapProcessor;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window pixel format is set before super.onCreate and setContentView build the
		// window's content.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imdb_info);
		// init must come first: setUpViews sets mDefaultPoster on the poster view, and with the
		// order reversed it would set null.
		init();
		setUpViews();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mIMDbID = extras.getString(INTENT_IMDB_ID);
			mLink = IMDbConfig.getTitleUrl(mIMDbID, 0);
			mPage = extras.getString(INTENT_IMDB_PAGE_SOURCE);
		} else {
			// finish does not return from onCreate; the steps below still run with mIMDbID left at
			// its empty default.
			finish();
		}
		// A title retained by the previous instance is reused instead of being parsed again.
		Object data = getLastNonConfigurationInstance();
		if (data != null) {
			mTitle = (IMDbTitle) data;
		}
		if (mTitle == null) {
			new LoadTask().execute(mIMDbID);
		} else {
			// The new views start with the placeholder, so the poster is requested again for the
			// reused title.
			formatForUi();
			if (mTitle.getPosterLink() != null && mTitle.getPosterLink().length() > 0) {
				mImageDownloader.loadImage(mTitle.getPosterLink(), mIMDbViewPoster);
			}
		}
	}

	private void setUpViews() {
		GlobalApplication.enableAds(this);
		mIMDbView = (ScrollView) findViewById(R.id.IMDbInfoActivity_IMDbView);
		mIMDbViewText = (TextView) findViewById(R.id.IMDbInfoActivity_IMDbViewText);
		mIMDbViewPoster = (ImageView) findViewById(R.id.IMDbInfoActivity_IMDbViewPoster);
		mInformationText = (TextView) findViewById(R.id.IMDbInfoActivity_InformationScreenText);
		mInformationScreen = (RelativeLayout) findViewById(R.id.IMDbInfoActivity_InformationScreen);
		mTitleProgress = (ProgressBar) findViewById(R.id.IMDbInfoActivity_Title_Progress);
		mTitleHomeButton = (ImageButton) findViewById(R.id.IMDbInfoActivity_Title_Home);
		mTitleRefreshButton = (ImageButton) findViewById(R.id.IMDbInfoActivity_Title_Refresh);
		mTitleSearchButton = (ImageButton) findViewById(R.id.IMDbInfoActivity_Title_Search);
		mTitleText = (TextView) findViewById(R.id.IMDbInfoActivity_Title_Text);
		mTitleHomeButton.setOnClickListener(this);
		mTitleRefreshButton.setOnClickListener(this);
		mTitleSearchButton.setOnClickListener(this);
		mIMDbViewPoster.setImageBitmap(mDefaultPoster);
	}

	private void init() {
		mImageDownloader = new ImageDownloader();
		mBitmapProcessor = new LargePosterProcessor(getResources());
		// The placeholder is decoded and processed once, then given to the downloader as its
		// temporary bitmap.
		mDefaultPoster = mBitmapProcessor.processBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.no_poster_available));
		mImageDownloader.setBitmapProcessor(mBitmapProcessor);
		mImageDownloader.setTemporaryBitmap(mDefaultPoster);
	}
	
	/**
	 * Formats the title object for UI.
	 */
	private void formatForUi() {
		if (mTitle != null) {
			StringBuilder b = new StringBuilder();
			final String headerColor = "#DCDCDC";
			
			// Each block is added only when its field is non-empty or positive, so missing fields
			// leave no empty headings. The string getters must not return null, because length is
			// called on them. For example, title "Alien" with year "1979" gives "Alien (1979)",
			// and with an empty year it gives just "Alien".
			if (mTitle.getTitle().length() > 0) {
				b.append(new StringBuilder("<b><font color=\"")
						.append(headerColor).append("\">Title: </font></b>")
						.append("<br>").append(mTitle.getTitle())
						.append((mTitle.getYear().length() > 0) ? " (" + mTitle.getYear()
								+ ")" : "").append("<br>").toString());
			}
			
			if (mTitle.getGenre().length() > 0) {
				b.append("<b><font color=\"" + headerColor + "\">Genre: </font></b><br>" + mTitle.getGenre() + "<br>");
			}
			
			if (mTitle.getDirector().length() > 0) {
				b.append("<b><font color=\"" + headerColor + "\">Director: </font></b><br>" + mTitle.getDirector() + "<br>");
			}
			
			if (mTitle.getRating() > 0) {
				b.append("<b><font color=\"" + headerColor + "\">User Ratings: </font></b><br>" + mTitle.getRating() + "/" + 10 + " (" + mTitle.getVotes() + " votes)<br>");
			}
			
			if (mTitle.getTagline().length() > 0) {
				b.append("<b><font color=\"" + headerColor + "\">Tagline:</font></b><br>" + mTitle.getTagline() + "<br>");
			}
			
			if (mTitle.getRuntime() > 0) {
				b.append("<b><font color=\"" + headerColor + "\">Runtime: </font></b><br>" + formatRuntime(mTitle.getRuntime())+ "<br>");
			}
			
			if (mTitle.getDescription().length() > 0) {
				b.append("<br><b><font color=\"" + headerColor + "\">Plot: </font></b><br>" + mTitle.getDescription() + "<br>");
			}
			
			if (mLink.length() > 0) {
				b.append("<br><b><font color=\"" + headerColor + "\">Link: </font></b><br>" + mLink + "<br>");
			}
			
			// The tags become styled text here. Field values are inserted into the markup as they
			// are.
			mIMDbViewText.setText(Html.fromHtml(b.toString()));
			mTitleText.setText(mTitle.getTitle());
		}
	}
	
	/**
	 * Formats the runtime to a readable string.
	 * 
	 * @param milli
	 *            The runtime in ms to be formatted.
	 * @return The formatted runtime.
	 */
	public static String formatRuntime(long milli) {
		// Values under 60000 ms are shown in whole seconds and longer ones in whole minutes, with
		// the remainder dropped. For example, 59999 gives "59sec", 90500 gives "1min" and 5400000
		// gives "90min".
		String s;
		if (milli < (1000 * 60)) {
			int seconds = (int) (milli / 1000);
			s = new String(seconds + "sec");
		} else {
			int minutes = (int) (milli / (1000 * 60));
			s = new String(minutes + "min");
		}
		return s;
	}

	/**
	 * Shows information.
	 * 
	 * @param text
	 *            Text to show.
	 */
	private void showInformation(String text) {
		// Swaps the content for the message screen. hideInformation is its exact reverse and also
		// clears the message.
		mInformationScreen.setVisibility(View.VISIBLE);
		mInformationText.setText(text);
		mIMDbView.setVisibility(View.GONE);
		mIMDbViewPoster.setVisibility(View.GONE);
	}

	/**
	 * Hides information.
	 */
	private void hideInformation() {
		mInformationScreen.setVisibility(View.GONE);
		mInformationText.setText("");
		mIMDbView.setVisibility(View.VISIBLE);
		mIMDbViewPoster.setVisibility(View.VISIBLE);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns null until a title has loaded, so the next instance then starts its own load.
		return mTitle;
	}
	
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, which runs the
	 * parser on a worker thread.
	 */
	class LoadTask extends AsyncTask<String, Void, IMDbTitle> {
		@Override
		protected void onPostExecute(IMDbTitle result) {
			setProgressVisible(false);
			if (result != null) {
				mTitle = result;
				formatForUi();
				if(mTitle.getPosterLink() != null && mTitle.getPosterLink().length() > 0) {
					mImageDownloader.loadImage(mTitle.getPosterLink(), mIMDbViewPoster);
				}
			}
			// Runs even when the result is null. After a failed load, the content views reappear
			// with whatever they showed before, such as the placeholder poster.
			hideInformation();
		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
			showInformation(getString(R.string.Global_Information_Loading));
		}

		@Override
		protected IMDbTitle doInBackground(String... params) {
			IMDbTitleParser mParser = new IMDbTitleParser(getApplicationContext());
			IMDbTitle title = null;
			// Any exception from parsing gives null instead of reaching the caller; the user is
			// told.
			try {
				title = mParser.parse(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				// A Toast cannot be shown from the worker thread, so it is posted to the UI
				// thread.
				showErrorMessage(getString(R.string.Global_Error_TryAgain));
			}
			return title;
		}
		
		private void showErrorMessage(final String error) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(IMDbInfoActivity.this, error,
							Toast.LENGTH_LONG).show();
	
				}
			});
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.IMDbInfoActivity_Title_Home:
			finish();
			break;
		case R.id.IMDbInfoActivity_Title_Refresh:
			// The current title stays in mTitle until a non-null result replaces it, so a failed
			// refresh keeps the old details.
			mPage = "";
			new LoadTask().execute(mIMDbID);
			break;
		case R.id.IMDbInfoActivity_Title_Search:
			onSearchRequested();
			break;
		default:break;
		}
	}
	
	/**
	 * Exactly one of the refresh button and the progress bar is visible at a time.
	 */
	private void setProgressVisible(boolean visible) {
		if(visible) {
			mTitleRefreshButton.setVisibility(View.GONE);
			mTitleProgress.setVisibility(View.VISIBLE);
		} else {
			mTitleRefreshButton.setVisibility(View.VISIBLE);
			mTitleProgress.setVisibility(View.GONE);
		}
	}
}
