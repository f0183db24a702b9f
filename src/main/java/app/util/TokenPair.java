/*
 * Holds two strings fixed at construction; either may be null, since the constructor checks
 * neither.
 */
package app.util;

/**
 * Immutable pair of strings; the getters return the same final fields.
 */
public final class TokenPair {
    public final String first;
    public final String second;

    public TokenPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

	public final String getSecond() {
		return second;
	}
	
	public final String getFirst() {
		return first;
	}
}
