package app.settings2;

/**
 * Adds nothing to DefaultSystem. Only the type differs.
 */
public final class AwcSystemFile extends DefaultSystem {
	public AwcSystemFile(String name, String prefixedIndex, String alias, int type) {
		super(name, prefixedIndex, alias, type);
	}
}
