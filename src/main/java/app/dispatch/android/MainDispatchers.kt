package app.dispatch.android

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

/**
 * Dispatcher for the main [Looper] and the [Handler] factory it is built on.
 */
object MainDispatchers {
    /**
     * A dispatcher backed by an asynchronous [Handler] on the main [Looper],
     * or `null` if it could not be created.
     */
    val mainDispatcher: MainDispatcherImpl? =
            try {
                HandlerDispatcher(createHandler(Looper.getMainLooper(), true))
            } catch (e: Throwable) {
                // Any failure while building the handler, including reflection errors, leaves this
                // null, so callers must handle a missing main dispatcher.
                null
            }

    /**
     * Creates a [Handler] for the given [looper].
     *
     * When [async] is set, the handler is created asynchronous through reflection:
     * `Handler.createAsync` on API 28 and later, the hidden constructor before that.
     * Without that constructor a regular [Handler] is returned.
     */
    fun createHandler(looper: Looper, async: Boolean): Handler =
            if (async) {
                // Reflection errors on this path are not caught here. They reach the caller, and
                // during initialization they end up as a null mainDispatcher.
                if (Build.VERSION.SDK_INT >= 28) {
                    Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                            .invoke(null, looper) as Handler
                } else {
                    try {
                        val ctor: Constructor<Handler> = Handler::class.java
                                .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
                        // A null callback is passed, and true requests an asynchronous handler.
                        ctor.newInstance(looper, null, true)
                    } catch (e: NoSuchMethodException) {
                        // Only a missing constructor falls back to a regular handler. Other
                        // reflection failures propagate.
                        Handler(looper)
                    }
                }
            } else {
                Handler(looper)
            }

    @Volatile private var choreographer: Choreographer? = null

}
