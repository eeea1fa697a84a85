/*
 * Opens MediaDialog for a 3 MB file whose media-store row comes from MediaStoreProvider,
 * registered under the media store's authority, and checks each field the dialog shows. The
 * provider answers only for the path in PATH, so PATH is set before it is registered.
 */
package afzkl.development.mVideoPlayer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.libmedia.R;

import android.app.Activity;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaDialogTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private static String text(MediaDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void showsAVideosProperties() throws Exception {
		File clip = new File(mFolder.getRoot(), "clip's.mp4");
		MediaStoreProvider.PATH = clip.getPath();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// 3 × 1024 × 1024 bytes is shown as "3 MB".
		FileUtils.writeByteArrayToFile(clip, new byte[3 * 1024 * 1024]);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		MediaDialog dialog = new MediaDialog(activity, clip.getPath());
		dialog.show();
		// The title is the file name without its extension; the apostrophe checks that the name
		// survives the quoting the provider's selection expects.
		assertEquals("clip's", shadowOf(dialog).getTitle().toString());
		assertEquals("clip's.mp4", text(dialog, R.id.MediaDialog_NameText));
		assertEquals(mFolder.getRoot().getPath(), text(dialog, R.id.MediaDialog_LocationText));
		assertEquals("3 MB", text(dialog, R.id.MediaDialog_SizeText));
		// The provider reports 3725000 ms, which is 1 h 2 min 5 s.
		assertEquals("01:02:05", text(dialog, R.id.MediaDialog_DurationText));
		assertEquals("video/mp4", text(dialog, R.id.MediaDialog_TypeText));
		assertEquals(View.GONE, dialog.findViewById(R.id.MediaDialog_Tumbnail).getVisibility());
		// The dialog must close the cursor it read.
		assertTrue(MediaStoreProvider.LAST.isClosed());
	}
}
