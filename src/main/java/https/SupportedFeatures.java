package https;

/**
 * Every flag defaults to false when the server does not report it.
 */
public final class SupportedFeatures {
    public boolean encryptedFields;
    public boolean heartbeat;
    public boolean logging;
}
