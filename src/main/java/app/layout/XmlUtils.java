/*
 * Collects stateless static helpers that the layout code uses. The attribute readers all go
 * through getAttrOrDefault, so a null node or a missing attribute falls back to the caller's
 * default instead of throwing. buildViewTree recurses through a screen's elements with
 * FormUtils.createControl. The URL helpers build and open image requests, and the remaining checks
 * throw NullPointerException with a message.
 */
package app.layout;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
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

import app.drawable.FormUtils;
import app.log.TokenGenerator;
import app.model.Container;
import app.model.DataItem;
import app.model.Element2;
import app.util.TokenPair;
import https.ServerInfo;

/**
 * Static helpers for reading the server's XML documents, building the control tree of a screen,
 * loading remote images and small string and null checks.
 */
public abstract class XmlUtils {

    /**
     * Returns the attribute's value, or def when the node is null or has no such attribute.
     */
    public static String getAttrOrDefault(Node node, String name, String def) {
        // getAttributes is null for nodes that are not elements, such as text nodes, which then
        // also give def.
        if (node == null || node.getAttributes() == null) {
            return def;
        }
        Node attr = node.getAttributes().getNamedItem(name);
        // An attribute that is present with an empty value returns "", not def.
        return attr == null ? def : attr.getNodeValue();
    }

