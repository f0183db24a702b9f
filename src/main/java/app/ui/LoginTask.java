/*
 * Runs one step of a LoginOpenIdActivity's OpenID login, chosen by kind, on whichever thread
 * executes it. Every step reads and writes fields of the activity: the authorization service, the
 * browser matcher, the stored auth state, the request and custom tab references, and requestLatch.
 * Kinds 6 and 5 work as a pair. Kind 6 builds the custom tab intent and releases requestLatch, and
 * kind 5 waits on that latch before it launches the authorization intent.
 */
package app.ui;

import android.content.Intent;

import androidx.browser.customtabs.CustomTabsIntent;

import app.log.FileLog;
import app.util.CustomConnectionBuilder;
import e.client.LoginOpenIdActivity;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.browser.ExactBrowserMatcher;
import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

/**
 * One step of the OpenID login of a LoginOpenIdActivity. kind: 0 set up the authorization
 * service and the provider configuration, 1 finish the login with the fresh tokens, 2 and 3 start
 * the authorization request (static or registered client id), 4 resolve the client id, 5 open
 * the browser at the request, 6 prepare the browser tab for it.
 */
public final class LoginTask implements Runnable {
	public LoginTask(LoginOpenIdActivity activity,int kind) {
		this.kind=kind;
		this.activity=activity;
	}

	/**
	 * Fixed at construction; a value outside 0 to 6 makes run do nothing, since the switch has no
	 * default.
	 */
	public final int kind;
	public final LoginOpenIdActivity activity;

	@Override
	public final void run() {
		switch(kind) {
		case 0:
			// A new service for every attempt, using the browser found by tryLogin when there is one.
			if (activity.authService != null) {
				activity.authService.dispose();
			}
			if (activity.browserDescriptor != null) {
				// Without a browserDescriptor, the activity's current browserMatcher stays in use.
				activity.browserMatcher = new ExactBrowserMatcher(activity.browserDescriptor);
			}
			// The same builder also serves the discovery fetch below, so the https_required
			// setting covers both.
			ConnectionBuilder connectionBuilder = activity.openIdConfig.useDefaultConnectionBuilder ? DefaultConnectionBuilder.INSTANCE : CustomConnectionBuilder.INSTANCE;
			AppAuthConfiguration appAuthConfiguration = new AppAuthConfiguration.Builder()
				.setBrowserMatcher(activity.browserMatcher)
				.setConnectionBuilder(connectionBuilder)
				.build();
			activity.authService = new AuthorizationService(activity, appAuthConfiguration);

			// The stored state keeps the provider configuration unless the configuration changed.
			if (activity.authStore.getAuthState().getAuthorizationServiceConfiguration() != null) {
				FileLog.info("LoginOpenIdActivity", "Using the stored provider configuration");
				activity.resolveClientId();
				return;
			}

			// The result arrives in OpenIdCallbacks, which continues with kind 4.
			FileLog.info("LoginOpenIdActivity", "Retrieving discovery document from " + activity.openIdConfig.discoveryUri);
			AuthorizationServiceConfiguration.fetchFromUrl(activity.openIdConfig.discoveryUri, new OpenIdCallbacks(activity), connectionBuilder);
			return;
		case 1:
			// performActionWithFreshTokens first refreshes the access token if it has expired,
			// then calls the AuthStateCallback.
			activity.authStore.getAuthState().performActionWithFreshTokens(activity.authService, new AuthStateCallback(activity, 1));
			return;
		case 2:
		case 3:
			activity.startAuthRequest();
			return;
		case 4:
			activity.resolveClientId();
			return;
		case 5:
			// Waits for kind 6 to have prepared the browser tab.
			try {
				// Blocks the running thread, so kind 6 must run on another thread or before this
				// one, or the wait never ends.
				activity.requestLatch.await();
			} catch (InterruptedException e) {
				FileLog.errorWithException("LoginOpenIdActivity", "Interrupted while preparing the browser", e);
				return;
			}
			Intent intent = activity.authService.getAuthorizationRequestIntent(activity.authRequestRef.get(), (CustomTabsIntent) activity.pendingRef.get());
			activity.startActivityForResult(intent, 100);
			return;
		case 6:
			// The request URI is passed as a hint that the browser may preload.
			CustomTabsIntent.Builder builder = activity.authService.createCustomTabsIntentBuilder(activity.authRequestRef.get().toUri());
			activity.pendingRef.set(builder.build());
			// Counted down only after pendingRef is set, so kind 5 always finds the built intent.
			activity.requestLatch.countDown();
			return;
		}
	}
}
