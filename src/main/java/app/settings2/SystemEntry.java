/*
 * A DefaultSystem subtype that adds nothing; its constructor passes all arguments through.
 */
package app.settings2;

public final class SystemEntry extends DefaultSystem
{
    public SystemEntry(String path, String content, String fileName, int kind)
    {
        super(path, content, fileName, kind);
    }
}
