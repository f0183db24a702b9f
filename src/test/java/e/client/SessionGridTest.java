/*
 * Robolectric tests that log in to a TerminalServer whose every screen comes from GridScreens: a
 * label echoing the last posted event, one grid and an OK button. Each test sets screens.grid and
 * logs in. It then drives either the list grid (GridWidget) or the canvas grid (GridView2 with its
 * ClassicGridDataView) by taps, menus, filter chips or the row edit dialog. Finally it waits for
 * the label text naming the expected post and checks that post's grid properties. The grid El is
 * one shared object that reply and the tests change between posts, so each new screen shows the
 * updated grid.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.consafelogistics.x2client.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.grid.GridRow;
import app.grid.GridView2;
import app.grid.RowData;
import app.image.ResourceManager;
import app.layout.LayoutManager;
import app.ui2.CellView;
import app.util.TokenPair;
import server.FilesServer;
import app.grid.GridWidget;
import e.client.g2.views.ClassicGridDataView;
import app.ui.input.NameValueTagView;
import server.TerminalServer;
import server.TerminalServer.El;

/** Grids the stand-in server sends: what they show and what is posted back. */
@RunWith(RobolectricTestRunner.class)
public class SessionGridTest {
	/**
	 * Root of the img folder that pictureServer serves; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	TerminalServer server;
	/**
	 * Only pictureServer starts it, so it stays null in the other tests and stop checks it before
	 * closing.
	 */
	FilesServer files;
	/**
	 * Each test must set its grid before logging in, because the very first screen already
	 * includes it.
	 */
	final GridScreens screens = new GridScreens();

	@Before
	public void start() throws Exception {
		server = new TerminalServer(0);
		// From here on the server builds the first screen and every answer through screens.
		server.screens = screens;
	}

	@After
	public void stop() throws Exception {
		// Runs after failing tests too, so each test starts without a live session or open server.
		Sessions.end();
		server.close();
		if (files != null) {
			files.close();
		}
	}

	/** A form with the event label and one grid; every post answers with the same grid. */
	static final class GridScreens implements TerminalServer.Screens {
		/**
		 * Volatile because these fields are set while posts are answered and read by the test
		 * while it polls; reply also changes grid itself.
		 */
		volatile El grid;
		/**
		 * Set before the answering screen is built, so assertions read it only after waiting for
		 * that screen.
		 */
		volatile TerminalServer.Post last;
		/**
		 * Used where the label text alone cannot tell two posts apart, as when OK is pressed twice
		 * with the same event text.
		 */
		volatile int posts;

		@Override
		public String first(TerminalServer.Session session) {
			return form("Welcome");
		}

		@Override
		public String reply(TerminalServer.Session session, TerminalServer.Post post) {
			last = post;
			posts++;
			// The server keeps the grid's scroll positions as posted.
			for (String scroll : new String[] {"scrollx", "scrolly"}) {
				// Only non-empty values are copied, so a post without a scroll keeps the position
				// the grid already had; the list scroll test relies on this when its second post
				// sends an empty scrolly.
				if (!post.property("grdItems", scroll).isEmpty()) {
					grid.set(scroll, post.property("grdItems", scroll));
				}
			}
			// A tap on the second row posts type click, name grdItems and value 1, so the label
			// reads "click grdItems 1", while OK gives "dubbleclick btnOk"; waiting for that text
			// proves the post was answered.
			return form(post.type + " " + post.name + (post.value.isEmpty() ? "" : " " + post.value));
		}

		/**
		 * When set, every form carries a G2STATECMD named nextCmd; the test that sets it expects a
		 * row tap to post a click at once, while without it a tap only selects until OK is
		 * pressed.
		 */
		volatile boolean nextCmd;

		String form(String event) {
			// The same grid El is added every time, so changes made to it show on the next screen.
			El form = new El("G2FORM").set("n", "Main").set("txt", "Grid")
					.add(new El("G2LABEL").set("n", "lblEvent").set("txt", event)).add(grid)
					.add(new El("G2BUTTON").set("n", "btnOk").set("txt", "OK"));
			if (nextCmd) {
				form.add(new El("cmds").add(new El("G2STATECMD").set("n", "nextCmd")));
			}
			return form.toString();
		}
	}

