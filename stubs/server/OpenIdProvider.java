// Stands in for the OpenID Connect provider (sign-in service) of an OpenId system: the discovery
// document the system's OpenIdDiscoveryUri setting names, dynamic client registration, the
// authorization endpoint (the browser's step; it signs in the login_hint user and redirects back
// with a code), the token endpoint (authorization code with PKCE, refresh token) issuing RS256-signed
// ID tokens (a refresh token only for the scope offline_access), its keys, and the end-session
// endpoint. Own code, JDK only, on the loopback address over TLS with a self-signed certificate for
// localhost (AppAuth takes only an https issuer); a device trusts it through certificate().
//   java stubs/server/OpenIdProvider.java <port> [--lifetime <seconds>] [--client <id> <redirectUri>]
//        [--no-end-session]
package server;

import com.sun.net.httpserver.HttpExchange;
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class OpenIdProvider implements Closeable {
	/** Every request's method, path and query, in arrival order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Seconds an access token and an ID token stay valid. */
	public volatile long lifetimeSeconds = 3600;
	/** Whether the discovery document names the end-session endpoint (not every provider has one). */
	public volatile boolean endSession = true;

	/** A known client: its secret (null for a public client) and its redirect URIs. */
	private static final class Client {
		final String secret;
		final List<String> redirectUris;

		Client(String secret, List<String> redirectUris) {
			this.secret = secret;
			this.redirectUris = redirectUris;
		}
	}

	/** What a code or refresh token stands for. */
	private static final class Grant {
		final String clientId, user, scope, nonce, challenge, redirectUri;

		Grant(String clientId, String user, String scope, String nonce, String challenge, String redirectUri) {
			this.clientId = clientId;
			this.user = user;
			this.scope = scope;
			this.nonce = nonce;
			this.challenge = challenge;
			this.redirectUri = redirectUri;
		}
	}

	private final Map<String, Client> clients = new ConcurrentHashMap<>();
	private final Map<String, Grant> codes = new ConcurrentHashMap<>();
	private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final KeyPair signingKey;
	private final Certificate certificate;
	private final HttpsServer server;
	private final ExecutorService threads;

	private OpenIdProvider(int port) throws IOException, GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// A new signing key is made on each start, so ID tokens from an earlier run no longer
		// verify against /jwks. A real provider keeps its keys across restarts.
		signingKey = generator.generateKeyPair();
		KeyStore keys = selfSignedKeys();
		certificate = keys.getCertificate("server");
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keys)));
		server.createContext("/", this::serve);
		threads = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "openid-provider");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(threads);
		server.start();
	}

	/** Serves on this port of the loopback address; port 0 takes a free one. */
	public static OpenIdProvider start(int port) throws IOException, GeneralSecurityException {
		return new OpenIdProvider(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The issuer; every endpoint is below it. */
	public String issuer() {
		return "https://localhost:" + port();
	}

	public String discoveryUri() {
		return issuer() + "/.well-known/openid-configuration";
	}

	/** The server's certificate, for a device's trust store. */
	public Certificate certificate() {
		return certificate;
	}

	/** Knows a client set up by the provider's administrator (a static client id); no secret. */
	public void addClient(String clientId, String redirectUri) {
		clients.put(clientId, new Client(null, Collections.singletonList(redirectUri)));
	}

	private void serve(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		requests.add(method + " " + path + (query == null ? "" : "?" + query));
		try {
			if (path.equals("/.well-known/openid-configuration") && method.equals("GET")) {
				discovery(exchange);
			} else if (path.equals("/jwks") && method.equals("GET")) {
				RSAPublicKey key = (RSAPublicKey) signingKey.getPublic();
				send(exchange, 200, "{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"alg\":\"RS256\",\"kid\":\"1\",\"n\":\""
						+ base64Url(unsigned(key.getModulus().toByteArray())) + "\",\"e\":\""
						+ base64Url(unsigned(key.getPublicExponent().toByteArray())) + "\"}]}");
			} else if (path.equals("/register") && method.equals("POST")) {
				register(exchange);
			} else if (path.equals("/authorize") && method.equals("GET")) {
				authorize(exchange, form(query));
			} else if (path.equals("/token") && method.equals("POST")) {
				token(exchange, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			} else if (path.equals("/logout") && method.equals("GET") && endSession) {
				// Any post_logout_redirect_uri is followed. It is not checked against the client's
				// registered URIs and no id_token_hint is needed, whereas a provider following
				// OpenID Connect RP-Initiated Logout checks the URI. No sign-in session exists
				// here to end.
				String redirect = form(query).get("post_logout_redirect_uri");
				if (redirect == null) {
					send(exchange, 200, "{}");
				} else {
					String state = form(query).get("state");
					redirect(exchange, state == null ? redirect : withQuery(redirect, "state", state));
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (GeneralSecurityException e) {
			send(exchange, 500, error("server_error", e.toString()));
		} finally {
			exchange.close();
		}
	}

	private void discovery(HttpExchange exchange) throws IOException {
		String i = issuer();
		// No userinfo_endpoint is named, though OpenID Connect Discovery recommends one and real
		// providers mostly offer it. The access token handed out by /token is never looked at
		// again.
		send(exchange, 200, "{\"issuer\":\"" + i + "\",\"authorization_endpoint\":\"" + i + "/authorize\""
				+ ",\"token_endpoint\":\"" + i + "/token\",\"registration_endpoint\":\"" + i + "/register\""
				+ (endSession ? ",\"end_session_endpoint\":\"" + i + "/logout\"" : "") + ",\"jwks_uri\":\"" + i + "/jwks\""
				+ ",\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"]"
				+ ",\"id_token_signing_alg_values_supported\":[\"RS256\"],\"scopes_supported\":[\"openid\",\"email\",\"profile\",\"offline_access\"]"
				+ ",\"grant_types_supported\":[\"authorization_code\",\"refresh_token\"],\"code_challenge_methods_supported\":[\"S256\",\"plain\"]"
				+ ",\"token_endpoint_auth_methods_supported\":[\"client_secret_basic\",\"client_secret_post\",\"none\"]}");
	}

	/** Dynamic registration (RFC 7591): a confidential client with a secret for its redirect URIs. */
	private void register(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher list = Pattern.compile("\"redirect_uris\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(body);
		List<String> uris = new ArrayList<>();
		if (list.find()) {
			Matcher item = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(list.group(1));
			while (item.find()) {
				uris.add(item.group(1).replace("\\/", "/").replace("\\\\", "\\"));
			}
		}
		if (uris.isEmpty()) {
			send(exchange, 400, error("invalid_redirect_uri", "redirect_uris is required"));
			return;
		}
		String clientId = randomToken(), secret = randomToken();
		clients.put(clientId, new Client(secret, uris));
		// The answer always names client_secret_basic and echoes only the redirect URIs, whatever
		// else the request asked for. A provider following RFC 7591 either registers the requested
		// metadata or rejects it.
		StringBuilder json = new StringBuilder("{\"client_id\":\"" + clientId + "\",\"client_secret\":\"" + secret
				+ "\",\"client_id_issued_at\":" + now() + ",\"client_secret_expires_at\":0"
				+ ",\"token_endpoint_auth_method\":\"client_secret_basic\",\"redirect_uris\":[");
		for (int i = 0; i < uris.size(); i++) {
			json.append(i == 0 ? "" : ",").append(quote(uris.get(i)));
		}
		send(exchange, 201, json.append("]}").toString());
	}

	/**
	 * The browser's visit: without a sign-in page, the login_hint user is signed in, and the browser is
	 * sent back to the client's redirect URI with a code (or an error).
	 */
	private void authorize(HttpExchange exchange, Map<String, String> p) throws IOException {
		Client client = p.get("client_id") == null ? null : clients.get(p.get("client_id"));
		String redirectUri = p.get("redirect_uri");
		if (client == null || redirectUri == null || !client.redirectUris.contains(redirectUri)) {
			send(exchange, 400, error("invalid_request", "unknown client or redirect_uri"));
			return;
		}
		String state = p.get("state");
		String back;
		if (!"code".equals(p.get("response_type"))) {
			back = withQuery(redirectUri, "error", "unsupported_response_type");
		} else if (p.get("login_hint") == null) {
			back = withQuery(redirectUri, "error", "login_required");
		} else {
			String challenge = p.get("code_challenge");
			if (challenge != null && "plain".equals(p.get("code_challenge_method"))) {
				challenge = "plain:" + challenge;
			}
			String code = randomToken();
			// A code here never expires and stays valid until it is used or the server stops. Real
			// providers let an unused code lapse after a short time.
			codes.put(code, new Grant(p.get("client_id"), p.get("login_hint"), p.get("scope"), p.get("nonce"), challenge, redirectUri));
			back = withQuery(redirectUri, "code", code);
		}
		redirect(exchange, state == null ? back : withQuery(back, "state", state));
	}

	private void token(HttpExchange exchange, Map<String, String> p) throws IOException, GeneralSecurityException {
		String clientId = p.get("client_id"), secret = p.get("client_secret");
		String basic = exchange.getRequestHeaders().getFirst("Authorization");
		if (basic != null && basic.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			clientId = URLDecoder.decode(pair[0], "UTF-8");
			secret = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : null;
		}
		Client client = clientId == null ? null : clients.get(clientId);
		if (client == null || (client.secret != null && !client.secret.equals(secret))) {
			send(exchange, 401, error("invalid_client", "client authentication failed"));
			return;
		}
		Grant grant;
		String nonce = null;
		if ("authorization_code".equals(p.get("grant_type"))) {
			grant = p.get("code") == null ? null : codes.remove(p.get("code"));
			if (grant == null || !grant.clientId.equals(clientId) || !grant.redirectUri.equals(p.get("redirect_uri"))
					|| !verifierFits(grant.challenge, p.get("code_verifier"))) {
				send(exchange, 400, error("invalid_grant", "unknown code, client, redirect_uri or code_verifier"));
				return;
			}
			nonce = grant.nonce;
		} else if ("refresh_token".equals(p.get("grant_type"))) {
			grant = p.get("refresh_token") == null ? null : refreshTokens.remove(p.get("refresh_token"));
			if (grant == null || !grant.clientId.equals(clientId)) {
				send(exchange, 400, error("invalid_grant", "unknown refresh_token"));
				return;
			}
		} else {
			send(exchange, 400, error("unsupported_grant_type", String.valueOf(p.get("grant_type"))));
			return;
		}
		// a refresh token only for offline access
		String refreshToken = null;
		if (grant.scope != null && Arrays.asList(grant.scope.split(" ")).contains("offline_access")) {
			refreshToken = randomToken();
			refreshTokens.put(refreshToken, grant);
		}
		long now = now();
		Map<String, Object> claims = new LinkedHashMap<>();
		claims.put("iss", issuer());
		// Both sub and email are the login_hint text exactly as the browser gave it. A real
		// provider sets sub to a stable identifier of its own and takes email from the account.
		claims.put("sub", grant.user);
		claims.put("aud", clientId);
		claims.put("iat", now);
		claims.put("exp", now + lifetimeSeconds);
		claims.put("email", grant.user);
		if (nonce != null) {
			claims.put("nonce", nonce);
		}
		String scope = p.get("scope") != null ? p.get("scope") : grant.scope;
		send(exchange, 200, "{\"access_token\":\"" + randomToken() + "\",\"token_type\":\"Bearer\",\"expires_in\":" + lifetimeSeconds
				+ (refreshToken == null ? "" : ",\"refresh_token\":\"" + refreshToken + "\"") + ",\"id_token\":\"" + idToken(claims) + "\""
				+ (scope == null ? "" : ",\"scope\":" + quote(scope)) + "}");
	}

	/** PKCE (RFC 7636): the verifier must fit the challenge of the authorization request. */
	private static boolean verifierFits(String challenge, String verifier) throws GeneralSecurityException {
		if (challenge == null) {
			return true;
		}
		if (verifier == null) {
			return false;
		}
		if (challenge.startsWith("plain:")) {
			return challenge.equals("plain:" + verifier);
		}
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
		return base64Url(hash).equals(challenge);
	}

	private String idToken(Map<String, Object> claims) throws GeneralSecurityException {
		StringBuilder body = new StringBuilder("{");
		for (Map.Entry<String, Object> claim : claims.entrySet()) {
			Object v = claim.getValue();
			body.append(body.length() == 1 ? "" : ",").append(quote(claim.getKey())).append(':')
					.append(v instanceof String ? quote((String) v) : v);
		}
		String signed = base64Url("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"1\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ base64Url(body.append('}').toString().getBytes(StandardCharsets.UTF_8));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(signingKey.getPrivate());
		signature.update(signed.getBytes(StandardCharsets.US_ASCII));
		return signed + "." + base64Url(signature.sign());
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> values = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				values.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static String withQuery(String uri, String name, String value) throws IOException {
		return uri + (uri.contains("?") ? "&" : "?") + name + "=" + java.net.URLEncoder.encode(value, "UTF-8");
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.getResponseHeaders().set("Cache-Control", "no-store");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String error(String code, String description) {
		return "{\"error\":" + quote(code) + ",\"error_description\":" + quote(description) + "}";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private String randomToken() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return base64Url(bytes);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String base64Url(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/** A big integer's bytes without the sign byte. */
	private static byte[] unsigned(byte[] bytes) {
		return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}

	/** A key pair and self-signed certificate for localhost, made by the JDK's keytool. */
	private static KeyStore selfSignedKeys() throws IOException, GeneralSecurityException {
		File store = File.createTempFile("openid-provider", ".p12");
		store.delete();
		String password = "openid-provider";
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", password, "-keypass", password)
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
			keys.load(in, password.toCharArray());
		}
		store.delete();
		return keys;
	}

	private static SSLContext sslContext(KeyStore keys) throws GeneralSecurityException {
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "openid-provider".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	@Override
	public void close() {
		server.stop(0);
		threads.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java stubs/server/OpenIdProvider.java <port> [--lifetime <seconds>] [--client <id> <redirectUri>] [--no-end-session]");
			System.exit(2);
		}
		OpenIdProvider provider = start(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--lifetime")) {
				provider.lifetimeSeconds = Long.parseLong(args[++i]);
			} else if (args[i].equals("--client")) {
				provider.addClient(args[i + 1], args[i + 2]);
				i += 2;
			} else if (args[i].equals("--no-end-session")) {
				provider.endSession = false;
			}
		}
		System.out.println("OpenID provider at " + provider.discoveryUri());
	}
}
