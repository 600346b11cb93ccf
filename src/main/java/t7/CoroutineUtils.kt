/*
 * Starts coroutines through the interceptor of their continuation with cancellable resumption. Any
 * exception thrown during start-up is reported to a continuation. Reporting both resumes that
 * continuation with the failure and rethrows it, so the caller also sees the exception.
 */
@file:OptIn(InternalCoroutinesApi::class)

package t7

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

internal fun Continuation<*>.handleException(exception: Throwable) {
    resumeAndRethrow(exception)
}

/**
 * The continuation is resumed before the throw, so it learns of the failure even if the rethrown
 * exception is caught upstream.
 */
private fun Continuation<*>.resumeAndRethrow(exception: Throwable) {
    resumeWith(Result.failure(exception))
    throw exception
}

/**
 * Resumes an already created completion with Unit through its interceptor. A start-up failure is
 * reported to cont, not to completion.
 */
internal fun startCoroutineCancellableUnit(
    completion: Continuation<Unit>,
    cont: Continuation<*>
) {
    try {
        val cancellable = completion.intercepted()
        cancellable.resumeCancellableWith(Result.success(Unit))
    } catch (exception: Throwable) {
        cont.handleException(exception)
    }
}

/**
 * Creates the coroutine for block with receiver and dispatches its first step cancellably, passing
 * onCancellation through. Start-up errors fail completion and are then rethrown.
 */
internal fun <R, T> startCoroutineCancellable(
    block: suspend (R) -> T,
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        val cancellable = block.createCoroutineUnintercepted(receiver, completion).intercepted()
        cancellable.resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (exception: Throwable) {
        completion.handleException(exception)
    }
}
