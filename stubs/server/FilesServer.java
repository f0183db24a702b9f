// Stands in for the web servers the app fetches files from: the settings server of "Import settings"
// (ProfileSettings/.../idp.json, systemsettings/<name>.xml), and hosts of images and update files.
// Own code, JDK only: serves the files of one folder by their path (GET and HEAD), 404 for anything
// else, on the loopback address. With --https it speaks TLS with a self-signed certificate for
// localhost and 127.0.0.1 that the JDK's keytool makes at start; a client trusts it through
// sslContext() (as a device trusts its company's certificate).
//   java stubs/server/FilesServer.java <port> <folder> [--https]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class FilesServer implements Closeable {
	public final File root;
	/** Every request's path and query, in arrival order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Every request's Authorization header ("" when it had none), in arrival order. */
	public final List<String> authorizations = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;
	private final ExecutorService threads;
	private SSLContext sslContext;

	private FilesServer(File root, int port, boolean https) throws IOException, GeneralSecurityException {
		this.root = root.getCanonicalFile();
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (https) {
			sslContext = selfSignedContext();
			HttpsServer tls = HttpsServer.create(address, 0);
			tls.setHttpsConfigurator(new HttpsConfigurator(sslContext));
			server = tls;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", this::serve);
		threads = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "files-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(threads);
		server.start();
	}

	/** Serves root on this port of the loopback address; port 0 takes a free one. */
	public static FilesServer start(File root, int port, boolean https) throws IOException, GeneralSecurityException {
		return new FilesServer(root, port, https);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** "host:port" as a host setting names this server. */
	public String host() {
		return "localhost:" + port();
	}

	public String baseUrl() {
		return (sslContext != null ? "https://" : "http://") + host();
	}

	/** With https: the server's TLS context; it also trusts the server's certificate, so clients can use it. */
	public SSLContext sslContext() {
		return sslContext;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		authorizations.add(authorization == null ? "" : authorization);
		requests.add(exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query));
		File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
		boolean inside = file.getPath().startsWith(root.getPath() + File.separator);
		String method = exchange.getRequestMethod();
		// A folder gets 404 here, where common web servers redirect its path to the one with a
		// trailing slash or serve an index page. No Last-Modified or ETag header is ever sent, so
		// a conditional request always gets the full 200 answer rather than the 304 that common
		// web servers give for an unchanged file.
		if (!inside || !file.isFile() || !(method.equals("GET") || method.equals("HEAD"))) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String type = Files.probeContentType(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		if (method.equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			return;
		}
		// A Range header is ignored, so every GET gets the whole file with status 200. HTTP
		// permits this, but common web servers answer such a request with 206 and only the part
		// asked for.
		exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
		try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
			in.transferTo(out);
		}
	}

	/** A key pair and self-signed certificate for localhost, made by the JDK's keytool. */
	private static SSLContext selfSignedContext() throws IOException, GeneralSecurityException {
		File store = File.createTempFile("files-server", ".p12");
		store.delete();
		char[] password = "files-server".toCharArray();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", new String(password), "-keypass", new String(password))
				.redirectErrorStream(true).start();
		byte[] output = process.getInputStream().readAllBytes();
		try {
			if (process.waitFor() != 0) {
				throw new IOException("keytool failed: " + new String(output));
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		store.delete();
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		trusted.setCertificateEntry("server", keys.getCertificate("server"));
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return context;
	}

	@Override
	public void close() {
		server.stop(0);
		threads.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java stubs/server/FilesServer.java <port> <folder> [--https]");
			System.exit(2);
		}
		FilesServer server = start(new File(args[1]), Integer.parseInt(args[0]),
				args.length > 2 && args[2].equals("--https"));
		System.out.println("Serving " + server.root + " at " + server.baseUrl());
	}
}
