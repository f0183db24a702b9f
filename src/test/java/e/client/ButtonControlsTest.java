/*
 * Checks how the client renders the server's button-like controls and what each posts when used.
 * One form builder puts plain, disabled and image buttons, button-bar entries, menu items, a
 * function button and a state command on the same screen. Forms.serveAgain sends that form again
 * after every post, so a click can be confirmed by waiting for the label naming it. The vertical
 * bar test builds its own overflowing bar in landscape and checks the arrow scrolling with two
 * helpers: adjacent picks a button and tap presses an arrow.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.consafelogistics.x2client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.grid.MenuButton;
import app.grid.FormPanel;
import e.client.view.buttonbar.ButtonBarViewVertical;
import server.TerminalServer;
import server.TerminalServer.El;

/** Buttons, image buttons, button-bar and menu entries, function buttons and state commands. */
@RunWith(RobolectricTestRunner.class)
public class ButtonControlsTest {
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

	static El form(String event) {
		// The same controls come back after every event, with only the label changing, so views
		// must be looked up again after each waitForScreen.
		return TextInputTest.form(event,
				new El("G2BUTTON").set("n", "btnOk").set("txt", "OK"),
				new El("G2BUTTON").set("n", "btnOff").set("txt", "Off").set("e", "0").set("img", "$Logo"),
				new El("G2BUTTON").set("n", "btnLogo").set("txt", "Logo").set("img", "$Logo"),
				new El("G2BUTTON").set("n", "btnPic").set("odi", "1").set("img", "$Logo"),
				new El("G2MENUCTRL").set("n", "mcNext").set("txt", "Next").set("img", "$Logo"),
				new El("G2MENUCTRL").set("n", "mcPlain").set("txt", "Plain"),
				new El("G2MENUCTRL").set("n", "mcGone").set("txt", "Gone").set("img", "gone.png"),
				new El("G2MenuItem").set("n", "miInfo").set("txt", "Info"),
				new El("G2MenuItem").set("n", "miOff").set("txt", "Unavailable").set("e", "0"),
				new El("G2FUNCBTN").set("n", "fbPrint").set("txt", "Print").set("functionKey", "F4"),
				new El("cmds").add(new El("G2STATECMD").set("n", "nextCmd").set("txt", "Next row")));
	}

	@Test
	public void buttonsPostTheirClicks() throws Exception {
		Forms.serveAgain(server, ButtonControlsTest::form);
		EClientActivity client = Forms.open(server, "Input");
		// An image the server does not have leaves the button its text's size.
		assertTrue(Sessions.control(client, "mcGone").getView().getHeight() > 0);

		Button ok = (Button) Sessions.control(client, "btnOk").getView();
		assertEquals("OK", ok.getText().toString());
		ok.performClick();
		Sessions.waitForScreen(client, "dubbleclick btnOk");

		Button off = (Button) Sessions.control(client, "btnOff").getView();
		assertFalse(off.isClickable());
		// A control sent with e="0" is neither clickable nor able to post.
		assertFalse(off.performClick());
		// The next screen takes the images from the cache: the disabled one still faded.
		assertEquals(70, ((BitmapDrawable) off.getCompoundDrawables()[1]).getAlpha());
		Button logo = (Button) Sessions.control(client, "btnLogo").getView();
		assertEquals(40, ((BitmapDrawable) logo.getCompoundDrawables()[1]).getBitmap().getWidth());
		ImageButton pic = (ImageButton) Sessions.control(client, "btnPic").getView();
		assertEquals(20, ((BitmapDrawable) pic.getDrawable()).getBitmap().getHeight());
		pic.performClick();
		Sessions.waitForScreen(client, "dubbleclick btnPic");
	}

	@Test
	public void menuControlsFillTheButtonBarAndTheMenu() throws Exception {
		// Binds F4 to the key code so the function button can be pressed from the keyboard.
		SessionWorkTest.functionKeys("F4;" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F4));
		Forms.serveAgain(server, ButtonControlsTest::form);
		EClientActivity client = Forms.open(server, "Input");

