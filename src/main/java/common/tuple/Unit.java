/*
 * Shared instance created once by the static initializer; toString returns the text kotlin.Unit.
 */
package common.tuple;

public final class Unit {
    public static final Unit instance;

    static {
        instance = new Unit();
    }

    @Override
    public final String toString() {
        return "kotlin.Unit";
    }
}
