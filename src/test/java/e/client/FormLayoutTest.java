/*
 * Serves one form per test from a local TerminalServer, logs a client in with Forms.open, then
 * reads the Android views the client built for named controls. Each test builds its form as an El
 * tree and passes it to Forms.serve before opening, because open logs in and waits for the form it
 * names. The tests check text, colours, fonts, pixel positions, scrolling and focus. start creates
 * a server for every test, and stop ends the client session before closing that server, so each
 * test begins with a fresh login. The main-menu test changes screen qualifiers between two logins
 * on the same server.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.grid.ScrollGridLayout;
import app.model.Element2;
import app.ui2.ButtonBarGrid;
import app.ui2.CenteredScrollLayout;
import app.ui2.ScrollPanel;
import server.TerminalServer;
import server.TerminalServer.El;

/** Labels, containers, images and the form's own attributes, as a screen the server sends shows them. */
@RunWith(RobolectricTestRunner.class)
public class FormLayoutTest {
	/**
	 * A new server for every test, so a screens handler set by one test never reaches another.
	 */
	TerminalServer server;

	@Before
	public void start() throws Exception {
		server = new TerminalServer(0);
	}

	@After
	public void stop() throws Exception {
		// Ends the client session before closing the server; JUnit runs this even after a failed
		// test, so the next start finds nothing left open.
		Sessions.end();
		server.close();
	}

	/** A control with cp="1" makes the form visible, so it is not auto-posted. */
	static El label(String name, String text) {
		// Only the tag, name and text are set; callers chain further attributes such as cp, fc or
		// f onto the returned El.
		return new El("G2LABEL").set("n", name).set("txt", text);
	}

	@Test
	public void labelsShowTheirTextColoursAndFonts() throws Exception {
		// Colours are red;green;blue triples and fonts are family;size;style, so 255;0;0 must come
		// back as Color.RED and 18 as the text size; the G2UNKNOWN element must still give a
		// control whose text can be read.
		Forms.serve(server, new El("G2FORM").set("n", "Labels")
				.add(label("lblBold", "Pallet").set("cp", "1").set("fc", "255;0;0").set("bc", "0;0;255").set("f", "Arial;18;BOLD"))
				.add(label("lblLine", "Underlined").set("f", "Arial;-1;UNDERLINE"))
				.add(new El("G2UNKNOWN").set("n", "other").set("txt", "Shown as a label")));
		EClientActivity client = Forms.open(server, "Labels");

		TextView bold = (TextView) Sessions.control(client, "lblBold").getView();
		assertEquals("Pallet", bold.getText().toString());
		assertEquals(Color.RED, bold.getCurrentTextColor());
		// The cast holds only if the bc colour was set as a plain ColorDrawable background.
		assertEquals(Color.BLUE, ((ColorDrawable) bold.getBackground()).getColor());
		assertEquals(18f, bold.getTextSize(), 0.01f);
		assertEquals(Typeface.BOLD, bold.getTypeface().getStyle());
		TextView line = (TextView) Sessions.control(client, "lblLine").getView();
		assertEquals(1, ((Spanned) line.getText()).getSpans(0, line.length(), UnderlineSpan.class).length);
		// The -1 size in the font gives no size of its own, and the label ends up at 14.
		assertEquals(14f, line.getTextSize(), 0.01f);
		assertEquals("Shown as a label", Sessions.text(client, "other"));
		// isShown is true only when the view and all its ancestors are visible, so this checks the
		// whole form is on screen.
		assertTrue(bold.isShown() && line.isShown());
	}

