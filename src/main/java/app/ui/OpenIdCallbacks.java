/*
 * Receives the three asynchronous results of the AppAuth login flow for LoginOpenIdActivity:
 * discovery, dynamic client registration and token exchange. Each result updates the AuthState
 * held by activity.authStore before the flow goes on. Discovery submits LoginTask mode 4 to the
 * executor. Registration stores the client id and starts the authorization request. A successful
 * token exchange runs LoginTask mode 1 on the UI thread.
 */
package app.ui;

import e.client.LoginOpenIdActivity;

import app.log.FileLog;
import app.util.AuthStateStore;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenResponse;

public final class OpenIdCallbacks implements AuthorizationService.TokenResponseCallback
    , AuthorizationServiceConfiguration.RetrieveConfigurationCallback
    , AuthorizationService.RegistrationResponseCallback
{
    public final LoginOpenIdActivity activity;

    public OpenIdCallbacks(LoginOpenIdActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onFetchConfigurationCompleted(
            final AuthorizationServiceConfiguration serviceConfiguration,
            final AuthorizationException ex)
    {
        // A null configuration marks a failure. The flow then stops here, and no state is saved.
        if (serviceConfiguration == null)
        {
            LoginOpenIdActivity.logError("Failed to retrieve discovery document", ex);
            activity.showToast("Failed to retrieve discovery document. See log for details.");
            return;
        }

        FileLog.info("LoginOpenIdActivity", "Discovery document retrieved");
        // A new AuthState built from the discovered configuration replaces whatever the store held
        // before.
        activity.authStore.saveState(new AuthState(serviceConfiguration));
        activity.executor.submit(new LoginTask(activity, 4));
    }

    @Override
    public final void onRegistrationRequestCompleted(
            RegistrationResponse response,
            AuthorizationException ex)
    {
        AuthStateStore authStore = activity.authStore;
        AuthState authState = authStore.getAuthState();

        // The state is updated and saved only when registration reported no exception.
        if (ex == null)
        {
            authState.update(response);
            authStore.saveState(authState);
        }

        if (response == null)
        {
            LoginOpenIdActivity.logError("Failed to dynamically register client", ex);
            activity.showToast("Failed to dynamically register client. See log for details.");
            return;
        }

        FileLog.info("LoginOpenIdActivity", "Dynamically registered client: " + response.clientId);
        // The registered client id is stored before the authorization request starts.
        activity.clientIdRef.set(response.clientId);
        activity.startAuthRequest();
    }

    @Override
    public final void onTokenRequestCompleted(
            TokenResponse response,
            AuthorizationException ex)
    {
        AuthStateStore authStore = activity.authStore;
        AuthState authState = authStore.getAuthState();
        // update records either the new tokens or the error, so the saved state reflects a failure
        // as well.
        authState.update(response, ex);
        authStore.saveState(authState);

        // Success is judged from the stored state, not from response. For example, a null response
        // with an error leaves isAuthorized false.
        if (!activity.authStore.getAuthState().isAuthorized())
        {
            activity.cancelProgress();
            StringBuilder message = new StringBuilder("Authorization Code exchange failed");
            // The error code is appended only when it is present, which gives messages such as
            // "Authorization Code exchange failed. invalid_grant".
            if (ex != null && ex.error != null && !ex.error.isEmpty())
            {
                message.append(". " + ex.error);
            }

            String text = message.toString();
            LoginOpenIdActivity.logError(text, ex);
            activity.showToast(text);
            return;
        }

        activity.runOnUiThread(new LoginTask(activity, 1));
    }
}
