/*
 * Adds no behaviour: it passes all four constructor arguments unchanged to DefaultSystem.
 */
package app.settings2;

public final class AwcSystemFile extends DefaultSystem {
	public AwcSystemFile(String path, String content, String fileName, int kind) {
		super(path, content, fileName, kind);
	}
}
