package app.command

/**
 * Matches an action's command against a command key the way ActionHandler dispatches them:
 * ignoring case, so "SnapInSupport" matches "SNAPINSUPPORT"; a null command matches nothing.
 */
object CommandMatcher {
    fun matches(command: String?, key: String): Boolean = command != null && command.equals(key, ignoreCase = true)
}
