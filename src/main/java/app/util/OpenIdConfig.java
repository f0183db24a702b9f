/*
 * Turns one JSON object into the fields below and computes configHash from it; parse has to
 * succeed before the fields are read. authorization_scope, redirect_uri, end_session_redirect_uri
 * and discovery_uri are required, while client_id and https_required are optional. Every problem
 * surfaces as AuthException with a message meant for the user.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OpenID configuration of the current system, parsed from the JSON that FormUtils.createOpenIdConfig
 * fills from the auth_config_string_format_template resource. errorMessage is null when the last
 * parse succeeded.
 */
public final class OpenIdConfig {
	/**
	 * The shared instance, reused while it is alive. It starts empty, never null.
	 */
	public static WeakReference<OpenIdConfig> instance = new WeakReference<>(null);

	/**
	 * Holds "lastHash", the configHash of the configuration the stored auth state belongs to.
	 */
	public final SharedPreferences prefs;

	public String errorMessage;
	/** Hash of the parsed JSON; a change means the stored auth state is stale. */
	public String configHash;

	/** Null means the client registers itself dynamically. */
	public String staticClientId;
	public String scope;
	public Uri redirectUri;
	public Uri postLogoutRedirectUri;
	/** The provider's OpenID discovery document. */
	public Uri discoveryUri;
	/** False lets the provider be reached over plain http too (CustomConnectionBuilder). */
	public boolean useDefaultConnectionBuilder;

	public OpenIdConfig(Context context) {
		this.prefs = context.getSharedPreferences("openid_config", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the configuration. A missing or malformed value throws AuthException with a message
	 * for the user.
	 */
	public void parse(String json) throws AuthException, UnsupportedEncodingException {
		JSONObject config;
		try {
			config = new JSONObject(json);
		} catch (JSONException e) {
			// The parser's message is kept in the AuthException so the user sees why parsing
			// failed.
			throw new AuthException("Unable to parse the OpenID configuration: " + e.getMessage(), e);
		}

		try {
			// The hash covers the exact UTF-8 text, so even a whitespace change yields a new
			// configHash and marks the stored state stale.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
			configHash = Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new AuthException("Unable to hash the OpenID configuration", e);
		}

		String clientId = config.optString("client_id");
		// optString returns an empty string for a missing key, so a missing and an empty client_id
		// both mean dynamic registration.
		staticClientId = TextUtils.isEmpty(clientId) ? null : clientId;
		scope = getRequiredString(config, "authorization_scope");
		redirectUri = getRequiredUri(config, "redirect_uri");
		postLogoutRedirectUri = getRequiredUri(config, "end_session_redirect_uri");
		discoveryUri = getRequiredUri(config, "discovery_uri");
		// Defaults to true, so https is required unless the JSON sets https_required to false.
		useDefaultConnectionBuilder = config.optBoolean("https_required", true);
	}

	private static String getRequiredString(JSONObject config, String name) throws AuthException {
		// Values are trimmed, so a whitespace-only value counts as missing and the stored value
		// has no surrounding spaces.
		String value = config.optString(name).trim();
		if (value.isEmpty()) {
			throw new AuthException("OpenID configuration: " + name + " is required but not specified");
		}
		return value;
	}

	private static Uri getRequiredUri(JSONObject config, String name) throws AuthException {
		Uri uri = Uri.parse(getRequiredString(config, name));
		// Rejects a value without a scheme, such as host/path, and an opaque one, such as urn:x; a
		// hierarchical absolute URI passes.
		if (!uri.isHierarchical() || uri.getScheme() == null) {
			throw new AuthException("OpenID configuration: " + name + " must be an absolute URI");
		}
		return uri;
	}
}
