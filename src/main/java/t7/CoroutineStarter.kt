@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package t7

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

object CoroutineStarter {
    /**
     * Runs [block] directly in the current thread under the thread context of [completion],
     * then resumes [completion] with the result or failure unless the block suspended.
     */
    @JvmStatic
    fun <R, T> startCoroutine(block: suspend (R) -> T, receiver: R, completion: Continuation<T>){
        // Gives debug probes a chance to wrap completion. By default the same continuation comes
        // back.
        val cont = probeCoroutineCreated(completion)
        var result: Any?
        try {
            val context = completion.context
            // The context of completion is installed for the call and restored even if the block
            // throws.
            val holdCount = updateThreadContext(context, null)
            try {
                result = (block as (R, Continuation<T>) -> Any?)(receiver, cont)
            } finally {
                restoreThreadContext(context, holdCount)
            }
        } catch (e: Throwable) {
            // Exceptions from the block fail the continuation instead of reaching the caller.
            cont.resumeWith(Result.failure(e))
            return
        }
        // A suspended block resumes cont itself later, so only an immediate result is delivered
        // here.
        if (result !== COROUTINE_SUSPENDED) {
            @Suppress("UNCHECKED_CAST")
            cont.resumeWith(Result.success(result as T))
        }
    }
}
