/*
 * Sets what the server replies with and drives a client to a given form. serve installs
 * EchoScreens whose first screen is the given text, and serveAgain installs a Screens that
 * rebuilds the form for every post. One of them must be called before open, which logs in and
 * waits until the named form is shown. event and control read back what the server received and
 * what the client shows.
 */
package e.client;

import java.util.function.Function;

import org.w3c.dom.Document;

import app.base3.BaseView;
import server.TerminalServer;
import server.TerminalServer.El;

/** Session steps for the screen-control tests: the server sends a given form first, then echoes each event. */
final class Forms {

	/** Serves the form first; every event is answered with the echo form (lblEvent reads "type name value"). */
	static void serve(TerminalServer server, El form) {
		// toString runs at each login, so changes made to the El after serve still reach later
		// sessions.
		serve(server, session -> form.toString());
	}

	static void serve(TerminalServer server, Function<TerminalServer.Session, String> first) {
		// Replaces any earlier handler; only first is overridden, so replies to events come from
		// EchoScreens.
		server.screens = new TerminalServer.EchoScreens() {
			@Override
			public String first(TerminalServer.Session session) {
				return first.apply(session);
			}
		};
	}

	/** Serves the same form again after each event, built for the event as "type name value" ("" first). */
	static void serveAgain(TerminalServer server, Function<String, El> form) {
		server.screens = new TerminalServer.Screens() {
			@Override
			public String first(TerminalServer.Session session) {
				return form.apply("").toString();
			}

			@Override
			public String reply(TerminalServer.Session session, TerminalServer.Post post) {
				// Type, name and value are joined by spaces, and the value with its space is left
				// out when empty: a click on btnGo with no value gives click btnGo.
				return form.apply(post.type + " " + post.name + (post.value.isEmpty() ? "" : " " + post.value)).toString();
			}
		};
	}

	/** Logs in and waits until the screen named like the form is shown. */
	static EClientActivity open(TerminalServer server, String formName) throws Exception {
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		// Displayed child 1 is where the screen view shows; the name check keeps waiting past any
		// earlier screen.
		Sessions.waitFor("form " + formName, () -> client.clientLayout.getDisplayedChild() == 1
				&& client.clientLayout.screenView.screen != null && formName.equals(client.clientLayout.screenView.screen.getName()));
		return client;
	}

	/** The next event the server received. */
	static TerminalServer.Post event(TerminalServer server) {
		Document event = Sessions.received(server, "event");
		// Wraps the received event document's root element in a Post, with an empty string as the
		// second argument.
		return new TerminalServer.Post(event.getDocumentElement(), "");
	}

	/** The control of the shown screen with this name, as its class. */
	static <T extends BaseView> T control(EClientActivity client, String name, Class<T> type) {
		// type.cast throws ClassCastException when the control has another class, so a wrong type
		// fails here.
		return type.cast(Sessions.control(client, name));
	}
}
