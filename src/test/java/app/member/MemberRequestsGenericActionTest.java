package app.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.action2.ApiResponse;
import app.action2.Data;

/** MemberRequests.handleAction's generic branch: an action that only its definition describes. */
@RunWith(RobolectricTestRunner.class)
public class MemberRequestsGenericActionTest {
    private ApiLoads loads;

    @Before
    public void start() throws Exception {
        loads = new ApiLoads();
    }

    @After
    public void stop() {
        loads.stop();
    }

    /** Without a resolver the request goes to the definition's url, with its method and postParams. */
    @Test
    public void definitionWithoutResolverIsSentToItsUrl() throws Exception {
        Data loadData = new Data();
        loadData.putData("actionsData", new Data("{\"requestMethod\": \"POST\", \"url\": \"http://127.0.0.1:"
                + loads.backend.port() + "/api/locations/click\", \"postParams\": {\"siteId\": \"S101\"}}"));
        ApiResponse answer = loads.load("COUNTSTATIONVISIT", loadData);
        assertTrue(answer.isSuccess());
        assertEquals("1", answer.getString("clicks"));
    }
}
