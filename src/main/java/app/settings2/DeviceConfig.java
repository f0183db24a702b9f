/*
 * Serializable record of one device connection: host, protocol, server name, port, login method,
 * SSL flags, a ProfileInfo, an index and an untyped payload. The no-argument constructor attaches
 * an empty ProfileInfo.
 */
package app.settings2;

import java.io.Serializable;

import app.model.LoginMethod;
import app.model.Protocol;

public class DeviceConfig implements Serializable {
	public String host;
	public String name;
	public Protocol connectionType;
	public String serverName;
	public int port;
	public LoginMethod loginMode;
	public boolean ssl;
	public int sslAcceptAnyCertificate;

	public ProfileInfo profile;

	public int index;
	public Object payload;

	public DeviceConfig() {
		profile = new ProfileInfo();
	}

	// Leaves the profile unset
	public DeviceConfig(int unused) {
	}
}
