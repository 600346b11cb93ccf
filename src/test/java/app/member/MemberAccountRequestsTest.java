package app.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaridor.ccmd.AppHost;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicBoolean;

import app.account.AccountInfo;
import app.log.EventBus;

/**
 * The member's account, from the app's start: sign-up, login, logout, the profile and the server's
 * error answers.
 */
public class MemberAccountRequestsTest extends ApiLoads {

    /** Account: sign up on the SignUp page, log out on HomeRewards, log in again on Login. */
    @Test
    public void signUpLogOutAndLogIn() {
        AppHost app = AppHost.signUp("Jo", "New", "jo.new@example.com", "Secret123", "7135550303");
        String account = stored("UserData.accountNumber");
        assertFalse(account.isEmpty());
        assertTrue(AccountInfo.getInstance().hasValidMemberToken());

        app.click(app.findByTag("LogoutButton"));
        app.waitFor(() -> app.findByTag("LoginButton") != null);
        assertFalse(AccountInfo.getInstance().hasMemberSession());

        AppHost home = AppHost.logIn("jo.new@example.com", "Secret123");
        assertTrue(home.texts().contains("Your rewards"));
        assertEquals(account, stored("UserData.accountNumber"));
        assertEquals("Jo", stored("UserData.firstName"));
    }

    /**
     * Account: a wrong password comes back as an error body; the app shows it and stays signed out.
     */
    @Test
    public void wrongPasswordShowsTheServersError() {
        AtomicBoolean failed = new AtomicBoolean();
        EventBus.register("SUBMITLOGINFAILURE", () -> failed.set(true));
        AppHost app = AppHost.launch();
        app.type("EmailAddressInput", "alex.rivera@example.com").type("PasswordInput", "wrong-password");

        assertEquals("The user ID or password is not correct", tapForPopup(app, "LoginButton"));
        assertTrue(failed.get());
        assertTrue(app.findByTag("LoginButton") != null);
        assertEquals("", stored("UserData.accountNumber"));
        assertFalse(AccountInfo.getInstance().hasMemberSession());
    }

    /**
     * Account: a member token the server has let run out is refreshed and the profile call sent
     * again.
     */
    @Test
    public void expiredTokenIsRefreshedAndRetried() {
        AppHost app = AppHost.logIn("sam.lee@example.com", "Welcome123");
        String before = AccountInfo.getInstance().getMemberAccessToken();
        backend.expireTokens();

        run(app, "{\"cmd\":\"GOTO\",\"target\":\"AccountProfile\"}");
        app.waitFor(() -> !before.equals(AccountInfo.getInstance().getMemberAccessToken()) && app.texts().contains("Sam"));
        assertTrue(AccountInfo.getInstance().hasValidMemberToken());
    }

    /**
     * Account on AccountProfile: profile update, member id status, eligibility (mismatch, then
     * match), deletion.
     */
    @Test
    public void profileStatusEligibilityAndDeletion() {
        AppHost app = AppHost.logIn("sam.lee@example.com", "Welcome123");
        run(app, "{\"cmd\":\"GOTO\",\"target\":\"AccountProfile\"}");

        app.type("FirstNameInput", "Samantha").type("ZipcodeInput", "77010");
        app.click(app.findByTag("SaveProfileButton"));
        app.waitFor(() -> "Samantha".equals(stored("UserData.firstName")));
        assertEquals("77010", stored("UserData.address[0].zipCode"));

        app.click(app.findByTag("MemberIdStatusToggle"));
        app.waitFor(() -> "INACT".equals(stored("UserData.memberIdStatus")));

        app.type("LastNameInput", "Smith");
        assertEquals("The details do not match the member's record", tapForPopup(app, "EligibilityButton"));
        assertEquals("", stored("EligibilityData.verified"));
        app.type("LastNameInput", "Lee");
        app.click(app.findByTag("EligibilityButton"));
        app.waitFor(() -> "true".equals(stored("EligibilityData.verified")));

        app.click(app.findByTag("DeleteAccountButton"));
        app.waitFor(() -> app.findByTag("LoginButton") != null);
        assertFalse(AccountInfo.getInstance().hasMemberSession());
        app.type("EmailAddressInput", "sam.lee@example.com").type("PasswordInput", "Welcome123");
        assertEquals("The user ID or password is not correct", tapForPopup(app, "LoginButton"));
    }
}
