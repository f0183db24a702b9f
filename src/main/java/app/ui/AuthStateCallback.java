/*
 * Handles the result of an AppAuth fresh-token action. The `kind` value decides which of two jobs
 * it does on `activity`. Kind 0 passes refreshed tokens to a `BaseEClientActivity`. Any other kind
 * finishes an OpenID login on a `LoginOpenIdActivity`: it logs when the access token expires,
 * starts `EClientActivity` with a `SystemInfo` and a `LoginInfo` extra, then reads the email from
 * the ID token and records it in the recent-users list. If `kind` does not match the activity's
 * real type, the cast in `execute` throws `ClassCastException`.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.consafelogistics.x2client.R;

import app.drawable.FormUtils;
import app.log.FileLog;
import app.login.LoginInfo;
import app.model.LoginMethod;
import e.client.EClientActivity;
import e.client.LoginOpenIdActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

import org.json.JSONException;

public final class AuthStateCallback implements AuthState.AuthStateAction {
	public AuthStateCallback(Activity activity,int kind) {
		this.kind=kind;
		this.activity=activity;
	}
	
	// 0: token refresh on a BaseEClientActivity, otherwise login on a LoginOpenIdActivity
	public final int kind;	
	/**
	 * Cast in `execute` to the type that `kind` selects, so the two fields must be set as a
	 * matching pair.
	 */
	public final Activity activity;
	
	@Override
	public final void execute(String accessToken, String idToken, AuthorizationException ex) {
		switch(kind) {
		case 0:
			BaseEClientActivity act=(BaseEClientActivity)activity;
			if (ex != null) {
				// On failure only a log entry is written, and the activity receives nothing.
				BaseEClientActivity.logError("Token refresh failed!", ex);
			} else {
				act.sendRefreshToken(idToken, accessToken);
			}
			return;
		default:
			LoginOpenIdActivity loginOpenIdActivity=(LoginOpenIdActivity)activity;
			if (ex != null) {
				LoginOpenIdActivity.logError("Login failed!", ex);
				loginOpenIdActivity.showToast("Login failed! " + ex.getMessage());
			} else {
				// A null access token only skips the expiry logging; the login below still runs,
				// with a null `sessionToken`.
				if (null == accessToken) {
					FileLog.info("LoginOpenIdActivity", "No access token returned on login");
				} else {
					// The -1 stays when the ID token is null or empty, or when parsing fails. A
					// parse failure shows a toast but does not stop the login.
					long accessTokenExpiry = -1L;

					if ((null != idToken) && !idToken.isEmpty()) {
						try {
							accessTokenExpiry = FormUtils.getTokenExpiryMillis(idToken);
						} catch (JSONException e) {
							final String message = "Get expiration time from JWT error! Parse error while getting identity token expiration time. Contact your system administrator if the problem persists.";
							LoginOpenIdActivity.logError(message, e);
							loginOpenIdActivity.showToast(loginOpenIdActivity.getString(R.string.jwt_parse_error_while_getting_expiration_time));
						} catch (Exception e) {
							final String message = "Get expiration time from JWT error! Unknown error while getting identity token expiration time. Contact your system administrator if the problem persists.";
							LoginOpenIdActivity.logError(message, e);
							loginOpenIdActivity.showToast(loginOpenIdActivity.getString(R.string.jwt_unknown_error_while_getting_expiration_time));
						}
					}

					// The stored `AuthState` expiry may be null; it is merged with the ID-token
					// expiry by `FormUtils.minPositive`.
					Long expirationTime = loginOpenIdActivity.authStore.getAuthState().getAccessTokenExpirationTime();
					expirationTime = FormUtils.minPositive(accessTokenExpiry, expirationTime);
					final Long currentTime = System.currentTimeMillis();
					final String logMessage;
					// A null result logs "no defined expiry". A time earlier than now logs
					// "expired". Anything else is formatted as a date.
					if (null == expirationTime) {
						logMessage = "Access time has no defined expiry";
					} else if (expirationTime < currentTime) {
						logMessage = "Access token has expired";
					} else {
						// Uses the default locale and time zone; "ZZ" prints the zone offset, for
						// example +0100.
						SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZ", Locale.getDefault());
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(expirationTime);
						final String expiryDate = dateFormatter.format(cal.getTime());

						logMessage = String.format("Access token expires at: %s", expiryDate);
					}
					FileLog.info("LoginOpenIdActivity", logMessage);
				}

				try {
					final String userName = loginOpenIdActivity.getLoginInput();
					final LoginInfo loginInfo = new LoginInfo();
					loginInfo.version = 1;
					loginInfo.userName = userName;
					loginInfo.password = null;
					loginInfo.openIdToken = idToken;
					loginInfo.sessionToken = accessToken;
					loginInfo.loginMode = LoginMethod.OpenId;
					// The progress display is closed before the next activity is launched.
					loginOpenIdActivity.cancelProgress();

					final Intent intent = new Intent(loginOpenIdActivity, EClientActivity.class);
					final Bundle b = new Bundle();
					b.putSerializable("SystemInfo", loginOpenIdActivity.systemInfo);
					b.putSerializable("LoginInfo", loginInfo);
					intent.putExtras(b);
					// Request code 500 is carried by the result that later comes back to this
					// activity.
					loginOpenIdActivity.startActivityForResult(intent, 500);
					// The scanner is released only after the launch call succeeds; an exception
					// skips this step.
					loginOpenIdActivity.releaseScanner();
				} catch (Exception e) {
					// Failures are only logged, and the email and recent-user steps below still
					// run.
					FileLog.errorWithException("LoginOpenIdActivity", "Error while sending login token to login the user. Error: ", e);
				}

				// A failure here returns before the recent-user update, after `EClientActivity`
				// has already been started.
				String emailAddress = null;
				try {
					emailAddress = FormUtils.getEmailFromToken(idToken);
				} catch (JSONException e) {
					final String message = "Get email from JWT error! Parse error while getting users email. Contact your system administrator if the problem persists.";
					LoginOpenIdActivity.logError(message, e);
					loginOpenIdActivity.showToast(loginOpenIdActivity.getString(R.string.jwt_parse_error_while_getting_email));
					return;
				} catch (Exception e) {
					final String message = "Get email from JWT error! Unknown error while getting users email. Contact your system administrator if the problem persists.";
					LoginOpenIdActivity.logError(message, e);
					loginOpenIdActivity.showToast(loginOpenIdActivity.getString(R.string.jwt_unknown_error_while_getting_email));
					return;
				}

				// Falls back to `loginHint` when the token yields no email.
				final String userEntry = null != emailAddress ? emailAddress : loginOpenIdActivity.loginHint;

				try {
					long timestamp = System.currentTimeMillis();
					// The current time is stored as the moment this user last logged in.
					FormUtils.addRecentUser(userEntry, timestamp, loginOpenIdActivity.getApplicationContext());
				} catch (ParseException e) {
					final String message = "Recent Users list error! Parse error while updating list. Contact your system administrator if the problem persists.";
					LoginOpenIdActivity.logError(message, e);
					loginOpenIdActivity.showToast(loginOpenIdActivity.getString(R.string.recentuser_parse_error_while_updating_list));
				} catch (Exception e) {
					final String message = "Recent Users list error! Unknown error while updating list. Contact your system administrator if the problem persists.";
					LoginOpenIdActivity.logError(message, e);
					loginOpenIdActivity.showToast("Recent Users list error! Unknown error while updating list. Contact your system administrator if the problem persists.");
				}
			}
		}
	}
}
