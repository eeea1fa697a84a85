/*
 * Talks to thetvdb.com's XML interface through base URLs that the constructor builds from the XML
 * and banner hosts Mirrors reports. searchSeries fetches GetSeries.php for a name and streams the
 * reply through SearchXmlHandler into a list of PosterResult. It stops after ten entries and
 * swallows every error, returning what it has collected. getPosters fetches a series' banners.xml
 * and streams it through PosterXmlHandler, which keeps poster-type banners with a cover and an
 * original URL. Both readers have external entities switched off before parsing.
 */
package afzkl.development.mVideoPlayer.thetvdb;

import afzkl.development.mVideoPlayer.postersearch.PosterImage;
import afzkl.development.mVideoPlayer.postersearch.PosterResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * @brief The main class to interact with thetvdb.com
 * 
 */
public class TheTVDB {

	private static final String apiKey = "YOUR_THETVDB_API_KEY";
	private String largePosterMirror;
	private String smallPosterMirror;
	private String xmlMirror;

	private class PosterXmlHandler extends DefaultHandler {
		// ===========================================================
		// Fields
		// ===========================================================

		private ArrayList<PosterImage> parsedData;
		/**
		 * Created when id text arrives inside a Banner; BannerPath text then fills in its URLs.
		 */
		private PosterImage mPoster;

		private boolean inItem = false;
		private boolean inId = false;
		private boolean inBannerPath = false;
		private boolean inBannerType = false;
		/**
		 * Set from the BannerType text, then checked and reset when the Banner ends, so only
		 * banners of type poster are added.
		 */
		private boolean isPosterItem = false;

		public PosterXmlHandler() {
			this.parsedData = new ArrayList<PosterImage>();
			mPoster = null;
		}