	static El col(String name, String caption) {
		// The column name goes in attribute n, the caption as text.
		return new El("col").set("n", name).text(caption);
	}

	static El row(int ind, String... cells) {
		// ind is the row index that comes back as selr; cells follow column order.
		El r = new El("r").set("ind", Integer.toString(ind));
		for (String c : cells) {
			r.add(new El("c").text(c));
		}
		return r;
	}

	static El items() {
		// Filter tests depend on these values: "c-" matches only C-03 and "PL" matches Apples and
		// Plums, so matching ignores case.
		return new El("G2GRID").set("n", "grdItems")
				.add(col("item", "Item")).add(col("loc", "Location"))
				.add(row(0, "Apples", "A-01")).add(row(1, "Pears", "B-02")).add(row(2, "Plums", "C-03"));
	}

	/**
	 * Without nextCmd the tap posts nothing; the selected row only travels with the OK post as
	 * selr.
	 */
	@Test
	public void listGridRowTapSelectsAndTheNextEventCarriesIt() throws Exception {
		screens.grid = items();
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome");
		GridWidget grid = (GridWidget) Sessions.control(client, "grdItems");
		ListView list = grid.listView;
		// getView builds a row view for position 2 so performItemClick has a view to pass.
		View third = list.getAdapter().getView(2, null, list);
		list.performItemClick(third, 2, 2);
		Sessions.control(client, "btnOk").getView().performClick();
		Sessions.waitForScreen(client, "dubbleclick btnOk");
		assertEquals("2", screens.last.property("grdItems", "selr"));
	}

	/**
	 * The adapter holds one entry per data row, three and no header, and the tap alone posts click
	 * with the row index as value.
	 */
	@Test
	public void listGridRowTapPostsClick() throws Exception {
		screens.nextCmd = true;
		screens.grid = items();
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome");
		GridWidget grid = (GridWidget) Sessions.control(client, "grdItems");
		ListView list = grid.listView;
		assertEquals(3, list.getAdapter().getCount());
		View second = list.getAdapter().getView(1, null, list);
		assertNotNull(Sessions.viewWithText(second, "Pears"));
		list.performItemClick(second, 1, 1);
		Sessions.waitForScreen(client, "click grdItems 1");
		assertEquals("1", screens.last.property("grdItems", "selr"));
	}

	/** Picks a popup menu's item as a tap on it does. */
	static void pick(PopupMenu menu, int id) {
		// Checks that the click really showed this menu, then invokes its listener with the item
		// of that id.
		assertSame(menu, ShadowPopupMenu.getLatestPopupMenu());
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
	}

	static void rows(GridWidget grid, int count) {
		// Filtering is polled until the adapter exists and holds count entries, rather than
		// checked once.
		Sessions.waitFor(count + " rows", () -> grid.listView.getAdapter() != null && grid.listView.getAdapter().getCount() == count);
	}

	/**
	 * usrsort alone shows the sort button but not the filter button; sort item 2 is the Location
	 * column, and picking it posts columnclick with the column name loc.
	 */
	@Test
	public void listGridSortMenuPostsColumnClick() throws Exception {
		screens.grid = items().set("usrsort", "true");
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome");
		GridWidget grid = (GridWidget) Sessions.control(client, "grdItems");
		assertEquals(View.VISIBLE, grid.sortButton.getVisibility());
		assertEquals(View.GONE, grid.filterButton.getVisibility());
		grid.sortButton.performClick();
		assertEquals("Location", grid.sortMenu.getMenu().findItem(2).getTitle().toString());
		pick(grid.sortMenu, 2);
		Sessions.waitForScreen(client, "columnclick grdItems loc");
	}

