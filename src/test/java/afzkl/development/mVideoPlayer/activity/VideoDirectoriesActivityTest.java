/*
 * Drives the folder-list screen through its views under Robolectric. It starts the screen with a
 * semicolon-joined "paths" extra and reads back the joined "paths" string it returns on OK. Each
 * test types, browses or deletes, then checks toasts, started intents or the final string.
 */
package afzkl.development.mVideoPlayer.activity;

import static afzkl.development.mVideoPlayer.LibraryFixture.idleUntil;
import static afzkl.development.mVideoPlayer.LibraryFixture.pick;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import afzkl.development.libmedia.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

@RunWith(RobolectricTestRunner.class)
public class VideoDirectoriesActivityTest {

	private Context app;
	/**
	 * A new screen is built for every test, with the two starting folders "/sdcard/Movies" and
	 * "/sdcard/Series".
	 */
	private VideoDirectoriesActivity a;
	private EditText field;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// As the preferences screen starts it.
		a = Robolectric.buildActivity(VideoDirectoriesActivity.class,
				new Intent().putExtra("paths", "/sdcard/Movies;/sdcard/Series")).setup().get();
		// This is the add-folder text box; add() and the browse result both write into it.
		field = (EditText) a.findViewById(R.id.VideoDirectoriesActivity_AddDirTextField);
	}

	/**
	 * Goes through the real add button, so validation runs as it does for a user. A rejected entry
	 * shows up only as the latest toast, not as an exception.
	 */
	private void add(String path) {
		field.setText(path);
		a.findViewById(R.id.VideoDirectoriesActivity_AddDirButton).performClick();
	}

	/**
	 * Clicks OK and requires RESULT_OK. It returns the whole joined string, so callers check order
	 * and the ";" separator together.
	 */
	private String ok() {
		a.findViewById(R.id.VideoDirectoriesActivity_OK_Button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent().getStringExtra("paths");
	}

	@Test
	public void addsATypedFolderWithItsWarnings() {
		// An empty entry only warns: the final result still holds just three folders.
		add("");
		assertEquals(app.getString(R.string.VideoDirectoriesActivity_Information_NoPathEntered), ShadowToast.getTextOfLatestToast());
		// A folder already in the list is refused, and its path is put into the warning text.
		add("/sdcard/Series");
		assertEquals(app.getString(R.string.VideoDirectoriesActivity_Information_IsAlreadyInList, "/sdcard/Series"),
				ShadowToast.getTextOfLatestToast());
		// Surrounding spaces are trimmed and backslashes become slashes: " \sdcard\Clips " is
		// stored as "/sdcard/Clips" and appended after the two starting folders.
		add(" \\sdcard\\Clips ");
		assertEquals("/sdcard/Movies;/sdcard/Series;/sdcard/Clips", ok());
	}

	@Test
	public void browsesForAFolder() {
		a.findViewById(R.id.VideoDirectoriesActivity_BrowserButton).performClick();
		Intent browse = shadowOf(a).getNextStartedActivity();
		assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals(0, browse.getIntExtra("mode", -1));
		// The browser's result only fills the text field; it does not add the folder to the list.
		shadowOf(a).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("path", "/sdcard/Clips"));
		assertEquals("/sdcard/Clips", field.getText().toString());
	}

	@Test
	public void deletesAFolder() throws Exception {
		ListView list = a.getListView();
		// Rows are laid out asynchronously, so wait until both starting folders have row views
		// before clicking the first.
		idleUntil(() -> list.getChildCount() == 2);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Choosing Delete in the row's dialog removes "/sdcard/Movies", which leaves only
		// "/sdcard/Series".
		pick((AlertDialog) ShadowDialog.getLatestDialog(), app.getString(R.string.VideoDirectoriesActivity_ContextMenu_Delete));
		assertEquals("/sdcard/Series", ok());
	}
}
