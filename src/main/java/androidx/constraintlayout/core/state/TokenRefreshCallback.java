/*
 * Completes an AppAuth token refresh for a BaseEClientActivity. The response or the error is
 * folded into the activity's stored AuthState, which is then saved. An AuthStateCallback task then
 * passes on the resulting tokens and any error. The single field a is the object handed in at
 * construction.
 */
package androidx.constraintlayout.core.state;

import app.ui.AuthStateCallback;
import app.ui.BaseEClientActivity;
import app.util.AuthStateStore;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

/**
 * Holds one object for its user. a is the ImportSettingsActivity of a SettingsDownloadTask, or
 * the BaseEClientActivity whose token refresh this callback completes.
 */
public final class TokenRefreshCallback implements AuthorizationService.TokenResponseCallback {
    public final Object a;

    public TokenRefreshCallback(Object a) {
        this.a = a;
    }

    /**
     * The refresh result of BaseEClientActivity.refreshAccessToken: the stored state takes the new
     * tokens, which then go to the server; a failure is only logged.
     */
    @Override
    public final void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
        BaseEClientActivity activity = (BaseEClientActivity) a;
        AuthStateStore store = activity.authStateManager;
        AuthState authState = store.getAuthState();
        // update records either the new tokens or the error, so the saved state reflects a failure
        // too; saving comes first so the stored state matches the tokens that are sent.
        authState.update(response, ex);
        store.saveState(authState);
        new AuthStateCallback(activity, 0).execute(authState.getAccessToken(), authState.getIdToken(), ex);
    }
}
