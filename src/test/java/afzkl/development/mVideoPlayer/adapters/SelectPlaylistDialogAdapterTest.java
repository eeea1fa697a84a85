/*
 * Tests the add-to-playlist dialog reached through the video context menu, once from the library
 * list and once from search results. setUp builds the library under a temporary folder and opens
 * the playlist table. Row 0 of the dialog is always the new-playlist entry with its colour
 * indicator invisible; the existing playlists follow with their colours. Choosing an existing
 * playlist appends the video and shows a toast, while choosing row 0 opens a naming dialog whose
 * text the test replaces.
 */
package afzkl.development.mVideoPlayer.adapters;

import static afzkl.development.mVideoPlayer.LibraryFixture.contextMenu;
import static afzkl.development.mVideoPlayer.LibraryFixture.dialog;
import static afzkl.development.mVideoPlayer.LibraryFixture.idleUntil;
import static afzkl.development.mVideoPlayer.LibraryFixture.pick;
import static afzkl.development.mVideoPlayer.LibraryFixture.press;
import static afzkl.development.mVideoPlayer.LibraryFixture.shownList;
import static afzkl.development.mVideoPlayer.LibraryFixture.startLibrary;
import static org.junit.Assert.assertEquals;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.LibraryFixture;
import afzkl.development.mVideoPlayer.activity.SearchActivity;
import afzkl.development.mVideoPlayer.database.PlaylistTable;
import afzkl.development.mVideoPlayer.database.VideoTable;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectPlaylistDialogAdapterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context mApp;
	private PlaylistTable mPlaylists;
	private String mAlpha;

	@Before
	public void setUp() throws Exception {
		LibraryFixture.library(tmp.getRoot());
		mApp = RuntimeEnvironment.getApplication();
		mPlaylists = PlaylistTable.getInstance(mApp);
		// The path of the library video the context menus act on, under the same root the fixture
		// was given.
		mAlpha = new File(tmp.getRoot(), "Films/Alpha.mp4").getPath();
	}

	@Test
	public void libraryAddsToAnExistingPlaylistShownWithItsColour() throws Exception {
		// Films starts with one entry whose file does not exist, so Alpha becomes its second
		// entry, and colour index 4 is drawn as 0xFF3FACFF.
		mPlaylists.insert("/gone/Bravo.avi", 1000, "Films");
		mPlaylists.setPlaylistColor("Films", 4);
		ListView videos = shownList(startLibrary(null).get());

		contextMenu(videos, "Alpha", mApp.getString(R.string.VideoListActivity_ContextMenu_AddToPlaylist));
		ListView rows = dialog().getListView();
		View newRow = rows.getAdapter().getView(0, null, rows);
		assertEquals(mApp.getString(R.string.VideoListActivity_Dialog_Item_NewPlaylist), ((TextView) newRow.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(View.INVISIBLE, newRow.findViewById(R.id.ColorListDialog_StateIndicator).getVisibility());
		View films = rows.getAdapter().getView(1, null, rows);
		assertEquals("Films", ((TextView) films.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(0xFF3FACFF, ((GradientDrawable) films.findViewById(R.id.ColorListDialog_StateIndicator).getBackground()).getColors()[0]);

		pick(dialog(), 1);
		// The toast text uses the singular form for one video.
		assertEquals("1 video added to the playlist", ShadowToast.getTextOfLatestToast());
		assertEquals(mAlpha, mPlaylists.getPlaylistAsList("Films").get(1));
	}

	@Test
	public void searchAddsToANewPlaylist() throws Exception {
		// Alpha must be in the video table for the search to find it, and the test waits until
		// exactly one result row is laid out.
		VideoTable.getInstance(mApp).insert(mAlpha, 60000, true);
		Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Alpha");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, query).setup().get();
		final ListView results = (ListView) search.findViewById(R.id.SearchActivity_ListView);
		idleUntil(() -> results.getChildCount() == 1);

		contextMenu(results, "Alpha", mApp.getString(R.string.VideoListActivity_ContextMenu_AddToPlaylist));
		pick(dialog(), 0);
		EditText name = (EditText) dialog().findViewById(R.id.NewPlaylistDialog_EnterName);
		// The naming dialog proposes the new-playlist label followed by " 1" before the text is
		// replaced with Road trip.
		assertEquals(mApp.getString(R.string.VideoListActivity_Dialog_Item_NewPlaylist) + " 1", name.getText().toString());
		name.setText("Road trip");
		press(AlertDialog.BUTTON_POSITIVE);

		assertEquals(Arrays.asList(mAlpha), mPlaylists.getPlaylistAsList("Road trip"));
	}
}
