package app.location

/**
 * simpleName can be null, so the tag is nullable.
 */
val TAG: String? = LocationProvider2::class.simpleName

fun Boolean.toString(): String {
    return if (this) "true" else "false"
}

/**
 * Formats a flag for the SystemData string fields ("true"/"false"); the extension above cannot be
 * called, since Boolean's own toString shadows it.
 */
object LogUtils {
    fun boolToString(value: Boolean): String = if (value) "true" else "false"
}
