package api;

import app.action2.AppConfiguration;

/**
 * Asks the token service (config "authURL") for an anonymous API access token. The answer
 * carries "access_token" and "expires_in" (seconds).
 */
public class AccessTokenRequest extends ApiRequest {

    public AccessTokenRequest() {
        super(HttpMethod.POST);
        setUrl(AppConfiguration.getConfigValue("authURL"));
        getParams().put("grant_type", "client_credentials");
    }
}
