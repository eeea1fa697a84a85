/*
 * Holds one subtitle search hit, copied from an XML-RPC result struct when it is built and only
 * read through getters after that. The constructor takes the text fields by key and trims a quote
 * from the ends of the movie name. It also turns the language id into a display name and a flag
 * drawable through LanguageUtils.
 */
package afzkl.development.mVideoPlayer.subsearch;

import android.content.Context;

import java.util.HashMap;

public class SubSearchResult {

    private String releaseName;

    private String movieName;

    private String subFileName;

    private String languageId;

    private String languageName;

    private String imdbId;

    private String downloadLink;

    /**
     * Stays -1 when getFlagResId has no flag for the language id.
     */
    private int flagResourceId = -1;

    public SubSearchResult(HashMap<?, ?> map, Context context) {
	releaseName = (String) map.get("MovieReleaseName");
	movieName = stripDoubleQuotes((String) map.get("MovieName"));
	subFileName = (String) map.get("SubFileName");
	imdbId = (String) map.get("IDMovieImdb");
	downloadLink = (String) map.get("ZipDownloadLink");
	languageId = (String) map.get("SubLanguageID");
	languageName = LanguageUtils.languageIdToName(languageId, context);
	flagResourceId = LanguageUtils.getFlagResId(languageId);
    }

    public String getReleaseName() {
	return releaseName;
    }

    public String getMovieName() {
	return movieName;
    }

    public String getSubFileName() {
	return subFileName;
    }

    public String getLanguageId() {
	return languageId;
    }

    public String getLanguageName() {
	return languageName;
    }

    public String getImdbId() {
	return imdbId;
    }

    public String getDownloadLink() {
	return downloadLink;
    }

    public int getFlagResourceId() {
	return flagResourceId;
    }

    /**
     * Removes at most one leading and one trailing quote, so "Heat" in quotes becomes Heat, and
     * ""x"" becomes "x".
     */
    private static String stripDoubleQuotes(String str) {
	if (str.startsWith("\"")) {
	    str = str.substring(1);
	}

	if (str.endsWith("\"")) {
	    str = str.substring(0, str.length() - 1);
	}

	return str;
    }
}
