/*
 * Turns a title id or address into an IMDbTitle. parse(idOrUrl) works out the id, fetches that
 * title's API page as UTF-8, keeps the text in mPage until clearPage, and passes it to parse(id,
 * page). That method reads the "data" object with opt getters, so a missing field leaves the
 * IMDbTitle default in place; a JSON error comes out as an IOException naming the id.
 */
package afzkl.development.mVideoPlayer.imdb;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a title's details from the app API's title/maindetails answer.
 */
public class IMDbTitleParser {

	/**
	 * The last fetched page text, held until clearPage sets it to null.
	 */
	private String mPage;

	public IMDbTitleParser(Context appContext) {
	}

	/**
	 * Takes a bare id ("tt0133093" or "0133093") or a title address such as
	 * http://imdb.com/title/tt0133093.
	 */
	public IMDbTitle parse(String idOrUrl) throws IOException {
		String id = IMDbConfig.getId(idOrUrl);
		// When IMDbConfig.getId returns an empty string, the argument itself is taken as the id.
		if (id.length() == 0)
			id = idOrUrl;
		mPage = IOUtils.toString(new URL(IMDbConfig.getTitleUrl(id, IMDbConfig.SITE_API)), "UTF-8");
		return parse(id, mPage);
	}

	public IMDbTitle parse(String id, String page) throws IOException {
		try {
			JSONObject data = new JSONObject(page).getJSONObject("data");
			IMDbTitle t = new IMDbTitle();
			t.title = data.optString("title");
			t.year = data.optString("year");
			t.tagline = data.optString("tagline");
			t.rating = data.optDouble("rating", 0);
			t.votes = data.optInt("num_votes");
			JSONObject plot = data.optJSONObject("plot");
			if (plot != null)
				t.description = plot.optString("outline");
			JSONObject runtime = data.optJSONObject("runtime");
			if (runtime != null)
				t.runtime = runtime.optLong("time") * 1000;
			JSONObject image = data.optJSONObject("image");
			if (image != null)
				t.posterLink = image.optString("url", null);
			JSONArray genres = data.optJSONArray("genres");
			// Names are joined with ", " after the empty default, so ["Action","Sci-Fi"] gives
			// "Action, Sci-Fi".
			for (int i = 0; genres != null && i < genres.length(); i++)
				t.genre += (i > 0 ? ", " : "") + genres.getString(i);
			JSONArray directors = data.optJSONArray("directors_summary");
			// Each entry must hold name.name; an entry without it throws a JSONException, which
			// becomes the IOException below.
			for (int i = 0; directors != null && i < directors.length(); i++)
				t.director += (i > 0 ? ", " : "")
						+ directors.getJSONObject(i).getJSONObject("name").getString("name");
			return t;
		} catch (JSONException e) {
			throw new IOException("Title " + id + ": " + e.getMessage());
		}
	}

	public void clearPage() {
		mPage = null;
	}
}
