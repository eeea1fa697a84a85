/*
 * Builds desktop, mobile and JSON API URLs for titles, searches and episode lists, chosen by the
 * SITE_* codes, and pulls title ids out of URLs. The API base comes from the mvideoplayer.imdb.api
 * system property, falling back to a default. It is read once at class load, and all API URLs are
 * fixed from it then.
 */
package afzkl.development.mVideoPlayer.imdb;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IMDbConfig {

	public static final int SITE_DESKTOP = 0;
	public static final int SITE_MOBILE = 1;
	public static final int SITE_API = 2;
	
	public static final String DESKTOP_BASE_URL = "http://imdb.com/";
	public static final String MOBILE_BASE_URL = "http://m.imdb.com/";
	public static final String API_BASE_URL = System.getProperty("mvideoplayer.imdb.api", "https://app.imdb.com/");
	public static final String DESKTOP_BASE_URL_TITLE = DESKTOP_BASE_URL + "title/";
	public static final String MOBILE_BASE_URL_TITLE = MOBILE_BASE_URL + "title/";

	public static final String DESKTOP_BASE_URL_SEARCH = DESKTOP_BASE_URL
			+ "find?s=tt&q=";
	public static final String MOBILE_BASE_URL_SEARCH = MOBILE_BASE_URL
			+ "find?q=";
	public static final String API_BASE_URL_SEARCH = API_BASE_URL
			+ "find?api=v1&appid=YOUR_APP_ID&apiPolicy=and2&apiKey=YOUR_API_KEY&locale=en_US&q=";
	
	public static final String API_BASE_URL_TITLE = API_BASE_URL
			+ "title/maindetails?api=v1&appid=YOUR_APP_ID&apiPolicy=and2&apiKey=YOUR_API_KEY&locale=en_US&tconst=";
	
	public static final String API_BASE_URL_EPISODES = API_BASE_URL
			+ "title/episodes?api=v1&appid=YOUR_APP_ID&apiPolicy=and2&apiKey=YOUR_API_KEY&locale=en_US&tconst=";
	
	/**
	 * Trims the id and adds "tt" if it is absent, so " 123" becomes "tt123". An unknown site value
	 * returns an empty string.
	 */
	public static final String getTitleUrl(final String id, final int site) {
		
		String url = "";
		String imdbId = id.trim();
		
		if( !imdbId.startsWith("tt") ) 
			imdbId = "tt" + imdbId;
		
		switch( site ) {
		case SITE_DESKTOP:
			url = DESKTOP_BASE_URL_TITLE+imdbId;
			break;
		case SITE_MOBILE:
			url = MOBILE_BASE_URL_TITLE+imdbId;
			break;
		case SITE_API:
			url = API_BASE_URL_TITLE + imdbId;
			break;
		}
		
		return url;
		
	}
	
	public static final String getSearchUrl(final String query, final int site) {
		
		String url = "";
		// The query is form-encoded, so "the office" becomes "the+office". An unknown site value
		// gives an empty string.
		String queryEnc = URLEncoder.encode(query);
		
		switch( site ) {
		case SITE_DESKTOP:
			url = DESKTOP_BASE_URL_SEARCH+queryEnc;
			break;
		case SITE_MOBILE:
			url = MOBILE_BASE_URL_SEARCH+queryEnc;
			break;
		case SITE_API:
			url = API_BASE_URL_SEARCH + queryEnc;
			break;
		}
		
		return url;
		
	}
	
	/**
	 * Only the desktop and API sites are handled, so SITE_MOBILE returns an empty string. The id
	 * is appended as given, without getTitleUrl's trimming or prefixing.
	 */
	public static final String getEpisodeListUrl(final String imdbId, final int site) {
		
		String url = "";
		
		switch( site ) {
		case SITE_DESKTOP:
			url = DESKTOP_BASE_URL_TITLE+imdbId+"/episodes";
			break;
		case SITE_API:
			url = API_BASE_URL_EPISODES + imdbId;
			break;
		}
		
		return url;
		
	}
	
	/**
	 * Returns the first "tt" followed by digits anywhere in the string, for example "tt123" from
	 * "title/tt123/episodes". If there is none it returns an empty string.
	 */
	public static final String getId(final String imdbUrl) {
		
		String id = "";
		
		Pattern p = Pattern.compile("tt\\d+");
		Matcher m = p.matcher(imdbUrl);
		
		if( m.find() ) {
			id = m.group();
		}
		
		return id;
	}
	
}
