/*
 * Holds one search result: title, year, id, cover link, a TV-show flag and the result section it
 * came from. The section is one of the SECTION_* codes 0 to 3, but setSearchSection does not check
 * the value.
 */
package afzkl.development.mVideoPlayer.imdb;

public class IMDbSearchLink {
	
	public static final int SECTION_POPULAR_TITLES = 0;
	public static final int SECTION_PARTIAL_MATCHES = 1;
	public static final int SECTION_APPROX_MATCHES = 2;
	public static final int SECTION_EXACT_MATCHES = 3;
	
	private String title;
	private String year;
	private String id;
	private String cover;
	private int searchSection;
	/**
	 * This flag stays false until setIsTVShow is called.
	 */
	private boolean isTVShow = false;
	
	public void setTitle(String Title) {
		title = Title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setSearchSection(int section) {
		searchSection = section;
	}
	
	public int getSearchSection() {
		return searchSection;
	}
	
	public void setYear(String Year) {
		year = Year;
	}
	
	public String getYear() {
		return year;
	}
	
	public void setIMDbId(String id) {
		this.id = id;
	}
	
	public String getIMDbId() {
		return id;
	}
	
	public void setCover(String coverLink) {
		cover = coverLink;
	}
	
	public String getCover() {
		return cover;
	}
	
	public boolean isTVShow() {
		return isTVShow;
	}
	
	public void setIsTVShow(boolean isTVShow) {
		this.isTVShow = isTVShow;
	}
}
