package afzkl.development.mVideoPlayer.utils;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class DataFolderUtilsTest {
	@Test
	public void makesTheFolderOfEachType() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File thumbs = DataFolderUtils.getExternalFilesDirectory(context, DataFolderUtils.TYPE_THUMBNAILS);
		// Removed, as when the cache is emptied by hand; the next call makes it again
		FileUtils.deleteDirectory(thumbs);
		thumbs = DataFolderUtils.getExternalFilesDirectory(context, DataFolderUtils.TYPE_THUMBNAILS);
		File posters = DataFolderUtils.getExternalFilesDirectory(context, DataFolderUtils.TYPE_POSTERS);

		assertTrue(thumbs.isDirectory());
		assertTrue(posters.isDirectory());
		assertNotEquals(thumbs, posters);
	}
}
