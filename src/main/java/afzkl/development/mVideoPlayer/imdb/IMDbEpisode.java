/*
 * Holds one episode's show id, episode id, season, episode number, title, description, air date,
 * rating and vote count, each filled by its own setter with no checks or links between the values.
 */
package afzkl.development.mVideoPlayer.imdb;

/**
 * One episode of a show, as IMDbEpisodeParser finds it. The air date is in ms.
 */
public class IMDbEpisode {

	/**
	 * Fields that are never set keep Java defaults, so an episode without a rating reads as 0.0
	 * with 0 votes and a missing title is null.
	 */
	private String imdbShowId;
	private String imdbEpisodeId;
	private int season;
	private int episode;
	private String title;
	private String description;
	private long originalAirDate;
	private double rating;
	private int votes;

	public void setImdbShowId(String imdbShowId) {
		this.imdbShowId = imdbShowId;
	}

	public void setImdbEpisodeId(String imdbEpisodeId) {
		this.imdbEpisodeId = imdbEpisodeId;
	}

	public void setSeason(int season) {
		this.season = season;
	}

	public void setEpisode(int episode) {
		this.episode = episode;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setOriginalAirDate(long originalAirDate) {
		this.originalAirDate = originalAirDate;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public void setVotes(int votes) {
		this.votes = votes;
	}
}
