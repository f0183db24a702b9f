package app.settings2;

/**
 * Holds an enabled flag and a retry count, nothing else.
 */
public final class ConnectionFlags
{
    public boolean enabled;
    public int retries;
}
