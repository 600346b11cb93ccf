/*
 * Turns version strings into AppVersion values and reads the installed app's version name through
 * the package manager. Parse and lookup failures are reported to Crashlytics and yield null.
 */
package app.update

import android.content.pm.PackageManager
import com.quaridor.ccmd.application.CcmdApplication
import com.google.firebase.crashlytics.FirebaseCrashlytics

fun String.parseVersion(): AppVersion? {
    return try {
        // Cut off everything from the first '-' or '+' on
        val metaRemoved = indexOfFirst { it == '-' || it == '+' }.let {
            if (it >= 0) substring(0, it) else this
        }
        // Pad with zeros and keep the first three parts
        val numbers = metaRemoved.splitToSequence('.')
                .map { it.toInt() }
                .plus(sequenceOf(0, 0))
                .take(3)
                .toList()
        // For example, "2.5-rc1" keeps "2.5", grows to [2,5,0,0] and becomes [2,5,0]. A
        // non-numeric part makes toInt throw, so null is returned.
        AppVersion(numbers)
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
        null
    }
}

/**
 * A null versionName yields null through the safe call. A null app context throws past this
 * function, since only NameNotFoundException is caught.
 */
fun getCurrentVersion(): AppVersion? = try {
    CcmdApplication.getAppContext()!!.let { context ->
        context.packageManager
                .getPackageInfo(context.packageName, 0).versionName?.parseVersion()
    }
} catch (e: PackageManager.NameNotFoundException) {
    FirebaseCrashlytics.getInstance().recordException(e)
    null
}
