package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.grid.GridWidget;
import server.TerminalServer;
import server.TerminalServer.El;

/** Grids the stand-in server sends: what they show and what is posted back. */
@RunWith(RobolectricTestRunner.class)
public class SessionGridTest {
	TerminalServer server;
	final GridScreens screens = new GridScreens();

	@Before
	public void start() throws Exception {
		server = new TerminalServer(0);
		server.screens = screens;
	}

	@After
	public void stop() throws Exception {
		server.close();
	}

	/** A form with the event label and one grid; every post answers with the same grid. */
	static final class GridScreens implements TerminalServer.Screens {
		volatile El grid;
		volatile TerminalServer.Post last;

		@Override
		public String first(TerminalServer.Session session) {
			return form("Welcome");
		}

		@Override
		public String reply(TerminalServer.Session session, TerminalServer.Post post) {
			last = post;
			return form(post.type + " " + post.name + (post.value.isEmpty() ? "" : " " + post.value));
		}

		volatile boolean nextCmd;

		String form(String event) {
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
		return new El("col").set("n", name).text(caption);
	}

	static El row(int ind, String... cells) {
		El r = new El("r").set("ind", Integer.toString(ind));
		for (String c : cells) {
			r.add(new El("c").text(c));
		}
		return r;
	}

	static El items() {
		return new El("G2GRID").set("n", "grdItems")
				.add(col("item", "Item")).add(col("loc", "Location"))
				.add(row(0, "Apples", "A-01")).add(row(1, "Pears", "B-02")).add(row(2, "Plums", "C-03"));
	}

	@Test
	public void listGridRowTapSelectsAndTheNextEventCarriesIt() throws Exception {
		screens.grid = items();
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome");
		GridWidget grid = (GridWidget) Sessions.control(client, "grdItems");
		ListView list = grid.listView;
		View third = list.getAdapter().getView(2, null, list);
		list.performItemClick(third, 2, 2);
		Sessions.control(client, "btnOk").getView().performClick();
		Sessions.waitForScreen(client, "dubbleclick btnOk");
		assertEquals("2", screens.last.property("grdItems", "selr"));
	}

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
}
