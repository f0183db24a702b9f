/*
 * Base contract for elements backed by a View: expand, collapse, select and update them, query
 * visibility and expansion, and read an attribute map.
 */
package app.model;

import android.view.View;

import java.util.TreeMap;

public interface Element2 {

    void expand();

    String getName();

    void update();

    void collapse();

    View getView();

    void select();

    boolean isVisible();

    boolean isExpanded();

    TreeMap getAttributes2();

}