	@Test
	public void mainMenuShowsItsButtonsInTheColumnsThatFit() throws Exception {
		El form = new El("G2FORM").set("n", "StateMainMenu");
		for (int i = 0; i < 5; i++) {
			form.add(new El("G2BUTTON").set("n", "btn" + i).set("txt", "Task " + i).set("cp", "1"));
		}
		Forms.serve(server, form);
		// a wide screen has room for four columns: five buttons take two rows of them
		RuntimeEnvironment.setQualifiers("w1178dp-h480dp-land");
		EClientActivity client = Forms.open(server, "StateMainMenu");
		// A StateMainMenu form is drawn by a CenteredScrollLayout whose content is a
		// ButtonBarGrid; columns and rows are set only once that grid has measured, hence the
		// wait.
		CenteredScrollLayout menu = (CenteredScrollLayout) ((Element2) client.clientLayout.screenView.screen).getView();
		Sessions.waitFor("measured", () -> menu.content.measured);
		assertEquals(5, menu.content.getChildCount());
		assertEquals(4, menu.content.columns);
		// Five buttons in four columns need ceil(5 / 4) = 2 rows.
		assertEquals(2, menu.content.rows);
		// The click is posted and answered with the echo form, whose text must name a dubbleclick
		// on btn4.
		Sessions.viewWithText(menu, "Task 4").performClick();
		Sessions.waitForScreen(client, "dubbleclick btn4");
		// Ends this session so the second open logs in again under the narrow qualifiers; the
		// server and its served form stay in place.
		Sessions.end();

		// a screen narrower than one button still shows one column
		RuntimeEnvironment.setQualifiers("w200dp-h400dp-port");
		ButtonBarGrid narrow = ((CenteredScrollLayout) ((Element2) Forms.open(server, "StateMainMenu").clientLayout.screenView.screen).getView()).content;
		Sessions.waitFor("measured", () -> narrow.measured);
		assertEquals(1, narrow.columns);
		// One column gives one row per button, so 5 rows.
		assertEquals(5, narrow.rows);
	}

