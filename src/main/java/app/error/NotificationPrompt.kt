/*
 * Marks the notification prompt as shown in session data, reads whether notifications are enabled
 * and saves that as a system string, and shows a Proceed/Cancel dialog when actionData requests
 * the other state, where Proceed opens notification settings. The outcome goes to onStatusChanged
 * and to the status key of resultData.
 */
package app.error

import android.content.DialogInterface
import androidx.core.app.NotificationManagerCompat
import app.action2.Data
import com.quaridor.ccmd.ui.ActionHandler
import com.quaridor.ccmd.ui.AppActionHelper

private fun showPermissionDialog(action: ActionHandler, message: String) {
    val activity = action.activity
    app.action.DialogHelper.showDialogWithListeners(
        activity,
        "Proceed",
        "Cancel",
        message,
        DialogInterface.OnClickListener{ dialog, which -> onPermissionProceed(dialog, which) },
        DialogInterface.OnClickListener{ dialog, which -> onPermissionCancel(dialog, which) }
    )
}

private fun onPermissionProceed(dialog: DialogInterface?, which: Int) {
    val helper = AppActionHelper.getInstance()
    helper.openNotificationSettings()
    dialog?.dismiss()
}

private fun onPermissionCancel(dialog: DialogInterface?, which: Int) {
    dialog?.dismiss()
}

fun ActionHandler.triggerNotificationPermissionPrompt(resultData: Data): Data {
    // Written before the try block, so the shown flag is stored even when the permission check
    // below throws.
    val store = app.action2.DataStore.getInstance()
    val sessionData = store.getData("Internal_SessionData") ?: app.action2.Data()
    val promptFlag = app.action2.Data().apply { putBoolean("value", true) }
    sessionData.putData("isNotificationPromptShown", promptFlag)
    store.put("Internal_SessionData", sessionData, "no")

    return try {
        val context = activity
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        app.action2.DataStore.getInstance().putSystemString("notificationPermissionStatus", if (enabled) "true" else "false")
        val configData = actionData
        if (configData != null) {
            // With no type given, the request is the opposite of the current state: if
            // notifications are enabled, type becomes Deny, isAllowType is false, and enabled !=
            // isAllowType shows the turn-off dialog.
            if (!configData.has("type")) {
                configData.putString("type", if (enabled) "Deny" else "Allow")
            }
            val type = configData.getStringOr("type", "Allow")
            val isAllowType = "Allow".equals(type, ignoreCase = true)
            // A message stored in SettingsData under notificationAllowMessage or
            // notificationDenyMessage takes precedence, and the built-in text is used when the
            // lookup gives null.
            val rawMessage = if (isAllowType) SettingsLookup.apply("notificationAllowMessage")
                ?: "Do you want to turn on notification from the settings screen" else SettingsLookup.apply("notificationDenyMessage")
                ?: "Do you want to turn off notification from the settings screen"
            // Prompt only when the current permission state differs from the requested one
            if (enabled != isAllowType) {
                showPermissionDialog(this, rawMessage)
                // Showing the dialog completes the prompt: the status is set below, since neither
                // button reports one.
            }
        }
        // Reached whether or not a dialog was shown, including when actionData is null.
        onStatusChanged("success")
        resultData.putString("status", "success")
        resultData
    } catch (err: Exception) {
        app.log.Logger.logError("TRIGGERNOTIFICATIONPERMISSIONPROMPT", err.toString())
        onStatusChanged("failed")
        resultData.putString("status", "failed")
        resultData
    }
}
