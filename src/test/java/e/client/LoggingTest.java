/*
 * Tests the app's logging. The crash reporter, installed as the default uncaught-exception
 * handler, writes the exception to the log file and then passes it to the handler that was in
 * place before. FileLog drops lines below its level and moves the file to ".old" once it passes
 * its size limit. The test replaces the default handler, so restoreHandler puts back the one saved
 * when the test object was built.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.log.FileLog;
import app.settings2.LoggingSettings;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
	/**
	 * Read when the test instance is created, before the test changes the handler.
	 */
	final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(saved);
	}

	@Test
	public void anUncaughtExceptionIsLoggedThenHandedOn() throws Exception {
		X2App app = (X2App) RuntimeEnvironment.getApplication();
		assertSame(app.crashReporter, Thread.getDefaultUncaughtExceptionHandler());
		// the platform's handler is in place before the app starts; the app chains to it
		final List<Throwable> handedOn = new ArrayList<>();
		// A recording handler is installed first and onCreate is run again, so the crash reporter
		// chains to this handler.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		app.onCreate();

		// With logging turned on, the system list opens log.txt in its external files folder, as
		// logPath confirms.
		new LoggingSettings(app).setBoolean("preferences_log_enable_logging", true, true);
		ChooseSystemsActivity list = MenuScreens.systemList();
		File log = new File(list.getExternalFilesDir(""), "log.txt");
		assertEquals(log.getPath(), FileLog.logPath);

		Thread worker = new Thread(() -> {
			throw new IllegalStateException("scanner thread died");
		});
		worker.start();
		// The uncaught handler runs on the dying thread before it ends, so after join both the log
		// line and handedOn are complete.
		worker.join();

		assertEquals(1, handedOn.size());
		assertEquals("scanner thread died", handedOn.get(0).getMessage());
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("E/X2App: Uncaught exception is: "));
		assertTrue(text, text.contains("java.lang.IllegalStateException: scanner thread died"));
	}

	@Test
	public void levelsAndRotation() throws Exception {
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rotating.txt");
		// With these arguments debug lines are dropped and the file rotates once it passes 200
		// bytes, as the checks below show.
		FileLog.open(log.getPath(), 4, 200);
		FileLog.debug("T", "below the level");
		FileLog.info("T", "first");
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertFalse(text.contains("below the level"));
		// Each line is a timestamp with milliseconds, two spaces, the level letter and tag, the
		// message and one line break.
		assertTrue(text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}  I/T: first\\R"));

		// Writes until the first rotation, so that other threads' lines cannot rotate "first" away.
		File old = new File(log.getPath() + ".old");
		// Each warning is about 74 bytes with its prefix, so after the 36-byte "first" line the
		// file passes 200 bytes by the third; five tries leave room to spare.
		for (int i = 0; i < 5 && !old.exists(); i++) {
			FileLog.warn("T", "line " + i + " of a log that outgrows its 200 bytes");
		}
		assertTrue(old.exists());
		String rotated = new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8);
		assertTrue(rotated, rotated.contains("I/T: first"));
		text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// After the rotation the current file starts again without the earlier lines.
		assertFalse(text.contains("I/T: first"));
		assertTrue(text.contains("W/T: line "));
	}
}
