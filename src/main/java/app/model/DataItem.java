/*
 * Container backed by an XML node that exposes items, label, level, image info and style, and lets
 * callers read XML into it, remove children, and set attributes, the image URL or the text.
 */
package app.model;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import app.grid.SessionList;

public interface DataItem extends Container {

    ArrayList getItems();

    Node getXmlNode();

    boolean hasChildren();

    ImageEntry getImageInfo();

    String getLabel();

    SessionList getStyle();

    int getLevel();

    void readXml(Document xmlDoc, boolean includeChildren, boolean includeAttributes);

    void removeChild(Element2 child);

    void setAttribute(String key, String value);

    void setImageUrl(String imageUrl);

    void setText(String text);
}
