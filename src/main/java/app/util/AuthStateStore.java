/*
 * Loads the AuthState from the "state" preference lazily and keeps it in memory, so later calls
 * return the same object, and changes to it persist only through saveState. The store is held
 * weakly, so once nothing keeps it, getInstance rebuilds it and rereads the preferences.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.log.FileLog;

import java.lang.ref.WeakReference;

import net.openid.appauth.AuthState;

import org.json.JSONException;

/**
 * Keeps the OpenID AuthState in SharedPreferences, so the tokens of the login screen reach the
 * session screen and survive a restart. One store per process.
 */
public final class AuthStateStore {
	public static WeakReference<AuthStateStore> instance = new WeakReference<>(null);

	public final SharedPreferences prefs;
	/** The state as last read or saved; null until first read. */
	public AuthState current;

	public AuthStateStore(Context context) {
		this.prefs = context.getSharedPreferences("auth_state", Context.MODE_PRIVATE);
	}

	/**
	 * The process's store. renew makes a new one that reads the saved state again; otherwise a
	 * live store is reused.
	 */
	public static synchronized AuthStateStore getInstance(Context context, boolean renew) {
		AuthStateStore store = instance.get();
		if (renew || store == null) {
			// The application context is stored so the store never keeps an Activity alive.
			store = new AuthStateStore(context.getApplicationContext());
			instance = new WeakReference<>(store);
		}
		return store;
	}

	/**
	 * The saved state, or a new empty one when none is saved or it can't be read.
	 */
	public synchronized AuthState getAuthState() {
		if (current == null) {
			String json = prefs.getString("state", null);
			// If the JSON can't be read, this empty state stays in place and is not written back
			// until saveState runs.
			current = new AuthState();
			if (json != null) {
				try {
					current = AuthState.jsonDeserialize(json);
				} catch (JSONException e) {
					FileLog.errorWithException("AuthStateStore", "Failed to read the saved auth state, starting empty", e);
				}
			}
		}
		return current;
	}

	public synchronized void saveState(AuthState state) {
		current = state;
		// commit writes synchronously and blocks the caller until the preferences are stored.
		prefs.edit().putString("state", state.jsonSerializeString()).commit();
	}
}
