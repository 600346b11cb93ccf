package app.account;

import android.text.TextUtils;

import app.action2.Data;
import app.action2.DataStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tokens and the member session, kept in DataStore (secure storage) under
 * "ApiAccessTokenContainer" (API access token) and "MemberAccessTokenContainer" (member token,
 * refresh token and the session id and token of the signed-in member), so that clearing those
 * containers signs the member out. Missing values read as "".
 */
public class AccountInfo {
    private static final String API_TOKEN_KEY = "ApiAccessTokenContainer";
    private static final String MEMBER_TOKEN_KEY = "MemberAccessTokenContainer";

    private static final AccountInfo INSTANCE = new AccountInfo();

    private AccountInfo() {
    }

    public static AccountInfo getInstance() {
        return INSTANCE;
    }

    private Data container(String key) {
        Data data = DataStore.getInstance().getData(key);
        return data != null ? data : new Data();
    }

    private String read(String key, String name) {
        String value = container(key).getString(name);
        return value != null ? value : "";
    }

    private static boolean notExpired(Data container) {
        long expiresAt = container.getLong("expiresAt");
        return expiresAt == 0 || System.currentTimeMillis() < expiresAt;
    }

    /** Seconds from now as an absolute time; 0 (no expiry) when the answer gives none. */
    private static long expiryOf(JSONObject answer, String name) {
        long seconds = answer.optLong(name, 0);
        return seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
    }

    public boolean hasValidAccessToken() {
        Data tokens = container(API_TOKEN_KEY);
        return !TextUtils.isEmpty(tokens.getString("accessToken")) && notExpired(tokens);
    }

    public String getAccessToken() {
        return read(API_TOKEN_KEY, "accessToken");
    }

    /**
     * Stores the "access_token" (and "expires_in" seconds) of a token service answer. False when
     * the answer holds no token.
     */
    public boolean saveAccessToken(String response) throws JSONException {
        JSONObject answer = new JSONObject(response);
        String token = answer.optString("access_token");
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        Data tokens = new Data();
        tokens.putString("accessToken", token);
        tokens.putLong("expiresAt", expiryOf(answer, "expires_in"));
        DataStore.getInstance().put(API_TOKEN_KEY, tokens, "secure");
        return true;
    }

    public boolean hasValidMemberToken() {
        Data tokens = container(MEMBER_TOKEN_KEY);
        return !TextUtils.isEmpty(tokens.getString("memberAccessToken")) && notExpired(tokens);
    }

    public String getMemberAccessToken() {
        return read(MEMBER_TOKEN_KEY, "memberAccessToken");
    }

    public String getMemberRefreshToken() {
        return read(MEMBER_TOKEN_KEY, "refreshToken");
    }

    /**
     * Stores "memberAccessToken", "refreshToken" (kept when absent) and "expiresIn" seconds from a
     * login or refresh answer. False when the answer is no JSON or holds no member token.
     */
    public boolean saveMemberToken(String response) {
        JSONObject answer;
        try {
            answer = new JSONObject(response);
        } catch (JSONException e) {
            return false;
        }
        String token = answer.optString("memberAccessToken");
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        Data tokens = container(MEMBER_TOKEN_KEY);
        tokens.putString("memberAccessToken", token);
        if (!TextUtils.isEmpty(answer.optString("refreshToken"))) {
            tokens.putString("refreshToken", answer.optString("refreshToken"));
        }
        tokens.putLong("expiresAt", expiryOf(answer, "expiresIn"));
        DataStore.getInstance().put(MEMBER_TOKEN_KEY, tokens, "secure");
        return true;
    }

    /**
     * Takes the member session from a successful login (or sign-up) answer: its "sessionId" and
     * "sessionToken" and its member tokens. The API access token fetched before belongs to no
     * member, so it is dropped and fetched again for this session.
     */
    public void update(String response) {
        JSONObject answer;
        try {
            answer = new JSONObject(response);
        } catch (JSONException e) {
            return;
        }
        Data session = new Data();
        session.putString("sessionId", answer.optString("sessionId"));
        session.putString("sessionToken", answer.optString("sessionToken"));
        DataStore.getInstance().put(MEMBER_TOKEN_KEY, session, "secure");
        saveMemberToken(response);
        DataStore.getInstance().put(API_TOKEN_KEY, null, "secure");
    }

    public boolean hasMemberSession() {
        return !TextUtils.isEmpty(getSessionId()) && !TextUtils.isEmpty(getSessionToken());
    }

    public String getSessionId() {
        return read(MEMBER_TOKEN_KEY, "sessionId");
    }

    public String getSessionToken() {
        return read(MEMBER_TOKEN_KEY, "sessionToken");
    }
}
