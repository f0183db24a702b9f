/*
 * Provides one shared ConnectionBuilder, which LoginTask selects when https_required is false.
 * Each connection gets a 15 s connect and 10 s read timeout. https connections get a fresh TLS
 * context whose only trust manager is a new PlatformTrustManager, and a setup failure surfaces as
 * IOException.
 */
package app.util;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import net.openid.appauth.connectivity.ConnectionBuilder;

/**
 * Connections to the OpenID provider when https is not required: plain http is allowed, and https
 * servers are checked by PlatformTrustManager.
 */
public final class CustomConnectionBuilder implements ConnectionBuilder {
	public static final CustomConnectionBuilder INSTANCE = new CustomConnectionBuilder();

	private static final int CONNECTION_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(15);
	private static final int READ_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);

	private CustomConnectionBuilder() {
	}

	@Override
	public HttpURLConnection openConnection(Uri uri) throws IOException {
		// Opened from the URI's string form; an http URL gives a plain HttpURLConnection without
		// TLS setup, while a non-http scheme makes this cast throw ClassCastException.
		HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
		connection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
		connection.setReadTimeout(READ_TIMEOUT_MS);
		// Redirects are not followed, so a 3xx response reaches the caller as is.
		connection.setInstanceFollowRedirects(false);
		if (connection instanceof HttpsURLConnection) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new PlatformTrustManager() }, null);
				((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
			} catch (GeneralSecurityException e) {
				throw new IOException("Unable to set up TLS", e);
			}
		}
		return connection;
	}
}
