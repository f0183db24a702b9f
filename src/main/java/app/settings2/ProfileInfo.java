/*
 * Serializable set of five strings for a connection profile, compared field by field. The
 * no-argument constructor sets each to an empty string; the int constructor leaves them null, and
 * equals on such an instance throws NullPointerException until they are set.
 */
package app.settings2;

import java.io.Serializable;

public final class ProfileInfo implements Serializable {
    public String clientId;
    public String discoveryUri;
    public String redirectUri;
    public String endSessionRedirectUri;
    public String authorizationScope;

    public ProfileInfo() {
        clientId = "";
        discoveryUri = "";
        redirectUri = "";
        endSessionRedirectUri = "";
        authorizationScope = "";
    }

    @Override
    public final boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o == null || this.getClass() != o.getClass()) {
            return false;
        } else {
            ProfileInfo that = (ProfileInfo)o;
            // Stops at the first field that differs; true only when all five strings are equal.
            return !this.clientId.equals(that.clientId) ? false : (!this.discoveryUri.equals(that.discoveryUri) ? false : (!this.redirectUri.equals(that.redirectUri) ? false : (!this.endSessionRedirectUri.equals(that.endSessionRedirectUri) ? false : this.authorizationScope.equals(that.authorizationScope))));
        }
    }

    // Leaves all fields unset
    public ProfileInfo(int unused) {
    }
}
