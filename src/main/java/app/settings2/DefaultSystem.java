/*
 * A plain value holder whose constructor stores its four arguments unchecked in public mutable
 * fields. As a Serializable object, all four fields are written with it.
 */
package app.settings2;

import java.io.Serializable;

/**
 * One system connection file: its absolute path, its text, its file name and its kind
 * (1 = Astro ".astro", 2 = Extend ".awc"). It travels inside DeviceConfig.payload, so it must be
 * Serializable.
 */
public class DefaultSystem implements Serializable {
	public String path;
	public String content;
	public String fileName;
	public int kind;

	public DefaultSystem(String path, String content, String fileName, int kind) {
		this.path = path;
		this.content = content;
		this.fileName = fileName;
		this.kind = kind;
	}
}
