/*
 * Runs an EClientActivity session with the wearable scanner and checks what the companion service
 * receives as screens change. startSession writes a system settings file pointing at a loopback
 * port that is closed before use, so no server answers. openSession waits until the SDK is bound
 * and then sets the server info the handshake would leave. Tests feed form documents to
 * ClientLayout through postMessage, as the reader thread does. They check the feedback sent, the
 * button a double click presses, scans that become read events, and the disconnect screen.
 */
package e.client;

import static app.scanner.Wearable.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import app.login.LoginInfo;
import app.model.LoginMethod;
import app.scanner.ValtaLorScanner;
import app.scanner.Wearable;
import app.settings2.SettingsStore;
import app.settings2.SystemSettingsAdapter;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Request.BundleCase;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.SetScreenRequest;
import de.valtalor.core.sdk.SdkService;
import https.ServerInfo;
import e.client.view.ClientLayout;

/** The wearable scanner in a session: the screen documents reach ClientLayout as the reader thread hands them on. */
@RunWith(RobolectricTestRunner.class)
public class WearableSessionTest {

	final Context context = RuntimeEnvironment.getApplication();

	/** Ends the sessions: their server port is closed, so left open they would retry connecting for good. */
	@After
	public void stop() {
		Sessions.end();
	}

	EClientActivity startSession() throws Exception {
		int port;
		// Binding port 0 and then closing the socket yields a free port that nothing listens on.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		// Written under the system_settings folder of the custom settings dir, where
		// SystemSettingsAdapter.loadAllSettings reads from. get(0) below expects Depot to be the
		// first system loaded.
		File dir = new File(SettingsStore.getCustomDir(context), "system_settings");
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "Depot.awc"))) {
			// INI-style lines with CRLF endings: system name, host, the closed port and
			// user-password login.
			w.write("[CONNECTION]\r\nSystemName=Depot\r\nServerName=localhost\r\nPortNumber=" + port + "\r\nLoginMode=UserPassword\r\n");
		}
		LoginInfo login = new LoginInfo();
		login.version = 1;
		login.userName = "anna";
		login.password = "secret";
		login.loginMode = LoginMethod.UserPassword;
		Intent intent = new Intent(context, EClientActivity.class);
		// The loaded system and the login are passed to the session as the SystemInfo and
		// LoginInfo extras.
		intent.putExtra("SystemInfo", new SystemSettingsAdapter(context, false).loadAllSettings().get(0));
		intent.putExtra("LoginInfo", login);
		return Sessions.track(Robolectric.buildActivity(EClientActivity.class, intent).setup()).get();
	}

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Starts the session screen with the wearable scanner and stands in for the server's
	 * handshake, which leaves its server info on the layout.
	 */
	ClientLayout openSession(SdkService companion) throws Exception {
		Wearable.enable(context, true);
		EClientActivity session = startSession();
		waitFor(() -> !companion.received(BundleCase.IS_CONNECTED_BUNDLE).isEmpty());
		session.clientLayout.serverInfo = new ServerInfo(parse(
				"<serverInfo><reconnectionId>r1</reconnectionId><version>20.1.0.0</version></serverInfo>").getDocumentElement());
		return session.clientLayout;
	}

	/** A form with one button and the server's extra info, as the reader thread hands it on. */
	static void showScreen(ClientLayout layout, String feedbackType, String extra) throws Exception {
		// Message 5 carries a form named Pick with one button, btnOk. feedbackType and the extra
		// XML go into V1EXTRAINFO verbatim, so extra must be well-formed XML or empty.
		layout.postMessage(5, parse("<G2FORM n=\"Pick\" scanner=\"1\"><G2BUTTON n=\"btnOk\" txt=\"OK\" cp=\"1\"/>"
				+ "<V1EXTRAINFO feedbackType=\"" + feedbackType + "\">" + extra + "</V1EXTRAINFO></G2FORM>"));
	}

	static int feedbackSent(SdkService companion) throws InterruptedException {
		waitFor(() -> !companion.received(BundleCase.FEEDBACK_BUNDLE).isEmpty());
		// Only the first feedback request is read, so each test sees the feedback of its first
		// screen.
		return companion.received(BundleCase.FEEDBACK_BUNDLE).get(0).getFeedbackBundle().getPredefinedFeedbackId();
	}

	@Test
	public void extraInfoGivesFeedbackAndTheDoubleClickPressesTheNamedButton() throws Exception {
		SdkService companion = Wearable.bindCompanion(true);
		ClientLayout layout = openSession(companion);

		// Feedback type Error is expected to send id 2, and the DoubleClick action records btnOk
		// as the button to press.
		showScreen(layout, "Error", "<V1ACTION actionType=\"DoubleClick\" btnName=\"btnOk\"/>");
		assertEquals(2, feedbackSent(companion));
		assertEquals("btnOk", ValtaLorScanner.doubleClickButton);

		// Pressing button 1 on the wearable makes the layout post btnOk with event type
		// dubbleclick.
		companion.pressButton(1);
		waitFor(() -> layout.lastFormPost != null);
		assertEquals("btnOk", layout.lastFormPost.eventName);
		assertEquals("dubbleclick", layout.lastFormPost.eventType);
	}

	@Test
	public void scanOnTheWearableIsTheFormsReadEvent() throws Exception {
		SdkService companion = Wearable.bindCompanion(true);
		ClientLayout layout = openSession(companion);
		// Success is expected to send id 1, and with no action the double-click button is empty.
		showScreen(layout, "Success", "");
		assertEquals(1, feedbackSent(companion));
		assertEquals("", ValtaLorScanner.doubleClickButton);

		// A scan becomes a read event on the form itself, with the barcode as the value.
		assertTrue(companion.scan("PAL-0042", "CODE-128"));
		waitFor(() -> layout.lastFormPost != null);
		assertEquals("Pick", layout.lastFormPost.eventName);
		assertEquals("read", layout.lastFormPost.eventType);
		assertEquals("PAL-0042", layout.lastFormPost.value);
	}

	@Test
	public void disconnectShowsTheDisconnectScreen() throws Exception {
		SdkService companion = Wearable.bindCompanion(true);
		ClientLayout layout = openSession(companion);

		// The session ends as after ClientLayoutTask's disconnect.
		layout.postEmptyMessage(2);
		// The empty message 2 is expected to send feedback id 3. The service then gets a
		// full-refresh PG2 screen with two fields, the second having field id 2.
		assertEquals(3, feedbackSent(companion));
		// The screen request is waited for before it is read.
		waitFor(() -> companion.getScreen() != null);
		SetScreenRequest screen = companion.getScreen();
		assertEquals("PG2", screen.getTemplateId());
		assertEquals(SetScreenRequest.RefreshType.FULL_REFRESH, screen.getRefreshType());
		assertEquals(2, screen.getTemplateFieldsCount());
		assertEquals(2, screen.getTemplateFields(1).getFieldId());
	}
}