    /**
     * A missing or non-numeric attribute gives def.
     */
    public static int getIntAttr(Node node, String name, int def) {
        // Example: " 42 " gives 42 after trim; "4.2" or "" gives def.
        String value = getAttrOrDefault(node, name, null);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * "true" and "1" give true, "false" and "0" give false, ignoring case; anything else gives
     * def.
     */
    public static boolean getBooleanAttr(Node node, String name, boolean def) {
        String value = getAttrOrDefault(node, name, null);
        if (value == null) {
            return def;
        }
        value = value.trim();
        // Example: " TRUE " gives true; "yes" gives def.
        if (value.equalsIgnoreCase("true") || value.equals("1")) {
            return true;
        }
        if (value.equalsIgnoreCase("false") || value.equals("0")) {
            return false;
        }
        return def;
    }

    /**
     * The value is matched against the constant names ignoring case, or taken as an ordinal when
     * it is a number in range. Anything else gives def.
     */
    public static Object getEnumAttr(Node node, String name, Class enumClass, Enum def) {
        String value = getAttrOrDefault(node, name, null);
        if (value == null) {
            return def;
        }
        value = value.trim();
        // enumClass must be an enum class; getEnumConstants returns null otherwise, and the loop
        // would throw.
        Object[] constants = enumClass.getEnumConstants();
        // Example: for constants LEFT and RIGHT, "right" gives RIGHT by name, "0" gives LEFT by
        // ordinal, and "2" is out of range and gives def.
        for (Object constant : constants) {
            if (((Enum) constant).name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        try {
            int ordinal = Integer.parseInt(value);
            if (ordinal >= 0 && ordinal < constants.length) {
                return constants[ordinal];
            }
        } catch (NumberFormatException e) {
            // not an ordinal
        }
        return def;
    }

    /**
     * Text of the first descendant element with the given name, or "" when there is none.
     */
    public static String getElementText(Element element, String name) {
        // The search covers all descendants, not just children, in document order.
        Node child = element.getElementsByTagName(name).item(0);
        // getTextContent joins the text of all nested nodes.
        return child == null ? "" : child.getTextContent();
    }

    /**
     * First element with the given name anywhere in the document, or null.
     */
    public static Element findFirstElement(Document document, String name) {
        if (document == null) {
            return null;
        }
        // item(0) is null when nothing matches, and the cast passes null through.
        return (Element) document.getElementsByTagName(name).item(0);
    }

    /**
     * First direct child element with the given name, or null.
     */
    public static Element findFirstChildElement(Node node, String name) {
        // Only direct children are walked, so nested elements with the same name are not found;
        // text and comment nodes are skipped.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Deep comparison of names, attributes, text and children. Two nulls are equal.
     */
    public static boolean nodesEqual(Node first, Node second) {
        if (first == null || second == null) {
            // One null and one non-null give false.
            return first == second;
        }
        // isEqualNode compares structure rather than identity, so whitespace-only text nodes also
        // count.
        return first.isEqualNode(second);
    }

    /**
     * Serializes with the default transformer settings, so no indentation is added; errors
     * propagate as TransformerException.
     */
    public static String documentToString(Document document) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Indents an XML text for the log. Text that does not parse is returned unchanged.
     */
    public static String format(String xml) {
        try {
            // Every failure, including a null input, returns the input as given, so this method
            // does not throw.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // A transformer that rejects this property throws, which falls to the catch and
            // returns the text unformatted.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            return xml;
        }
    }

    /**
     * Creates the control for node and, for containers, the controls of its child elements.
     * Children are built before their parent is added, so that a session form records them first
     * and hands them to its form when the form is added. Every control goes to parent.addChild and
     * is registered with screen.removeChild. The actions, UpdateInformation and V1EXTRAINFO
     * elements are read elsewhere and get no control.
     */
    public static void buildViewTree(ServerInfo serverInfo, LayoutManager manager, Container parent, Context context, DataItem screen, Node node) throws LayoutException {
        String name = node.getNodeName();
        // The children of a skipped element are skipped with it, since the return comes before any
        // recursion.
        if (name.equals("actions") || name.equals("UpdateInformation") || name.equals("V1EXTRAINFO")) {
            return;
        }
        // createControl may return any Element2; only Container results get children.
        Element2 control = FormUtils.createControl(serverInfo, manager, context, node);
        if (control instanceof Container) {
            NodeList children = node.getChildNodes();
            // Non-element children such as whitespace text are ignored.
            for (int i = 0, len = children.getLength(); i < len; i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    buildViewTree(serverInfo, manager, (Container) control, context, screen, child);
                }
            }
        }
        parent.addChild(control);
        screen.removeChild(control);
    }

    /**
     * Random letters used as a decoy header value.
     */
    public static String randomAlphaString() {
        return TokenGenerator.randomLetters(8, 16);
    }

    /**
     * Random digits used as a decoy header value.
     */
    public static String randomNumber() {
        // nextInt(6) gives 0 to 5, so the result has 1 to 6 digits.
        return TokenGenerator.randomString(1 + TokenGenerator.random.nextInt(6), "0123456789");
    }

    /**
     * Removes trailing whitespace, including the line break Base64 adds.
     */
    public static String trimTrailing(String text) {
        // Example: "abc=\n" gives "abc=", and an all-whitespace string gives ""; leading
        // whitespace is kept.
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String text) {
        // trim removes only characters up to U+0020, so other Unicode spaces count as content.
        return text == null || text.trim().isEmpty();
    }

    /**
     * Opens an HTTP(S) GET for an image. With a token pair, its access token is sent as a bearer
     * token.
     */
    public static InputStream openImageStream(String url, TokenPair token) throws Exception {
        // A URL that does not open an HTTP connection fails the cast with ClassCastException,
        // which the throws clause passes on.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts are in milliseconds: 15 seconds to connect and 60 seconds per read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        // Only the second element of the pair, the access token, is sent; a pair with a blank
        // second element sends no header.
        if (token != null && !isBlank(token.second)) {
            connection.setRequestProperty("Authorization", "Bearer " + token.second);
        }
        // getInputStream sends the request; an HTTP error status throws an IOException here, and
        // the caller owns the stream and must close it.
        return connection.getInputStream();
    }

    /**
     * Sets one query parameter, replacing any values it already has. For example
     * ("http://h/i.png?w=1", "w", "20") gives "http://h/i.png?w=20".
     */
    public static String setQueryParameter(String url, String key, String value) {
        Uri uri = Uri.parse(url);
        // The query is cleared and rebuilt from the parsed names so that every other parameter
        // keeps all its values.
        Uri.Builder builder = uri.buildUpon().clearQuery();
        boolean replaced = false;
        // getQueryParameterNames keeps the order of first appearance, so a replaced key stays in
        // its place; repeats such as "w=1&w=2" collapse to one w.
        for (String name : uri.getQueryParameterNames()) {
            if (name.equals(key)) {
                if (!replaced) {
                    builder.appendQueryParameter(key, value);
                    replaced = true;
                }
            } else {
                for (String oldValue : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, oldValue);
                }
            }
        }
        if (!replaced) {
            // A key that was not present is appended after the other parameters.
            builder.appendQueryParameter(key, value);
        }
        return builder.build().toString();
    }

    /**
     * Adds the w and h parameters that BackgroundTask scales the image to. A size of 0 or less is
     * left out.
     */
    public static String addSizeParams(String url, int width, int height) {
        String result = url;
        if (width > 0) {
            // Example: width 200 and height 0 add only w=200.
            result = setQueryParameter(result, "w", String.valueOf(width));
        }
        if (height > 0) {
            result = setQueryParameter(result, "h", String.valueOf(height));
        }
        return result;
    }

    /**
     * Converts dp to pixels with the system display density.
     */
    public static int dpToPx(int dp) {
        // Uses the system display metrics, not an activity context; at density 2.5, 10 dp gives
        // round(25.0) = 25.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * An empty list gives 0; a null element throws on unboxing, and sums beyond the int range wrap
     * around.
     */
    public static int sumIntegers(List<Integer> values) {
        int sum = 0;
        for (Integer value : values) {
            sum += value;
        }
        return sum;
    }

    /**
     * Two nulls are equal; otherwise the equals of first decides.
     */
    public static boolean equalsNullSafe(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Throws NullPointerException naming the parameter when value is null.
     */
    public static void requireNonNullParam(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }

    /**
     * Unlike requireNonNullParam, the message is used as given.
     */
    public static void checkNotNullMessage(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Example: the expression "view" gives the message "view must not be null".
     */
    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
