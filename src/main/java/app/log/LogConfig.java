/*
 * Holds one static, mutable flag that any code can read or overwrite.
 */
package app.log;

/**
 * Whether the server supports logging, as reported in its supportedFeatures at login.
 */
public abstract class LogConfig {
    public static boolean serverLogging;
}
