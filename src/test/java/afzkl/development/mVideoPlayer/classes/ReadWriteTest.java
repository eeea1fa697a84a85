/*
 * Checks that ReadWrite.ReadFromData returns an empty string for a data file name the application
 * has never written.
 */
package afzkl.development.mVideoPlayer.classes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadWriteTest {

	@Test
	public void dataFileNotWrittenYetReadsEmpty() {
		assertEquals("", new ReadWrite().ReadFromData(RuntimeEnvironment.getApplication(), "notes.txt"));
	}
}
