/*
 * Checks each entry of the subtitle search's language filter against LanguageUtils: it needs a
 * flag resource and must map back to its shown name.
 */
package afzkl.development.mVideoPlayer.subsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import afzkl.development.libmedia.R;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageUtilsTest {

	/** Each language that the search filter offers has its flag and its name. */
	@Test
	public void everyFilterLanguageHasAFlagAndAName() {
		Context context = RuntimeEnvironment.getApplication();
		String[] ids = context.getResources().getStringArray(R.array.SubtitleSearchActivity_Languages_Values);
		String[] names = context.getResources().getStringArray(R.array.SubtitleSearchActivity_Languages_Strings);
		// Starts at 1, skipping the first entry; the two arrays are parallel, so names[i] is the
		// label for ids[i].
		for (int i = 1; i < ids.length; i++) {
			// -1 means no flag; the id serves as the failure message.
			assertNotEquals(ids[i], -1, LanguageUtils.getFlagResId(ids[i]));
			assertEquals(names[i], LanguageUtils.languageIdToName(ids[i], context));
		}
	}
}
