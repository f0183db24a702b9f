/*
 * Tests grid controls in both the canvas GridView2 and the list GridWidget, served through one
 * GridScreens handler. show puts the G2GRID into that handler, logs in and returns the grid
 * control cast to whatever type the caller assigns it to. ok clicks OK, waits until the post
 * counter has moved by one and a new screen object is shown, and returns the last post. The tests
 * check column widths against measured text, filter results, regional number formats and what gets
 * posted. start sets up a server for every test, and stop ends the session before closing it.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.grid.GridRow;
import app.grid.GridView2;
import app.grid.GridWidget;
import app.grid.RowData;
import app.layout.XmlUtils;
import app.settings2.RegionalSettings;
import app.ui.input.NameValueTagView;
import e.client.SessionGridTest.GridScreens;
import e.client.g2.views.ClassicGridDataView;
import server.TerminalServer;
import server.TerminalServer.El;

import static e.client.SessionGridTest.col;
import static e.client.SessionGridTest.row;

/** The rules the grids rest on: column sizes, filters, number formats, the posted state. */
@RunWith(RobolectricTestRunner.class)
public class GridRulesTest {
	TerminalServer server;
	/**
	 * Shared by every call in a test; its grid, posts and last fields are set and read directly.
	 */
	final GridScreens screens = new GridScreens();
	EClientActivity client;

	@Before
	public void start() throws Exception {
		server = new TerminalServer(0);
		// Set before any login, so the first screen already comes from GridScreens.
		server.screens = screens;
	}

	@After
	public void stop() throws Exception {
		Sessions.end();
		server.close();
	}

	/** Logs in on a form with the grid. */
	<T> T show(El grid) throws Exception {
		screens.grid = grid;
		client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome");
		@SuppressWarnings("unchecked")
		T control = (T) Sessions.control(client, "grdItems");
		return control;
	}

	/** Presses OK, waits for the next screen and returns what the server received. */
	TerminalServer.Post ok() {
		// The counter and the shown screen are read before the click, so the wait can tell the
		// reply from the current screen.
		int before = screens.posts;
		Object shown = client.clientLayout.screenView.screen;
		Sessions.control(client, "btnOk").getView().performClick();
		// The counter proves the post arrived, and the changed screen object proves the reply is
		// shown.
		Sessions.waitFor("next screen", () -> screens.posts == before + 1 && client.clientLayout.screenView.screen != shown);
		return screens.last;
	}

	static List<String> texts(List<RowData> rows, int column) {
		List<String> texts = new ArrayList<>();
		for (RowData row : rows) {
			texts.add(row.values.get(column));
		}
		return texts;
	}

