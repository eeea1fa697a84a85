/*
 * Holds one search hit's site type, ids, title, year, page link and posters. The poster list
 * belongs to the object: addAllPosters appends to it, getPosters returns it, and copy builds a
 * separate list holding the same PosterImage objects.
 */
package afzkl.development.mVideoPlayer.postersearch;

import java.util.ArrayList;

/**
 * One title found by a poster search site, with its posters. The type tells the site: 2 for
 * TheTVDB, 3 for TMDb.
 */
public class PosterResult {

	private int type;
	private String id;
	private String imdbId;
	private String title;
	private String year;
	private String weblink;
	private ArrayList<PosterImage> posters = new ArrayList<PosterImage>();

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImdbId() {
		return imdbId;
	}

	public void setImdbId(String imdbId) {
		this.imdbId = imdbId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getWeblink() {
		return weblink;
	}

	public void setWeblink(String weblink) {
		this.weblink = weblink;
	}

	/**
	 * The list itself, not a copy, so changing it changes this result.
	 */
	public ArrayList<PosterImage> getPosters() {
		return posters;
	}

	public void addAllPosters(ArrayList<PosterImage> list) {
		// A null list adds nothing.
		if (list != null)
			posters.addAll(list);
	}

	public int getPosterCount() {
		return posters.size();
	}

	/**
	 * A copy with its own poster list.
	 */
	public PosterResult copy() {
		PosterResult r = new PosterResult();
		r.type = type;
		r.id = id;
		r.imdbId = imdbId;
		r.title = title;
		r.year = year;
		r.weblink = weblink;
		// The new list shares its PosterImage objects with this one, so changing a poster shows in
		// both results.
		r.addAllPosters(posters);
		return r;
	}
}
