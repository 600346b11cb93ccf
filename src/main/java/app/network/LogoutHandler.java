package app.network;

import android.os.Handler;
import android.os.Looper;

import com.quaridor.ccmd.ui.CcmdActivity;

import app.rewards.EmailAddressProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * What to do when the server ends the member session (error 1070): a login or sign-up posts the
 * action (the activity's logout), logout() runs it on the main thread, and the activity's own
 * logout clears it and, through UserDataInitializer, the member's tokens and data. With nothing
 * posted, the current activity logs out.
 */
public class LogoutHandler {
    private static Function0<Unit> onLogout;

    private LogoutHandler() {
    }

    public static synchronized void post(Function0<Unit> action) {
        onLogout = action;
    }

    public static synchronized void clear() {
        onLogout = null;
        EmailAddressProvider.UserDataInitializer.initialize();
    }

    public static void logout() {
        final Function0<Unit> action;
        synchronized (LogoutHandler.class) {
            action = onLogout;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (action != null) {
                    action.invoke();
                } else if (CcmdActivity.instance != null) {
                    CcmdActivity.instance.logout(null);
                }
            }
        });
    }
}
