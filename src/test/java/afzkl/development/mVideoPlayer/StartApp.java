/*
 * Runs the launch as a device would and then waits on the looper. The container header of each
 * file is read first, so only files that tell a duration are opened by the shadow player, just as
 * on a device. The library folder is stored before the launch, because the list loads during
 * setup. After the wait, the visible texts are dumped depth-first, and the screen plus any showing
 * dialog are drawn into one bitmap.
 */
package afzkl.development.mVideoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import afzkl.development.libmedia.DurationRetriver;
import afzkl.development.libmedia.R;
import stubserver.StubServer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start, as Android starts it: the stand-in server up, video_directories set to the
 * folder given with -Dvideos (else a sample folder made here), the launcher activity launched
 * through the package manager's launch intent. It prints the texts on the screen and saves the
 * screen as target/start-screen.png.
 *
 * mvn -q test -Dtest=StartApp [-Dvideos=/some/folder]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("Stand-in server: " + StubServer.start());
		Context context = RuntimeEnvironment.getApplication();
		// Storage counts as mounted before anything that looks at it, including the sample folder
		// and the launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// A folder given with -Dvideos takes precedence; otherwise the sample folder is written
		// under external storage.
		File folder = System.getProperty("videos") != null ? new File(System.getProperty("videos"))
				: sampleFolder();
		// The device's player opens the files whose container header tells a duration.
		for (File f : FileUtils.listFiles(folder, null, true)) {
			// For the sample, Inception.mp4's header gives 8880000 ms, so it is registered as
			// 8880000; a file whose duration comes back as 0 or less stays unplayable.
			long duration = DurationRetriver.tryGetDuration(f);
			if (duration > 0) {
				LibraryFixture.playable(f, (int) duration);
			}
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("video_directories", folder.getAbsolutePath()).commit();

		// The activity class comes from the launch intent by name, so whichever activity the
		// manifest marks as launcher is the one started.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		final View loading = activity.findViewById(R.id.VideoListActivity_Loading_Root);
		// The loading view is gone once the first scan has been listed.
		LibraryFixture.idleUntil(() -> loading.getVisibility() == View.GONE);
		// The thumbnails load in the background after the list shows.
		long end = System.currentTimeMillis() + 1000;
		// The condition only checks the clock, so this idles the looper for about one second of
		// wall time and lets the thumbnails posted after the list arrive.
		LibraryFixture.idleUntil(() -> System.currentTimeMillis() > end);

		System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
		View screen = activity.getWindow().getDecorView();
		printTexts(screen);
		// Only the newest dialog is considered, and only if it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog over it:");
			printTexts(dialog.getWindow().getDecorView());
		}

		// The bitmap takes the decor view's laid-out size, which the idling above made sure
		// exists.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		screen.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			// Centres the dialog on the shot: a dialog 300 wide on a 360-wide shot is moved (360 -
			// 300) / 2 = 30 to the right, and the same is done vertically.
			canvas.translate((shot.getWidth() - d.getWidth()) / 2f, (shot.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		File png = new File("target/start-screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect here.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth-first in child order and prints each TextView that is shown, at
	 * least partly on screen and not empty.
	 */
	private static void printTexts(View v) {
		if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(new Rect())
				&& ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** A few films and an episode, one with a subtitle beside it. */
	private static File sampleFolder() throws Exception {
		// These durations are 148, 152 and 42 minutes, written into the headers here and read back
		// by the loop in start.
		File folder = new File(Environment.getExternalStorageDirectory(), "Videos");
		LibraryFixture.video(new File(folder, "Films"), "Inception.mp4", 8880000);
		LibraryFixture.video(new File(folder, "Films"), "The Dark Knight.mp4", 9120000);
		FileUtils.writeStringToFile(new File(folder, "Films/The Dark Knight.srt"),
				"1\n00:00:01,000 --> 00:00:03,000\nHello\n", "UTF-8");
		LibraryFixture.video(new File(folder, "Series"), "Lost.S01E01.mp4", 2520000);
		return folder;
	}
}
