/*
 * Element that holds an untyped list of children and accepts new child elements.
 */
package app.model;

import java.util.ArrayList;

public interface Container extends Element2 {

    ArrayList getChildren();

    void addChild(Element2 item);
}