		public ArrayList<PosterImage> getPosterData() {
			return this.parsedData;
		}

		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
			if (localName.equalsIgnoreCase("Banner"))
				inItem = true;
			else if (localName.equalsIgnoreCase("id"))
				inId = true;
			else if (localName.equalsIgnoreCase("BannerPath"))
				inBannerPath = true;
			else if (localName.equalsIgnoreCase("BannerType"))
				inBannerType = true;
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName)
				throws SAXException {
			if (localName.equalsIgnoreCase("Banner")) {
				if (isPosterItem)
					if (mPoster != null)
						this.parsedData.add(mPoster);

				isPosterItem = false;
				inItem = false;
			} else if (localName.equalsIgnoreCase("id"))
				inId = false;
			else if (localName.equalsIgnoreCase("BannerPath"))
				inBannerPath = false;
			else if (localName.equalsIgnoreCase("BannerType"))
				inBannerType = false;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Each call handles only its own chunk of text, and the in-flags decide which element
			// it belongs to.
			String str = new String(ch, start, length);

			if (inItem) {
				if (inId)
					mPoster = new PosterImage(str);
				else if (inBannerPath) {
					if (mPoster != null)
						try {
							// Example: with banner host H and path posters/1.jpg, COVER gets
							// H/banners/_cache/posters/1.jpg and ORIGINAL gets
							// H/banners/posters/1.jpg.
							mPoster.setImage(PosterImage.Size.COVER, new URL(
									smallPosterMirror + str));
							mPoster.setImage(PosterImage.Size.ORIGINAL, new URL(
									largePosterMirror + str));
						} catch (MalformedURLException e) {
							// A malformed URL is only printed, and the poster keeps whatever sizes
							// were already set.
							e.printStackTrace();
						}
				} else if (inBannerType)
					isPosterItem = str.equalsIgnoreCase("poster");
			}
		}
	}

	private class SearchXmlHandler extends DefaultHandler {
		// ===========================================================
		// Fields
		// ===========================================================

		private ArrayList<PosterResult> resultList;
		private PosterResult mResult;

		private boolean inSeries = false;
		private boolean inId = false;
		private boolean inFirstAired = false;
		private boolean inImdbId = false;
		private boolean inSeriesName = false;

		/**
		 * Finds a yyyy-mm-dd date anywhere in the FirstAired text; group 1 is the four-digit year.
		 */
		Pattern datePattern = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})");
		Matcher matcher;

		private static final String FIELD_FIRSTAIRED = "FirstAired";
		private static final String FIELD_ID = "seriesid";
		private static final String FIELD_NAME = "SeriesName";
		private static final String FIELD_IMDBID = "IMDB_ID";

		/**
		 * A non-null list is filled in place, so the caller's list holds the results even if
		 * parsing is cut short by an exception.
		 */
		public SearchXmlHandler(ArrayList<PosterResult> list) {
			resultList = new ArrayList<PosterResult>();
			mResult = null;
			if (list != null)
				resultList = list;
		}

		public ArrayList<PosterResult> getResult() {
			return resultList;
		}

		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
			// Once ten series are collected, the next element start aborts the parse; searchSeries
			// catches this and keeps the ten already in its list.
			if (resultList.size() > 9)
				throw new SAXException("Already got 10 results!");

			if (localName.equalsIgnoreCase("Series"))
				inSeries = true;
			else if (localName.equalsIgnoreCase(FIELD_ID))
				inId = true;
			else if (localName.equalsIgnoreCase(FIELD_FIRSTAIRED))
				inFirstAired = true;
			else if (localName.equalsIgnoreCase(FIELD_IMDBID))
				inImdbId = true;
			else if (localName.equalsIgnoreCase(FIELD_NAME))
				inSeriesName = true;
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName)
				throws SAXException {
			if (localName.equalsIgnoreCase("Series")) {
				// mResult is not cleared here, so it stays set until the next seriesid replaces
				// it.
				if (mResult != null)
					resultList.add(mResult);
				inSeries = false;
			} else if (localName.equalsIgnoreCase(FIELD_ID))
				inId = false;
			else if (localName.equalsIgnoreCase(FIELD_FIRSTAIRED))
				inFirstAired = false;
			else if (localName.equalsIgnoreCase(FIELD_IMDBID))
				inImdbId = false;
			else if (localName.equalsIgnoreCase(FIELD_NAME))
				inSeriesName = false;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			String str = new String(ch, start, length);

			if (inSeries) {
				if (inId) {
					// A seriesid starts a new result, and the FirstAired, IMDB_ID and SeriesName
					// text that follows is written into it, so these depend on seriesid coming
					// first within each Series.
					mResult = new PosterResult();
					mResult.setType(2);
					mResult.setId(str);

					mResult.setWeblink("http://thetvdb.com/?tab=series&id=" + str);
				} else if (inFirstAired) {
					matcher = datePattern.matcher(str);

					if (matcher.find()) {
						// Example: a FirstAired of 2008-01-20 stores the year 2008.
						mResult.setYear(matcher.group(1)); // year part
					}
				} else if (inImdbId)
					mResult.setImdbId(str);
				else if (inSeriesName) {
					// The name may come in several chunks, e.g. around "&amp;"; they are joined.
					mResult.setTitle(mResult.getTitle() == null ? str : mResult.getTitle() + str);
				}
			}
		}
	}

	/**
	 * Mirrors is asked once per instance, and the three base URLs stay fixed for the lifetime of
	 * this object.
	 */
	public TheTVDB() {
		Mirrors mirrors = new Mirrors(apiKey);

		// With XML host X, xmlMirror becomes X/api/, and getPosters then requests X/api/ plus the
		// key, then /series/, the id and /banners.xml.
		xmlMirror = mirrors.getMirror(Mirrors.TYPE_XML) + "/api/";
		largePosterMirror = mirrors.getMirror(Mirrors.TYPE_BANNER) + "/banners/";
		smallPosterMirror = mirrors.getMirror(Mirrors.TYPE_BANNER) + "/banners/_cache/";
	}

	/**
	 * @brief Gets Poster images from thetvdb.com.
	 * @param id
	 *            The thetvdb.com id of the series.
	 * @return ArrayList of PosterImages
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public ArrayList<PosterImage> getPosters(String id) throws IOException,
			SAXException, ParserConfigurationException {

		return parsePosters(xmlMirror + apiKey + "/series/" + id
		    + "/banners.xml");
	}
	
	/**
	 * Search for series matching the search query.
	 * The results may not be exact, or are even irrelevant!
	 * 
	 * @param query
	 * 			the exact series name
	 * @return array list of canidates
	 */
	public ArrayList<PosterResult> searchSeries(String query) {
		ArrayList<PosterResult> entries = new ArrayList<PosterResult>();
		InputStream in = null;

		try {
			// The name is URL-encoded as UTF-8, so a space, for example, is sent as +.
			URL url = new URL(xmlMirror + "GetSeries.php?seriesname=" + URLEncoder.encode(query, "UTF-8"));
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// With namespace awareness on, element names arrive as localName, which both handlers
			// compare against.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			disableExternalEntities(xr);
	
			// Passing entries in is what keeps the results when the ten-result exception skips the
			// getResult assignment below.
			SearchXmlHandler myContentHandler = new SearchXmlHandler(entries);

			xr.setContentHandler(myContentHandler);
	
			in = url.openStream();
			xr.parse(new InputSource(in));
	
			entries = myContentHandler.getResult();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the stream whether parsing finished, stopped at ten or failed; closeQuietly
			// accepts the null left when the URL never opened.
			IOUtils.closeQuietly(in);
		}

		// Holds what was collected: empty if the request failed early, partial or capped if
		// parsing stopped.
		return entries;
	}

	/**
	 * @brief Parses the Poster XML API.
	 * @param url
	 *            The url to access.
	 * @return ArrayList of PosterImages
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	private ArrayList<PosterImage> parsePosters(String url)
			throws IOException, SAXException, ParserConfigurationException {

		// Unlike searchSeries, every failure here propagates to the caller of getPosters.
		URL xmlURL = new URL(url);
		URLConnection con = xmlURL.openConnection();
		con.connect();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();

		XMLReader xr = sp.getXMLReader();
		disableExternalEntities(xr);

		PosterXmlHandler myContentHandler = new PosterXmlHandler();

		xr.setContentHandler(myContentHandler);

		InputStream in = con.getInputStream();
		// The stream is closed in finally even when parsing throws.
		try {
			xr.parse(new InputSource(in));
		} finally {
			in.close();
		}

		return myContentHandler.getPosterData();
	}

	/**
	 * Turns off resolving of external entities where the parser supports it;
	 * parsers that don't know the features are left as they are.
	 */
	private static void disableExternalEntities(XMLReader xr) {
		// Each feature is tried in its own block, so a parser that rejects the first still gets
		// the second tried.
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		try {
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
}
