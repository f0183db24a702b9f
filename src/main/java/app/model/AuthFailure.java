package app.model;

/**
 * Reason carried by a disconnect that must send the user back to the login screen (result 10).
 */
public final class AuthFailure {
}
