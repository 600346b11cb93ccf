/*
 * Stand-in for Branch's link service, the deep-link server that the Branch SDK asks at each
 * session start; it is not Branch's server. Under /branch/ it keeps the app's links in memory:
 * POST v1/url makes a link (alias and data), GET <alias> is a click on
 * https://shellfleet.app.link/<alias> in a browser, and the SDK's POST v1/install and v1/open
 * answer with the data of the app link that opened the app ("android_app_link_url"), else with
 * that of the last click no session has claimed yet (a deferred deep link), else with no link.
 * Other SDK calls (close, events, logout) are taken and answered empty.
 */
package backend;

import static backend.LoyaltyBackend.at;
import static backend.LoyaltyBackend.blank;
import static backend.LoyaltyBackend.map;
import static backend.LoyaltyBackend.newToken;
import static backend.LoyaltyBackend.obj;
import static backend.LoyaltyBackend.text;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BranchLinks {
    static final String LINK_HOST = "https://shellfleet.app.link/";

    private final Map<String, Map<String, Object>> links = new HashMap<>();
    private String unclaimedClick;

    Object handle(LoyaltyBackend.Req r, List<String> p) {
        if (p.size() == 1 && r.is("GET")) {
            if (!links.containsKey(p.get(0))) {
                throw LoyaltyBackend.notFound(r);
            }
            unclaimedClick = p.get(0);
            return new LoyaltyBackend.Text("text/html", "<html><body>Opening the app…</body></html>");
        }
        if (!r.is("POST") || !String.valueOf(r.body.get("branch_key")).startsWith("key_")) {
            throw new LoyaltyBackend.Fail("401", "A Branch key is required", 401);
        }
        if (at(p, "v1", "url")) {
            String alias = blank(r.str("alias")) ? newToken().substring(0, 8) : r.str("alias");
            Map<String, Object> data = obj(r.body.get("data"));
            links.put(alias, data == null ? new LinkedHashMap<>() : data);
            return map("url", LINK_HOST + alias);
        }
        if (at(p, "v1", "install") || at(p, "v1", "open")) {
            return session(r, at(p, "v1", "install"));
        }
        return map();
    }

    private Map<String, Object> session(LoyaltyBackend.Req r, boolean firstSession) {
        String alias = null;
        String appLink = r.str("android_app_link_url");
        if (!blank(appLink) && appLink.startsWith(LINK_HOST)) {
            alias = URI.create(appLink).getPath().substring(1);
        } else if (unclaimedClick != null) {
            alias = unclaimedClick;
        }
        unclaimedClick = null;
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> link = alias == null ? null : links.get(alias);
        if (link != null) {
            data.putAll(link);
            data.put("~referring_link", LINK_HOST + alias);
        }
        data.put("+clicked_branch_link", link != null);
        data.put("+is_first_session", firstSession);
        String device = text(r.body.get("randomized_device_token"));
        return map("session_id", newToken(), "randomized_bundle_token", newToken(),
                "randomized_device_token", blank(device) ? newToken() : device,
                "link", LINK_HOST + "?%24identity_id=" + newToken(), "data", Json.write(data));
    }
}