	@Test
	public void canvasColumnsFitTheirWidestTextIconOrBoxAndTheLastFillsTheScreen() throws Exception {
		String longNote = "a note far longer than the thirty character limit";
		// One styled row gives the grid an icon column, and the long note is there to test the
		// 30-character cut.
		GridView2 grid = show(new El("G2GRID").set("n", "grdItems").set("displayMode", "GRID").set("selmode", "multi")
				.add(new El("style").set("n", "stock").set("img", "Pallet.png"))
				.add(col("item", "Item")).add(col("icon", "")).add(col("note", "Remark"))
				.add(row(0, "Apples", "", "short").set("st", "stock")).add(row(1, "Pears", "", longNote)));
		ClassicGridDataView data = grid.dataView;
		Paint header = new Paint(Paint.ANTI_ALIAS_FLAG);
		header.setTextSize(data.headerFontSize);
		int padding = data.cellPadding;

		// Five widths for three columns: a leading 32 dp column, the three declared columns, and a
		// last filler column.
		assertEquals(5, data.columnWidths.size());
		assertEquals(XmlUtils.dpToPx(32), (int) data.columnWidths.get(0));
		// The item column fits the wider of its header, measured with the header paint, and its
		// widest cell.
		assertEquals(Math.max(data.measureTextWidth("Item", header), data.measureTextWidth("Apples", data.textPaint)), (int) data.columnWidths.get(1));
		assertEquals(XmlUtils.dpToPx(32), (int) data.columnWidths.get(2));
		assertEquals(data.measureTextWidth(longNote.substring(0, 30) + "...", data.textPaint), (int) data.columnWidths.get(3));
		assertEquals(data.measureTextWidth(longNote, data.textPaint), (int) data.columnWidths.get(3));
		int others = 0;
		for (int i = 0; i < 4; i++) {
			// Each of the first four columns uses its width, two paddings and 36: with padding 4
			// and a width of 100 that is 100 + 8 + 36 = 144, and the filler gets the rest of the
			// screen width.
			others += data.columnWidths.get(i) + 2 * padding + 36;
		}
		assertEquals(data.initScreenWidth - others, (int) data.columnWidths.get(4));
		int total = 0;
		for (int width : data.columnWidths) {
			total += width + 2 * padding;
		}
		// The header's measured width adds each column and its two paddings, without the 36.
		assertEquals(total, grid.headerDataView.measuredWidth);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void canvasIconColumnTakesTheWidestStyleIconAndRowsMayNameNoStyle() throws Exception {
		// $Logo is 40 dp wide and Pallet.png 32 dp.
		GridView2 grid = show(new El("G2GRID").set("n", "grdItems").set("displayMode", "GRID")
				.add(new El("style").set("n", "logo").set("img", "$Logo")).add(new El("style").set("n", "stock").set("img", "Pallet.png"))
				.add(col("icon", "")).add(col("item", "Item"))
				.add(row(0, "", "Apples").set("st", "stock")).add(row(1, "", "Pears").set("st", "unknown")));
		// The widest declared style sets the column even though no row uses logo, and a row naming
		// an unknown style still shows.
		assertEquals(XmlUtils.dpToPx(40), (int) grid.dataView.columnWidths.get(0));
	}

	@Test
	public void listRowsIndentByTheirLevelAlsoInARecycledView() throws Exception {
		GridWidget grid = show(new El("G2GRID").set("n", "grdItems").add(col("item", "Item"))
				.add(row(0, "Depot")).add(row(1, "Shelf").set("lvl", "2")));
		ListView list = grid.listView;
		View depot = list.getAdapter().getView(0, null, list);
		int shelf = list.getAdapter().getView(1, null, list).getPaddingLeft();
		assertTrue(shelf > depot.getPaddingLeft());
		// Row 1 at lvl 2 is indented further, and passing row 0's view as convertView checks that
		// the padding is set again on reuse rather than kept from row 0.
		assertEquals(shelf, list.getAdapter().getView(1, depot, list).getPaddingLeft());
	}

	@Test
	public void canvasFiltersKeepTheHeaderAndEveryColumnFilterMustMatch() throws Exception {
		// loc starts with the filter b, and the code column has a blank header.
		GridView2 grid = show(new El("G2GRID").set("n", "grdItems").set("displayMode", "GRID").set("showfilter", "true")
				.add(col("item", "Item")).add(col("loc", "Location").set("filter", "b")).add(col("code", " "))
				.add(row(0, "Apples", "A-01", "x1")).add(row(1, "Pears", "B-02", "x2")).add(row(2, "Bananas", "B-03", "x3")));
		// Two menu entries for three columns show that the blank-headed column gets no filter.
		assertEquals(2, grid.filterMenu.getMenu().size());
		assertEquals(1, grid.filterContainer.getChildCount());
		// The header row stays first with rowIndex -1, and b matches B-02 and B-03 with case
		// ignored.
		assertEquals(List.of("Item", "Pears", "Bananas"), texts(grid.dataView.getRows(), 0));
		assertEquals(-1, grid.dataView.getRows().get(0).rowIndex);

		// The global filter also searches the code column, with case ignored, so X3 finds x3.
		grid.globalFilter.setText("X3");
		assertEquals(List.of("Item", "Bananas"), texts(grid.dataView.getRows(), 0));
		grid.globalFilter.setText("");
		((NameValueTagView) grid.filters.get(0)).valueView.setText("AN");
		assertEquals(List.of("Item", "Bananas"), texts(grid.dataView.getRows(), 0));
		((NameValueTagView) grid.filters.get(1)).valueView.setText("");
		// With location cleared, AN alone still matches only Bananas.
		assertEquals(List.of("Item", "Bananas"), texts(grid.dataView.getRows(), 0));
		((NameValueTagView) grid.filters.get(0)).valueView.setText("");
		// With every filter empty, all rows return behind the header.
		assertEquals(List.of("Item", "Apples", "Pears", "Bananas"), texts(grid.dataView.getRows(), 0));
	}

	@Test
	public void listFiltersSkipThePictureColumnAndEveryColumnFilterMustMatch() throws Exception {
		int closed;
		// Binds a loopback socket to get a free port and closes it, so the picture URLs point at a
		// port where nothing listens.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		String picture = "http://localhost:" + closed + "/apples.png";
		GridWidget grid = show(new El("G2GRID").set("n", "grdItems").set("showfilter", "true")
				.add(col("item", "Item")).add(col("loc", "Location")).add(col("pic", "").set("type", "System.Drawing.Image"))
				.add(row(0, "Apples", "A-01", picture)).add(row(1, "Pears", "B-02", picture)).add(row(2, "Plums", "b-03", picture)));
		SessionGridTest.rows(grid, 3);
		grid.globalFilter.setText("png");
		// png occurs only in the picture column, which the global filter skips, so no row matches.
		SessionGridTest.rows(grid, 0);
		grid.globalFilter.setText("");
		SessionGridTest.rows(grid, 3);
		((NameValueTagView) grid.filterFields.get(0)).valueView.setText("P");
		((NameValueTagView) grid.filterFields.get(1)).valueView.setText("B-");
		// P with B- keeps Pears and Plums, b-03 matching B- with case ignored; Apples fails on its
		// location.
		SessionGridTest.rows(grid, 2);
		NameValueTagView item = (NameValueTagView) grid.filterFields.get(0);
		item.valueView.setText("pl");
		// pl also matches Apples, but its location still fails B-, leaving Plums.
		SessionGridTest.rows(grid, 1);
		assertEquals("Plums", ((GridRow) grid.adapter.getItem(0)).cells.get(0));
		// Enter in a filter taps the first row left.
		item.valueView.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The tap posts 2, Plums' row in the served data, not its position 0 in the filtered list.
		Sessions.waitForScreen(client, "click grdItems 2");
		// Each column filter is posted under the column name followed by filter.
		assertEquals("pl", screens.last.property("grdItems", "itemfilter"));
		assertEquals("B-", screens.last.property("grdItems", "locfilter"));
	}

	@Test
	public void numbersShowWithTheRegionalSeparatorsAndEditWithoutGrouping() throws Exception {
		RegionalSettings regional = new RegionalSettings(RuntimeEnvironment.getApplication());
		// Overrides the system separators with a comma for decimals and a dot for grouping.
		regional.setBoolean("preferences_decimal_separator_override_system_default", true, true);
		regional.setString("preferences_decimal_separator_value", ",", true);
		regional.setString("preferences_group_separator_value", ".", true);
		El grid = new El("G2GRID").set("n", "grdItems").set("displayMode", "GRID")
				.add(col("two", "Two").set("type", "System.Double").set("dec", "2"))
				.add(col("none", "None").set("type", "System.Double").set("dec", "0"))
				.add(col("any", "Any").set("type", "System.Double"))
				.add(row(0, "1250.5", "1234567", "0.125")).add(row(1, "2,5", "7", "abc"));
		GridView2 canvas = show(grid);
		// dec 2 shows two decimals with grouping, and the row text 2,5 also comes out as 2,50.
		assertEquals(List.of("Two", "1.250,50", "2,50"), texts(canvas.dataView.getRows(), 0));
		assertEquals(List.of("None", "1.234.567", "7"), texts(canvas.dataView.getRows(), 1));
		// Without dec, the value keeps its own decimals, and text that is no number shows as 0.
		assertEquals(List.of("Any", "0,125", "0"), texts(canvas.dataView.getRows(), 2));

		// The same grid is served again as a list for the screen after the OK post.
		screens.grid = grid.set("displayMode", "LIST");
		ok();
		GridWidget list = (GridWidget) Sessions.control(client, "grdItems");
		// The list cells show the same formatted texts as the canvas.
		assertEquals(List.of("1.250,50", "1.234.567", "0,125"), ((GridRow) list.adapter.getItem(0)).cells);
	}

	@Test
	public void anUntouchedGridPostsNoStateAndEnterInTheCanvasFilterTapsTheHeaderRowAsRowZero() throws Exception {
		GridView2 grid = show(SessionGridTest.items().set("displayMode", "GRID").set("showfilter", "true").set("scrolly", "0"));
		TerminalServer.Post post = ok();
		// Nothing was touched, so the post has no grdItems entry and the focus map is null.
		assertFalse(post.controls.containsKey("grdItems"));
		assertNull(grid.createFocusMap());

		GridView2 again = (GridView2) Sessions.control(client, "grdItems");
		// The reply brings a new grid control, so it is fetched again; Enter in its global filter
		// taps the header row, posted as row 0.
		again.globalFilter.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Sessions.waitForScreen(client, "click grdItems 0");
		// That tap still posts no grid state.
		assertFalse(screens.last.controls.containsKey("grdItems"));
	}
}
