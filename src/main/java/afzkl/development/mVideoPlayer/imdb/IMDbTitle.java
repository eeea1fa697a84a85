package afzkl.development.mVideoPlayer.imdb;

/**
 * The details of one title. The texts are never null, only empty; the runtime is in ms and the
 * poster link may be null.
 */
public class IMDbTitle {

	String title = "";
	String year = "";
	String genre = "";
	String director = "";
	String tagline = "";
	String description = "";
	double rating;
	int votes;
	long runtime;
	String posterLink;

	public String getTitle() {
		return title;
	}

	public String getYear() {
		return year;
	}

	public String getGenre() {
		return genre;
	}

	public String getDirector() {
		return director;
	}

	public String getTagline() {
		return tagline;
	}

	public String getDescription() {
		return description;
	}

	public double getRating() {
		return rating;
	}

	public int getVotes() {
		return votes;
	}

	public long getRuntime() {
		return runtime;
	}

	public String getPosterLink() {
		return posterLink;
	}
}
