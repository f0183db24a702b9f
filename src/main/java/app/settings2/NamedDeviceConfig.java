/*
 * DeviceConfig with a display name; built with profile left null.
 */
package app.settings2;

public final class NamedDeviceConfig extends DeviceConfig {
	public String displayName;

	public NamedDeviceConfig() {
		super(0);
	}
}
