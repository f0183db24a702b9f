/*
 * Abstract node class that adds nothing to RootNode except a no-argument constructor.
 */
package app.base2;

import app.base.RootNode;

public abstract class BaseNode extends RootNode {
    public BaseNode() {
        super();
    }

}
