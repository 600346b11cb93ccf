package app.location

/**
 * simpleName can be null, so the tag is nullable.
 */
val TAG: String? = LocationProvider2::class.simpleName

fun Boolean.toString(): String {
    return if (this) "true" else "false"
}
