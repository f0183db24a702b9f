/*
 * Tests SocketTransport against a plain loopback ServerSocket acting as the peer. It writes a DOM
 * document through the transport and reads the bytes up to the NUL with readFrame, checking the
 * XML declaration and the escaping of non-ASCII text, ampersand and angle brackets. It then writes
 * three NUL-terminated frames in one write and reads them back one at a time, as a string and as
 * documents.
 */
package https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The TCP framing: one UTF-8 XML document per NUL-terminated frame, both ways. */
@RunWith(RobolectricTestRunner.class)
public class SocketTransportTest {

	@Test
	public void documentsAreFramedByOneNulEachWay() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The transport must connect in its constructor, since accept() below would block
			// otherwise.
			SocketTransport transport = new SocketTransport("localhost", listener.getLocalPort(), false, 0, 5000, 5000);
			try (Socket peer = listener.accept()) {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Element root = doc.createElement("event");
				root.setAttribute("value", "Grüße & <ok>");
				doc.appendChild(root);
				transport.writeDocument(doc);
				String frame = readFrame(peer.getInputStream());
				assertTrue(frame, frame.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<event"));
				// The ampersand and angle brackets must be escaped, and the umlauts must survive
				// as UTF-8, which readFrame decodes.
				assertTrue(frame, frame.contains("value=\"Grüße &amp; &lt;ok&gt;\""));

				// Three frames in one write are read one at a time.
				OutputStream out = peer.getOutputStream();
				out.write("<ok />\0<serverInformation><version>19.1.0.0</version></serverInformation>\0<G2FORM n=\"Grüße\"/>\0"
						.getBytes(StandardCharsets.UTF_8));
				out.flush();
				// readString gives the first frame without its NUL. The bytes after each NUL are
				// kept, so the two readDocument calls parse the next frames in order.
				assertEquals("<ok />", transport.readString());
				assertEquals("19.1.0.0", transport.readDocument().getElementsByTagName("version").item(0).getTextContent());
				assertEquals("Grüße", transport.readDocument().getDocumentElement().getAttribute("n"));
			} finally {
				// cleanUp runs even when an assertion fails, and before the listener closes.
				transport.cleanUp();
			}
		}
	}

	static String readFrame(InputStream in) throws Exception {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// Reads byte by byte up to, but not including, the NUL. read() gives -1 at end of stream,
		// which fails the assertion instead of looping.
		for (int b = in.read(); b != 0; b = in.read()) {
			assertTrue("stream ended before the NUL", b >= 0);
			frame.write(b);
		}
		// Decoded only once the whole frame is in, so a multi-byte UTF-8 character is never split.
		return frame.toString("UTF-8");
	}
}
