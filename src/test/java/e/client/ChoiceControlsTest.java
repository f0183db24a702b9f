/*
 * Checks that check boxes and drop-downs post a change event when the user alters them, and which
 * values they report with a later event. The served form is rebuilt after every post, and its
 * content depends on the event, so the state the server sends back differs from the first screen.
 * After a change, the test waits for the label naming it before reading the controls again.
 * Forms.event then gives the next post the server received, including each control's properties.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.TerminalServer;
import server.TerminalServer.El;

/** Check boxes and drop-downs: their change events and the states posted with the next event. */
@RunWith(RobolectricTestRunner.class)
public class ChoiceControlsTest {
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

	@Test
	public void checkBoxesPostChangeAndTheirState() throws Exception {
		// chkDone arrives checked only on the first screen, whose event is empty; after any post
		// the server sends it unchecked.
		Forms.serveAgain(server, event -> TextInputTest.form(event,
				new El("G2CHECKBOX").set("n", "chkDone").set("txt", "Done").set("chk", event.isEmpty() ? "1" : "0").set("cp", "1"),
				new El("G2CHECKBOX").set("n", "chkQuiet").set("txt", "Quiet"),
				new El("G2BUTTON").set("n", "btnOk").set("txt", "OK")));
		EClientActivity client = Forms.open(server, "Input");
		CheckBox done = (CheckBox) Sessions.control(client, "chkDone").getView();
		assertTrue(done.isChecked());
		assertEquals("Done", done.getText().toString());

		done.performClick();
		TerminalServer.Post post = Forms.event(server);
		assertEquals("change", post.type);
		// Unchecking posts the value 0, and the control's chk property matches it.
		assertEquals("0", post.value);
		assertEquals("0", post.property("chkDone", "chk"));
		Sessions.waitForScreen(client, "change chkDone 0");
		CheckBox again = (CheckBox) Sessions.control(client, "chkDone").getView();
		assertFalse(again.isChecked());
		again.performClick();
		Sessions.waitForScreen(client, "change chkDone 1");
		// Drops the posts so far, so Forms.event returns the button's post.
		server.received.clear();

		((CheckBox) Sessions.control(client, "chkQuiet").getView()).performClick();
		Sessions.control(client, "btnOk").getView().performClick();
		post = Forms.event(server);
		assertEquals("btnOk", post.name);
		assertEquals("1", post.property("chkQuiet", "chk"));
		// chkQuiet was clicked on this screen and reports 1, while chkDone, untouched since the
		// screen arrived, reports an empty value.
		assertEquals("", post.property("chkDone", "chk"));
	}

	@Test
	public void dropDownsPostChangeAndTheSelectedRow() throws Exception {
		Forms.serveAgain(server, event -> TextInputTest.form(event,
				new El("G2DROPDOWN").set("n", "ddZone").set("cp", "1").add(new El("rows").set("selr", "-1")
						.add(new El("r").text("Gate A")).add(new El("r").text("Gate B"))),
				new El("G2DROPDOWN").set("n", "ddDock").add(new El("rows").set("selr", "1")
						.add(new El("r").text("1")).add(new El("r").text("2")).add(new El("r").text("3"))),
				new El("G2BUTTON").set("n", "btnOk").set("txt", "OK")));
		EClientActivity client = Forms.open(server, "Input");
		Spinner zone = (Spinner) Sessions.control(client, "ddZone").getView();
		// With selr -1 the list gets a "(Choose an item)" entry at position 0 in front of the two
		// rows, so the count is 3.
		assertEquals(3, zone.getCount());
		assertEquals("(Choose an item)", zone.getSelectedItem());
		assertEquals("Gate B", zone.getItemAtPosition(2));
		assertEquals(1, ((Spinner) Sessions.control(client, "ddDock").getView()).getSelectedItemPosition());

		zone.setSelection(2);
		// Idling the looper delivers the selection listener that posts the change.
		shadowOf(Looper.getMainLooper()).idle();
		TerminalServer.Post post = Forms.event(server);
		assertEquals("change", post.type);
		assertEquals("ddZone", post.name);
		// Position 2 is the second row, and it is reported as selr 1 because the placeholder is
		// not a row.
		assertEquals("1", post.property("ddZone", "selr"));
		Sessions.waitForScreen(client, "change ddZone");

		((Spinner) Sessions.control(client, "ddDock").getView()).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		Sessions.control(client, "btnOk").getView().performClick();
		post = Forms.event(server);
		assertEquals("btnOk", post.name);
		// ddDock was sent with a selected row, so it has no placeholder, and position 0 is
		// reported as selr 0.
		assertEquals("0", post.property("ddDock", "selr"));
		assertEquals("", post.property("ddZone", "selr"));
	}
}