	@Test
	public void listGridFilterChipsAndGlobalFilter() throws Exception {
		screens.grid = items().set("showfilter", "true");
		((El) screens.grid.children.get(1)).set("filter", "c-");
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome");
		GridWidget grid = (GridWidget) Sessions.control(client, "grdItems");
		rows(grid, 1);
		assertEquals(1, grid.filterContainer.getChildCount());
		NameValueTagView loc = (NameValueTagView) grid.filterContainer.getChildAt(0);
		assertEquals("Location", loc.getCaption());

		// Clearing the chip removes it, and all three rows return.
		loc.findViewById(R.id.nvtClearButton).performClick();
		assertEquals(0, grid.filterContainer.getChildCount());
		rows(grid, 3);

		grid.filterButton.performClick();
		// Filter item 1 adds a focused chip tagged with the column name item; "PL" then keeps
		// Apples and Plums.
		pick(grid.filterMenu, 1);
		NameValueTagView item = (NameValueTagView) grid.filterContainer.findViewWithTag("item");
		assertTrue(item.valueView.hasFocus());
		item.valueView.setText("PL");
		rows(grid, 2);

		// The global filter narrows the chip's result further: "a-" keeps only Apples (A-01), and
		// the clear button shows only while there is global text.
		grid.globalFilter.setText("a-");
		assertEquals(View.VISIBLE, grid.clearButton.getVisibility());
		rows(grid, 1);
		grid.clearButton.performClick();
		assertEquals(View.GONE, grid.clearButton.getVisibility());
		rows(grid, 2);
		grid.globalFilter.setText("plums");
		rows(grid, 1);
		// Done posts a click on the one remaining row, Plums with index 2, and the post carries
		// each filter; the cleared Location chip posts an empty locfilter.
		grid.globalFilter.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Sessions.waitForScreen(client, "click grdItems 2");
		assertEquals("plums", screens.last.property("grdItems", "globalFilter"));
		assertEquals("PL", screens.last.property("grdItems", "itemfilter"));
		assertEquals("", screens.last.property("grdItems", "locfilter"));
	}

	/**
	 * In multi mode, clicking the view with id 4 in a row marks that row; rows 0 and 2 go out as
	 * "0,2" with the OK post.
	 */
	@Test
	public void listGridMultiSelectPostsEveryCheckedRow() throws Exception {
		screens.grid = items().set("selmode", "multi");
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome");
		GridWidget grid = (GridWidget) Sessions.control(client, "grdItems");
		ListView list = grid.listView;
		for (int position : new int[] {0, 2}) {
			View row = list.getAdapter().getView(position, null, list);
			row.findViewById(4).performClick();
		}
		Sessions.control(client, "btnOk").getView().performClick();
		Sessions.waitForScreen(client, "dubbleclick btnOk");
		assertEquals("0,2", screens.last.property("grdItems", "selr"));
	}

	/** The item grid with an editable quantity column (two decimals) and an editable text column. */
	static El editable() {
		// qty is a Double with two decimals, so "1250.5" shows as "1,250.50" in the list and
		// "1250.50" in the editor; "False" in the ok column leaves its check box unchecked.
		El grid = new El("G2GRID").set("n", "grdItems")
				.add(col("item", "Item")).add(col("qty", "Qty").set("type", "System.Double").set("dec", "2").set("editable", "true"))
				.add(col("note", "Note").set("editable", "true")).add(col("ok", "OK").set("type", "System.Boolean").set("editable", "true"));
		return grid.add(row(0, "Apples", "1250.5", "", "true")).add(row(1, "Pears", "3", "ripe", "False"));
	}

	/** The edit fields of the shown row edit dialog, in column order. */
	static EditText[] editors(Dialog dialog) {
		// Each child of the layout is one column's row, with its label at index 0 and its editor
		// at 1. Only EditText editors are kept, so the read-only item column and the check box
		// drop out, leaving qty then note.
		ViewGroup area = dialog.findViewById(R.id.g2_grid_row_edit_layout);
		java.util.List<EditText> found = new java.util.ArrayList<>();
		for (int i = 0; i < area.getChildCount(); i++) {
			View cell = ((ViewGroup) area.getChildAt(i)).getChildAt(1);
			if (cell instanceof EditText) {
				found.add((EditText) cell);
			}
		}
		return found.toArray(new EditText[0]);
	}

