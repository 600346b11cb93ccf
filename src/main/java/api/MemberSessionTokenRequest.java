package api;

import app.account.AccountInfo;
import app.action2.AppConfiguration;

/**
 * Asks the token service (config "authURL") for an API access token tied to the signed-in
 * member, with the session id and token that the login answer gave. The answer has the same
 * form as for AccessTokenRequest.
 */
public class MemberSessionTokenRequest extends ApiRequest {

    public MemberSessionTokenRequest() {
        super(HttpMethod.POST);
        setUrl(AppConfiguration.getConfigValue("authURL"));
        getParams().put("grant_type", "password");
        getParams().put("username", AccountInfo.getInstance().getSessionId());
        getParams().put("password", AccountInfo.getInstance().getSessionToken());
    }
}
