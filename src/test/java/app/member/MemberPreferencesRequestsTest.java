package app.member;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.quaridor.ccmd.AppHost;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.action2.Data;
import app.action2.DataStore;

/** Preferences, attributes and API settings, from the app's start. */
public class MemberPreferencesRequestsTest extends ApiLoads {

    /**
     * Preferences and attributes, signed in: HomeRewards loads the settings; My account lists the
     * member's preferences with their toggles and shows the member's tier, and a toggle changes its
     * preference; back on HomeRewards the attributes of the link that opened the app are sent, and
     * read back.
     */
    @Test
    public void settingsPreferencesAttributesAndPermissions() {
        AppHost app = AppHost.logIn("alex.rivera@example.com", "Passw0rd1");
        app.waitFor(() -> "49004".equals(stored("SettingsData.defaultRetailerUdk")));

        app.tap("MyAccountButton").waitFor(() -> app.findByText("Text messages") != null && app.findByText("Gold") != null);
        // each row shows its own stored value, and a tap sends and shows the opposite of it
        assertEquals("[true, false, true]", checked(app).toString());
        app.click(toggles(app).get(2));
        app.waitFor(() -> "false".equals(stored("UserPreferencesData.preferences[2].optin")));
        app.click(toggles(app).get(1));
        app.waitFor(() -> "true".equals(stored("UserPreferencesData.preferences[1].optin")));
        assertEquals("[true, true, false]", checked(app).toString());

        DataStore.getInstance().put("Internal_BranchReferringParamData",
                new Data("{\"$exc_channel\": \"email\", \"campaign\": \"spring\"}"), "persist");
        app.ccmdActivity().onBackPressed();
        app.waitFor(() -> DataStore.getInstance().getData("Internal_BranchReferringParamData") == null);
        assertEquals("SUCCESS", stored("MemberAttributesUpdateData.responseCode"));
        // the attributes sent are read back with the member's
        run(app, "{\"cmd\":\"GETMEMBERATTRIBUTES\"}");
        app.waitFor(() -> DataStore.getInstance().getData("MemberAttributesData").getDataList("memberAttributes").stream()
                .anyMatch(attribute -> "email".equals(attribute.getString("channel"))));
    }

    private static List<SwitchCompat> toggles(AppHost app) {
        List<SwitchCompat> toggles = new ArrayList<>();
        collectToggles(app.findByTag("PreferenceList"), toggles);
        assertEquals(3, toggles.size());
        return toggles;
    }

    private static List<Boolean> checked(AppHost app) {
        List<Boolean> checked = new ArrayList<>();
        toggles(app).forEach(toggle -> checked.add(toggle.isChecked()));
        return checked;
    }

    private static void collectToggles(View view, List<SwitchCompat> out) {
        if (view instanceof SwitchCompat) {
            out.add((SwitchCompat) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectToggles(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
