/*
 * Gson fills these public fields by their @SerializedName keys. A key missing from the JSON leaves
 * its field null.
 */
package app.settings;

import com.google.gson.annotations.SerializedName;

/**
 * The OpenID settings of a downloaded idp.json. The keys are the element names of the XML form
 * (OidSettings): Authority, ClientId, RedirectUri, EndSessionRedirectUri, AuthorizationScope.
 */
public final class AstroOidSettings {
    @SerializedName("Authority")
    public String authority;
    @SerializedName("ClientId")
    public String clientId;
    @SerializedName("RedirectUri")
    public String redirectUri;
    @SerializedName("EndSessionRedirectUri")
    public String endSessionRedirectUri;
    @SerializedName("AuthorizationScope")
    public String authorizationScope;
}
