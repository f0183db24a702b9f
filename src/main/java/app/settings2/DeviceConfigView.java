/*
 * List row that shows one NamedDeviceConfig as a name line and an address line and keeps a checked
 * flag for Checkable. setChecked and toggle change only the field.
 */
package app.settings2;

import android.content.Context;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.Protocol;

public final class DeviceConfigView extends RelativeLayout implements Checkable {
	public NamedDeviceConfig device;
	public boolean checked;
	public TextView nameView;
	public TextView addressView;

	/**
	 * Returns the object setSystem stored, typed as its DeviceConfig base; it is null until
	 * setSystem has been called.
	 */
	public DeviceConfig getSystem() {
		return this.device;
	}

	public void setSystem(NamedDeviceConfig device) {
		this.device = device;
		// TcpIp connections show the serverName; every other type shows the host. nameView and
		// addressView must be set before this call.
		this.addressView.setText(this.device.connectionType == Protocol.TcpIp ? this.device.serverName : this.device.host);
		this.nameView.setText(this.device.name);
	}

	public DeviceConfigView(Context context) {
		super(context);
	}

	@Override
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public void toggle() {
		this.checked = !this.checked;
	}
}
