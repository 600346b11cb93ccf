package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.quaridor.ccmd.AppHost;

import org.junit.Test;

import app.action2.Data;
import app.action2.DataStore;
import app.member.ApiLoads;

/** The start, and a deep link opening its page, from the launcher. */
public class AppStartTest extends ApiLoads {

    /** The start: logged out, the launcher ends on the Login page with its texts and inputs. */
    @Test
    public void launcherShowsLoginPageWhenLoggedOut() {
        AppHost app = AppHost.launch();

        assertTrue(app.activity() instanceof CcmdActivity);
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.List.of(
                "Rewards", "Email address", "Password", "Log in", "New here? Sign up")));
        assertEquals(1, app.ccmdActivity().pageRoot.getChildCount());
    }

    /** The start under a Turkish default locale, whose upper case of "i" is a dotted capital I. */
    @Test
    public void launcherShowsLoginPageUnderTurkishLocale() {
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
        try {
            AppHost app = AppHost.launch();
            assertTrue(app.texts().toString(), app.texts().contains("Log in"));
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    /**
     * The start: after a login the member session is stored, and the next start ends on
     * HomeRewards.
     */
    @Test
    public void launcherShowsHomeRewardsWithStoredSession() {
        AppHost.logIn("alex.rivera@example.com", "Passw0rd1");
        // The balance, kept only in memory, is gone as after the process ends: HomeRewards loads it.
        DataStore.getInstance().put("MemberBalanceData", null, "no");

        AppHost app = AppHost.launch();

        app.waitFor(() -> app.texts().contains("2100"));
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.List.of("Your rewards", "points to redeem", "Log out")));
        assertTrue(app.findByTag("LoginButton") == null);
    }

    /** The start: a GOTO on a Login element opens its target page. */
    @Test
    public void gotoFromLoginOpensTargetPage() {
        AppHost app = AppHost.launch();

        app.click(app.findByText("New here? Sign up"));

        assertTrue(app.texts().toString(), app.texts().contains("Join to earn points on every visit"));
        assertTrue(app.findByTag("LoginButton") == null);
    }

    /**
     * The start: a GOTO to the page on screen builds it anew in the new PageFragment, texts kept.
     */
    @Test
    public void gotoToPageOnScreenKeepsItShown() {
        AppHost app = AppHost.launch();

        new ActionHandler(null, new Data("{\"cmd\":\"GOTO\",\"target\":\"Login\"}"), app.ccmdActivity(), null)
                .execute(null);
        app.settle();

        assertTrue(app.texts().toString(), app.texts().contains("Log in"));
    }

    /**
     * Deep links, deferred: a link to a members' page opened while logged out waits on Login and
     * opens its page once the member has logged in.
     */
    @Test
    public void deepLinkToMembersPageOpensAfterLogin() {
        AppHost app = AppHost.launch(Uri.parse("ccmd://app/DevicesCards"));
        assertTrue(app.texts().toString(), app.texts().contains("Log in"));

        app.type("EmailAddressInput", "alex.rivera@example.com").type("PasswordInput", "Passw0rd1");
        app.click(app.findByTag("LoginButton"));

        app.waitFor(() -> app.texts().contains("Your cards"));
    }

    /** Deep links: a link opening the app lands on the page its path names. */
    @Test
    public void deepLinkOpensItsPage() {
        AppHost app = AppHost.launch(Uri.parse("ccmd://app/SignUp"));

        app.waitFor(() -> app.texts().contains("Sign up"));
        assertTrue(app.texts().toString(), app.texts().contains("Join to earn points on every visit"));
    }
}
