package app.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.action2.Data;
import app.action2.DataStore;

/** JOBS.md row 11 (password and identity checks) at the request level. */
@RunWith(RobolectricTestRunner.class)
public class MemberPasswordRequestsTest {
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

    /**
     * Row 11, signed out: the e-mail and phone lookups, the security question and answer, a code by
     * e-mail, the password change with it, and a login with the new password.
     */
    @Test
    public void identityChecksAndPasswordReset_row11() throws Exception {
        String email = "alex.rivera@example.com";
        assertTrue(loads.submit("VALIDATEEMAIL", "EmailInput", email).isSuccess());
        assertEquals("REGISTERED", stored("ValidateEmailData.status"));
        assertTrue(loads.submit("VALIDATEPHONE", "PhoneInput", "7135550199").isSuccess());
        assertEquals("NOT_REGISTERED", stored("ValidatePhoneData.status"));

        Data questions = new Data();
        questions.putData("actionsData", new Data("{\"queryParams\": {\"userId\": \"" + email + "\"}}"));
        assertTrue(loads.load("GETSECURITYQUESTIONS", questions).isSuccess());
        assertEquals("1", stored("SecurityQuestionsData.questions[0].id"));
        Data answers = new Data();
        answers.putData("formData", new Data("{\"SecurityAnswerInput\": \"rex\"}"));
        answers.putData("actionsData", new Data("{\"postParams\": {\"userId\": \"" + email + "\"}}"));
        assertTrue(loads.load("VALIDATESECURITYANSWERS", answers).isSuccess());

        assertTrue(loads.submit("GENERATESECURITYCODEEMAIL", "EmailAddressInput", email).isSuccess());
        assertEquals("email", stored("SecurityCodeData.channel"));
        assertTrue(loads.submit("SUBMITPASSWORDCHANGE", "SecurityCodeInput", loads.backend.securityCode(email),
                "NewPasswordInput", "N3wPassword").isSuccess());
        assertTrue(loads.submit("SUBMITLOGIN", "EmailAddressInput", email, "PasswordInput", "N3wPassword").isSuccess());
    }
}
