/*
 * A plain mutable holder; its fields stay false and 0 until set.
 */
package app.settings2;

/**
 * The function-key shortcut settings: whether shortcuts are on, and the repeat interval in ms.
 */
public final class ShortcutConfig
{
    public boolean enabled;
    public int maxRepeatInterval;
}
