package api;

import app.action2.AppConfiguration;

/**
 * Trades the member refresh token for a new member access token at the token service (config
 * "authURL"). The answer carries "memberAccessToken", "refreshToken" and "expiresIn" (seconds),
 * as the login answer does.
 */
public class MemberTokenRefreshRequest extends ApiRequest {

    public MemberTokenRefreshRequest(String refreshToken) {
        super(HttpMethod.POST);
        setUrl(AppConfiguration.getConfigValue("authURL"));
        getParams().put("grant_type", "refresh_token");
        getParams().put("refresh_token", refreshToken);
    }
}
