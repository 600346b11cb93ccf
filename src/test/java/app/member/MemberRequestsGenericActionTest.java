package app.member;

import com.quaridor.ccmd.AppHost;

import org.junit.Test;

import app.action2.ApiActionManager;
import app.action2.Data;

/** MemberRequests.handleAction's generic branch: an action that only its definition describes. */
public class MemberRequestsGenericActionTest extends ApiLoads {

    /**
     * Without a resolver the request goes to the definition's url, with its method and postParams.
     */
    @Test
    public void definitionWithoutResolverIsSentToItsUrl() {
        AppHost app = AppHost.launch();
        ApiActionManager.Companion.getManager().load(app.ccmdActivity(), "COUNTSTATIONVISIT", new Data(
                "{\"actionsData\": {\"dataContainer\": \"CUSTOM_Visit\", \"requestMethod\": \"POST\", \"url\": \"http://127.0.0.1:"
                + backend.port() + "/api/locations/click\", \"postParams\": {\"siteId\": \"S101\"}}}"));
        app.waitFor(() -> "1".equals(stored("CUSTOM_Visit.clicks")));
    }
}
