package app.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import app.account.AccountInfo;
import app.action2.ApiResponse;
import app.action2.Data;
import app.action2.DataStore;
import app.log.EventBus;

/** JOBS.md row 10 (account) at the request level, and issue 6's account tests. */
@RunWith(RobolectricTestRunner.class)
public class MemberAccountRequestsTest {
    private ApiLoads loads;

    @Before
    public void start() throws Exception {
        loads = new ApiLoads();
    }

    @After
    public void stop() {
        loads.stop();
    }

    private static String user(String path) {
        return DataStore.getInstance().getValue("UserData." + path);
    }

    /** Row 10: sign up, then log in as the new member; tokens go to AccountInfo, the profile to UserData. */
    @Test
    public void signUpThenLogIn_row10() throws Exception {
        ApiResponse signUp = loads.submit("SUBMITSIGNUP", "EmailAddressInput", "jo.new@example.com",
                "PasswordInputSignup", "Secret123", "FirstNameInput", "Jo", "LastNameInput", "New",
                "PrimaryPhoneInput", "7135550303");
        assertTrue(signUp.isSuccess());
        String account = user("accountNumber");
        assertFalse(account.isEmpty());
        assertEquals("7135550303", user("phoneNumber[0].number"));
        AccountInfo info = AccountInfo.getInstance();
        assertTrue(info.hasMemberSession());
        assertTrue(info.hasValidMemberToken());
        String signUpToken = info.getMemberAccessToken();

        ApiResponse login = loads.submit("SUBMITLOGIN", "EmailAddressInput", "jo.new@example.com",
                "PasswordInput", "Secret123");
        assertTrue(login.isSuccess());
        assertEquals(account, user("accountNumber"));
        assertEquals("Jo", user("firstName"));
        assertTrue(info.hasValidMemberToken());
        assertNotEquals(signUpToken, info.getMemberAccessToken());
    }

    /** Issue 6: an answer with "errors" is a failure: the FAILURE event fires and nothing is stored. */
    @Test
    public void errorBodyIsReportedAsFailure() throws Exception {
        AtomicBoolean failed = new AtomicBoolean();
        EventBus.register("SUBMITLOGINFAILURE", () -> failed.set(true));
        ApiResponse login = loads.submit("SUBMITLOGIN", "EmailAddressInput", "alex.rivera@example.com",
                "PasswordInput", "wrong-password");
        assertTrue(login.isError());
        assertEquals("1005", login.getErrorCode());
        assertTrue(failed.get());
        assertNull(DataStore.getInstance().getData("UserData"));
        assertFalse(AccountInfo.getInstance().hasMemberSession());
    }

    /** Issue 6: a member token the server has let run out is refreshed and the call sent again. */
    @Test
    public void expiredTokenIsRefreshedAndRetried() throws Exception {
        assertTrue(loads.submit("SUBMITLOGIN", "EmailAddressInput", "sam.lee@example.com",
                "PasswordInput", "Welcome123").isSuccess());
        String before = AccountInfo.getInstance().getMemberAccessToken();
        loads.backend.expireTokens();

        ApiResponse profile = loads.load("GETMEMBERPROFILE", new Data());
        assertTrue(profile.isSuccess());
        assertNotEquals(before, AccountInfo.getInstance().getMemberAccessToken());
        assertEquals("Sam", user("firstName"));
    }

    /** Row 10: profile read and update, member id status, eligibility check, account deletion. */
    @Test
    public void profileStatusEligibilityAndDeletion_row10() throws Exception {
        assertTrue(loads.submit("SUBMITLOGIN", "EmailAddressInput", "sam.lee@example.com",
                "PasswordInput", "Welcome123").isSuccess());

        assertTrue(loads.submit("SUBMITPROFILEUPDATE", "FirstNameInput", "Samantha",
                "ZipcodeInput", "77010", "CityInput", "Houston").isSuccess());
        assertTrue(loads.load("GETMEMBERPROFILE", new Data()).isSuccess());
        assertEquals("Samantha", user("firstName"));
        assertEquals("77010", user("address[0].zipCode"));

        assertTrue(loads.submit("SUBMITMEMBERIDSTATUS", "MemberIdStatusToggle", "true").isSuccess());
        assertEquals("INACT", user("memberIdStatus"));

        assertEquals("1020", loads.submit("VERIFYELIGIBILITY", "LastNameInput", "Smith").getErrorCode());
        assertNull(DataStore.getInstance().getData("EligibilityData"));
        assertTrue(loads.submit("VERIFYELIGIBILITY", "LastNameInput", "Lee").isSuccess());
        assertEquals("true", DataStore.getInstance().getValue("EligibilityData.verified"));

        assertTrue(loads.load("DELETEACCOUNT", new Data()).isSuccess());
        assertEquals("1005", loads.submit("SUBMITLOGIN", "EmailAddressInput", "sam.lee@example.com",
                "PasswordInput", "Welcome123").getErrorCode());
    }
}
