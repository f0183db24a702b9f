package https;

/**
 * Both flags default to false when the server does not report them.
 */
public final class SupportedFeatures {
    public boolean encryptedFields;
    public boolean heartbeat;
}
