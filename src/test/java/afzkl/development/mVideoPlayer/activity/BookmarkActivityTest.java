/*
 * Drives the bookmark screen for one video. Each test writes clip.bkm beside clip.mp4 and opens
 * the activity with the video path and a playback position in ms. It then reads rows through the
 * adapter, the header count and toasts, and checks the file written back on pause. Each line of
 * the file is "ms;label", and the label may be empty.
 */
package afzkl.development.mVideoPlayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.libmedia.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private Context mContext;
	private String mClip;
	private File mBookmarks;
	private ActivityController<BookmarkActivity> mController;
	private BookmarkActivity mActivity;
	private ListView mList;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		mClip = new File(mFolder.getRoot(), "clip.mp4").getPath();
		// The video is 2048 zero bytes; the screen only needs the file to exist.
		FileUtils.writeByteArrayToFile(new File(mClip), new byte[2048]);
		mBookmarks = new File(mFolder.getRoot(), "clip.bkm");
		// The bookmark file takes the video's base name with .bkm. The second line has no label,
		// which the screen shows as a bare time.
		FileUtils.writeStringToFile(mBookmarks, "90000;Opening\n240000;", "UTF-8");
	}

	private void open(int position) {
		// current_position is in ms and fills the time field: 83000 ms becomes 01:23.
		Intent intent = new Intent(mContext, BookmarkActivity.class).putExtra("video_path", mClip).putExtra("current_position", position);
		mController = Robolectric.buildActivity(BookmarkActivity.class, intent).setup();
		// Idling lets work posted during setup, such as loading the list, finish before the views
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		mActivity = mController.get();
		mList = (ListView) mActivity.findViewById(R.id.BookmarkActivity_ListView);
	}

	/**
	 * Builds a fresh row from the adapter for any position. A caption that is hidden is returned
	 * as null, so "no caption" can be checked.
	 */
	private String row(int position, int id) {
		TextView text = (TextView) mList.getAdapter().getView(position, null, mList).findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	private String header() {
		return ((TextView) mActivity.findViewById(R.id.BookmarkActivity_Header_Bookmarks)).getText().toString();
	}

	private EditText field(int id) {
		return (EditText) mActivity.findViewById(id);
	}

	private Button button(int id) {
		return (Button) mActivity.findViewById(id);
	}

	/** Long-presses a row and picks an item of its context menu. */
	private void contextMenu(int position, int item) {
		// getChildAt only works for rows already laid out, which setup has done for these short
		// lists.
		mList.showContextMenuForChild(mList.getChildAt(position));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void listsTheVideosBookmarks() {
		open(0);
		assertEquals("Bookmarks (2)", header());
		assertEquals("Opening", row(0, R.id.BookmarkActivity_RowTitle));
		// 90000 ms is shown as minutes and seconds, 01:30.
		assertEquals("01:30", row(0, R.id.BookmarkActivity_RowCaption));
		assertEquals("04:00", row(1, R.id.BookmarkActivity_RowTitle));
		// Without a label the time becomes the title and the caption is hidden.
		assertEquals(null, row(1, R.id.BookmarkActivity_RowCaption));
		mActivity.findViewById(R.id.BookmarkActivity_Title_Home).performClick();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void addsABookmarkAtTheTimeGiven() {
		open(83000);
		assertEquals("01:23", field(R.id.BookmarkActivity_Field_Time).getText().toString());
		// The surrounding spaces are trimmed away, as the "Car" row below shows.
		field(R.id.BookmarkActivity_Field_Label).setText(" Car ");
		button(R.id.BookmarkActivity_AddSaveButton).performClick();
		assertEquals("Bookmarks (3)", header());
		assertEquals("Car", row(2, R.id.BookmarkActivity_RowTitle));
		assertEquals("01:23", row(2, R.id.BookmarkActivity_RowCaption));

		// "1:23" is rejected with a bad-format toast and nothing is added, while "01:23" and
		// "00:01:45" are accepted.
		field(R.id.BookmarkActivity_Field_Time).setText("1:23");
		button(R.id.BookmarkActivity_AddSaveButton).performClick();
		assertEquals(mContext.getString(R.string.BookmarkActivity_Error_BadFormat), ShadowToast.getTextOfLatestToast());
		assertEquals("Bookmarks (3)", header());
	}

	@Test
	public void editsABookmarkFromItsContextMenu() {
		open(0);
		// Item 0 of a row's context menu loads that bookmark into the form for editing; item 1,
		// used below, deletes it.
		contextMenu(0, 0);
		assertEquals("01:30", field(R.id.BookmarkActivity_Field_Time).getText().toString());
		assertEquals("Opening", field(R.id.BookmarkActivity_Field_Label).getText().toString());
		assertEquals(mContext.getString(R.string.Global_Button_Save), button(R.id.BookmarkActivity_AddSaveButton).getText().toString());
		// An hours field is accepted: 00:01:45 is 105000 ms and is listed as 01:45.
		field(R.id.BookmarkActivity_Field_Time).setText("00:01:45");
		button(R.id.BookmarkActivity_AddSaveButton).performClick();
		assertEquals("01:45", row(0, R.id.BookmarkActivity_RowCaption));
		assertEquals("Bookmarks (2)", header());
		assertEquals(mContext.getString(R.string.Global_Button_Add), button(R.id.BookmarkActivity_AddSaveButton).getText().toString());
		// After saving, the form is back in add mode, with the button reading Add and Cancel
		// disabled.
		assertFalse(button(R.id.BookmarkActivity_CancelButton).isEnabled());
	}

	@Test
	public void deletesOneBookmarkOrAllAndTheFileGoes() {
		open(0);
		contextMenu(1, 1);
		assertEquals("Bookmarks (1)", header());
		assertEquals("Opening", row(0, R.id.BookmarkActivity_RowTitle));
		// Options item 0 clears every bookmark; once the list is empty, leaving the screen deletes
		// the file instead of writing an empty one.
		shadowOf(mActivity).clickMenuItem(0);
		assertEquals("Bookmarks (0)", header());
		assertTrue(mActivity.findViewById(R.id.BookmarkActivity_EmptyView).isShown());
		mController.pause();
		assertFalse(mBookmarks.exists());
	}

	@Test
	public void aDraggedBookmarkMovesToWhereItIsDropped() throws Exception {
		FileUtils.writeStringToFile(mBookmarks, "1000;A\n2000;B\n3000;C", "UTF-8");
		open(0);
		View handle = mList.getChildAt(0).findViewById(R.id.dnd_listview_drag_handle);
		int[] list = new int[2], from = new int[2], to = new int[2];
		mList.getLocationInWindow(list);
		handle.getLocationInWindow(from);
		mList.getChildAt(2).getLocationInWindow(to);
		long down = SystemClock.uptimeMillis();
		// Coordinates are relative to the list: 2 px inside the first row's drag handle, then 2 px
		// below the top of the third row. Dropping A there turns A, B, C into B, C, A.
		float x = from[0] - list[0] + 2, y = from[1] - list[1] + 2, y2 = to[1] - list[1] + 2;
		// All three events share one down time, so the list treats them as a single gesture.
		mList.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		mList.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x, y2, 0));
		mList.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y2, 0));
		assertEquals("B", row(0, R.id.BookmarkActivity_RowTitle));
		assertEquals("C", row(1, R.id.BookmarkActivity_RowTitle));
		assertEquals("A", row(2, R.id.BookmarkActivity_RowTitle));
	}

	@Test
	public void importsAndExportsABookmarkFile() throws Exception {
		File other = new File(mFolder.getRoot(), "other.bkm");
		FileUtils.writeStringToFile(other, "5000;Start", "UTF-8");
		open(0);
		// Options item 1 opens the file browser filtered to .bkm. Its result path is read, and its
		// bookmarks are appended after the existing two.
		shadowOf(mActivity).clickMenuItem(1);
		ShadowActivity.IntentForResult browser = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(FileBrowserActivity.class.getName(), browser.intent.getComponent().getClassName());
		assertEquals(".bkm", browser.intent.getStringArrayExtra("filter")[0]);
		shadowOf(mActivity).receiveResult(browser.intent, Activity.RESULT_OK, new Intent().putExtra("path", other.getPath()));
		assertEquals("Bookmarks (3)", header());
		assertEquals("Start", row(2, R.id.BookmarkActivity_RowTitle));

		// Options item 2 exports to <video base name>_bookmarks.bkm on external storage. The lines
		// are joined with "\n" and there is no newline at the end.
		shadowOf(mActivity).clickMenuItem(2);
		File exported = new File(Environment.getExternalStorageDirectory(), "clip_bookmarks.bkm");
		assertEquals("90000;Opening\n240000;\n5000;Start", FileUtils.readFileToString(exported, "UTF-8"));
		assertEquals(mContext.getString(R.string.BookmarkActivity_Info_SavedAs, exported.getPath()), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theBookmarksAreSavedOnLeaving() throws Exception {
		open(83000);
		button(R.id.BookmarkActivity_AddSaveButton).performClick();
		mController.pause();
		// The file keeps list order, and a bookmark added without a label is written as "83000;".
		assertEquals("90000;Opening\n240000;\n83000;", FileUtils.readFileToString(mBookmarks, "UTF-8"));
	}
}
