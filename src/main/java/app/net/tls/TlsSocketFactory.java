/*
 * Supplies TLS sockets for the Apache HTTP client's layered socket interface. Only the layering
 * createSocket does real work: it makes a new TLSv1.2 connection to the host, sets the host name
 * on the socket, and checks that name against the default HTTPS hostname verifier before
 * returning. The mode given at construction only decides whether errorMessage gets set.
 */
package app.net.tls;

import android.net.SSLCertificateSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.params.HttpParams;

public final class TlsSocketFactory implements LayeredSocketFactory {
    /**
     * Read only in createSocket; a value of 1 sets errorMessage there.
     */
    public final int mode;

    /**
     * Starts empty and keeps the last message set; nothing here clears it.
     */
    public String errorMessage;

    static {
        new StrictHostnameVerifier();
    }

    public TlsSocketFactory(int mode) {
        this.errorMessage = "";
        this.mode = mode;
    }

    @Override
    public final Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) {
        return null;
    }

    @Override
    public final Socket createSocket() {
        return null;
    }

    @Override
    public final boolean isSecure(Socket socket) {
        if (socket instanceof SSLSocket) {
            return socket.isConnected();
        }
        return false;
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The socket passed in is not reused; with autoClose it is closed, and a separate
        // connection to host and port is opened below.
        if (autoClose) {
            socket.close();
        }
        // Argument 0 is the handshake timeout passed to the platform factory.
        SSLCertificateSocketFactory socketFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);
        if (this.mode != 0) {
            if (this.mode == 1) {
                this.errorMessage = "Unknown SSL error";
            }
        }
        SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(InetAddress.getByName(host), port);
        // Only TLSv1.2 is allowed, so servers offering only other protocol versions fail the
        // handshake.
        sslSocket.setEnabledProtocols(new String[]{"TLSv1.2"});
        // Sets the server name on the socket before the handshake that getSession triggers below.
        socketFactory.setHostname(sslSocket, host);
        // getSession starts the handshake if it has not run yet; a name mismatch closes the socket
        // and throws instead of returning it.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
            sslSocket.close();
            throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);
        }
        return sslSocket;
    }
}
