/*
 * Tests keyboard-wedge barcode scanning at three levels: the ScannerManager decoder fed key events
 * directly, a scan typed into a logged-in session, and a scan typed on the login screen. The
 * session tests first write wedge settings through WedgePreferences, then start activities against
 * a fresh TerminalServer. The decoder tests build a ScannerManager by hand, with a list collecting
 * each read. Each test gets its own server, and after the test Sessions.end destroys the session
 * activities before the server is closed, so none of them outlive it.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.scanner.ScannerManager;
import app.settings2.WedgePreferences;
import server.TerminalServer;

/** Keyboard-wedge scanning: the decoder and a scan in a session. */
@RunWith(RobolectricTestRunner.class)
public class SessionScanTest {
	TerminalServer server;

	@Before
	public void start() throws Exception {
		server = new TerminalServer(0);
	}

	@After
	public void stop() throws Exception {
		Sessions.end();
		server.close();
	}

	/** The wedge settings as the preference screen stores them. */
	static void wedge(String prefix, String suffix) {
		// These settings must be written before any activity starts, because the session builds
		// its scanner from them on start; the restart in wedgeScanIsPostedAsTheFormsReadEvent
		// shows them being read again.
		WedgePreferences wedge = new WedgePreferences(RuntimeEnvironment.getApplication());
		wedge.setBoolean("preferences_Wedge_scanner_value", true, true);
		wedge.setString("preferences_wedge_prefix_value", prefix, true);
		wedge.setString("preferences_wedge_suffix_value", suffix, true);
	}

	/**
	 * Returns only whether the down event was consumed. The up event is still sent so the activity
	 * sees a whole key press, and its result is ignored.
	 */
	static boolean press(Activity activity, int keyCode) {
		boolean down = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		return down;
	}

	@Test
	public void wedgeScanIsPostedAsTheFormsReadEvent() throws Exception {
		wedge("]", "");
		ActivityController<EClientActivity> controller = Sessions.session(Sessions.loginScreen(server), "anna", "secret");
		EClientActivity client = controller.get();
		Sessions.waitForScreen(client, "Welcome anna");
		// The scanner exists once the session shows its first screen, in the mode that the enabled
		// wedge setting produces.
		assertEquals(1, client.wedgeScanner.scanMode);

		// The keys ] 4 0 7 Enter reach the decoder, which drops the prefix and ends the barcode at
		// Enter, so the form gets a read event with value 407. The empty lblEcho checks that the
		// keys were not also delivered as typed input.
		scan(client, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_7);
		Sessions.waitForScreen(client, "read Main 407");
		assertEquals("", Sessions.text(client, "lblEcho"));

		// Stopping the activity releases the scanner and starting it builds a new one from the
		// stored settings, so the mode and the ] prefix survive the restart and a one-digit scan
		// still arrives as read Main 8.
		controller.pause().stop();
		assertNull(client.wedgeScanner);
		controller.start().resume();
		assertEquals(1, client.wedgeScanner.scanMode);
		assertEquals("]", client.wedgeScanner.prefix);
		scan(client, KeyEvent.KEYCODE_8);
		Sessions.waitForScreen(client, "read Main 8");
	}

	/** The keys a wedge scanner types for one barcode: prefix "]", the code, Enter. */
	static void scan(Activity activity, int... code) {
		// Always types the ] prefix, so this helper only matches a wedge("]", ...) setup. With an
		// empty suffix, the trailing Enter ends the barcode.
		press(activity, KeyEvent.KEYCODE_RIGHT_BRACKET);
		for (int key : code) {
			press(activity, key);
		}
		press(activity, KeyEvent.KEYCODE_ENTER);
	}

	/** A decoder as EClientActivity.onStart builds it, feeding a list. */
	static ScannerManager decoder(String prefix, String suffix, List<String> reads) {
		// Sets the decoder's fields directly instead of going through settings. pendingInput
		// starts empty so the first key begins a fresh buffer, and each finished read goes to
		// clientLayout, which here is the list's add method.
		ScannerManager scanner = new ScannerManager();
		scanner.pendingInput = "";
		scanner.prefix = prefix;
		scanner.suffix = suffix;
		scanner.clientLayout = reads::add;
		return scanner;
	}

	static boolean type(ScannerManager scanner, String keys) {
		boolean consumed = true;
		for (char c : keys.toCharArray()) {
			// Maps a newline to Enter, digits to KEYCODE_0 onward, and # and ] to their own keys.
			// Any other character is treated as a lowercase letter offset from KEYCODE_A, so 'c'
			// gives KEYCODE_A + 2.
			int code = c == '\n' ? KeyEvent.KEYCODE_ENTER
					: Character.isDigit(c) ? KeyEvent.KEYCODE_0 + (c - '0')
					: c == '#' ? KeyEvent.KEYCODE_POUND : c == ']' ? KeyEvent.KEYCODE_RIGHT_BRACKET : KeyEvent.KEYCODE_A + (c - 'a');
			// The non-short-circuit &= still sends every later key after a false result, and the
			// method returns true only if all down and up events were consumed.
			consumed &= scanner.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			consumed &= scanner.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		return consumed;
	}

	@Test
	public void decoderCutsPrefixAndSuffixAndLeavesOtherKeysAlone() {
		List<String> reads = new ArrayList<>();
		ScannerManager scanner = decoder("]", "#", reads);

		// With prefix ] and suffix #, ]12# gives the read 12. In the second string the Enter stays
		// inside the read as a newline, because only the suffix ends it.
		assertTrue(type(scanner, "]12#"));
		assertTrue(type(scanner, "]a\n3#"));
		// An x outside any barcode is not consumed and adds no read. The empty buffer afterwards
		// shows that nothing is left pending.
		assertFalse(type(scanner, "x"));
		assertEquals(List.of("12", "a\n3"), reads);
		assertEquals("", scanner.pendingInput);
	}

	@Test
	public void emptySuffixMeansEnterAndEmptyPrefixTakesEveryKey() {
		List<String> reads = new ArrayList<>();
		ScannerManager scanner = decoder("", "", reads);

		// With no prefix, every key starts or extends a barcode, and with no suffix Enter ends it,
		// so 5 5 Enter reads 55.
		assertTrue(type(scanner, "55\n"));
		// A multiple-character KeyEvent built from a string is also decoded, and ab plus a newline
		// reads as ab.
		assertTrue(scanner.onKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "ab\n", 0, 0)));
		assertEquals(List.of("55", "ab"), reads);
	}

	@Test
	public void loginScreenTakesAWedgeScanAsUserAndPassword() throws Exception {
		wedge("", "");
		LoginUserPasswordActivity login = Sessions.loginScreen(server);

		// The keys a ; b Enter are split by the login screen at the semicolon into username a and
		// password b, and the Enter logs on, which starts the session activity.
		for (int key : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_SEMICOLON, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_ENTER}) {
			press(login, key);
		}

		assertEquals("a", login.usernameField.getText().toString());
		assertEquals("b", login.passwordField.getText().toString());
		assertEquals(EClientActivity.class.getName(),
				org.robolectric.Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
