/*
 * Carries XML documents over one persistent TCP socket, optionally wrapped in TLS, with each
 * message ended by a single zero byte. writeDocument sends the XML and the zero. readDocument and
 * readString point readStream at the buffered socket input and hand this object, itself an
 * InputStream, to the XML parser or a UTF-8 reader. Its read() passes bytes through until the
 * zero, then returns end of stream and clears readStream, so one call consumes exactly one
 * message. cleanUp sets closed and shuts the streams and socket.
 */
package https;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Objects;

import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import app.drawable.FormUtils;
import app.layout.XmlUtils;
import app.log.FileLog;
import app.net.tls.TlsSocketFactory;
import lombok.SneakyThrows;

public final class SocketTransport extends InputStream implements Transport {

	/**
	 * Secure socket to remote server.
	 */
	public SSLSocket sslSocket = null;
	
	/**
	 * Open TCP socket to remote server.
	 */
	public Socket plainSocket = null;
	
	/**
	 * Stream to which data is written.
	 */
	public final BufferedOutputStream writeStream;
	
	/**
	 * Stream where data is streamed in.
	 */
	public final BufferedInputStream bufferedIn;
	
	/**
	 * Current stream for reading data in.
	 */
	public BufferedInputStream readStream;
	
	/**
	 * Secure port or not.
	 */
	public final boolean ssl;
	
	/**
	 * Error log for SSL handshake, or empty string if none.
	 */
	public String sslPolicyErrors = "";
	
	/**
	 * Flag to control when the stream has been closed and we should stop listening for reads.
	 */
	public boolean closed = false;

	/**
	 * Initialize a socket stream.
	 * @param remoteHost  IP or host Name of remote server.
	 * @param remotePort  Remote port to which to connect
	 * @param ssl         True to use SSL for this connection.
	 * @param sslAcceptAnyCertificate  The system's SSLAcceptAnyCertificate setting, the TLS socket factory's mode.
	 * @param connectT    Connect timeout in milliseconds.
	 * @param readT       Read timeout in milliseconds.
	 * @throws IOException If there is an IO error during connection.
	 */
	public SocketTransport(String remoteHost, int remotePort, boolean ssl, int sslAcceptAnyCertificate, int connectT, int readT) throws IOException {
		this.ssl = ssl;
		Socket socket = new Socket();
		socket.setSoTimeout(readT);
		
		if (ssl) {
			TlsSocketFactory factory = new TlsSocketFactory(sslAcceptAnyCertificate);
			// The raw socket is handed to TlsSocketFactory unconnected; only the plain branch
			// connects it, using connectT.
			sslSocket = (SSLSocket)factory.createSocket(socket, remoteHost, remotePort, true);
			// The factory's error text is copied once, right after the socket is made, and is what
			// getSslPolicyErrors reports.
			sslPolicyErrors = factory.errorMessage;
			
			writeStream = new BufferedOutputStream(sslSocket.getOutputStream());
			bufferedIn = new BufferedInputStream(sslSocket.getInputStream());
			new OutputStreamWriter(writeStream);
			
		} else {
			// A connect that exceeds connectT milliseconds throws out of the constructor, leaving
			// no object.
			socket.connect(new InetSocketAddress(remoteHost, remotePort), connectT);
			plainSocket = socket;
			writeStream = new BufferedOutputStream(socket.getOutputStream());
			bufferedIn = new BufferedInputStream(socket.getInputStream());
			new OutputStreamWriter(writeStream);
		}
	}

	@Override
	public void cleanUp() {
		FileLog.info("NullTerminateInputStream", "cleanUp");
		// Set first, so any later readDocument call fails at once with Connection closed.
		closed = true;
		// Each close is tried on its own, so one failure is only logged and does not stop the
		// next.
		try {
			writeStream.close();
		} catch (IOException e) {
			FileLog.warn("NullTerminateInputStream", "Failed to close output stream");
		}
		try {
			bufferedIn.close();
		} catch (IOException e) {
			FileLog.warn("NullTerminateInputStream", "Failed to close input stream");
		}
		try {
			if(ssl) {
				sslSocket.close();
			} else {
				plainSocket.close();
			}
		} catch (IOException e1) {
			FileLog.warn("NullTerminateInputStream", "Failed to close socket");
		}
	}

