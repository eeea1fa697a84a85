/*
 * Checks that needsToBeShown returns true once for each app version code and false on later calls
 * for that same version.
 */
package afzkl.development.mVideoPlayer.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class WhatIsNewDialogTest {
	@Test
	public void showsOnceForEachVersion() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(WhatIsNewDialog.needsToBeShown(context));
		assertFalse(WhatIsNewDialog.needsToBeShown(context));

		// Raising the installed package's version code through Robolectric's package manager
		// shadow makes the next call see a new version.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode++;
		assertTrue(WhatIsNewDialog.needsToBeShown(context));
		assertFalse(WhatIsNewDialog.needsToBeShown(context));
	}
}
