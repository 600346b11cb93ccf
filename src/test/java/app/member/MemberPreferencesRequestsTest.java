package app.member;

import static org.junit.Assert.assertEquals;

import com.quaridor.ccmd.AppHost;

import org.junit.Test;

import app.action2.Data;
import app.action2.DataStore;

/** JOBS.md row 12 (preferences, attributes, permissions report, API settings) from the app's start. */
public class MemberPreferencesRequestsTest extends ApiLoads {

    /**
     * Row 12, signed in: HomeRewards loads the settings; a preference read and changed, attributes
     * read, sent and read back, permissions reported, each run as an action of the page.
     */
    @Test
    public void settingsPreferencesAttributesAndPermissions_row12() {
        AppHost app = AppHost.logIn("alex.rivera@example.com", "Passw0rd1");
        app.waitFor(() -> "49004".equals(stored("SettingsData.defaultRetailerUdk")));

        run(app, "{\"cmd\":\"GETUSERPREFERENCES\"}");
        app.waitFor(() -> "false".equals(stored("UserPreferencesData.preferences[1].optin")));
        run(app, "{\"cmd\":\"SETUSERPREFERENCES\",\"preferenceId\":\"2\",\"optInstatus\":true}");
        app.waitFor(() -> "true".equals(stored("UserPreferencesData.preferences[1].optin")));

        run(app, "{\"cmd\":\"GETMEMBERATTRIBUTES\"}");
        app.waitFor(() -> "Gold".equals(stored("MemberAttributesData.memberAttributes[0].name")));
        DataStore.getInstance().put("Internal_BranchReferringParamData",
                new Data("{\"$exc_channel\": \"email\", \"campaign\": \"spring\"}"), "persist");
        run(app, "{\"cmd\":\"UPDATEMEMBERATTRIBUTES\"}");
        app.waitFor(() -> DataStore.getInstance().getData("Internal_BranchReferringParamData") == null);
        // the attributes sent are read back with the member's
        run(app, "{\"cmd\":\"GETMEMBERATTRIBUTES\"}");
        app.waitFor(() -> "email".equals(stored("MemberAttributesData.memberAttributes[1].channel")));

        run(app, "{\"cmd\":\"REPORTPERMISSIONS\",\"postParams\":{\"location\":\"granted\"}}");
        app.waitFor(() -> "granted".equals(stored("PermissionsReportData.permissions.location")));
        assertEquals("SUCCESS", stored("PermissionsReportData.responseCode"));
    }
}
