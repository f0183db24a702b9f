/*
 * Untyped callback that maps one object to another object.
 */
package functional;

public interface Function {
    public Object invoke(Object in);
}
