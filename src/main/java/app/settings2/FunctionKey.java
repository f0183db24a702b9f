/*
 * A function key entry with an added subtitle; construction only delegates.
 */
package app.settings2;

public final class FunctionKey extends FunctionKeyEntry
{
    public String subtitle;

    public FunctionKey(String name, String joined)
    {
        super(name, joined);
    }
}
