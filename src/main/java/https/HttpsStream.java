/*
 * Carries XML documents to a server as separate HTTP POSTs rather than over one open socket.
 * writeDocument wraps the caller's root element in an X2HttpsMsg element, posts it, then reads and
 * unwraps the reply into response. readString returns that reply and readDocument parses it, so a
 * write must come before either read. The first serverInformation reply supplies sessionId, which
 * then rides on later POSTs and pings. While a POST is in flight a Timer runs KeepAliveTask every
 * 10 s, and ping retries once before giving up with a SessionException.
 */
package https;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Timer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.client.handlers.SessionException;
import app.drawable.FormUtils;
import app.layout.XmlUtils;
import app.log.FileLog;
import app.log.TokenGenerator;
import app.model.AuthFailure;
import lombok.SneakyThrows;

/**
 * Callers configure the public fields directly; url must be set before writeDocument or ping,
 * since both open their connection on it.
 */
public final class HttpsStream implements Transport {
    public static final Charset utf8Charset = StandardCharsets.UTF_8;
    public URL url;
    /**
     * Null until a serverInformation reply carries a sessionId element; once set it is never
     * replaced here and goes out as a header on each POST and as an attribute in each ping.
     */
    public String sessionId;
    /**
     * Connection of the most recent writeDocument; it is disconnected when that call ends, and a
     * failed retry ping nulls it.
     */
    public HttpURLConnection postConnection;
    public HttpURLConnection connection;
    /**
     * Milliseconds, applied to each writeDocument POST; ping ignores both and uses fixed 10-second
     * limits.
     */
    public int readTimeout;
    public int connectTimeout;
    /**
     * Unwrapped text of the last reply read; null before the first one, and left unchanged by
     * infoPost requests.
     */
    public String response;
    public Timer keepAliveTimer;
    /**
     * True while ping runs, so a timer tick arriving during a ping or its retry returns at once.
     */
    public boolean pinging;

