/*
 * Opens the transport that carries XML documents between this client and the server. It picks a
 * socket or an HTTP POST connection from the request parameters and reads its timeouts from stored
 * device settings. Callers send a request with writeDocument, which first parses the XML text into
 * a DOM and then hands it to the transport. They read the reply with readDocument, which checks
 * the name of the root element. close marks the stream closed and lets the transport clean up;
 * handshakeTimeout is only stored here for callers to read.
 */
package https;

import android.content.Context;

import app.log.FileLog;
import app.model.Protocol;
import app.settings2.DeviceConnectionSettings;
import app.settings2.SettingsStore;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ServerStream {
    public final Transport connection;
    public boolean closed = false;
    public final int handshakeTimeout;
    public final int readTimeout;

    public ServerStream(Context context, RequestParams connectionParams) throws IOException {
        final SettingsStore settings = new DeviceConnectionSettings(context);
        // These values go directly to the socket and URL connection timeouts, so they are in
        // milliseconds: 60000 is 60 s for reading, 15000 is 15 s for connecting and 300000 is 5
        // min for the handshake.
        this.readTimeout = settings.getInt(60000, "preferences_read_timeout");
        final int connectTimeout = settings.getInt(15000, "preferences_connect_timeout");
        this.handshakeTimeout = settings.getInt(300000, "preferences_handshake_timeout");
        // TcpIp uses SocketTransport to the server name (serverName). Every other protocol goes over
        // HTTP POST to the URL in connectionParams.host.
        if (connectionParams.protocol == Protocol.TcpIp) {
            connection = new SocketTransport(connectionParams.serverName, connectionParams.port, connectionParams.secure, connectionParams.sslAcceptAnyCertificate, connectTimeout, readTimeout);
        } else {
            // The HttpsStream fields are filled in by hand before it is used as the transport.
            HttpsStream httpsStream = new HttpsStream();
            httpsStream.connection = null;
            httpsStream.sessionId = null;
            httpsStream.response = null;
            httpsStream.readTimeout = readTimeout;
            httpsStream.connectTimeout = connectTimeout;
            // The URL is stored and opened in one expression; openConnection only prepares the
            // request and does not contact the server yet.
            HttpURLConnection urlConnection = (HttpURLConnection) (httpsStream.url = new URL(connectionParams.host)).openConnection();
            httpsStream.connection = urlConnection;
            urlConnection.setRequestMethod("POST");
            // Output must be enabled so that the transport can write the XML document as the POST
            // body.
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
            connection = httpsStream;
        }
    }

    public void close() throws IOException {
        FileLog.info("ServerStream","Closed");
        closed = true;
        connection.cleanUp();
    }

    public Element readDocument(String expectedName) throws FileNotFoundException, ProtocolException {
        Document document = connection.readDocument();
        // Root names are compared without regard to letter case. A filenotfound root becomes a
        // FileNotFoundException carrying its trimmed text, and any other unexpected root becomes a
        // ProtocolException.
        if (document.getDocumentElement().getNodeName().equalsIgnoreCase(expectedName)) {
            return document.getDocumentElement();
        } else if (document.getDocumentElement().getNodeName().equalsIgnoreCase("filenotfound")) {
            throw new FileNotFoundException(document.getDocumentElement().getTextContent().trim());
        } else {
            throw new ProtocolException("Invalid document name expected " + expectedName + " got " + document.getDocumentElement().getNodeName());
        }
    }

    public void writeDocument(String xmlDoc) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Parsing here makes malformed XML fail before anything is sent. The checked parser
            // exceptions are rethrown unchanged through sneakyThrow, so the method needs no throws
            // clause.
            Document document = builder.parse(new ByteArrayInputStream(xmlDoc.getBytes("UTF-8")));
            connection.writeDocument(document);
        } catch (Throwable e) {
            // The throw keyword only satisfies the compiler, because sneakyThrow always throws and
            // never returns.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
