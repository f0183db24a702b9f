/*
 * Runs form sessions against a local TerminalServer and checks how text boxes and date pickers
 * take input and what they post back. Each test sets the served form through Forms.serveAgain. Its
 * function gets the event that led to the form (empty for the first one) and builds the next form
 * with form(). The test then opens a session and types keys with type(). The tests cover encrypted
 * passwords, number boxes filtered by the regional decimal separator, the patterns of
 * SignedNumberKeyListener, and date pickers that post plain digits. start gives each test a fresh
 * server on port 0, and stop ends the sessions before closing it.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.grid.DateField;
import app.log.TextEncryption;
import app.settings2.RegionalSettings;
import app.ui.input.SignedNumberKeyListener;
import server.TerminalServer;
import server.TerminalServer.El;

/** Text boxes (plain, password, number) and the date picker in a session. */
@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
	/**
	 * Replaced inside the password test, so stop always closes whichever server is current.
	 */
	TerminalServer server;

	@Before
	public void start() throws Exception {
		server = new TerminalServer(0);
	}

	@After
	public void stop() throws Exception {
		// Sessions are ended before the server they talk to is closed.
		Sessions.end();
		server.close();
	}

	static El form(String event, El... controls) {
		// Every form is named Input and carries lblEvent, whose text is the event passed in. So
		// each served form shows the event that caused it, which is the kind of string
		// Sessions.waitForScreen is given.
		El form = new El("G2FORM").set("n", "Input").add(new El("G2LABEL").set("n", "lblEvent").set("txt", event).set("cp", "1"));
		for (El control : controls) {
			form.add(control);
		}
		return form;
	}

	static void type(EClientActivity client, int... keys) {
		for (int key : keys) {
			// Sends a down and then an up event for each key code, in order, through the activity.
			// This way key listeners and Enter handling see the events a hardware keyboard would
			// send.
			client.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			client.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
	}

	@Test
	public void passwordsAreSentEncryptedWhenTheServerAsksForIt() throws Exception {
		// With encrypted fields on, the stored encrypted value is served only on the first form
		// (empty event); later forms leave txtPwd empty.
		server.encryptedFields = true;
		String stored = TextEncryption.encrypt("old", true);
		// txtBad carries a value with the encrypted prefix checked below that the test expects to
		// be shown as an empty box.
		Forms.serveAgain(server, event -> form(event, new El("G2TEXTBOX").set("n", "txtPwd").set("type", "Password").set("cp", "1")
				.set("txt", event.isEmpty() ? stored : ""), new El("G2TEXTBOX").set("n", "txtBad").set("type", "Password").set("txt", "&#x1B;AAAA")));
		EClientActivity client = Forms.open(server, "Input");
		EditText pwd = (EditText) Sessions.control(client, "txtPwd").getView();
		// The encrypted text from the server is shown decrypted, and the box has the password
		// input variation.
		assertEquals("old", pwd.getText().toString());
		assertEquals("", Sessions.text(client, "txtBad"));
		assertTrue((pwd.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);

		pwd.requestFocus();
		pwd.setText("new1");
		type(client, KeyEvent.KEYCODE_ENTER);
		// Encrypting the same text again must give exactly what the client posted, since the
		// awaited event string contains the whole value.
		String sent = TextEncryption.encrypt("new1", true);
		assertTrue(sent.startsWith("&#x1B;"));
		Sessions.waitForScreen(client, "enter txtPwd " + sent);
		// A second server without encrypted fields: the same typed password must now be posted as
		// plain text.
		server.close();

		server = new TerminalServer(0);
		Forms.serveAgain(server, event -> form(event, new El("G2TEXTBOX").set("n", "txtPwd").set("type", "Password").set("cp", "1")));
		EClientActivity plain = Forms.open(server, "Input");
		EditText clear = (EditText) Sessions.control(plain, "txtPwd").getView();
		clear.requestFocus();
		clear.setText("new1");
		type(plain, KeyEvent.KEYCODE_ENTER);
		Sessions.waitForScreen(plain, "enter txtPwd new1");
	}

	@Test
	public void numberBoxesTakeSignedDecimalsWithTheSeparatorOfTheSettings() throws Exception {
		RegionalSettings regional = new RegionalSettings(RuntimeEnvironment.getApplication());
		// Overrides the system separator with a comma, so the number box accepts and posts comma
		// decimals whatever the device locale.
		regional.setBoolean("preferences_decimal_separator_override_system_default", true, true);
		regional.setString("preferences_decimal_separator_value", ",", true);
		Forms.serveAgain(server, event -> form(event,
				new El("G2TEXTBOX").set("n", "txtQty").set("type", "Float").set("dec", "2").set("txt", "1,5"),
				new El("G2TEXTBOX").set("n", "txtCount").set("type", "Integer").set("txt", "7"),
				new El("G2BUTTON").set("n", "btnOk").set("txt", "OK")));
		EClientActivity client = Forms.open(server, "Input");
		EditText qty = (EditText) Sessions.control(client, "txtQty").getView();
		assertEquals("1,5", qty.getText().toString());
		// The Integer box gets the plain number input type, with no signed or decimal flag set.
		assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) Sessions.control(client, "txtCount").getView()).getInputType());

		qty.requestFocus();
		qty.setText("");
		// The listener refuses the letter A, the second minus (a minus is allowed only first), the
		// period (not the set separator) and the final 5 (a third decimal where dec is 2). So the
		// box holds -12,34.
		type(client, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_COMMA,
				KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5);
		assertEquals("-12,34", qty.getText().toString());
		Sessions.control(client, "btnOk").getView().performClick();
		TerminalServer.Post post = Forms.event(server);
		assertEquals("-12,34", post.property("txtQty", "txt"));
		// Only the edited box is expected to carry its text; the untouched Integer box posts an
		// empty txt.
		assertEquals("", post.property("txtCount", "txt"));
	}

	@Test
	public void signedNumberRules() {
		// With separator '.' and two decimals, a lone minus passes so typing can start with it. A
		// third decimal, a minus after digits or the other separator fails.
		SignedNumberKeyListener two = new SignedNumberKeyListener('.', 2);
		assertTrue(two.pattern.matcher("-").matches());
		assertTrue(two.pattern.matcher("-0.12").matches());
		assertFalse(two.pattern.matcher("0.123").matches());
		assertFalse(two.pattern.matcher("1-").matches());
		assertFalse(two.pattern.matcher("1,5").matches());
		// With zero decimals no separator is allowed, not even a trailing one.
		SignedNumberKeyListener whole = new SignedNumberKeyListener(',', 0);
		assertTrue(whole.pattern.matcher("-123").matches());
		assertFalse(whole.pattern.matcher("1,").matches());
		// With -1 the count of decimals is capped at 20: the 20-digit fraction matches and the
		// 21-digit one does not.
		SignedNumberKeyListener any = new SignedNumberKeyListener(',', -1);
		assertTrue(any.pattern.matcher("1,12345678901234567890").matches());
		assertFalse(any.pattern.matcher("1,123456789012345678901").matches());
	}

	@Test
	public void datePickerPostsPlainDigitsWhateverTheLocale() throws Exception {
		Locale device = Locale.getDefault();
		// A locale that formats numbers with non-Latin digits. The posted date must still be ASCII
		// digits, and finally restores the default so later tests see the device locale.
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
		try {
			Forms.serveAgain(server, event -> form(event, new El("G2DATEPICKER").set("n", "date").set("txt", "20240131").set("cp", "1")));
			EClientActivity client = Forms.open(server, "Input");
			Forms.control(client, "date", DateField.class).input.requestFocus();
			type(client, KeyEvent.KEYCODE_ENTER);
			Sessions.waitForScreen(client, "enter date 20240131");
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void datePickerPostsTheChosenDateAndEnter() throws Exception {
		Forms.serveAgain(server, event -> form(event,
				new El("G2DATEPICKER").set("n", "date").set("txt", "20240131").set("cp", "1"),
				new El("G2DATEPICKER").set("n", "dateLong").set("txt", "2023-12-24T00:00:00"),
				new El("G2DATEPICKER").set("n", "dateShort").set("txt", "230704"),
				new El("G2DATEPICKER").set("n", "dateNone").set("txt", "00010101"),
				new El("G2DATEPICKER").set("n", "dateBad").set("txt", "2023-xx-01")));
		EClientActivity client = Forms.open(server, "Input");
		DateField date = Forms.control(client, "date", DateField.class);
		// The field shows the date with dashes, while getLabel keeps the server's eight-digit
		// form.
		assertEquals("2024-01-31", date.input.getText().toString());
		assertEquals("20240131", date.getLabel());
		// A date-time text keeps only its date part, and a six-digit text is read with a two-digit
		// year. The dateNone value and unparseable text both show empty.
		assertEquals("2023-12-24", Sessions.text(client, "dateLong"));
		assertEquals("2023-07-04", Sessions.text(client, "dateShort"));
		assertEquals("", Sessions.text(client, "dateNone"));
		assertEquals("", Sessions.text(client, "dateBad"));

		long now = SystemClock.uptimeMillis();
		// A touch on the field opens the picker dialog, which ShadowDialog then returns.
		date.input.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		// DatePicker months count from 0, so month index 4 is posted as 05, and day 9 is padded to
		// 09.
		picker.updateDate(2024, 4, 9);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming a date posts a change event at once, with the date both as the event value
		// and as the field's txt.
		TerminalServer.Post post = Forms.event(server);
		assertEquals("change", post.type);
		assertEquals("20240509", post.value);
		assertEquals("20240509", post.property("date", "txt"));
		Sessions.waitForScreen(client, "change date 20240509");

		// Looked up again because the server served a new form after the change event.
		DateField again = Forms.control(client, "date", DateField.class);
		again.input.requestFocus();
		// Text typed with dashes is posted as eight plain digits when Enter is pressed.
		again.input.setText("2024-02-29");
		type(client, KeyEvent.KEYCODE_ENTER);
		Sessions.waitForScreen(client, "enter date 20240229");

		DateField cleared = Forms.control(client, "date", DateField.class);
		cleared.dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		// The main looper is idled so the dialog has shown and the click's work has run. The
		// neutral button then clears both the shown text and the label.
		cleared.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", cleared.input.getText().toString());
		assertEquals("", cleared.getLabel());
	}
}