    /**
     * Unwrap a message that is likely in a response.  It will have the HTTPS
     * specific tags <X2HttpsMsg> </X2HttpsMsg>.  All that is expected within
     * these tags in a response is another, single tag as the message body we
     * are looking for.
     *
     * @param msg The message to be inspected and unwrapped if needed.
     * @return The unwrapped msg.
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws TransformerException
     * @throws SAXException
     */
    public static String unwrapMessage(String msg) throws IOException, ParserConfigurationException, TransformerException, SAXException {
        // The whole message is parsed as XML, so malformed reply text fails here with
        // SAXException, which writeDocument turns into an IOException.
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        InputStream in = new ByteArrayInputStream(msg.getBytes("UTF-8"));
        Document doc = docBuilder.parse(in);
        // Tags are searched through the whole tree in document order, so the first X2HttpsMsg
        // found is used even if it is not the root.
        NodeList wrapNodes = doc.getElementsByTagName("X2HttpsMsg");
        if (wrapNodes.getLength() > 0) {
            // Only the wrapper's first child node becomes the body and later siblings are dropped;
            // e.g. <X2HttpsMsg><reply/></X2HttpsMsg> yields <reply/>.
            Node firstCh = wrapNodes.item(0).getFirstChild();
            Document newDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Node importedNode = newDoc.importNode(firstCh, true);
            newDoc.appendChild(importedNode);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter stringWriter = new StringWriter();
            transformer.transform(new DOMSource(newDoc), new StreamResult(stringWriter));
            msg = stringWriter.toString();
        } else {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter stringWriter = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(stringWriter));
            msg = stringWriter.toString();

        }
        return msg;
    }

    /**
     * Requests the transport media and supporting structures to be cleaned up.
     */
    @Override
    public void cleanUp() {
        FileLog.info("HttpsStream", "cleanUp");
        if (connection != null) connection.disconnect();
    }

    /**
     * Sets the read timeout for the HttpStream to the specified timeout in milliseconds.
     *
     * @param timeoutMillis value to set as the timeout
     */
    @Override
    public void setReadTimeout(int timeoutMillis) {
        // The argument is ignored; read timeouts come from the readTimeout field on each POST.
        FileLog.info("HttpsStream", "Call to setReadTimeout not handled.");
    }

    /**
     * Returns any errors that occurred during the certificate validation.
     *
     * @return error log from certificate validation.
     */
    @Override
    public String getSslPolicyErrors() {
        FileLog.info("HttpsStream", "Call to getSslPolicyErrors not handled.");
        return "";
    }

    /**
     * Returns a response from the server that was received and saved in the <code>writeDocument</code> method.
     *
     * @return  String version of the reply from the server.
     */
    @Override
    public String readString() {
        // Returns the reply saved by the last writeDocument that read one; null before any.
        return response;
    }

    /**
     * Writes a document to the server, even though HTTPS is a request/reply protocol, that in
     * essence reverses the client/server relationship when using an open tcp socket.
     *
     * @param xmlDoc XML Document object that will be written as a string to the network.
     */
    @SneakyThrows
    @Override
    public void writeDocument(Document xmlDoc) {
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            postConnection = (HttpURLConnection) url.openConnection();
            postConnection.setRequestMethod("POST");
            postConnection.setDoOutput(true);
            postConnection.setConnectTimeout(connectTimeout); // milliseconds
            postConnection.setReadTimeout(readTimeout);
            postConnection.setRequestProperty("Content-Type", "text/xml; charset=" + utf8Charset.name());
            // add custom headers
            postConnection.setRequestProperty("char-Set", XmlUtils.randomAlphaString());
            postConnection.setRequestProperty("char-Count", XmlUtils.randomNumber());
            postConnection.setRequestProperty("security", TokenGenerator.generateKey());
            String currentSessionId = sessionId;
            if (currentSessionId != null) {
                // session ID can be sent at any time if we already have a value
                postConnection.setRequestProperty("sessionId", currentSessionId);
            }

            // Keep-alive pings start before the body is sent, so they cover the whole time spent
            // sending and waiting for the reply; the finally block stops them on every outcome.
            startKeepAlive();

            // surround XML doc with required tags and convert doc to byte stream for sending
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder(); // DocumentBuilder instances are not thread-safe but this should be OK.
            // The caller's root element is deep-copied under a new X2HttpsMsg root, leaving xmlDoc
            // untouched; e.g. <login/> goes out as <X2HttpsMsg><login/></X2HttpsMsg>.
            Node typeCall = xmlDoc.getDocumentElement();
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("X2HttpsMsg");
            doc.appendChild(rootElement);
            rootElement.appendChild(doc.importNode(typeCall, true));
            // Requesting the output stream is what opens the connection, so connectTimeout applies
            // from here.
            outputStream = postConnection.getOutputStream();
            FormUtils.writeXml(doc, outputStream);
            outputStream.flush();
            // Read the reply unless the outgoing root element is an infoPost
            if (!"infoPost".equalsIgnoreCase(typeCall.getNodeName())) {
                inputStream = postConnection.getInputStream();
                // Raw bytes are gathered in 255-byte chunks until end of stream and decoded only
                // once, so a multi-byte UTF-8 character split across two chunks still decodes
                // correctly.
                final byte[] scratch = new byte[255];
                ByteArrayOutputStream resp = new ByteArrayOutputStream();
                for (int nbytes = inputStream.read(scratch); nbytes != -1; nbytes = inputStream.read(scratch)) {
                    resp.write(scratch, 0, nbytes);
                }
                response = unwrapMessage(resp.toString(utf8Charset.name()));
                // The session is captured at most once: only while sessionId is null, and only
                // from a reply whose root is serverInformation, compared ignoring case.
                if (sessionId == null) {
                	Document newDoc = DocumentBuilderFactory
							.newInstance()
							.newDocumentBuilder()
							.parse(new ByteArrayInputStream(response.getBytes(utf8Charset)));
        			if (newDoc.getDocumentElement()
        						.getNodeName()
        						.equalsIgnoreCase("serverInformation")) {
        				Element sessionElement =
        						(Element) newDoc.getElementsByTagName("sessionId").item(0);
        				if (sessionElement != null)
        					sessionId = sessionElement.getTextContent();
        			}
                }
            } else {
                // The request goes out only when its response is asked for.
                postConnection.getResponseCode();
            }
            
        } catch (IOException | ParserConfigurationException | SAXException | TransformerException e) {
            // Every checked failure, including a reply that cannot be parsed, is logged and
            // rethrown as an IOException; @SneakyThrows lets it escape although writeDocument
            // declares no checked exceptions.
            FileLog.errorWithException("HttpsStream", "Error in WriteD", e);
            throw new IOException(e);
        } finally {
            stopKeepAlive();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    FileLog.errorWithException("HttpsStream", "Error closing output stream", e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    FileLog.errorWithException("HttpsStream", "Error closing input stream", e);
                }
            }
            if (postConnection != null) postConnection.disconnect();
        }

    }

    /**
     * Reads the document found in the response received from the server.
     *
     * @return Document read from the input stream of the socket.
     */
    @SneakyThrows
    @Override
    public Document readDocument() {
        try {
            FileLog.debug("HttpsStream", "readD begin");
            // Parses the saved response rather than the network, so it must follow a writeDocument
            // that read a reply.
            InputSource in = new InputSource(new StringReader(response));
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document res = docBuilder.parse(in);
            if (FileLog.isLoggable(android.util.Log.DEBUG)) {
                String xmlDocString = "";
                try {
                    xmlDocString = XmlUtils.documentToString(res);
                } catch (TransformerException e) {
                    FileLog.warnTransformer("HttpsStream", e);
                }
                FileLog.debug("HttpsStream", xmlDocString);
            }
            return res;
            
        } catch (SocketTimeoutException e) {
            FileLog.errorWithException("HttpsStream", "Timeout", e);
            throw e;
        } catch (SAXException e) {
            // Only this exact parser message is treated as a server disconnect; any other parse
            // error is rethrown unchanged.
            if (Objects.equals(e.getMessage(), "Unexpected end of document")) {
                // This should always happen when connection is closed by server. We throw this new exception to let the
            // callbacks know of this particular disconnect scenario.
            throw new ConnectionClosedException("Connection closed by server!");
        } else {
            throw e;
        }
    } finally{
        FileLog.debug("HttpsStream", "readD done");
    }
}

