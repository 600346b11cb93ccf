/*
 * Builds a HandlerDispatcher for the main looper once, when the object is first initialised, using
 * an asynchronous Handler where possible. Handler creation calls a reflected factory on API 28 and
 * above, a hidden three-argument constructor on API 16 to 27, and a plain Handler otherwise. Any
 * failure while building the dispatcher leaves main null instead of failing initialisation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package s7

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor
import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.android.HandlerDispatcher

object MainLooperHandler {
    @JvmField
    val main: HandlerDispatcher?

    init {
        var instance: Any? = null

        // Errors are captured instead of thrown, so a reflection failure leaves main null and
        // callers must handle that.
        var result: Result<Any?>
        try {
            result = Result.success(HandlerContext(createHandler(Looper.getMainLooper(), true)))
        } catch (e: Throwable) {
            result = Result.failure(e)
        }
        if (!result.isFailure) {
            instance = result.getOrNull()
        }
        main = instance as HandlerDispatcher?
    }

    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Creates a new [Handler] for the given [looper].
     *
     * @param looper The looper the handler runs on.
     * @param async Whether the handler should be asynchronous.
     *
     * @return The handler.
     */
    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler = when {
        // Requesting async below API 16, or passing async as false, gets a plain synchronous
        // Handler.
        async && Build.VERSION.SDK_INT >= 16 -> when {
            Build.VERSION.SDK_INT >= 28 -> {
                // Reflection errors here propagate to the caller, which the init block turns into
                // a null dispatcher.
                val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                method.invoke(null, looper) as Handler
            }
            else -> {
                var constructor: Constructor<Handler>? = null
                try {
                    //noinspection DiscouragedPrivateApi
                    constructor = Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType
                    )
                } catch (ignored: NoSuchMethodException) {
                }

                // The arguments are the looper, no callback and async set to true. If the
                // constructor lookup failed, a plain, non-asynchronous Handler is returned
                // instead.
                constructor?.newInstance(looper, null, true) ?: Handler(looper)
            }
        }
        else -> Handler(looper)
    }

}
