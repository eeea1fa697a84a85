package afzkl.development.mVideoPlayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import afzkl.development.libmedia.R;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void resources() {
		assertEquals("mVideoPlayer", RuntimeEnvironment.getApplication().getString(R.string.app_name));
		assertEquals(GlobalApplication.class, RuntimeEnvironment.getApplication().getClass());
	}
}