/**
 * Ping - keep alive
 *
 * @param disconnectOnFail true this a failure trying to reconnect.
 * @throws SessionException
 */
public void ping(boolean disconnectOnFail) throws SessionException{
    if (pinging) {
        return;
    }
    pinging = true;
    HttpURLConnection conn = null;
    OutputStream outputStream = null;
    InputStream inputStream = null;
    try {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder(); // DocumentBuilder instances are not thread-safe but this should be OK.

        // Create the ping message and send it to the server.
        String msg = String.format("<%s sessionId=\"%s\" disconnectOnFail=\"%s\" />",
                "ping", sessionId, disconnectOnFail);
        // The text is parsed into a document so its root can be moved under an X2HttpsMsg wrapper,
        // the same shape writeDocument sends.
        Document doc = docBuilder.parse(new ByteArrayInputStream(msg.getBytes(utf8Charset)));
        // Now wrap the doc and get an input stream on it.
        Document newDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element rootElement = doc.getDocumentElement();
        Node importedNode = newDoc.importNode(rootElement, true);
        Element root = newDoc.createElement("X2HttpsMsg");
        newDoc.appendChild(root);
        root.appendChild(importedNode);

        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // milliseconds - short timeouts just for keep alive pings
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // No sessionId or generated headers are added here; the session travels only in the ping's
        // attribute.
        conn.setRequestProperty("Content-Type", "text/xml; charset=" + utf8Charset.name());

        outputStream = conn.getOutputStream();

        FormUtils.writeXml(newDoc, outputStream);
        outputStream.flush();

        inputStream = conn.getInputStream();
        final byte[] scratch = new byte[255];
        ByteArrayOutputStream inputMessage = new ByteArrayOutputStream();

        for (int nbytes = inputStream.read(scratch); nbytes != -1; nbytes = inputStream.read(scratch)) {
            inputMessage.write(scratch, 0, nbytes);
        }

        String responseMsg = inputMessage.toString(utf8Charset.name());
        doc = docBuilder.parse(new ByteArrayInputStream(responseMsg.getBytes(utf8Charset)));
        // Success means at least one ok element anywhere in the reply; any other reply is raised
        // as a SessionException and handled by the catch below like a network error.
        NodeList nodes = doc.getElementsByTagName("ok");
        if (nodes.getLength() == 0) {
            throw new SessionException("Error: The connection timed out, check connection and login again.",
                    new AuthFailure());
        }
    } catch (IOException | ParserConfigurationException | SAXException | SessionException e) {
        FileLog.errorWithException("HttpsStream", "Error in ping", e);
        // If we already tried to reconnect, forward the error and disconnect; otherwise try to reconnect.
        if (disconnectOnFail) {
            stopKeepAlive();
            postConnection.disconnect();
            postConnection = null;
            throw new SessionException("Error: The connection timed out, check connection and login again.",
                    new AuthFailure());
        }
        // The retry must not be taken for a ping still in flight.
        pinging = false;
        // Example: a timer tick pings with false and fails, this call retries with true, and if
        // that fails too the SessionException reaches KeepAliveTask.
        ping(true);
    } finally {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                FileLog.errorWithException("HttpsStream", "Error closing output stream", e);
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                FileLog.errorWithException("HttpsStream", "Error closing input stream", e);
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
        pinging = false;
    }
}

/**
 * Any running timer is cancelled first, so at most one keep-alive schedule exists; each call
 * starts a new Timer thread.
 */
public void startKeepAlive() {
    stopKeepAlive();
    keepAliveTimer = new Timer();
    // First ping 10 s after start, then every 10 s; at a fixed rate, runs delayed by a slow ping
    // are fired back to back to catch up.
    keepAliveTimer.scheduleAtFixedRate(new KeepAliveTask(this), 10000, 10000);
}

/**
 * Calling it with no timer running only clears pinging; it is also reached from ping on the
 * timer's own thread.
 */
public void stopKeepAlive() {
    if (null != keepAliveTimer) {
        keepAliveTimer.cancel();
        keepAliveTimer = null;
    }
    pinging = false;
}

}
