/*
 * Abstract subclass of BaseNode that has only a no-argument constructor and adds no members.
 */
package app.base2;

public abstract class ExtendedNode extends BaseNode {
    public ExtendedNode() {
        super();
    }

}
