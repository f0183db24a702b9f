// Stands in for the terminal server (the host a TcpIp system's ServerName/PortNumber point at),
// which is not available here. Own code written from what the app's TCP session sends and reads:
// NUL-framed UTF-8 XML documents, loginInformation -> "<ok />", terminalinformation ->
// serverInformation, "<ok/>" -> first screen, then exactly one document per client post and none
// for "<ping />" or an infoPost with resendform="false". The screens are G2FORM documents built
// from what the client posted (see Screens / EchoScreens). A connection that opens with
// "<fetchfile>NAME</fetchfile>" fetches a file of the folder `files` instead: "<file len dpi/>",
// then after "<begin/>" the raw bytes (no NUL), then "<done/>". JDK only.
//
// Start:  java stubs/server/TerminalServer.java [port] [user ...]
//         (port 4500 by default, 0 for a free one; with user names given, only they may log in)
// Tests:  new TerminalServer(0) listens on a free loopback port (port()), close() stops it.
package server;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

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

    private final ServerSocket listener;
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile boolean log;

    public TerminalServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "TerminalServer-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        TerminalServer server = new TerminalServer(args.length > 0 ? Integer.parseInt(args[0]) : 4500);
        for (int i = 1; i < args.length; i++) {
            server.users.add(args[i]);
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

    @Override
    public void close() throws IOException {
        listener.close();
        dropConnections();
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
     * The server's side of one connection, apart from the transport: login, handshake, then one
     * reply per event or info post, none for a ping or an info post with resendform="false".
     */
    public final class Conversation {
        private Session session;
        private String user = "";
        private String password = "";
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
            String reply;
            if (name.equals("loginInformation")) {
                String data = childText(root, "loginData");
                int split = data.indexOf(';');
                user = split < 0 ? data : data.substring(0, split);
                password = split < 0 ? "" : data.substring(split + 1);
                reply = "<ok />";
            } else if (name.equals("terminalinformation")) {
                session = sessions.get(childText(root, "reconnectionId"));
                if (session == null) {
                    session = new Session("R" + ids.incrementAndGet(), user, password);
                }
                session.orientation = childText(root, "orientation");
                reply = "<serverInformation><version>" + version + "</version><reconnectionId>" + session.id
                        + "</reconnectionId><supportedFeatures encryptedFields=\"" + encryptedFields + "\" heartbeat=\"" + heartbeat
                        + "\"/></serverInformation>";
            } else if (name.equals("ok") && session != null && session.current == null) {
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

        static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
