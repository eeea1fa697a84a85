/*
 * Looks up one episode of a show by season and episode number. parse first loads the show's
 * episode listing into mPage through readPage. It then hands the listing to parsePage for HTML or
 * parseJSON for the API, chosen by the static useSite. The JSON path makes a second request for
 * the chosen episode's details. mPage is replaced on every parse call, and HTML listings are
 * cached as files in the external cache folder.
 */
package afzkl.development.mVideoPlayer.imdb;

import afzkl.development.mVideoPlayer.utils.DataFolderUtils;
import afzkl.development.mVideoPlayer.utils.NumberFormatUtils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class IMDbEpisodeParser {
	
	/**
	 * This field is static, so it selects the source for every instance. readPage and parse both
	 * switch on it, and SITE_MOBILE matches neither case, which leaves parse returning null.
	 */
	private static int useSite = IMDbConfig.SITE_API;

	public IMDbEpisodeParser(Context appContext) {
		mCacheDir = DataFolderUtils.getExternalFilesDirectory(appContext, "cache");
	}
	
	public IMDbEpisode parse(String showImdbId, int season, int episode) throws IOException {
		
		IMDbEpisode ep = null;
		readPage(showImdbId);
		
		// readJSON returns an empty string on failure, so a null or empty page skips parsing and
		// yields null.
		if( mPage != null && mPage.length() > 0 ) {
		
			switch( useSite ) {
			case IMDbConfig.SITE_DESKTOP:
				ep = parsePage(season, episode, showImdbId);
				break;
			case IMDbConfig.SITE_API:
				ep = parseJSON(season, episode, showImdbId);
				break;
			}
		
		}
		
		return ep;
		
	}
	
	private void readPage(String imdbId) throws IOException {
		
		if( useSite == IMDbConfig.SITE_API ) {
			
			mPage = readJSON(IMDbConfig.getEpisodeListUrl(imdbId, IMDbConfig.SITE_API));
			
		} else if( useSite == IMDbConfig.SITE_DESKTOP ) {
		
			File cache = new File(mCacheDir, "ep_" + imdbId);

			// A cached listing is reused while younger than 1000*60*24 ms, which is 1,440,000 ms
			// or 24 minutes. Otherwise the page is downloaded and the cache file rewritten.
			if ( !cache.exists() || System.currentTimeMillis() - cache.lastModified() >= 1000*60*24 ) {

				HttpURLConnection con = (HttpURLConnection) new URL(
						IMDbConfig.getEpisodeListUrl(imdbId, IMDbConfig.SITE_DESKTOP)).openConnection();

				con.setRequestProperty(
						"User-Agent",
						"Mozilla/5.0 (Windows NT 6.1) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30");
				con.setRequestMethod("GET");
				con.setInstanceFollowRedirects(true);
				con.setReadTimeout(10000);
				con.connect();
				mPage = IOUtils.toString(con.getInputStream(),
						"ISO-8859-1");
				con.disconnect();

				// A failed cache write is only logged, since mPage already holds the downloaded
				// page.
				try {
					FileUtils.writeStringToFile(new File(mCacheDir, "ep_"
							+ imdbId), mPage, "ISO-8859-1");
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {

				mPage = FileUtils.readFileToString(cache, "ISO-8859-1");

			}
		
		}
	}
	
	/**
	 * Lines are joined without separators. A non-200 status or an I/O failure gives an empty or
	 * partial string instead of an exception. The client's connections are shut down in every
	 * case.
	 */
	private String readJSON(String url) {
		
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
			} else {
				Log.e("mVideoPlayerHD", "Failed to download file");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		client.getConnectionManager().shutdown();
		return builder.toString();
		
	}
	
	private IMDbEpisode parsePage(int season, int episode, String showImdbId) {
		
		// The season and episode numbers are spliced into the regex. Group 1 is the episode id, 2
		// the title, 3 the air date text and 4 the description, and only the first match is used.
		Pattern p = Pattern
				.compile("<h3>Season\\s"
						+ season
						+ ",\\sEpisode\\s"
						+ episode
						+ ":\\s<a href=\"/title/(\\w+)/\">(.*?)</a>.*?>Original\\sAir\\sDate.*?<strong>(.*?)</strong></span><br>(.*?)(</td>|<br/>)");

		Matcher match = p.matcher(mPage);
		
		IMDbEpisode ep;
		
		if (match.find()) {

			ep = new IMDbEpisode();
			ep.setImdbShowId(showImdbId);
			ep.setImdbEpisodeId(match.group(1).trim());
			ep.setSeason(season);
			ep.setEpisode(episode);
			ep.setTitle(StringEscapeUtils.unescapeHtml(match.group(2)).trim());
			ep.setDescription(StringEscapeUtils.unescapeHtml(match.group(4))
					.trim());
			ep.setOriginalAirDate(NumberFormatUtils.dateStringToCalendar(
					match.group(3).trim()).getTimeInMillis());

		} else {
			ep = null;
		}
		
		return ep;
		
	}
	
	private IMDbEpisode parseJSON(int season, int episode, String showImdbId) {
		
		IMDbEpisode ep = null;
		
		try {
			
			JSONObject main = new JSONObject(mPage);
			JSONObject data = main.getJSONObject("data");
			
			JSONArray seasons = data.getJSONArray("seasons");
			
			int len = seasons.length();
			
			for( int i=0; i<len; i++ ) {
				
				JSONObject seasonObj = seasons.getJSONObject(i);
				String token = seasonObj.getString("token");
				
				// A token of "unknown" becomes -1, so only a requested season of -1 matches it.
				// Any other non-numeric token throws, and the catch below ends the search.
				int currentSeason = -1;
				
				if( !token.equals("unknown") ) {
							
					currentSeason = Integer.parseInt(token);
										
				}
				
				if( currentSeason == season ) {
					
					JSONArray list = seasonObj.getJSONArray("list");
					
					// Episodes are picked by 1-based position, so episode 3 reads list index 2. A
					// number beyond the list leaves ep null.
					if( episode-1 < list.length() ) {
						
						JSONObject episodeObj = list.getJSONObject(episode-1);
						String epId = episodeObj.getString("tconst");
						
						IMDbEpisode imdbEp = new IMDbEpisode();
						// The second request fetches the episode's own details. getDouble, getInt
						// and getJSONObject throw when a key is missing, which makes the whole
						// lookup return null.
						JSONObject titleData = new JSONObject(readJSON(IMDbConfig.getTitleUrl(epId, IMDbConfig.SITE_API)))
							.getJSONObject("data");
						
						imdbEp.setImdbShowId(showImdbId);
						imdbEp.setImdbEpisodeId(epId);
						imdbEp.setSeason(season);
						imdbEp.setEpisode(episode);
						imdbEp.setTitle(titleData.optString("title", ""));
						imdbEp.setDescription(titleData.getJSONObject("plot").optString("outline", ""));
						imdbEp.setRating(titleData.getDouble("rating"));
						imdbEp.setVotes(titleData.getInt("num_votes"));
						
						// The release date is read as yy-MM-dd in GMT. The stored air date is that
						// day's start in GMT, in milliseconds.
						SimpleDateFormat inputFormat = new SimpleDateFormat("yy-MM-dd");
		                inputFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		                Date d = inputFormat.parse(titleData.getJSONObject("release_date").getString("normal"));

						imdbEp.setOriginalAirDate(d.getTime());
						
						ep = imdbEp;
						
						break;
					
					}
				
				}
				
			}
		
		} catch( Exception e ) {
			// Any parsing or network error is printed, and the method returns null instead of
			// propagating it.
			e.printStackTrace();
		}
		
		return ep;
		
	}
	
	private File mCacheDir;
	private String mPage;

}
