/*
 * Runs the file browser over a temporary tree with home_dir set to Films, which holds Alpha.mp4,
 * Alpha.srt and Extras. In mode 0 it picks a folder, going up with Back and down by taps before
 * OK. In mode 1 a filter applies and tapping a file returns it. The new-folder entry of the
 * options menu and the refresh button are tested too. Each pick ends as a "path" extra in the
 * result intent.
 */
package afzkl.development.mVideoPlayer.activity;

import static afzkl.development.mVideoPlayer.LibraryFixture.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import afzkl.development.libmedia.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Empty files are enough, because only the names are listed.
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "Films/Alpha.srt"), "", "UTF-8");
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "Films/Alpha.mp4"), "", "UTF-8");
		tmp.newFolder("Films", "Extras");
	}

	private FileBrowserActivity browse(Intent intent) {
		return Robolectric.buildActivity(FileBrowserActivity.class,
				intent.putExtra("home_dir", new File(tmp.getRoot(), "Films").getPath())).setup().get();
	}

	/** The names in the rows that the list shows. */
	private List<String> names(FileBrowserActivity a) {
		ListView list = a.getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Rows come from the adapter rather than from the laid-out children, so every entry is
			// counted, even off screen.
			names.add(((TextView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.Row_Directory_Browser_FileName)).getText().toString());
		}
		return names;
	}

	private void open(FileBrowserActivity a, String name) {
		// Taps the entry by its position in names, with no view passed.
		a.getListView().performItemClick(null, names(a).indexOf(name), 0);
	}

	@Test
	public void picksAFolderGoingUpAndDown() throws Exception {
		FileBrowserActivity a = browse(new Intent().putExtra("mode", 0));
		// Folders come first, then files, each group in name order.
		assertEquals(Arrays.asList("Extras", "Alpha.mp4", "Alpha.srt"), names(a));
		// Back is consumed and goes up one level, to the temporary root, which holds only Films.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(Arrays.asList("Films"), names(a));
		open(a, "Films");
		open(a, "Extras");
		// OK returns the folder currently shown, not the one tapped last.
		a.findViewById(R.id.DirectoryBrowserActivity_OKButton).performClick();
		assertEquals(new File(tmp.getRoot(), "Films/Extras").getPath(), shadowOf(a).getResultIntent().getStringExtra("path"));
	}

	@Test
	public void picksAFileThroughTheFilter() throws Exception {
		FileBrowserActivity a = browse(new Intent().putExtra("mode", 1).putExtra("filter", new String[] { "srt" }));
		// The filter hides Alpha.mp4, but folders stay listed so the user can still move through
		// them.
		assertEquals(Arrays.asList("Extras", "Alpha.srt"), names(a));
		open(a, "Alpha.srt");
		// In file mode, tapping a file that passes the filter finishes the pick with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(new File(tmp.getRoot(), "Films/Alpha.srt").getPath(), shadowOf(a).getResultIntent().getStringExtra("path"));
	}

	@Test
	public void makesANewFolderAndRefreshes() throws Exception {
		FileBrowserActivity a = browse(new Intent());
		Menu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		// After onPrepareOptionsMenu the first item is the new-folder entry, enabled for this
		// writable folder.
		assertTrue(menu.getItem(0).isEnabled());
		a.onOptionsItemSelected(menu.getItem(0));
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditTextDialog_TextBox)).setText("New");
		// Confirming the dialog creates the folder, and the list, still sorted, shows New among
		// the folders.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Extras", "New", "Alpha.mp4", "Alpha.srt"), names(a));

		// A file made outside the activity shows only after the refresh button is pressed.
		new File(tmp.getRoot(), "Films/Zeta.mp4").createNewFile();
		a.findViewById(R.id.FileBrowserActivity_Title_Refresh).performClick();
		assertEquals(Arrays.asList("Extras", "New", "Alpha.mp4", "Alpha.srt", "Zeta.mp4"), names(a));
	}
}
