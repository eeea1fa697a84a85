/*
 * Runs an IMDb title search and turns the response into either a list of search links or one
 * parsed title. search calls readPage, which stores the raw response in the shared mPage field,
 * then parsePage picks a parser by useSite: parseJSON for the JSON API, MOBILE_SEARCH_PATTERN for
 * mobile HTML, or getPageType and then parseTitleLinks or IMDbTitleParser for desktop HTML.
 * Results land in mList or mTitle, and the integer search returns tells the caller which getter to
 * read, so search must run before the getters.
 */
package afzkl.development.mVideoPlayer.imdb;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMDbSearchParser {
	
	public static final String SECTION_POPULAR_TITLES = "Popular Titles";
	public static final String SECTION_PARTIAL_MATCHES = "Partial Matches";
	public static final String SECTION_APPROX_MATCHES = "Approximated Matches";
	public static final String SECTION_EXACT_MATCHES = "Exact Matches";
	
	public static final int SEARCH_RESULT_TITLE = 2;
	public static final int SEARCH_RESULT_LIST = 1;
	
	// 0 = desktop site, 1 = mobile site, 2 = JSON API
	private static int useSite = IMDbConfig.SITE_API;
	/**
	 * The position of a label in this array becomes the section index stored on each JSON link,
	 * and getSearchResultsDivided uses that index to pick a list. For example, "Titles (Exact
	 * Matches)" gives index 3.
	 */
	private static final String[] LABELS = new String[] { "Popular Titles",
			"Titles (Partial Matches)", "Titles (Approx Matches)",
			"Titles (Exact Matches)" };
	/**
	 * Group 2 holds the cover URL only when it starts with "http", group 3 the title id, group 4
	 * the escaped title, group 6 the four-digit year, and group 7 is non-null only for "TV
	 * series". The trailing repeat consumes the rest of each entry up to four closing div tags.
	 */
	private static final Pattern MOBILE_SEARCH_PATTERN = Pattern
			.compile(
					"<div\\sclass=\"poster \">"
							+ "\\s*?<img\\ssrc=\"((http.*?)|.*?)\".*?>"
							+ "\\s*?<div\\sclass=\"label\">"
							+ "\\s*?<div\\sclass=\"title\">"
							+ "\\s*?<a\\shref=\"/title/(\\w+)/\".*?>(.*?)</a>\\s*?"
							+ "\\(((\\d{4}).*?(TV series)?)\\)\\s(.*?</div>){4}",
					Pattern.DOTALL);

	private Context mContext;

	private IMDbTitle mTitle;
	private List<IMDbSearchLink> mList = new ArrayList<IMDbSearchLink>();

	private String mPage;

	public IMDbSearchParser(Context appContext) {
		mContext = appContext;
	}

	/**
	 * A null or empty mPage yields -1 without parsing. The id from readPage is null on the API
	 * path and is only used by the desktop title-page branch.
	 */
	public int search(String query) throws IOException {
		String id = readPage(query);
		return mPage != null && mPage.length() > 0 ? parsePage(id) : -1;
	}

	public IMDbTitle getSearchResultTitle() {
		return mTitle;
	}

	public List<IMDbSearchLink> getSearchResultList() {
		return mList;
	}

	/**
	 * Builds four lists indexed 0 to 3 and files each link by its section index. An index outside
	 * that range throws ArrayIndexOutOfBoundsException.
	 */
	public List<IMDbSearchLink>[] getSearchResultsDivided() {
		final List[] sections = new ArrayList[] { new ArrayList(),
				new ArrayList(), new ArrayList(), new ArrayList() };
		for (IMDbSearchLink s : mList) {
			sections[s.getSearchSection()].add(s);
		}
		return sections;
	}

	/**
	 * The API path returns null because there is no redirect to read an id from.
	 */
	private String readPage(String query) throws IOException {
		if (useSite == IMDbConfig.SITE_API) {
			mPage = readJSON(IMDbConfig.getSearchUrl(query, IMDbConfig.SITE_API));
			return null;

		}
		URL url = new URL(IMDbConfig.getSearchUrl(query, useSite));
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestProperty(
				"User-Agent",
				"Mozilla/5.0 (Windows NT 6.1) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30");
		con.setRequestMethod("GET");
		// Following redirects lets a search that lands directly on a title page end at that page's
		// URL, which is read back after the body is fetched.
		con.setInstanceFollowRedirects(true);
		con.setReadTimeout(10000);
		con.connect();
		// Mobile pages are decoded as UTF-8 and desktop pages as ISO-8859-1.
		String encoding = useSite == IMDbConfig.SITE_MOBILE ? "UTF-8" : "ISO-8859-1";
		mPage = IOUtils.toString(con.getInputStream(), encoding);
		con.disconnect();
		return IMDbConfig.getId(con.getURL().toString());
	}
	
	/**
	 * Returns the body with line breaks dropped. A non-200 status or an I/O error leaves the
	 * builder empty, so search sees length 0 and returns -1. The connection manager is shut down
	 * on every path.
	 */
	private String readJSON(String url) {
		final StringBuilder builder = new StringBuilder();
		final HttpClient client = new DefaultHttpClient();
		final HttpGet httpGet = new HttpGet(url);
		try {
			final HttpResponse response = client.execute(httpGet);
			final StatusLine statusLine = response.getStatusLine();
			final int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				final HttpEntity entity = response.getEntity();
				final InputStream content = entity.getContent();
				final BufferedReader reader = new BufferedReader(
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
	
	/**
	 * The API branch does not return inside its block and falls through to the final
	 * SEARCH_RESULT_LIST.
	 */
	private int parsePage(String currentId) {
		if (useSite == IMDbConfig.SITE_MOBILE) {
			final Matcher m = MOBILE_SEARCH_PATTERN.matcher(mPage);
			mList = new ArrayList<IMDbSearchLink>();
			while (m.find()) {
				final IMDbSearchLink t = new IMDbSearchLink();
				t.setCover(m.group(2));
				t.setIMDbId(m.group(3));
				t.setTitle(StringEscapeUtils.unescapeHtml(m.group(4)));
				t.setYear(m.group(6));
				t.setIsTVShow(m.group(7) != null);
				mList.add(t);
			}
			return SEARCH_RESULT_LIST;
		} else if (useSite == IMDbConfig.SITE_API) {
			mList = new ArrayList<IMDbSearchLink>();
			parseJSON();
		} else if (useSite == IMDbConfig.SITE_DESKTOP) {
			final int type = getPageType();
			// Type 1 is a results list and type 2 a single title page, as decided by getPageType.
			// Any other value, including -1, returns -1.
			if (type == 1) {
				mList = parseTitleLinks();
				return SEARCH_RESULT_LIST;
			} else if (type == 2) {
				final IMDbTitleParser parser = new IMDbTitleParser(mContext);
				// If parsing throws, mTitle keeps its earlier value, yet SEARCH_RESULT_TITLE is
				// still returned.
				try {
					mTitle = parser.parse(currentId, mPage);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					parser.clearPage();
				}
				return SEARCH_RESULT_TITLE;
			}
			return -1;
		} else {
			return -1;
		}
		return SEARCH_RESULT_LIST;
	}
	
	/**
	 * Only groups whose label is in LABELS and entries of the five listed types are kept. A
	 * missing "type", "tconst" or "title" throws JSONException, which stops the loop but keeps the
	 * links added so far. A missing year becomes "" through optString.
	 */
	private void parseJSON() {
		try {
			JSONObject root = new JSONObject(mPage);
			JSONArray dataArr = root.getJSONObject("data").getJSONArray(
					"results");
			for (int i = 0; i < dataArr.length(); i++) {
				JSONObject group = dataArr.getJSONObject(i);
				String label = group.getString("label");
				if (Arrays.asList(LABELS).contains(label)) {
					JSONArray titles = group.getJSONArray("list");
					int labelIndex = ArrayUtils.indexOf(LABELS, label);
					for (int j = 0; j < titles.length(); j++) {
						JSONObject entry = titles.getJSONObject(j);
						String filmType = entry.getString("type");
						if (filmType.equals("feature")
								|| filmType.equals("tv_series")
								|| filmType.equals("short")
								|| filmType.equals("tv_special")
								|| filmType.equals("documentary")) {
							final IMDbSearchLink t = new IMDbSearchLink();
							JSONObject image = entry.optJSONObject("image");
							if (image != null)
								t.setCover(image.optString("url"));
							t.setSearchSection(labelIndex);
							t.setIMDbId(entry.getString("tconst"));
							t.setTitle(entry.getString("title"));
							t.setYear(entry.optString("year"));
							t.setIsTVShow(entry.getString("type")
									.equals("tv_series"));
							mList.add(t);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	

	/**
	 * First cuts out the region from the first "<p><b>" to the next "<script" and unescapes it. If
	 * that region is not found, selection stays empty and no links are produced. Each section
	 * block then ends at the next "<p><b>" or at the end of a table. Links are appended in the
	 * order popular, exact, partial, approx, which differs from the LABELS order.
	 */
	public ArrayList<IMDbSearchLink> parseTitleLinks() {
		ArrayList<IMDbSearchLink> mLinks = new ArrayList<IMDbSearchLink>();
		String selection = "";
		Pattern p = Pattern.compile("(<p><b>).*?(<script)", Pattern.DOTALL);
		Matcher m = p.matcher(mPage);
		if (m.find()) {
			selection = m.group();
			selection = StringEscapeUtils.unescapeHtml(selection);
		}
		// "Popular Titles"
		m = Pattern.compile("<p><b>Popular Titles</b>(.*?)(<p><b>|</table>\\s*?</p>)",
				Pattern.DOTALL).matcher(selection);
		if (m.find()) {
			mLinks.addAll(parseCategoryLinks(m.group(1), SECTION_POPULAR_TITLES));
		}
		// "Exact Matches"
		m = Pattern.compile("<b>Titles \\(Exact Matches\\)</b>(.*?)(<p><b>|</table>\\s*</p>)",
				Pattern.DOTALL).matcher(selection);
		if (m.find()) {
			mLinks.addAll(parseCategoryLinks(m.group(1), SECTION_EXACT_MATCHES));
		}
		// "Partial Matches"
		m = Pattern.compile("<b>Titles \\(Partial Matches\\)</b>(.*?)(<p><b>|</table>\\s*</p>)",
				Pattern.DOTALL).matcher(selection);
		if (m.find()) {
			mLinks.addAll(parseCategoryLinks(m.group(1), SECTION_PARTIAL_MATCHES));
		}
		// "Approximated Matches"
		m = Pattern.compile("<b>Titles \\(Approx Matches\\)</b>(.*?)(<p><b>|</table>\\s*</p>)",
				Pattern.DOTALL).matcher(selection);
		if (m.find()) {
			mLinks.addAll(parseCategoryLinks(m.group(1), SECTION_APPROX_MATCHES));
		}
		return mLinks;
	}

	/**
	 * Each row runs from "<a href=" to "</td></tr>". A row is kept only when the title and year
	 * pattern matches, and a missing id or non-".jpg" cover becomes "". For example, ;">"Lost"</a>
	 * (2004) <small>(TV series)</small> gives title Lost, year 2004 and the TV flag set, because
	 * the optional quotes are stripped.
	 */
	private static ArrayList<IMDbSearchLink> parseCategoryLinks(String section,
			String category) { 
		final ArrayList<IMDbSearchLink> mLinks = new ArrayList<IMDbSearchLink>();
		Pattern p = Pattern.compile("(<a href=.*?)</td></tr>");
		Matcher m = p.matcher(section);
		Pattern pLink = Pattern.compile("<a href=\"/title/([\\w]+)/\"");
		Pattern pCover = Pattern.compile("<img src=\"(.*?)\"");
		Pattern pTitleYearTv = Pattern
				.compile(";\">\"?([^<>]*?)\"?</a>\\s*?\\((\\d{4}).*?\\)(\\s*?<small>\\(TV\\sseries\\)</small>)?");
		int start = 0;
		// find(start) resets the matcher and searches from start, and start then moves to the end
		// of the previous row, so each row is read once.
		while (m.find(start)) {
			IMDbSearchLink mLink = new IMDbSearchLink();

			// Link
			String line = m.group(1);
			line = StringEscapeUtils.unescapeHtml(line);
			Matcher m1 = pLink.matcher(line);
			boolean find;
			find = m1.find();
			mLink.setIMDbId(find ? m1.group(1) : "");

			// Cover Link
			m1 = pCover.matcher(line);
			find = m1.find();
			mLink.setCover(find && m1.group(1).endsWith(".jpg") ? m1.group(1)
					: "");

			// Title + Year + Tv Series Flag
			m1 = pTitleYearTv.matcher(line);
			find = m1.find();
			mLink.setTitle(find ? m1.group(1) : "");
			mLink.setYear(find ? m1.group(2) : "");
			mLink.setIsTVShow(find ? m1.group(3) != null : false);
			if (find) {
				mLinks.add(mLink);
			}
			start = m.end();
		}
		return mLinks;
	}

	/**
	 * A page title beginning with "IMDb" marks a search results page (1), and any other title
	 * marks a title page (2). With no title tag the method returns -1.
	 */
	private int getPageType() {
		final Pattern p = Pattern.compile("<title>(.*?)</title>");
		final Matcher m = p.matcher(mPage);
		if (m.find()) {
			if (m.group(1).startsWith("IMDb")) {
				return 1;
			} else {
				return 2;
			}
		}
		return -1;
	}

}
