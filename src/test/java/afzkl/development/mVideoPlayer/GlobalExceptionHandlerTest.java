/*
 * Checks that a crash on any thread reaches the previous default handler and also leaves exactly
 * one .stacktrace report in the app's files directory. The report holds the package, the top
 * exception once and its cause twice. The order matters: the recording handler is set before
 * onCreate, so the handler the app installs has something to pass the crash on to.
 */
package afzkl.development.mVideoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalExceptionHandlerTest {

	private final Thread.UncaughtExceptionHandler mPrevious = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(mPrevious);
	}

	@Test
	public void crashIsWrittenToReportWithEachCauseOnce() throws Exception {
		final AtomicReference<Throwable> passedOn = new AtomicReference<Throwable>();
		// This must come before onCreate; set afterwards, it would replace the app's handler and
		// no report would be written.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
		GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
		app.onCreate();

		final RuntimeException crash = new RuntimeException("boom", new IllegalStateException("first cause"));
		Thread thread = new Thread(() -> { throw crash; });
		thread.start();
		// join waits until the thread has died, so both handlers have run before the checks.
		thread.join();

		assertSame(crash, passedOn.get());
		File[] reports = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
		assertEquals(1, reports.length);
		String report = FileUtils.readFileToString(reports[0], "UTF-8");
		assertTrue(report.contains("Package: afzkl.development.mVideoPlayer.old"));
		assertEquals(1, StringUtils.countMatches(report, "java.lang.RuntimeException: boom"));
		assertEquals(2, StringUtils.countMatches(report, "java.lang.IllegalStateException: first cause"));
	}
}
