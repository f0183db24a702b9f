package https;

import app.model.Protocol;

/**
 * Simple class to encapsulate all the parameters needed
 * when making a call to a server.
 */
public final class RequestParams {

	public Protocol listener;
    public String host;
    public int port;
    public String path;
    public boolean secure;
    public int timeout;
    public boolean defaultTimeouts;
}