	@Test
	public void listGridRowEditDialogPostsTheChangedColumns() throws Exception {
		screens.grid = editable();
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome");
		GridWidget grid = (GridWidget) Sessions.control(client, "grdItems");
		ListView list = grid.listView;
		View first = list.getAdapter().getView(0, null, list);
		assertNotNull(Sessions.viewWithText(first, "1,250.50"));

		// Calls the long-click listener directly to open the row edit dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, first, 0, 0);
		Sessions.waitFor("edit dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText[] fields = editors(dialog);
		assertEquals(2, fields.length);
		assertEquals("1250.50", fields[0].getText().toString());
		fields[0].setText("99.5");
		// Cancel discards the typed value; the single "<event" count at the end shows that it
		// posted nothing.
		dialog.findViewById(R.id.g2_grid_row_edit_cancel_button).performClick();
		Sessions.waitFor("dialog closed", () -> !dialog.isShowing());

		list.getOnItemLongClickListener().onItemLongClick(list, first, 0, 0);
		// Waits for a new dialog instance, since the cancelled one stays the latest until the
		// second one opens.
		Sessions.waitFor("edit dialog", () -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog again = ShadowDialog.getLatestDialog();
		fields = editors(again);
		fields[0].setText("99.5");
		// OK posts multiEdit: the changed qty goes as typed, the untouched note as empty, and selr
		// names the edited row.
		again.findViewById(R.id.g2_grid_row_edit_ok_button).performClick();
		Sessions.waitForScreen(client, "multiEdit grdItems");
		assertEquals("99.5", screens.last.property("grdItems", "editCol_qty"));
		assertEquals("", screens.last.property("grdItems", "editCol_note"));
		assertEquals("0", screens.last.property("grdItems", "selr"));
		assertEquals(1, server.received.stream().filter(text -> text.contains("<event")).count());
	}

	/** Draws the session's window once, as a frame on the screen does. */
	static void drawFrame(EClientActivity client) {
		// Drawing fills rowTops and rowBottoms, which rowY needs; sizes are kept at least 1
		// because Bitmap.createBitmap rejects a zero width or height before layout.
		View decor = client.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	/** A finger down and up on the data view at x,y, held for the given time. */
	static void touch(ClassicGridDataView view, float x, float y, long holdMillis) throws InterruptedException {
		// Both events share the down time, and the sleep lets the hold pass in real time, so 0
		// gives a tap and the tests use 700 for a long press.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		Thread.sleep(holdMillis);
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The y in the data view of the middle of the n-th data row (0 = first under the header). */
	static float rowY(ClassicGridDataView view, int n) {
		// A row from y 40 to 80 gives 60.
		return (view.rowTops.get(n) + view.rowBottoms.get(n)) / 2f;
	}

	@Test
	public void canvasGridRowTapPostsClick() throws Exception {
		screens.grid = items().set("displayMode", "GRID");
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome");
		GridView2 grid = (GridView2) Sessions.control(client, "grdItems");
		ClassicGridDataView data = grid.dataView;
		// getRows holds the header plus three data rows, while after drawing rowTops lists only
		// the three data rows.
		assertEquals(4, data.getRows().size());
		drawFrame(client);
		assertEquals(3, data.rowTops.size());
		// x 5 lies inside the first column; the tap on the second data row posts click with index
		// 1.
		touch(data, 5, rowY(data, 1), 0);
		Sessions.waitForScreen(client, "click grdItems 1");
		assertEquals("1", screens.last.property("grdItems", "selr"));
	}

	@Test
	public void canvasGridSortFilterAndMultiSelect() throws Exception {
		screens.grid = items().set("displayMode", "GRID").set("selmode", "multi").set("usrsort", "true").set("showfilter", "true");
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome");
		GridView2 grid = (GridView2) Sessions.control(client, "grdItems");
		ClassicGridDataView data = grid.dataView;
		drawFrame(client);
		// The middle of the first column with its padding on both sides, the x the test taps to
		// toggle selection.
		float box = (data.columnWidths.get(0) + 2 * data.cellPadding) / 2f;
		// Row 0 is tapped once and row 1 three times, so both end selected and the later sort post
		// carries selr "0,1".
		touch(data, box, rowY(data, 0), 0);
		touch(data, box, rowY(data, 1), 0);
		touch(data, box, rowY(data, 1), 0);
		touch(data, box, rowY(data, 1), 0);

		grid.filterButton.performClick();
		pick(grid.filterMenu, 2);
		NameValueTagView loc = (NameValueTagView) grid.filterContainer.findViewWithTag("loc");
		// "-0" matches all three locations, so the count stays 4 with the header.
		loc.valueView.setText("-0");
		assertEquals(4, data.getRows().size());
		// "pl" keeps Apples and Plums: 3 with the header.
		grid.globalFilter.setText("pl");
		assertEquals(3, data.getRows().size());
		grid.clearButton.performClick();
		assertEquals(4, data.getRows().size());
		grid.filterButton.performClick();
		pick(grid.filterMenu, 1);
		NameValueTagView item = (NameValueTagView) grid.filterContainer.findViewWithTag("item");
		// "pears" leaves one data row plus the header.
		item.valueView.setText("pears");
		assertEquals(2, data.getRows().size());
		item.findViewById(R.id.nvtClearButton).performClick();
		assertNull(grid.filterContainer.findViewWithTag("item"));
		assertEquals(4, data.getRows().size());

		grid.sortButton.performClick();
		// In this grid the sort menu's Location item has id 3, not 2 as in the list grid.
		assertEquals("Location", grid.sortMenu.getMenu().findItem(3).getTitle().toString());
		pick(grid.sortMenu, 3);
		Sessions.waitForScreen(client, "columnclick grdItems loc");
		assertEquals("0,1", screens.last.property("grdItems", "selr"));
		// The Location chip was never cleared, so its filter still goes with the post.
		assertEquals("-0", screens.last.property("grdItems", "locfilter"));
	}

	@Test
	public void canvasGridLongPressEditsTheRow() throws Exception {
		screens.grid = editable().set("displayMode", "GRID");
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome");
		GridView2 grid = (GridView2) Sessions.control(client, "grdItems");
		drawFrame(client);
		// A 700 ms hold on the second data row (Pears) opens its edit dialog.
		touch(grid.dataView, 5, rowY(grid.dataView, 1), 700);
		Sessions.waitFor("edit dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText[] fields = editors(dialog);
		// The editors start with the row's values: qty formatted to two decimals, note as sent.
		assertEquals("3.00", fields[0].getText().toString());
		assertEquals("ripe", fields[1].getText().toString());
		// The boolean column's row: its label, then a check box.
		ViewGroup area = dialog.findViewById(R.id.g2_grid_row_edit_layout);
		// Child 3 is the fourth column, ok.
		CheckBox ok = (CheckBox) ((ViewGroup) area.getChildAt(3)).getChildAt(1);
		assertFalse(ok.isChecked());
		ok.performClick();
		fields[1].setText("soft");
		// Done on the note field submits the dialog as OK would; the checked box posts "true" and
		// the unchanged qty posts empty.
		fields[1].onEditorAction(EditorInfo.IME_ACTION_DONE);
		Sessions.waitForScreen(client, "multiEdit grdItems");
		assertEquals("soft", screens.last.property("grdItems", "editCol_note"));
		assertEquals("true", screens.last.property("grdItems", "editCol_ok"));
		assertEquals("", screens.last.property("grdItems", "editCol_qty"));
		assertEquals("1", screens.last.property("grdItems", "selr"));
	}

	@Test
	public void canvasGridScrollsAndPostsItsScroll() throws Exception {
		pictureServer();
		// The picture column is wider than the screen.
		El grid = new El("G2GRID").set("n", "grdItems").set("displayMode", "GRID")
				.add(col("item", "Item")).add(col("pic", "").set("type", "System.Drawing.Image").set("width", "400").set("height", "20"));
		// Forty rows make the grid taller than the screen, so it can scroll vertically.
		for (int i = 0; i < 40; i++) {
			grid.add(row(i, "Item " + i, files.baseUrl() + "/img/apples.png"));
		}
		screens.grid = grid;
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome");
		GridView2 view = (GridView2) Sessions.control(client, "grdItems");
		ClassicGridDataView data = view.dataView;
		drawFrame(client);
		// Height of one data row, taken from the first drawn row.
		int rowHeight = data.rowBottoms.get(0) - data.rowTops.get(0);
		view.scrollViewVertical.scrollTo(0, 10 * rowHeight);
		// The 400-wide picture column makes the content wider than the screen, so scrollTo(50)
		// takes effect, as the next assertion checks.
		view.scrollViewHorizontal.scrollTo(50, 0);
		assertEquals(50, view.scrollViewHorizontal.getScrollX());
		// After the redraw the first entry of rowTops is the first row in view, row 10, so
		// rowY(data, 0) lands on it; x 55 is 5 past the horizontal scroll of 50.
		drawFrame(client);
		touch(data, 55, rowY(data, 0), 0);
		Sessions.waitForScreen(client, "click grdItems 10");
		// Scrolls are posted in pixels as scrolled; a 30-pixel row gives scrolly 300.
		assertEquals(Integer.toString(10 * rowHeight), screens.last.property("grdItems", "scrolly"));
		assertEquals("50", screens.last.property("grdItems", "scrollx"));
	}

	/**
	 * A grid with a style whose image is bundled (Pallet.png is extend__pallet) and an image
	 * column whose cells name a picture on the files server and one on a port nobody listens on.
	 */
	El pictures() throws Exception {
		int closed;
		// Binding to port 0 takes a free port, and closing the socket at once leaves nothing
		// listening there, so the pears picture fails to load.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		// Row 0 uses the stock style and a picture from the files server; row 1 has no style.
		return new El("G2GRID").set("n", "grdItems")
				.add(new El("style").set("n", "stock").set("img", "Pallet.png").set("bc", "#FFFFCC"))
				.add(col("item", "Item"))
				.add(col("pic", "").set("type", "System.Drawing.Image").set("width", "40").set("height", "30"))
				.add(row(0, "Apples", files.baseUrl() + "/img/apples.png").set("st", "stock"))
				.add(row(1, "Pears", "http://localhost:" + closed + "/img/pears.png"));
	}

	/** Starts the files server with one picture, img/apples.png (48 x 48). */
	void pictureServer() throws Exception {
		File img = folder.newFolder("img");
		// The relative path resolves against the working directory of the test run.
		Files.copy(Paths.get("src/main/res/drawable/ic_accept.png"), new File(img, "apples.png").toPath());
		// Files under the temporary root are served by path, so the picture is reachable at
		// /img/apples.png under baseUrl.
		files = FilesServer.start(folder.getRoot(), 0, false);
	}

	/** Logs in on a first screen without the grid, sets the session's token as an OpenID login does, then shows the grid. */
	EClientActivity withToken(El grid) throws Exception {
		screens.grid = items();
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome");
		((LayoutManager) client.clientLayout.getHelper()).token = new TokenPair("id-token", "access-token");
		screens.grid = grid;
		// The reply to this OK post is the first screen holding the picture grid.
		Sessions.control(client, "btnOk").getView().performClick();
		Sessions.waitForScreen(client, "dubbleclick btnOk");
		return client;
	}

	@Test
	public void listGridShowsBundledStyleImagesAndPicturesFromTheFilesServer() throws Exception {
		pictureServer();
		EClientActivity client = withToken(pictures());
		GridWidget grid = (GridWidget) Sessions.control(client, "grdItems");
		ListView list = grid.listView;
		// The styled row's bundled image is set at once; the row without a style has no icon.
		CellView apples = (CellView) list.getChildAt(0);
		CellView pears = (CellView) list.getChildAt(1);
		assertNotNull(apples.iconView.getDrawable());
		assertNull(pears.iconView.getDrawable());
		// Both progress bars turn invisible when loading ends, whether the picture arrived or
		// failed.
		Sessions.waitFor("pictures", () -> apples.progressBar.getVisibility() == View.INVISIBLE && pears.progressBar.getVisibility() == View.INVISIBLE);
		assertEquals(View.VISIBLE, apples.imageView.getVisibility());
		// The picture is requested for the 40 by 30 cell and arrives 30 pixels wide.
		assertEquals(30, apples.imageView.getDrawable().getIntrinsicWidth());
		// Even the failed row ends up with a drawable in its image view.
		assertNotNull(pears.imageView.getDrawable());
		assertTrue(files.requests.contains("/img/apples.png?w=40&h=30"));
		assertTrue(files.authorizations.stream().allMatch("Bearer access-token"::equals));
	}

	@Test
	public void canvasGridShowsBundledStyleImagesAndPicturesFromTheFilesServer() throws Exception {
		pictureServer();
		EClientActivity client = withToken(pictures().set("displayMode", "GRID"));
		GridView2 grid = (GridView2) Sessions.control(client, "grdItems");
		// Index 1, because index 0 of getRows is the header row.
		RowData apples = grid.dataView.getRows().get(1);
		assertNotNull(apples.style.image);
		String url = files.baseUrl() + "/img/apples.png?w=40&h=30";
		// Done once the files server picture is cached under its sized URL and the unreachable one
		// is recorded as failed.
		Sessions.waitFor("pictures", () -> ResourceManager.isCached(url) && grid.dataView.failedUris.size() == 1);
		assertEquals(30, ResourceManager.cache.get(url).getWidth());
		assertTrue(files.authorizations.stream().allMatch("Bearer access-token"::equals));
		// Draws once more with the cached picture and the failed row in place.
		drawFrame(client);
	}

	@Test
	public void listGridPostsItsScrollAndTheNextScreenRestoresIt() throws Exception {
		El grid = items();
		// Forty rows make the list scroll.
		for (int i = 3; i < 40; i++) {
			grid.add(row(i, "Item " + i, "D-" + i));
		}
		screens.grid = grid;
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome");
		ListView list = ((GridWidget) Sessions.control(client, "grdItems")).listView;
		int rowHeight = list.getChildAt(0).getHeight();
		// A negative top hides half of row 12, so the posted scroll is 12 rows plus half a row;
		// with 40-pixel rows, 480 + 20 = 500.
		list.setSelectionFromTop(12, -rowHeight / 2);
		Sessions.waitFor("scrolled", () -> list.getFirstVisiblePosition() == 12);
		Sessions.control(client, "btnOk").getView().performClick();
		Sessions.waitForScreen(client, "dubbleclick btnOk");
		String scrolled = screens.last.property("grdItems", "scrolly");
		assertEquals(Integer.toString(12 * rowHeight + rowHeight / 2), scrolled);

		ListView shown = ((GridWidget) Sessions.control(client, "grdItems")).listView;
		// reply copied the posted scrolly into the grid, so the next screen's list opens at row 12
		// with half of it hidden.
		Sessions.waitFor("restored", () -> shown.getChildCount() > 0 && shown.getFirstVisiblePosition() == 12 && shown.getChildAt(0).getTop() == -rowHeight / 2);
		// the server's next grid is scrolled a quarter into row 12
		grid.set("scrolly", Integer.toString(12 * rowHeight + rowHeight / 4));
		Sessions.control(client, "btnOk").getView().performClick();
		Sessions.waitFor("second post", () -> screens.posts == 2);
		// The list was not moved after it was restored, so this post sends no scrolly and reply
		// keeps the quarter value set above.
		assertEquals("", screens.last.property("grdItems", "scrolly"));
		Sessions.waitFor("restored again", () -> {
			ListView again = ((GridWidget) Sessions.control(client, "grdItems")).listView;
			// It must be a new list showing row 12 a quarter hidden, which proves the position
			// came from the server and not from the previous list.
			return again != shown && again.getChildCount() > 0 && again.getFirstVisiblePosition() == 12 && again.getChildAt(0).getTop() == -rowHeight / 4;
		});

		// Three quarters of row 12 out of sight: the rows above it and those three quarters.
		ListView third = ((GridWidget) Sessions.control(client, "grdItems")).listView;
		// With 40-pixel rows this posts 480 + 30 = 510.
		third.setSelectionFromTop(12, -rowHeight * 3 / 4);
		Sessions.waitFor("scrolled", () -> third.getChildAt(0).getTop() == -rowHeight * 3 / 4);
		Sessions.control(client, "btnOk").getView().performClick();
		Sessions.waitFor("third post", () -> screens.posts == 3);
		assertEquals(Integer.toString(12 * rowHeight + rowHeight * 3 / 4), screens.last.property("grdItems", "scrolly"));
	}
}
