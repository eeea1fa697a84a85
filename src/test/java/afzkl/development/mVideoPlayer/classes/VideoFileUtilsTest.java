package afzkl.development.mVideoPlayer.classes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VideoFileUtilsTest {

	@Test
	public void decodedNamesDropSeriesAndSceneTags() {
		assertEquals("Show Name", VideoFileUtils.decodeFilename("/v/Show.Name.S01E02.720p.mkv"));
		// The group after the last hyphen ends a scene release, so a title's own hyphen stays.
		assertEquals("Spider-Man 2002", VideoFileUtils.decodeFilename("/v/Spider-Man.2002.DVDRip-GRP.avi"));
		assertEquals("Movie 2010", VideoFileUtils.decodeFilename("/v/Movie.2010.1080p.BluRay.x264-GRP.mkv"));
		assertEquals("Home video", VideoFileUtils.decodeFilename("/v/Home video.mp4"));
	}
}
