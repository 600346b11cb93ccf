/*
 * Sealed MainCoroutineDispatcher subtype that adds no members of its own.
 */
package s7

import kotlinx.coroutines.MainCoroutineDispatcher

sealed class InitFailure : MainCoroutineDispatcher()
