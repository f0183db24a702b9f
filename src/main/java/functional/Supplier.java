/*
 * Untyped callback that takes no argument and produces an object.
 */
package functional;

public interface Supplier {
    public Object invoke();
}
