// Stands in for the terminal server (the host a TcpIp system's ServerName/PortNumber point at),
// which is not available here. Own code written from what the app's TCP session sends and reads:
// NUL-framed UTF-8 XML documents, loginInformation -> "<ok />", terminalinformation ->
// serverInformation, "<ok/>" -> first screen, then exactly one document per client post and none
// for "<ping />" or an infoPost with resendform="false". The screens are G2FORM documents built
// from what the client posted (see Screens / EchoScreens).
// It also stands in for the server of an Https system (listenHttp): one POST per message, the
// documents wrapped in X2HttpsMsg, httpsLogin (loginInformation + terminalinformation) answered by
// serverInformation with a sessionId that later posts carry as a header next to a security token,
// and keep-alive pings answered with ok while the session is known. Plain HTTP on loopback.
// A connection that opens with "<fetchfile>NAME</fetchfile>" fetches a file of the folder `files`
// instead: "<file len dpi/>", then after "<begin/>" the raw bytes (no NUL), then "<done/>". JDK only.
//
// Start:  java stubs/server/TerminalServer.java [port] [--http port] [user ...]
//         (port 4500 by default, 0 for a free one; with user names given, only they may log in)
// Tests:  new TerminalServer(0) listens on a free loopback port (port()), close() stops it;
//         listenHttp(0) returns the URL for an Https system's HttpsUrl.
package server;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class TerminalServer implements Closeable {

    /** The text the client maps to "back to the login screen". */
    public static final String INVALID_LOGIN = "Invalid UserName/Password [The username or password is incorrect.]";

    /** Version sent in serverInformation; the client needs 19.1 or later. */
    public volatile String version = "19.1.0.0";
    /** Offered in supportedFeatures; the client then sends "<ping />" now and then. */
    public volatile boolean heartbeat = false;
    /** Offered in supportedFeatures; the client then sends password fields encrypted. */
    public volatile boolean encryptedFields = false;
    /** The folder fetchfile serves files from by name; null serves none. */
    public volatile File files;
    /** User names that may log in; empty lets everyone in. Passwords arrive encrypted and are kept as sent. */
    public final Set<String> users = ConcurrentHashMap.newKeySet();
    /** Builds the screens; replace it to serve other forms. */
    public volatile Screens screens = new EchoScreens();
    /** Every document received, and every reply sent, in order, as text. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
    /** Sessions by reconnectionId. */
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Https-mode conversations by the sessionId their posts carry; a ping for one not here fails. */
    public final Map<String, Conversation> httpSessions = new ConcurrentHashMap<>();

    private final ServerSocket listener;
    private volatile HttpServer http;
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile boolean log;

    public TerminalServer(int port) throws IOException {
        // This binds to the loopback address only, so connections come from this machine alone. A
        // real terminal server, named by a system's ServerName, is reached over the network.
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "TerminalServer-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        TerminalServer server = new TerminalServer(args.length > 0 ? Integer.parseInt(args[0]) : 4500);
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--http") && i + 1 < args.length) {
                System.out.println("Https systems: HttpsUrl=" + server.listenHttp(Integer.parseInt(args[++i])));
            } else {
                server.users.add(args[i]);
            }
        }
        server.log = true;
        System.out.println("Terminal server listening on " + server.listener.getInetAddress().getHostAddress() + ":" + server.port());
        Thread.currentThread().join();
    }

    public int port() {
        return listener.getLocalPort();
    }

    /** Resets every open connection (as a network failure does); sessions stay for a reconnect. */
    public void dropConnections() {
        for (Socket socket : open) {
            try {
                socket.setSoLinger(true, 0);
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Also answers an Https system's posts, in plain HTTP on this loopback port (0 takes a free
     * one). Returns the URL for the system's HttpsUrl.
     */
    public String listenHttp(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::post);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "TerminalServer-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return "http://localhost:" + http.getAddress().getPort() + "/terminal";
    }

    @Override
    public void close() throws IOException {
        listener.close();
        dropConnections();
        if (http != null) {
            http.stop(0);
        }
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                open.add(socket);
                Thread t = new Thread(() -> serve(socket), "TerminalServer-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One TCP connection: NUL-framed documents in, one framed reply for each that is due. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            Conversation conversation = new Conversation();
            String text;
            while ((text = readFrame(in)) != null) {
                String reply = conversation.reply(text);
                if (conversation.raw != null) {
                    out.write(conversation.raw);
                    out.flush();
                    conversation.raw = null;
                }
                if (reply != null) {
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.write(0);
                    out.flush();
                    if (reply.startsWith("<disconnected")) {
                        return;
                    }
                }
            }
        } catch (IOException e) {
            // connection reset or closed
        } finally {
            open.remove(socket);
        }
    }

    /**
     * One Https-mode post: the X2HttpsMsg-wrapped document in (400 if not wrapped), its reply
     * wrapped out. A ping is answered ok while its sessionId is known; any other post needs a valid
     * security token (403) and, after httpsLogin, the sessionId header.
     */
    private void post(HttpExchange exchange) throws IOException {
        try {
            Element wrapper = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getDocumentElement();
            if (!wrapper.getNodeName().equals("X2HttpsMsg")) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            Element message = Xml.firstChild(wrapper);
            String text = Xml.text(message);
            String reply;
            Conversation conversation = null;
            if (message.getNodeName().equals("ping")) {
                received.add(text);
                reply = httpSessions.containsKey(message.getAttribute("sessionId")) ? "<ok/>" : disconnected("Unknown session");
            } else if (!validToken(exchange.getRequestHeaders().getFirst("security"))) {
                exchange.sendResponseHeaders(403, -1);
                return;
            } else {
                String id = exchange.getRequestHeaders().getFirst("sessionId");
                conversation = id == null ? null : httpSessions.get(id);
                if (conversation == null && message.getNodeName().equals("httpsLogin")) {
                    conversation = new Conversation();
                    conversation.httpSession = UUID.randomUUID().toString();
                    httpSessions.put(conversation.httpSession, conversation);
                }
                reply = conversation == null ? disconnected("Unknown session") : conversation.reply(text);
            }
            if (reply != null && reply.startsWith("<disconnected") && conversation != null) {
                httpSessions.remove(conversation.httpSession);
            }
            // A post with nothing due still gets XML back; no whitespace around the inner root.
            byte[] bytes = ("<X2HttpsMsg>" + (reply == null ? "<ok/>" : reply) + "</X2HttpsMsg>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    /** The security header: "CON-...-check", check = the first 12 characters of base64url(SHA-256) of the rest. */
    static boolean validToken(String token) {
        if (token == null || !token.startsWith("CON-") || token.length() < 18 || token.charAt(token.length() - 13) != '-') {
            return false;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(token.substring(0, token.length() - 13).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash).substring(0, 12).equals(token.substring(token.length() - 12));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The server's side of one connection, apart from the transport: login, handshake, then one
     * reply per event or info post, none for a ping or an info post with resendform="false".
     */
    public final class Conversation {
        private Session session;
        private String user = "";
        private String password = "";
        /** Https mode: the sessionId given in serverInformation. */
        private String httpSession;
        /** A fetched file's bytes, due after the client's "<begin/>". */
        private byte[] file;
        /** Bytes to send as they are, without a frame (the fetched file). */
        volatile byte[] raw;

        /** The reply to one received document, or null when none is due. */
        public String reply(String text) {
            received.add(text);
            if (log) {
                System.out.println("<< " + text);
            }
            Element root = parse(text).getDocumentElement();
            String name = root.getNodeName();
            if (name.equals("httpsLogin")) {
                // Https: both login documents in one post; the login is taken as on TCP and the
                // terminal information answered.
                login(Xml.child(root, "loginInformation"));
                root = Xml.child(root, "terminalinformation");
                name = root.getNodeName();
            }
            String reply;
            if (name.equals("loginInformation")) {
                login(root);
                reply = "<ok />";
            } else if (name.equals("terminalinformation")) {
                session = sessions.get(childText(root, "reconnectionId"));
                if (session == null) {
                    session = new Session("R" + ids.incrementAndGet(), user, password);
                }
                session.orientation = childText(root, "orientation");
                reply = "<serverInformation><version>" + version + "</version><reconnectionId>" + session.id
                        + "</reconnectionId>" + (httpSession == null ? "" : "<sessionId>" + httpSession + "</sessionId>")
                        + "<supportedFeatures encryptedFields=\"" + encryptedFields + "\" heartbeat=\"" + heartbeat
                        + "\"/></serverInformation>";
            } else if (name.equals("ok") && session != null && session.current == null) {
                // Only the user name is checked here; the password is never compared, so any
                // password passes for a listed user. A real terminal server answers a wrong
                // password with this same INVALID_LOGIN text.
                if (!users.isEmpty() && !users.contains(session.user)) {
                    reply = disconnected(INVALID_LOGIN);
                } else {
                    sessions.put(session.id, session);
                    reply = screens.first(session);
                }
            } else if (name.equals("ok") && session != null) {
                // A reconnect with a known reconnectionId: the current form again.
                reply = session.current;
            } else if (name.equals("event") && session != null && session.current != null) {
                reply = screens.reply(session, new Post(root, text));
            } else if (name.equals("infoPost") && session != null) {
                Element terminal = Xml.child(root, "terminalinformation");
                if (terminal != null) {
                    session.orientation = childText(terminal, "orientation");
                }
                reply = "false".equals(root.getAttribute("resendform")) ? null : session.current;
            } else if (name.equals("ping")) {
                reply = null;
            } else if (name.equals("fetchfile")) {
                File folder = files;
                File found = folder == null ? null : new File(folder, root.getTextContent().trim());
                try {
                    file = found != null && found.getParentFile().equals(folder) && found.isFile() ? Files.readAllBytes(found.toPath()) : null;
                } catch (IOException e) {
                    file = null;
                }
                reply = file == null ? "<filenotfound>" + Xml.escape(root.getTextContent().trim()) + " not found</filenotfound>"
                        : "<file len=\"" + file.length + "\" dpi=\"" + root.getAttribute("dpi") + "\"/>";
            } else if (name.equals("begin") && file != null) {
                raw = file;
                reply = null;
            } else if (name.equals("done")) {
                reply = null;
            } else {
                reply = disconnected("Unexpected document <" + name + ">");
            }
            if (reply == null) {
                return null;
            }
            if (session != null && (reply.startsWith("<G2FORM") || reply.startsWith("<G2SESSIONFORM"))) {
                session.current = reply;
            }
            if (session != null && reply.startsWith("<disconnected")) {
                sessions.remove(session.id);
            }
            sent.add(reply);
            if (log) {
                System.out.println(">> " + reply);
            }
            return reply;
        }

        private void login(Element login) {
            String data = childText(login, "loginData");
            int split = data.indexOf(';');
            user = split < 0 ? data : data.substring(0, split);
            password = split < 0 ? "" : data.substring(split + 1);
        }
    }

    /** One frame up to the NUL byte, or null at the end of the stream. */
    private static String readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != 0) {
            if (b < 0) {
                return null;
            }
            frame.write(b);
        }
        return frame.toString("UTF-8");
    }

    public static Document parse(String text) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        } catch (Exception e) {
            throw new IllegalArgumentException("not XML: " + text, e);
        }
    }

    private static String childText(Element parent, String name) {
        Element child = Xml.child(parent, name);
        return child == null ? "" : child.getTextContent();
    }

    public static String disconnected(String message) {
        return new El("disconnected").set("msg", message).toString();
    }

    /** One client's state, kept across reconnects by its reconnectionId. */
    public static final class Session {
        public final String id;
        public final String user;
        /** The loginData password part as the client sent it (encrypted). */
        public final String password;
        /** The last form sent; resent on reconnect and on an infoPost that asks for it. */
        public volatile String current;
        public volatile String orientation = "";
        /** Free state for the Screens implementation. */
        public final Map<String, String> values = new ConcurrentHashMap<>();

        Session(String id, String user, String password) {
            this.id = id;
            this.user = user;
            this.password = password;
        }
    }

    /** One event document: {@code <event form name type value><control name><property name value/>}. */
    public static final class Post {
        public final String form, name, type, value, text;
        /** control name -> (property name -> value), in document order. */
        public final Map<String, Map<String, String>> controls = new LinkedHashMap<>();

        public Post(Element event, String text) {
            this.text = text;
            form = event.getAttribute("form");
            name = event.getAttribute("name");
            type = event.getAttribute("type");
            value = event.getAttribute("value");
            for (Node c = event.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element && c.getNodeName().equals("control")) {
                    Map<String, String> properties = new LinkedHashMap<>();
                    for (Node p = c.getFirstChild(); p != null; p = p.getNextSibling()) {
                        if (p instanceof Element && p.getNodeName().equals("property")) {
                            properties.put(((Element) p).getAttribute("name"), ((Element) p).getAttribute("value"));
                        }
                    }
                    controls.put(((Element) c).getAttribute("name"), properties);
                }
            }
        }

        /** A posted property of a control, or "" when it was not posted. */
        public String property(String control, String property) {
            Map<String, String> properties = controls.get(control);
            String v = properties == null ? null : properties.get(property);
            return v == null ? "" : v;
        }
    }

    /** Builds the documents the server sends once a user is logged in. */
    public interface Screens {
        /** The first screen after login. */
        String first(Session session);

        /** The reply to one posted event: the next screen or a {@link #disconnected} document. */
        String reply(Session session, Post post);
    }

    /**
     * The default host: one form that shows what was posted last. It has a text box (Enter or OK
     * posts it and the next screen shows its text), a button with function key F1, a button-bar
     * entry, two menu entries (the second logs out) and, when sessions are set, the session list.
     */
    public static class EchoScreens implements Screens {
        /** Session name -> label; when not empty every form is wrapped in a G2SESSIONFORM. */
        public final Map<String, String> sessionNames = new LinkedHashMap<>();

        @Override
        public String first(Session session) {
            if (!sessionNames.isEmpty()) {
                session.values.put("session", sessionNames.keySet().iterator().next());
            }
            return form(session, "Welcome " + session.user, "");
        }

        @Override
        public String reply(Session session, Post post) {
            if (post.name.equals("mnuLogout")) {
                return disconnected("Logged out by the server");
            }
            if (sessionNames.containsKey(post.name)) {
                session.values.put("session", post.name);
            }
            String typed = post.property("txtInput", "txt");
            return form(session, post.type + " " + post.name + (post.value.isEmpty() ? "" : " " + post.value),
                    typed.isEmpty() ? "" : "You entered: " + typed);
        }

        public String form(Session session, String event, String echo) {
            String current = session.values.getOrDefault("session", "");
            El form = new El("G2FORM").set("n", "Main").set("txt", current.isEmpty() ? "Main" : sessionNames.get(current))
                    .set("focus", "txtInput").set("scanner", "1")
                    .add(new El("G2LABEL").set("n", "lblEvent").set("txt", event))
                    .add(new El("G2LABEL").set("n", "lblEcho").set("txt", echo))
                    .add(new El("G2TEXTBOX").set("n", "txtInput").set("txt", "").set("cp", "1"))
                    .add(new El("G2BUTTON").set("n", "btnOk").set("txt", "OK").set("functionKey", "F1"))
                    .add(new El("G2MENUCTRL").set("n", "btnNext").set("txt", "Next"))
                    .add(new El("G2MenuItem").set("n", "mnuInfo").set("txt", "Info").set("functionKey", "F3"))
                    .add(new El("G2MenuItem").set("n", "mnuLogout").set("txt", "Log out"));
            if (sessionNames.isEmpty()) {
                return form.toString();
            }
            El list = new El("sessions").set("sel", current);
            for (Map.Entry<String, String> s : sessionNames.entrySet()) {
                list.add(new El("session").set("n", s.getKey()).set("txt", s.getValue()));
            }
            return new El("G2SESSIONFORM").add(list).add(form).toString();
        }
    }

    /** A small XML element builder: name, attributes in order, text, child elements. */
    public static final class El {
        public final String name;
        public final Map<String, String> attributes = new LinkedHashMap<>();
        public final List<El> children = new ArrayList<>();
        public String text = "";

        public El(String name) {
            this.name = name;
        }

        public El set(String attribute, String value) {
            attributes.put(attribute, value);
            return this;
        }

        public El add(El child) {
            children.add(child);
            return this;
        }

        public El text(String text) {
            this.text = text;
            return this;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("<").append(name);
            for (Map.Entry<String, String> a : attributes.entrySet()) {
                b.append(' ').append(a.getKey()).append("=\"").append(Xml.escape(a.getValue())).append('"');
            }
            if (children.isEmpty() && text.isEmpty()) {
                return b.append("/>").toString();
            }
            b.append('>').append(Xml.escape(text));
            for (El child : children) {
                b.append(child);
            }
            return b.append("</").append(name).append('>').toString();
        }
    }

    static final class Xml {
        static Element child(Element parent, String name) {
            for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element && c.getNodeName().equals(name)) {
                    return (Element) c;
                }
            }
            return null;
        }

        static Element firstChild(Element parent) {
            for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element) {
                    return (Element) c;
                }
            }
            throw new IllegalArgumentException("<" + parent.getNodeName() + "> is empty");
        }

        /** The element as a document's text, without the XML declaration. */
        static String text(Element element) {
            try {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter out = new StringWriter();
                transformer.transform(new DOMSource(element), new StreamResult(out));
                return out.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
