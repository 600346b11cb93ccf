package app.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.action2.Data;
import app.action2.DataStore;

/** JOBS.md row 12 (preferences, attributes, permissions report, API settings) at the request level. */
@RunWith(RobolectricTestRunner.class)
public class MemberPreferencesRequestsTest {
    private ApiLoads loads;

    @Before
    public void start() throws Exception {
        loads = new ApiLoads();
    }

    @After
    public void stop() {
        loads.stop();
    }

    private static String stored(String path) {
        return DataStore.getInstance().getValue(path);
    }

    private static Data actionsData(String json) {
        Data loadData = new Data();
        loadData.putData("actionsData", new Data(json));
        return loadData;
    }

    /** Row 12, signed in: settings, a preference read and changed, attributes read and sent, permissions reported. */
    @Test
    public void settingsPreferencesAttributesAndPermissions_row12() throws Exception {
        assertTrue(loads.load("GETAPISETTINGS", new Data()).isSuccess());
        assertEquals("49004", stored("SettingsData.defaultRetailerUdk"));
        assertTrue(loads.submit("SUBMITLOGIN", "EmailAddressInput", "alex.rivera@example.com",
                "PasswordInput", "Passw0rd1").isSuccess());

        assertTrue(loads.load("GETUSERPREFERENCES", new Data()).isSuccess());
        assertEquals("false", stored("UserPreferencesData.preferences[1].optin"));
        assertTrue(loads.load("SETUSERPREFERENCES", actionsData("{\"preferenceId\": \"2\", \"optInstatus\": true}")).isSuccess());
        assertEquals("true", stored("UserPreferencesData.preferences[1].optin"));

        assertTrue(loads.load("GETMEMBERATTRIBUTES", new Data()).isSuccess());
        assertEquals("Gold", stored("MemberAttributesData.memberAttributes[0].name"));
        DataStore.getInstance().put("Internal_BranchReferringParamData",
                new Data("{\"$exc_channel\": \"email\", \"campaign\": \"spring\"}"), "persist");
        assertTrue(loads.load("UPDATEMEMBERATTRIBUTES", new Data()).isSuccess());
        assertNull(DataStore.getInstance().getData("Internal_BranchReferringParamData"));

        assertTrue(loads.load("REPORTPERMISSIONS", actionsData("{\"postParams\": {\"location\": \"granted\"}}")).isSuccess());
        assertEquals("granted", stored("PermissionsReportData.permissions.location"));
    }
}
