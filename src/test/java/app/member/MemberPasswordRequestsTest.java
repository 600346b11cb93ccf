package app.member;

import static org.junit.Assert.assertTrue;

import com.quaridor.ccmd.AppHost;

import org.junit.Test;

/** Password and identity checks, from the app's start. */
public class MemberPasswordRequestsTest extends ApiLoads {

    /**
     * Password and identity checks, signed in on AccountSecurity: the e-mail and phone lookups and
     * the security question with its answer. Signed out on AccountPasswordReset: a code by text and
     * by e-mail, the password changed with it, and a login with the new password.
     */
    @Test
    public void identityChecksAndPasswordReset() {
        String email = "alex.rivera@example.com";
        AppHost app = AppHost.logIn(email, "Passw0rd1").tap("MoreButton", "MoreAccountSecurityButton");
        app.waitFor(() -> app.texts().contains("What was the name of your first pet?"));
        app.type("EmailInput", email).click(app.findByTag("CheckEmailButton"));
        app.waitFor(() -> "REGISTERED".equals(stored("ValidateEmailData.status")));
        app.type("PhoneInput", "7135550199").click(app.findByTag("CheckPhoneButton"));
        app.waitFor(() -> "NOT_REGISTERED".equals(stored("ValidatePhoneData.status")));
        app.type("SecurityAnswerInput", "rex").click(app.findByTag("CheckAnswerButton"));
        app.waitFor(() -> email.equals(stored("SecurityAnswersData.userId")));

        run(app, "{\"cmd\":\"LOGOUT\",\"target\":\"AccountPasswordReset\"}");
        app.waitFor(() -> app.findByTag("SendCodeButton") != null);
        app.type("EmailAddressInput", email).click(app.findByTag("SendSmsCodeButton"));
        app.waitFor(() -> "sms".equals(stored("SecurityCodeData.channel")));
        app.click(app.findByTag("SendCodeButton"));
        app.waitFor(() -> "email".equals(stored("SecurityCodeData.channel")));
        app.type("SecurityCodeInput", backend.securityCode(email)).type("NewPasswordInput", "N3wPassword");
        app.click(app.findByTag("ChangePasswordButton"));
        app.waitFor(() -> app.findByTag("LoginButton") != null);

        assertTrue(AppHost.logIn(email, "N3wPassword").texts().contains("Your rewards"));
    }
}
