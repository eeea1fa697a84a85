package afzkl.development.mVideoPlayer.jtmdb;

import afzkl.development.mVideoPlayer.postersearch.PosterImage;
import afzkl.development.mVideoPlayer.postersearch.PosterResult;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Films and their posters from TMDb's version 3 web API.
 */
public class TMDb {

	private static final String API_URL = System.getProperty("mvideoplayer.tmdb.api", "https://api.themoviedb.org/3");
	private static final String API_KEY = "YOUR_TMDB_API_KEY";
	private static final String COVER_SIZE = "w185";
	private static final String ORIGINAL_SIZE = "original";

	/**
	 * Where the images are, from the API's configuration; read once.
	 */
	private static String sImageUrl;

	/**
	 * The films found, each with its TMDb id, IMDb id, title, year and web page. Never null: on an
	 * error it holds what was found before it.
	 */
	public static ArrayList<PosterResult> search(String query) {
		ArrayList<PosterResult> results = new ArrayList<PosterResult>();
		try {
			JSONArray films = get("/search/movie", "&query=" + URLEncoder.encode(query, "UTF-8"))
					.getJSONArray("results");
			for (int i = 0; i < films.length(); i++) {
				JSONObject film = films.getJSONObject(i);
				String id = film.getString("id");
				String date = film.optString("release_date");
				// A film without an IMDb id has null there, which optString would give as "null".
				JSONObject details = get("/movie/" + id, "");
				String imdbId = details.isNull("imdb_id") ? "" : details.getString("imdb_id");
				PosterResult r = new PosterResult();
				r.setType(3);
				r.setId(id);
				r.setTitle(film.getString("title"));
				r.setYear(date.length() >= 4 ? date.substring(0, 4) : null);
				r.setImdbId(imdbId.length() > 0 ? imdbId : null);
				r.setWeblink("http://www.themoviedb.org/movie/" + id);
				results.add(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * The posters of the film with the TMDb id, never null.
	 */
	public static ArrayList<PosterImage> getImages(String id) {
		ArrayList<PosterImage> images = new ArrayList<PosterImage>();
		try {
			if (sImageUrl == null)
				sImageUrl = get("/configuration", "").getJSONObject("images").getString("base_url");
			JSONArray posters = get("/movie/" + id + "/images", "").getJSONArray("posters");
			for (int i = 0; i < posters.length(); i++) {
				String path = posters.getJSONObject(i).getString("file_path");
				PosterImage image = new PosterImage(path);
				image.setImage(PosterImage.Size.COVER, new URL(sImageUrl + COVER_SIZE + path));
				image.setImage(PosterImage.Size.ORIGINAL, new URL(sImageUrl + ORIGINAL_SIZE + path));
				images.add(image);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return images;
	}

	private static JSONObject get(String path, String params) throws IOException, JSONException {
		return new JSONObject(IOUtils.toString(new URL(API_URL + path + "?api_key=" + API_KEY + params), "UTF-8"));
	}
}
