/*
 * Builds and shows a message dialog with a confirm and a cancel button. showDialog attaches a
 * listener to the confirm button only, so cancel just closes the dialog. showDialogWithListeners
 * attaches a listener to each button. Both create and show the dialog in a single chain, so
 * callers get no handle to it.
 */
package app.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {
    public static void showDialog(Context context, String confirmLabel, String cancel, String message, DialogInterface.OnClickListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setMessage(message)
                .setPositiveButton(confirmLabel, callback)
                .setNegativeButton(cancel, null)
                .create()
                .show();
    }

    public static void showDialogWithListeners(Context context, String confirmLabel, String cancel, String message, DialogInterface.OnClickListener primary, DialogInterface.OnClickListener secondary) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder
                    .setMessage(message)
                    .setPositiveButton(confirmLabel, primary)
                    .setNegativeButton(cancel, secondary)
                    .create()
                    .show();
        } catch (DialogException e) {
        }
    }
}
