/*
 * Lists three scroll policies; each constant's int argument is not stored.
 */
package app.scroll;

public enum ScrollPolicy {
    NONE(0), EXCEPT_LAST(1), ALL(2);

    ScrollPolicy(int value) {}
}