		View bar = client.findViewById(R.id.buttonBar);
		Button next = (Button) Sessions.viewWithText(bar, "Next");
		// The bar's button shows the very drawable the MenuButton holds, not a copy.
		assertSame(((MenuButton) Sessions.control(client, "mcNext")).image, next.getCompoundDrawables()[1]);
		Button plain = (Button) Sessions.viewWithText(bar, "Plain");
		BitmapDrawable defaultIcon = (BitmapDrawable) client.getDrawable(R.drawable.menu_item_default);
		// An entry without an image gets the default menu icon, compared by its pixels.
		assertTrue(((BitmapDrawable) plain.getCompoundDrawables()[1]).getBitmap().sameAs(defaultIcon.getBitmap()));
		assertEquals(2131231727, R.drawable.menu_item_default);
		next.performClick();
		Sessions.waitForScreen(client, "dubbleclick mcNext");

		Menu menu = shadowOf(client).getOptionsMenu();
		// The options menu holds the two G2MenuItem entries and the function button, indexed in
		// form order; the disabled item stays listed.
		assertEquals(3, menu.size());
		assertEquals("Info", menu.findItem(0).getTitle().toString());
		assertFalse(menu.findItem(1).isEnabled());
		assertEquals("Print", menu.findItem(2).getTitle().toString());
		client.onOptionsItemSelected(menu.findItem(0));
		Sessions.waitForScreen(client, "dubbleclick miInfo");

		SessionWorkTest.press(client, KeyEvent.KEYCODE_F4);
		Sessions.waitForScreen(client, "functionKey fbPrint F4");
		// The function key still leaves the form panel with its items.
		assertNotNull(((FormPanel) client.clientLayout.screenView.screen).getItems());
	}

	@Test
	@Config(qualifiers = "land")
	public void verticalButtonBarArrowsScrollToTheNextButton() throws Exception {
		El form = TextInputTest.form("");
		// Eight entries are enough to overflow the landscape bar, so both arrows become enabled.
		for (int i = 0; i < 8; i++) {
			form.add(new El("G2MENUCTRL").set("n", "mc" + i).set("txt", "Step " + i));
		}
		Forms.serve(server, form);
		EClientActivity client = Forms.open(server, "Input");
		ButtonBarViewVertical bar = client.findViewById(R.id.buttonBar);
		Sessions.waitFor("both scroll arrows", () -> bar.arrowEnabled[0] && bar.arrowEnabled[1]);

		View above = adjacent(bar, -1);
		tap(bar, bar.arrows[0].getBounds());
		// After a tap on the up arrow, the nearest button above the visible part lies fully inside
		// it.
		assertTrue(above.getTop() >= bar.getScrollY() && above.getBottom() <= bar.getScrollY() + bar.getHeight());

		View below = adjacent(bar, 1);
		tap(bar, bar.arrows[1].getBounds());
		assertTrue(below.getTop() >= bar.getScrollY() && below.getBottom() <= bar.getScrollY() + bar.getHeight());
	}

	/** The nearest button above (-1) or below (1) the shown part of the bar. */
	static View adjacent(ButtonBarViewVertical bar, int direction) {
		View found = null;
		// Walks the buttons top to bottom: for -1 each button above the view overwrites found, so
		// the last one, the nearest, is kept; for 1 the found == null check keeps the first one
		// below.
		for (int i = 0; i < bar.buttonBar.row.getChildCount(); i++) {
			View button = bar.buttonBar.row.getChildAt(i);
			if (direction < 0 && button.getTop() < bar.getScrollY()) {
				found = button;
			} else if (direction > 0 && found == null && button.getBottom() > bar.getScrollY() + bar.getHeight()) {
				found = button;
			}
		}
		return found;
	}

	/** A tap on the bar at the middle of the given bounds (content coordinates). */
	static void tap(View bar, Rect bounds) {
		long now = SystemClock.uptimeMillis();
		// The arrow bounds are in content coordinates, so the scroll offset is subtracted to get
		// the view coordinates that dispatchTouchEvent expects.
		int x = bounds.centerX() - bar.getScrollX();
		int y = bounds.centerY() - bar.getScrollY();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event 50 ms after the down makes a tap at the same point.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
