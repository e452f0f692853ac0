/*
 * Hands Kotlin's COROUTINE_SUSPENDED marker to Java callers through a static getter.
 */
package coroutine.support;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

public abstract class CoroutineSupport {

    public static Object getCOROUTINE_SUSPENDED() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
