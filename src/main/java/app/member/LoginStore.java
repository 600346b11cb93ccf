/*
 * Static helpers that keep login form data and the biometric setting in the DataStore, and report
 * whether biometric login can be offered. saveLoginFormData writes a temporary secure copy of the
 * email and password and records the email as the last logged-in user, while clearLoginState
 * empties the stored form data and switches biometrics off.
 */
package app.member;

import app.action2.Data;
import app.action2.DataStore;
import com.quaridor.ccmd.ui.AppActionHelper;

public class LoginStore {

    /**
     * The password comes from PasswordInput when present, otherwise from PasswordInputSignup, and
     * is stored under PasswordInput either way; with neither field only the email is saved. The
     * email is read without a presence check.
     */
    public static void saveLoginFormData(Data formData) {
        try {
            Data loginFormData = new Data();
            loginFormData.put("EmailAddressInput", formData.getString("EmailAddressInput"));

            if ( formData.has("PasswordInput") ) {
                loginFormData.put("PasswordInput", formData.getString("PasswordInput"));
            } else if ( formData.has("PasswordInputSignup") ) {
                loginFormData.put("PasswordInput", formData.getString("PasswordInputSignup"));
            }

            // This writes the _TEMP key, which clearLoginState does not touch; it clears only
            // Internal_Login_FormData.
            DataStore.getInstance().put("Internal_Login_FormData_TEMP", loginFormData,
                    "secure");

            DataStore.getInstance().putSystemString("lastLoggedInUser", formData.getString(
                    "EmailAddressInput"));
        } catch (BaseElement e) {

        }
    }

    /* Clear everything having to do with a previous login */
    public static void clearLoginState() {
        DataStore.getInstance().put("Internal_Login_FormData", null, "secure");
        DataStore.getInstance().putSystemBoolean("biometricAuthenticationEnabled", false);
    }

    /**
     * Any status other than the two turned-off and not-ready values, compared ignoring case,
     * counts as available; if reading the status throws the caught exception, the result stays
     * false.
     */
    public static boolean isBiometricAvailable() {
        boolean isAvailable = false;
        try {
            if (!AppActionHelper.getInstance().getBiometricAuthStatus().equalsIgnoreCase(
                    "biometricAuthenticationFeatureTurnedOff")
                    && !AppActionHelper.getInstance().getBiometricAuthStatus().equalsIgnoreCase(
                    "biometricAuthenticationPlatformNotReady")) {
                isAvailable = true;
            }
        } catch (BaseElement defaultReturnValue) {
        }

        return isAvailable;
    }

}
