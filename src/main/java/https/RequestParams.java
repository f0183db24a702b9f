/*
 * Mutable holder of one server call's connection settings; it carries no behavior or validation.
 */
package https;

import app.model.Protocol;

/**
 * Simple class to encapsulate all the parameters needed
 * when making a call to a server.
 */
public final class RequestParams {

	public Protocol protocol;
    public String host;
    public int port;
    public String serverName;
    public boolean secure;
    public int sslAcceptAnyCertificate;
    public boolean defaultTimeouts;
}