	@Test
	public void containersPlaceTheirControlsInColumnsAndScroll() throws Exception {
		// 30% asks for a scroll area three tenths of the display height, and twelve row containers
		// make the content overflow it.
		El scrolled = new El("G2CONTAINER").set("n", "list").set("scrolly", "30%");
		for (int i = 0; i < 12; i++) {
			scrolled.add(new El("G2CONTAINER").set("n", "row" + i).add(label("lblRow" + i, "Row " + i)));
		}
		Forms.serve(server, new El("G2FORM").set("n", "Containers")
				.add(new El("G2CONTAINER").set("n", "pair").set("columns", "2").set("hmargin", "8").set("vmargin", "5")
						.add(label("lblLeft", "Left").set("cp", "1")).add(label("lblRight", "Right")))
				.add(scrolled)
				.add(new El("G2IMG").set("n", "logo").set("img", "$Logo")));
		EClientActivity client = Forms.open(server, "Containers");

		View left = Sessions.control(client, "lblLeft").getView();
		View right = Sessions.control(client, "lblRight").getView();
		// hmargin 8 and vmargin 5 are the first cell's pixel offset inside the pair container;
		// with two columns both labels share one row.
		assertEquals(8, left.getLeft());
		assertEquals(5, left.getTop());
		assertEquals(left.getTop(), right.getTop());
		assertTrue(right.getLeft() >= left.getRight());

		ScrollPanel panel = (ScrollPanel) ((ScrollGridLayout) Sessions.control(client, "list")).getView();
		ScrollView scroll = panel.scrollView;
		// On an 800 px high display this expects round(800 * 0.3) = 240 px.
		assertEquals(Math.round(client.getResources().getDisplayMetrics().heightPixels * 0.3f), scroll.getHeight());
		assertEquals(12, panel.content.getChildCount());
		View last = Sessions.control(client, "lblRow11").getView();
		// Each row container becomes one child of the panel content, and its label sits directly
		// inside it.
		assertTrue(last.getParent() == panel.content.getChildAt(11));
		assertTrue(scroll.canScrollVertically(1));
		// Scrolling far past the content clamps at the bottom, after which no further downward
		// scroll is possible.
		scroll.scrollTo(0, 10000);
		assertFalse(scroll.canScrollVertically(1));

		ImageView logo = (ImageView) Sessions.control(client, "logo").getView();
		assertEquals(40, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
		assertEquals(20, logo.getHeight());
	}

	@Test
	public void scrolledContainersPlaceTheirCellsInRowsAndColumns() throws Exception {
		// Seven cells in three columns give three rows: cells 0 to 2, 3 to 5, and 6 alone.
		El cells = new El("G2CONTAINER").set("n", "cells").set("scrolly", "50%").set("columns", "3");
		El fitted = new El("G2CONTAINER").set("n", "fitted").set("scrolly", "50%").set("columns", "3");
		for (int i = 0; i < 7; i++) {
			// the third column is right-aligned, and the second cell twice as tall as the others
			El cell = new El("G2CONTAINER").set("n", "cell" + i).set("hAlign", i % 3 == 2 ? "Right" : "None")
					.add(label("lbl" + i, "Cell " + i).set("cp", "1"));
			// Cell 1 gets a second label, which makes it the tallest cell of the first row.
			cells.add(i == 1 ? cell.add(label("lblMore", "More")) : cell);
			// Only three fitted cells, so the fitted container has a single row.
			if (i < 3) {
				fitted.add(new El("G2CONTAINER").set("n", "fitted" + i).add(label("lblFitted" + i, "Cell " + i)));
			}
		}
		// the wide label below widens the first column, the second is as wide as its container needs
		Forms.serve(server, new El("G2FORM").set("n", "Cells").set("columns", "2").add(cells).add(fitted)
				.add(label("lblWide", "A label much wider than the three columns of cells above it")));
		EClientActivity client = Forms.open(server, "Cells");

		View[] cell = new View[7];
		for (int i = 0; i < 7; i++) {
			cell[i] = Sessions.control(client, "cell" + i).getView();
		}
		// Cells 0 and 2 share the first row's top; the second row starts at cell 1's bottom
		// because cell 1 sets that row's height.
		assertEquals(cell[0].getTop(), cell[2].getTop());
		assertEquals(cell[1].getBottom(), cell[3].getTop());
		assertEquals(cell[3].getTop(), cell[5].getTop());
		// Cell 6 starts where the second row ends.
		assertEquals(cell[3].getBottom(), cell[6].getTop());
		ScrollPanel panel = (ScrollPanel) Sessions.control(client, "cells").getView();
		// The content is exactly as tall as its three rows, with nothing below cell 6.
		assertEquals(cell[6].getBottom(), panel.content.getHeight());
		// the right-aligned column ends 12 px before the layout's right edge
		assertEquals(panel.content.getWidth() - 12, cell[5].getRight());
		ScrollPanel narrow = (ScrollPanel) Sessions.control(client, "fitted").getView();
		// The fitted container's third cell must not extend past its own content, so its columns
		// are not stretched to the wide label's width.
		assertTrue(Sessions.control(client, "fitted2").getView().getRight() <= narrow.content.getWidth());
	}

	@Test
	public void formFocusFillLayoutAndFocusPostedWhenMoved() throws Exception {
		// layout fill stretches the container to the form's edges less the margins, and focus
		// names the control that starts focused.
		Forms.serve(server, new El("G2FORM").set("n", "Fill").set("layout", "fill").set("hmargin", "10").set("vmargin", "6").set("focus", "txtB")
				.add(new El("G2CONTAINER").set("n", "all").set("columns", "1")
						.add(new El("G2TEXTBOX").set("n", "txtA").set("txt", "a").set("cp", "1"))
						.add(new El("G2TEXTBOX").set("n", "txtB").set("txt", "b"))
						.add(new El("G2BUTTON").set("n", "btnGo").set("txt", "Go"))));
		EClientActivity client = Forms.open(server, "Fill");

		View all = Sessions.control(client, "all").getView();
		View form = client.clientLayout.screenView.screen.getView();
		assertEquals(10, all.getLeft());
		assertEquals(6, all.getTop());
		// With hmargin 10 and vmargin 6 the container spans from (10, 6) to (form width - 10, form
		// height - 6).
		assertEquals(form.getWidth() - 10, all.getRight());
		assertEquals(form.getHeight() - 6, all.getBottom());
		EditText a = (EditText) Sessions.control(client, "txtA").getView();
		EditText b = (EditText) Sessions.control(client, "txtB").getView();
		// txtB has focus although txtA comes first, because the form's focus attribute names it.
		assertTrue(b.hasFocus());

		// Moving focus before the click changes what the post reports as the form's focus.
		a.requestFocus();
		Sessions.control(client, "btnGo").getView().performClick();
		TerminalServer.Post post = Forms.event(server);
		assertEquals("txtA", post.property("Fill", "focus"));
		// txtA's txt property in the post is expected to be empty.
		assertEquals("", post.property("txtA", "txt"));
	}
}