	@Override
	public void setReadTimeout(int timeoutMillis) {
		try {
			FileLog.info("NullTerminateInputStream", "Setting ReadTimeout to: " + timeoutMillis + "ms");
			if(ssl && sslSocket != null) {
				sslSocket.setSoTimeout(timeoutMillis);
			} else {
				plainSocket.setSoTimeout(timeoutMillis);
			}
		} catch (SocketException e) {
			FileLog.errorWithException("NullTerminateInputStream", "Could not set timeout to " + timeoutMillis + "ms", e);
		}
	}
	
	@Override
	public String getSslPolicyErrors() {
		return sslPolicyErrors;
	}
	
	@Override
	public String readString() throws IOException {
		// Re-arms read() for the next message, which may already sit in bufferedIn after an
		// earlier one.
		readStream = bufferedIn;
		InputStreamReader reader = null;
		try {
			FileLog.info("NullTerminateInputStream", "readS begin");
			final char[] scratch = new char[255];
			final StringWriter contents = new StringWriter();
			reader = new InputStreamReader(this, "utf-8");
			if(ssl) {
				while(sslSocket != null && sslSocket.isConnected()) {
					int nBytes = reader.read(scratch);
					// -1 comes from the zero terminator or the socket's end; e.g. bytes o, k, 0
					// return "ok" and leave later bytes buffered.
					if(nBytes == -1) {
						return contents.toString();
					} else {
						contents.write(scratch, 0, nBytes);
					}
				}
			} else {
				while(plainSocket != null && plainSocket.isConnected()) {
					int nBytes = reader.read(scratch);
					if(nBytes == -1) {
						return contents.toString();
					} else {
						contents.write(scratch, 0, nBytes);
					}
				}
			}
			
			if (closed) {
				throw new IOException("Connection closed");
			}
			return null;

		} finally {
			// Closing the reader closes this object, whose inherited InputStream close does
			// nothing, so the socket stays open.
			if(reader != null){
				reader.close();
			}
			FileLog.info("NullTerminateInputStream", "readS done");
		}
	}

	@SneakyThrows
	@Override
	public void writeDocument(Document xmlDoc) {
        // The zero byte tells the peer where this XML ends; flush pushes the buffered bytes onto
        // the socket now.
        FormUtils.writeXml(xmlDoc, writeStream);
        writeStream.write(0);
        writeStream.flush();
	}

	@SneakyThrows
	@Override
	public Document readDocument() {
		// Read from the buffered stream until the next null terminator.
		readStream = bufferedIn;
		
		try {
			FileLog.debug("NullTerminateInputStream", "readD begin");
			// A stream shut by cleanUp fails before touching the parser.
			if (closed) {
				throw new IOException("Connection closed");
			}
			try {
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder(); // DocumentBuilder instances are not thread-safe but this should be OK.
				// The parser reads through read(), so it sees end of input at the terminator and
				// never consumes the next message.
				Document res = docBuilder.parse(this);
				if (FileLog.isLoggable(android.util.Log.DEBUG)) {
					String xmlDocString = "";
					try {
						xmlDocString = XmlUtils.documentToString(res);
					} catch (TransformerException e) {
						FileLog.warnTransformer("NullTerminateInputStream", e);
					}
					FileLog.debug("NullTerminateInputStream", xmlDocString);
				}
				return res;

			} catch (SocketTimeoutException e) {
				FileLog.errorWithException("NullTerminateInputStream", "Timeout", e);
				throw e;
			} catch (SAXException e) {
				// Exact-message match; any other parse error is rethrown unchanged.
				if (Objects.equals(e.getMessage(), "Unexpected end of document")) {
					// This should always happen when connection is closed by server. We throw this new exception to let the
					// callbacks know of this particular disconnect scenario.
					throw new ConnectionClosedException("Connection closed by server!");
				} else {
					throw e;
				}
			}

		} finally {
			if (closed) {
				FileLog.debug("NullTerminateInputStream", "readD exiting, stream has been closed");
			} else {
				FileLog.debug("NullTerminateInputStream", "readD done");
			}
		}
	}
	
	@Override
	public int read() throws IOException {
		// Null after a terminator, so every further read reports end until readString or
		// readDocument sets it again.
		if(readStream == null) {
			return -1;
		}
		
		int nextByte = readStream.read();
		// The terminator is consumed and dropped; a -1 from the socket itself passes through
		// without clearing readStream.
		if(nextByte == 0) {
			readStream = null;
			return -1;
		} else {
			return nextByte;
		}
	}
}
