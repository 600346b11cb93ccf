/*
 * Holds three attribute paths and resolves each one through parseAttribute from BaseRequest, which
 * evaluates the path as a template expression. Each getter turns an ActionFailure during
 * resolution into null, so callers get null instead of an exception. The paths start empty and
 * stay that way until the matching setter is called, so set a path before reading its value.
 */
package app.rewards

open class AccountFields : BaseRequest() {
    private var primaryAttributePath: String = ""
    private var tertiaryAttributePath: String = ""
    private var secondaryAttributePath: String = ""

    fun getPrimaryValue(): String? {
        return try {
            parseAttribute(primaryAttributePath)
        } catch (e: ActionFailure) {
            null
        }
    }

    fun getSecondaryValue(): String? {
        return try {
            parseAttribute(secondaryAttributePath)
        } catch (e: ActionFailure) {
            null
        }
    }

    fun getTertiaryValue(): String? {
        return try {
            parseAttribute(tertiaryAttributePath)
        } catch (e: ActionFailure) {
            null
        }
    }

    fun setPrimaryAttributePath(path: String) {
        try {
            primaryAttributePath = path
        } catch (e: ActionFailure) {
        }
    }

    fun setSecondaryAttributePath(path: String) {
        try {
            secondaryAttributePath = path
        } catch (e: ActionFailure) {
        }
    }

    fun setTertiaryAttributePath(path: String) {
        try {
            tertiaryAttributePath = path
        } catch (e: ActionFailure) {
        }
    }
}
