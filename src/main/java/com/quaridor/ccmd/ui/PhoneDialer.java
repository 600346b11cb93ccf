package com.quaridor.ccmd.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Places a phone call from the main activity; the caller has already been granted CALL_PHONE.
 */
public class PhoneDialer {

    private static final PhoneDialer INSTANCE = new PhoneDialer();

    public static PhoneDialer getInstance() {
        return INSTANCE;
    }

    /**
     * Returns false for an empty number, without an activity, or when no app places calls.
     */
    public boolean call(String number) {
        CcmdActivity activity = CcmdActivity.instance;
        if (activity == null || TextUtils.isEmpty(number)) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number))));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
