/*
 * Collects one user event with the current form's node and the state of its controls, and renders
 * it as the XML message posted to the server. Callers fill states after construction, as
 * LayoutManager.dispatchEvent does through ScreenLayout.collectPropertyMaps, and then call
 * toString to get the text.
 */
package app.layout;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.drawable.FormUtils;
import app.log.FileLog;

/**
 * One user action on the current form, as it is sent to the server. toString gives the XML
 * document:
 *
 * <pre>
 * &lt;event form="LoginForm" name="btnOk" type="dubbleclick" value=""&gt;
 * &lt;control name="txtUser"&gt;
 * &lt;property name="txt" value="smith"/&gt;
 * &lt;/control&gt;
 * &lt;/event&gt;
 * </pre>
 *
 * name, type and value are the event target, the event type and its value (value is left out
 * when null). form is the n attribute of the posted form's node. There is one control element per
 * entry of states, in name order, with one property element per entry of its map.
 */
public final class EventPost {
    public final String eventName;
    public final String eventType;
    public final String value;
    /**
     * May be null, in which case the form attribute is empty.
     */
    public final Node node;
    /**
     * Control name to a map of property name to value; the TreeMap gives the name order of the
     * control elements. Keys are written with String.valueOf and null property values as "".
     */
    public final TreeMap states = new TreeMap();

    public EventPost(String eventName, String eventType, String value, Node node) {
        this.eventName = eventName;
        this.eventType = eventType;
        this.value = value;
        this.node = node;
    }

    /**
     * Builds the document and writes it with FormUtils.writeXml, so it has the same declaration
     * and escaping as every other message. Returns null if the document cannot be built.
     */
    @Override
    public String toString() {
        // Any failure, including a bad cast of a states entry, is logged and turned into null, so
        // callers must check the result before sending.
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("event");
            doc.appendChild(root);
            // A null name or type is written as an empty attribute, whereas a null value drops the
            // attribute, so a null value and an empty one give different documents.
            root.setAttribute("name", this.eventName != null ? this.eventName : "");
            root.setAttribute("type", this.eventType != null ? this.eventType : "");
            if (this.value != null) {
                root.setAttribute("value", this.value);
            }
            root.setAttribute("form", XmlUtils.getAttrOrDefault(this.node, "n", ""));
            Iterator controls = this.states.entrySet().iterator();
            while (controls.hasNext()) {
                Map.Entry control = (Map.Entry) controls.next();
                Element controlElement = doc.createElement("control");
                controlElement.setAttribute("name", String.valueOf(control.getKey()));
                root.appendChild(controlElement);
                // Each states value must be a Map, or the cast throws and toString returns null;
                // property order follows that map's iteration order.
                Iterator properties = ((Map) control.getValue()).entrySet().iterator();
                while (properties.hasNext()) {
                    Map.Entry property = (Map.Entry) properties.next();
                    Element propertyElement = doc.createElement("property");
                    propertyElement.setAttribute("name", String.valueOf(property.getKey()));
                    propertyElement.setAttribute("value", property.getValue() != null ? property.getValue().toString() : "");
                    controlElement.appendChild(propertyElement);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FormUtils.writeXml(doc, out);
            return out.toString("UTF-8");
        } catch (Exception e) {
            FileLog.errorWithException("EventPost", "Failed to build the event document", e);
            return null;
        }
    }
}
