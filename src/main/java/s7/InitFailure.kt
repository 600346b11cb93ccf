package s7

import r7.AppException

/**
 * Sealed, so subclasses must live in this package and module, keeping checks over them exhaustive.
 */
sealed class InitFailure : AppException()
